/*
 * Runs a three-round counting level: a 12 by 7 grid of cards is filled with repeated colours, then
 * letters, then two-digit numbers, and the player sets how many distinct values appear with minus
 * and plus buttons before pressing OK. startRound advances the round through prepareRound and asks
 * the callback to show the rule message, while nextRound fills the grid and starts a Timer that
 * counts ticks toward the round's maxTime. A correct count stores the elapsed ticks in roundScores
 * and either starts the next round or, after the third, computes stars and reports success. A
 * wrong count or a timeout sets roundEnded, plays the wrong animation and swaps the bottom
 * controls for a failed panel, after which the next tap on the grid or root view opens the failed
 * screen. The Timer thread and the UI thread both read and write roundEnded and elapsedTicks, and
 * that shared state decides which of these paths wins.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Handles clicks from the root view, every grid card, and the minus, plus and OK controls through
 * one onClick.
 */
public class Level34Fragment extends BaseLevelFragment implements View.OnClickListener {

    private View bottomLayout;
    private View bottomFailed;
    private TextView tapToContinueTextView;
    private TextView failedTextView;
    /**
     * Number of distinct values placed in the grid for the current round; prepareRound sets it to
     * 0 and nextRound picks the real count.
     */
    private int correctAnswer;
    private Timer timer;
    /**
     * answerTextViews and cardViews are filled together in row-major order, so index i in both
     * refers to the same grid cell.
     */
    private ArrayList<TextView> answerTextViews;
    private ArrayList<CardView> cardViews;
    private TextView countsTextView;
    private List<Integer> colors;
    private List<String> letters;
    private List<Integer> numbers;
    /**
     * Guards the OK button so a round is judged once; cleared on submit and on timeout, set again
     * by prepareRound and nextRound.
     */
    private boolean answerEnabled;
    /**
     * Holds -1 after a timeout and 0 when the count text cannot be parsed; showFailedScreen uses
     * the sign to choose its message.
     */
    private int userAnswer;
    /**
     * The Timer fires once every tickInterval milliseconds, so dividing the millisecond length by
     * it gives the round length in ticks; integer division drops any remainder.
     */
    private final int roundOneDuration = 25000 / tickInterval;
    private final int roundTwoDuration = 23000 / tickInterval;
    private final int roundThreeDuration = 22000 / tickInterval;

    /**
     * Set only when the wrong animation finishes, so a tap opens the failed screen only after that
     * animation has played.
     */
    private boolean failedScreenReady = false;


