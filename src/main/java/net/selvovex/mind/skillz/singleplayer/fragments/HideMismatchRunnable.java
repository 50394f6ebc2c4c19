package net.selvovex.mind.skillz.singleplayer.fragments;

/**
 * Runs on the UI thread and hides the cards held by the MismatchRunnable.
 */
class HideMismatchRunnable implements Runnable {
    final MismatchRunnable mismatch;

    HideMismatchRunnable(MismatchRunnable mismatch) {
        this.mismatch = mismatch;
    }

    @Override
    public void run() {
        mismatch.fragment.hideMismatchedCards(mismatch.first, mismatch.second, mismatch.third);
    }
}
