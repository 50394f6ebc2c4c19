/*
 * Runs a seven-round level in which the player must tap the one grid cell showing a target
 * character among cells showing a look-alike decoy, before a tick-based countdown runs out.
 * startRound calls setupRound to advance the round and set its intro texts, time limit and cell
 * opacity, then hands them to the callback; nextRound fills the cells, hides the target at a
 * random index and starts the countdown. onClick judges each tap: a correct one stores the elapsed
 * ticks in roundScores and moves on, while a wrong tap or a timeout runs animateWrongTap, and the
 * next tap then shows the failure screen. The flags roundLocked, inputEnabled, roundEnded and
 * failurePending, shared by the UI thread and the timer thread, decide which taps and timer
 * expiries are acted on. After round seven, calculateStars compares the summed ticks with the
 * summed limits.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.gridlayout.widget.GridLayout;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FindNumberFragment extends BaseLevelFragment implements View.OnClickListener {

    private Timer countdownTimer;
    private ArrayList<ViewGroup> cards;
    private HashMap<Integer, String> decoyValues;
    private boolean timedOut;
    private float dimAlpha=0f;
    private ArrayList<TextView> cellTexts;
    private HashMap<Integer, String> targetValues;
    private int selectedIndex;
    private boolean inputEnabled;
    private boolean failurePending = false;
    private boolean roundLocked = false;
    private ImageView handImageView;
    /**
     * Round limits are counted in ticks rather than milliseconds; with a 100 ms tickInterval, for
     * example, round one allows 10000 / 100 = 100 ticks and later rounds allow 140.
     */
    private final int roundOneTime = 10 * 1000 / tickInterval;
    /**
     * The 10.5 seconds is computed in double arithmetic and then truncated, because an int
     * expression cannot hold the half second.
     */
    private final int roundTwoTime = (int) (10.5 * 1000 / tickInterval);
    private final int roundThreeTime = (int) (10.5 * 1000 / tickInterval);
    private final int laterRoundTime = 14 * 1000 / tickInterval;


    private void initViews() {
        handImageView = (ImageView) rootView.findViewById(R.id.hand_imageView);

        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        totalRounds = 7;
        delay = 10 * 1000;
        // Each child of this grid must be a ViewGroup whose first child is the TextView that shows
        // the cell's character.
        ViewGroup gridLayout = (GridLayout) rootView.findViewById(R.id.linearLayout1);
        cellTexts = new ArrayList<>(5 * 14);
        cards = new ArrayList<>(5 * 14);

        // Card text size in sp, truncated to a whole number
        float originalSize = getResources().getDimension(R.dimen.level15_card_text_size)
                / getResources().getDisplayMetrics().density;
        // For example, a 31.5 px dimension at density 2 gives 15.75 sp, which is set as 15 sp.
        float perfectSize = (int) originalSize;

        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) gridLayout.getChildAt(i);
            child.setOnClickListener(this);
            TextView textView = (TextView) child.getChildAt(0);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, perfectSize);
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);

            cellTexts.add(textView);
            cards.add(child);
        }

        // Both maps are keyed by round number 1–7; a round with no entry yields null, so the
        // target and decoy text would be null.
        targetValues = new HashMap<>(7, 1f);
        decoyValues = new HashMap<>(7, 1f);

        targetValues.put(1, "2");
        decoyValues.put(1, "5");
        targetValues.put(2, "1");
        decoyValues.put(2, "7");
        targetValues.put(3, "3");
        decoyValues.put(3, "8");
        targetValues.put(4, "8");
        decoyValues.put(4, "3");
        targetValues.put(5, "5");
        decoyValues.put(5, "2");
        targetValues.put(6, "8");
        decoyValues.put(6, "B");
        targetValues.put(7, "O");
        decoyValues.put(7, "Q");

        random = new Random();
        // Taps on the background also reach onClick; during play they are ignored, but after a
        // failure they open the failure screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }



    private void onRoundSolved() {
        // Undoes the green highlight that onClick gave the target cell before it judged the tap.
        cellTexts.get(selectedIndex).setTextColor(AppUtils.ColorUtils.textColorPrimary);

        if (currentRound == totalRounds) {
            // 🎯 All rounds completed → show result screen
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);

        } else {
            // ➜ Move to next round
            roundLocked = false;
            // startRound calls setupRound, which locks input again until nextRound has refilled
            // the grid.
            startRound();
        }
    }



    private void setupRound() {
        // roundLocked stays true until nextRound has filled the cells and started the timer, so
        // taps during the intro are ignored.
        currentRound++;
        roundLocked = true;
        inputEnabled = true;

        String target = targetValues.get(currentRound);
        String decoy = decoyValues.get(currentRound);

        // Each round sets a longer or equal time limit and a lower cell alpha, from 0.5 in round
        // one down to 0.2 in round seven, so the characters grow fainter as the level goes on.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = String.format(
                    getString(R.string.level1_find_and_tap_the_number_format),
                    target
            );
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneTime;
            dimAlpha = 0.5f;

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(
                    getString(R.string.level1_now_find_and_tap_the_number_format),
                    target
            );
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoTime;
            dimAlpha = 0.45f;

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(
                    getString(R.string.level1_now_find_and_tap_the_number_format),
                    target
            );
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeTime;
            dimAlpha = 0.40f;

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(
                    getString(R.string.level1_now_find_and_tap_the_number_format),
                    target
            );
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = laterRoundTime;
            dimAlpha = 0.35f;

        } else if (currentRound == 5) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(
                    getString(R.string.level1_now_find_and_tap_the_number_format),
                    target
            );
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = laterRoundTime;
            dimAlpha = 0.30f;

        } else if (currentRound == 6) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(
                    getString(R.string.level1_now_find_and_tap_the_number_format),
                    target
            );
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = laterRoundTime;
            dimAlpha = 0.25f;

        } else if (currentRound == 7) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(
                    getString(R.string.level1_now_find_and_tap_the_number_format),
                    target
            );
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = laterRoundTime;
            dimAlpha = 0.20f;
        }

        roundText = getRoundText();
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Clears any failure left from an earlier attempt, so a tap during this round's intro does
        // not open the failure screen.
        failurePending = false;
        handImageView.setVisibility(View.INVISIBLE);
    }



    private void restoreSelectedCell() {
        try {
            TextView textView = cellTexts.get(selectedIndex);
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            // Stops the rotation that animateWrongTap starts on the target cell, so it does not
            // carry over to the next round.
            textView.clearAnimation();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }


    private void setCellsVisibility(int visibility) {
        for (TextView cellText : cellTexts) {
            cellText.setVisibility(visibility);
        }
    }




    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");
            // timedOut is reset after it is read, so the next failure shows the wrong-tap message
            // unless another timeout sets it again.
            if (timedOut) {
                ruleText = getString(R.string.level1_time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            this.roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level1Fragment setFailedScreen");
        }
    }



    /**
     * Cancelling the previous Timer first keeps only one countdown running, so ticks are not
     * counted twice after a resume.
     */
    private void startCountdown(final int startElapsed) {
        elapsedTicks = startElapsed;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // The task runs on the Timer thread, first with no delay and then every tickInterval ms;
        // each run adds one tick, so after n runs elapsedTicks equals startElapsed plus n.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a tap may have ended or
                                // locked the round after the timer thread saw the limit; without
                                // this a correct tap could still be turned into a timeout.
                                if (!roundEnded && !roundLocked) {
                                    timedOut = true;
                                    animateWrongTap();
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes the countdown on a new Timer from the saved tick count. It is skipped once a
        // failure is waiting to be shown or no round is being played, so a finished round is not
        // timed again.
        if (countdownTimer != null && !failurePending && !roundEnded && !roundLocked) {
            startCountdown(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // The sum of all seven round limits, against which the total time taken is measured.
        int timeTaken = roundOneTime + roundTwoTime + roundThreeTime + laterRoundTime + laterRoundTime + laterRoundTime + laterRoundTime;

        // The unboxing requires an entry in roundScores for each of rounds 1–7.
        int time = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5) + roundScores.get(6) + roundScores.get(7));
        starCount = 1;
        // Stars go by the fraction of the total limit used: under 30% gives five, under 45% four,
        // under 65% three, under 90% two, and otherwise one; with a total of 1000 ticks, 250 gives
        // five stars and 500 gives three.
        if (time < timeTaken * 0.3) {
            starCount = 5;
        } else if (time < timeTaken * 0.45) {
            starCount = 4;
        } else if (time < timeTaken * 0.65) {
            starCount = 3;
        } else if (time < timeTaken * 0.9) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (isPaused) {
            return null;
        }
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound increments currentRound, so stepping back one here replays the same
                // round, while zero starts again from round one.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared before the round starts so onClick handles taps as play instead of as a
            // request for the failure screen.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showFirstScreen(headerText, ruleText, tapToContinueText, roundText, -1, null, currentRound);
    }

    @Override
    public void nextRound() {
        // Must run before selectedIndex is replaced, so the highlight and rotation on the previous
        // target cell are removed.
        restoreSelectedCell();

        String correctValue = targetValues.get(currentRound);
        String otherValue = decoyValues.get(currentRound);
        // Picks one of 69 cells, indices 0 to 68, so the grid must have at least 69 children.
        selectedIndex = randomBetween(0, 68);

        for (TextView textView : cellTexts) {
            textView.setText(otherValue);
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            textView.setAlpha(dimAlpha);
        }

        // Every cell first gets the decoy, then this one cell is overwritten, so exactly one cell
        // holds the target text.
        cellTexts.get(selectedIndex).setText(correctValue);
        setCellsVisibility(View.VISIBLE);

        startCountdown(0);
        // Unlocked only after the cells are filled and the timer started, so a tap cannot be
        // judged against the previous round's values.
        roundLocked = false;
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }
            if (currentRound == 1) {
                // Records 35% of the round's limit as if the player had answered that fast; with a
                // 100-tick limit that is 35 ticks. If every round is passed this way, the total
                // lands just under 35% of the summed limits, which gives four stars.
                roundScores.put(1, (int) (roundOneTime * 0.35));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (roundTwoTime * 0.35));
            }else if (currentRound == 3) {
                roundScores.put(3, (int) (roundThreeTime * 0.35));
            }else if (currentRound == 4) {
                roundScores.put(4, (int) (laterRoundTime * 0.35));
            }else if (currentRound == 5) {
                roundScores.put(5, (int) (laterRoundTime * 0.35));
            }else if (currentRound == 6) {
                roundScores.put(6, (int) (laterRoundTime * 0.35));
            }else if (currentRound == 7) {
                roundScores.put(7, (int) (laterRoundTime * 0.35));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease() {
        releaseViews();
        this.callback = null;
        // Makes a running countdown task cancel itself on its next tick.
        roundEnded = true;
        this.wrongView = null;
        if (cellTexts != null) {
            cellTexts.clear();
            cellTexts = null;
        }
        if (targetValues != null) {
            targetValues.clear();
            targetValues = null;
        }
        if (decoyValues != null) {
            decoyValues.clear();
            decoyValues = null;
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
        // Every tap first cancels whatever UiHandler has queued.
        UiHandler.cancelAll();
        if (roundEnded) {
            // A tap after a failure opens the failure screen only once the animation has set
            // failurePending, and clearing the flag keeps a second tap from opening it again.
            if (failurePending) {
                failurePending = false;
                showFailedScreen();
            }
        } else {
            if (view.getId() == R.id.relativeLayout) {
                return;
            }
            // stop input before next round starts
            if (!inputEnabled || roundLocked) {
                return;
            }

            // The target cell is shown green before the tap is judged, so after a wrong tap the
            // player sees where the target was.
            cellTexts.get(selectedIndex).setTextColor(AppUtils.ColorUtils.greenBg);
            if (view instanceof CardView) {
                ViewGroup viewGroup = (ViewGroup) view;
                TextView textView = (TextView) viewGroup.getChildAt(0);
                // A tap counts as correct when the cell's text equals the round's target, which
                // after nextRound only the cell at selectedIndex holds.
                if (targetValues.get(currentRound).equals(textView.getText().toString())) {
                    roundLocked = true;
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    // The round's score is the number of ticks used, so a lower score means a
                    // faster answer.
                    roundScores.put(currentRound, elapsedTicks);
                    onRoundSolved();
                } else {
                    roundLocked = true;
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    textView.setTextColor(AppUtils.ColorUtils.redBg);
                    // Ending the round stops the countdown task and sends later taps to the
                    // failure branch.
                    roundEnded = true;
                    inputEnabled = false;
                    animateWrongTap();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its state are built only once and reused if the view is created again; the
        // progress reset and argument handling below run on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 235;
            totalRounds = 7;

            rootView = inflater.inflate(
                    R.layout.fragment_level235,
                    container,
                    false
            );

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    public void animateWrongTap() {
        try {
            if (!isAdded()) return;
            inputEnabled = false;
            // Setting roundEnded makes the timer task cancel itself and keeps onClick from judging
            // any further taps.
            roundEnded = true;

            showWithBounce(
                    null,
                    new AnimationHelper.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            try {
                                if (!isAdded()) return;

                                // Unlocking here lets onPauseBlocked see the round as unlocked,
                                // but failurePending still keeps it from restarting the countdown.
                                roundLocked = false;

                                if (getActivity() == null) {
                                    failurePending = false;
                                } else {
                                    // The failure screen can only be opened by a tap once this
                                    // flag is set, that is, after the bounce animation has ended.
                                    failurePending = true;
                                }

                            } catch (Throwable e) {
                                Logger.logException(e, "Exception in onAnimationEnd");
                            }
                        }
                    }
            );

            cellTexts.get(selectedIndex).setTextColor(AppUtils.ColorUtils.greenBg);
            cellTexts.get(selectedIndex).startAnimation(createRotateAnimation());

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }


    public int randomBetween(int fromValue, int toValue) {
        // Both ends are inclusive: for 0 to 68 the range holds 69 values, and nextInt(69) plus 0
        // gives 0 through 68.
        int maxValue = (toValue - fromValue) + 1;
        return this.random.nextInt(maxValue) + fromValue;
    }
}
