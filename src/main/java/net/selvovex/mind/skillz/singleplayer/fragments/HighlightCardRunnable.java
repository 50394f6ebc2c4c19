/*
 * Runs one step of the highlight sequence on the UI thread: it lights a fresh random card and
 * appends it to shownCards, the order the player must repeat.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.widget.TextView;

import net.selvovex.mind.skillz.utils.CardAnimator;

class HighlightCardRunnable implements Runnable {

        final CardHighlightTask task;

        HighlightCardRunnable(CardHighlightTask callerTask) {
            task = callerTask;
        }

        @Override
        public void run() {
            // Pre-increment makes step sequenceLength+1 the finishing one: with 7 cards, calls 1
            // to 7 highlight and call 8 cancels the task and zooms the cards out.
            if(++task.highlightCount > task.fragment.sequenceLength) {
                task.cancel();
                task.fragment.cardAnimator.animate(task.fragment.sequenceDoneListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            } else {
                int pickedIndex = task.fragment.pickUniqueCardIndex();
                TextView pickedCard = task.fragment.cardViews.get(pickedIndex);
                pickedCard.setBackgroundResource(task.fragment.cardHighlightResource);
                task.fragment.shownCards.add(pickedCard);
            }
        }
    }
