/*
 * Runs on the timer thread and passes one CardRevealStep to the UI thread per tick. It cancels
 * itself once the fragment has no activity or is stopped.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;

import java.util.TimerTask;

class CardRevealTask extends TimerTask {
	int tick = 0;
	final MemoryCardsFragment fragment;

	CardRevealTask(MemoryCardsFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void run() {

		Activity activity = fragment.getActivity();

		if (activity == null || fragment.isStopped) {
			cancel();
			return;
		} else {
			activity.runOnUiThread(new CardRevealStep(this));
		}

	}
}
