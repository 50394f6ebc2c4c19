/*
 * Runs on the UI thread once per reveal tick. Each tick flips the next card of the shuffled order
 * and adds it to tappedCards; the tick after requiredTaps cards cancels the task and zooms the
 * cards out.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.widget.TextView;

import net.selvovex.mind.skillz.utils.CardAnimator;

class CardRevealStep implements Runnable {
	final CardRevealTask task;

	CardRevealStep(CardRevealTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		
		// Example: with requiredTaps 7, ticks 1 to 7 flip seven cards and tick 8 ends the reveal.
		if (++task.tick > task.fragment.requiredTaps) {
			
			task.cancel();
			
			task.fragment.cardAnimator.animate(task.fragment.revealDoneListener, CardAnimator.ZoomMode.OUT,
					CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
			
		} else {

			int nextIndex = task.fragment.nextCardIndex();
			TextView card = task.fragment.cards.get(nextIndex);
			card.setBackgroundResource(task.fragment.cardFlippedRes);
			task.fragment.tappedCards.add(card);

			

		}

	}
}
