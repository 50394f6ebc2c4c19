/*
 * Makes one ball visible and grows it from zero to full size around its centre over 200 ms, then
 * hands over to BallAnimationListener, which starts the slide. It carries the fragment, the ball,
 * the ball's original layout position (ballIndex) and its shuffled position (delayIndex), and the
 * listener reads all four.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

class BallShowRunnable implements Runnable {

    final Level61Fragment fragment;
    final Level61Ball ball;
    final int ballIndex;
    final int delayIndex;

    BallShowRunnable(Level61Fragment fragment, Level61Ball ball, int ballIndex, int delayIndex) {
        this.fragment = fragment;
        this.ball = ball;
        this.ballIndex = ballIndex;
        this.delayIndex = delayIndex;
    }

    @Override
    public void run() {
        // The ball was left INVISIBLE by hideBalls, so it must be shown before the scale animation
        // can be seen.
        ball.setVisibility(View.VISIBLE);
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1f, 0.0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new BallAnimationListener(this));

        ball.startAnimation(anim);

    }
}
