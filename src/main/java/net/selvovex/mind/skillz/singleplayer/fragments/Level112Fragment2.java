/*
 * A five-round colour-memory level: each round first shows a few coloured cards to memorise, then
 * a larger board that adds one new colour, and the player must tap that new colour. startRound
 * resets per-round state and asks the callback to show the round message, and nextRound then deals
 * colours, lays out both card sets and starts the memorise countdown. When that countdown expires
 * or the player taps, showTapPhase slides in the board and restarts the countdown with a shorter
 * budget. onClick ends each round, and the round state lives in inherited fields such as
 * currentRound, roundEnded, elapsedTicks, maxTime and roundScores.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;

public class Level112Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    private View firstLayout;
    private View secondLayout;
    private TextView title1TextView;
    private TextView title2TextView;

    /**
     * Eleven cards for the memorise phase; only the first shownColors.size() of them are visible
     * in a round.
     */
    private List<RCardView> firstCards;

    /**
     * Eleven cards for the tap phase, one more visible than in the memorise phase.
     * layoutCardsForRound sizes both loops from firstCards, so this list must be at least as long.
     */
    private List<RCardView> boardCards;

    /**
     * Nine distinct colours, reshuffled in place every round so that its leading entries become
     * that round's colours.
     */
    private List<Integer> palette;

    /**
     * Holds the memorise colours until layoutCardsForRound appends the target and shuffles, after
     * which it holds the board order.
     */
    private List<Integer> shownColors;

    /**
     * The one colour that appears on the board but not among the memorised cards.
     */
    private Integer targetColor;

    /**
     * False while memorising, true once the tap phase begins. It decides what a tap and a timer
     * expiry do, and it triggers the 70% time cut in startCountdown.
     */
    private boolean memorizePhaseDone;
    /**
     * Stops a second board tap from being judged in the same round.
     */
    private boolean cardChosen;
    /**
     * Set only after the wrong-answer animation ends, so the failure screen opens on the next tap
     * and not mid-animation.
     */
    private boolean canShowFailure;
    /**
     * Chooses between the time-out text and the wrong-colour text in showFailedScreen.
     */
    private boolean timedOut;

    private Timer countdownTimer;

    /**
     * The board card holding targetColor, kept at full alpha when a wrong answer dims the rest.
     */
    private RCardView targetCard;

    /**
     * Per-round time budgets in ticks, computed by integer division of milliseconds by
     * tickInterval.
     */
    private final int roundOneDuration = 14000 / tickInterval;
    private final int roundTwoDuration = 15000 / tickInterval;
    private final int roundThreeDuration = 16000 / tickInterval;
    private final int roundFourDuration = 18000 / tickInterval;
    private final int roundFiveDuration = 20000 / tickInterval;

    private TextView tapToContinueTextView;

    @Override
    public void calculateStars() {
        // Scores are elapsed tap-phase ticks, so a lower sum means faster answers. 40% of
        // the summed round budgets or under gives 5 stars, under 50% gives 4, under 60% gives 3, under 85%
        // gives 2, and anything else stays at 1.
        int total = roundOneDuration + roundTwoDuration + roundThreeDuration + roundFourDuration + roundFiveDuration;
        // Each round score is stored as the tick count at the moment of a correct tap in the tap
        // phase, and every round can be at most 70% of its own budget. For example, if
        // tickInterval were 100, total would be 830 and five stars would need a sum of 332 or
        // less.
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (sum <= total * 0.4) starCount = 5;
        else if (sum < total * 0.5) starCount = 4;
        else if (sum < total * 0.6) starCount = 3;
        else if (sum < total * 0.85) starCount = 2;
    }

    private void advanceRound() {
        // Incrementing first means a currentRound of 0 (a full restart) becomes round 1, and a
        // decremented round (try again) returns to the same round.
        currentRound++;
        timedOut = false;
        memorizePhaseDone = false;
        cardChosen = false;
        canShowFailure = false;
        shownColors.clear();
        tapToContinueTextView.setVisibility(View.GONE);
        wrongView.setVisibility(View.INVISIBLE);

        if(currentRound == 1) {
            headerText = getLevelTitle();
            // maxTime is reset to the full budget here on every round, so the 0.7 cut in
            // startCountdown applies only once per round.
            maxTime = roundOneDuration;
            ruleText = getString(R.string.level112_rule);
        }else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTwoDuration;
            ruleText = getString(R.string.level112_rule);
        }else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeDuration;
            ruleText = getString(R.string.level112_rule);
        }else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundFourDuration;
            ruleText = getString(R.string.level112_rule);
        }else{
            headerText = getString(R.string.success_congrats);
            maxTime = roundFiveDuration;
            ruleText = getString(R.string.level112_rule);
        }

        // Computed after the increment so the text names the round about to be played.
        roundText = getRoundText();
        canShowFailure = false;
    }

    @Override
    public void startRound() {
        // startRound only prepares and shows the message; the cards are dealt later, in nextRound.
        advanceRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void layoutCardsForRound() {
        // Precondition: nextRound has just filled shownColors with the memorise colours and set
        // targetColor.
        int numCards = shownColors.size();
        int totalCards = firstCards.size();

        for (int i = 0; i < totalCards; i++) {
            RCardView card = firstCards.get(i);
            if (i < numCards) {
                card.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(shownColors.get(i));
            } else {
                card.setVisibility(View.GONE);
            }
        }

        // The board gets numCards + 1 colours, for example 4 board cards after 3 memorised in
        // rounds 1 to 4, and 5 after 4 in round 5.
        shownColors.add(targetColor);
        Collections.shuffle(shownColors);

        // reshuffle up to twice so the new color is less likely to come first
        if(shownColors.get(0).equals(targetColor)) {
            Collections.shuffle(shownColors);
            if(shownColors.get(0).equals(targetColor)) {
                Collections.shuffle(shownColors);
            }
        }

        for (int i = 0; i < totalCards; i++) {
            RCardView card = boardCards.get(i);
            if (i < numCards + 1) {
                card.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(shownColors.get(i));
                if(shownColors.get(i).equals(targetColor)) {
                    // Because every palette colour is distinct and the target was taken from
                    // outside the memorised set, exactly one visible card matches and becomes
                    // targetCard.
                    targetCard = card;
                }
            } else {
                card.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void nextRound() {
        // Clears any board order left from the last layout so only this round's memorise colours
        // go in.
        shownColors.clear();

        if(currentRound == 1) {
            // Rounds 1 to 4 memorise palette[0..2] and use palette[3] as the target. Taking the
            // target from the next index keeps it different from every memorised colour.
            Collections.shuffle(palette);

            for(int i = 0; i < 3; i++) {
                shownColors.add(palette.get(i));
            }

            targetColor = palette.get(3);
        }else if (currentRound == 2) {

            Collections.shuffle(palette);

            for(int i = 0; i < 3; i++) {
                shownColors.add(palette.get(i));
            }

            targetColor = palette.get(3);
        }else if(currentRound == 3) {

            Collections.shuffle(palette);

            for(int i = 0; i < 3; i++) {
                shownColors.add(palette.get(i));
            }

            targetColor = palette.get(3);
        }else if(currentRound == 4) {

            Collections.shuffle(palette);

            for(int i = 0; i < 3; i++) {
                shownColors.add(palette.get(i));
            }

            targetColor = palette.get(3);
        }else{
            Collections.shuffle(palette);

            // The last round adds one memorise colour, and the target moves to index 4 for the
            // same reason.
            for(int i = 0; i < 4; i++) {
                shownColors.add(palette.get(i));
            }

            targetColor = palette.get(4);
        }

        layoutCardsForRound();
        showMemorizePhase();
        // memorizePhaseDone is still false here, so the memorise phase gets the full maxTime.
        startCountdown(0);
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            // Stops any countdown still running so it cannot fire after the failure screen is
            // shown.
            countdownTimer.cancel();
            headerText = getString(R.string.you_failed_upper);
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = getString(R.string.level112_failed_color);
            }
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "setFailedScreen Level112Fragment");
        }
    }

    private void showMemorizePhase() {
        // Clears the tap-phase title so that only the memorise prompt shows.
        title2TextView.setText(null);
        title1TextView.setText(getString(R.string.level112_memorize_the_colors));
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
    }

    private void showTapPhase() {
        // Restores alpha on board cards that the last round's wrong answer dimmed to 0.2.
        for (RCardView card : boardCards) {
            card.setAlpha(1f);
        }

        // Set before the slide-out so that taps during the animation are judged as board taps, and
        // so the next startCountdown shortens the budget.
        memorizePhaseDone = true;
        Animation outAnim = AnimationFactory.slideOutToLeft();
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                title1TextView.setText(null);
                title2TextView.setText(getString(R.string.level112_tap_the_color));
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                secondLayout.startAnimation(AnimationFactory.slideInFromRight());
                // The tap-phase timer starts only after the slide-out ends, so animation time is
                // not counted in the score.
                startCountdown(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        firstLayout.startAnimation(outAnim);
    }

    /**
     * This runs twice per round, from nextRound for the memorize phase and from showTapPhase for
     * the tap phase. Each call replaces countdownTimer with a new timer starting at initTicks.
     */
    private void startCountdown(final int initTicks) {
        if(memorizePhaseDone) {
            // The tap phase gets about 70% of the round budget, truncated to an int; for example,
            // 200 ticks leaves about 140.
            maxTime *= 0.7;
        }
        elapsedTicks = initTicks;
        progressBar.setMax(maxTime);
        progressBar.setProgress(initTicks);
        roundEnded = false;

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // The task runs on the Timer's background thread, so the phase change on expiry is posted
        // to the UI thread below.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // A correct answer, a wrong answer, a release or a level stop sets a flag that
                // makes the next tick cancel the task.
                if (Level112Fragment2.this.roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (roundEnded) {
                        return;
                    }

                    // Drains the progress bar to empty once the time runs out.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    final Activity activity = getActivity();
                    if(activity == null) {
                        this.cancel();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because a tap may have ended the
                            // round between the post and this run.
                            if (!roundEnded) {
                                if (memorizePhaseDone) {
                                    // An expiry in the tap phase counts as a failure, and an
                                    // expiry while memorising just moves on to tapping.
                                    timedOut = true;
                                    animateWrongChoice();
                                } else {
                                    showTapPhase();
                                }
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }
    
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // startRound increments again, so decrementing replays the same round; for
                // example, a failed round 3 goes to 2 and then back to 3.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    private void animateWrongChoice() {
        try {
            if (!isAdded()) return;

            // Dims every board card and keeps only the target lit, showing the player the answer.
            for (RCardView card : boardCards) {
                card.setAlpha(0.2f);
            }
            targetCard.setAlpha(1f);

            // Stops the countdown on its next tick, and makes onClick ignore card taps from here
            // on.
            roundEnded = true;
            wrongView.bringToFront();
            AnimationHelper.AnimationEndListener listener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        Activity activity = getActivity();
                        if (activity == null) {
                            // The failure screen is allowed only if the fragment still has an
                            // activity once the bounce finishes.
                            canShowFailure = false;
                        } else {
                            canShowFailure = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };
            showWithBounce(null, listener);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level112Fragment");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Each (int) cast rounds down, so the sum of the five stored scores can only land at
            // or below the 40% threshold.
            if (roundScores != null) {
                if(currentRound == 1) {
                    // 40% of the budget sits right on the 5-star threshold in calculateStars.
                    // That check includes it, so a sum landing exactly on 40% scores 5 stars.
                    roundScores.put(currentRound, (int) (roundOneDuration * 0.4));
                }else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTwoDuration * 0.4));
                }else if(currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundThreeDuration * 0.4));
                }else if(currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundFourDuration * 0.4));
                }else{
                    roundScores.put(currentRound, (int) (roundFiveDuration * 0.4));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level112Fragment");
            } catch (Throwable tt) {
                Logger.logException(tt, "Exception in passRoundWithMaximum in Level112Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Makes any pending timer task cancel itself even if it is already running.
        roundEnded = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;
            // Drops taps that arrive too soon after the last accepted one.
            if (!ClickThrottle.isIntervalElapsed()) return;
            if (roundEnded) {
                // While a round is over, a tap matters only after a wrong answer's animation has
                // finished. After a correct answer, canShowFailure stays false, so taps are
                // ignored until the next countdown clears roundEnded.
                if (canShowFailure) {
                    showFailedScreen();
                }
                return;
            }

            // During memorising, a tap anywhere (the root view or any card) skips straight to the
            // tap phase.
            if(!memorizePhaseDone) {
                countdownTimer.cancel();
                showTapPhase();
                return;
            }

            // Root-view taps and repeat taps in the tap phase are ignored.
            if (!(view instanceof RCardView) || cardChosen) return;

            cardChosen = true;

            boolean isCorrect = ((RCardView) view).getBgColor() == targetColor;

            if (isCorrect) {
                roundEnded = true;
                countdownTimer.cancel();
                // The score is the number of tap-phase ticks used, so a quicker answer means a
                // lower score.
                roundScores.put(currentRound, elapsedTicks);
                // After the last round, stars are computed from all five scores; otherwise the
                // next round's message is shown.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                countdownTimer.cancel();
                // animateWrongChoice sets roundEnded, and the tapped card is then dimmed and
                // shaken for 1000 ms.
                animateWrongChoice();
                view.setAlpha(0.2f);
                AnimationHelper.AnimationBuilder shake = AnimationHelper.with(AnimationType.Shake);
                shake.duration(1000L);
                shake.playOn(view);
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level112Fragment");
        }
    }

    private void bindViews() {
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

        // The palette strings below are all different, so no colour repeats and each target is
        // unique on the board.
        shownColors = new ArrayList<>();

        palette = new ArrayList<>();
        palette.add(Color.parseColor("#F8BBD0"));
        palette.add(Color.parseColor("#F06292"));
        palette.add(Color.parseColor("#E91E63"));
        palette.add(Color.parseColor("#C2185B"));
        palette.add(Color.parseColor("#880E4F"));
        palette.add(Color.parseColor("#CE93D8"));
        palette.add(Color.parseColor("#AB47BC"));
        palette.add(Color.parseColor("#8E24AA"));
        palette.add(Color.parseColor("#6A1B9A"));

        firstCards = new ArrayList<>();
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst1));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst2));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst3));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst4));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst5));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst6));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst7));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst8));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst9));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst10));
        firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst11));

        boardCards = new ArrayList<>();
        boardCards.add((RCardView) rootView.findViewById(R.id.card1));
        boardCards.add((RCardView) rootView.findViewById(R.id.card2));
        boardCards.add((RCardView) rootView.findViewById(R.id.card3));
        boardCards.add((RCardView) rootView.findViewById(R.id.card4));
        boardCards.add((RCardView) rootView.findViewById(R.id.card5));
        boardCards.add((RCardView) rootView.findViewById(R.id.card6));
        boardCards.add((RCardView) rootView.findViewById(R.id.card7));
        boardCards.add((RCardView) rootView.findViewById(R.id.card8));
        boardCards.add((RCardView) rootView.findViewById(R.id.card9));
        boardCards.add((RCardView) rootView.findViewById(R.id.card10));
        boardCards.add((RCardView) rootView.findViewById(R.id.card11));
        
        // Cards in both sets and the root view share one listener, and onClick tells the phases
        // apart using memorizePhaseDone.
        for(RCardView card : boardCards) {
            card.setOnClickListener(this);
        }

        for(RCardView card : firstCards) {
            card.setOnClickListener(this);
        }

        rootView.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so scores are initialised and views bound only on the
        // first creation. Later calls just reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 241;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level112, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
