/*
 * Timer task for the reveal phase: each tick posts a CardMemoryRevealStep to the activity's UI
 * thread, and the task cancels itself once the fragment has no activity or is stopped.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;

import java.util.TimerTask;

class CardMemoryRevealTask extends TimerTask {
    final CardMemoryFragment5 fragment;
    /**
     * Reveal ticks handled so far; CardMemoryRevealStep increments it.
     */
    int revealedCount = 0;

    CardMemoryRevealTask(CardMemoryFragment5 frag) {
        fragment = frag;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        if (activity != null && !fragment.isStopped) {
            activity.runOnUiThread(new CardMemoryRevealStep(this));
            return;
        }
        cancel();
    }
}
