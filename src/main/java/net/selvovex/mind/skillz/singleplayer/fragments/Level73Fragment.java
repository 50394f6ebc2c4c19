/*
 * Runs a six-round timed puzzle where the player rebuilds a valid equation from shuffled number
 * and operator cards. startRound prepares the round's tokens and shows the intro message, then
 * nextRound lays out the cards and starts a Timer that counts ticks toward the round's limit. Each
 * tap moves a top-row card into the first blank bottom slot. Once every card has moved, the bottom
 * row is evaluated, and equal sides record the tick count and advance the round. If the timer runs
 * out first, the wrong animation reveals one valid answer and a later tap shows the failure
 * screen; roundEnded, canFail and timeUp gate these paths.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.StringUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level73Fragment extends BaseLevelFragment implements View.OnClickListener, Level73TextView.ChangedListener {
    /**
     * Per-round limits in ticks, not milliseconds: each is a millisecond budget divided by
     * tickInterval with integer division, so any remainder is dropped.
     */
    private final int roundTimeLimit1;
    private final int roundTimeLimit2;
    private final int roundTimeLimit3;
    private final int roundTimeLimit4;
    private final int roundTimeLimit5;
    private final int roundTimeLimit6;

    private TextView ruleTextView;
    private TextView correctAnswer;
    private TextView roundTextView;

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    /**
     * One valid arrangement for the current round, shown to the player only after time runs out.
     */
    private String correctString;

    private Timer roundTimer;
    /**
     * Becomes true only when the wrong animation finishes with an activity present; until then,
     * taps after the round ends do nothing.
     */
    private boolean canFail;
    /**
     * Set only by timer expiry and cleared at each round setup; it makes the failure screen say
     * time is up instead of the round-specific message.
     */
    private boolean timeUp;

    /**
     * Canceled and cleared at every round setup so no animator carries over into a new round.
     */
    private List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
    /**
     * Tokens for the current round: cleared in setUpNextRound, filled there, then shuffled in
     * place by populateCards.
     */
    private final List<String> equationParts = new ArrayList<String>();

    public Level73Fragment() {
        roundTimeLimit1 = 18000 / tickInterval;
        roundTimeLimit2 = 27000 / tickInterval;
        roundTimeLimit3 = 30000 / tickInterval;
        roundTimeLimit4 = 35000 / tickInterval;
        roundTimeLimit5 = 38000 / tickInterval;
        roundTimeLimit6 = 40000 / tickInterval;
    }

    /**
     * Inclusive on both ends: (40, 80) calls nextInt(41) and adds 40, giving 40..80. The upper
     * bound must not be below the lower, or nextInt rejects the non-positive bound.
     */
    private int randomInRange(int lowerBound, int upperBound) {
        return random.nextInt(upperBound - lowerBound + 1) + lowerBound;
    }

    /**
     * Redraws recursively until the value matches none of the excluded numbers, so the range must
     * hold at least one value that is not excluded. For example, (3, 6, 4) keeps drawing until it
     * gets 3, 5 or 6.
     */
    private int randomInRangeExcluding(int lowerBound, int upperBound, int... exclude) {
        int result = randomInRange(lowerBound, upperBound);
        for (int number : exclude) {
            if (result == number) {
                return randomInRangeExcluding(lowerBound, upperBound, exclude);
            }
        }
        return result;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level counts as a failure and goes straight to the failed screen.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across calls, so views are inflated and bound once, but the
        // progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 73;
            totalRounds = 6;
            rootView = inflater.inflate(R.layout.fragment_level73, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void showFailureScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            // Stops the tick task before the failure screen appears, so the progress bar no longer
            // updates behind it.
            roundTimer.cancel();
            headerText = getString(R.string.you_failed_upper);

            // Time-up takes priority; otherwise rounds 2 and 4 use the number message and all
            // other rounds use the word message.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
            } else if (currentRound == 2 || currentRound == 4) {
                ruleText = getString(R.string.level53_failed_number);
            } else {
                ruleText = getString(R.string.level53_failed_word);
            }
            tapToContinueText = "";
            callback.showFailed(headerText,
                    ruleText, tapToContinueText, getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "setFailedScreen Level74Fragment");
        }
    }

    @Override
    public void calculateStars() {
        // Compares the summed recorded ticks of all six rounds to the summed limits. Below 56%
        // gives 5 stars, below 68% gives 4, below 70% gives 3, below 85% gives 2, and anything
        // else gives 1. For example, with a total limit of 1000 ticks, a total of 600 ticks fails
        // the 560 check but passes 680, so the result is 4 stars.
        double totalLimit = (roundTimeLimit1 + roundTimeLimit2 + roundTimeLimit3 + roundTimeLimit4 + roundTimeLimit5 + roundTimeLimit6);
        double totalTicks = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5) + roundScores.get(6) + 0.0);
        starCount = 1;
        if (totalTicks < totalLimit * 0.56) {
            starCount = 5;
        } else if (totalTicks < totalLimit * 0.68) {
            starCount = 4;
        } else if (totalTicks < totalLimit * 0.7) {
            starCount = 3;
        } else if (totalTicks < totalLimit * 0.85) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // The hint about speed is only returned when the player got fewer than five stars.
        return starCount < 5 ? getBeFasterMessage() : null;
    }

    private void bindViews() {
        roundTextView = (TextView) rootView.findViewById(R.id.viewRound);
        roundTextView.setTypeface(AppPreferences.font);
        correctAnswer = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        correctAnswer.setTypeface(AppPreferences.font);
        ruleTextView = (TextView) rootView.findViewById(R.id.rule_textView);
        ruleTextView.setTypeface(AppPreferences.font);
        topLayout = (LinearLayout) rootView.findViewById(R.id.top_layout);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);

        // The random source is created here, so round setup relies on onCreateView having bound
        // the views first.
        random = new Random();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        TextViewUtils.applyAppTypeface(tapToContinueView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Taps outside the cards reach onClick, which only acts after the round has failed.
        rootView.setOnClickListener(this);
    }

    private void setUpNextRound() {
        try {
            // restartRound sets currentRound one below the wanted round before calling startRound,
            // so this increment lands on it.
            currentRound++;
            timeUp = false;
            canFail = false;
            tapToContinueView.setVisibility(View.GONE);

            correctAnswer.setText("");
            equationParts.clear();
            ruleText = getString(R.string.level73_rule);
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = roundTimeLimit1;

                // Round 1: a is 40..80, b is 25..a-1, and c = a - b is at least 1. For example,
                // a=50 and b=30 give c=20 and the answer "30 + 20 = 50".
                int a = randomInRange(40, 80);
                int b = randomInRange(25, a - 1);
                int c = a - b;

                equationParts.add(String.valueOf(a));
                equationParts.add(String.valueOf(b));
                equationParts.add(String.valueOf(c));
                equationParts.add("=");
                equationParts.add("+");

                correctString = b + " + " + c + " = " + a;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTimeLimit2;

                // Round 2: b may exceed a by up to 10, and c is at least 12, so d = a - b + c is
                // at least 2. For example, a=60, b=65 and c=20 give d=15, for "60 - 65 + 20 = 15".
                int a = randomInRange(52, 69);
                int b = randomInRange(40, a + 10);
                int c = randomInRange(12, 40);
                int d = a - b + c;

                equationParts.add(String.valueOf(d));
                equationParts.add(String.valueOf(a));
                equationParts.add(String.valueOf(b));
                equationParts.add(String.valueOf(c));
                equationParts.add("=");
                equationParts.add("-");
                equationParts.add("+");

                correctString = a + " - " + b + " + " + c + " = " + d;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTimeLimit3;

                // Round 3: a and b are distinct values in 3..6, and c is 2..8, so d = a*b - c is
                // at least 4. For example, a=4, b=5 and c=3 give d=17, for "4 × 5 - 3 = 17".
                int a = randomInRange(3, 6);
                int b = randomInRangeExcluding(3, 6, a);
                int c = randomInRange(2, 8);
                int d = a * b - c;

                equationParts.add(String.valueOf(d));
                equationParts.add(String.valueOf(a));
                equationParts.add(String.valueOf(b));
                equationParts.add(String.valueOf(c));
                equationParts.add("=");
                equationParts.add("-");
                equationParts.add("×");

                correctString = a + " × " + b + " - " + c + " = " + d;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTimeLimit4;
                // Round 4 uses a fixed token set whose intended answer relies on the division
                // branch of checkForFinish.
                equationParts.add(String.valueOf(15));
                equationParts.add(String.valueOf(3));
                equationParts.add(String.valueOf(30));
                equationParts.add(String.valueOf(5));
                equationParts.add("=");
                equationParts.add("+");
                equationParts.add("÷");
                correctString = "30" + " ÷ " + "3" + " + " + "5" + " = " + "15";
            } else if (currentRound == 5) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTimeLimit5;

                // Round 5 puts terms on both sides: a and b are distinct in 5..10, c differs from
                // both, and d = a + b - c is at least 1. For example, a=6, b=8 and c=3 give d=11,
                // for "8 + 6 = 3 + 11".
                int a = randomInRange(5, 10);
                int b = randomInRangeExcluding(5, 10, a);
                int c = randomInRangeExcluding(2, 10, a, b);
                int d = a + b - c;

                equationParts.add(String.valueOf(d));
                equationParts.add(String.valueOf(a));
                equationParts.add(String.valueOf(b));
                equationParts.add(String.valueOf(c));
                equationParts.add("=");
                equationParts.add("+");
                equationParts.add("+");

                correctString = b + " + " + a + " = " + c + " + " + d;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTimeLimit6;
                // Round 6: d = a + b + c, and the answer subtracts c on the right. For example,
                // a=12, b=20 and c=15 give d=47, for "20 + 12 = 47 - 15".
                int a = randomInRange(10, 40);
                int b = randomInRangeExcluding(10, 40, a);
                int c = randomInRangeExcluding(10, 30, a, b);
                int d = a + b + c;

                equationParts.add(String.valueOf(d));
                equationParts.add(String.valueOf(a));
                equationParts.add(String.valueOf(b));
                equationParts.add(String.valueOf(c));
                equationParts.add("=");
                equationParts.add("-");
                equationParts.add("+");

                correctString = b + " + " + a + " = " + d + " - " + c;
            }
            roundText = getRoundText();
            roundTextView.setText(roundText);
            // Stops any animators left from the previous round before the new cards appear.
            for (ValueAnimator animator : animators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
            animators.clear();
            canFail = false;
        } catch (Throwable t) {
            Logger.logException(t, "nextRules Level73");
        }
    }

    /**
     * After the round has ended, a tap only opens the failure screen once canFail is set.
     * Otherwise, an unmoved card animates to the first blank slot, and the completion check runs
     * 200 ms later instead of right away.
     */
    public void onCardTapped(Level73TextView text) {
        if (roundEnded) {
            if (canFail) {
                showFailureScreen();
            }
            return;
        }

        // A card that has already moved has an offset, so tapping it again does nothing.
        if (!text.hasOffset()) {
            text.animateTo(findEmptyCard());
            text.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkForFinish();
                    } catch (Throwable t) {
                        Logger.logException(t, "postDelayed Level73Fragment");
                    }
                }
            }, 200);
        }
    }

    private void checkForFinish() {
        try {
            // Leaves early while any top-row card is still unmoved, so the equation is evaluated
            // only when the bottom row is full.
            for (int index = 0; index < topLayout.getChildCount(); index++) {
                Level73TextView text = (Level73TextView) topLayout.getChildAt(index);

                if (!text.hasOffset()) {
                    return;
                }
            }

            // Evaluate both sides of the equation left to right; multiply and divide
            // replace the previous operand's contribution with the product or quotient.
            int type = Level73TextView.TYPE_PLUS;
            // For "4 × 5 - 3 = 17", 4 makes total1 4, then × with 5 gives temp 20 and adds 20-4 to
            // make total1 20. Next, - with 3 makes it 17, and after = the 17 is added to total2.
            // Both sides equal 17. Division uses integer division, so 30 ÷ 3 replaces the 30 with
            // 10.
            int total1 = 0;
            int total2 = 0;
            boolean right = false;
            int previousNumber = 0;
            for (int index = 0; index < bottomLayout.getChildCount(); index++) {
                Level73TextView text = (Level73TextView) bottomLayout.getChildAt(index);
                if (text.isDigit()) {
                    if (type == Level73TextView.TYPE_PLUS) {
                        if (!right) {
                            total1 += text.getNumber();
                        } else {
                            total2 += text.getNumber();
                        }
                    } else if (type == Level73TextView.TYPE_MINUS) {
                        if (!right) {
                            total1 -= text.getNumber();
                        } else {
                            total2 -= text.getNumber();
                        }
                    } else if (type == Level73TextView.TYPE_MULTIPLY) {
                        if (right) {
                            int temp = previousNumber * text.getNumber();
                            total2 += temp - previousNumber;
                        } else {
                            int temp = previousNumber * text.getNumber();
                            total1 += temp - previousNumber;
                        }
                    } else if (type == Level73TextView.TYPE_DIVIDE) {
                        if (right) {
                            int temp = previousNumber / text.getNumber();
                            total2 += temp - previousNumber;
                        } else {
                            int temp = previousNumber / text.getNumber();
                            total1 += temp - previousNumber;
                        }
                    }
                    // Keeps the raw value of the latest number card, so that a following × or ÷
                    // can undo its contribution and add the scaled one.
                    previousNumber = text.getNumber();
                } else if (text.isEquals()) {
                    type = Level73TextView.TYPE_PLUS;
                    right = true;
                } else {
                    // Any other card sets the operator applied to the next number card; the = card
                    // instead resets it to plus and switches to the right side.
                    type = text.getType();
                }
            }

            // Any arrangement with equal sides passes, not only correctString. The roundEnded
            // check keeps a late delayed check from recording the same round twice, and the score
            // saved is the tick count at completion.
            if (total1 == total2 && !roundEnded) {
                roundEnded = true;
                roundTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Moves on by preparing the next round and showing its intro message.
                    startRound();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "checkForFinish Level73", true);
        }
    }

    private void populateCards() {
        // Creates one card and one blank slot per token, so the bottom row always has exactly as
        // many slots as there are cards.
        topLayout.removeAllViews();
        bottomLayout.removeAllViews();
        Collections.shuffle(equationParts);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCardTapped((Level73TextView) view);
            }
        };

        int margin = getResources().getDimensionPixelSize(R.dimen.level73_card_view_margin);

        // A single LayoutParams instance is shared by every card and slot in both rows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = margin;
        params.leftMargin = margin;

        for (int i = 0; i < equationParts.size(); i++) {

            Level73TextView card = (Level73TextView) LayoutInflater.from(getActivity()).inflate(R.layout.level73_text_view, null, false);
            // Only top-row cards report changes, and each report makes onChanged re-mark the next
            // empty slot.
            card.setChangedListener(this);
            card.setText(equationParts.get(i));
            card.setLayoutParams(params);
            card.setClickable(true);
            card.setOnClickListener(listener);

            topLayout.addView(card);

            Level73TextView empty = (Level73TextView) LayoutInflater.from(getActivity()).inflate(R.layout.level73_text_view, null, false);
            empty.setText("");
            empty.setLayoutParams(params);
            empty.setClickable(true);
            // Blank slots start hidden, and only the first is marked as the next target.
            empty.setInvisible();

            bottomLayout.addView(empty);
            if (i == 0) empty.setIsNextView();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            // A tap on the root has no effect while a round is active or before the wrong
            // animation finishes.
            if (roundEnded) {
                if (canFail) {
                    showFailureScreen();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level74Fragment");
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // When trying again, the decrement offsets the increment in setUpNextRound so the same
            // round repeats; otherwise 0 restarts from round 1.
            if (tryAgain) {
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
    public void startRound() {
        setUpNextRound();
        // Only prepares the round data and shows the message; cards and the timer are created by
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        populateCards();
        // Each round's timer counts from zero ticks.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        // Records 57% of the current round's limit as its score, which lies between the 5-star and
        // 4-star thresholds used in calculateStars. Any round number other than 1 to 5 takes the
        // round-6 limit.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundTimeLimit1 * 0.57));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTimeLimit2 * 0.57));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundTimeLimit3 * 0.57));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundTimeLimit4 * 0.57));
                } else if (currentRound == 5) {
                    roundScores.put(currentRound, (int) (roundTimeLimit5 * 0.57));
                } else {
                    roundScores.put(currentRound, (int) (roundTimeLimit6 * 0.57));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level74Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level74Fragment");
            }
        }
    }

    /**
     * Resets the shared tick state and schedules a task every tickInterval with no initial delay,
     * so the first increment happens at once. The task runs off the UI thread, and when the limit
     * is reached it moves to the UI thread to mark time-up and show the wrong animation.
     */
    private void startTimer(final int elapsedTicksNumber) {
        elapsedTicks = elapsedTicksNumber;
        progressBar.setMax(maxTime);
        progressBar.setProgress(elapsedTicks);
        roundEnded = false;
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once the round is finished or the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity activity = getActivity();
                        // Without an activity, nothing can run on the UI thread, so the task stops
                        // silently.
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks again on the UI thread, because the player may have
                                // completed the round after the tick task saw time run out.
                                if (!roundEnded) {
                                    roundTimer.cancel();
                                    timeUp = true;
                                    showWrongAnimation();
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            // Marking the round ended first makes card taps and later completion checks ignore the
            // board during the animation.
            roundEnded = true;
            wrongView.requestFocus();
            wrongView.requestLayout();
            wrongView.bringToFront();
            // The first listener reveals correctString with a 1500 ms drop-out animation. The
            // second listener shows the tap prompt and enables canFail, so the next tap opens the
            // failure screen.
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    correctAnswer.setText(String.format(getString(R.string.level73_rule_correct_was), correctString));
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                    builder.duration(1500L);
                    builder.playOn(correctAnswer);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            canFail = false;
                            return;
                        }
                        canFail = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level73Fragment");
        }
    }

    @Override
    public void onRelease() {
        // With the callback cleared and roundEnded set, a running tick task cancels itself on its
        // next run.
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The timer is null until the first round's nextRound has run.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    @Override
    public void onChanged() {
        boolean first = false;
        for (int index = 0; index < bottomLayout.getChildCount(); index++) {
            Level73TextView text = (Level73TextView) bottomLayout.getChildAt(index);
            if (StringUtils.isBlank(text.getText())) {
                if (first) {
                    text.setInvisible();
                } else {
                    text.setIsNextView();
                    first = true;
                }
            }
        }
    }

    /**
     * Returns the leftmost blank slot, so cards fill the bottom row from left to right; it returns
     * null once every slot holds a card.
     */
    public Level73TextView findEmptyCard() {
        for (int index = 0; index < bottomLayout.getChildCount(); index++) {
            Level73TextView text = (Level73TextView) bottomLayout.getChildAt(index);
            if (StringUtils.isBlank(text.getText())) {
                return text;
            }
        }
        return null;
    }
}
