/*
 * Runs a five-round tap game on a 12 by 8 grid of card images. Each round one lock image is the
 * target, a random number of cards show it and the rest show decoy locks, and the player must tap
 * every target card before a tick timer runs out. startRound sets the round's target, count,
 * decoys and time budget, then passes the round message to the host callback. nextRound shuffles
 * and deals the images and plays a zoom-in, whose end listener starts the timer and unlocks input.
 * onClick counts correct taps, stores the elapsed ticks as the round score, and moves to the next
 * round or, after the fifth, computes stars; a wrong tap or an expired timer leads to the failed
 * screen, with the flags roundEnded, roundActive and inputLocked gating both taps and the timer's
 * time-up check.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Cards are told apart only by their image: every card shares one view id, and a tap counts when
 * the card's getBackgroundImageRes equals targetRes.
 */
public class BonusLevelChristmasFragment2 extends BaseLevelFragment implements OnClickListener {

    /**
     * Cards tapped correctly in the current round. Its size against targetCount decides when the
     * round is won, and prepareRound clears it.
     */
    private List<View> selectedCards;
    /**
     * All 96 card views. nextRound shuffles this list, so its order stops matching grid positions.
     */
    private ArrayList<RImageView> cards;
    private CardAnimator cardAnimator;
    /**
     * timedOut only chooses the failure message. roundActive is true from prepareRound until a
     * wrong tap, and onClick requires it.
     */
    private boolean timedOut, roundActive;
    /**
     * A new Timer is made on every startTimer call, because a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    private Timer gameTimer;
    /**
     * Tick budget per round. The timer period is tickInterval milliseconds, so each budget covers
     * 30 seconds; with a 100 ms interval it would be 300 ticks.
     */
    private int round1Max = 30000/tickInterval;
    private int round2Max = 30000/tickInterval;
    private int round3Max = 30000/tickInterval;
    private int round4Max = 30000/tickInterval;
    private int round5Max = 30000/tickInterval;
    /**
     * Both are set in prepareRound: targetCount cards show targetRes in the current round.
     */
    private int targetCount = 0, targetRes;
    private AnimationListener roundAnimationListener;
    private boolean wrongAnimationDone;
    /**
     * Lock images dealt to non-target cards. Each round lists only locks other than its possible
     * targets, so exactly targetCount cards show the target.
     */
    private List<Integer> decoyImages = new ArrayList();
    /**
     * True from prepareRound until the zoom-in ends, so taps and the time-up check are ignored
     * while the cards appear.
     */
    private boolean inputLocked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built once and reused when the view is recreated; every call still resets the
        // progress bar and rereads the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 308;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * timedOut must be set first so showFailedScreen picks the time-is-up message instead of the
     * wrong-tap one.
     */
    private void onTimeUp() {
        timedOut = true;
        showFailedScreen();
    }

