/*
 * Timer task that hands each tick to a CardFlashStep on the UI thread, and cancels itself once the
 * fragment has no activity or is stopped.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;

import java.util.TimerTask;

class CardFlashTask extends TimerTask {

    final CardMemoryFragment6 fragment;
    /**
     * Starts at -1 because each step increments first, so the first tick shows card 0.
     */
    int index = -1;

    CardFlashTask(CardMemoryFragment6 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        Activity activity = fragment.getActivity();
        if (activity == null || fragment.isStopped) {
            this.cancel();
            return;
        }

        activity.runOnUiThread(new CardFlashStep(this));
    }

}
