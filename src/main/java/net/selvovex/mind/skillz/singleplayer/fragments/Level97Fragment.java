/*
 * Runs a two-round memory game in which 24 cards show 8 faces three times each, and the player
 * must turn up three matching cards at a time. startRound prepares the board and shows a message.
 * nextRound previews all faces, and then roundRunnable flips them down, enables input and starts a
 * Timer countdown. Taps go through clicked and flipCard to a flip animation; when the third
 * selected card finishes flipping, checkForMatch runs, and a mismatch returns through
 * MismatchRunnable to flipBackMismatch. The UI thread and the Timer thread share inputEnabled,
 * comparingCards, roundWon and roundEnded, and the ticks elapsed at a win become the round score
 * that decides the stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.CardImageView;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.FlipAnimation;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level97Fragment extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Maps face indices 0 to 7 to drawable ids, and is refilled with a different set of eight
     * faces for each round.
     */
    private SparseArray<Integer> cardFaceIds;
    /**
     * cardViews holds all 24 cards and is reshuffled every round; flippedCards holds the face-up
     * cards not yet matched, at most three, in the order they were turned.
     */
    private ArrayList<CardImageView> cardViews, flippedCards;
    /**
     * Posted through UiHandler when the preview ends or after a blocked pause; it turns every card
     * down, opens input and restarts the countdown from zero.
     */
    private Runnable roundRunnable;
    private CardAnimator boardAnimator;
    private Animation.AnimationListener timeUpListener, showBoardListener;
    /**
     * Replaced by each startCountdown call, and ticks once every tickInterval milliseconds.
     */
    private Timer countdownTimer;
    private HashSet<Integer> usedIndices;
    /**
     * inputEnabled is false while the board is previewed. comparingCards blocks taps while a third
     * card is being checked or flipped back. roundWon keeps the timer from failing a round that
     * was already won.
     */
    private boolean inputEnabled, comparingCards, roundWon;
    /**
     * Counts the triples found in the current round; eight triples use up all 24 cards and win the
     * round.
     */
    private int matchCount = 0;
    /**
     * scheduleAtFixedRate takes its period in milliseconds, so these are the 87 s and 97 s limits
     * of rounds one and two expressed as ticks; the integer division drops any remainder.
     */
    private final int easyTimeLimit = 87000 / tickInterval;
    private final int hardTimeLimit = 97000 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and card list are built only on the first call; later calls reuse rootView
        // and only reset the progress bar and read the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 284;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level97, container, false);
            cardViews = new ArrayList<>();
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            // Placeholder maximum; resetCountdown sets the real one to maxTime once the countdown
            // starts.
            progressBar.setMax(101);
            // A separate list handed to boardAnimator, so shuffling cardViews in setupRound leaves
            // this one in card1 to card24 order.
            ArrayList<View> cards = new ArrayList<>();

            cardViews.add((CardImageView) rootView.findViewById(R.id.card1));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card2));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card3));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card4));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card5));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card6));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card7));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card8));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card9));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card10));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card11));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card12));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card13));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card14));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card15));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card16));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card17));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card18));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card19));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card20));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card21));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card22));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card23));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card24));

            for (CardImageView card : cardViews) {
                card.setBackgroundResource(R.drawable.ic_card_back);
                card.setOnClickListener(this);
                cards.add(card);
            }

            random = new Random();
            flippedCards = new ArrayList<>(3);

            roundRunnable = new Runnable() {
                @Override
                public void run() {
                    flipAllBack();
                    inputEnabled = true;
                    comparingCards = false;
                    resetCountdown();
                }
            };

            boardAnimator = new CardAnimator(6, 4, cards);
            boardAnimator.setDuration(400);
            boardAnimator.setDelay(400);
            initListeners();
            // Keyed by round number, 1 and 2; each value is elapsedTicks at the moment that round
            // was won.
            roundScores = new SparseArray<>(totalRounds);
        }
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        if (countdownTimer != null)
            countdownTimer.cancel();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (inputEnabled)
            startCountdown();
        else
            runDelayed(600);
    }

    @Override
    public void calculateStars() {
        int maxTotalScore = easyTimeLimit + hardTimeLimit;
        int score = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (score < maxTotalScore * .7)
            starCount = 5;
        else if (score < maxTotalScore * .8)
            starCount = 4;
        else if (score < maxTotalScore * .85)
            starCount = 3;
        else if (score < maxTotalScore * .94)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.you_have_a_great_memory);
        else if (starCount == 4)
            return getString(R.string.you_have_a_good_memory) + " " + getBeFasterMessage();
        else
            return getBeFasterMessage();
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e1) {
            Log.w("me2", "button_back_clicked :\n" + e1.getMessage());
        }
    }

    @Override
    public void startRound() {
        // Prepares the board face down and shows the round message; the face-up preview begins
        // only in nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Input stays off while all faces are shown; showBoardListener then waits 4000 ms before
        // roundRunnable flips the cards down.
        inputEnabled = false;
        showBoardIn();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (easyTimeLimit * .6));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (hardTimeLimit * .6));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level97Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        cardFaceIds = null;
        callback = null;
        roundEnded = true;
        progressBar = null;
        cardViews = null;
        flippedCards = null;
        roundRunnable = null;
        boardAnimator = null;
        timeUpListener = null;
        usedIndices = null;
        showBoardListener = null;
        try {
            if (countdownTimer != null)
                countdownTimer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "");
        }
        countdownTimer = null;
    }

    private void initListeners() {
        // timeUpListener shows the failure screen after the time-up zoom-out; showBoardListener
        // starts the 4000 ms preview wait after the zoom-in.
        timeUpListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_time_is_up_you_lost), "", getRoundText());
            }
        };

        showBoardListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                runDelayed(4000);
            }
        };
    }

    private void setupRound() {
        // Advances currentRound and fills the board for it. Round one creates the collections and
        // uses faces 01 to 08 with easyTimeLimit; any other round clears them and uses faces 09 to
        // 16 with hardTimeLimit.
        inputEnabled = false;
        matchCount = 0;
        currentRound++;
        elapsedTicks = 0;
        if (currentRound == 1) {
            flippedCards = new ArrayList<>(3);
            usedIndices = new HashSet<>();

            if (cardFaceIds == null)
                cardFaceIds = new SparseArray<>(10);
            else
                cardFaceIds.clear();

            cardFaceIds.put(0, R.drawable.ic_level262_card_01);
            cardFaceIds.put(1, R.drawable.ic_level262_card_02);
            cardFaceIds.put(2, R.drawable.ic_level262_card_03);
            cardFaceIds.put(3, R.drawable.ic_level262_card_04);
            cardFaceIds.put(4, R.drawable.ic_level262_card_05);
            cardFaceIds.put(5, R.drawable.ic_level262_card_06);
            cardFaceIds.put(6, R.drawable.ic_level262_card_07);
            cardFaceIds.put(7, R.drawable.ic_level262_card_08);

            headerText = getLevelTitle();
            ruleText = getString(R.string.level97_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = easyTimeLimit;
        } else {
            flippedCards.clear();
            usedIndices.clear();
            cardFaceIds.clear();
            cardFaceIds.put(0, R.drawable.ic_level262_card_09);
            cardFaceIds.put(1, R.drawable.ic_level262_card_10);
            cardFaceIds.put(2, R.drawable.ic_level262_card_11);
            cardFaceIds.put(3, R.drawable.ic_level262_card_12);
            cardFaceIds.put(4, R.drawable.ic_level262_card_13);
            cardFaceIds.put(5, R.drawable.ic_level262_card_14);
            cardFaceIds.put(6, R.drawable.ic_level262_card_15);
            cardFaceIds.put(7, R.drawable.ic_level262_card_16);

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level3_you_are_good_hope_not_luck);
            tapToContinueText = getString(R.string.hurry_up_the_time_is_shorter);
            maxTime = hardTimeLimit;
        }

        try {
            // Faces are assigned by list index, so shuffling the views first decides which view on
            // the board gets which face.
            Collections.shuffle(cardViews);
            for (int i = 0; i < 24; i++) {
                CardImageView card = cardViews.get(i);
                card.setEnabled(true);
                card.setAnimating(false);
                card.setFace(CardImageView.CardFace.BACK);
                card.setBackgroundResource(R.drawable.ic_card_back);
                // Wrap the card index onto the face list so each face appears on three cards
                int temp = i;
                // With eight faces, i = 19 becomes 11 and then 3, so the cards at indices 3, 11
                // and 19 all get face 3.
                if (temp > cardFaceIds.size() - 1)
                    temp = i - cardFaceIds.size();
                if (temp > cardFaceIds.size() - 1)
                    temp = temp - cardFaceIds.size();
                if (temp > cardFaceIds.size() - 1)
                    temp = temp - cardFaceIds.size();
                card.setImageRes(cardFaceIds.get(temp));
            }
        } catch (Throwable t) {
            Logger.logException(t, "nextRules Level97Fragment");
        }
        // Built after currentRound has been incremented, so the text names the round about to be
        // played.
        roundText = getRoundText();
    }

    private void runDelayed(int delay) {
        // The preview end and a blocked pause both reach roundRunnable only through this delay.
        UiHandler.postDelayed(roundRunnable, delay);
    }


    private void resetCountdown() {
        // Setting the bar's maximum to maxTime makes the progress equal elapsedTicks, so the bar
        // is full exactly when time runs out.
        roundWon = false;
        progressBar.setProgress(0);
        progressBar.setMax(maxTime);
        elapsedTicks = 0;
        progressBar.setVisibility(View.VISIBLE);
        startCountdown();
    }

    private void flipAllBack() {
        // Toggles every card's face with the full flip animation; after showAllFaces every card is
        // FRONT, so this turns them all down.
        for (CardImageView card : cardViews) {
            animateCardFlipOnUi(card);
            card.setAnimating(false);
        }
    }

    private void flipCard(CardImageView clickedCard) {
        // A card that is mid-animation ignores taps; FlipCompleteListener clears the flag when the
        // flip ends.
        if (clickedCard.isAnimating())
            return;
        clickedCard.setAnimating(true);

        // A face-down card joins the selection. The third one is marked with setIsSecond(true) and
        // sets comparingCards, which blocks further taps until the check resolves. A tap made
        // while three cards are already up is undone.
        if (clickedCard.getFace() == CardImageView.CardFace.BACK) {
            int size = flippedCards.size();
            if (size == 0 || size == 1) {
                clickedCard.setIsSecond(false);
                flippedCards.add(clickedCard);
            } else if (size == 2) {
                clickedCard.setIsSecond(true);
                comparingCards = true;
                flippedCards.add(clickedCard);
            } else {
                clickedCard.setAnimating(false);
                return;
            }
        } else
            flippedCards.remove(clickedCard);

        animateCardFlipOnUi(clickedCard);
    }

    private void checkForMatch() {
        // Runs when the marked third card's flip ends, and compares the image resources of the
        // three selected cards.
        try {
            CardImageView card1 = flippedCards.get(0);
            CardImageView card2 = flippedCards.get(1);
            CardImageView card3 = flippedCards.get(2);
            if (card1.getImageResource() == card2.getImageResource() && card1.getImageResource() == card3.getImageResource()) {
                card1.setEnabled(false);
                card1.setAnimating(true);
                card2.setEnabled(false);
                card2.setAnimating(true);
                card3.setEnabled(false);
                card3.setAnimating(true);
                flippedCards.clear();
                comparingCards = false;
                matchCount++;
                // Eight triples cover all 24 cards. The stored score is elapsedTicks at the moment
                // of the win, so finishing sooner gives a lower, better score.
                if (matchCount >= 8) {
                    countdownTimer.cancel();
                    roundWon = true;
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == 2) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        progressBar.setProgress(0);
                        // setupRound inside startRound moves to round two and sets inputEnabled to
                        // false, so the finished board takes no taps while the next message shows.
                        startRound();
                        // First round won, start the second one
                    }
                }
            } else
                new Handler().postDelayed(new MismatchRunnable(this, card1, card2, card3), 600);
        } catch (Throwable t) {
            Logger.logException(t, "RPopupHelper went wront in checkForWinning");
        }
    }

    final void flipBackMismatch(final CardImageView card1, final CardImageView card2, final CardImageView card3) {

        // Turns the three cards down in parallel, using 110 ms halves instead of the 150 ms
        // default. FlipStepListener swaps each face between the halves but, unlike
        // FlipCompleteListener, never calls checkForMatch.
        Animation expand1 = createExpandAnimation();
        expand1.setDuration(110);
        Animation collapse1 = createCollapseAnimation();
        collapse1.setDuration(110);
        collapse1.setAnimationListener(new FlipStepListener(expand1, card1));

        Animation expand2 = createExpandAnimation();
        expand2.setDuration(110);
        Animation collapse2 = createCollapseAnimation();
        collapse2.setDuration(110);
        collapse2.setAnimationListener(new FlipStepListener(expand2, card2));

        Animation expand3 = createExpandAnimation();
        expand3.setDuration(110);
        expand3.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The selection and the tap lock are released when the third card starts its
                // second half, before the animations finish.
                flippedCards.clear();
                comparingCards = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        expand3.setInterpolator(new AccelerateDecelerateInterpolator());
        Animation collapse3 = createCollapseAnimation();
        collapse3.setDuration(110);
        collapse3.setAnimationListener(new FlipStepListener(expand3, card3));


        card1.startAnimation(collapse1);
        card2.startAnimation(collapse2);
        card3.startAnimation(collapse3);
    }

    private void showAllFaces() {
        // Sets every card to FRONT without animation, so the preview shows the whole board.
        for (CardImageView card : cardViews) {
            card.setFace(CardImageView.CardFace.FRONT);
        }
    }

    private void animateCardFlip(final CardImageView card) {
        // Chains two halves: FlipCompleteListener swaps the face when the collapse ends and then
        // starts the expand.
        final Animation expand = createExpandAnimation();
        Animation collapse = createCollapseAnimation();
        collapse.setAnimationListener(new FlipCompleteListener(expand, card));
        card.startAnimation(collapse);
    }

    private void animateCardFlipOnUi(final CardImageView card) {
        // Runs the flip on the UI thread through the activity; with no activity attached, it runs
        // on the calling thread.
        if (getActivity() == null)
            animateCardFlip(card);
        else
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animateCardFlip(card);
                }
            });
    }

    private Animation createCollapseAnimation() {
        Animation collapse = new FlipAnimation(0, 90, 90, 90, 2, false);
        // Each half lasts 150 ms unless the caller overrides it, as flipBackMismatch does.
        collapse.setDuration(150);
        collapse.setInterpolator(new AccelerateDecelerateInterpolator());
        return collapse;
    }

    private Animation createExpandAnimation() {
        Animation expand = new FlipAnimation(90, 0, 90, 90, 2, false);
        expand.setDuration(150);
        expand.setInterpolator(new AccelerateDecelerateInterpolator());
        return expand;
    }

    /**
     * Used only by flipBackMismatch: when a collapse ends, it toggles the card's face and starts
     * the paired expand.
     */
    private class FlipStepListener implements Animation.AnimationListener {

        private final Animation nextAnimation;
        private final CardImageView card;

        public FlipStepListener(Animation next, CardImageView card) {
            nextAnimation = next;
            this.card = card;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.toggleFace();
            card.startAnimation(nextAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Used for tapped cards and board-wide flips. After the face swap, it runs checkForMatch only
     * while comparingCards is set and only for the card marked by setIsSecond(true), the third
     * card of a selection; then it clears the card's animating flag.
     */
    private class FlipCompleteListener implements Animation.AnimationListener {

        private final Animation nextAnimation;
        private final CardImageView card;

        public FlipCompleteListener(Animation next, CardImageView card) {
            nextAnimation = next;
            this.card = card;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.toggleFace();
            card.startAnimation(nextAnimation);
            try {
                if (comparingCards && card.isSecond())
                    checkForMatch();
            } catch (Throwable t) {
                Logger.logException(t, "");
            }
            card.setAnimating(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    private void showBoardIn() {
        // Zooms the face-up board in; showBoardListener then schedules roundRunnable after 4000
        // ms.
        showAllFaces();
        boardAnimator.animate(showBoardListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    private void startCountdown() {
        // The previous countdownTimer is cancelled first, or two timers would both advance
        // elapsedTicks. Ticks run on the Timer thread, and the board animation is posted to the
        // UI thread.
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // An ended round or a stopped level cancels the task without touching the bar.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }

                    elapsedTicks++;
                    // For example, with maxTime 870 the tick that brings elapsedTicks to 870 ends
                    // the countdown; because the initial delay is 0, the first tick runs at once.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        // Time-up fails the round only during play and only when no win has been
                        // recorded; roundEnded set to true makes ticks from any other task cancel
                        // themselves.
                        if (inputEnabled && !roundWon) {
                            inputEnabled = false;
                            progressBar.setProgress(0);
                            roundEnded = true;
                            // When the fragment is not attached, the countdown just stops and no
                            // failure animation is posted.
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A match made after this was posted has won the round. The
                                        // round stays won, and the next round's countdown must not
                                        // find it ended.
                                        if (roundWon) {
                                            roundEnded = false;
                                            return;
                                        }
                                        boardAnimator.animate(timeUpListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                    }
                                });
                            }
                        }
                    } else {
                        progressBar.setProgress(elapsedTicks);
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in animatingWrong in Level97Fragment");
                    this.cancel();
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onClick(View v) {
        clicked(v);
    }

    private void clicked(View v) {
        // Taps are dropped during the preview and while three cards are being checked or turned
        // back.
        if (!inputEnabled)
            return;
        if (comparingCards)
            return;

        if (v instanceof CardImageView) {
            CardImageView card = (CardImageView) v;
            flipCard(card);
        }
    }
}
