/*
 * Timer task that drives the flashing: each timer tick posts a FlashStep to the UI thread, and the
 * task cancels itself once the fragment has no activity or is stopped.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;

import java.util.TimerTask;

class FlashTask extends TimerTask {
    int ticks = 0;
    final MemoryCardFragment2 fragment;

    FlashTask(MemoryCardFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        if (activity == null || fragment.isStopped) {
            cancel();
            return;
        }
        activity.runOnUiThread(new FlashStep(this));
    }
}
