/*
 * Runs a five-round parity tapping level on a 13 by 8 grid of cards. Most cards show numbers of
 * one parity and a few show the other, and the player must tap every odd one out before a tick
 * timer runs out. startRound sets up the round and asks the callback to show its intro. nextRound
 * fills the grid and zooms the cards in, and roundStartListener then unlocks input and starts the
 * timer. A win records elapsed ticks and zooms out into finishRound; a miss or timeout goes
 * through showAnswerFeedback, waits for a continue tap, then zooms out into the failed screen.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to clicks both on every card and on the background layout, so one onClick handles target
 * taps and the continue tap after a failure.
 */
public class NumberTapFragment2 extends BaseLevelFragment implements OnClickListener {

    /**
     * Green used by highlightCell to reveal the targets the player missed.
     */
    private final int correctColor;
    private final int round1Time;
    /**
     * Becomes true only when the failure bounce has finished; the next click then starts the
     * zoom-out to the failed screen.
     */
    private boolean readyForNext = false;
    /**
     * Blocks card taps while cards animate in or out and while the intro message is up; also stops
     * onPauseBlocked from restarting the timer.
     */
    private boolean inputLocked = false;
    /**
     * Set by the timer on expiry so showFailedScreen can choose the time-up message over the
     * wrong-number one, then reset there.
     */
    private boolean timedOut;
    private boolean canTap;
    /**
     * Opacity applied to every card's text in nextRound; setupRound lowers it from 0.65 in round 1
     * to 0.32 in round 5.
     */
    private float cellAlpha = 1.0F;
    /**
     * Number of opposite-parity cards planted this round; the round is won when tappedCount
     * reaches it.
     */
    private int targetCount;
    private int tappedCount;
    private Timer timer;
    private final int round2Time;
    private final int round3Time;
    private final int round4Time;
    private final int round5Time;
    /**
     * Number pools keyed by round number 1 to 5; nextRound reads the entry for currentRound, so a
     * round outside that range finds no pool.
     */
    private HashMap<Integer, List<String>> oddNumberPools;
    private HashMap<Integer, List<String>> evenNumberPools;
    /**
     * Shuffled in place every round, so its order no longer matches grid positions; only cardViews
     * keeps row-major order.
     */
    private ArrayList<TextView> cellTexts;
    /**
     * Kept in row-major grid order so CardAnimator can sweep cards diagonally across the 13 rows
     * and 8 columns.
     */
    private ArrayList<CardView> cardViews;
    private float textSize;
    private AnimationListener roundStartListener;
    private AnimationListener roundWonListener;
    private AnimationListener failAnimationListener;
    private CardAnimator cellAnimator;

    public NumberTapFragment2() {
        super();
        // Round limits are stored in timer ticks, not milliseconds: each duration is divided by
        // the tick length, so the timer's elapsedTicks compares directly with maxTime.
        round1Time = 27000 / tickInterval;
        round2Time = 27500 / tickInterval;
        round3Time = 30500 / tickInterval;
        round4Time = 37000 / tickInterval;
        round5Time = 37000 / tickInterval;
        correctColor = Color.parseColor("#43A047");
    }

    /**
     * Runs after the win zoom-out; the grid is hidden first so the next round's intro is not drawn
     * over stale cards.
     */
    private void finishRound() {
        setCellsVisibility(View.INVISIBLE);
        if (currentRound == totalRounds) {
            // Stars are computed only after round 5, when roundScores holds a score for every
            // round.
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            inputLocked = false;
            startRound();
        }
    }

    private void highlightCell(TextView tv) {

        tv.setAlpha(1.0F);
        // The missed target is enlarged by a quarter over the base size; nextRound restores the
        // base size for the next round.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * 1.25F);
        tv.setTextColor(correctColor);
        tv.setAlpha(1.0F);
        Animation rotateAnimation = createRotateAnimation();
        tv.startAnimation(rotateAnimation);
    }

    /**
     * Advances currentRound before choosing settings, so restartRound must adjust currentRound
     * before calling startRound.
     */
    private void setupRound() {
        currentRound++;
        // Input stays locked from here until roundStartListener fires after the cards have zoomed
        // in.
        inputLocked = true;
        canTap = true;
        // Every branch below sets its own cellAlpha, so this reset is always replaced; targets
        // grow 5, 6, 7, 8, 10 while opacity falls.
        cellAlpha = 1.0F;
        tappedCount = 0;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level126_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            targetCount = 5;
            cellAlpha = 0.65F;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level126_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
            targetCount = 6;
            cellAlpha = 0.55F;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level126_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
            targetCount = 7;
            cellAlpha = 0.45F;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level126_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Time;
            targetCount = 8;
            cellAlpha = 0.35F;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level126_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round5Time;
            targetCount = 10;
            cellAlpha = 0.32F;
        }

