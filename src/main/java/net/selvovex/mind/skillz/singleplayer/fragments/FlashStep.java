/*
 * Performs one flash on the UI thread. Each run advances its FlashTask's tick count and lights one
 * unused card, either adding it to the fragment's pattern or showing it as a decoy. After the last
 * flash it cancels the task and zooms the cards out.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.CardAnimator;

class FlashStep implements Runnable {
    final FlashTask flashTask;

    FlashStep(FlashTask flashTask) {
        this.flashTask = flashTask;
    }

    @Override
    public void run() {
        // Counts on the owning FlashTask, so every step of one flashing sees one shared counter.
        final int ticks = ++flashTask.ticks;

        final int sequenceLength = flashTask.fragment.sequenceLength;

        // number of black decoy cards shown in addition to the sequence
        final int extraTicks;
        if(flashTask.fragment.currentRound == 1) {
            extraTicks = 1;
        } else if (flashTask.fragment.currentRound == 2) {
            extraTicks = 2;
        } else {
            extraTicks = 3;
        }
        // Example for round 2: 6 sequence cards plus 2 decoys give 8 flashes, and the ninth run
        // ends the flashing.
        if (ticks > sequenceLength + extraTicks) {
            flashTask.cancel();
            flashTask.fragment.cardAnimator.animate(flashTask.fragment.patternEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            return;
        }
        int idx = flashTask.fragment.pickCard();
        TextView pickedCard = flashTask.fragment.cards.get(idx);
        // decoy cards are shown black and are not part of the sequence
        if ( (flashTask.fragment.currentRound == 1 && flashTask.ticks == 3) || (flashTask.fragment.currentRound != 1 && flashTask.ticks % 3 == 0)) {
            pickedCard.setBackgroundResource(R.drawable.level38_black);
        } else {
            pickedCard.setBackgroundResource(flashTask.fragment.tappedRes);
            flashTask.fragment.pattern.add(pickedCard);
        }
    }
}
