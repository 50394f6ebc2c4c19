/*
 * Delayed first step of hold-to-repeat: after the initial hold delay it starts the repeat chain,
 * but only if the button is still pressed.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.View;

class RepeatStartTask implements Runnable {
    final View view;
    final RepeatTouchListener touchListener;

    RepeatStartTask(RepeatTouchListener touchListener, View view) {
        this.touchListener = touchListener;
        this.view = view;
    }

    public void run() {
        if (!touchListener.pressed) return;
        touchListener.repeatClick(view);
    }
}
