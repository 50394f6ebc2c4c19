/*
 * Starts the hold-to-repeat loop after the initial delay, but only if the button is still pressed
 * when it runs.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;

class DelayedRepeatRunnable implements Runnable {

    final HoldRepeatTouchListener touchListener;
    final View view;

    DelayedRepeatRunnable(HoldRepeatTouchListener touchListener, View view) {
        this.touchListener = touchListener;
        this.view = view;
    }

    @Override
    public void run() {
        if (!touchListener.pressed) {
            return;
        }
        touchListener.repeatClick(view);
    }
}
