/*
 * Runs a two-round pairs-matching memory game on twenty card views, with ten images dealt twice
 * each to random positions every round. setupRound deals a round and startRound announces it
 * through the callback; nextRound then shows every face and plays the intro, and four seconds
 * after the intro ends the cards turn face down and a Timer starts counting ticks against the
 * round limit. Clicks turn up at most two cards, and the end listener of the flip animation
 * compares them, locking matches and turning mismatches back. Finding all ten pairs records the
 * round's ticks and either starts round two or scores stars, while running out of ticks shows the
 * failure screen. The flags busy, roundActive, timeUp and roundEnded are shared between the UI
 * thread and the timer thread so that these paths don't overlap.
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

/**
 * Level 3 – Memory Flip (Match Pairs).
 *
 * 20 cards (10 pairs), with 2 rounds.
 */
public class Level3Fragment extends BaseLevelFragment implements View.OnClickListener {

    /* ---------- state ---------- */
    private final int roundTimeA = 55_000 / tickInterval;
    /**
     * Both limits are 55,000 ms divided by tickInterval, the Timer period in milliseconds, so they
     * count ticks, and integer division drops any remainder. roundTimeA and roundTimeB are equal.
     */
    private final int roundTimeB = 55_000 / tickInterval;

    /**
     * Maps pair numbers 0 to 9 to the drawable dealt onto two cards; it is refilled with a
     * different image set for round two.
     */
    private SparseArray<Integer> cardResIds;
    /**
     * The twenty card views in layout order, card1 to card20, so indices 0 to 19 match the range
     * of pickUniqueIndex(20).
     */
    private ArrayList<CardImageView> cards;
    /**
     * Cards turned face up in the current attempt, in click order; flipCard keeps it to two at
     * most, and checkMatch reads indices 0 and 1.
     */
    private ArrayList<CardImageView> flippedCards;

    /**
     * Turns all cards face down, opens the round for clicks and starts a fresh countdown; it is
     * posted after the intro or when a pause ends before play.
     */
    private Runnable roundStartRunnable;
    private CardAnimator cardAnimator;
    /**
     * True while the board accepts clicks and the countdown may fail the round; setup, nextRound
     * and a time-out clear it.
     */
    private boolean roundActive;

    private Timer countdownTimer;
    private int pairsFound = 0;
    /**
     * Set once a second card is chosen, so clicked ignores further clicks until checkMatch clears
     * it on a match or the mismatch flip-back begins.
     */
    private boolean busy;
    private Animation.AnimationListener timeUpListener;
    /**
     * Card indices already dealt this round; it must be empty at the start of each deal, because
     * pickUniqueIndex only returns an index not yet in it.
     */
    private HashSet<Integer> usedIndices;
    private Animation.AnimationListener introListener;
    /**
     * Set when all pairs are found; the countdown checks it so that a won round is not also
     * failed. resetTimer clears it.
     */
    private boolean timeUp;

    /* ======= CARD FLIP LOGIC ======= */

    private void flipCard(final CardImageView card) {
        // A card still turning is ignored; FlipCheckListener clears the flag when its hide half
        // ends.
        if (card.isAnimating()) {
            return; // already animating
        }

        card.setAnimating(true);

        // This is the face before the flip, so BACK means the card is being turned up.
        final CardImageView.CardFace targetFace = card.getFace();

        if (targetFace == CardImageView.CardFace.BACK) {
            // Prevent selecting more than two at once
            int size = flippedCards.size();
            if (size == 0) {
                card.setIsSecond(false);
                flippedCards.add(card);
            } else if (size == 1) {
                card.setIsSecond(true);
                busy = true;
                flippedCards.add(card);
            } else {
                // A third face-down card is refused, and its flag is reset so it stays clickable.
                card.setAnimating(false);
                return;
            }
        } else {
            // Clicking the single face-up card again turns it down and takes it out of the
            // attempt.
            flippedCards.remove(card);
        }

        animateFlip(card);
    }

