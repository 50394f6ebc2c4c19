package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Timer-thread side of the card flashing. It only forwards each tick to the UI thread, and stops
 * itself once the fragment has no activity or is no longer resumed.
 */
class CardFlashTask extends TimerTask {

        int tickCount = 0;
        final Level38Fragment owner;

        CardFlashTask(Level38Fragment fragment) {
            owner = fragment;
        }

        @Override
        public void run() {
            Activity activity = owner.getActivity();
            if (activity != null && owner.isResumed()) {
                activity.runOnUiThread(new CardFlashStep(this));
            } else {
                cancel();
            }
        }
    }
