/*
 * Runs on the UI thread, posted by MismatchRunnable, and passes that runnable's three stored cards
 * to flipBackMismatch.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

class MismatchUiRunnable implements Runnable {
    final MismatchRunnable mismatchRunnable;

    MismatchUiRunnable(MismatchRunnable mismatchRunnable) {
        this.mismatchRunnable = mismatchRunnable;
    }

    @Override
    public void run() {
        mismatchRunnable.fragment.flipBackMismatch(mismatchRunnable.first, mismatchRunnable.second, mismatchRunnable.third);
    }
}