    /* ---------- MATCH CHECKING ---------- */
    private void checkMatch() {
        // Called from FlipCheckListener when the second card's hide half ends, so both cards are
        // in flippedCards.
        try {
            final CardImageView first = flippedCards.get(0);
            final CardImageView second = flippedCards.get(1);

            // Compare card images
            if (first.getImageResource() == second.getImageResource()) {
                // It's a match – lock both cards
                first.setEnabled(false);
                // The locked cards stay face up until setupRound re-enables them and resets their
                // flag at the next deal.
                first.setAnimating(true);
                second.setEnabled(false);
                second.setAnimating(true);

                flippedCards.clear();
                busy = false;

                pairsFound++;
                // Ten pairs cover all twenty cards. The timer is cancelled and timeUp set first,
                // so a time-out tick already posted cannot fail the round, and elapsedTicks
                // becomes this round's score.
                if (pairsFound >= 10) {

                    countdownTimer.cancel();
                    timeUp = true;
                    roundScores.put(currentRound, elapsedTicks);


                    // After round two, stars are scored from both rounds; after round one,
                    // startRound deals round two and shows its message.
                    if (currentRound == 2) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        progressBar.setProgress(0);
                        startRound();
                    }
                }
            } else {
                // Mismatch – flip them back
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Animation flipInAnim1 = createShowAnimation();
                        flipInAnim1.setDuration(110);
                        Animation flipOutAnim1 = createHideAnimation();
                        flipOutAnim1.setDuration(110);
                        flipOutAnim1.setAnimationListener(new FlipListener(flipInAnim1, first));

                        Animation flipInAnim2 = createShowAnimation();
                        flipInAnim2.setDuration(110);
                        // Clicks are unblocked only when the second card starts turning its back
                        // in, so no new card joins flippedCards while these two are still listed.
                        flipInAnim2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                flippedCards.clear();
                                busy = false;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        flipInAnim2.setInterpolator(new AccelerateDecelerateInterpolator());
                        Animation flipOutAnim2 = createHideAnimation();
                        flipOutAnim2.setDuration(110);
                        flipOutAnim2.setAnimationListener(new FlipListener(flipInAnim2, second));
                        first.startAnimation(flipOutAnim1);
                        second.startAnimation(flipOutAnim2);
                    }
                }, 600);
            }
        } catch (Throwable e) {
            Logger.logException(e, "RPopupHelper went wront in checkForWinning");
        }
    }

    /**
     * First half of a flip. Both listener classes toggle the card's face when it ends and then run
     * the show half, so the face changes between the two halves.
     */
    private Animation createHideAnimation() {
        Animation flipOut = new FlipAnimation(0, 90, 90, 90, 2.0f, false);
        flipOut.setDuration(150);
        flipOut.setInterpolator(new AccelerateDecelerateInterpolator());
        return flipOut;
    }

    /**
     * Second half of a flip, started right after the face swap; callers may override its 150 ms,
     * as the mismatch flip-back does with 110 ms.
     */
    private Animation createShowAnimation() {
        Animation flipIn = new FlipAnimation(90, 0, 90, 90, 2.0f, false);
        flipIn.setDuration(150);
        flipIn.setInterpolator(new AccelerateDecelerateInterpolator());
        return flipIn;
    }

    /* ======= LEVEL LIFECYCLE ======= */

    @Override
    public void onPauseBlocked() {
        // A round in play gets a new Timer that carries on from the kept elapsedTicks, and a round
        // not yet started has its start posted again after 600 ms.
        super.onPauseBlocked();
        if (roundActive) {
            startCountdown();
        } else {
            postRoundStart(600);
        }

    }

    private void initListeners() {
        timeUpListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after the time-out card animation and reports the failure together with the
                // current round number.
                callback.showFailedScreen(
                        getString(R.string.you_failed_upper),
                        getString(R.string.failed_time_is_up_you_lost),
                        "",
                        getRoundText(),
                        currentRound
                );
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        introListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Leaves every face showing for four seconds after the intro before
                // roundStartRunnable turns the cards down and starts the clock.
                postRoundStart(4000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };


    }

    @Override
    public void calculateStars() {

        // Stars depend on total ticks over both rounds, compared with the combined limit. For 550
        // ticks per round the limit is 1100: up to 660 gives 5 stars, under 770 gives 4, under 880
        // gives 3, under 1023 gives 2, and anything else gives 1. Both rounds must have a score,
        // or unboxing the missing Integer throws.
        int maximumWithoutStar = roundTimeA + roundTimeB;
        int userSpentTime = roundScores.get(1) + roundScores.get(2);

        starCount = 1;
        if (userSpentTime <= maximumWithoutStar * 0.6) {
            starCount = 5;
        } else if (userSpentTime < maximumWithoutStar * 0.7) {
            starCount = 4;
        } else if (userSpentTime < maximumWithoutStar * 0.8) {
            starCount = 3;
        } else if (userSpentTime < maximumWithoutStar * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Five stars get only praise, four get praise plus the be-faster hint on a new line, and
        // one to three get only the hint.
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        }
        if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage();
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {
            // setupRound increments currentRound, so decrementing replays the same round and zero
            // restarts from round one with fresh collections. roundEnded is cleared so that the
            // next countdown does not cancel itself on its first tick.
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    /* ======= ROUND SET‑UP ======= */

    @Override
    public void startRound() {
        // setupRound leaves roundActive false, so the board ignores clicks until
        // roundStartRunnable runs.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Keeps clicks and the time-out off while the intro shows every face.
        roundActive = false;
        showIntro();
    }

    /**
     * Prepare a round: place the 10 image pairs on random cards, face down.
     */
    private void setupRound() {
        roundActive = false;
        pairsFound = 0;
        currentRound++;
        elapsedTicks = 0;
        // Round one, which also follows a full restart, builds fresh collections and the first
        // image set; round two reuses them and clears what round one left.
        if (currentRound == 1) {
            flippedCards = new ArrayList<>((3));
            usedIndices = new HashSet<>();

            cardResIds = new SparseArray<>(10);
            cardResIds.put(0, R.drawable.ic_orange_rect);
            cardResIds.put(1, R.drawable.ic_peer_rect);
            cardResIds.put(2, R.drawable.ic_camera_rect);
            cardResIds.put(3, R.drawable.ic_heart_rect);
            cardResIds.put(4, R.drawable.ic_monitor_rect);
            cardResIds.put(5, R.drawable.ic_star_rect);
            cardResIds.put(6, R.drawable.ic_bulb_rect);
            cardResIds.put(7, R.drawable.ic_dentist_rect);
            cardResIds.put(8, R.drawable.ic_dress_rect);
            cardResIds.put(9, R.drawable.ic_apple_rect);

            // maxTime is the tick count that the countdown compares elapsedTicks with.
            maxTime = roundTimeA;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level3_find_all_duplicates);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else {
            flippedCards.clear();
            usedIndices.clear();

            cardResIds.clear();
            cardResIds.put(0, R.drawable.ic_battery_low_rect);
            cardResIds.put(1, R.drawable.ic_battery_full_rect);
            cardResIds.put(2, R.drawable.ic_strawberry_rect);
            cardResIds.put(3, R.drawable.ic_cherry_rect);
            cardResIds.put(4, R.drawable.ic_plus_rect);
            cardResIds.put(5, R.drawable.ic_clock_rect);
            cardResIds.put(6, R.drawable.ic_heart_rect);
            cardResIds.put(7, R.drawable.ic_star_rect);
            cardResIds.put(8, R.drawable.ic_tshirt_rect);
            cardResIds.put(9, R.drawable.ic_dress_rect);

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level3_you_are_good_hope_not_luck);
            tapToContinueText = getString(R.string.hurry_up_the_time_is_shorter);
            maxTime = roundTimeB;
        }
        int index;
        // Each of the ten pair numbers goes to two distinct unused positions, so twenty picks fill
        // every card exactly once. Each card is re-enabled, unflagged and set to its back, which
        // undoes the locks left by matches in the previous round.
        for (int i = 0; i < 10; i++) {
            try {
                index = pickUniqueIndex(20);
                CardImageView card1 = cards.get(index);
                card1.setImageRes(cardResIds.get(i));
                card1.setEnabled(true);
                card1.setAnimating(false);
                card1.setFace(CardImageView.CardFace.BACK);
                card1.setBackgroundResource(R.drawable.ic_card_back);

                index = pickUniqueIndex(20);
                CardImageView card2 = cards.get(index);
                card2.setImageRes(cardResIds.get(i));
                card2.setEnabled(true);
                card2.setAnimating(false);
                card2.setFace(CardImageView.CardFace.BACK);
                card2.setBackgroundResource(R.drawable.ic_card_back);
            } catch (Throwable e) {
                // A failure stops the deal, and the cards not yet dealt keep their previous
                // images.
                Logger.logException(e, "nextRules Level3Fragment");
                break;
            }
        }
        roundText = getRoundText();
    }

    private void postRoundStart(int millis) {
        UiHandler.postDelayed(roundStartRunnable, millis);
    }

    /**
     * Starts a round's clock from zero. The bar's maximum becomes maxTime so that each tick moves
     * it one step, and clearing timeUp arms the time-out path again.
     */
    private void resetTimer() {
        timeUp = false;
        progressBar.setProgress(0);
        progressBar.setMax(maxTime);
        elapsedTicks = 0;
        progressBar.setVisibility(View.VISIBLE);
        startCountdown();
    }

    private int pickUniqueIndex(int max) {
        // Draws from 0 to max − 1 and redraws by recursion on a repeat, so it returns only when it
        // hits an unused index; a deal must not ask for more than max picks between clears.
        int num = random.nextInt(max);
        if (usedIndices.contains(num)) {
            return pickUniqueIndex(max);
        }
        usedIndices.add(num);
        return num;
    }

    private void hideAllCards() {
        // Every card is face up after showAllFaces, so animateFlip turns each one to its back.
        // roundStartRunnable clears busy before these flips end, so their end listeners never call
        // checkMatch.
        for (CardImageView card : cards) {
            animateFlip(card);
            card.setAnimating(false);
        }
    }

    private void showAllFaces() {

        for (CardImageView card : cards) {
            card.setFace(CardImageView.CardFace.FRONT);
        }
    }

    private void animateFlip(CardImageView card) {
        // Rotate out, switch the face, then rotate back in
        Animation flipInAnim = createShowAnimation();
        Animation flipOutAnim = createHideAnimation();

        // FlipCheckListener swaps the face, runs the show half and calls checkMatch when this is
        // the second card of a pair while busy.
        flipOutAnim.setAnimationListener(new FlipCheckListener(flipInAnim, card));
        card.startAnimation(flipOutAnim);
    }

    private void showIntro() {
        showAllFaces();

        cardAnimator.animate(introListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /* ======= COUNTDOWN ======= */

    private void startCountdown() {

        // Cancelling first keeps only one Timer running after a restart or resume.
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        // Ticks run on the Timer's own thread every tickInterval ms, the first one at once; the UI
        // work after a time-out is posted to the UI thread.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) { //safety net
                        cancel();
                        return;
                    }

                    // elapsedTicks is not reset here, so a resumed countdown continues the round's
                    // total, and a won round's score is read from it.
                    int current = ++elapsedTicks;

                    if (current >= maxTime) {
                        cancel();//safety net
                        // Only a round still in play and not yet won ends in failure. roundEnded
                        // is set at once so that later ticks stop.
                        if (roundActive && !timeUp) {
                            roundActive = false;
                            progressBar.setProgress(0);
                            roundEnded = true;
                            if (isAdded())
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A match made after this was posted has won the round. The
                                        // round stays won, and the next round's countdown must not
                                        // find it ended.
                                        if (timeUp) {
                                            roundEnded = false;
                                            return;
                                        }
                                        cardAnimator.animate(timeUpListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                    }
                                });
                        }
                    } else {
                        progressBar.setProgress(current);
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in animatingWrong in Level3Fragment");
                    cancel();//safety net
                }
            }
        }, 0, tickInterval);
    }

    /* ======= CLICK HANDLER ======= */
    private void clicked(View v) {
        // Clicks count only while a round is in play and no pair is waiting to be checked.
        if (!roundActive || busy) return;
        if (v instanceof CardImageView) {
            flipCard(((CardImageView) v));
        }
    }


    /* ======= MISC ======= */

    @Override
    public void passRoundWithMaximum() {

        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // A skipped round scores 60% of the round time. With 550 ticks, (int)(550 ×
                    // 0.6) is 330, and two such scores make 660, which is 0.6 × 1100, so the result
                    // is 5 stars.
                    roundScores.put(1, (int) (roundTimeA * 0.6));
                } else if (currentRound == 2) {
                    // roundTimeA equals roundTimeB, so round two gets the same 60% score.
                    roundScores.put(2, (int) (roundTimeA * 0.6));
                }
            }
        } catch (Throwable e1) {
            Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
        }

    }

    @Override
    public void onRelease() {
        releaseViews();

        cardResIds = null;
        callback = null;
        // A timer task that is still scheduled sees roundEnded on its next tick and cancels
        // itself.
        roundEnded = true;
        progressBar = null;
        cards = null;
        flippedCards = null;
        roundStartRunnable = null;
        cardAnimator = null;
        timeUpListener = null;
        usedIndices = null;
        introListener = null;
        try {
            if (countdownTimer != null) countdownTimer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "");
        }
        countdownTimer = null;

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        // The countdown stops here; onPauseBlocked can start a new one that continues from
        // elapsedTicks.
        if (countdownTimer != null) countdownTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        clicked(v);
    }

    /* ---------- inner listener ---------- */
    private class FlipListener implements Animation.AnimationListener {
        /**
         * The show half to start on this card once the hide half ends. Unlike FlipCheckListener,
         * it neither checks for a match nor clears the animating flag.
         */
        private final Animation animation;
        private final CardImageView card;

        public FlipListener(Animation animation, CardImageView card) {
            this.animation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.toggleFace();
            card.startAnimation(this.animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /* ---------- inner listener ---------- */
    private class FlipCheckListener implements Animation.AnimationListener {
        private final Animation animation;
        private final CardImageView card;

        public FlipCheckListener(Animation animation, CardImageView card) {
            this.animation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The face is toggled before the show half starts, so the new face is the one that
            // turns in.
            card.toggleFace();
            card.startAnimation(this.animation);
            try {
                // Only the second card of a pair triggers the check, and only while busy, so first
                // picks and the flips of hideAllCards never do.
                if (busy && card.isSecond()) {
                    checkMatch();
                }
            } catch (Throwable t) {
                Logger.logException(t, "");
            }
            // Cleared after checkMatch, so flipCard accepts this card again.
            card.setAnimating(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /* ------------------------------------------------------------------
       Fragment Lifecycle
    ------------------------------------------------------------------ */

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        // The view tree and helpers are built only once; a later onCreateView reuses rootView and
        // only resets the progress bar and the extras.
        if (rootView == null) {


            initScores();

            levelNumber = 3;
            totalRounds = 2;


            rootView = inflater.inflate(R.layout.fragment_level3, container, false);

            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            // resetTimer replaces this maximum with maxTime when play begins.
            progressBar.setMax(101);

            final ArrayList<View> animatedViews = new ArrayList<View>();
            cards = new ArrayList<>();

            cards.add((CardImageView) rootView.findViewById(R.id.card1));
            cards.add((CardImageView) rootView.findViewById(R.id.card2));
            cards.add((CardImageView) rootView.findViewById(R.id.card3));
            cards.add((CardImageView) rootView.findViewById(R.id.card4));
            cards.add((CardImageView) rootView.findViewById(R.id.card5));
            cards.add((CardImageView) rootView.findViewById(R.id.card6));
            cards.add((CardImageView) rootView.findViewById(R.id.card7));
            cards.add((CardImageView) rootView.findViewById(R.id.card8));
            cards.add((CardImageView) rootView.findViewById(R.id.card9));
            cards.add((CardImageView) rootView.findViewById(R.id.card10));
            cards.add((CardImageView) rootView.findViewById(R.id.card11));
            cards.add((CardImageView) rootView.findViewById(R.id.card12));
            cards.add((CardImageView) rootView.findViewById(R.id.card13));
            cards.add((CardImageView) rootView.findViewById(R.id.card14));
            cards.add((CardImageView) rootView.findViewById(R.id.card15));
            cards.add((CardImageView) rootView.findViewById(R.id.card16));
            cards.add((CardImageView) rootView.findViewById(R.id.card17));
            cards.add((CardImageView) rootView.findViewById(R.id.card18));
            cards.add((CardImageView) rootView.findViewById(R.id.card19));
            cards.add((CardImageView) rootView.findViewById(R.id.card20));


            // Each card is wired to onClick and handed to CardAnimator for the intro and time-out
            // animations.
            for (CardImageView card : cards) {
                card.setBackgroundResource(R.drawable.ic_card_back);
                card.setOnClickListener(this);
                animatedViews.add(card);
            }
            random = new Random();
            flippedCards = new ArrayList<>((3));

            roundStartRunnable = new Runnable() {
                @Override
                public void run() {
                    hideAllCards();
                    // roundActive is set only after the cards have started turning down.
                    roundActive = true;
                    busy = false;
                    resetTimer();
                }
            };

            cardAnimator = new CardAnimator(5, 4, animatedViews);
            cardAnimator.setDuration(400);
            cardAnimator.setDelay(400);


            initListeners();

            // Scores keyed by round numbers 1 and 2; calculateStars reads both of them.
            roundScores = new SparseArray<>(totalRounds);
        }

        // Hidden until resetTimer shows it when play begins.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);


        handleExtra(getArguments());//after we inflate the Views


        return rootView;
    }


}
