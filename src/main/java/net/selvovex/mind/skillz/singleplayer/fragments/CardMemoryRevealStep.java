/*
 * Runs on the UI thread once for each reveal tick that CardMemoryRevealTask posts, reading and
 * updating the state of the task and of its fragment.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.widget.TextView;

import net.selvovex.mind.skillz.utils.CardAnimator;

// Highlights the next card of the sequence, or ends the memorize phase once all are shown
class CardMemoryRevealStep implements Runnable {
    final CardMemoryRevealTask task;

    CardMemoryRevealStep(CardMemoryRevealTask task) {
        this.task=task;
    }

    @Override
    public void run() {
        // Counts 1 to sequenceLength light cards; the tick after that ends the phase, so the last
        // card stays lit for a full tick.
        if (++task.revealedCount > task.fragment.sequenceLength) {
            task.cancel();
            task.fragment.cardAnimator.animate(task.fragment.memorizeDoneListener,
                    CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
        }  else {
            int card = task.fragment.nextCardIndex();
            TextView tile = task.fragment.cards.get(card);
            tile.setBackgroundResource(task.fragment.cardHighlightResId);
            // The recorded tiles give the order the tap phase checks.
            task.fragment.selectedCards.add(tile);
        }
    }
}
