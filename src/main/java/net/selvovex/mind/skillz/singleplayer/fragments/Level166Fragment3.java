/*
 * Runs a five-round timed number-grid level. Each round fills a 7×11 grid of cards with random
 * numbers split around a pivot. The player must tap the five numbers on the required side of it,
 * above the pivot in odd rounds and below it in even ones, before the clock runs out. startRound
 * sets the round's ranges and shows its rule through the callback, nextRound fills the grid and
 * zooms it in, and the end of that animation starts a Timer that drives the progress bar. Five
 * correct taps store the elapsed ticks as the round score; a wrong tap or a timeout marks the
 * missed targets and waits for a tap that leads to the failed screen. The flags busy, canTap,
 * roundEnded and canAdvance are shared by the timer thread, the animation listeners and onClick,
 * and together they decide which taps count.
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level166Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Returns a value from min to max inclusive: (4, 7) becomes nextInt(4) + 4, so 4..7. max must
     * not be below min, or nextInt throws.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Set while a round is being prepared, animated out or lost; onClick drops card taps while it
     * is true, and onPauseBlocked will not restart the clock.
     */
    private boolean busy = false;
    /**
     * Cleared once a round is lost, so later card taps are dropped until the next round opens.
     */
    private boolean canTap;
    /**
     * Set only when the timer expires, so showFailedScreen can pick the time-up message instead of
     * the wrong-tap one.
     */
    private boolean timedOut;
    /**
     * Filled in grid order, but nextRound shuffles this list every round, so after that its order
     * no longer matches cellCards; only cellCards keeps layout order for the animator.
     */
    private ArrayList<TextView> cellTexts;
    private ArrayList<CardView> cellCards;
    private CardAnimator gridAnimator;
    /**
     * Three listeners: this one runs after the zoom-out that follows a lost round, failListener
     * after the zoom-in that opens a round, and roundWinListener after the zoom-out of a won
     * round.
     */
    private Animation.AnimationListener startRoundListener;
    private Animation.AnimationListener failListener;
    private Animation.AnimationListener roundWinListener;
    private int rangeLow;
    private int rangeHigh;
    private int targetTapCount;
    private int correctTaps;
    private int pivotValue;
    private Timer timer;
    /**
     * Becomes true only when the lost-round bounce finishes; the next tap then zooms the grid out
     * and shows the failed screen.
     */
    private boolean canAdvance = false;
    /**
     * Round limits in timer ticks, converted from milliseconds with integer division that drops
     * any remainder; they set maxTime and also form the star scale.
     */
    private final int roundDuration1 = 22000 / tickInterval;
    private final int roundDuration2 = 22500 / tickInterval;
    private final int roundDuration3 = 22500 / tickInterval;
    private final int roundDuration4 = 27000 / tickInterval;
    private final int roundDuration5 = 27000 / tickInterval;
    /**
     * Text alpha for the current round; the numbers get fainter each round, from 0.65 down to
     * 0.32.
     */
    private float cellAlpha = 1.0f;
    /**
     * Colour used to mark untapped targets when a round is lost.
     */
    private final int highlightColor = Color.parseColor("#1B5E20");

    /**
     * Advances currentRound and sets the pivot, number range, texts and time limit for it. busy
     * stays true until the zoom-in ends, so taps during the rule message are ignored.
     */
    private void prepareRound() {
        ++this.currentRound;
        this.busy = true;
        this.canTap = true;
        this.cellAlpha = 1.0f;
        this.correctTaps = 0;

        // Round 1: pivot 4..7 within 1..9. For example, pivot 5 gives targets 6..9 and fillers
        // 1..4, so the pivot itself never appears on the grid.
        if (this.currentRound == 1) {
            pivotValue = randomInRange(4, 7);
            rangeLow = 1;
            rangeHigh = 9;
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level166_rule_1), pivotValue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundDuration1;
            targetTapCount = 5;
            this.cellAlpha = 0.65f;
        } else if (this.currentRound == 2) {
            pivotValue = randomInRange(14, 17);
            rangeLow = 10;
            rangeHigh = 19;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_2), pivotValue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundDuration2;
            targetTapCount = 5;
            this.cellAlpha = 0.55f;
        } else if (this.currentRound == 3) {
            pivotValue = randomInRange(20, 30);
            rangeLow = 15;
            rangeHigh = 40;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_1), pivotValue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundDuration3;
            targetTapCount = 5;
            this.cellAlpha = 0.45f;
        } else if (this.currentRound == 4) {
            pivotValue = randomInRange(47, 52);
            rangeLow = 40;
            rangeHigh = 60;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_2), pivotValue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundDuration4;
            targetTapCount = 5;
            this.cellAlpha = 0.35f;
        } else {
            pivotValue = randomInRange(75, 80);
            rangeLow = 70;
            rangeHigh = 90;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_1), pivotValue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundDuration5;
            targetTapCount = 5;
            this.cellAlpha = 0.32f;
        }

        // The lines below clear what a lost round left behind: the continue prompt, the wrong
        // overlay and canAdvance.
        roundText = getRoundText();
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        canAdvance = false;
    }

    /**
     * Restores the primary colour and stops the rotations started by revealWrongCells; alpha is
     * left for nextRound to set. Exceptions are logged rather than thrown.
     */
    private void resetCellAnimations() {
        try {
            for (TextView cellText : cellTexts) {
                cellText.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                cellText.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setCellsVisibility(int visibility) {
        for (TextView cellText : cellTexts) {
            cellText.setVisibility(visibility);
        }
    }

    /**
     * Builds the failed-screen texts and hands them to the callback; it returns early when the
     * fragment is detached, because getString needs a context.
     */
    private void showFailedScreen() {

        try {

            if (isAdded() == false) {
                return;
            }

            tapToContinueView.setText("");

            // timedOut is reset here, so a later wrong tap does not show the time-up message.
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level82Fragment setFailedScreen");
        }
    }

    /**
     * Counts from startTime (0 for a new round, the stored count when resuming) and replaces any
     * running Timer, so only one task ticks at a time.
     */
    private void startTimer(int startTime) {
        this.elapsedTicks = startTime;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs on the Timer's background thread every tickInterval ms, starting at once,
        // so a resumed count moves one tick past startTime immediately.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Stops ticking once the round is won or lost, or the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // At the limit the loss is posted to the UI thread, because revealWrongCells
                // touches views; roundEnded is checked again there, since a tap may finish the
                // round before the runnable runs.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (roundEnded) {
                        return;
                    }

                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (roundEnded) {
                                return;
                            }

                            timedOut = true;
                            revealWrongCells();
                        }
                    });
                }

            }
        }, 0, tickInterval);
    }

    private void initViews() {

        buildGrid();

    }

    /**
     * Builds 11 rows of 7 weighted cards (77 cells) in linearLayout1, each holding a centred
     * TextView, and wires every card and the background to onClick. totalRounds is already 5 from
     * onCreateView when the score array is sized.
     */
    private void buildGrid() {
        roundScores = new SparseArray<>(totalRounds);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        final int cols = 7;
        final int rows = 11;

        totalRounds = 5;
        // Passed to showMessage together with each round's rule.
        delay = 10000;

        LinearLayout llMain = rootView.findViewById(R.id.linearLayout1);
        llMain.setOrientation(LinearLayout.VERTICAL);

        cellTexts = new ArrayList<>(84);
        cellCards = new ArrayList<>(84);

        float ts = 8;
        int color = AppUtils.ColorUtils.white;
        int cellMargins = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        LinearLayout.LayoutParams ll;

        LinearLayout[] rowLayouts = new LinearLayout[rows];
        Activity activity = getActivity();

        for (int i = 0; i < rows; i++) {
            rowLayouts[i] = new LinearLayout(activity);
            rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);

            // Weight 1 on every row and every card makes them share the space equally.
            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ll.weight = 1;
            rowLayouts[i].setLayoutParams(ll);

            for (int j = 0; j < cols; j++) {
                CardView card = new CardView(activity);
                card.setRadius(10);
                card.setCardElevation(0);
                card.setCardBackgroundColor(color);
                TextView textView = new TextView(activity);

                ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ll.weight = 1;
                ll.setMargins(cellMargins, cellMargins, cellMargins, cellMargins);
                ll.gravity = Gravity.CENTER;
                card.setLayoutParams(ll);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ts);
                textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);

                card.addView(textView);
                card.setOnClickListener(this);

                cellTexts.add(textView);
                rowLayouts[i].addView(card);
                cellCards.add(card);
            }
            llMain.addView(rowLayouts[i]);
        }

        random = new Random();

        // The background also goes to onClick, so after a loss a tap anywhere can continue.
        View rl = rootView.findViewById(R.id.relativeLayout);
        rl.setOnClickListener(this);

        // The animator gets cellCards in layout order, rows by cols, for its diagonal zoom sweeps.
        gridAnimator = new CardAnimator(rows, cols, cellCards);
        gridAnimator.setDuration(400);
        gridAnimator.setDelay(400);

        initAnimationListeners();
    }

    private void initAnimationListeners() {

        // Captured so the listener can check that the fragment still has an activity when the
        // animation ends.
        BaseLevelFragment instance = this;

        startRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueView.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (instance.getActivity() != null) {
                    try {
                        setCellsVisibility(View.INVISIBLE);
                        resetCellAnimations();
                        showFailedScreen();
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd Level82Fragment");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        failListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                try {
                    busy = false;
                    canTap = true;
                    roundEnded = false;
                    startTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level82Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        roundWinListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    onRoundFinished();
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level82Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * After a won round: the last round computes stars and shows the success screen; any other
     * round starts the next one.
     */
    private void onRoundFinished() {
        setCellsVisibility(View.INVISIBLE);

        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            busy = false;
            startRound();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Resumes the clock where it stopped, but not while a lost round waits for a tap to
        // continue, nor between rounds.
        if (this.timer != null && !canAdvance && !busy) {
            this.startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        int sum = roundDuration1 + roundDuration2 + roundDuration3 + roundDuration4 + roundDuration5;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        if (totalScore < sum * 0.6) {
            starCount = 5;
        } else if (totalScore < sum * 0.7) {
            starCount = 4;
        } else if (totalScore < sum * 0.8) {
            starCount = 3;
        } else if (totalScore < sum * 0.9) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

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

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            resetCellAnimations();
            // Shuffling the text list rather than the cards puts the five targets at random grid
            // positions while the animator's card order stays fixed.
            Collections.shuffle(this.cellTexts);

            // The first targetTapCount cells get the values to tap: below the pivot on even rounds, above it on odd rounds
            for (int i = 0; i < this.cellTexts.size(); i++) {
                this.cellTexts.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
                this.cellTexts.get(i).setAlpha(this.cellAlpha);

                if (this.currentRound % 2 == 0) {
                    if (i < targetTapCount) {
                        // For example, round 2 with pivot 15 gives targets from 10..14 and fillers
                        // from 16..19; values may repeat.
                        this.cellTexts.get(i).setText(randomInRange(rangeLow, pivotValue - 1) + "");
                    } else {
                        this.cellTexts.get(i).setText(randomInRange(pivotValue + 1, rangeHigh) + "");
                    }
                } else {
                    if (i < targetTapCount) {
                        this.cellTexts.get(i).setText(randomInRange(pivotValue + 1, rangeHigh) + "");
                    } else {
                        this.cellTexts.get(i).setText(randomInRange(rangeLow, pivotValue - 1) + "");
                    }
                }
            }
            setCellsVisibility(View.VISIBLE);
            // Ends in failListener, which starts the clock.
            this.gridAnimator.animate(failListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (this.roundScores != null) {
                if (this.currentRound == 1) {
                    this.roundScores.put(1, (int) (roundDuration1 * 0.4));
                } else if (this.currentRound == 2) {
                    this.roundScores.put(2, (int) (roundDuration2 * 0.4));
                } else if (this.currentRound == 3) {
                    this.roundScores.put(3, (int) (roundDuration3 * 0.4));
                } else if (this.currentRound == 4) {
                    this.roundScores.put(4, (int) (roundDuration4 * 0.4));
                } else if (this.currentRound == 5) {
                    this.roundScores.put(5, (int) (roundDuration5 * 0.4));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level82Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        if (this.timer != null) {
            this.timer.cancel();
        }
        wrongView = null;

        if (this.cellTexts != null) {
            cellTexts.clear();
            cellTexts = null;
        }

        if (this.gridAnimator != null) {
            this.gridAnimator.reset();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    @Override
    public void onClick(View view) {

        if (roundEnded) {

            if (canAdvance) {
                canAdvance = false;
                canAdvance = false;
                gridAnimator.animate(startRoundListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
            return;
        }

        // A background tap outside that ended state does nothing.
        if (view.getId() == R.id.relativeLayout) {
            return;
        }

        if (!canTap || busy || !(view instanceof CardView)) {
            return;
        }

        // Each card holds the single TextView added in buildGrid.
        TextView child = (TextView) ((ViewGroup) view).getChildAt(0);
        // Cells already tapped correctly have empty text, so they cannot be counted twice.
        if (AppUtils.StringUtils.isBlank(child.getText())) {
            return;
        }

        boolean isCorrectTap;
        // Odd rounds want numbers above the pivot and even rounds numbers below it; text that
        // fails to parse counts as wrong.
        try {
            int intValue = Integer.parseInt(child.getText().toString());
            if (this.currentRound % 2 == 0) {
                isCorrectTap = intValue < pivotValue;
            } else {
                isCorrectTap = intValue > pivotValue;
            }
        } catch (Throwable e) {
            isCorrectTap = false;
        }

        if (isCorrectTap) {
            correctTaps++;
            child.setText("");

            // The fifth correct tap freezes the clock, stores elapsedTicks as the round score and
            // zooms the grid out into onRoundFinished.
            if (correctTaps == targetTapCount) {
                busy = true;
                roundEnded = true;
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                gridAnimator.animate(roundWinListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else {
            // A wrong tap turns that cell red, stops the clock and shows the missed targets.
            busy = true;
            timer.cancel();
            child.setTextColor(AppUtils.ColorUtils.redBg);
            roundEnded = true;
            canTap = false;
            revealWrongCells();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 314;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level166, container, false);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Ends the round as lost, runs the base bounce, and marks each remaining number that met the
     * tap rule, meaning the targets not yet tapped, at full opacity in highlightColor with a
     * rotation. canAdvance is set only when the bounce ends, so the continue tap cannot land
     * during it.
     */
    public void revealWrongCells() {
        try {
            if (!isAdded()) {
                return;
            }

            canTap = false;
            roundEnded = true;

            AnimationHelper.AnimationEndListener animationEndListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        busy = false;
                        Activity activity = getActivity();
                        if (activity == null) {
                            canAdvance = false;
                            return;
                        }

                        canAdvance = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }

                }
            };

            showWithBounce(null, animationEndListener);
            for (TextView card : cellTexts) {
                // Targets already tapped are blank and are skipped.
                if (card.getText() == null || card.getText().toString().isEmpty()) {
                    continue;
                }

                try {
                    int cardValue = Integer.parseInt(card.getText().toString());
                    boolean wrongCard;
                    if (this.currentRound % 2 == 0) {
                        wrongCard = cardValue < pivotValue;
                    } else {
                        wrongCard = cardValue > pivotValue;
                    }

                    if (wrongCard) {
                        card.setAlpha(1.0f);
                        card.setTextColor(highlightColor);
                        card.startAnimation(BaseLevelFragment.createRotateAnimation());
                    }
                } catch (Throwable e) {
                }
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level82Fragment");
        }
    }
}
