/*
 * One repeat step after the first: repeatClick reposts a new one every 100 ms and stops the chain
 * once the button is released.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;

class RepeatTask implements Runnable {
    final View view;
    final RepeatTouchListener touchListener;

    RepeatTask(RepeatTouchListener touchListener, View view) {
        this.touchListener = touchListener;
        this.view = view;
    }

    public void run() {
        touchListener.repeatClick(view);
    }
}
