/*
 * Drives the card reveal from a Timer thread: each run hands a RevealCardStep to the UI thread,
 * and the task cancels itself once the activity is gone or the fragment is stopped.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;

import java.util.TimerTask;

class RevealCardsTask extends TimerTask {

    final CardMemoryFragment3 fragment;
    /**
     * Incremented by RevealCardStep on the UI thread.
     */
    int tickCount = 0;

    RevealCardsTask(CardMemoryFragment3 fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity act = fragment.getActivity();
        if (act == null || fragment.isStopped) {
            cancel();
        } else {
            act.runOnUiThread(new RevealCardStep(this));
        }
    }
}