    /**
     * Must run before nextRound, because nextRound chooses grid content from currentRound; a
     * currentRound above 3 keeps the previous header, time and rule.
     */
    private void prepareRound() {
        answerEnabled = true;
        currentRound++;
        correctAnswer = 0;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundOneDuration;
            ruleText = getString(R.string.level34_rule_1);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTwoDuration;
            ruleText = getString(R.string.level34_rule_2);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeDuration;
            ruleText = getString(R.string.level34_rule_3);
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Clears the correct-answer text left by a previous failure so the failed panel starts
        // empty.
        failedTextView.setText(null);

        failedScreenReady = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and scores are built only on the first call; later calls reuse rootView, so only
        // the progress bar is reset here.
        if (rootView == null) {
            initScores();
            this.levelNumber = 34;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level34, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Moves the view one of its own widths to the left over 200 ms; fillAfter is false, so the
     * view jumps back when the slide ends unless the listener hides it.
     */
    private Animation createSlideOutAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        slide.setRepeatCount(0);
        slide.setDuration(200);
        slide.setFillAfter(false);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    /**
     * Slides in from one width to the right and settles at its normal position over 250 ms.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(false);
        return slide;
    }

    private void initViews() {
        rootView.setOnClickListener(this);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailed = rootView.findViewById(R.id.bottom_failed);

        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        random = new Random();
        // Ten colours; round one needs at most 9 distinct values, and the letter and number lists
        // likewise hold more entries than rounds two and three use (12 and 11).
        colors = new ArrayList<>();

        colors.add(AppUtils.ColorUtils.getColor(R.color.brown_bg));

        colors.add(AppUtils.ColorUtils.deepOrangeBg);
        colors.add(AppUtils.ColorUtils.deepPurpleBg);
        colors.add(AppUtils.ColorUtils.greenBg);
        colors.add(AppUtils.ColorUtils.tealBg);

        colors.add(AppUtils.ColorUtils.getColor(R.color.yellow_bg));
        colors.add(AppUtils.ColorUtils.getColor(R.color.blue_bg));
        colors.add(AppUtils.ColorUtils.getColor(R.color.grey_bg));
        colors.add(AppUtils.ColorUtils.getColor(R.color.pink_light_bg));
        colors.add(AppUtils.ColorUtils.getColor(R.color.indigo_bg));

        numbers = new ArrayList<>();
        numbers.add(10);
        numbers.add(12);
        numbers.add(17);
        numbers.add(21);
        numbers.add(22);
        numbers.add(29);
        numbers.add(34);
        numbers.add(38);
        numbers.add(43);
        numbers.add(44);
        numbers.add(55);
        numbers.add(56);
        numbers.add(57);
        numbers.add(79);
        numbers.add(80);
        numbers.add(82);
        numbers.add(91);
        numbers.add(92);


        letters = new ArrayList<>();
        letters.add("Q");
        letters.add("w");
        letters.add("E");
        letters.add("R");
        letters.add("t");
        letters.add("y");
        letters.add("U");
        letters.add("A");
        letters.add("S");
        letters.add("D");
        letters.add("F");
        letters.add("g");
        letters.add("H");
        letters.add("j");
        letters.add("k");
        letters.add("M");
        letters.add("N");

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // 7 columns by 12 rows gives 84 cards, the cell count that nextRound's spacing relies on.
        int columns = 7;
        final int rows = 12;

        LinearLayout linearLayout1 = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);

        answerTextViews = new ArrayList<>();
        cardViews = new ArrayList<>();

        LinearLayout.LayoutParams params;
        // Converts the pixel dimension back to a density-independent number, truncated to a whole
        // value, which is then applied as SP; for example 48 px at density 2 gives 24.
        float textSize = (int) (getResources().getDimension(R.dimen.level15_card_text_size) / getResources().getDisplayMetrics().density);
        int colorWhite = AppUtils.ColorUtils.white;
        int margins = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        LinearLayout layout;
        TextView textView;
        CardView cardView;
        int i;
        int j;

        Activity activity = getActivity();

        for (i = 0; i < rows; i++) {
            layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Weight 1 with MATCH_PARENT in the vertical parent splits the height equally among
            // the 12 rows, and the same weight on cards splits each row's width equally.
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            layout.setLayoutParams(params);
            for (j = 0; j < columns; j++) {
                cardView = new CardView(activity);
                cardView.setRadius(10);
                cardView.setCardBackgroundColor(colorWhite);

                textView = new TextView(activity);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(margins, margins, margins, margins);
                params.gravity = Gravity.CENTER;
                cardView.setLayoutParams(params);


                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);
                cardView.addView(textView);
                // Cards share this listener, but their ids match none of the buttons, so a card
                // tap reaches the failedScreenReady branch of onClick.
                cardView.setOnClickListener(this);
                answerTextViews.add(textView);
                layout.addView(cardView);
                cardViews.add(cardView);
            }

            linearLayout1.addView(layout);
        }

        countsTextView = (TextView) rootView.findViewById(R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level is treated as a failure and reported through the callback with the
        // current round text.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), getString(R.string.you_failed_upper), getRoundText());
    }

    @Override
    public void calculateStars() {
        // Totals of elapsed ticks against total round length. Fewer ticks give more stars: up to
        // 68% of the total gets 5 stars, and 94% or more gets 1. All three round scores must be
        // present, because a missing one fails when it is unboxed.
        int maximum = (roundOneDuration + roundTwoDuration + roundThreeDuration);
        int percentage = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        // percentage is a whole tick count compared against fractional thresholds; with a maximum
        // of 700, 476 ticks gives 5 stars, 500 gives 4, 600 gives 3, 650 gives 2 and 660 gives 1.
        if (percentage <= 0.68 * maximum) {
            starCount = 5;
        } else if (percentage < 0.75 * maximum) {
            starCount = 4;
        } else if (percentage < 0.88 * maximum) {
            starCount = 3;
        } else if (percentage < 0.94 * maximum) {
            starCount = 2;
        }
    }

    /**
     * Round one colours card backgrounds, so later rounds must repaint every card white before
     * showing text.
     */
    private void resetCardColors() {
        for (CardView cv : cardViews) {
            cv.setCardBackgroundColor(AppUtils.ColorUtils.white);
        }
    }

    /**
     * Removes any text and text background left by the previous round so round one shows colour
     * only.
     */
    private void clearTextViews() {
        for (TextView tv : answerTextViews) {
            tv.setText(null);
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setBackground(null);
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // prepareRound increments currentRound, so decrementing here replays the same
                // round, while 0 makes the next round round one.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared before the round starts so the new timer task is not cancelled on its first
            // tick.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Both bounds are inclusive: randomInt(4, 9) returns one of 4, 5, 6, 7, 8 or 9.
     */
    private int randomInt(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            failedScreenReady = false;


            // Only the timeout path sets userAnswer below zero; a submitted wrong or unparsable
            // count shows both the expected and the given number.
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment setFailedScreen");
        }
    }

    private void showFailedLayout() {
        try {
            if (!isAdded()) {
                return;
            }
            // Made visible first so the slide is seen even if an earlier state hid the layout.
            bottomLayout.setVisibility(View.VISIBLE);

            Animation slide = createSlideOutAnimation();

            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden before the failed panel slides in, since without fillAfter the
                    // controls would reappear in place once the slide ends.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailed.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                    bottomFailed.startAnimation(createEnterAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing
                }
            });

            bottomLayout.startAnimation(slide);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment showFailedLayout");
        }
    }


