/*
 * Holding a button fires the fragment's onClick at once, then again after 700 ms and every 100 ms
 * after that while pressed stays set. DelayedRepeatRunnable starts the repeat and RepeatRunnable
 * continues it through repeatClick.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.MotionEvent;
import android.view.View;

// Repeats clicks on a button for as long as it is held down.
class HoldRepeatTouchListener implements View.OnTouchListener {

    boolean pressed;
    final CountingGameFragment fragment;
    private Runnable repeatRunnable;

    HoldRepeatTouchListener(CountingGameFragment fragment) {
        this.fragment = fragment;
    }

    final void repeatClick(View view) {
        if (pressed) {
            fragment.onClick(view);
            view.postDelayed(new RepeatRunnable(this, view), 100);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                fragment.onClick(view);
                view.postDelayed(repeatRunnable = new DelayedRepeatRunnable(this, view), 700);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                // Removing the delayed starter covers an early release, and a repeat already
                // running stops at its next check of pressed.
                view.removeCallbacks(repeatRunnable);
            }
        } catch (Throwable t) {
        }
        return false;
    }
}
