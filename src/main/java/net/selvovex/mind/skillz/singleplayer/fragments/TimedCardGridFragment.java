/*
 * Runs a four-round timed search level on a 7 by 4 grid of cards. In each round one card's glyph
 * is drawn clearly larger or smaller than all the others, and the player must tap it before the
 * countdown runs out. startRound sets the round texts and time limit and passes them to the
 * callback. nextRound resizes the glyphs and starts a Timer that counts ticks on a background
 * thread, and onClick ends the round. A correct tap stores the elapsed ticks in roundScores; a
 * wrong tap or a timeout marks the target, shows the wrong view and waits for one more tap before
 * the failure screen. The flags roundEnded, inputEnabled, tapLocked and awaitingContinue are
 * shared by the timer, the animation callbacks and the taps, and they decide which of these paths
 * may run.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class TimedCardGridFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Cleared when a wrong answer starts, so card taps are ignored until prepareNextRound sets it
     * again.
     */
    private boolean inputEnabled;
    private Timer countdownTimer;
    private ArrayList<TextView> cellLabels;
    private ArrayList<CardView> cardViews;
    private ObjectAnimator selectionAnimator;
    /**
     * Index into cellLabels (row * 4 + column) of the target card for the current round, redrawn
     * at random in nextRound.
     */
    private int selectedIndex;
    /**
     * Set only by the timer's UI-thread callback, so showFailedScreen can show the time-up text
     * instead of the wrong-tap text.
     */
    private boolean timeExpired;
    /**
     * Glyph size in sp that sets the target's full size; every other size is a percentage of it.
     */
    private float baseTextSize;
    private TextView tapToContinueTextView;
    /**
     * True only after the wrong-answer animation finishes, so the next tap on any card or the
     * background opens the failure screen.
     */
    private boolean awaitingContinue = false;
    /**
     * Blocks card taps while the round message is shown and right after a tap, so one round can't
     * take two answers.
     */
    private boolean tapLocked = false;

    // Round durations, expressed in timer ticks
    private final int round1Duration = 12000 / tickInterval;
    private final int round2Duration = 11500 / tickInterval;
    private final int round3Duration = 12500 / tickInterval;
    private final int round4Duration = 11000 / tickInterval;

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (countdownTimer != null)
            countdownTimer.cancel();
        wrongView = null;
        if (cellLabels != null) {
            cellLabels.clear();
            cellLabels = null;
        }
        try {
            if (selectionAnimator != null) {
                selectionAnimator.cancel();
                selectionAnimator = null;
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onLevelStop() {
        // Stopping the level must also stop the countdown, or ticks would keep counting toward a
        // timeout while the level is not running.
        super.onLevelStop();
        if (countdownTimer != null)
            countdownTimer.cancel();
    }

    private void startCountdown(final int startTicks) {
        // Ticks count up from startTicks toward maxTime, and the progress bar uses the same scale,
        // so it fills as time runs out.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);

        // Only one Timer may run; a leftover one would keep adding ticks and could fire a second
        // timeout.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // With zero initial delay the first tick runs at once, so elapsedTicks is already 1 before
        // a full interval has passed.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; a tap or a stop may have ended the round since the
                // last tick, and the task then removes itself.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // For example, with maxTime 120 the run that raises elapsedTicks to 120 cancels
                // the task and reports the timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // The wrong-answer views must be changed on the UI thread, so the timeout
                        // is posted there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because a tap handled on the UI thread can end the
                                // round between the post and this run.
                                if (!roundEnded) {
                                    timeExpired = true;
                                    showWrongAnswer();
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Shared by the timeout and wrong-tap paths: it reveals the target with a green card and a
     * rotation, then bounces in the wrong view.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded())
                return;
            inputEnabled = false;
            roundEnded = true;
            // The wrong view sits in the same layout as the grid and must be drawn above the
            // cards.
            wrongView.bringToFront();
            ((CardView) cellLabels.get(selectedIndex).getParent()).setCardBackgroundColor(ColorUtils.greenBg);
            cellLabels.get(selectedIndex).startAnimation(BaseLevelFragment.createRotateAnimation());
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;

                        // Unlocking here lets the tap that follows the animation reach onClick's
                        // continue branch.
                        tapLocked = false;
                        postTapToContinue(0);

                        if (getActivity() == null) {
                            awaitingContinue = false;
                            return;
                        }

                        // Set only while the fragment still has an activity, so a detached
                        // fragment never waits for a continue tap.
                        awaitingContinue = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void setupViews() {
        // The size in pixels is divided by density and truncated to whole dp, then scaled by 1.5;
        // for example, 40 px at density 2.0 gives 20, so the base size is 30 sp.
        baseTextSize = (((int) (getResources().getDimension(R.dimen.level35_card_text_size)
                / getResources().getDisplayMetrics().density)) * 1.5f);

        // Keys are round numbers 1 to 4, which calculateStars reads back.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        totalRounds = 4;
        // Passed to callback.showMessage as the delay for each round's message screen.
        delay = 10000;
        int rowCount = 7;
        int columnCount = 4;
        final LinearLayout mainContainer = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        // Both lists are filled in the same order, row by row, so index i in each refers to the
        // same card.
        cellLabels = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);
        final int cellColor = ColorUtils.white;
        int layoutMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        final Activity activity = getActivity();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);

            for (int j = 0; j < columnCount; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10f);
                cardView.setCardBackgroundColor(cellColor);
                TextView buttonView = new TextView(activity);
                buttonView.setText("\u25FE");
                buttonView.setTypeface(AppPreferences.font);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin);
                layoutParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(layoutParams);
                buttonView.setTextColor(ColorUtils.colorAccent);
                buttonView.setGravity(Gravity.CENTER);
                buttonView.setIncludeFontPadding(false);
                cardView.addView(buttonView);
                // Each card holds exactly one TextView; onClick finds the label with getChildAt(0)
                // and showWrongAnswer reaches the card through getParent.
                cardView.setOnClickListener(this);
                cellLabels.add(buttonView);
                rowLayout.addView(cardView);
                cardViews.add(cardView);
            }
            mainContainer.addView(rowLayout);
        }
        random = new Random();

        // The background also gets this listener so a tap outside the grid can dismiss the wrong
        // answer; onClick ignores it as an answer.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Moves to the next round number and picks its texts and time limit; a round number above 4
     * keeps the previous values.
     */
    private void prepareNextRound() {
        currentRound++;
        wrongView.setVisibility(View.INVISIBLE);
        // Taps stay locked while the round screen is shown. nextRound unlocks them after the grid
        // is ready.
        tapLocked = true;
        inputEnabled = true;
        // Odd rounds use rule 1 (find the largest), and even rounds use rule 2 (find the
        // smallest), matching the size patterns in nextRound.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level276_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level276_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level276_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level276_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Duration;
        }
        // Built after currentRound is incremented, so it shows the round that is about to start.
        roundText = getRoundText();
        tapToContinueTextView.setText("");
        awaitingContinue = false;
    }

    /**
     * Called after a correct tap; the label was turned green in onClick and is reset before the
     * next round or the success screen.
     */
    private void advanceRound() {
        cellLabels.get(selectedIndex).setTextColor(ColorUtils.textColorPrimary);
        // The last round turns the scores into stars and ends the level, so every round key must
        // already be in roundScores.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            tapLocked = false;
            startRound();
        }
    }

    /**
     * Returns the target label to its normal color and zero rotation by running a zero-duration
     * animator to 0 and then cancelling it.
     */
    private void restoreSelectedAnimation() {
        if (selectionAnimator != null) {
            try {
                TextView selectedText = cellLabels.get(selectedIndex);
                selectedText.setTextColor(ColorUtils.textColorPrimary);
                selectionAnimator.cancel();
                selectionAnimator = ObjectAnimator.ofFloat(selectedText, "rotation", 0f);
                selectionAnimator.setDuration(0);
                selectionAnimator.start();
                selectionAnimator.cancel();
            } catch (Throwable e) {
                Logger.logException(e, "Exception in restoreSelectedAnimation:");
            }
        }
    }

    /**
     * Also resets every card to white, clearing the green and red marks left by a previous wrong
     * answer.
     */
    private void setCellVisibility(int visibility) {
        for (TextView cellView : cellLabels) {
            cellView.setVisibility(visibility);
            ((CardView) cellView.getParent()).setCardBackgroundColor(ColorUtils.white);
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;
            tapToContinueTextView.setText("");

            // The flag is cleared here so a later wrong tap is not reported as a timeout.
            if (timeExpired) {
                ruleText = getString(R.string.time_is_up);
                timeExpired = false;
            } else {
                ruleText = getString(R.string.level62_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level35Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    // Fewer total ticks used across all rounds gives more stars
    @Override
    public void calculateStars() {
        // For example, at 470 maximum ticks a total below 258.5 gives 5 stars, below 305.5 gives
        // 4, below 352.5 gives 3, below 423 gives 2, and otherwise 1.
        int maximumTicks = round1Duration + round2Duration + round3Duration + round4Duration;
        // Unboxes the four stored Integers, so a round with no stored score throws here.
        int totalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (totalTime < maximumTicks * 0.55)
            starCount = 5;
        else if (totalTime < maximumTicks * 0.65)
            starCount = 4;
        else if (totalTime < maximumTicks * 0.75)
            starCount = 3;
        else if (totalTime < maximumTicks * 0.9)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        restoreSelectedAnimation();
        // Both ends are inclusive, so with 28 cards this yields 0..27. Decoy indexes below use the
        // same range.
        selectedIndex = randomInRange(0, cellLabels.size() - 1);
        if (currentRound == 1) {
            // Round 1: other glyphs are 65 to 88 percent, two decoys are 89 and 90 percent, and
            // the target is the largest at 100 percent.
            applyCellStyles(65, 88);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.9f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.89f);
            // The target is sized last, so a decoy index that lands on it is overwritten and the
            // target stays unique.
            cellLabels.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
        } else if (currentRound == 2) {
            applyCellStyles(62, 90);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.59f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.6f);
            // Round 2 reverses the pattern: others are 62 to 90 percent, decoys 59 and 60, and the
            // target is smallest at 50 percent.
            cellLabels.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.5f);
        } else if (currentRound == 3) {
            applyCellStyles(75, 91);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.91f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.9f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.91f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.9f);
            cellLabels.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
        } else {
            applyCellStyles(57, 85);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.59f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.6f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.6f);
            cellLabels.get(randomInRange(0, cellLabels.size() - 1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.59f);
            cellLabels.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * 0.5f);
        }

        // The grid is shown and cleared before the round is opened and the countdown started, so
        // no tap can land on stale colors.
        setCellVisibility(View.VISIBLE);
        roundEnded = false;
        startCountdown(0);
        tapLocked = false;
    }

    /**
     * Gives every glyph an independent random size and resets its color; for example, 65 percent
     * of a 30 sp base is 19.5 sp.
     */
    private void applyCellStyles(int minPercent, int maxPercent) {
        for (TextView cellView : cellLabels) {
            float randomCellSize = randomInRange(minPercent, maxPercent);
            float newSizePercent = randomCellSize / 100f;
            cellView.setTextColor(ColorUtils.textColorPrimary);
            cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSizePercent * baseTextSize);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (round1Duration * 0.56));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (round2Duration * 0.56));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (round3Duration * 0.56));
                else if (currentRound == 4)
                    roundScores.put(4, (int) (round4Duration * 0.56));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onClick(View v) {
        // After a round has ended, taps are used only to dismiss a waiting wrong answer; clearing
        // the flag first keeps a double tap from opening two failure screens.
        if (roundEnded) {
            if (awaitingContinue) {
                awaitingContinue = false;
                showFailedScreen();
            }
        } else if (v.getId() != R.id.relativeLayout && inputEnabled && !tapLocked) {
            tapLocked = true;
            // The timer is stopped before the answer is judged, so elapsedTicks is the final score
            // and no timeout can follow.
            countdownTimer.cancel();
            roundEnded = true;
            TextView selectedText = cellLabels.get(selectedIndex);
            selectedText.setTextColor(ColorUtils.greenBg);
            if (v instanceof CardView) {
                ViewGroup viewGroup = (ViewGroup) v;
                TextView textView = (TextView) viewGroup.getChildAt(0);
                // Compared by identity: the tapped card's own label must be the target label.
                if (selectedText == textView) {
                    roundScores.put(currentRound, elapsedTicks);
                    advanceRound();
                    return;
                }
                ((CardView) v).setCardBackgroundColor(ColorUtils.redBg);
            }
            // A wrong card is turned red above; the target is then revealed by showWrongAnswer.
            inputEnabled = false;
            showWrongAnswer();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The grid is built once and the root view is kept, so a recreated view reuses the same
        // cards, scores and round state.
        if (rootView == null) {
            initScores();
            levelNumber = 335;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level153, container, false);
            setupViews();
        }


        // The progress bar is reset on every view creation, including when the existing root view
        // is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Both ends are inclusive, for example (65, 88) calls nextInt(24) and yields 65 to 88; max
     * below min gives nextInt a bound of zero or less, which throws.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }



}
