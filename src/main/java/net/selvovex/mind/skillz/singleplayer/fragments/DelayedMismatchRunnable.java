/*
 * Turns a mismatched triple back down after the 600 ms delay that checkForWinning posts. Without
 * an activity it calls hideMismatchedCards directly; otherwise it wraps itself in a
 * HideMismatchRunnable and runs it on the UI thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import net.selvovex.mind.skillz.rcomponents.CardImageView;

class DelayedMismatchRunnable implements Runnable {
    final Level97Fragment2 fragment;
    final CardImageView first, second, third;

    DelayedMismatchRunnable(Level97Fragment2 fragment, CardImageView first, CardImageView second, CardImageView third) {
        this.fragment = fragment;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        if (fragment.getActivity() == null) {
            fragment.hideMismatchedCards(first, second, third);
        } else {
            fragment.getActivity().runOnUiThread(new HideMismatchRunnable(this));
        }
    }

}