    @Override
    public void nextRound() {
        wrongView.setVisibility(View.INVISIBLE);
        answerEnabled = true;
        failedScreenReady = false;


        // Restores the count controls that a failure in the previous attempt replaced with the
        // failed panel.
        showBottomLayout();
        clearTextViews();
        resetCardColors();

        // each of the first correctAnswer values is placed at evenly spaced cells, the rest are random repeats
        if (currentRound == 1) {
            Collections.shuffle(colors);
            correctAnswer = randomInt(4, 9);
            // Spaces the distinct values evenly; with 9 colours skip is (84 - 9) / 9 = 8, so cells
            // 0, 8, ..., 64 get the first nine colours and all other cells repeat one of them,
            // keeping exactly 9 distinct values.
            int skip = (cardViews.size() - correctAnswer) / correctAnswer;

            int index = 0;
            for (int i = 0; i < cardViews.size(); i++) {
                CardView cardView = cardViews.get(i);
                if (i % skip == 0 && index < correctAnswer) {
                    cardView.setCardBackgroundColor(colors.get(index));
                    index++;
                } else {
                    // Draws only from indices already placed, so filler cells never add a new
                    // distinct value.
                    cardView.setCardBackgroundColor(colors.get(randomInt(0, correctAnswer - 1)));
                }
            }

        } else if (currentRound == 2) {
            Collections.shuffle(letters);
            correctAnswer = randomInt(5, 12);
            // With 12 letters skip is (84 - 12) / 12 = 6 and the last distinct letter lands at
            // cell 66, still inside the 84-cell grid.
            int skip = (cardViews.size() - correctAnswer) / correctAnswer;

            int index = 0;
            for (int i = 0; i < cardViews.size(); i++) {
                TextView textView = answerTextViews.get(i);
                if (i % skip == 0 && index < correctAnswer) {
                    textView.setText(letters.get(index));
                    index++;
                } else {
                    textView.setText(letters.get(randomInt(0, correctAnswer - 1)));
                }
            }
        } else if (currentRound == 3) {
            Collections.shuffle(numbers);
            correctAnswer = randomInt(5, 11);
            // With 11 numbers skip is (84 - 11) / 11 = 6, so the distinct numbers occupy cells 0
            // to 60.
            int skip = (cardViews.size() - correctAnswer) / correctAnswer;

            int index = 0;
            for (int i = 0; i < cardViews.size(); i++) {
                TextView textView = answerTextViews.get(i);
                if (i % skip == 0 && index < correctAnswer) {
                    textView.setText(String.valueOf(numbers.get(index)));
                    index++;
                } else {
                    textView.setText(String.valueOf(numbers.get(randomInt(0, correctAnswer - 1))));
                }
            }
        }

        // Every round starts the player's count at 0.
        countsTextView.setText(String.valueOf(0));

        // Must be cleared before startTimer, since the task cancels itself on any tick that sees
        // roundEnded set.
        roundEnded = false;
        startTimer(0);
    }


