/*
 * Runs a four-round counting level: a grid of 104 cards shows one target symbol a random number of
 * times among other symbols. The player sets a counter with the minus and plus buttons and
 * confirms with OK before the round's timer runs out. startRound picks the round's target and
 * texts through startNextRound and passes them to the callback; nextRound fills the grid and
 * starts the timer. A correct answer stores the elapsed ticks as the round score, then either
 * starts the next round or, after round four, computes stars. A wrong answer or a timeout marks
 * the target cards and slides in the failed panel, and a later tap opens the failed screen;
 * roundEnded is read by the timer thread and written on the UI thread.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

/**
 * Handles taps on the counter buttons, the OK card, the grid cards and the root view in one
 * onClick, telling them apart by view id.
 */
public class Level92Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    private TextView failedTextView;
    private View bottomLayout;
    private View bottomFailedLayout;
    /**
     * Holds the ten digits; index 0 after a shuffle is the round's target, and indices 1 and up
     * supply the other symbols.
     */
    private List<Integer> numberPool;
    /**
     * Holds seventeen letters used the same way as numberPool, with index 0 as the target in
     * letter rounds.
     */
    private List<String> letterPool;
    /**
     * The number of cards that show the target symbol in the current round, drawn in nextRound and
     * compared with the player's count.
     */
    private int correctAnswer;
    private Timer countdownTimer;
    /**
     * Shuffled once per round in nextRound, so the first correctAnswer entries land at random
     * places in the grid.
     */
    private ArrayList<TextView> optionTextViews;
    private ArrayList<CardView> cardViews;
    private TextView countTextView;
    /**
     * Round limits are tick counts: the millisecond budget divided by tickInterval with integer
     * division; with a 100 ms tick, 28000 gives 280 ticks.
     */
    private final int roundOneTimeLimit = 28000 / tickInterval;
    private final int roundTwoTimeLimit = 27000 / tickInterval;
    private final int roundThreeTimeLimit = 27000 / tickInterval;
    private final int roundFourTimeLimit = 27000 / tickInterval;
    private TextView tapToContinueTextView;
    /**
     * Text form of the target symbol, matched against card texts in showWrongAnswer to highlight
     * every target card.
     */
    private String expectedAnswer;
    /**
     * Gate for the OK button so one round accepts only one submission.
     */
    private boolean answerEnabled;
    /**
     * Last submitted count; -1 marks a timeout, and 0 is stored when the counter text could not be
     * parsed.
     */
    private int userAnswer;
    /**
     * Becomes true only after the wrong-answer animation ends, so a tap on the grid or root opens
     * the failed screen no earlier.
     */
    private boolean failedScreenReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only once and reused when onCreateView runs again; the progress
        // reset and argument handling below still run every time.
        if (rootView == null) {
            initScores();
            levelNumber = 222;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level92, container, false);

            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Advances currentRound, so restartRound lowers or zeroes it first; picks the round's target
     * symbol, time limit and message texts but leaves the grid untouched until nextRound.
     */
    private void startNextRound() {
        answerEnabled = true;
        currentRound++;
        // Cleared here because nextRound draws the real count; until then a timeout or failure
        // message would report 0.
        correctAnswer = 0;
        // Odd rounds use digits and even rounds use letters; nextRound and its fill loop rely on
        // currentRound % 2 matching this.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundOneTimeLimit;

            // After the shuffle, element 0 becomes the target; the grid fill reads the same
            // element, so the pool must not be reshuffled before nextRound fills the cards.
            Collections.shuffle(numberPool);
            expectedAnswer = "" + numberPool.get(0);
            ruleText = String.format(getString(R.string.level92_rule_numbers), "" + numberPool.get(0));
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTwoTimeLimit;

            Collections.shuffle(letterPool);
            expectedAnswer = letterPool.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), "" + letterPool.get(0));
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeTimeLimit;

            Collections.shuffle(numberPool);
            expectedAnswer = "" + numberPool.get(0);
            ruleText = String.format(getString(R.string.level92_rule_numbers), "" + numberPool.get(0));
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundFourTimeLimit;

            Collections.shuffle(letterPool);
            expectedAnswer = letterPool.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), "" + letterPool.get(0));
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Clears the previous failure text and hides the wrong mark left from a failed round.
        failedTextView.setText(null);
        wrongView.setVisibility(View.INVISIBLE);
        failedScreenReady = false;
    }

    /**
     * Moves the view one full parent width to the left over 200 ms, accelerating;
     * setFillAfter(false) lets the listener hide the view itself once it ends.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, -1,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0);

        slideOutAnimation.setRepeatCount(0);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setFillAfter(false);
        slideOutAnimation.setInterpolator(new AccelerateInterpolator());

        return slideOutAnimation;
    }

    @Override
    public void calculateStars() {
        // Sum of the four round limits in ticks, the most time a player can use without timing
        // out.
        final int MaxTimeCount = roundOneTimeLimit + roundTwoTimeLimit + roundThreeTimeLimit
                + roundFourTimeLimit;
        // Each entry is the elapsed tick count stored when the round was answered correctly; all
        // four keys must be present or unboxing the missing entry throws.
        final int UserTimeCount = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        // Fewer elapsed ticks over all rounds give more stars
        starCount = 1;
        // Example: with MaxTimeCount 1000 ticks, 679 total gives five stars, 700 four, 800 three,
        // 900 two and 950 one.
        if (UserTimeCount < MaxTimeCount * 0.68) {
            starCount = 5;
        } else if (UserTimeCount < MaxTimeCount * 0.75) {
            starCount = 4;
        } else if (UserTimeCount < MaxTimeCount * 0.88) {
            starCount = 3;
        } else if (UserTimeCount < MaxTimeCount * 0.94) {
            starCount = 2;
        }

        String time = "score: " + starCount + " " + MaxTimeCount + " " + UserTimeCount;
    }

    /**
     * Both bounds are inclusive: randomInRange(4, 10) calls nextInt(7), which yields 0..6, and
     * adding 4 gives 4..10.
     */
    private int randomInRange(int start, int end) {
        return random.nextInt((end - start) + 1) + start;
    }

    private void resetCardBackgrounds() {
        for (CardView cardView : cardViews) {
            cardView.setCardBackgroundColor(ColorUtils.white);
        }
    }

    private void clearOptionTexts() {
        for (TextView textView : optionTextViews) {
            textView.setText(null);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setBackground(null);
            textView.setTextColor(ColorUtils.greyDark);
        }
    }

    /**
     * Reached from a tap once failedScreenReady is set; isAdded guards against the fragment having
     * been detached meanwhile.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            failedScreenReady = false;
            // A negative answer means the time ran out before answering
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                // The timeout message shows only the correct count, while a wrong answer shows
                // both the correct count and the player's count.
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable th) {
            Logger.logException(th, "LevelFragment setFailedScreen");
        }
    }

    /**
     * Slides the counter panel out to the left, then swaps in the failed panel and slides it in
     * from the right; the swap waits for the animation end so both panels are never shown at once.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) {
                return;
            }

            // Made visible before the animation starts, so the slide has a visible view to move.
            bottomLayout.setVisibility(View.VISIBLE);
            Animation slideOutAnimation = createSlideOutAnimation();
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                    bottomFailedLayout.startAnimation(createSlideInAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(slideOutAnimation);

        } catch (Throwable th) {
            Logger.logException(th, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Counts ticks on a java.util.Timer thread every tickInterval ms from startTime; any earlier
     * timer is cancelled first so two timers never advance elapsedTicks together.
     */
    private void startTimer(final int startTime) {
        elapsedTicks = startTime;

        progressBar.setMax(maxTime);

        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops the task once the round was answered or the level stopped, since
                // cancelling the Timer elsewhere may not catch a run already in progress.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks = ++elapsedTicks;

                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        // Setting max to 1 and progress to 1 then 0 leaves the bar empty once time
                        // is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        // UI changes must run on the main thread, and roundEnded is checked again
                        // there because the player may have pressed OK between the tick and this
                        // runnable.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    answerEnabled = false;
                                    showWrongAnswer();
                                    // Set after showWrongAnswer and before the failed panel, so
                                    // showFailedScreen later picks the time-is-up message.
                                    userAnswer = -1;
                                    showFailedLayout();
                                }

                            }
                        });

                    }


                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Ends the round, brings the wrong mark to the front and colours every card holding the target
     * symbol so the player can see what should have been counted.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            roundEnded = true;
            wrongView.bringToFront();

            for (TextView optionTextView : optionTextViews) {
                if (optionTextView.getText().toString().equals(expectedAnswer)) {
                    optionTextView.setTextColor(ColorUtils.colorAccent);
                }
            }

            // The tap-to-continue hint and failedScreenReady are set only after the bounce ends,
            // which blocks taps during the animation; a missing activity leaves the flag false.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);
                        final Activity activity = getActivity();
                        if (activity == null) {
                            failedScreenReady = false;
                        } else {
                            failedScreenReady = true;
                        }
                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Undoes showFailedLayout without animation so a new round starts with the counter panel.
     */
    private void showOptionsLayout() {
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the view in from one parent width to the right over 250 ms, slowing down at the end.
     */
    public Animation createSlideInAnimation() {
        Animation slideInAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0);

        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(false);

        return slideInAnimation;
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
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundOneTimeLimit * 0.68));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTwoTimeLimit * 0.68));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundThreeTimeLimit * 0.68));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundFourTimeLimit * 0.68));
                }
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in passRoundWithMaximum in Level92Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        roundEnded = true;

        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = null;
        } catch (Throwable th) {
        }

        if (optionTextViews != null) {
            optionTextViews.clear();
        }
        optionTextViews = null;

        if (cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        countTextView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Takes the callback from the host only when none is set, so whichever onAttach overload
        // runs first decides it.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Pausing during this level counts as failing it, so the callback shows the failed message
        // with the level title.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), getString(R.string.you_failed_upper), getRoundText());
    }

    private void initViews() {
        // Taps on the root view fall through to onClick's last branch, which opens the failed
        // screen once failedScreenReady is set.
        rootView.setOnClickListener(this);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        random = new Random();
        numberPool = new ArrayList<>();
        numberPool.add(0);
        numberPool.add(1);
        numberPool.add(2);
        numberPool.add(3);
        numberPool.add(4);
        numberPool.add(5);
        numberPool.add(6);
        numberPool.add(7);
        numberPool.add(8);
        numberPool.add(9);
        letterPool = new ArrayList<>();
        letterPool.add("Q");
        letterPool.add("W");
        letterPool.add("E");
        letterPool.add("R");
        letterPool.add("T");
        letterPool.add("Y");
        letterPool.add("U");
        letterPool.add("A");
        letterPool.add("S");
        letterPool.add("D");
        letterPool.add("F");
        letterPool.add("G");
        letterPool.add("H");
        letterPool.add("J");
        letterPool.add("K");
        letterPool.add("M");
        letterPool.add("N");

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        optionTextViews = new ArrayList<>();
        cardViews = new ArrayList<>();

        float measureWidth = getResources().getDimension(R.dimen.level15_card_text_size);
        // Converts the pixel dimension to a plain number by dividing by density and then applies
        // it as sp; 48 px at density 2 gives 24, used as 24 sp.
        int textSize = (int) (measureWidth / getResources().getDisplayMetrics().density);
        int cardColor = ColorUtils.white;

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        // Grid of 13 rows by 8 cards, each holding one symbol
        final Activity activity = getActivity();
        // Each row and each card has weight 1, so the 13 rows split the height and the 8 cards
        // split each row's width evenly.
        for (int i = 0; i < 13; i++) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layout.setLayoutParams(layoutParams);
            for (int j = 0; j < 8; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10);
                cardView.setCardBackgroundColor(cardColor);

                TextView tv = new TextView(activity);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1.0f;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(cardParams);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv.setTextColor(ColorUtils.textColorPrimary);
                tv.setGravity(Gravity.CENTER);
                tv.setIncludeFontPadding(false);
                cardView.addView(tv);
                // Card taps also land in onClick's last branch; cards are not answers themselves,
                // the count is entered with the counter.
                cardView.setOnClickListener(this);

                // optionTextViews and cardViews grow in the same order here, but optionTextViews
                // is shuffled later, so equal indices stop referring to the same card.
                optionTextViews.add(tv);
                layout.addView(cardView);
                cardViews.add(cardView);
            }
            linearLayout.addView(layout);
        }

        countTextView = (TextView) rootView.findViewById(R.id.counts_text_view);
        countTextView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    @Override
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        wrongView.setVisibility(View.INVISIBLE);
        answerEnabled = true;
        failedScreenReady = false;
        showOptionsLayout();
        clearOptionTexts();
        resetCardBackgrounds();
        Collections.shuffle(optionTextViews);

        if (currentRound == 1) {
            // Each round draws a higher count range and seeds the counter near its middle: round 1
            // draws 4..10 and starts the counter at 6.
            correctAnswer = randomInRange(4, 10);
            countTextView.setText(String.valueOf(6));
        } else if (currentRound == 2) {
            Collections.shuffle(numberPool);
            correctAnswer = randomInRange(9, 16);
            countTextView.setText(String.valueOf(12));
        } else if (currentRound == 3) {
            Collections.shuffle(letterPool);
            correctAnswer = randomInRange(13, 20);
            countTextView.setText(String.valueOf(17));
        } else {
            Collections.shuffle(numberPool);
            correctAnswer = randomInRange(17, 23);
            countTextView.setText(String.valueOf(20));
        }

        // The first correctAnswer cards show the target symbol, the rest show other symbols
        for (int i = 0; i < optionTextViews.size(); i++) {
            if (i < correctAnswer) {
                // Odd rounds take the digit and even rounds the letter at index 0, the same symbol
                // startNextRound put in expectedAnswer.
                optionTextViews.get(i).setText(String.valueOf(currentRound % 2 == 0 ? letterPool.get(0) : numberPool.get(0)));
            } else {
                // Other symbols are drawn from index 1 up, so they never equal the target: digits
                // from 1..9 and letters from 1..16; on 104 cards at most 23 show the target.
                optionTextViews.get(i).setText(String.valueOf(currentRound % 2 == 0 ? letterPool.get(randomInRange(1, letterPool.size() - 1)) :
                        numberPool.get(randomInRange(1, numberPool.size() - 1))));

            }
        }

        // roundEnded is cleared before the timer starts so its first tick does not cancel itself.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.minus_button) {
            String text = countTextView.getText().toString();
            try {
                int minus = Integer.parseInt(text);
                minus--;
                // The counter never goes below 0; text that fails to parse is reset to 0 by the
                // catch.
                if (minus >= 0)
                    countTextView.setText(String.valueOf(minus));
            } catch (Throwable th) {
                countTextView.setText(String.valueOf(0));
            }

        } else if (v.getId() == R.id.plus_button) {
            String text = countTextView.getText().toString();
            try {
                int plus = Integer.parseInt(text);
                plus++;
                // There is no upper limit on the counter.
                countTextView.setText(String.valueOf(plus));
            } catch (Throwable th) {
                countTextView.setText(String.valueOf(0));
            }

        } else if (v.getId() == R.id.ok_card_view) {
            // Blocks a second submit for the same round; startNextRound and nextRound turn it
            // back on.
            if (!answerEnabled) {
                return;
            }
            answerEnabled = false;
            // Stops the timer before judging, so a timeout cannot fire for a round already
            // answered.
            countdownTimer.cancel();
            boolean correct;
            try {
                userAnswer = Integer.parseInt(countTextView.getText().toString());
                correct = userAnswer == correctAnswer;
            } catch (Throwable th) {
                userAnswer = 0;
                correct = false;
            }
            if (correct) {
                roundEnded = true;
                // The score is the elapsed tick count at submission, so fewer ticks later mean
                // more stars in calculateStars.
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Starts the next round without calling nextRound here; the grid keeps the old
                    // symbols until nextRound runs.
                    startRound();
                }

            } else {
                showWrongAnswer();
                // Marks the targets first and then swaps in the failed panel; roundEnded set in
                // showWrongAnswer keeps the already cancelled timer from reporting a timeout.
                showFailedLayout();
            }
        } else {
            // Every other tap, on the root view or a grid card, opens the failed screen only once
            // the wrong-answer animation has finished.
            if (failedScreenReady) {
                showFailedScreen();
            }
        }
    }

}
