/*
 * Runs one UI-thread tick of the card flash: it paints an unused card either as a black decoy or
 * as a highlighted card appended to flashedCards. Past the tick limit it cancels the task and
 * zooms the cards out to roundEndListener.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.CardAnimator;

class CardFlashStep implements Runnable {
        final CardFlashTask task;

        CardFlashStep(CardFlashTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // The extra ticks equal the decoy count. Round 1 gives 4+1=5 ticks with a decoy at
            // tick 3; round 2 gives 6+2=8 with decoys at 3 and 6. So flashedCards ends at
            // clicksRequired.
            final int limit = task.owner.clicksRequired + (task.owner.getCurrentRound() == 1 ? 1 : (task.owner.getCurrentRound() == 2 ? 2 : 3));
            if (++task.tickCount > limit) {
                task.cancel();
                task.owner.cardFlipper.animate(task.owner.roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                return;
            }
            int pickedIdx = task.owner.pickRandomCard();

            TextView tv = task.owner.cardViews.get(pickedIdx);
            // some ticks show a black decoy card that is not part of the sequence
			if (task.owner.getCurrentRound() == 1 && task.tickCount == 3 || task.owner.getCurrentRound() != 1 && task.tickCount % 3 == 0) {
                tv.setBackgroundResource(R.drawable.level38_black);
            } else {
                tv.setBackgroundResource(task.owner.highlightCardBackground);
                task.owner.flashedCards.add(tv);
            }
        }
    }
