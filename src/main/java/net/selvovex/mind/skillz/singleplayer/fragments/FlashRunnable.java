/*
 * Runs on the UI thread for each flash tick. While flashes remain, it turns one unused random card
 * face up and appends it to the tap order. After flashCount flashes it cancels its timer task and
 * zooms the cards out; the end listener of that animation starts the tap phase.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.widget.TextView;

import net.selvovex.mind.skillz.utils.CardAnimator;

class FlashRunnable implements Runnable {

    final MemoryCardFlashTask task;

    FlashRunnable(MemoryCardFlashTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // The pre-increment means that with flashCount 4, calls 1 to 4 flash cards and call 5
            // ends the sequence.
            if(++task.flashIndex > task.fragment.flashCount) {
                task.cancel();
                task.fragment.cardAnimator.animate(
                        task.fragment.flashDoneListener,
                        CardAnimator.ZoomMode.OUT,
                        CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            } else { // Pick and flash a random card
                int pickedIndex = task.fragment.pickUniqueCardIndex();

                TextView randCardView = task.fragment.cardViews.get(pickedIndex);

                randCardView.setBackgroundResource(task.fragment.cardFrontResId);

                task.fragment.flashedCards.add(randCardView);
            }
        } catch(Throwable t) {
        }
    }
}
