/*
 * Runs when a ball finishes growing in. Unless the fragment is stopped, it starts the ball's
 * endless slide, taking the leg duration from flashDelays at the ball's shuffled position. The
 * ball in the last layout slot also starts the round timer.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.animation.Animation;

class BallMoveListener implements Animation.AnimationListener {

    final BallRevealRunnable reveal;

    BallMoveListener(BallRevealRunnable reveal) {
        this.reveal = reveal;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(reveal.fragment.isStopped)
            return;

        // Even-indexed balls slide right, odd ones slide left
        if(reveal.index % 2 == 0)
            reveal.ball.startAnimation(reveal.fragment.createSlideRightAnimation(reveal.fragment.flashDelays.get(reveal.position)));
        else
            reveal.ball.startAnimation(reveal.fragment.createSlideLeftAnimation(reveal.fragment.flashDelays.get(reveal.position)));

        // Index 7 is posted last in animateBallsIn, so the timer starts at tick 0 only once every
        // ball is moving.
        if(reveal.index == reveal.fragment.balls.size()-1) {
            reveal.fragment.startRoundTimer(0);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
