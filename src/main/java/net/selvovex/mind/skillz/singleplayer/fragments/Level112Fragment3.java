/*
 * A five-round memory level: each round shows a row of colors to memorize, then a second row with
 * the same colors plus one new color, and the player must tap the new one. nextRound picks the
 * colors, and arrangeCards fills both rows and remembers which card holds the new color.
 * startProgressTimer drives both phases from one Timer: when the memorize phase runs out it
 * switches to the tap phase, and when the tap phase runs out the round is failed. onClick handles
 * skipping the memorize phase, scoring a correct tap and failing a wrong one. The tap-phase tick
 * counts, saved in roundScores, are turned into stars by calculateStars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level112Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The one color that appears only in the tap row; a card whose background equals it is the
     * correct answer.
     */
    private Integer targetColor;
    /**
     * Tap-row card that received targetColor in arrangeCards; animateWrongAnswer keeps it at full
     * opacity to reveal the answer.
     */
    private RCardView targetCard;
    /**
     * Colors for the memorize row; arrangeCards then appends targetColor and shuffles the list to
     * lay out the tap row.
     */
    private List<Integer> shownColors;
    /**
     * Eleven fixed colors, reshuffled every round; the first k become the memorize colors and
     * index k becomes the target, so the target never repeats a shown color.
     */
    private List<Integer> colorPool;

    private View firstLayout;
    private View secondLayout;
    private TextView title1TextView;
    private TextView title2TextView;
    private TextView tapToContinueTextView;
    /**
     * Eleven cards each: firstRowCards form the memorize row, cards form the tap row; unused cards
     * are hidden per round.
     */
    private List<RCardView> firstRowCards, cards;

    /**
     * timeUp picks the "time is up" failure text; cardTapped allows only one answer per round;
     * failureReady is set once the wrong-answer animation ends, so the next tap opens the failure
     * screen.
     */
    private boolean timeUp, tapPhaseActive, cardTapped, failureReady;

    //in timer ticks
    private final int durationLevel1 = 14000 / tickInterval;
    private final int durationLevel2 = 15000 / tickInterval;
    private final int durationLevel3 = 16000 / tickInterval;
    private final int durationLevel4 = 18000 / tickInterval;
    private final int durationLevel5 = 20000 / tickInterval;

    /**
     * Only one Timer is kept; each phase cancels the previous one before starting its own.
     */
    private Timer timer;

    /**
     * Pausing is not allowed in this level, so a blocked pause is reported as a failure.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Sums the tap-phase tick counts of all five rounds and compares them with fixed fractions of
     * the summed memorize durations.
     */
    @Override
    public void calculateStars() {
        int allTime = durationLevel1 + durationLevel2 + durationLevel3 +
                durationLevel4 + durationLevel5;

        // Each score is the elapsedTicks recorded at a correct tap, counted from the start of the
        // tap phase.
        int yourTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) +
                roundScores.get(4) + roundScores.get(5);

        // Default when the total reaches 85% or more; as a further example, a total of 400 against
        // 830 is above 332 but below 415, giving 4 stars.
        starCount = 1;

        // Both sums are in ticks. With a 100 ms tick, allTime is 140+150+160+180+200 = 830, so 5
        // stars need a total of 332 or below and anything at 0.85 (705.5) or more gives 1 star.
        if (yourTime <= allTime * 0.4) {
            starCount = 5;
        } else if (yourTime < allTime * 0.5) {
            starCount = 4;
        } else if (yourTime < allTime * 0.6) {
            starCount = 3;
        } else if (yourTime < allTime * 0.85) {
            starCount = 2;
        }
    }

    /**
     * prepareNextRound always increments currentRound, so stepping back one replays the same
     * round, and resetting to 0 restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Sets up the round's state and texts first, because showMessage uses headerText, ruleText and
     * roundText.
     */
    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Fills the memorize row from shownColors before the target is appended, so that row never
     * contains the target.
     */
    private void arrangeCards() {
        int colorsCount = shownColors.size();
        for (int i = 0; i < firstRowCards.size(); i++) {
            RCardView card = firstRowCards.get(i);

            if (i < colorsCount) {
                card.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(shownColors.get(i));
            } else {
                card.setVisibility(View.GONE);
            }
        }

        // Adding the target here changes shownColors, so this method must run only once per round
        // after nextRound refills the list.
        shownColors.add(targetColor);
        // reshuffle up to twice so the new color is less likely to come first
        Collections.shuffle(shownColors);
        // The target can still end up first after the third shuffle; the repeats only make that
        // less likely.
        if (shownColors.get(0).equals(targetColor)) {
            Collections.shuffle(shownColors);
            if (shownColors.get(0).equals(targetColor)) {
                Collections.shuffle(shownColors);
            }
        }

        for (int i = 0; i < cards.size(); i++) {
            RCardView card = cards.get(i);

            // The tap row shows one card more than the memorize row: for example, 3 memorized
            // colors give 4 tap cards.
            if (i < colorsCount + 1) {
                card.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(shownColors.get(i));

                if (shownColors.get(i).equals(targetColor)) {
                    targetCard = card;
                }
            } else {
                card.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Round r from 1 to 4 shows r + 2 colors (3 to 6) and takes pool index r + 2 as the target;
     * any later round shows 7 colors with index 7 as the target, so round 5 uses 8 of the 11 pool
     * colors.
     */
    @Override
    public void nextRound() {
        shownColors.clear();
        if (currentRound == 1) {
            Collections.shuffle(colorPool);
            for (int i = 0; i < 3; i++) {
                shownColors.add(colorPool.get(i));
            }
            targetColor = colorPool.get(3);
        } else if (currentRound == 2) {
            Collections.shuffle(colorPool);
            for (int i = 0; i < 4; i++) {
                shownColors.add(colorPool.get(i));
            }
            targetColor = colorPool.get(4);
        } else if (currentRound == 3) {
            Collections.shuffle(colorPool);
            for (int i = 0; i < 5; i++) {
                shownColors.add(colorPool.get(i));
            }
            targetColor = colorPool.get(5);
        } else if (currentRound == 4) {
            Collections.shuffle(colorPool);
            for (int i = 0; i < 6; i++) {
                shownColors.add(colorPool.get(i));
            }
            targetColor = colorPool.get(6);
        } else {
            Collections.shuffle(colorPool);
            for (int i = 0; i < 7; i++) {
                shownColors.add(colorPool.get(i));
            }
            targetColor = colorPool.get(7);
        }

        // Cards must be laid out before the memorize phase is shown and its countdown starts.
        arrangeCards();
        showMemorizePhase();

        // tapPhaseActive is still false here, so the memorize phase gets the full maxTime set by
        // prepareNextRound.
        startProgressTimer(0);
    }

    /**
     * The first layout holds the memorize row and the second the tap row; only one is visible at a
     * time.
     */
    private void showMemorizePhase() {
        title2TextView.setText(null);
        title1TextView.setText(getString(R.string.level112_memorize_the_colors));

        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
    }

    /**
     * Cards dimmed by an earlier wrong answer are restored to full opacity before the tap row is
     * shown again.
     */
    private void startTapPhase() {
        for (RCardView card : cards) {
            card.setAlpha(1f);
        }
        // Set before the slide animation so clicks during it are no longer treated as skipping the
        // memorize phase, and so the next startProgressTimer shortens maxTime.
        tapPhaseActive = true;

        Animation animation = AnimationFactory.slideOutToLeft();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                title1TextView.setText(null);
                title2TextView.setText(getString(R.string.level112_tap_the_color));

                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                secondLayout.startAnimation(AnimationFactory.slideInFromRight());

                // No timer runs during the slide, so the tap-phase countdown starts only after the
                // tap row is visible, unless the round was ended meanwhile.
                if (!roundEnded) {
                    startProgressTimer(0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        firstLayout.startAnimation(animation);

    }

    /**
     * Runs on a background Timer thread: each tick advances elapsedTicks and the bar, and the
     * timeout outcome is posted to the UI thread.
     */
    private void startProgressTimer(int progress) {
        if(tapPhaseActive) {
            // The tap phase gets 70% of the memorize time, e.g. 140 ticks become 98;
            // prepareNextRound resets maxTime each round.
            maxTime = (int) (maxTime * 0.7);
        }
        elapsedTicks = progress;
        progressBar.setMax(maxTime);
        progressBar.setProgress(progress);
        roundEnded = false;

        // A running memorize timer would otherwise keep ticking alongside the tap-phase one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops the task once the round has ended or the level is stopped, so a late tick
                // cannot trigger a timeout.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }

                    // Resets the bar to empty once time has run out.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    // The fragment may already be detached when the timer fires; then there is no
                    // activity to post the UI work to.
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since a tap may have ended the round
                            // after the tick was scheduled.
                            if (!roundEnded) {
                                if (tapPhaseActive) {
                                    timeUp = true;
                                    animateWrongAnswer();
                                } else {
                                    startTapPhase();
                                }
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Records 40% of each round's memorize duration, e.g. 56 for 140 ticks; because of int
     * truncation the five values never sum above 40% of allTime, so calculateStars gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (durationLevel1 * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (durationLevel2 * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (durationLevel3 * 0.4));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (durationLevel4 * 0.4));
                } else {
                    roundScores.put(currentRound, (int) (durationLevel5 * 0.4));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level112Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level112Fragment");
            }
        }
    }

    /**
     * Setting roundEnded also makes any still-scheduled timer task cancel itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Every card in both rows and the root view share this handler; the current phase decides what
     * a click means.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded() || !ClickThrottle.isIntervalElapsed()) {
                return;
            }
            // After a round has ended, taps are ignored until the wrong-answer animation has set
            // failureReady.
            if (roundEnded) {
                if(failureReady) {
                    showFailedScreen();
                }
                return;
            }
            // Any click during the memorize phase skips the rest of it and starts the tap phase at
            // once.
            if(!tapPhaseActive) {
                timer.cancel();
                startTapPhase();
            } else {
                if (view instanceof RCardView && cards.contains(view)) {
                    // Only the first tap of a round counts, whether it was right or wrong.
                    if(!cardTapped) {
                        cardTapped = true;
                        // The card color is compared as an int with the target Integer, so the
                        // target is unboxed for the comparison.
                        boolean inRightOrder = ((RCardView) view).getBgColor() == targetColor;
                        if (inRightOrder) {
                            roundEnded = true;
                            timer.cancel();
                            // The score is the number of ticks elapsed in the tap phase, so faster
                            // taps give lower scores and more stars.
                            roundScores.put(currentRound, elapsedTicks);
                            if (currentRound == totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                startRound();
                            }
                        } else {
                            // The timer is cancelled first so it cannot also report a timeout;
                            // animateWrongAnswer dims every card, then the tapped card is dimmed
                            // and shaken.
                            timer.cancel();
                            animateWrongAnswer();
                            view.setAlpha(0.2f);
                            AnimationHelper.AnimationBuilder shake = AnimationHelper.with(AnimationType.Shake);
                            shake.duration(1000L);
                            shake.playOn(view);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level112Fragment");
        }
    }

    /**
     * Shared by a wrong tap and a tap-phase timeout: it reveals the answer and ends the round.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            for (RCardView card : cards) {
                card.setAlpha(0.2f);
            }

            targetCard.setAlpha(1f);

            // Ending the round stops the timer task and turns the next tap into the failure path
            // in onClick.
            roundEnded = true;
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        // failureReady stays false without an activity, so taps do not open the
                        // failure screen.
                        if (getActivity() == null) {
                            failureReady = false;
                            return;
                        }
                        failureReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level112Fragment");
        }
    }

    /**
     * Builds the failure texts from timeUp to tell a timeout apart from a wrong color.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            timer.cancel();

            headerText = getString(R.string.you_failed_upper);
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = getString(R.string.level112_failed_color);
            }
            tapToContinueText = "";

            callback.showFailed(headerText, ruleText, "", getRoundText());

        } catch (Throwable e) {
            Logger.logException(e, "setFailedScreen Level112Fragment");
        }
    }

    /**
     * Clears every per-round flag so the next round starts in the memorize phase with one tap
     * allowed.
     */
    private void prepareNextRound() {
        currentRound++;

        timeUp = false;
        tapPhaseActive = false;
        cardTapped = false;
        failureReady = false;

        shownColors.clear();

        tapToContinueTextView.setVisibility(View.GONE);
        wrongView.setVisibility(View.INVISIBLE);
        // Round 1 uses the level title as header, later rounds a congratulation; maxTime is the
        // memorize duration in ticks.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = durationLevel1;
            ruleText = getString(R.string.level112_rule);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = durationLevel2;
            ruleText = getString(R.string.level112_rule);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = durationLevel3;
            ruleText = getString(R.string.level112_rule);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = durationLevel4;
            ruleText = getString(R.string.level112_rule);
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = durationLevel5;
            ruleText = getString(R.string.level112_rule);
        }
        roundText = getRoundText();
        failureReady = false;
    }

    /**
     * The view and its lists are built once and reused; later calls only reset the progress bar
     * and reread the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 112;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level112, container, false);
            initViews();
        }
        // Runs on every call, including when the cached rootView is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Looks up the views, fills the color pool and both card rows, and registers this fragment as
     * the click listener.
     */
    private void initViews() {
        random = new Random();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(tapToContinueTextView);
        firstLayout = rootView.findViewById(R.id.first_layout);
        secondLayout = rootView.findViewById(R.id.second_layout);
        title1TextView = (TextView) rootView.findViewById(R.id.title1_textView);
        AppUtils.TextViewUtils.applyAppTypeface(title1TextView);
        title2TextView = (TextView) rootView.findViewById(R.id.title2_textView);
        AppUtils.TextViewUtils.applyAppTypeface(title2TextView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        shownColors = new ArrayList<>();
        colorPool = new ArrayList<>();

        // Eleven colors, matching the eleven cards per row; round 5 needs eight of them.
        colorPool.add(Color.parseColor("#F44336"));
        colorPool.add(Color.parseColor("#E91E63"));
        colorPool.add(Color.parseColor("#9C27B0"));
        colorPool.add(Color.parseColor("#3F51B5"));
        colorPool.add(Color.parseColor("#2196F3"));
        colorPool.add(Color.parseColor("#009688"));
        colorPool.add(Color.parseColor("#4CAF50"));
        colorPool.add(Color.parseColor("#CDDC39"));
        colorPool.add(Color.parseColor("#FF9800"));
        colorPool.add(Color.parseColor("#795548"));
        colorPool.add(Color.parseColor("#9E9E9E"));

        firstRowCards = new ArrayList<>();
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst1));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst2));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst3));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst4));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst5));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst6));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst7));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst8));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst9));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst10));
        firstRowCards.add((RCardView) rootView.findViewById(R.id.cardFirst11));

        cards = new ArrayList<>();
        cards.add((RCardView) rootView.findViewById(R.id.card1));
        cards.add((RCardView) rootView.findViewById(R.id.card2));
        cards.add((RCardView) rootView.findViewById(R.id.card3));
        cards.add((RCardView) rootView.findViewById(R.id.card4));
        cards.add((RCardView) rootView.findViewById(R.id.card5));
        cards.add((RCardView) rootView.findViewById(R.id.card6));
        cards.add((RCardView) rootView.findViewById(R.id.card7));
        cards.add((RCardView) rootView.findViewById(R.id.card8));
        cards.add((RCardView) rootView.findViewById(R.id.card9));
        cards.add((RCardView) rootView.findViewById(R.id.card10));
        cards.add((RCardView) rootView.findViewById(R.id.card11));

        // Both rows and the root view are clickable, so a tap anywhere during the memorize phase
        // skips to the tap phase.
        for (RCardView card : cards) {
            card.setOnClickListener(this);
        }
        for (RCardView card : firstRowCards) {
            card.setOnClickListener(this);
        }

        rootView.setOnClickListener(this);
    }
}
