/*
 * Runs a four-round counting level in which the player counts how often a target symbol appears in
 * a 104-cell grid and submits that count with minus, plus and OK buttons. Each round starts with
 * startRound, which picks the target and shows the rule through the callback; nextRound then fills
 * the grid and starts a tick timer. A correct count stores the elapsed ticks as the round score
 * and moves on, and after round four those scores become stars. A wrong count or a timeout
 * highlights the target cells, slides in the failed panel and lets a later tap report the failure.
 * Odd rounds count digits and even rounds count letters.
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

public class LetterNumberLevelFragment extends BaseLevelFragment implements View.OnClickListener {

    //TextViews
    private ArrayList<TextView> textViews;
    /**
     * Shows the player's current count; nextRound seeds it with a fixed starting value, and the OK
     * handler parses it as the answer.
     */
    private TextView countsTextView;
    private TextView tapToContinueTextView;
    private TextView failedTextView;

    //Views
    private View bottomLayout;
    private View bottomFailedLayout;
    /**
     * Kept in grid order, unlike textViews, which nextRound reshuffles each round; only the card
     * backgrounds are reset through this list.
     */
    private ArrayList<CardView> cardViews;

    //Timer
    private Timer timer;

    //Other helpers
    private List<String> letters;
    /**
     * Digits 0 to 9; index 0 is the round's target and index 1 fills every other cell.
     */
    private List<Integer> numbers;

    //Answers
    private int correctAnswer;
    /**
     * Set to -1 on timeout so that showFailedResult can choose the "time is up" wording over the
     * wrong-answer wording.
     */
    private int userAnswer;
    /**
     * Kept as a string so it can be matched against cell text; digits are written to cells with
     * String.valueOf, which gives the same text as "" + number.
     */
    private String targetValue;

    //Other fields
    private boolean canAnswer;

    //Timing
    private final int roundDuration1 = 28000 / tickInterval;
    /**
     * Round time limits are counted in timer ticks rather than milliseconds, so the total seconds
     * stay the same whatever tickInterval is; calculateStars and passRoundWithMaximum reuse these
     * budgets.
     */
    private final int roundDuration2 = 27000 / tickInterval;
    private final int roundDuration3 = 27000 / tickInterval;
    private final int roundDuration4 = 27000 / tickInterval;

    /**
     * Becomes true only after the wrong-answer animation ends, so a tap during the animation
     * cannot open the failure screen early.
     */
    private boolean canShowFailedResult = false;

    /**
     * Prepares the round's state before the message is shown, so the header and rule text passed
     * to the callback already belong to the new round.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Advances currentRound and chooses this round's target, time budget and texts; it does not
     * touch the grid, which nextRound fills later.
     */
    private void prepareRound() {

        canAnswer = true;

        // Each call moves one round forward, which is why restartRound steps currentRound back
        // before calling startRound.
        currentRound++;

        correctAnswer = 0;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundDuration1;

            // The target is whatever lands at index 0 after this shuffle. nextRound relies on
            // index 0 staying unchanged until the grid is filled.
            Collections.shuffle(numbers);

            targetValue = "" + numbers.get(0);

            ruleText = String.format(getString(R.string.level92_rule_numbers), String.valueOf(numbers.get(0)));
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration2;
            Collections.shuffle(letters);

            targetValue = letters.get(0);

            ruleText = String.format(getString(R.string.level92_rule_letters), letters.get(0));
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration3;
            Collections.shuffle(numbers);

            targetValue = "" + numbers.get(0);

            ruleText = String.format(getString(R.string.level92_rule_numbers), String.valueOf(numbers.get(0)));
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration4;
            Collections.shuffle(letters);

            targetValue = letters.get(0);

            ruleText = String.format(getString(R.string.level92_rule_letters), letters.get(0));
        }
        // Every round shares the same tap-to-continue text and the round label from the base
        // class.
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Clears the previous failure message so it is not left behind when the failed panel is
        // shown again.
        failedTextView.setText(null);

        wrongView.setVisibility(View.INVISIBLE);

        canShowFailedResult = false;
    }

    /**
     * Slides the view one full width to the left in 200 ms and does not keep the end position, so
     * the caller has to hide the view itself.
     */
    private Animation slideOutLeft() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(false);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    /**
     * Both ends are inclusive, because nextInt excludes its bound; for example, (4, 10) becomes
     * nextInt(7) + 4, which gives 4 to 10.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private void resetCardBackgrounds() {
        for (CardView cardView : cardViews) {
            cardView.setCardBackgroundColor(AppUtils.ColorUtils.white);
        }
    }

    /**
     * Removes both the text and any highlight colour from the previous round before new symbols
     * are written.
     */
    private void clearCellTexts() {
        for (TextView textView : textViews) {
            textView.setText(null);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setBackground(null);
            textView.setTextColor(AppUtils.ColorUtils.greyDark);
        }
    }

    /**
     * Called from the root tap handler once canShowFailedResult is set; it clears that flag first
     * so a second tap does not report again.
     */
    private void showFailedResult() {
        try {
            if (!isAdded()) {
                return;
            }

            canShowFailedResult = false;

            // show failed dialog
            if (userAnswer < 0) {
                // userAnswer is negative only when the timer ran out, so the dialog shows just the
                // correct count instead of comparing it with a guess.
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
     * Swaps the answer controls for the failed panel: the controls slide out to the left, then the
     * panel with the correct count slides in from the right.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) {
                return;
            }

            bottomLayout.setVisibility(View.VISIBLE);

            Animation slideOutLeft = slideOutLeft();

            slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The slide-out does not keep its end position, so without hiding here the
                    // controls would snap back into view under the failed panel.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailedLayout.setVisibility(View.VISIBLE);

                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));

                    bottomFailedLayout.startAnimation(createEnterAnimation());
                }
            });

            bottomLayout.startAnimation(slideOutLeft);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }


    /**
     * Restarts the tick counter from elapsedTicks, replacing any earlier timer, and runs one task
     * every tickInterval ms on the timer's own thread.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        // Captured so that a timeout queued for an older round is ignored if nextRound has started
        // a new round by the time the UI thread runs it.
        final int round = currentRound;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // TimerTask.cancel only stops future runs, so the current run returns at once.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                // The field is written through the outer instance because this code runs inside
                // the anonymous task, and the OK handler later reads the same counter as the
                // score.
                LetterNumberLevelFragment.this.elapsedTicks++;
                progressBar.setProgress(LetterNumberLevelFragment.this.elapsedTicks);
                // The time is up once the counter reaches maxTime, the tick budget set by
                // prepareRound for the current round.
                if (LetterNumberLevelFragment.this.elapsedTicks >= maxTime) {
                    this.cancel();

                    if (!roundEnded) {

                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // getActivity returns null once the fragment is detached; in that case
                        // there is no UI thread to post the timeout to, so the task only stops.
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // These checks run again on the UI thread because an OK tap
                                    // may have ended the round between the tick and this callback.
                                    if (roundEnded == false && canAnswer && round == currentRound) {
                                        canAnswer = false;
                                        showWrongAnswer();


                                        // Set after showWrongAnswer and before showFailedLayout,
                                        // so it is already -1 when the player's later tap reaches
                                        // showFailedResult.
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

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Ends the round and shows the wrong-answer mark; the flag that lets a tap open the failure
     * screen is set only after the bounce animation finishes.
     */
    private void showWrongAnswer() {
        try {

            if (!isAdded()) {
                return;
            }

            // The timer task checks roundEnded on each tick, so setting it here stops the timer
            // even if it has not been cancelled.
            roundEnded = true;
            wrongView.bringToFront();

            // Colours every cell that holds the target, which shows the player where the counted
            // symbols were.
            for (TextView textView : textViews) {
                if (textView.getText().toString().equals(targetValue)) {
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

                        postTapToContinue(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            canShowFailedResult = false;
                            return;
                        }
                        // The tap handler reads this flag; it stays false if the fragment lost its
                        // activity during the animation.
                        canShowFailedResult = true;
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
     * Reverses showFailedLayout; the failed panel is set to GONE rather than INVISIBLE so it takes
     * no space.
     */
    private void showBottomLayout() {
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private Animation createEnterAnimation() {
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(false);
        return slideIn;
    }

    /**
     * Builds all views once per fragment view: it looks up the layout views, creates the symbol
     * lists and builds the card grid in code, sending clicks from the root, cards and buttons to
     * onClick.
     */
    private void initViews() {

        rootView.setOnClickListener(this);

        wrongView = rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = rootView.findViewById(R.id.failed_text_view);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        random = new Random();

        // The target is always the value that ends up at index 0 after a shuffle, and index 1
        // becomes the filler symbol.
        numbers = new ArrayList<>();
        numbers.add(0);
        numbers.add(1);
        numbers.add(2);
        numbers.add(3);
        numbers.add(4);
        numbers.add(5);
        numbers.add(6);
        numbers.add(7);
        numbers.add(8);
        numbers.add(9);

        // Seventeen letter choices; as with the digits, only the first two positions are used in a
        // round.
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

        // Get LinearLayout reference
        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        textViews = new ArrayList<>();
        cardViews = new ArrayList<>();

        // Setup the same text size for each text-view
        float textSize = (int) (getResources().getDimension(R.dimen.level15_card_text_size) / getResources().getDisplayMetrics().density);

        int normalCardColor = AppUtils.ColorUtils.white;

        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        // Thirteen rows of eight cards give 104 cells; the largest count nextRound can ask for is
        // 23, so every round leaves filler cells.
        for (int i = 0; i < 13; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            mainLayoutParams.weight = (float) 1.0;
            rowLayout.setLayoutParams(mainLayoutParams);

            // The weight of 1 on each row and card shares the space evenly, so each card gets an
            // equal share of its row.
            for (int j = 0; j < 8; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10f);
                cardView.setCardBackgroundColor(normalCardColor);

                TextView textView = new TextView(activity);
                LinearLayout.LayoutParams divisionLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                divisionLayoutParams.weight = (float) 1.0;
                divisionLayoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                divisionLayoutParams.gravity = Gravity.CENTER;

                cardView.setLayoutParams(divisionLayoutParams);

                // textSize is the dimension in pixels divided by screen density and truncated, so
                // it is applied here in sp units.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);

                textView.setGravity(Gravity.CENTER);

                textView.setIncludeFontPadding(false);

                cardView.addView(textView);
                // Card clicks reach the final branch of onClick, so tapping a card after a failure
                // can also open the failure screen.
                cardView.setOnClickListener(this);

                // The same TextView order is later shuffled, so a cell's index in textViews is not
                // its position in the grid.
                textViews.add(textView);
                rowLayout.addView(cardView);
                cardViews.add(cardView);
            }
            linearLayout.addView(rowLayout);
        }

        countsTextView = rootView.findViewById(R.id.counts_text_view);

        countsTextView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    /**
     * Pausing counts as a failure for this level, so the base pause handling is followed by a
     * failure screen that says the level cannot be paused.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused),
                getString(R.string.you_failed_upper), getRoundText());
    }

    /**
     * Scores are elapsed ticks, so lower is better; the total across all four rounds is compared
     * with the sum of the four tick budgets.
     */
    @Override
    public void calculateStars() {
        int maxScore = roundDuration1 + roundDuration2 + roundDuration3 + roundDuration4;
        // All four rounds must have a score by now; this runs only after a correct answer in the
        // final round.
        int achievedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        // fewer elapsed ticks earn more stars
        if (achievedScore < 0.68 * maxScore) {
            // For example, finishing in 70% of the total budget fails the 68% test but passes the
            // 75% one, which gives four stars; 94% or more keeps the default of one star.
            starCount = 5;
        } else if (achievedScore < 0.75 * maxScore) {
            starCount = 4;
        } else if (achievedScore < 0.88 * maxScore) {
            starCount = 3;
        } else if (achievedScore < 0.94 * maxScore) {
            starCount = 2;
        }

        String scoreStr = "score: " + starCount + " " + maxScore + " " + achievedScore;
    }

    /**
     * Both paths go through startRound, which increments currentRound: try-again steps back one so
     * the same round replays, and the other path resets to 0 so play restarts at round one.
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

        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Fills the grid for the round that prepareRound already set up, resets the panels and answer
     * flags, and starts the timer from zero.
     */
    @Override
    public void nextRound() {

        wrongView.setVisibility(View.INVISIBLE);

        canAnswer = true;
        canShowFailedResult = false;

        showBottomLayout();

        clearCellTexts();
        resetCardBackgrounds();

        // Shuffling the cell order decides which cells receive the target, because the first
        // correctAnswer cells in the shuffled list get it.
        Collections.shuffle(textViews);

        // Each later round asks for a higher count range, and the counter starts at a fixed value
        // within that range. The list shuffled here is never the one the round displays, so index
        // 0 still holds the target set by prepareRound.
        if (currentRound == 1) {
            correctAnswer = randomInRange(4, 10);
            countsTextView.setText(String.valueOf(6));
        } else if (currentRound == 2) {
            Collections.shuffle(numbers);
            correctAnswer = randomInRange(9, 16);
            countsTextView.setText(String.valueOf(12));
        } else if (currentRound == 3) {
            Collections.shuffle(letters);
            correctAnswer = randomInRange(13, 20);
            countsTextView.setText(String.valueOf(17));
        } else {
            Collections.shuffle(numbers);
            correctAnswer = randomInRange(17, 23);
            countsTextView.setText(String.valueOf(20));
        }

        // For example, with correctAnswer 7 in round one and digits [3, 8, ...], seven random
        // cells show "3" and the other 97 show "8".
        for (int i = 0; i < textViews.size(); i++) {
            if (i < correctAnswer) {
                textViews.get(i).setText(String.valueOf((currentRound % 2 == 0) ? letters.get(0) : numbers.get(0)));
            } else {
                textViews.get(i).setText(String.valueOf((currentRound % 2 == 0) ? letters.get(1) : numbers.get(1)));
            }
        }

        startTimer(0);
    }

    /**
     * Stores 68% of the round's tick budget, truncated, as the score, the same ratio
     * calculateStars uses for its top band.
     */
    @Override
    public void passRoundWithMaximum() {

        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundDuration1 * 0.68));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundDuration2 * 0.68));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundDuration3 * 0.68));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundDuration4 * 0.68));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level92Fragment");
        }
    }

    /**
     * Releases views and stops the timer; roundEnded is set so any tick that is already running
     * returns at once.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;

        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
        }

        if (textViews != null) {
            textViews.clear();
        }

        textViews = null;

        if (cardViews != null) {
            cardViews.clear();
        }

        cardViews = null;
        countsTextView = null;
    }

    /**
     * Cancelling the timer stops further ticks while the level is stopped; startTimer creates a
     * new one when a round starts again.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The buttons change or submit the count; any other click, whether the root view or a card,
     * can only open the failure screen, and only once the wrong-answer animation has finished.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.minus_button) {

            String currentNumberString = countsTextView.getText().toString();
            try {
                int currentNumber = Integer.parseInt(currentNumberString);

                currentNumber--;

                // The count never goes below zero; text that cannot be parsed resets the display
                // to 0.
                if (currentNumber >= 0) {
                    countsTextView.setText(String.valueOf(currentNumber));
                }
            } catch (Throwable t) {
                countsTextView.setText(String.valueOf(0));
            }

        } else if (v.getId() == R.id.plus_button) {
            String currentNumberString = countsTextView.getText().toString();
            try {
                int currentNumber = Integer.parseInt(currentNumberString);

                currentNumber++;

                countsTextView.setText(String.valueOf(currentNumber));
            } catch (Throwable t) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.ok_card_view) {

            // The guard is cleared at once, so a double tap or a timeout racing this tap cannot
            // judge the round twice.
            if (!canAnswer) {
                return;
            }

            canAnswer = false;

            timer.cancel();

            boolean valid;
            try {
                // Text that cannot be parsed counts as a wrong answer with userAnswer 0, so the
                // failure screen still has a number to show.
                userAnswer = Integer.parseInt(countsTextView.getText().toString());

                if (userAnswer == correctAnswer) {
                    valid = true;
                } else {
                    valid = false;
                }
            } catch (Throwable t) {
                valid = false;
                userAnswer = 0;
            }

            if (valid) {

                // The elapsed tick count at the moment of the tap is the round's score, which
                // calculateStars adds up later.
                roundScores.put(currentRound, elapsedTicks);

                // Success is shown only after the last round, and calculateStars must run first
                // because it sets starCount.
                if (currentRound == totalRounds) {

                    calculateStars();

                    callback.showSuccessScreen(getBeFasterMessage(), starCount);

                } else {
                    startRound();
                }
            } else {
                showWrongAnswer();
                showFailedLayout();
            }

        } else {
            if (canShowFailedResult) {
                showFailedResult();
            }
        }
    }

    /**
     * The view and grid are built only on the first call, which keeps the rounds, scores and views
     * when the view is created again; the progress reset and the extras run on every call.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        if (rootView == null) {

            initScores();

            levelNumber = 161;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level161, container, false);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Arguments are handled after the views exist, so any handling that touches views finds
        // them in place.
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Only the first host that implements GameCallback is kept, and this override and the Activity
     * overload each set the callback only when it is still null.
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
