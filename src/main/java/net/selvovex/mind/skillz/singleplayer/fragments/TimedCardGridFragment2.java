/*
 * Runs a three-round level on a 10 by 6 grid of ToggleCircleImageView circles, each of which is
 * black, grey or white. Each round draws random target counts for the three colors and shows them
 * in its intro; nextRound then gives every circle a random color and starts a Timer that counts
 * ticks onto the progress bar. Every color change recounts the grid. An exact match with the
 * targets stores the elapsed ticks and moves on, or after round three turns the scores into stars.
 * If time runs out first, the failed screen compares the board's counts with the targets.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.ToggleCircleImageView;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Receives the color changes of every circle in the grid; setupBoard registers it on each one.
 */
public class TimedCardGridFragment2 extends BaseLevelFragment implements ToggleCircleImageView.OnColorChangedListener {

    /**
     * Round limits in timer ticks, milliseconds divided by the Timer period tickInterval; with a
     * 100 ms tick they are 400, 450 and 465.
     */
    private final int durationA = 40_000 / tickInterval;
    private final int durationB = 45_000 / tickInterval;
    private final int durationC = 46_500 / tickInterval;
    /**
     * Target counts for the round: targetTypeA for black circles, targetTypeB for grey and
     * targetTypeC for white, as matched in onColorChanged. In every round, C is whatever remains
     * of the 60 circles.
     */
    private int targetTypeA;
    private int targetTypeB;
    private int targetTypeC;
    private Timer timer;
    private ArrayList<ToggleCircleImageView> cards;
    private final Map<Integer, Integer> cardValues = new HashMap<>();

    public TimedCardGridFragment2() {
    }

    /**
     * Builds the board in code: ten equally weighted rows, each with six equally weighted
     * clickable circles that report to this fragment. All circles are kept in cards in row order.
     */
    private void setupBoard() {

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        LinearLayout boardLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        boardLayout.setOrientation(LinearLayout.VERTICAL);

        // The capacity is 60 = 10 rows × 6 cards. nextRound indexes exactly 0..59, so the grid
        // size and that loop must stay in step.
        cards = new ArrayList(60);
        Resources resources = getResources();
        int textSize = resources.getDimensionPixelSize(R.dimen.level15_card_text_size);
        int bgColor = AppUtils.ColorUtils.getColor(R.color.level1_card_background);
        int cardGridMargin = resources.getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for(int ii=0; ii<10; ii++) {

            LinearLayout lineLayout = new LinearLayout(activity);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            boardParams.weight = 1f;
            lineLayout.setLayoutParams(boardParams);
            for (int jj=0; jj<6; jj++) {

                ToggleCircleImageView cardLayout = new ToggleCircleImageView(activity);

                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                cardLayoutParams.weight = 1f;
                cardLayoutParams.setMargins(cardGridMargin, cardGridMargin, cardGridMargin, cardGridMargin);
                cardLayout.setClickable(true);
                cardLayout.setLayoutParams(cardLayoutParams);
                cardLayout.setBackgroundColor(bgColor);
                cardLayout.setListener(this);

                cards.add(cardLayout);
                lineLayout.addView(cardLayout);
            }
            boardLayout.addView(lineLayout);
        }
    }

