/*
 * Posted with a staggered delay for one ball, this runnable makes the ball visible and scales it
 * up from nothing to full size about its centre over 200 ms. BallAppearListener then reads the
 * stored index and position to choose the ball's direction and speed.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

class BallAppearRunnable implements Runnable {
	final Level61Fragment3 fragment;
	final Level61Ball ball;
	final int index, position;

	BallAppearRunnable(Level61Fragment3 fragment, Level61Ball ball, int index, int position) {
		this.fragment = fragment;
		this.ball = ball;
		this.index = index;
		this.position = position;

	}

	@Override
	public void run() {
		ball.setVisibility(View.VISIBLE);
		// The pivot is at half the ball's own width and height, so the ball grows from its centre
		// rather than from a corner.
		ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setDuration(200);
		scaleAnim.setInterpolator(new LinearInterpolator());
		scaleAnim.setAnimationListener(new BallAppearListener(this));
		ball.startAnimation(scaleAnim);
	}
}
