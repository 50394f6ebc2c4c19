/*
 * Runs a five-round level in which the player taps, on an 11 by 7 grid of number cards, the five
 * numbers above a pivot in odd rounds or below it in even rounds. startRound calls prepareRound to
 * set the pivot, value ranges and time limit, then shows the rule message. nextRound fills and
 * zooms in the cards, and the start animation starts a fixed-rate timer. onClick judges each tap:
 * a wrong tap or timeout goes through showWrongAnswers and a tap-to-continue to the fail screen,
 * while the fifth correct tap records the elapsed ticks and moves to the next round or the star
 * score. The flags roundEnded, inputLocked, canTap and continueEnabled are shared by the taps, the
 * timer thread and the animation listeners.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level166Fragment2 extends BaseLevelFragment implements View.OnClickListener {
    private Timer timer;
    /**
     * True only after the wrong-answer bounce has finished, so that a tap while the round is over
     * starts the fail animation.
     */
    private boolean continueEnabled;
    /**
     * Set by the timer when the limit is reached, so that showFailScreen picks the time-up
     * message; it is cleared once read.
     */
    private boolean timeUp;
    /**
     * Shuffled every round, so its order no longer matches the grid; cardCells keeps the row-major
     * order that CardAnimator needs.
     */
    private ArrayList<TextView> textCells;
    private ArrayList<CardView> cardCells;
    private CardAnimator cardAnimator;
    private Animation.AnimationListener successListener, failListener, startListener;
    private final int round1TimeLimit;
    private final int round2TimeLimit;
    private final int round3TimeLimit;
    private final int round4TimeLimit;
    private final int round5TimeLimit;
    private final int highlightColor;
    /**
     * Blocks taps while the cards animate or a message is showing; canTap separately blocks them
     * once a round has been decided.
     */
    private boolean inputLocked;
    private boolean canTap;
    /**
     * Boundary value that no generated number equals: the wrong values lie strictly on one side of
     * it and the correct values strictly on the other.
     */
    private int pivotNumber;
    private int correctTapCount;
    private int targetCorrectCount;
    private int lowRangeMin;
    private int highRangeMax;
    /**
     * Opacity given to each cell in nextRound; it falls each round, so later numbers are fainter.
     */
    private float cellAlpha;

    public Level166Fragment2() {
        inputLocked = false;
        continueEnabled = false;
        // Each limit is milliseconds divided by the tick period, which gives the number of timer
        // ticks allowed; maxTime and elapsedTicks are counted in the same ticks.
        round1TimeLimit = 26000 / tickInterval;
        round2TimeLimit = 26500 / tickInterval;
        round3TimeLimit = 26500 / tickInterval;
        round4TimeLimit = 32000 / tickInterval;
        round5TimeLimit = 32000 / tickInterval;
        cellAlpha = 1f;
        highlightColor = Color.parseColor("#1B5E20");
    }

    private void prepareRound() {
        // The counter is advanced here, so restartRound has to step it back to replay the same
        // round.
        currentRound++;
        // Input stays locked until startListener runs at the end of the zoom-in.
        inputLocked = true;
        canTap = true;
        cellAlpha = 1f;
        correctTapCount = 0;
        // Odd rounds use the rule_1 text and even rounds the rule_2 text, matching the parity
        // checks in nextRound, onClick and showWrongAnswers. Round 1, for example, draws a pivot
        // from 14 to 16 and uses values from 10 to 19.
        if (currentRound == 1) {
            pivotNumber = randomInRange(14, 16);
            lowRangeMin = 10;
            highRangeMax = 19;
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level166_rule_1), pivotNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1TimeLimit;
            targetCorrectCount = 5;
            cellAlpha = 0.65f;
        } else if (currentRound == 2) {
            pivotNumber = randomInRange(36, 42);
            lowRangeMin = 20;
            highRangeMax = 50;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_2), pivotNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2TimeLimit;
            targetCorrectCount = 5;
            cellAlpha = 0.55f;
        } else if (currentRound == 3) {
            pivotNumber = randomInRange(60, 70);
            lowRangeMin = 55;
            highRangeMax = 80;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_1), pivotNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3TimeLimit;
            targetCorrectCount = 5;
            cellAlpha = 0.45f;
        } else if (currentRound == 4) {
            pivotNumber = randomInRange(120, 130);
            lowRangeMin = 100;
            highRangeMax = 150;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_2), pivotNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4TimeLimit;
            targetCorrectCount = 5;
            cellAlpha = 0.35f;
        } else {
            pivotNumber = randomInRange(175, 185);
            lowRangeMin = 160;
            highRangeMax = 199;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_1), pivotNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round5TimeLimit;
            targetCorrectCount = 5;
            cellAlpha = 0.32f;
        }
        roundText = getRoundText();
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        continueEnabled = false;
    }

    /**
     * Restores the default text colour and stops the rotate animation on every cell, undoing what
     * showWrongAnswers applied.
     */
    private void clearCellAnimations() {
        try {
            for (TextView cell : textCells) {
                cell.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                cell.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setCellsVisibility(int visibility) {
        for (TextView cell : textCells) {
            cell.setVisibility(visibility);
        }
    }

    private void showFailScreen() {
        try {
            if (!isAdded()) return;
            tapToContinueView.setText("");
            // timeUp tells a timeout apart from a wrong tap, because both reach this screen
            // through the same fail animation.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level82Fragment setFailedScreen");
        }
    }

    /**
     * Restarts the round clock from initialElapsed ticks: 0 when a round starts, or the ticks
     * already counted when resuming after a pause.
     */
    private void startTimer(int initialElapsed) {
        elapsedTicks = initialElapsed;
        progressBar.setMax(maxTime);
        // Cancelling the old timer first keeps two tasks from both advancing elapsedTicks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This check lets a tap that ends the round, or a stop, halt the task on its next
                // tick even if cancel on the Timer has not been called.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);
                // For example, if maxTime is 260 ticks, the task ends on its 260th tick from zero
                // and hands the timeout to the UI thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is checked again on the UI thread, because a tap
                                    // may have ended the round between the tick and this run.
                                    if (!roundEnded) {
                                        timeUp = true;
                                        showWrongAnswers();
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
     * Builds the grid in code: 11 rows of 7 CardViews, each wrapping one TextView, so 77 cells in
     * all, listed row by row.
     */
    private void initViews() {
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        totalRounds = 5;
        delay = 10000;

        LinearLayout grid = rootView.findViewById(R.id.linearLayout1);
        grid.setOrientation(LinearLayout.VERTICAL);
        int rows = 11;
        int cols = 7;

        textCells = new ArrayList<>(84);
        cardCells = new ArrayList<>(84);
        float textSizeSp = 8;
        int whiteColor = AppUtils.ColorUtils.white;
        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int row = 0; row < rows; ++row) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Every row has weight 1 inside the vertical layout, and every card has weight 1
            // inside its row, so the cells share the space evenly.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);

            for (int col = 0; col < cols; ++col) {
                CardView card = new CardView(activity);
                card.setRadius(10);
                card.setCardBackgroundColor(whiteColor);

                TextView cell = new TextView(activity);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cellParams.weight = 1;
                cellParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                cellParams.gravity = Gravity.CENTER;
                card.setLayoutParams(cellParams);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                cell.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                cell.setGravity(Gravity.CENTER);
                cell.setIncludeFontPadding(false);
                card.addView(cell);
                // Taps land on the card, and onClick reads the number from the card's first child.
                card.setOnClickListener(this);

                textCells.add(cell);
                rowLayout.addView(card);
                cardCells.add(card);
            }
            grid.addView(rowLayout);
        }

        random = new Random();
        // The background also listens, so that once a round is over a tap anywhere continues past
        // the wrong-answer display.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        // CardAnimator gets the cards in their fixed row-major order to run its diagonal zoom
        // sweeps.
        cardAnimator = new CardAnimator(rows, cols, cardCells);
        cardAnimator.setDuration(400);
        cardAnimator.setDelay(400);
        createListeners();
    }

    private void createListeners() {
        // Runs after the cards zoom out following a wrong tap or a timeout. It hides and resets
        // the cells before showing the fail screen.
        failListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                if (getActivity() != null) {
                    try {
                        setCellsVisibility(View.INVISIBLE);
                        clearCellAnimations();
                        showFailScreen();
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd Level82Fragment");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueView.setText("");
            }
        };
        // Runs at the end of the zoom-in from nextRound. This is where input is unlocked and the
        // clock starts at zero, so time spent animating is not counted.
        startListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    inputLocked = false;
                    canTap = true;
                    roundEnded = false;
                    startTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level82Fragment");
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        // Runs after the zoom-out that follows the last correct tap of a round.
        successListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    advanceRound();
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level82Fragment");
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    private void advanceRound() {
        setCellsVisibility(View.INVISIBLE);
        // After round 5 the stars are computed from roundScores; otherwise the next round is
        // prepared and its message shown.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            inputLocked = false;
            startRound();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // The timer resumes from the ticks already counted, so a pause does not reset the round
        // clock. It does not resume while the continue prompt is showing or between rounds.
        if (timer != null && !continueEnabled && !inputLocked) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Kapsayici Min-Maxa gore rastgele sayi (int) verir
     */
    public int randomInRange(int min, int max) {
        // nextInt takes an exclusive bound, so adding 1 makes max reachable: for min 14 and max 16
        // the result is 14, 15 or 16.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Scores the level by the total ticks used against the total allowed, so a lower total earns
     * more stars. For example, using 55% of the allowed total gives 5 stars, 75% gives 3, and 90%
     * or more gives 1.
     */
    @Override
    public void calculateStars() {
        int totalAllowedTime = round1TimeLimit + round2TimeLimit + round3TimeLimit + round4TimeLimit + round5TimeLimit;
        int totalElapsedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (totalElapsedTime < 0.6 * totalAllowedTime) {
            starCount = 5;
        } else if (totalElapsedTime < 0.7 * totalAllowedTime) {
            starCount = 4;
        } else if (totalElapsedTime < 0.8 * totalAllowedTime) {
            starCount = 3;
        } else if (totalElapsedTime < 0.9 * totalAllowedTime) {
            starCount = 2;
        }
    }

    /**
     * -------------------------- 5 STAR ------------------------------------
     */
    @Override
    public String getExtraMessage() {
        // Five stars get the good-eye message; any other count gets the base class's be-faster
        // message.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    /**
     * A retry steps the counter back one, because prepareRound will step it forward again;
     * otherwise the level restarts from round 1.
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
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the round's values and hands the rule text to the callback with the message delay;
     * the cards are filled in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        clearCellAnimations();
        // After the shuffle, the first targetCorrectCount cells in the list sit at random grid
        // positions, and those cells get the correct values.
        Collections.shuffle(textCells);
        for (int i = 0; i < textCells.size(); i++) {
            textCells.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
            textCells.get(i).setAlpha(cellAlpha);
            try {
                // Even rounds give those cells values below the pivot and all others values above
                // it; odd rounds do the reverse. So exactly five cells are correct and 72 are
                // wrong.
                if (currentRound % 2 == 0) {
                    if (i < targetCorrectCount) {
                        textCells.get(i).setText(randomInRange(lowRangeMin, pivotNumber - 1) + "");
                    } else {
                        textCells.get(i).setText(randomInRange(pivotNumber + 1, highRangeMax) + "");
                    }
                } else {
                    if (i < targetCorrectCount) {
                        textCells.get(i).setText(randomInRange(pivotNumber + 1, highRangeMax) + "");
                    } else {
                        textCells.get(i).setText(randomInRange(lowRangeMin, pivotNumber - 1) + "");
                    }
                }
            } catch (Throwable e) {
            }
        }
        setCellsVisibility(View.VISIBLE);
        cardAnimator.animate(startListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Stores 40% of the round's limit as its score. If every round is passed this way, the total
     * is 40% of the allowed time, which is below the 60% threshold for 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1TimeLimit * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2TimeLimit * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3TimeLimit * 0.4));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4TimeLimit * 0.4));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5TimeLimit * 0.4));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level82Fragment");
        }
    }

    /**
     * Ends the level's use of its views and timer. roundEnded is set so that a timer task already
     * running exits on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        wrongView = null;
        if (textCells != null) {
            textCells.clear();
            textCells = null;
        }
        if (cardAnimator != null) {
            cardAnimator.reset();
        }
    }

    /**
     * Only the timer is stopped here; onPauseBlocked starts it again from the ticks already
     * counted.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Once a round is over, taps only matter after the bounce has enabled continuing, and the
        // flag is cleared so that one tap starts the fail animation only once.
        if (roundEnded) {
            if (continueEnabled) {
                continueEnabled = false;
                continueEnabled = false;
                cardAnimator.animate(failListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else {
            // A background tap during play is ignored; it only counts after the round has ended.
            if (v.getId() == R.id.relativeLayout) {
                return;
            }
            if (canTap && !inputLocked) {
                if (!(v instanceof CardView)) return;

                // Each card holds its TextView as child 0, as built in initViews.
                TextView cell = (TextView) ((ViewGroup) v).getChildAt(0);
                // Prevent clicking blank spaces
                if (AppUtils.StringUtils.isBlank(cell.getText())) return;

                boolean isWrong = false;
                try {
                    int tappedValue = Integer.parseInt(cell.getText().toString());
                    // This parity check must stay in step with nextRound and showWrongAnswers.
                    // Odd rounds reject any value at or below the pivot, and even rounds reject
                    // any value at or above it.
                    if (currentRound % 2 == 0) {
                        if (tappedValue >= pivotNumber) {
                            isWrong = true;
                        }
                    } else {
                        if (tappedValue <= pivotNumber) {
                            isWrong = true;
                        }
                    }
                } catch (Throwable e) {
                    // A cell whose text is not a number counts as a wrong tap.
                    isWrong = true;
                }
                // A wrong tap stops the clock, marks the tapped cell red, ends the round and goes
                // on to reveal the missed answers.
                if (isWrong) {
                    inputLocked = true;
                    timer.cancel();
                    cell.setTextColor(AppUtils.ColorUtils.redBg);
                    roundEnded = true;
                    canTap = false;
                    showWrongAnswers();
                } else {
                    correctTapCount++;
                    // Clearing the text marks the cell as used, so the blank check above ignores
                    // later taps on it and it cannot be counted twice.
                    cell.setText("");
                    if (correctTapCount == targetCorrectCount) {
                        inputLocked = true;
                        roundEnded = true;
                        timer.cancel();
                        // The ticks used are stored as the round score, so faster rounds lower the
                        // total that calculateStars compares.
                        roundScores.put(currentRound, elapsedTicks);
                        cardAnimator.animate(successListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                    }
                }
            }
        }
    }

    /**
     * The view tree is built only on the first call and reused after that; the progress bar is
     * reset and the arguments are handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 282;
            totalRounds = 5;
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_level166, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Shared end point for a wrong tap and a timeout. It ends the round, bounces the wrong-answer
     * view, and marks the correct cells the player did not tap.
     */
    public void showWrongAnswers() {
        try {
            if (!isAdded()) return;
            canTap = false;
            roundEnded = true;
            // Continuing is enabled only when the bounce ends, so a tap during the bounce does not
            // start the fail animation.
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        inputLocked = false;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            continueEnabled = false;
                            return;
                        }
                        continueEnabled = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
            // Cells already tapped correctly are blank and are skipped; the rest are parsed and
            // tested against the pivot.
            for (TextView cell : textCells) {
                if (cell.getText() == null || cell.getText().toString().isEmpty())
                    continue;
                try {
                    int cellValue = Integer.parseInt(cell.getText().toString());
                    // These strict comparisons select exactly the correct values made in
                    // nextRound. Those cells are brought to full opacity, given the highlight
                    // colour and rotated so they stand out from the faded wrong values.
                    if (currentRound % 2 == 0) {
                        if (cellValue < pivotNumber) {
                            cell.setAlpha(1);
                            cell.setTextColor(highlightColor);
                            cell.startAnimation(BaseLevelFragment.createRotateAnimation());
                        }
                    } else {
                        if (cellValue > pivotNumber) {
                            cell.setAlpha(1);
                            cell.setTextColor(highlightColor);
                            cell.startAnimation(BaseLevelFragment.createRotateAnimation());
                        }
                    }
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level82Fragment");
        }
    }
}
