/*
 * When a ball's pop-in animation ends, this listener starts the ball's endless vertical motion:
 * even indexes move down and odd ones move up. The speed comes from roundDelays at the ball's
 * shuffled position, and the ball with the last index also starts the round timer.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.animation.Animation;

class BallAppearListener implements Animation.AnimationListener {
	final BallAppearRunnable runnable;

	BallAppearListener(BallAppearRunnable runnable) {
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
		// Once the level has been stopped, the ball is left still and the timer is not started.
		if (runnable.fragment.isStopped)
			return;
		if (runnable.index % 2 == 0)
			runnable.ball.startAnimation(runnable.fragment.createForwardAnimation(runnable.fragment.roundDelays
					.get(runnable.position)));
		else
			runnable.ball.startAnimation(runnable.fragment.createBackwardAnimation(runnable.fragment.roundDelays
					.get(runnable.position)));
		// Index 7 is posted last, at 1400 to 1499 ms, after every other ball, so the timer begins
		// only when all eight balls are showing.
		if (runnable.index == runnable.fragment.balls.size() - 1) {
			runnable.fragment.startTimer(0);
		}
	}

}