        roundText = getRoundText();
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // A new round must not inherit a pending continue tap from a failure.
        readyForNext = false;
    }

    private void clearCellAnimations() {
        // Removes the red miss colour and any rotation from highlightCell so the next round starts
        // with plain cards.
        try {
            for (TextView tv : cellTexts) {
                tv.setTextColor(ColorUtils.textColorPrimary);
                tv.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setCellsVisibility(int visibility) {
        for (TextView tv : cellTexts) {
            tv.setVisibility(visibility);
        }
    }

    private void showFailedScreen() {
        try {
            // Can be reached from an animation callback after the fragment is detached, when
            // getString would fail.
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");
            // timedOut is cleared once read, so a later wrong tap in a retried round shows the
            // wrong-number message.
            if (timedOut) {
                ruleText = getString(R.string.level1_time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level126Fragment setFailedScreen");
        }
    }

    /**
     * startedAt lets a resume continue from the saved tick count instead of zero; any previous
     * timer is cancelled first so only one ever counts.
     */
    private void startTimer(int startedAt) {
        elapsedTicks = startedAt;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Fires every tickInterval milliseconds on the Timer thread, starting at once; each firing
        // adds one tick and updates the progress bar.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // roundEnded or a stopped level ends the task on its next tick, which is how a win
                // or miss stops the countdown without a reference to this task.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    // The timeout is handed to the UI thread, and roundEnded is checked again
                    // there because a winning or wrong tap may land between the tick and the
                    // posted Runnable.
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!roundEnded) {
                                        timedOut = true;
                                        showAnswerFeedback();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0L, tickInterval);
    }

    private void initViews() {
        // One score slot per round; each holds the ticks used, and a lower score is better.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        totalRounds = 5;
        delay = 10000;
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // 13 rows of 8 cards give 104 cells.
        cellTexts = new ArrayList<>(84);
        cardViews = new ArrayList<>(84);
        // Converts the dimension from pixels back to density-independent units and enlarges it by
        // 7 percent; the int cast drops the fraction, so 25.68 becomes 25.
        textSize = (int) (getResources().getDimension(R.dimen.level82_text_size)
                / getResources().getDisplayMetrics().density * 1.07F);
        int cardColor = ColorUtils.white;
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        // 13 rows of 8 cards each
        for (int row = 0; row < 13; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1.0F;
            rowLayout.setLayoutParams(rowParams);
            for (int column = 0; column < 8; column++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10.0F);
                cardView.setCardBackgroundColor(cardColor);
                TextView tv = new TextView(activity);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1.0F;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(cardParams);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv.setTextColor(ColorUtils.textColorPrimary);
                tv.setGravity(Gravity.CENTER);
                tv.setIncludeFontPadding(false);
                cardView.addView(tv);
                // Each card gets the fragment as its click listener; onClick reads the TextView as
                // the card's first child.
                cardView.setOnClickListener(this);
                cellTexts.add(tv);
                rowLayout.addView(cardView);
                cardViews.add(cardView);
            }
            mainLayout.addView(rowLayout);
        }

        // Capacity 6 with load factor 1.0 holds the five round keys without a rehash.
        oddNumberPools = new HashMap<>(6, 1.0F);
        evenNumberPools = new HashMap<>(6, 1.0F);

        // Odd rounds fill the grid from the odd pool and plant even targets; even rounds fill from
        // the even pool and plant odd targets.
        oddNumberPools.put(1, new ArrayList<>(Arrays.asList("1", "3", "5", "7", "9")));
        evenNumberPools.put(1, new ArrayList<>(Arrays.asList("2", "4", "6", "8", "10")));

        oddNumberPools.put(2, new ArrayList<>(Arrays.asList(
                "11", "13", "15", "17", "19", "21", "23", "25", "27")));
        evenNumberPools.put(2, new ArrayList<>(Arrays.asList(
                "10", "12", "14", "16", "18", "20", "22", "24", "26")));

        oddNumberPools.put(3, new ArrayList<>(Arrays.asList(
                "51", "53", "55", "57", "59", "61", "63", "65", "67")));
        evenNumberPools.put(3, new ArrayList<>(Arrays.asList(
                "50", "52", "54", "56", "58", "60", "62", "64", "66")));

        oddNumberPools.put(4, new ArrayList<>(Arrays.asList(
                "61", "63", "65", "67", "69", "71", "73", "75", "77")));
        evenNumberPools.put(4, new ArrayList<>(Arrays.asList(
                "60", "62", "64", "66", "68", "70", "72", "74", "76")));

        // the last round reuses the first round's numbers plus higher ones
        ArrayList<String> oddPool5 = new ArrayList<>(oddNumberPools.get(1));
        oddPool5.addAll(Arrays.asList("71", "73", "75", "77", "79", "81", "83", "85", "87"));
        oddNumberPools.put(5, oddPool5);
        ArrayList<String> evenPool5 = new ArrayList<>(evenNumberPools.get(1));
        evenPool5.addAll(Arrays.asList("70", "72", "74", "76", "78", "80", "82", "84", "86"));
        evenNumberPools.put(5, evenPool5);

        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        // The animator is sized to the same 13 by 8 grid the loop above built, in the same
        // row-major order as cardViews.
        cellAnimator = new CardAnimator(13, 8, cardViews);
        cellAnimator.setDuration(400);
        cellAnimator.setDelay(400);
        createListeners();
    }

    private void createListeners() {
        // Runs after a failed round's cards zoom out: hides and resets the cells, then shows the
        // failed screen.
        this.failAnimationListener = new AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (NumberTapFragment2.this.getActivity() != null) {
                    try {
                        setCellsVisibility(View.INVISIBLE);
                        clearCellAnimations();
                        showFailedScreen();
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd Level126Fragment");
                    }
                }
            }

            public void onAnimationStart(Animation animation) {
                tapToContinueView.setText("");
            }

            public void onAnimationRepeat(Animation animation) {
            }
        };
        // Input unlocks and the timer starts from zero only once every card has zoomed in.
        roundStartListener = new AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                try {
                    inputLocked = false;
                    canTap = true;
                    roundEnded = false;
                    startTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level126Fragment");
                }
            }

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        };
        roundWonListener = new AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                try {
                    finishRound();
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level126Fragment");
                }
            }

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    /**
     * Odd rounds (1, 3, 5) fill the grid with odd numbers and make the even ones the targets;
     * rounds 2 and 4 do the reverse.
     */
    private boolean isOddRound() {
        return (currentRound == 1 || currentRound == 3 || currentRound == 5);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes the countdown from the saved tick count so a pause does not reset the round's
        // time. Nothing restarts once the round has ended and is waiting for the continue tap, nor
        // while the cards animate in or out with input locked.
        if (timer != null && !readyForNext && !inputLocked) {
            startTimer(this.elapsedTicks);
        }
    }


    @Override
    public void calculateStars() {
        // The maximum is the sum of all five round limits in ticks; the sum of ticks used is
        // compared against fractions of it.
        int maxPoints = round1Time + round2Time + round3Time + round4Time + round5Time;
        // Each round 1 to 5 needs a stored score before this runs, since each lookup is unboxed.
        int actualPoints = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        // Fewer ticks earn more stars: under 60 percent of the maximum gives 5, each further 10
        // percent costs one, and 90 percent or more leaves 1.
        starCount = 1;
        if (actualPoints < 0.6D * maxPoints) {
            starCount = 5;
        } else if (actualPoints < 0.7D * maxPoints) {
            starCount = 4;
        } else if (actualPoints < 0.8D * maxPoints) {
            starCount = 3;
        } else if (actualPoints < 0.9D * maxPoints) {
            starCount = 2;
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
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Clears highlight colours and rotations left from the previous round's feedback
            // before new numbers are written.
            clearCellAnimations();
            Collections.shuffle(cellTexts);
            List<String> oddPool = oddNumberPools.get(currentRound);
            List<String> evenPool = evenNumberPools.get(currentRound);
            // cellIndex is incremented before each read, so the first cell gets the pool's second
            // entry and index 0 is reached only by wrapping.
            int cellIndex = 0;

            boolean isOddRound = isOddRound();

            // Every cell first gets a number of the background parity, cycling through the round's
            // pool; e.g. round 1's pool of five repeats across all 104 cells.
            for (int i = 0; i < cellTexts.size(); i++) {
                cellIndex++;
                if (!isOddRound) {
                    if (cellIndex >= evenPool.size()) {
                        cellIndex = 0;
                    }
                    cellTexts.get(i).setText(evenPool.get(cellIndex));
                } else {
                    if (cellIndex >= oddPool.size()) {
                        cellIndex = 0;
                    }
                    cellTexts.get(i).setText(oddPool.get(cellIndex));
                }
                cellTexts.get(i).setTextColor(ColorUtils.textColorPrimary);
                cellTexts.get(i).setAlpha(cellAlpha);
                cellTexts.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            // A second shuffle puts the first targetCount positions at random spots, so the
            // targets planted next are scattered.
            Collections.shuffle(cellTexts);

            // Overwrites targetCount cells with the opposite parity, continuing the same cycling
            // index; these are the only cells that count as correct taps.
            for (int i = 0; i < targetCount; i++) {
                cellIndex++;
                if (isOddRound) {
                    if (cellIndex >= evenPool.size()) {
                        cellIndex = 0;
                    }
                    cellTexts.get(i).setText(evenPool.get(cellIndex));
                } else {
                    if (cellIndex >= oddPool.size()) {
                        cellIndex = 0;
                    }
                    cellTexts.get(i).setText(oddPool.get(cellIndex));
                }
            }
            // The cells are made visible before the zoom-in, since finishRound and the fail path
            // leave them hidden.
            setCellsVisibility(View.VISIBLE);
            cellAnimator.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "Level126Fragment nextRound()");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // A skipped round is scored at 40 percent of its limit, which is below the 60
                    // percent line for five stars.
                    roundScores.put(1, (int) (round1Time * 0.4D));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.4D));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.4D));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.4D));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Time * 0.4D));
                }
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in passRoundWithMaximum in Level126Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops views and references so the fragment holds no grid or pools after release;
        // roundEnded is set so any timer task still running ends on its next tick.
        releaseViews();

        callback = null;
        roundEnded = true;
        wrongView = null;

        if (cellTexts != null) {
            cellTexts.clear();
            cellTexts = null;
        }

        if (oddNumberPools != null) {
            oddNumberPools.clear();
            oddNumberPools = null;
        }

        if (evenNumberPools != null) {
            evenNumberPools.clear();
            evenNumberPools = null;
        }

        if (cellAnimator != null) {
            cellAnimator.reset();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        // Once a round has ended, only the continue tap after failure feedback does anything;
        // clicks during the win zoom-out are ignored.
        if (roundEnded) {
            if (readyForNext) {
                readyForNext = false;
                readyForNext = false;
                cellAnimator.animate(failAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else if (view.getId() != R.id.relativeLayout && canTap && !inputLocked && view instanceof CardView) {
            ViewGroup cellLayout = (ViewGroup) view;
            TextView tv = (TextView) cellLayout.getChildAt(0);
            // Cards already tapped correctly were blanked, so a second tap on them is ignored
            // instead of being judged.
            if (StringUtils.isBlank(tv.getText())) {
                return;
            }

            boolean correct = false;
            try {
                // An even value is correct only in odd rounds and an odd value only in even
                // rounds; a parse failure leaves correct false and counts as a miss.
                int intValue = Integer.parseInt(tv.getText().toString());
                if (intValue % 2 == 0) {
                    correct = isOddRound();
                } else {
                    if (!isOddRound()) {
                        correct = true;
                    } else {
                        correct = false;
                    }
                }
            } catch (Throwable ex) {
            }

            if (correct) {
                tappedCount++;
                tv.setText("");
                // The last target cancels the timer and saves elapsedTicks as the round score
                // before the win zoom-out runs finishRound.
                if (tappedCount == targetCount) {
                    inputLocked = true;
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    cellAnimator.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                // A miss locks input, stops the timer and marks the card red before
                // showAnswerFeedback reveals the remaining targets.
                inputLocked = true;
                timer.cancel();
                tv.setTextColor(ColorUtils.redBg);
                roundEnded = true;
                canTap = false;
                showAnswerFeedback();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree, grid and pools are built only on the first call; later calls reuse
        // rootView and only reset the progress bar.
        if (rootView == null) {
            initScores();
            levelNumber = 126;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level126, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Shared by wrong taps and timeouts: it ends the round, plays the failure bounce, and
     * highlights every card that is still a target.
     */
    public void showAnswerFeedback() {
        try {
            if (!isAdded()) {
                return;
            }
            canTap = false;
            roundEnded = true;

            // After the bounce, input unlocks and readyForNext is set, so the next click in
            // onClick starts the zoom-out to the failed screen.
            showWithBounce(null, new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        inputLocked = false;
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            readyForNext = false;
                            return;
                        }

                        readyForNext = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
            // Correctly tapped cards are blank and fail to parse, so only targets left untapped
            // are highlighted; the exception is swallowed per card.
            for (TextView tv : cellTexts) {
                try {
                    int intValue = Integer.parseInt(tv.getText().toString());
                    boolean isEven = (intValue % 2 == 0);
                    if (isOddRound()) {
                        if (isEven) {
                            highlightCell(tv);
                        }
                    } else {
                        if (!isEven) {
                            highlightCell(tv);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable throwable2) {
            Logger.logException(throwable2, "Exception animating Wrong in Level126Fragment");
        }
    }
}
