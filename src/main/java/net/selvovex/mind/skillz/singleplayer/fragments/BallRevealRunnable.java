/*
 * Posted once per ball by Level61Fragment2.animateBallsIn. When run, it makes the ball visible and
 * grows it from zero to full size about its centre over 200 ms. It then hands itself to a
 * BallMoveListener, which reads these fields to start the slide.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

class BallRevealRunnable implements Runnable {

    final Level61Ball ball;
    /**
     * index is the ball's slot in layout order and picks the slide direction; position is its slot
     * after shuffling and picks the flashDelays entry, with 0 being the correct ball.
     */
    final int index;
    final int position;
    final Level61Fragment2 fragment;

    BallRevealRunnable(Level61Fragment2 myFragment, Level61Ball myBall, int myIndex, int myPosition) {
        fragment = myFragment;
        ball = myBall;
        index = myIndex;
        position = myPosition;
    }

    @Override
    public void run() {
        ball.setVisibility(View.VISIBLE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new BallMoveListener(this));
        ball.startAnimation(scaleAnimation);
    }
}