    /**
     * Restarts the timer from the saved elapsedTicks rather than zero, so the count resumes.
     * startTimer cancels any running timer before making a new one.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try {
            if (gameTimer != null) {
                startTimer(elapsedTicks);
            }

        } catch (Throwable e) {
            Logger.logException(e, "resumeGame in BonusLevelChristmas");
        }
    }

    /**
     * Reveals every card whose image is the target by spinning it, then shows the wrong view with
     * a bounce. When the bounce ends it posts the tap-to-continue prompt; the next tap reaches
     * showFailedScreen through onClick because roundEnded is set.
     */
    private void showWrongAnimation() {

        try {

            if (!isAdded()) {
                return;
            }

            progressBar.setVisibility(View.INVISIBLE);

            // With roundEnded set, the timer task cancels itself on its next tick.
            roundActive = false;

            roundEnded = true;

            wrongView.bringToFront();

            for (RImageView i : cards) if (i.getBackgroundImageRes() == targetRes) i.startAnimation(BaseLevelFragment.createRotateAnimation());

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                public void onAnimationEnd(Animator animation) {
                    try {

                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);


                        if (getActivity() == null) {
                            wrongAnimationDone = false;
                            return;
                        }

                        wrongAnimationDone = true;


                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }

                ;
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Setting roundEnded makes any running timer task cancel itself on its next tick, since the
     * task checks that flag before anything else.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cardAnimator = null;
        roundAnimationListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    /**
     * Builds the grid in code: 12 horizontal rows of 8 cards, all with weight 1, so rows share the
     * height equally and cards share each row's width.
     */
    private void setupViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        selectedCards = new ArrayList<>();

        createRoundAnimationListener();

        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed to callback.showMessage with every round message in startRound.
        delay = 10000;

        LinearLayout root = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout container;
        RImageView cardView;
        LayoutParams params, cardParams;
        cards = new ArrayList<>();
        int cardBackground = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity ctx = getActivity();

        for (int i = 0; i < 12; i++) {
            container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.HORIZONTAL);
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            container.setLayoutParams(params);
            for (int j = 0; j < 8; j++) {
                cardView = new RImageView(ctx);
                cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                cardParams.weight = 1f;
                cardParams.setMargins(margin, margin, margin, margin);
                // Every card gets this same id; onClick only separates the background layout's id
                // from all others.
                cardView.setId(R.id.card0);
                cardView.setLayoutParams(cardParams);
                cardView.setBackgroundColor(cardBackground);
                cardView.setOnClickListener(this);
                cards.add(cardView);
                container.addView(cardView);
            }
            root.addView(container);
        }

        random = new Random();
        // The animator gets the same 12 by 8 dimensions as the loops above and the same card list.
        cardAnimator = new CardAnimator(12, 8, cards);
        cardAnimator.setDuration(450);
        cardAnimator.setDelay(450);

        // Background taps also reach onClick, where they only have an effect after the round has
        // ended.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Listener for the end of the zoom-in started in nextRound. Only then does the timer start
     * from zero and input unlock, so the intro does not count against the player's time.
     */
    private void createRoundAnimationListener() {
        roundAnimationListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                try {

                    // In round 3 the cards keep spinning while the player searches
                    if (currentRound == 3) {

                        for (ImageView v : cards) {

                            Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                            rotate.setInterpolator(new LinearInterpolator());

                            // nextInt(1000) yields 0 to 999, so each card spins with its own
                            // period of 4000 to 4999 ms and the cards turn out of step.
                            rotate.setDuration(4000 + BonusLevelChristmasFragment2.this.random.nextInt(1000));

                            // The spin lasts until clearCardAnimations or setCardsVisibility
                            // clears it.
                            rotate.setRepeatCount(Animation.INFINITE);

                            rotate.setRepeatMode(Animation.RESTART);

                            v.startAnimation(rotate);

                        }

                    }

                    startTimer(0);

                    inputLocked = false;

                } catch (Throwable e) {

                    Logger.reportException(e, "onAnimationEnd BonusLevelChristmas", true);

                }

            }

        };
    }

    /**
     * Advances currentRound and sets the round's texts, target lock, target count, decoys and time
     * budget. restartRound lowers currentRound beforehand when a round is retried, so this
     * increment replays it.
     */
    private void prepareRound() {
        currentRound++;
        inputLocked = true;
        roundActive = true;
        timedOut = false;
        decoyImages.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        wrongView.setVisibility(View.INVISIBLE);

        // Round 1 picks lock 1 or 2 by coin flip; random.nextInt(5)+5 gives 5 to 9 targets, and
        // the decoys are the seven other locks.
        if (currentRound == 1) {
            headerText = getLevelTitle();
                if (AppUtils.RandomUtils.nextBoolean()) { ruleText = getString(R.string.level82_rule_1, "1"); targetRes = R.drawable.ic_lock_locked_1; }

                else { ruleText = getString(R.string.level82_rule_1, "2"); targetRes = R.drawable.ic_lock_locked_2; }

            maxTime = round1Max;
            targetCount = random.nextInt(5)+5;
            decoyImages.add(R.drawable.ic_lock_locked_3);
            decoyImages.add(R.drawable.ic_lock_locked_4);
            decoyImages.add(R.drawable.ic_lock_locked_5);
            decoyImages.add(R.drawable.ic_lock_locked_6);
            decoyImages.add(R.drawable.ic_lock_locked_7);
            decoyImages.add(R.drawable.ic_lock_locked_8);
            decoyImages.add(R.drawable.ic_lock_locked_9);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
                if (AppUtils.RandomUtils.nextBoolean()) { ruleText = getString(R.string.level82_rule_1, "3"); targetRes = R.drawable.ic_lock_locked_3; }

                else { ruleText = getString(R.string.level82_rule_1, "4"); targetRes = R.drawable.ic_lock_locked_4; }

            maxTime = round2Max;
            // 6 to 10 targets.
            targetCount = random.nextInt(5)+6;
            decoyImages.add(R.drawable.ic_lock_locked_1);
            decoyImages.add(R.drawable.ic_lock_locked_2);
            decoyImages.add(R.drawable.ic_lock_locked_5);
            decoyImages.add(R.drawable.ic_lock_locked_6);
            decoyImages.add(R.drawable.ic_lock_locked_7);
            decoyImages.add(R.drawable.ic_lock_locked_8);
            decoyImages.add(R.drawable.ic_lock_locked_9);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_3);

            if (AppUtils.RandomUtils.nextBoolean()) { ruleText = getString(R.string.level82_rule_1, "5"); targetRes = R.drawable.ic_lock_locked_5; }

            else { ruleText = getString(R.string.level82_rule_1, "6"); targetRes = R.drawable.ic_lock_locked_6; }

            maxTime = round3Max;
            // 10 to 14 targets, and in this round the cards also spin while the player searches.
            targetCount = random.nextInt(5)+10;
            decoyImages.add(R.drawable.ic_lock_locked_3);
            decoyImages.add(R.drawable.ic_lock_locked_4);
            decoyImages.add(R.drawable.ic_lock_locked_1);
            decoyImages.add(R.drawable.ic_lock_locked_2);
            decoyImages.add(R.drawable.ic_lock_locked_7);
            decoyImages.add(R.drawable.ic_lock_locked_8);
            decoyImages.add(R.drawable.ic_lock_locked_9);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            // Round 4 has a fixed target, lock 7, with nextInt(20)+30 giving 30 to 49 targets out
            // of 96 cards, and only four decoy locks.
            ruleText = getString(R.string.level82_rule_1, "7");

            targetRes = R.drawable.ic_lock_locked_7;

            maxTime = round4Max;
            targetCount = random.nextInt(20)+30;
            decoyImages.add(R.drawable.ic_lock_locked_1);
            decoyImages.add(R.drawable.ic_lock_locked_2);
            decoyImages.add(R.drawable.ic_lock_locked_8);
            decoyImages.add(R.drawable.ic_lock_locked_9);
        } else {
            // Reached for round 5: the target is lock 8 or 9, with 12 to 16 targets and the seven
            // other locks as decoys.
            headerText = getString(R.string.success_congrats);

            if (AppUtils.RandomUtils.nextBoolean()) { ruleText = getString(R.string.level82_rule_1, "8"); targetRes = R.drawable.ic_lock_locked_8; }

            else { ruleText = getString(R.string.level82_rule_1, "9"); targetRes = R.drawable.ic_lock_locked_9; }

            maxTime = round5Max;
            targetCount = random.nextInt(5)+12;
            decoyImages.add(R.drawable.ic_lock_locked_3);
            decoyImages.add(R.drawable.ic_lock_locked_4);
            decoyImages.add(R.drawable.ic_lock_locked_1);
            decoyImages.add(R.drawable.ic_lock_locked_2);
            decoyImages.add(R.drawable.ic_lock_locked_7);
            decoyImages.add(R.drawable.ic_lock_locked_6);
            decoyImages.add(R.drawable.ic_lock_locked_5);
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        // onClick removes the listener from each correctly tapped card, so every card gets it back
        // here; clearing selectedCards restarts the count.
        for (ImageView card : cards)
            card.setOnClickListener(this);
        selectedCards.clear();
    }

    /**
     * Stops the round 3 spin and the wrong-tap rotation. startRound calls this before preparing
     * the next round.
     */
    private void clearCardAnimations() {
        try {
            for (ImageView i : cards) i.clearAnimation();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    /**
     * Also clears animations, so cards shown again by nextRound carry no leftover spin.
     */
    private void setCardsVisibility(int visibility) {
        for (ImageView card : cards) {
            card.setVisibility(visibility);
            card.clearAnimation();
        }
    }

    /**
     * Only acts while the fragment is attached. The second message depends on timedOut, which
     * prepareRound resets to false each round.
     */
    private void showFailedScreen() {
        try {
            if (isAdded())
                callback.showFailedScreen(
                    getString(R.string.you_failed_upper),
                    timedOut ? getString(R.string.time_is_up) : getString(R.string.level1_you_tapped_the_wrong_number),
                    "",
                    getRoundText(),
                    currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level2Fragment");
        }
    }

    /**
     * Counts ticks upward from elapsed on the timer thread, first at once and then every
     * tickInterval milliseconds. When the count reaches maxTime it empties the progress bar and
     * posts the time-up check to the UI thread.
     */
    private void startTimer(final int elapsed) {

        try {

            elapsedTicks = elapsed;
            progressBar.setMax(maxTime);
            if (gameTimer != null) gameTimer.cancel();
            gameTimer = new Timer();
            gameTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    try {

                        // Ends the task once the round ends or the level stops, including after
                        // onRelease.
                        if (roundEnded || isStopped) { cancel(); return; }

                        elapsedTicks++;
                        progressBar.setProgress(elapsedTicks);
                        // Example: with elapsed 0 and maxTime 300, the first run makes the count
                        // 1, and the 300th run reaches 300 and stops the timer.
                        if (elapsedTicks >= maxTime) {
                            cancel();
                            if (!roundEnded){
                                // Shrinking the range to 1 and then setting progress 0 leaves the
                                // bar empty until the next startTimer sets maxTime.
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);
                                final Activity activity = getActivity();
                                if (activity == null) cancel();
                                else {
                                    activity.runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            try {
                                            // Checked again on the UI thread because a wrong tap
                                            // or the winning tap may land between the tick and
                                            // this runnable. A winning tap leads into
                                            // prepareRound, which locks input and clears
                                            // selectedCards, so only an unfinished, unlocked round
                                            // times out.
                                            if (!roundEnded && !inputLocked && selectedCards.size() < targetCount)
                                                onTimeUp();
                                            } catch (Throwable e) {

                                                Logger.reportException(e, "runOnUiThread BonuLevelChristmas", true);
                                            }
                                        }
                                    });
                                }
                            }
                        }


                    } catch (Throwable e) {
                        Logger.logException(e, "startTimer BonuLevelChristmas");
                    }
                }

            }, 0, tickInterval);

        } catch (final Throwable e) {
            Logger.reportException(e, "startTimer2 BonuLevelChristmas", true);
        }
    }

    @Override
    public void calculateStars() {
        // Scores are ticks used, so lower is better. Example with budgets of 300 ticks: the
        // maximum is 1500, the bounds come to 1275, 1335, 1380 and 1425 ticks, and a total of 1300
        // gives 4 stars. Expects a score stored for each of rounds 1 to 5.
        int maximum = round1Max + round2Max + round3Max + round4Max + round5Max;
        int time = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5));

        starCount = 1;

        // The 5-star bound is 85% of the total allowed ticks. The other bounds are 89%, 92%
        // and 95%, and anything slower gets 1 star.
        if (time <= 0.85 * maximum) {
            starCount = 5;
        } else if (time < 0.89 * maximum) {
            starCount = 4;
        } else if (time < 0.92 * maximum) {
            starCount = 3;
        } else if (time < 0.95 * maximum) {
            starCount = 2;
        }
    }

    /**
     * tryAgain steps currentRound back by one so the increment in prepareRound repeats the same
     * round; otherwise it goes to 0 and the level starts again at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    @Override
    public void startRound() {
        // Animations left from the previous round are cleared before the new round is prepared and
        // its message shown.
        clearCardAnimations();
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Resets roundEnded and deals the round prepared by prepareRound, then plays the zoom-in from
     * top left to bottom right. Input stays locked until roundAnimationListener runs at its end.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);

            // Shuffling the list, not the layout, puts the targets at random grid positions,
            // because list order decides which views get the target image. Decoys are drawn at
            // random with repetition.
            Collections.shuffle(cards);

                // The first targetCount shuffled cards show the target lock, the rest a random decoy
                for (int i = 0; i < cards.size(); i++) { cards.get(i).setBackgroundColor(Color.TRANSPARENT); cards.get(i).setTag(null); if (i < targetCount) cards.get(i).setImageResource(targetRes); else cards.get(i).setImageResource(decoyImages.get(random.nextInt(decoyImages.size()))); }

            cardAnimator.animate(roundAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound BonusLevelChristmas");
        }
    }

    /**
     * Stores 85% of the round's budget, truncated. Example with 300 ticks: (int)(300*0.85) is 255,
     * and five such scores total 1275, which equals 85% of 1500, so calculateStars gives 5 stars.
     * Round numbers outside 1 to 5 store nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Max * 0.85));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Max * 0.85));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Max * 0.85));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Max * 0.85));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Max * 0.85));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level131Fragment");
        }
    }

    /**
     * gameTimer stays non-null after cancel, so a later onPauseBlocked restarts it from
     * elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (gameTimer != null) gameTimer.cancel();
        if (currentRound == totalRounds) clearCardAnimations();
    }

    /**
     * After a round ends, any tap, on a card or the background, opens the failed screen. Otherwise
     * only card taps during an active, unlocked round are judged.
     */
    @Override
    public void onClick(View v) {

        try {
            if (roundEnded) showFailedScreen();
            else if (v.getId() != R.id.relativeLayout && roundActive && !inputLocked)
                if (((RImageView)v).getBackgroundImageRes() == targetRes) {

                    // Removing the listener keeps a tapped card from being counted twice;
                    // prepareRound gives it back.
                    v.setOnClickListener(null);

                    ((ImageView)v).setImageResource(0);

                    selectedCards.add(v);

                    if (selectedCards.size() >= targetCount) {
                        if (gameTimer != null) {
                            gameTimer.cancel();
                        }

                        // The round's score is the number of ticks used so far, which
                        // calculateStars compares against the budgets.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            // Goes straight to the next round's message, with no success screen
                            // between rounds; currentRound advances inside prepareRound.
                            startRound();
                        }
                    }
                } else {

                    // A tap on any card that is not showing the target ends the round at once.
                    roundEnded = true;
                    roundActive = false;

                    showWrongAnimation();

                }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level131Fragment");
        }
    }

}
