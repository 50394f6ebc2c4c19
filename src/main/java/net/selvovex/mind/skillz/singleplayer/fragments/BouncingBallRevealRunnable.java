/*
 * Reveals one ball by making it visible and growing it from nothing to full size about its centre
 * over 200 ms. BallRevealListener then takes over and starts the bounce.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

class BouncingBallRevealRunnable implements Runnable {

    final Level61Ball ball;
    /**
     * Index in the fixed ball1–ball9 order; it sets the bounce direction and, for index 8, the
     * timer start.
     */
    final int originalIndex;
    final Level61Fragment4 outer;
    /**
     * Index into the shuffled balls list; it picks this ball's duration, so position 0, the target
     * ball, gets the round's first duration.
     */
    final int position;

    BouncingBallRevealRunnable(Level61Fragment4 outer,Level61Ball ball, int originalIndex, int position) {
        this.outer = outer;
        this.ball = ball;
        this.originalIndex = originalIndex;
        this.position = position;
    }

    @Override
    public void run() {
        ball.setVisibility(View.VISIBLE);
        Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(200);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new BallRevealListener(this));
        ball.startAnimation(anim);
    }
}
