/*
 * Holds three mismatched cards. When it runs, 600 ms after checkForMatch posts it, it passes them
 * to flipBackMismatch: on the UI thread if the fragment has an activity, directly otherwise.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import net.selvovex.mind.skillz.rcomponents.CardImageView;

class MismatchRunnable implements Runnable {
    final CardImageView first;
    final CardImageView second;
    final CardImageView third;
    final Level97Fragment fragment;

    MismatchRunnable(Level97Fragment levelFragment, CardImageView card1, CardImageView card2, CardImageView card3) {
        fragment = levelFragment;
        first = card1;
        second = card2;
        third = card3;
    }

    @Override
    public void run() {
        if (fragment.getActivity() == null) {
            fragment.flipBackMismatch(first, second, third);
        }else
            fragment.getActivity().runOnUiThread(new MismatchUiRunnable(this));
    }
}
