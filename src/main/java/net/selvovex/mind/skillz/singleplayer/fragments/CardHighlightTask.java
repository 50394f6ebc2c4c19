/*
 * Timer task that, on each tick, passes one highlight step to the UI thread through
 * HighlightCardRunnable. It cancels itself once the fragment has no activity or is stopped;
 * highlightCount is shared with that runnable.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;

import java.util.TimerTask;

class CardHighlightTask extends TimerTask {

        final MemoryCardsFragment2 fragment;
        int highlightCount = 0;

        CardHighlightTask(MemoryCardsFragment2 callbackFragment) {
            fragment = callbackFragment;
        }

        @Override
        public void run() {
            Activity context = fragment.getActivity();
            if(context == null || fragment.isStopped) {
                cancel();
                return;
            }
            context.runOnUiThread(new HighlightCardRunnable(this));
        }
    }
