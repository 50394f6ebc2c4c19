/*
 * Turns a press into one immediate click, then after 700 ms into a click every 100 ms until
 * release or cancel; holding for one second gives clicks at about 0, 700, 800, 900 and 1000 ms.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.MotionEvent;
import android.view.View;

// Keeps repeating clicks while the button is held down.
class RepeatTouchListener implements View.OnTouchListener {
    final TimedCountFragment fragment;
    /**
     * Most recently posted task, so a release can remove whichever step is still pending.
     */
    private Runnable repeatTask;
    boolean pressed;

    RepeatTouchListener(TimedCountFragment fragment) {
        this.fragment = fragment;
    }

    final void repeatClick(View view) {
        if (!pressed) return;
        fragment.onClick(view);
        view.postDelayed(repeatTask = new RepeatTask(this, view), 100);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                fragment.onClick(v);
                v.postDelayed(repeatTask = new RepeatStartTask(this, v), 700);
            } else {
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    pressed = false;
                    v.removeCallbacks(repeatTask);
                }
            }
        }catch (Throwable t){}
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