    /**
     * Sets the round's targets and texts. Round 1 has no black target and draws grey with
     * nextIntInRange(20, 30), so 25 grey gives a white target of 60 - 0 - 25 = 35. Round 2 draws
     * black and grey with nextIntInRange(15, 20) and round 3 with nextIntInRange(20, 25). Each
     * rule string receives the counts in a different order.
     */
    private void prepareRound() {

        currentRound++;

        if (currentRound == 1) {

            targetTypeA = 0;
            targetTypeB = AppUtils.RandomUtils.nextIntInRange(20, 30);
            targetTypeC = cards.size() - targetTypeA - targetTypeB;
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level146_rule_1), String.valueOf(targetTypeB), String.valueOf(targetTypeC));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = durationA;
        } else if (currentRound == 2) {

            targetTypeA = AppUtils.RandomUtils.nextIntInRange(15, 20);
            targetTypeB = AppUtils.RandomUtils.nextIntInRange(15, 20);
            targetTypeC = cards.size() - targetTypeA - targetTypeB;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level146_rule_2), String.valueOf(targetTypeC), String.valueOf(targetTypeB), String.valueOf(targetTypeA));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = durationB;
        } else if (currentRound == 3) {

            targetTypeA = AppUtils.RandomUtils.nextIntInRange(20, 25);
            targetTypeB = AppUtils.RandomUtils.nextIntInRange(20, 25);
            targetTypeC = cards.size() - targetTypeA - targetTypeB;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level146_rule_3), String.valueOf(targetTypeA), String.valueOf(targetTypeB), String.valueOf(targetTypeC));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = durationC;
        }

        roundText = getRoundText();
    }

    /**
     * Counts the board the same way onColorChanged does, treating a circle that is neither black
     * nor grey as white. It reports those counts beside the targets, in grey, white, black order,
     * under a time-up title; the timer's time-out is what reaches it.
     */
    private void showFailedScreen() {
        try {
            if(!isAdded()) {
                return;
            }
            int blackCount = 0;
            int greyCount = 0;
            int whiteCount = 0;
            for(ToggleCircleImageView cardLayout : cards) {
                if (cardLayout.isBlack()) {
                    blackCount++;
                } else if (cardLayout.isGrey()) {
                    greyCount++;
                } else {
                    whiteCount++;
                }
            }
            ruleText = String.format(getString(R.string.level146_rule_failed),
                    String.valueOf(greyCount), String.valueOf(whiteCount), String.valueOf(blackCount),
                    String.valueOf(targetTypeB), String.valueOf(targetTypeC), String.valueOf(targetTypeA));

            callback.showFailed(getString(R.string.time_is_up),
                    ruleText,
                    "", getRoundText());
        } catch (Throwable th) {
            Logger.logException(th, "Level99Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks from startTicks on a background Timer, one per tickInterval, after cancelling
     * any earlier timer; each tick stops if the round has ended or the level is stopped. At the
     * limit it empties the bar and, if the round is still open, moves to the UI thread. There
     * roundEnded is checked again, because a last color change may close the round first.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {

                    cancel();
                    if (!roundEnded) {

                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        showFailedScreen();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * After a blocked pause the timer resumes from the ticks already counted rather than from
     * zero.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        startTimer(elapsedTicks);
    }

    /**
     * Compares the summed ticks of the three rounds with fractions of the summed limits. With a
     * 100 ms tick the total is 400 + 450 + 465 = 1315. Under 986.25 ticks gives 5 stars, under
     * 1091.45 gives 4, under 1170.35 gives 3, under 1236.1 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int maxTotal = durationA + durationB + durationC;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if(totalScore < (maxTotal*.75)) {
            starCount = 5;
        } else if(totalScore < (maxTotal*.83)) {
            starCount = 4;
        } else if(totalScore < (maxTotal*.89)) {
            starCount = 3;
        } else if(totalScore < (maxTotal*.94)) {
            starCount = 2;
        }
    }

    /**
     * tryAgain steps currentRound back so that prepareRound replays the same round; otherwise the
     * level restarts from round 1. roundEnded is cleared before the intro is shown.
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
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Gives each of the 60 circles a random state of 0, 1 or 2, then reopens the round and starts
     * the timer from zero.
     */
    @Override
    public void nextRound() {

        cardValues.clear();
        cardValues.put(0, 0);
        cardValues.put(1, 0);
        cardValues.put(2, 0);

        ArrayList<Integer> colorStates = new ArrayList<>();
        colorStates.add(0);
        colorStates.add(1);
        colorStates.add(2);

        for (int ii=0; ii<60; ii++) {
            int stateIndex = AppUtils.RandomUtils.nextInt(3);
            cards.get(ii).setColorState(colorStates.get(stateIndex), false);
        }
        roundEnded = false;
        startTimer(0);
    }

    /**
     * Stores 74 percent of the round's limit, truncated to int. With all three rounds stored this
     * way the sum stays below the 0.75 threshold, and calculateStars gives 5 stars. Any round
     * other than 1 or 2 uses durationC.
     */
    @Override
    public void passRoundWithMaximum() {
        try {

            if(roundScores != null) {

                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (durationA * 0.74));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (durationB * 0.74));
                } else {
                    roundScores.put(currentRound, (int) (durationC * 0.74));
                }
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in passRoundWithMaximum in Level99Fragment");
        }
    }

    /**
     * Drops the views and the callback and ends the round so the timer task stops at its next
     * tick, then cancels the timer.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if(timer != null) { timer.cancel(); }
        } catch (Throwable ex) {
            // ignore
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) { timer.cancel(); }
    }

    /**
     * Takes the host as callback only when none is set yet and the host implements GameCallback;
     * the Activity overload at the end does the same.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }


    /**
     * Recounts the whole grid after each change. Counts only grow during the loop, so once one
     * passes its target an exact match is impossible and the method returns early. On a match the
     * round is closed, the score stored and the timer cancelled; then the level either ends with
     * stars after the last round or shows the next intro. Example: targets 0, 25 and 35 end the
     * round only when there are no black, 25 grey and 35 white circles.
     */
    @Override
    public void onColorChanged(int stateChosen) {

        int blackCount = 0;
        int greyCount = 0;
        int whiteCount = 0;
        for(ToggleCircleImageView cardLayout : cards) {
            if (cardLayout.isBlack()) {
                blackCount++;
            } else if (cardLayout.isGrey()) {
                greyCount++;
            } else {
                whiteCount++;
            }
            if(blackCount > targetTypeA || greyCount > targetTypeB || whiteCount > targetTypeC) {
                return; //invalid values
            }
        }
        if(blackCount == targetTypeA && greyCount == targetTypeB && whiteCount == targetTypeC) {
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            timer.cancel();
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        }
    }

    /**
     * rootView survives view recreation, so the scores, level settings and board are built only
     * once, while the progress bar is reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();
            levelNumber = 201;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level146, container, false);
            setupBoard();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

}
