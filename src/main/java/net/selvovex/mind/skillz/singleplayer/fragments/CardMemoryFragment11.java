/*
 * Runs a five-round tapping level on a grid of 96 lock-image cards. The player must tap every card
 * that shows the round's target image before a tick timer reaches the round's limit. startRound
 * calls setupRound, which picks the target, decoys, target count and time limit, then sends the
 * rule text through the callback; nextRound shuffles and deals the images and animates the grid
 * in, and the animation listener then starts the timer. onClick counts correct taps and either
 * advances the round or computes stars; a wrong tap or a timeout ends the round with the failure
 * screen. roundEnded, animating and elapsedTicks are shared between UI callbacks and the timer
 * thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;

public class CardMemoryFragment11 extends BaseLevelFragment implements View.OnClickListener {


    /**
     * Cards tapped correctly in the current round; its size is compared with targetCount to decide
     * when the round is won, and it is emptied by setupRound.
     */
    private List<View> selectedViews;
    /**
     * All 96 grid cards; nextRound shuffles this list in place, so its order is not the on-screen
     * order.
     */
    private ArrayList<RImageView> cards;
    private Animation.AnimationListener roundAnimationListener;
    private boolean roundActive;
    /**
     * Round limits in ticks: tickInterval is the Timer period in milliseconds, so 45000 /
     * tickInterval is about 45 seconds of ticks (integer division floors it). setupRound gives
     * rounds 1 to 3 maxScore1 and rounds 4 and 5 maxScore4 and maxScore5, while calculateStars and
     * passRoundWithMaximum read all five values.
     */
    private int maxScore1 = 45000 / tickInterval;
    private int maxScore2 = 45000 / tickInterval, maxScore3 = 45000 / tickInterval, maxScore4 = 50000 / tickInterval, maxScore5 = 50000 / tickInterval;
    private CardAnimator cardGrid;
    private Timer roundTimer;
    /**
     * Chooses the failure text in showFailedScreen: time is up when true, wrong tap when false.
     */
    private boolean timedOut;
    /**
     * True from setupRound until the grid entry animation ends; while set, taps are ignored and a
     * pending timeout is dropped.
     */
    private boolean animating = false;
    /**
     * Pool of non-target images for the round; each non-target card draws one uniformly at random,
     * so decoys may repeat.
     */
    private List<Integer> decoyImages = new ArrayList<>();
    private int targetCount = 0;
    private int targetImageRes;
    private boolean resumeReady;

    /**
     * Called on the UI thread from the timer's posted Runnable; the flag must be set before
     * showFailedScreen reads it.
     */
    private void onTimeUp() {
        timedOut = true;
        showFailedScreen();
    }


    private void playWrongAnimation() {

        try {
            if (!isAdded()) return;
            // Hides the timer and marks the round as over so later timer ticks cancel themselves
            // and the next tap goes to showFailedScreen.
            progressBar.setVisibility(View.INVISIBLE);
            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();


            // highlight the cards that should have been tapped
            for (RImageView card : cards) {
                // Compares the value each card reports from getBackgroundImageRes with the round
                // target, so the missed target cards are the ones that spin; a repeat count of 10
                // plays the rotation 11 times.
                if (card.getBackgroundImageRes() == targetImageRes) {
                    Animation rotateAnimation = BaseLevelFragment.createRotateAnimation();
                    rotateAnimation.setRepeatCount(10);
                    card.startAnimation(rotateAnimation);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if (!isAdded()) return;
                        // Shows the tap-to-continue prompt only after the bounce finishes;
                        // resumeReady records whether the fragment still had an activity at that
                        // point.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            resumeReady = false;
                        } else {
                            resumeReady = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Builds the grid once per created root view: 12 weighted rows of 8 weighted cards each, so
     * all 96 cards share the space evenly.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        selectedViews = new ArrayList<>();
        initAnimationListener();
        roundScores = new SparseArray<Integer>(5);


        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Duration handed to callback.showMessage with each round's rule text.
        delay = 10000;
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cards = new ArrayList<>();

        int cardColor = getResources().getColor(R.color.level1_card_background);
        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        RImageView card;
        Activity context = getActivity();
        for (int i = 0; i < 12; ++i) {
            LinearLayout lRow = new LinearLayout(context);
            lRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lRowParams.weight = 1;
            lRow.setLayoutParams(lRowParams);
            for (int j = 0; j < 8; ++j) {
                card = new RImageView(context);
                LinearLayout.LayoutParams params
                        = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                // Every card gets the same id; onClick separates cards from the background only by
                // the relativeLayout id, never by card id.
                card.setId(R.id.card0);
                card.setLayoutParams(params);
                card.setBackgroundColor(cardColor);
                card.setOnClickListener(this);
                cards.add(card);
                lRow.addView(card);
            }

            linearLayout.addView(lRow);

        }

        random = new Random();
        // Animator over the same 12 by 8 card list; 450 ms duration and 450 ms delay pace the
        // zoom-in that nextRound starts.
        cardGrid = new CardAnimator(12, 8, cards);
        cardGrid.setDuration(450);
        cardGrid.setDelay(450);


        // Background taps also reach onClick, where they only matter after the round has ended,
        // opening the failure screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }

    /**
     * The listener fires when the grid entry animation ends, and that is what starts the round's
     * timer at zero.
     */
    private void initAnimationListener() {
        roundAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                try {

                    // round 3 keeps every card spinning
                    if (currentRound == 3) {
                        for (ImageView cardView : cards) {
                            Animation rotate = new RotateAnimation(0, 360,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            rotate.setInterpolator(new LinearInterpolator());
                            // Each card gets a random period from 4000 to 4999 ms, so the cards
                            // spin out of step; RESTART with INFINITE keeps them turning until
                            // clearCardAnimations or setCardsVisibility clears them.
                            rotate.setDuration(4000 + random.nextInt(1000)); //in milliseconds
                            rotate.setRepeatCount(Animation.INFINITE);
                            rotate.setRepeatMode(Animation.RESTART);
                            cardView.startAnimation(rotate);
                        }
                    }
                    // The timer starts before animating is cleared; until then a timeout found by
                    // a tick is discarded by the animating check in the posted Runnable.
                    startTimer(0);
                    animating = false;
                } catch (Throwable e) {
                    Logger.reportException(e, "onAnimationEnd BonuLevelChristmas", true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Must run before nextRound: it advances currentRound and sets targetImageRes, decoyImages,
     * targetCount and maxTime, which nextRound and the timer read.
     */
    private void setupRound() {
        currentRound++;
        animating = true;
        roundActive = true;
        timedOut = false;
        decoyImages.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        wrongView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            headerText = getLevelTitle();
            // Each round flips a coin between two similar images; the one not chosen becomes a
            // decoy, so the hardest distractor is always present in rounds 1 to 4.
            if (RandomUtils.nextBoolean()) {
                ruleText = getString(R.string.level338_rule_unlocked, "1");
                targetImageRes = R.drawable.ic_lock_unlocked_1;
                decoyImages.add(R.drawable.ic_lock_unlocked_2);
            }
            else {
                ruleText = getString(R.string.level338_rule_unlocked, "2");
                targetImageRes = R.drawable.ic_lock_unlocked_2;
                decoyImages.add(R.drawable.ic_lock_unlocked_1);
            }
            maxTime = maxScore1;
            // nextInt(5) + 5 gives 5 to 9 target cards out of 96; round 2 uses 6 to 10, round 3 20
            // to 24, and rounds 4 and 5 use 15 to 19.
            targetCount = random.nextInt(5) + 5;
            decoyImages.add(R.drawable.ic_lock_unlocked_3);
            decoyImages.add(R.drawable.ic_lock_unlocked_4);
            decoyImages.add(R.drawable.ic_lock_locked_1);
            decoyImages.add(R.drawable.ic_lock_locked_2);
            decoyImages.add(R.drawable.ic_lock_unlocked_7);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            if (RandomUtils.nextBoolean()) {
                ruleText = getString(R.string.level338_rule_locked, "3");
                targetImageRes = R.drawable.ic_lock_locked_3;
                decoyImages.add(R.drawable.ic_lock_locked_4);
            }
            else {
                ruleText = getString(R.string.level338_rule_locked, "4");
                targetImageRes = R.drawable.ic_lock_locked_4;
                decoyImages.add(R.drawable.ic_lock_locked_3);
            }
            maxTime = maxScore1;
            targetCount = random.nextInt(5) + 6;
            decoyImages.add(R.drawable.ic_lock_unlocked_3);
            decoyImages.add(R.drawable.ic_lock_unlocked_4);
            decoyImages.add(R.drawable.ic_lock_locked_5);
            decoyImages.add(R.drawable.ic_lock_locked_6);
        } else if (currentRound == 3) {
            if (RandomUtils.nextBoolean()) {
                ruleText = getString(R.string.level338_rule_unlocked, "5");
                targetImageRes = R.drawable.ic_lock_unlocked_5;
                decoyImages.add(R.drawable.ic_lock_unlocked_6);
            }
            else {
                ruleText = getString(R.string.level338_rule_unlocked, "6");
                targetImageRes = R.drawable.ic_lock_unlocked_6;
                decoyImages.add(R.drawable.ic_lock_unlocked_5);
            }
            maxTime = maxScore1;
            targetCount = random.nextInt(5) + 20;
            decoyImages.add(R.drawable.ic_lock_unlocked_3);
            decoyImages.add(R.drawable.ic_lock_unlocked_4);
            decoyImages.add(R.drawable.ic_lock_locked_5);
            decoyImages.add(R.drawable.ic_lock_locked_6);
            decoyImages.add(R.drawable.ic_lock_unlocked_7);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            if (RandomUtils.nextBoolean()) {
                ruleText = getString(R.string.level338_rule_unlocked, "8");
                targetImageRes = R.drawable.ic_lock_unlocked_8;
                decoyImages.add(R.drawable.ic_lock_unlocked_9);
            }
            else {
                ruleText = getString(R.string.level338_rule_unlocked, "9");
                targetImageRes = R.drawable.ic_lock_unlocked_9;
                decoyImages.add(R.drawable.ic_lock_unlocked_8);
            }
            maxTime = maxScore4;
            targetCount = random.nextInt(5) + 15;
            decoyImages.add(R.drawable.ic_lock_unlocked_3);
            decoyImages.add(R.drawable.ic_lock_unlocked_4);
            decoyImages.add(R.drawable.ic_lock_locked_9);
            decoyImages.add(R.drawable.ic_lock_locked_8);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level338_rule_locked, "7");
            targetImageRes = R.drawable.ic_lock_locked_7;
            maxTime = maxScore5;
            targetCount = random.nextInt(5) + 15;
            decoyImages.add(R.drawable.ic_lock_unlocked_7);
            decoyImages.add(R.drawable.ic_lock_unlocked_1);
            decoyImages.add(R.drawable.ic_lock_locked_1);
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // onClick removes the listener from each correctly tapped card, so every card is re-armed
        // here for the new round.
        for (ImageView card : cards) {
            card.setOnClickListener(this);
        }

        selectedViews.clear();
    }

    private void clearCardAnimations() {
        try {
            for (ImageView cardView : cards) {
                cardView.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    /**
     * Also clears each card's animation, which stops any round-3 spin or wrong-answer rotation
     * before new images are dealt.
     */
    private void setCardsVisibility(int visibility) {
        for (ImageView card : cards) {
            card.setVisibility(visibility);
            card.clearAnimation();
        }
    }

    private void showFailedScreen() {
        try {
            if (isAdded()) {
                // Passes currentRound so the callback knows which round failed; restartRound(true)
                // later replays that same round.
                callback.showFailedScreen(getString(R.string.you_failed_upper), timedOut ? getString(R.string.time_is_up) : getString(R.string.level1_you_tapped_the_wrong_number), "", getRoundText(), currentRound);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level2Fragment");
        }
    }


    /**
     * Starts a background tick counter from startTicks. Each tick adds one to elapsedTicks, and
     * reaching maxTime ends the round as timed out. Passing the saved elapsedTicks lets a paused
     * round resume where it stopped.
     */
    private void startTimer(final int startTicks) {
        try {
            // Passing 0 starts a fresh round; passing the saved elapsedTicks continues where a
            // paused round stopped.
            elapsedTicks = startTicks;
            progressBar.setMax(maxTime);
            // Cancelling the previous Timer first keeps only one task counting, otherwise two
            // tasks would each add a tick per period.
            if (roundTimer != null) roundTimer.cancel();
            roundTimer = new Timer();
            roundTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {

                        // A task left over from an ended or stopped round cancels itself on its
                        // next tick instead of counting on.
                        if (roundEnded || isStopped) { cancel(); return; }

                        elapsedTicks++;
                        progressBar.setProgress(elapsedTicks);

                        // For example, if tickInterval were 100, round 1 has maxTime 450 and times
                        // out on the 450th tick, about 45 seconds after the animation ended.
                        if (elapsedTicks >= maxTime) {
                            cancel();
                            if (!roundEnded) {

                                // Leaves the progress bar showing as empty once time runs out.
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);

                                final Activity context = getActivity();
                                if (context == null) {
                                    cancel();
                                } else {
                                    // TimerTask runs off the main thread, so the failure screen is
                                    // posted to the UI thread. roundEnded is checked again there
                                    // because a wrong tap may have ended the round between the
                                    // tick and this post; a won round has all its targets
                                    // tapped, or the next round is being set up (animating).
                                    context.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Also skips the failure when all targets were
                                                // already tapped, since a win may land just as the
                                                // last tick fires.
                                                if (roundEnded || animating || selectedViews.size() >= targetCount) return;

                                                onTimeUp();
                                            } catch (Throwable anotherException) {
                                                Logger.reportException(anotherException, "runOnUiThread BonuLevelChristmas", true);
                                            }
                                        }
                                    });

                                }
                            }

                        }

                    } catch (Throwable anotherException) {
                        Logger.logException(anotherException, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.reportException(e, "startTimer2 BonuLevelChristmas", true);
        }
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try {
            // Restarts counting from the stored elapsedTicks; if the round already ended, the new
            // task cancels itself on its first tick.
            if (roundTimer != null) startTimer(elapsedTicks);
        } catch (Throwable e) {
            Logger.logException(e, "resumeGame in BonusLevelChristmas");
        }
    }


    /**
     * Scores are elapsed ticks, so a lower sum is better: under 85 percent of the summed limits
     * earns 5 stars, and 95 percent or more earns 1. Every round from 1 to 5 needs an entry in
     * roundScores, since a missing entry unboxes as null and throws.
     */
    @Override
    public void calculateStars() {
        int maxSum = maxScore1 + maxScore2 + maxScore3 + maxScore4 + maxScore5;
        int playerSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (playerSum < 0.85 * maxSum)
            starCount = 5;
        else if (playerSum < 0.89 * maxSum)
            starCount = 4;
        else if (playerSum < 0.92 * maxSum)
            starCount = 3;
        else if (playerSum < 0.95 * maxSum)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound always increments currentRound, so decrementing here replays the same
            // round and resetting to 0 restarts at round 1.
            if (tryAgain) {
                this.currentRound--;
            } else this.currentRound = 0;
            // Cleared before startRound so taps are handled as play again rather than going to the
            // failure screen.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }


    @Override
    public void startRound() {
        // Stops the round-3 spin and the wrong-answer rotation before the next round's message is
        // shown.
        clearCardAnimations();
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Expected to run once the rule message from startRound has been shown; it relies on the
     * values setupRound just set.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);
            // Shuffling the list, not the layout, puts the first targetCount entries at random
            // grid positions.
            Collections.shuffle(cards);
            // the first targetCount shuffled cards show the target, the rest a random decoy
            for (int i = 0; i < cards.size(); i++) {
                // The transparent background lets the lock images show instead of the plain card
                // colour set in initViews.
                cards.get(i).setBackgroundColor(Color.TRANSPARENT);
                cards.get(i).setTag(null);
                if (i < targetCount) {
                    cards.get(i).setImageResource(targetImageRes);
                } else {
                    cards.get(i).setImageResource(decoyImages.get(random.nextInt(decoyImages.size())));
                }
            }

            // Zooms the cards in from the top-left corner toward the bottom-right;
            // roundAnimationListener starts the timer when it ends.
            cardGrid.animate(roundAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound BonusLevelChristmas");
        }

    }


    /**
     * Records 85 percent of the round's tick limit, truncated to an int. If tickInterval were 100,
     * five such rounds give 382 × 3 + 425 × 2 = 1996, which is under 0.85 × 2350 = 1997.5 and so
     * earns 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {

        try {
            if (roundScores == null) return;
            if (currentRound == 1) roundScores.put(1, (int) (maxScore1 * 0.85));
            else if (currentRound == 2)
                roundScores.put(2, (int) (maxScore2 * 0.85));
            else if (currentRound == 3)
                roundScores.put(3, (int) (maxScore3 * 0.85));
            else if (currentRound == 4)
                roundScores.put(4, (int) (maxScore4 * 0.85));
            else if (currentRound == 5)
                roundScores.put(5, (int) (maxScore5 * 0.85));
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level131Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any still-scheduled timer task cancel itself on its next tick.
        roundEnded = true;

        cardGrid = null;
        roundAnimationListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stops ticks while the level is stopped; onPauseBlocked restarts counting from the saved
        // elapsedTicks.
        if (roundTimer != null) roundTimer.cancel();

        // Card animations are cleared only on the last round; earlier rounds keep them until the
        // next startRound.
        if (currentRound == totalRounds) {
            clearCardAnimations();
        }
    }

    @Override
    public void onClick(View v) {

        try {
            // After a wrong tap, any further tap, card or background, opens the failure screen.
            if (roundEnded) {
                showFailedScreen();
            } else if (v.getId() != R.id.relativeLayout && roundActive && !animating) {
                if (((RImageView) v).getBackgroundImageRes() == targetImageRes) {
                    // Removing the listener and the image keeps one card from being counted twice.
                    v.setOnClickListener(null);
                    ((ImageView) v).setImageResource(0);
                    selectedViews.add(v);
                    if (selectedViews.size() >= targetCount) {
                        if (roundTimer != null) roundTimer.cancel();
                        // The round's score is the number of ticks used; lower means faster.
                        roundScores.put(currentRound, elapsedTicks);
                        // The last round goes to the star calculation and success screen; other
                        // rounds go straight into the next round's setup and message.
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }

                    }
                } else {
                    // Both flags are set before the animation so the timer stops counting and no
                    // further tap is scored.
                    roundEnded = true;
                    roundActive = false;
                    playWrongAnimation();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level131Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept across view re-creation, so scores, grid and level settings are
        // built only on the first call.
        if (rootView == null) {
            initScores();
            levelNumber = 339;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            initViews();

        }

        // Runs on every call, so a reused view also starts with an empty, visible progress bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
