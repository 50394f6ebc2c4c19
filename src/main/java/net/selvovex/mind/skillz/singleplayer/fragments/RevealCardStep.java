/*
 * Performs one reveal tick on the UI thread for RevealCardsTask. Ticks 1 to tapCount each flash an
 * unused card and append it to shownCards, and the next tick cancels the task and zooms the cards
 * out.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.widget.TextView;

import net.selvovex.mind.skillz.utils.CardAnimator;

class RevealCardStep implements Runnable {

    final RevealCardsTask task;


    RevealCardStep(RevealCardsTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        // For 6 cards, ticks 1 to 6 reveal a card and tick 7 ends the reveal.
        if (++task.tickCount > task.fragment.tapCount) {

            task.cancel();
            task.fragment.cardAnimator.animate(task.fragment.revealEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
        } else {
            int index = task.fragment.pickUnusedCard();
            TextView card = task.fragment.cards.get(index);
            card.setBackgroundResource(task.fragment.cardFrontResId);
            task.fragment.shownCards.add(card);
        }

    }
}
