/*
 * Runs a timed four-round counting level: a grid of 104 cards shows one target symbol scattered
 * among others, and the player sets a count with minus and plus buttons and confirms with OK.
 * startRound calls nextRules to pick the round's target and rule text and hands them to the
 * callback, while nextRound fills the grid and starts the tick timer. onClick checks the count
 * against the number of target cells placed: a right answer stores the elapsed ticks as that
 * round's score and moves on, or computes stars after round 4. A wrong answer or a timeout
 * highlights the target cells, slides in a failure bar, and the next tap reports the failure
 * through the callback. The timer thread and the UI share the roundEnded flag, and the digit and
 * letter lists keep the current target at index 0.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level92Fragment4 extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Filled in parallel in initViews, but nextRound shuffles cellTexts every round, so
     * cellTexts.get(i) no longer sits in cellCards.get(i) and the two lists must not be paired by
     * index.
     */
    private ArrayList<TextView> cellTexts;
    private ArrayList<CardView> cellCards;
    private TextView countsTextView, failedTextView, tapToContinueTextView;

    private Timer timer;

    private View bottomLayout;
    private View bottomFailedLayout;

    /**
     * Set to -1 on timeout so showFailedScreen picks the time-is-up message; otherwise it holds
     * the parsed count, or 0 when the count text could not be parsed.
     */
    private int userAnswer;
    /**
     * Text of the target symbol; showCorrectAnswer compares each cell's text against it to find
     * the cells to highlight.
     */
    private String correctValue;
    /**
     * After nextRules shuffles a list, index 0 is the round's target and indices 1 to size-1
     * supply the other symbols.
     */
    private List<String> letters;
    private List<Integer> digits;

    /**
     * Round lengths in timer ticks: the timer fires every tickInterval ms, so maxTime ticks last
     * about 28000 or 27000 ms whatever tickInterval is.
     */
    private final int durationRound1 = 28000 / tickInterval;
    private final int durationRound2 = 27000 / tickInterval;
    private final int durationRound3 = 27000 / tickInterval;
    private final int durationRound4 = 27000 / tickInterval;

    /**
     * Guards the OK button so only one answer per round is judged; cleared on answer and on
     * timeout.
     */
    private boolean canAnswer;
    /**
     * Becomes true only once the wrong-answer bounce has finished, so a tap before then cannot
     * open the failure screen early.
     */
    private boolean waitingForTap = false;
    /**
     * Number of cells that show the target symbol, not the symbol itself; this is the value the
     * player's count must equal.
     */
    private int correctAnswer;

    /**
     * Increments currentRound before reading it, so rounds run 1 to 4. Odd rounds ask for a digit
     * and even rounds for a letter. correctValue and the rule text both come from index 0 of the
     * freshly shuffled list, which nextRound then fills in as the target symbol.
     */
    private void nextRules() {
        canAnswer = true;
        currentRound++;
        correctAnswer = 0;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = durationRound1;
            Collections.shuffle(digits);
            correctValue = "" + digits.get(0);
            ruleText = String.format(getString(R.string.level92_rule_numbers), ("" + digits.get(0)));
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = durationRound2;
            Collections.shuffle(letters);
            correctValue = letters.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), (letters.get(0) + ""));
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = durationRound3;
            Collections.shuffle(digits);
            correctValue = "" + digits.get(0);
            ruleText = String.format(getString(R.string.level92_rule_numbers), ("" + digits.get(0)));
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = durationRound4;
            Collections.shuffle(letters);
            correctValue = letters.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), (letters.get(0) + ""));
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        failedTextView.setText(null);
        wrongView.setVisibility(View.INVISIBLE);
        waitingForTap = false;
    }

    /**
     * Slides the view left by its own full width over 200 ms, speeding up as it goes.
     */
    private Animation createSlideOutAnimation() {
        final Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Inclusive on both ends: randomInRange(4, 10) calls nextInt(7), which gives 0 to 6, and
     * adding 4 gives 4 to 10.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private void resetCardColors() {
        for (CardView cardView : cellCards) {
            cardView.setCardBackgroundColor(AppUtils.ColorUtils.white);
        }
    }

    /**
     * Also resets the text color, which removes the accent color showCorrectAnswer gave the target
     * cells in the previous round.
     */
    private void clearCellTexts() {
        for (TextView textView : cellTexts) {
            textView.setText(null);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setBackground(null);
            textView.setTextColor(AppUtils.ColorUtils.greyDark);
        }
    }

    /**
     * Reached from a tap while waitingForTap is set; userAnswer below zero marks a timeout, so
     * only the other branch includes the player's own count.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            waitingForTap = false;
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    /**
     * Slides the answer bar out, then swaps in the failure bar with the correct count and slides
     * it in from the right.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) {
                return;
            }
            bottomLayout.setVisibility(View.VISIBLE);

            final Animation slideOut = createSlideOutAnimation();
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // setFillAfter(false) means the slid-out bar would snap back into place when
                    // the animation ends, so it must be hidden here.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                    bottomFailedLayout.startAnimation(createEnterAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(slideOut);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

    /**
     * The TimerTask runs on a background thread and counts ticks from startFrom up to maxTime;
     * reaching maxTime ends the round as a timeout on the UI thread.
     */
    private void startTimer(int startFrom) {
        elapsedTicks = startFrom;

        progressBar.setMax(maxTime);

        // Cancelling any earlier timer ensures only one tick task drives elapsedTicks and the
        // progress bar.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // roundEnded is set by an answer, showCorrectAnswer or onRelease, and the task
                // stops itself on its next tick after that.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks += 1;

                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because an answer may have
                                    // ended the round between posting this runnable and its
                                    // running.
                                    if (!roundEnded) {
                                        canAnswer = false;
                                        showCorrectAnswer();
                                        // Set after showCorrectAnswer so showFailedScreen later
                                        // reports a timeout rather than a wrong count.
                                        userAnswer = -1;
                                        showFailedLayout();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void initViews() {
        rootView.setOnClickListener(this);
        wrongView = rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);

        applyGameTypeface(tapToContinueTextView);
        applyGameTypeface(failedTextView);

        random = new Random();
        digits = new ArrayList<>();
        digits.add(0);
        digits.add(1);
        digits.add(2);
        digits.add(3);
        digits.add(4);
        digits.add(5);
        digits.add(6);
        digits.add(7);
        digits.add(8);
        digits.add(9);

        // Seventeen letters, so the other symbols in letter rounds come from indices 1 to 16.
        letters = new ArrayList<>();
        letters.add("Q");
        letters.add("W");
        letters.add("E");
        letters.add("R");
        letters.add("T");
        letters.add("Y");
        letters.add("U");
        letters.add("A");
        letters.add("S");
        letters.add("D");
        letters.add("F");
        letters.add("G");
        letters.add("H");
        letters.add("J");
        letters.add("K");
        letters.add("M");
        letters.add("N");

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        final LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        cellTexts = new ArrayList<>();
        cellCards = new ArrayList<>();

        // Converts the dimension from pixels back to dp, truncates it to a whole number and
        // applies it as sp, so the size scales with the user's font setting.
        final float textSize = (int) (getResources().getDimension(R.dimen.level15_card_text_size) / getResources().getDisplayMetrics().density);
        final int backgroundColor = AppUtils.ColorUtils.white;
        final int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        final Activity activity = getActivity();
        // Builds 13 rows of 8 cards; weight 1 on every row and every card splits the space evenly,
        // giving 104 equal cells, far more than the largest target count of 23.
        for (int i = 0; i < 13; i++) {
            final LinearLayout layoutH = new LinearLayout(activity);
            layoutH.setOrientation(LinearLayout.HORIZONTAL);
            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            layoutH.setLayoutParams(rowParams);

            for (int t = 0; t < 8; t++) {
                final CardView cardView = new CardView(activity);
                cardView.setRadius(10f);
                cardView.setCardBackgroundColor(backgroundColor);
                final TextView textView = new TextView(activity);
                final LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardViewParams.weight = 1;
                cardViewParams.setMargins(margin, margin, margin, margin);
                cardViewParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(cardViewParams);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);

                cardView.addView(textView);
                // Card taps reach onClick but match none of the button ids, so they only act
                // through the waitingForTap branch.
                cardView.setOnClickListener(this);
                cellTexts.add(textView);
                layoutH.addView(cardView);
                cellCards.add(cardView);
            }
            linearLayout.addView(layoutH);
        }

        countsTextView = rootView.findViewById(R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // The level cannot be resumed, so pausing is reported straight away as a failed level.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), getString(R.string.you_failed_upper), getRoundText());
    }

    private void applyGameTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Sets roundEnded first, which also stops the timer task, then colors every cell whose text
     * equals correctValue and bounces the wrong marker.
     */
    private void showCorrectAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();

            for (TextView textView : cellTexts) {
                if (textView.getText().toString().equals(correctValue)) {
                    textView.setTextColor(AppUtils.ColorUtils.colorAccent);
                }
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // waitingForTap is armed only while an activity is attached, so later taps
                        // can open the failure screen.
                        postTapToContinue(0);
                        if ((getActivity() == null)) {
                            waitingForTap = false;
                        } else {
                            waitingForTap = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * A lower total of elapsed ticks earns more stars. Example: if the four durations summed to
     * 1000 ticks, a sum of 679 is below 680 for 5 stars, 700 is below 750 for 4, 900 is below 940
     * for 2, and 950 gets 1.
     */
    @Override
    public void calculateStars() {
        final int total = (durationRound1 + durationRound2 + durationRound3 + durationRound4);
        final int s1 = roundScores.get(1);
        final int s2 = roundScores.get(2);
        final int s3 = roundScores.get(3);
        final int s4 = roundScores.get(4);
        final int sum = (s1 + s2 + s3 + s4);
        starCount = 1;
        if (sum < total * 0.68) {
            starCount = 5;
        } else if (sum < total * 0.75) {
            starCount = 4;
        } else if (sum < total * 0.88) {
            starCount = 3;
        } else if (sum < total * 0.94) {
            starCount = 2;
        } else {
            starCount = 1;
        }
        String msg = "score: " + starCount + " " + total + " " + sum;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // nextRules increments currentRound, so stepping back one replays the same
                // round. A full restart from 0 begins at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared so the timer of the replayed or restarted round does not cancel itself on
            // its first tick.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    /**
     * Sets up only the rules and the intro message; the grid is filled and the timer started by
     * nextRound.
     */
    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Relies on nextRules having already set currentRound and put the target at index 0 of the
     * right list.
     */
    @Override
    public void nextRound() {
        wrongView.setVisibility(View.INVISIBLE);
        canAnswer = true;
        waitingForTap = false;
        resetBottomLayout();
        clearCellTexts();
        resetCardColors();
        // Shuffling the text views moves the target cells to random grid positions, since the fill
        // loop below always puts the targets in the first slots of the list.
        Collections.shuffle(cellTexts);

        if (currentRound == 1) {
            // Each round sets a range for the target count and a fixed starting count in the
            // counter, e.g. round 1 draws 4 to 10 targets and the counter starts at 6.
            correctAnswer = randomInRange(4, 10);
            countsTextView.setText(String.valueOf(6));
        } else if (currentRound == 2) {
            // Round 2 uses letters, so shuffling digits here leaves letters.get(0), the target
            // nextRules chose, in place; rounds 3 and 4 do the same with the list not in use.
            Collections.shuffle(digits);
            correctAnswer = randomInRange(9, 16);
            countsTextView.setText(String.valueOf(12));
        } else if (currentRound == 3) {
            Collections.shuffle(letters);
            correctAnswer = randomInRange(13, 20);
            countsTextView.setText(String.valueOf(17));
        } else {
            Collections.shuffle(digits);
            correctAnswer = randomInRange(17, 23);
            countsTextView.setText(String.valueOf(20));
        }
        // The first correctAnswer cells show the target symbol, the rest show other symbols
        for (int i = 0; i < cellTexts.size(); i++) {
            if (i < correctAnswer) {
                cellTexts.get(i).setText(String.valueOf(currentRound % 2 == 0 ? letters.get(0) : digits.get(0)));
            } else {
                // Drawing indices from 1 upward leaves out index 0, so a filler cell never shows
                // the target and the count stays exactly correctAnswer.
                cellTexts.get(i).setText(String.valueOf(currentRound % 2 == 0 ? letters.get(randomInRange(1, letters.size() - 1)) : digits.get(randomInRange(1, digits.size() - 1))));
            }

        }
        roundEnded = false;
        startTimer(0);
    }

    private void resetBottomLayout() {
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the view in from one full width to the right over 250 ms, slowing as it arrives.
     */
    private Animation createEnterAnimation() {
        final Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(false);
        return animation;
    }

    /**
     * Stores 68 percent of the round's ticks as its score, the fraction that marks the top star
     * band in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (durationRound1 * 0.68));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (durationRound2 * 0.68));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (durationRound3 * 0.68));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (durationRound4 * 0.68));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level92Fragment");
        }
    }

    /**
     * Drops view and callback references so the fragment does not keep them alive after release.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Set before the timer is cancelled so a tick already in progress also sees the round as
        // over.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable ignored) {
        }

        if (cellTexts != null) {
            cellTexts.clear();
        }
        cellTexts = null;

        if (cellCards != null) {
            cellCards.clear();
        }
        cellCards = null;

        countsTextView = null;
    }

    /**
     * Cancelling the timer stops the countdown while the level is stopped; a cancelled Timer
     * cannot be reused, so startTimer creates a new one.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Takes the host as callback only if none is set and the host implements GameCallback; the
     * Activity overload below does the same.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The count never drops below 0, and text that is not a number resets it to 0.
        if (v.getId() == R.id.minus_button) {
            String score = countsTextView.getText().toString();
            try {
                Integer value = Integer.parseInt(score);
                value -= 1;
                if (value >= 0) {
                    countsTextView.setText(String.valueOf(value));
                }
            } catch (Throwable t) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.plus_button) {
            String score = countsTextView.getText().toString();
            try {
                Integer value = Integer.parseInt(score);
                value += 1;
                countsTextView.setText(String.valueOf(value));
            } catch (Throwable t) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.ok_card_view) {
            // Blocks a second OK after an answer or timeout until nextRound resets canAnswer.
            if (!canAnswer) {
                return;
            }
            canAnswer = false;
            // Stopped at once so the elapsed ticks read below are the time taken to answer.
            timer.cancel();
            boolean correct = false;

            try {
                userAnswer = Integer.parseInt(countsTextView.getText().toString());
                correct = userAnswer == correctAnswer;
            } catch (Throwable t) {
                // Unparsable text counts as a wrong answer, and 0 is shown as the player's count.
                userAnswer = 0;
            }
            if (correct) {
                roundEnded = true;
                // The score is the ticks used, so a faster answer gives a lower score and more
                // stars.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Starts the next round's rules and message; the grid for that round is
                    // refilled by nextRound.
                    startRound();
                }
            } else {
                showCorrectAnswer();
                showFailedLayout();
            }
        } else if (waitingForTap) {
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and scores are built only on the first call; later calls reuse the cached
        // rootView and only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 291;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level92, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
