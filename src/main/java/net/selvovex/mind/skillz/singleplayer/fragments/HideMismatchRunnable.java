package net.selvovex.mind.skillz.singleplayer.fragments;

/**
 * Runs on the UI thread and hides the cards held by the DelayedMismatchRunnable.
 */
class HideMismatchRunnable implements Runnable {
    final DelayedMismatchRunnable mismatch;

    HideMismatchRunnable(DelayedMismatchRunnable mismatch) {
        this.mismatch = mismatch;
    }

    @Override
    public void run() {
        mismatch.fragment.hideMismatchedCards(mismatch.first, mismatch.second, mismatch.third);
    }
}
