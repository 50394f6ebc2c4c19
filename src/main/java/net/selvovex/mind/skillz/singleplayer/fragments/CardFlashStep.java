/*
 * Runs on the UI thread once per flash-timer tick, highlighting the next card of the fragment's
 * shuffled list and appending it to the sequence the player must repeat.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.widget.TextView;

import net.selvovex.mind.skillz.utils.CardAnimator;

class CardFlashStep implements Runnable {

    final CardFlashTask task;

    CardFlashStep(CardFlashTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ++task.index;

        // With eight cards, the ninth tick (index 8) ends flashing, cancels the timer and zooms
        // out to flashDoneListener.
        if (task.index >= task.fragment.cards.size()) {
            task.cancel();
            task.fragment.cardAnimator.animate(
                    task.fragment.flashDoneListener,
                    CardAnimator.ZoomMode.OUT,
                    CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
        } else {
            TextView card = task.fragment.cards.get(task.index);
            card.setBackgroundResource(task.fragment.cardHighlightRes);
            task.fragment.sequenceCards.add(card);
        }
    }

}
