/*
 * When a ball's 200 ms grow-in ends, this listener starts the ball bouncing forever at the speed
 * set for its shuffled position. After the last ball appears, it also starts the round timer.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.animation.Animation;

class BallRevealListener implements Animation.AnimationListener {

    final BouncingBallRevealRunnable runnable;

    BallRevealListener(BouncingBallRevealRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (runnable.outer.isStopped) {
            return;
        }
        // Even fixed indices start downward and odd ones start upward, so the balls alternate
        // direction by index.
        if (runnable.originalIndex % 2 == 0) {
            runnable.ball.startAnimation(runnable.outer.slideDown(runnable.outer.durations.get(runnable.position)));
        } else {
            runnable.ball.startAnimation(runnable.outer.slideUp(runnable.outer.durations.get(runnable.position)));
        }
        // Index 8 always has the longest reveal delay: 1600–1699 ms, against at most 1499 ms for
        // index 7. So the timer starts only after all nine balls are shown.
        if (runnable.originalIndex == runnable.outer.balls.size() - 1) {
            runnable.outer.startTimer(0);
        }
    }
}
