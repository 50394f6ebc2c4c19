/*
 * Fires one more repeat through repeatClick, which checks the pressed flag itself and posts the
 * next one.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;

class RepeatRunnable implements Runnable {

    final HoldRepeatTouchListener touchListener;
    final View view;

    RepeatRunnable(HoldRepeatTouchListener touchListener, View view) {
        this.touchListener = touchListener;
        this.view = view;
    }

    @Override
    public void run() {
        touchListener.repeatClick(view);
    }
}
