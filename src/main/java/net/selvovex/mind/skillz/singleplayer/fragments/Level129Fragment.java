/*
 * Runs a two-round memory level in which 24 card views hold 12 drawable pairs, the player turns
 * two cards at a time, and each round must clear all 12 pairs before a tick counter reaches its
 * limit. Control runs from startRound through setupRound, which deals the cards and fills the
 * texts, to the callback message and then nextRound. nextRound reveals every face with a zoom
 * animation, and 4 s after that ends, roundRunnable turns the cards face down, activates the round
 * and starts the Timer. Taps go through onCardSelected and flipCard, and when the second card
 * finishes turning, FlipCheckListener calls checkForMatch, which either locks the pair or turns
 * both back. The Timer thread and checkForMatch share elapsedTicks, roundActive, timeUp and
 * roundEnded under the fragment's monitor, and the per-round tick counts become 1 to 5 stars in
 * calculateStars.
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
import android.view.animation.Animation.AnimationListener;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.FlipAnimation;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level129Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Maps pair index 0 to 11 to a drawable resource; setupRound refills it with the current
     * round's set of 12 faces.
     */
    private SparseArray<Integer> cardDrawables;

    /**
     * All 24 card views; setupRound shuffles this list in place, so its order is not the on-screen
     * order.
     */
    private ArrayList<Level129CardImageView> cards;
    /**
     * Cards currently picked face-up, in pick order; it holds zero, one or two entries, and
     * checkForMatch reads indexes 0 and 1.
     */
    private ArrayList<Level129CardImageView> selectedCards;
    private HashSet<Integer> matchedIds;

    private CardAnimator cardLayout;

    /**
     * True from the second pick until the pair is resolved; clicked ignores every tap while it is
     * set, so a third card can't be opened.
     */
    private boolean isSecondCardOpen;
    /**
     * Set to true only by roundRunnable once the cards are face down; taps are ignored and a
     * finished board is not counted while it is false.
     */
    private boolean roundActive;
    /**
     * Set when round 1 is cleared so that a tick reaching the limit afterwards does not start the
     * failure animation; startTimer resets it.
     */
    private boolean timeUp;
    private Timer timer;

    private Runnable roundRunnable;
    private AnimationListener roundStartListener;
    private AnimationListener failListener;

    /**
     * Pairs found in the current round; 12 completes the round.
     */
    private int matchCount = 0;

    private final int firstRoundLimit;
    private final int secondRoundLimit;

    /**
     * Both limits are tick counts: 80000 ms divided by the tick period, e.g. 800 ticks (80 s) at
     * 100 ms per tick. Integer division drops any remainder.
     */
    public Level129Fragment() {
        firstRoundLimit = 80000 / tickInterval;
        secondRoundLimit = 80000 / tickInterval;
    }

    /**
     * Cards that are already turning are ignored. A face-down card joins the selection and is
     * flipped, while tapping the open first card removes it again and flips it back.
     */
    private void onCardSelected(Level129CardImageView view) {
        if (view.isAnimating()) return;

        view.setAnimating(true);

        if (view.getFace() == Level129CardImageView.CardFace.BACK) {
            // Size 0 is the first pick. Size 1 marks this card so that only the end of its flip
            // triggers checkForMatch. A larger size is refused and the animating flag undone,
            // since no flip will follow to clear it.
            switch (selectedCards.size()) {
                case 0:
                    selectedCards.add(view);
                    break;
                case 1:
                    view.setIsSecond(true);
                    isSecondCardOpen = true;
                    selectedCards.add(view);
                    break;
                default:
                    view.setAnimating(false);
                    return;
            }
        } else {
            // A face-up card can only be the first pick here, because taps stop once a second card
            // is open, so removing it empties the selection.
            selectedCards.remove(view);
        }

        flipCard(view);
    }

    /**
     * Runs after the second card has turned over. Equal drawables disable both cards and flag them
     * animating so neither can be picked again, and the selection is emptied at once; otherwise
     * both are turned back after a delay.
     */
    private void checkForMatch() {
        try {

            final Level129CardImageView first = selectedCards.get(0);
            final Level129CardImageView second = selectedCards.get(1);

            if (first.getImageResource() == second.getImageResource()) {

                first.setEnabled(false);
                first.setAnimating(true);
                second.setEnabled(false);
                second.setAnimating(true);

                selectedCards.clear();
                isSecondCardOpen = false;
                matchCount++;

                // Check level completion
                synchronized (this) {
                if (matchCount >= 12 && roundActive) {
                    timer.cancel();
                    // The score is the number of ticks the round took, e.g. 430 out of 800.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == 2) {
                        // The level is won, so a tick already waiting must not report a failure.
                        roundEnded = true;
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        // Round 1 is done: timeUp keeps a tick already in progress from raising
                        // the failure, and startRound sets up round 2 and shows its message.
                        timeUp = true;
                        timer.cancel();
                        this.progressBar.setProgress(0);
                        startRound();
                    }
                }
                }

            } else {
                // Waits 600 ms so the player sees both faces, then plays each card's hide half. At
                // 90 degrees FlipBackListener flips the card and plays the show half, with both
                // halves at 110 ms instead of the usual 150.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation firstShow = createShowAnimation();
                        firstShow.setDuration(110L);

                        Animation firstHide = createHideAnimation();
                        firstHide.setDuration(110L);
                        firstHide.setAnimationListener(new FlipBackListener(firstShow, first));

                        Animation secondShow = createShowAnimation();
                        secondShow.setDuration(110L);
                        // The selection is cleared only when the second card's show half starts,
                        // so taps stay blocked until the pair is already turning face down.
                        secondShow.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                selectedCards.clear();
                                isSecondCardOpen = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        secondShow.setInterpolator(new AccelerateDecelerateInterpolator());

                        Animation secondHide = createHideAnimation();
                        secondHide.setDuration(110L);
                        secondHide.setAnimationListener(new FlipBackListener(secondShow, second));

                        first.startAnimation(firstHide);
                        second.startAnimation(secondHide);
                    }
                }, 600);
            }
        } catch (Throwable e) {
            Logger.logException(e, "RPopupHelper went wront in checkForWinning");
        }
    }

    /**
     * Half turn with its first two arguments running 0 to 90; the listener swaps the card at its
     * end, and the show animation then runs 90 back to 0.
     */
    private Animation createHideAnimation() {
        Animation hideAnimation = new FlipAnimation(0, 90, 90, 90,
                2, false);
        hideAnimation.setDuration(150L);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return hideAnimation;
    }

    private Animation createShowAnimation() {
        Animation showAnimation = new FlipAnimation(90, 0, 90, 90,
                2, false);
        showAnimation.setDuration(150L);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return showAnimation;
    }

    /**
     * failListener opens the failed screen once the zoom-out that ends a timed-out round finishes.
     * roundStartListener waits 4000 ms after the reveal animation before roundRunnable hides the
     * cards and starts the clock, which leaves the faces visible for that time.
     */
    private void createListeners() {
        this.failListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "",
                        getRoundText(), currentRound);
            }
        };

        this.roundStartListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scheduleRunnable(4000);
            }
        };
    }

    /**
     * Ends the hide half of a player's flip: it flips the card, plays the show half and, for the
     * card marked second, runs the match check. The animating flag is cleared last so the card can
     * be tapped again.
     */
    private class FlipCheckListener implements AnimationListener {
        private final Animation animation;
        private final Level129CardImageView card;

        public FlipCheckListener(Animation animation, Level129CardImageView card) {
            this.animation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.flip();
            card.startAnimation(this.animation);

            try {
                // isSecondCardOpen is tested first, so takeSecond is consulted only while a pair
                // is open.
                if (isSecondCardOpen && card.takeSecond()) {
                    checkForMatch();
                }
            } catch (Throwable e) {
                Logger.logException(e, "");
            }
            card.setAnimating(false);
        }
    }

    /**
     * Same turn as FlipCheckListener but with no match check and no clearing of the animating
     * flag; it is used only to turn a mismatched pair back.
     */
    private class FlipBackListener implements AnimationListener {
        private final Animation animation;
        private final Level129CardImageView card;

        public FlipBackListener(Animation animation, Level129CardImageView card) {
            this.animation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.flip();
            card.startAnimation(this.animation);
        }
    }

    /**
     * Advances currentRound, resets the per-round counters and deals the cards. Round 1 allocates
     * the selection and loads faces 1 to 12, while later rounds reuse the collections and load
     * faces 13 to 24 with the shorter-time text. It must run before the message is shown, since it
     * fills headerText, ruleText and roundText.
     */
    private void setupRound() {
        // Keeps taps and win detection off until roundRunnable runs for the new round.
        roundActive = false;
        matchCount = 0;
        currentRound++;
        elapsedTicks = 0;

        if (currentRound == 1) {
            selectedCards = new ArrayList<Level129CardImageView>(3);
            matchedIds = new HashSet<Integer>();

            cardDrawables = new SparseArray<Integer>(12);
            cardDrawables.put(0, R.drawable.ic_smiley_card_1);
            cardDrawables.put(1, R.drawable.ic_smiley_card_2);
            cardDrawables.put(2, R.drawable.ic_smiley_card_3);
            cardDrawables.put(3, R.drawable.ic_smiley_card_4);
            cardDrawables.put(4, R.drawable.ic_smiley_card_5);
            cardDrawables.put(5, R.drawable.ic_smiley_card_6);
            cardDrawables.put(6, R.drawable.ic_smiley_card_7);
            cardDrawables.put(7, R.drawable.ic_smiley_card_8);
            cardDrawables.put(8, R.drawable.ic_smiley_card_9);
            cardDrawables.put(9, R.drawable.ic_smiley_card_10);
            cardDrawables.put(10, R.drawable.ic_smiley_card_11);
            cardDrawables.put(11, R.drawable.ic_smiley_card_12);

            headerText = getLevelTitle();
            ruleText = getString(R.string.level3_find_all_duplicates);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = firstRoundLimit;
        } else {

            selectedCards.clear();
            matchedIds.clear();
            cardDrawables.clear();

            cardDrawables.put(0, R.drawable.ic_smiley_card_13);
            cardDrawables.put(1, R.drawable.ic_smiley_card_14);
            cardDrawables.put(2, R.drawable.ic_smiley_card_15);
            cardDrawables.put(3, R.drawable.ic_smiley_card_16);
            cardDrawables.put(4, R.drawable.ic_smiley_card_17);
            cardDrawables.put(5, R.drawable.ic_smiley_card_18);
            cardDrawables.put(6, R.drawable.ic_smiley_card_19);
            cardDrawables.put(7, R.drawable.ic_smiley_card_20);
            cardDrawables.put(8, R.drawable.ic_smiley_card_21);
            cardDrawables.put(9, R.drawable.ic_smiley_card_22);
            cardDrawables.put(10, R.drawable.ic_smiley_card_23);
            cardDrawables.put(11, R.drawable.ic_smiley_card_24);

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level3_find_all_duplicates);
            tapToContinueText = getString(R.string.hurry_up_the_time_is_shorter);

            maxTime = secondRoundLimit;
        }

        try {
            Collections.shuffle(cards);

            // Each drawable goes to two cards, mirrored in the shuffled list
            for (int i = 0; i < 12; i++) {
                Level129CardImageView view = cards.get(i);
                view.setImageRes(cardDrawables.get(i));
                view.setEnabled(true);
                view.setAnimating(false);
                view.setFace(Level129CardImageView.CardFace.BACK);
                view.setBackgroundResource(R.drawable.ic_card_back);

                // The partner sits at the mirrored index, e.g. drawable 0 goes to positions 0 and
                // 23 and drawable 11 to positions 11 and 12, so the loop sets each of the 24
                // entries exactly once.
                view = cards.get(cards.size() - 1 - i);
                view.setImageRes(cardDrawables.get(i));
                view.setEnabled(true);
                view.setAnimating(false);
                view.setFace(Level129CardImageView.CardFace.BACK);
                view.setBackgroundResource(R.drawable.ic_card_back);

            }
        } catch (Throwable e) {
            Logger.logException(e, "nextRules Level129Fragment");
        }

        roundText = getRoundText();
    }

    /**
     * Posts roundRunnable through UiHandler after delay ms.
     */
    private void scheduleRunnable(int delay) {
        UiHandler.postDelayed(roundRunnable, delay);
    }

    /**
     * Gives the round a fresh clock: the bar is scaled to maxTime ticks, the count goes back to
     * zero and a new task starts.
     */
    private void startTimer() {
        timeUp = false;

        this.progressBar.setProgress(0);
        this.progressBar.setMax(maxTime);
        elapsedTicks = 0;
        this.progressBar.setVisibility(View.VISIBLE);

        startTimerTask();
    }

    /**
     * Plays the flip animation on every card. These flips end in FlipCheckListener but don't reach
     * checkForMatch, because roundRunnable has cleared isSecondCardOpen before they finish.
     */
    private void hideAllCards() {
        for (Level129CardImageView card : cards) {
            flipCard(card);
            card.setAnimating(false);
        }
    }

    /**
     * Sets only the face state, with no animation, so every card is face-up before the zoom-in
     * reveal.
     */
    private void showAllCardFaces() {
        for (Level129CardImageView card : cards) {
            card.setFace(Level129CardImageView.CardFace.FRONT);
        }
    }

    /**
     * Each flip gets new animation objects, so each listener holds its own card.
     */
    private void flipCard(Level129CardImageView card) {
        Animation showAnimation = createShowAnimation();
        Animation hideAnimation = createHideAnimation();
        hideAnimation.setAnimationListener(new FlipCheckListener(showAnimation, card));

        card.startAnimation(hideAnimation);
    }

    private void startShowAnimation() {
        showAllCardFaces();
        cardLayout.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Resumes after a blocked pause. An active round keeps ticking from the current elapsedTicks,
     * because startTimerTask does not reset it the way startTimer does; otherwise the round start
     * is posted again 600 ms later.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        if (roundActive) {
            startTimerTask();
        } else {
            scheduleRunnable(600);
        }
    }

    @Override
    public void calculateStars() {
        // Example with 800-tick rounds: total 1600. 960 ticks or under earns 5 stars, under 1120
        // earns 4, under 1280 earns 3, under 1488 earns 2, and anything else earns 1.
        int totalTime = firstRoundLimit + secondRoundLimit;
        // Needs scores for both rounds, since SparseArray.get returns null for a missing key and
        // the unboxing then fails.
        int myTime = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        // Only the 5-star bound is inclusive; the lower bands use strict comparisons.
        if (myTime <= totalTime * 0.6) {
            starCount = 5;
        } else if (myTime < totalTime * 0.70) {
            starCount = 4;
        } else if (myTime < totalTime * 0.80) {
            starCount = 3;
        } else if (myTime < totalTime * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // 5 stars gets only the praise, 4 stars adds the speed hint on a new line, and 3 or fewer
        // get just the hint.
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound increments currentRound, so tryAgain steps back one to replay the same
            // round (a failure in round 2 replays round 2), while 0 restarts at round 1 and
            // rebuilds its collections. Clearing roundEnded lets the new timer tick.
            currentRound = tryAgain ? currentRound - 1 : 0;
            roundEnded = false;

            // Restart
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        // The message uses the texts that setupRound fills, so setupRound must run first.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        roundActive = false;
        // Play itself starts later, after the reveal animation and its 4 s wait.
        startShowAnimation();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // roundScores is null until onCreateView has created it.
            if (roundScores == null) return;

            if (currentRound == 1) {
                // Records a time of 60% of the limit. That sits exactly on the 5-star boundary, so
                // it scores 5 stars when both rounds are passed this way.
                roundScores.put(1, (int) (firstRoundLimit * 0.60));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (firstRoundLimit * 0.60));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * The task runs on the Timer's own thread and fires every tickInterval ms, starting
     * immediately. The failure animation must be posted to the UI thread. Each call creates a new
     * Timer, so the previous one is cancelled first.
     */
    private void startTimerTask() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    synchronized (Level129Fragment.this) {
                    // A level that has ended or stopped cancels the task; onRelease sets
                    // roundEnded, so a task still scheduled cancels itself on its next tick.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    elapsedTicks++;

                    // Timeout, e.g. tick 800 of 800. The failure path can run only once, because
                    // it clears roundActive and sets roundEnded, and timeUp skips it after round 1
                    // is won.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (roundActive && !timeUp) {
                            roundActive = false;
                            progressBar.setProgress(0);
                            roundEnded = true;
                            // isAdded guards getActivity, which returns null once the fragment is
                            // detached.
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardLayout.animate(failListener, CardAnimator.ZoomMode.OUT,
                                                CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                    }
                                });
                            }
                        }
                    } else {
                        progressBar.setProgress(elapsedTicks);
                    }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in animatingWrong in Level129Fragment");
                    this.cancel();
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onRelease() {
        // After releaseViews the fragment drops its view and listener references. roundEnded makes
        // any tick still scheduled cancel itself, and the timer is cancelled as well.
        releaseViews();

        cardDrawables = null;

        callback = null;
        roundEnded = true;
        progressBar = null;
        cards = null;
        selectedCards = null;
        roundRunnable = null;
        cardLayout = null;
        failListener = null;
        matchedIds = null;
        roundStartListener = null;

        try {
            if (timer != null) timer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        // Stops pending UiHandler posts and the Timer, so neither a delayed round start nor a tick
        // runs while the level is stopped.
        UiHandler.cancelAll();

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        clicked(view);
    }

    private void clicked(View view) {
        // A tap counts only during an active round, with no pair waiting to be resolved, and only
        // on a card view.
        if (!roundActive || isSecondCardOpen || !(view instanceof Level129CardImageView)) return;

        onCardSelected((Level129CardImageView) view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and kept in rootView; later calls only reset the progress bar and
        // reread the arguments.
        if (rootView == null) {

            initScores();

            levelNumber = 129;
            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level129, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            // startTimer replaces this max with maxTime at the start of each round.
            this.progressBar.setMax(101);

            // The cards in layout order, handed to CardAnimator. As a separate list, it is not
            // reordered when setupRound shuffles cards.
            final ArrayList<View> touchTargets = new ArrayList<View>();

            this.cards = new ArrayList<Level129CardImageView>();
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card1));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card2));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card3));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card4));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card5));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card6));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card7));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card8));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card9));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card10));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card11));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card12));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card13));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card14));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card15));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card16));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card17));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card18));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card19));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card20));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card21));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card22));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card23));
            cards.add((Level129CardImageView) rootView.findViewById(R.id.card24));

            for (Level129CardImageView view : cards) {
                view.setBackgroundResource(R.drawable.ic_card_back);
                view.setOnClickListener(this);
                touchTargets.add(view);
            }

            random = new Random();
            selectedCards = new ArrayList<Level129CardImageView>(3);

            // Starts play: the cards turn face down, taps become active and the clock starts from
            // zero.
            roundRunnable = new Runnable() {
                @Override
                public void run() {
                    hideAllCards();
                    roundActive = true;
                    isSecondCardOpen = false;
                    startTimer();
                }
            };

            cardLayout = new CardAnimator(6, 4,
                    touchTargets);
            cardLayout.setDuration(400);
            cardLayout.setDelay(400);

            createListeners();

            // Keyed by round numbers 1 and 2, with tick counts as values.
            roundScores = new SparseArray<Integer>(totalRounds);
        }

        this.progressBar.setVisibility(View.INVISIBLE);
        this.progressBar.setProgress(0);

        handleExtra(getArguments());

        return rootView;
    }
}