    /**
     * Cancels any earlier Timer so only one task ever advances elapsedTicks.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // roundEnded is set by a correct answer or the wrong animation, and isStopped by
                // the level stopping; either ends the ticking.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // Runs on the Timer thread; each tick adds one to elapsedTicks, which a correct
                // answer later stores as the round score.
                progressBar.setProgress(++Level34Fragment.this.elapsedTicks);
                if (Level34Fragment.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Leaves the progress bar empty once time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because an OK press may end
                                    // the round between the last tick and this runnable.
                                    if (!roundEnded) {
                                        answerEnabled = false;
                                        showWrongAnimation();
                                        // -1 makes showFailedScreen report that time ran out
                                        // instead of a wrong count.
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


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Truncating 68% of each duration keeps the sum of the three scores at or
                    // below 0.68 of the maximum, so calculateStars awards 5 stars.
                    roundScores.put(currentRound, (int) (0.68 * roundOneDuration));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (0.68 * roundTwoDuration));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (0.68 * roundThreeDuration));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level23Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Stops the timer, marks the round ended and drops the view lists and callback so no later
        // tick or click uses them.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable ignored) {
        }

        if (answerTextViews != null) {
            answerTextViews.clear();
        }
        answerTextViews = null;
        if (cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        countsTextView = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The callback is taken from the host only when none is set; the Activity overload below
        // follows the same rule.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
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
        // Decrements the count but never below 0; text that does not parse resets the count to 0.
        if (view.getId() == R.id.minus_button) {
            String textNumber = countsTextView.getText().toString();
            try {
                int number = Integer.parseInt(textNumber) - 1;
                if (number >= 0) {
                    countsTextView.setText(String.valueOf(number));
                }
            } catch (Throwable e) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.plus_button) {
            String textNumber = countsTextView.getText().toString();
            try {
                // Increments without an upper bound.
                int number = Integer.parseInt(textNumber) + 1;
                countsTextView.setText(String.valueOf(number));
            } catch (Throwable e) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.ok_card_view) {
            if (!answerEnabled) {
                return;
            }
            // Disabled before anything else so a second OK press during the same round is ignored.
            answerEnabled = false;
            timer.cancel();

            // This local shadows the field; this.correctAnswer is the expected distinct count.
            boolean correctAnswer = false;
            try {
                userAnswer = Integer.parseInt(countsTextView.getText().toString());
                correctAnswer = userAnswer == this.correctAnswer;
            } catch (Throwable ignored) {
                // Unparsable text counts as 0, which never matches because every round places at
                // least 4 distinct values.
                userAnswer = 0;
            }

            if (correctAnswer) {
                roundEnded = true;
                // The score is the elapsed tick count, so fewer ticks mean a faster round and more
                // stars.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    //Level successfully complete
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // startRound moves to the next round through prepareRound and shows its rule
                    // message.
                    startRound();
                }
            } else {
                showWrongAnimation();
                showFailedLayout();
            }
        } else if (failedScreenReady) {
            showFailedScreen();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    private void showBottomLayout() {
        // GONE removes the failed panel from layout entirely, while the controls become visible
        // again.
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }


    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            // Ending the round here also stops the timer task on its next tick.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Once the bounce ends, the tap-to-continue prompt is shown and taps may
                        // open the failed screen, unless the fragment has lost its activity.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failedScreenReady = false;
                            return;
                        }
                        failedScreenReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }
}
