/*
 * Chains a ball's pop-in into its endless vertical slide. When the scale animation ends, the ball
 * moves down first if its original position is even and up first if it is odd, using the slide
 * duration stored at its shuffled position. The ball at original position 7 also starts the round
 * timer.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.animation.Animation;

class BallAnimationListener implements Animation.AnimationListener{

    private final BallShowRunnable runnable;

    BallAnimationListener(BallShowRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Nothing starts once the level is stopped, so no slide or timer begins after onLevelStop.
        if (runnable.fragment.isStopped) return;
        if (runnable.ballIndex %2 == 0) {
            runnable.ball.startAnimation(runnable.fragment.createSlideDownAnimation(runnable.fragment.ballDelays.get(runnable.delayIndex)));
        } else  {
            runnable.ball.startAnimation(runnable.fragment.createSlideUpAnimation(runnable.fragment.ballDelays.get(runnable.delayIndex)));
        }

        if (runnable.ballIndex == runnable.fragment.balls.size()-1) {
            // the last ball to appear starts the round timer
            runnable.fragment.startTimer(0);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
