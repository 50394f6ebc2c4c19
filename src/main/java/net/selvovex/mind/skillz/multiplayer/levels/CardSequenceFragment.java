/*
 * Runs a three-round multiplayer memory level on a grid of thirty card views. The cards zoom in, a
 * timer highlights a random sequence of distinct cards, the cards zoom out, and the player must
 * then tap them in the same order. startRound sets the round's texts and sequence length and shows
 * the round dialog. nextRound alternates on cardsHidden: one call animates the cards in and starts
 * the flash timer, and the next resets their backgrounds and accepts taps. Animation listeners
 * chain these stages, and boolean flags decide what a tap means at each moment. A wrong tap
 * reveals the correct order and waits for one more tap before reporting failure, while finishing
 * the last round reports a win.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.CardAnimator.Direction;
import net.selvovex.mind.skillz.utils.CardAnimator.ZoomMode;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class CardSequenceFragment extends MultiplayerLevelFragment {
    CardAnimator cardSequencer;
    ArrayList<TextView> cards;
    /**
     * Indexes already flashed this round, so that pickRandomCardIndex never repeats a card;
     * prepareRound clears it.
     */
    private HashSet<Integer> usedCardIndexes;
    private int pickedIndex;
    int sequenceLength;
    /**
     * Cards in the order they were flashed; clicked compares each tap against this list at
     * tapIndex, so it must survive until tapping ends.
     */
    ArrayList<TextView> shownCards;
    private int normalCardDrawable;
    int highlightCardDrawable;
    private TextView messageView;
    /**
     * Position in shownCards of the next expected tap; when it reaches sequenceLength the round is
     * complete.
     */
    private int tapIndex = 0;
    private Random randomGenerator;
    /**
     * Toggled by nextRound: true after the cards were animated in for flashing, so the following
     * nextRound call switches to tapping instead of flashing again.
     */
    private boolean cardsHidden = false;
    private Timer flashTimer;
    /**
     * Set when a round is passed so the next startRound first animates the cards out, then shows
     * the round dialog from roundIntroListener.
     */
    private boolean failPending = false;
    private TextView lastTappedCard = null;
    private AnimationListener inAnimationEndListener, outAnimationEndListener, levelCompleteListener, roundIntroListener;
    AnimationListener memorizeStartListener;
    private boolean awaitingTap;
    /**
     * Set only once the wrong-answer animation has finished; a tap while roundEnded is ignored
     * until then.
     */
    private boolean canContinue = false;
    private boolean timeUp = false;
    /**
     * True while the memorize prompt is up; the first card tap in this state only switches to
     * awaitingTap and is not counted as an answer.
     */
    private boolean showingSequence = false;

    @Override
    public void onRelease() {
        // Cancels the flash timer after dropping the lists; a FlashStep already queued on the UI
        // thread returns early because cards is null.
        releaseViews();
        callback = null;
        roundEnded = true;
        cards = null;
        randomGenerator = null;
        usedCardIndexes = null;
        shownCards = null;
        messageView = null;
        lastTappedCard = null;
        try {
            if (flashTimer != null)
                flashTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level6Fragment while canceling timer");
        }
        flashTimer = null;
    }

    /**
     * Clears the numbers written by showWrongAnswer, restores backgrounds and stops animations on
     * every shown card, then empties the list so the next flash starts fresh.
     */
    private void clearCards() {
        try {
            canContinue = false;
            for (TextView button : shownCards) {
                button.setText("");
                button.setBackgroundResource(normalCardDrawable);
                button.clearAnimation();
            }
            if (lastTappedCard != null)
                lastTappedCard.clearAnimation();
            shownCards.clear();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in clearAnimation in Level6Fragment");
        }

    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    private void showMemorizePrompt() {
        showingSequence = true;
        // Presents the memorize prompt with the round number, e.g. round 2 of 3 formatted with
        // currentRound and totalRounds.
        callback.showMessageScreen(getLevelTitle(), getString(R.string.level6_tap_the_cards_in_order_memorized), "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and all listeners are built only on the first call; later calls reuse rootView
        // but still pass the arguments to handleExtra.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level6, container, false);

            initScores();

            levelNumber = 6;
            totalRounds = 3;

            setupViews();

        }
        handleExtra(getArguments());
        return rootView;

    }

    private void setupViews() {
        // Each listener below continues the flow when a card or message animation ends; the ones
        // that start play check isStopped so a stopped level does not resume.
        roundIntroListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRoundDialog();
            }
        };
        levelCompleteListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sendCurrentState();
                showWaitingWon();
            }
        };
        outAnimationEndListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finishFailedRound();
            }
        };
        memorizeStartListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isStopped) {
                    showMemorizePrompt();
                }
            }
        };
        inAnimationEndListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isStopped) {
                    scheduleFlash(1000);
                }
            }
        };
        // Sized for the three rounds of this level.
        roundScores = new SparseArray<>(3);
        normalCardDrawable = R.drawable.level10_card1;
        highlightCardDrawable = R.drawable.level10_card2;
        usedCardIndexes = new HashSet<Integer>();
        randomGenerator = new Random();
        shownCards = new ArrayList<TextView>();
        cards = new ArrayList<TextView>(30);
        cards.add((TextView) rootView.findViewById(R.id.card1));
        cards.add((TextView) rootView.findViewById(R.id.card2));
        cards.add((TextView) rootView.findViewById(R.id.card3));
        cards.add((TextView) rootView.findViewById(R.id.card4));
        cards.add((TextView) rootView.findViewById(R.id.card5));
        cards.add((TextView) rootView.findViewById(R.id.card6));
        cards.add((TextView) rootView.findViewById(R.id.card7));
        cards.add((TextView) rootView.findViewById(R.id.card8));
        cards.add((TextView) rootView.findViewById(R.id.card9));
        cards.add((TextView) rootView.findViewById(R.id.card10));
        cards.add((TextView) rootView.findViewById(R.id.card11));
        cards.add((TextView) rootView.findViewById(R.id.card12));
        cards.add((TextView) rootView.findViewById(R.id.card13));
        cards.add((TextView) rootView.findViewById(R.id.card14));
        cards.add((TextView) rootView.findViewById(R.id.card15));
        cards.add((TextView) rootView.findViewById(R.id.card16));
        cards.add((TextView) rootView.findViewById(R.id.card17));
        cards.add((TextView) rootView.findViewById(R.id.card18));
        cards.add((TextView) rootView.findViewById(R.id.card19));
        cards.add((TextView) rootView.findViewById(R.id.card20));
        cards.add((TextView) rootView.findViewById(R.id.card21));
        cards.add((TextView) rootView.findViewById(R.id.card22));
        cards.add((TextView) rootView.findViewById(R.id.card23));
        cards.add((TextView) rootView.findViewById(R.id.card24));
        cards.add((TextView) rootView.findViewById(R.id.card25));
        cards.add((TextView) rootView.findViewById(R.id.card26));
        cards.add((TextView) rootView.findViewById(R.id.card27));
        cards.add((TextView) rootView.findViewById(R.id.card28));
        cards.add((TextView) rootView.findViewById(R.id.card29));
        cards.add((TextView) rootView.findViewById(R.id.card30));
        messageView = (TextView) rootView.findViewById(R.id.text_view_wrong);

        messageView.setShadowLayer(2, 2, 2, ColorUtils.black);
        OnClickListener cardClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(v);
            }

        };
        // One shared listener routes every card tap to clicked, which decides from the current
        // flags what the tap means.
        for (TextView img : cards) {
            img.setOnClickListener(cardClickListener);
            img.setBackgroundResource(normalCardDrawable);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        cardSequencer = new CardAnimator(6, 5, cards);
        cardSequencer.setDuration(320);
        cardSequencer.setDelay(320);
    }

    /**
     * Resets per-round tap state, then advances currentRound and picks its sequence length: round
     * 1 flashes 4 cards, round 2 flashes 6, and round 3 or later flashes 7.
     */
    private void prepareRound() {
        tapIndex = 0;
        showingSequence = false;
        awaitingTap = false;
        usedCardIndexes.clear();

        // While roundEnded is set, currentRound, the texts and sequenceLength stay as they were,
        // so the same round can be shown again.
        if (roundEnded) return; // round completed, do not update title rules and
        // sequence length
        currentRound++;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level6_rules);
            tapToContinueText = "";
            sequenceLength = 4;
            tapToContinueText = "";
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = "";
            sequenceLength = 6;
            tapToContinueText = "";
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.one_more_time);
            sequenceLength = 7;
            tapToContinueText = "";
        }
        roundText = getRoundText();

        lastTappedCard = null;
        messageView.setText("");
    }

    /**
     * Draws a random index and retries recursively until it finds one not in usedCardIndexes, then
     * records it. A round flashes at most 7 of the 30 cards, so a free index always remains.
     */
    final int pickRandomCardIndex() {
        pickedIndex = randomGenerator.nextInt(cards.size());
        if (usedCardIndexes.contains(pickedIndex)) {
            return pickRandomCardIndex();
        } else {
            usedCardIndexes.add(pickedIndex);
            return pickedIndex;
        }
    }

    /**
     * A soft reset keeps shownCards so the player's taps can still be checked against the flashed
     * order; a hard reset also empties it before a new sequence is flashed.
     */
    private void resetCardBackgrounds(boolean hardReset) {
        for (TextView button : shownCards) {
            button.setBackgroundResource(normalCardDrawable);
        }
        if (hardReset) {
            shownCards.clear();
        }
    }

    /**
     * Reached from outAnimationEndListener after the player taps past the wrong-answer display; it
     * reports state and waits for the other players.
     */
    private void finishFailedRound() {
        clearCards();
        tapIndex = 0;
        sendCurrentState();
        showWaitingFailed();
    }

    private void showRoundDialog() {
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);

    }

    @Override
    public void restartRound(boolean manually) {

        // A manual restart decrements currentRound so prepareRound's increment replays the same
        // round (2 becomes 1, then 2 again with 6 cards); otherwise the counter goes to 0 and play
        // restarts at round 1. roundEnded is cleared first so prepareRound does advance the
        // counter.
        try {
            super.restartRound(manually);

            if (manually) currentRound--;
            else currentRound = 0;

            roundEnded = false;
            cardsHidden = false;
            clearCards();
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }

    }

    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        // After a passed round the cards are still on screen, so they zoom out before the round
        // dialog appears.
        if (failPending) {
            cardSequencer.animate(roundIntroListener, ZoomMode.OUT, Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            failPending = false;
        } else {
            showRoundDialog();
        }
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        canContinue = false;
        // The second call of the round: the flashed cards lose their highlight but stay in
        // shownCards, and taps are now checked against them.
        if (cardsHidden) {
            resetCardBackgrounds(false);
            awaitingTap = true;
            cardsHidden = false;
        } else {
            // The first call of the round: forget the old sequence, zoom the cards in, and start
            // flashing when the animation ends.
            resetCardBackgrounds(true);
            awaitingTap = false;
            cardSequencer.animate(inAnimationEndListener, ZoomMode.IN, Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
            cardsHidden = true;

        }

    }

    /**
     * Only one flash timer runs at a time. The first card lights after initialAfterMilis, then one
     * every 1250 ms. With 4 cards and a 1000 ms start, cards light at 1000, 2250, 3500 and 4750
     * ms, and the tick at 6000 ms ends the sequence.
     */
    private void scheduleFlash(int initialAfterMilis) {
        if (flashTimer != null)
            flashTimer.cancel();
        flashTimer = new Timer();
        flashTimer.scheduleAtFixedRate(new FlashTask(this), initialAfterMilis, 1250);

    }

    /**
     * Ends the round as failed, marks the wrongly tapped card, and numbers and highlights every
     * flashed card from 1 to n so the player sees the correct order.
     */
    private void showWrongAnswer() {
        try {
            finishRound(false);
            if (!isAdded()) return;
            messageView.bringToFront();
            messageView.setTextColor(Color.WHITE);
            messageView.setShadowLayer(3, 3, 3, ColorUtils.textColorPrimary);

            // The message reads time-is-up when timeUp is set; otherwise it reads wrong and
            // highlights the card that was tapped.
            if (timeUp) {
                messageView.setText(getString(R.string.time_is_up));
            } else {
                messageView.setText(getString(R.string.wrong_upper_two_exclam));
                if (lastTappedCard != null) lastTappedCard.setBackgroundResource(highlightCardDrawable);
            }

            for (int i = 0; i < shownCards.size(); i++) {
                TextView tv = shownCards.get(i);
                tv.setText((i + 1) + "");
                tv.setBackgroundResource(highlightCardDrawable);
            }

            // The message zooms in and then out. Only after the zoom-out ends is finishRound(true)
            // called and canContinue set, so the next tap triggers finishFailedRound.
            Animation anim = BaseLevelFragment.createZoomInAnimation();
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation anim = BaseLevelFragment.createZoomOutAnimation();
                    anim.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (isAdded()) messageView.setText("");
                                finishRound(true);
                                canContinue = true;
                            } catch (Throwable e) {
                            }
                        }
                    });
                    messageView.startAnimation(anim);

                }
            });

            messageView.startAnimation(anim);
            // These flags are set as soon as the animation starts, so any tap during it falls into
            // the roundEnded branch of clicked and is ignored until canContinue is set.
            roundEnded = true;
            awaitingTap = false;
        } catch (Throwable e) {
            // If the display fails, the player can still tap on to leave the round.
            canContinue = true;
            Logger.logException(e, "Exception ViewTapToContinue Level6Fragment");
        }
    }

    /**
     * Timer task that runs on the Timer's background thread and posts each flash step to the UI
     * thread; flashCount counts ticks for the current sequence.
     */
    class FlashTask extends TimerTask {
        final CardSequenceFragment fragment;
        int flashCount = 0;

        FlashTask(CardSequenceFragment sequenceFragment) {
            this.fragment = sequenceFragment;
        }

        @Override
        public void run() {
            final Activity activity = fragment.getActivity();
            // When the activity is gone or the level has stopped, the timer is stopped and the
            // level reports itself finished instead of flashing.
            if (activity == null || fragment.isStopped) {
                this.cancel();
                fragment.waitingForResults = true;
                fragment.sendFinishedMessage();
                return;
            }

            activity.runOnUiThread(new FlashStep(this));

        }

        class FlashStep implements Runnable {
            final FlashTask flashTask;

            FlashStep(FlashTask flashTask) {
                this.flashTask = flashTask;
            }

            @Override
            public void run() {
                if (flashTask.fragment.cards == null) return;

                // Ticks 1 to sequenceLength each light one new card; the next tick stops the timer
                // and zooms the cards out, and when that ends the memorize prompt is shown.
                if (++flashTask.flashCount > flashTask.fragment.sequenceLength) {
                    flashTask.cancel();
                    flashTask.fragment.cardSequencer.animate(flashTask.fragment.memorizeStartListener, ZoomMode.OUT, Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                    return;
                }
                // The card keeps its highlight, so the lit cards build up until the zoom-out.
                int cardIndex = flashTask.fragment.pickRandomCardIndex();
                TextView card = flashTask.fragment.cards.get(cardIndex);
                card.setBackgroundResource(flashTask.fragment.highlightCardDrawable);
                flashTask.fragment.shownCards.add(card);

            }

        }

    }

    /**
     * What a tap does depends on the flags, checked in order: after a round ends it only continues
     * to the failure screen once allowed; while awaiting taps it checks the answer; while the
     * memorize prompt is up it only starts the tapping phase.
     */
    private void clicked(View button) {
        try {
            if (roundEnded) {
                if (canContinue) {
                    canContinue = false;
                    cardSequencer.animate(outAnimationEndListener, ZoomMode.OUT, Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else if (awaitingTap) {
                // tapIndex is advanced before the comparison. With a 4-card sequence, the fourth
                // correct tap makes it 4, which equals sequenceLength and completes the round.
                lastTappedCard = shownCards.get(tapIndex++);
                if (button.getId() == lastTappedCard.getId()) {
                    button.setBackgroundResource(highlightCardDrawable);
                    if (tapIndex == sequenceLength) {
                        // Only the last round ends the level; the elapsed ticks are saved before
                        // the zoom-out, which reports the win when it ends.
                        if (currentRound == totalRounds) {
                            roundEnded = true;
                            saveMeCount = elapsedTicks;
                            cardSequencer.animate(levelCompleteListener, ZoomMode.OUT, Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            // Earlier rounds go straight on to the next, longer sequence, with the
                            // cards zoomed out first.
                            failPending = true;
                            startRound();
                        }
                    }
                } else {
                    waitingForResults = true;
                    showWrongAnswer();
                }
            } else if (showingSequence) {
                showingSequence = false;
                awaitingTap = true;
            }
        } catch (Throwable localThrowable) {
            Logger.logException(localThrowable, "clicked Level6Fragment ");
        }

    }
}
