/*
 * Timer task that hands each tick to the UI thread as a FlashRunnable, which shares its flashIndex
 * counter, and cancels itself once the fragment has no activity or is stopped.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;

import java.util.TimerTask;

class MemoryCardFlashTask extends TimerTask {

    final MemoryCardFragment5 fragment;
    int flashIndex = 0;

    MemoryCardFlashTask(MemoryCardFragment5 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();

        if(activity==null || fragment.isStopped) {
            cancel();
        }
        else {
            activity.runOnUiThread(new FlashRunnable(this));
        }
    }
}
