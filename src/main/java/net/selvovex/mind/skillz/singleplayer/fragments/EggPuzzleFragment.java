/*
 * Runs a three-round egg arithmetic puzzle: three rows of equations fix the values of a plain, a
 * black and a green egg, and the player steps a counter with plus and minus buttons to the asked
 * value and confirms with the OK card. startRound calls prepareRound to advance currentRound and
 * set the dialog texts and time limit, and nextRound then builds that round's equations, stores
 * correctAnswer and starts a Timer whose ticks fill the progress bar. The OK click, the timeout
 * and the pause hook all clear acceptingAnswers, which gates further answers. A correct answer
 * records the elapsed ticks in roundScores and either starts the next round or scores stars after
 * the last one. A wrong answer or timeout shows the wrong mark and slides the counter controls out
 * for a panel stating the correct value.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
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

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class EggPuzzleFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Value the counter must show for the OK click to pass; cleared by prepareRound until
     * nextRound assigns the round's value.
     */
    private int correctAnswer;
    /**
     * Last answer parsed from the counter, or -1 when the round timed out; showFailure picks its
     * message by testing for a negative value.
     */
    private int userAnswer;
    private final Random random = new Random();

    /**
     * One timer per fragment; startTimer cancels any previous instance before creating a new one,
     * and onRelease nulls it.
     */
    private Timer timer;
    /**
     * Panel with the counter and its buttons; showFailedLayout slides it out and swaps in
     * bottomFailed, which shows the correct answer.
     */
    private View bottomLayout;
    private View bottomFailed;
    private TextView failedTextView;
    private TextView tapToContinueTextView;

    private TextView countsTextView;

    /**
     * Top equation row: three number cells, three egg cells whose drawable is set as background,
     * two operators, the equals sign and the result; the middle and bottom rows below have the
     * same cells.
     */
    private TextView text1Up;
    private TextView text2Up;
    private TextView text3Up;
    private TextView image1Up;
    private TextView image2Up;
    private TextView image3Up;
    private TextView operator1Up;
    private TextView operator2Up;
    private TextView operatorEqualUp;
    private TextView resultTextUp;
    private TextView resultImageUp;

    private TextView text1Middle;
    private TextView image1Middle;
    private TextView operator1Middle;
    private TextView text2Middle;
    private TextView image2Middle;
    private TextView operator2Middle;
    private TextView text3Middle;
    private TextView image3Middle;
    private TextView operatorEqualMiddle;
    private TextView resultTextMiddle;
    private TextView resultImageMiddle;

    private TextView text1Down;
    private TextView image1Down;
    private TextView operator1Down;
    private TextView text2Down;
    private TextView image2Down;
    private TextView operator2Down;
    private TextView text3Down;
    private TextView image3Down;
    private TextView operatorEqualDown;
    private TextView resultTextDown;
    private TextView resultImageDown;

    /**
     * Question row: a multiplier in textAsk beside the egg in imageAsk; the answer is that egg's
     * value times the multiplier, or the value itself when the multiplier is empty.
     */
    private TextView textAsk;
    private TextView imageAsk;
    private TextView operatorAsk;
    private TextView textQuestion;

    /**
     * True only while the timer runs and no answer has been given; gates the OK card and decides
     * whether a tap elsewhere opens the failure dialog.
     */
    private boolean acceptingAnswers = false;
    /**
     * Round limits in timer ticks, not milliseconds; each becomes maxTime for the progress bar and
     * all three scale calculateStars.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;

    public EggPuzzleFragment() {
        // Milliseconds to ticks: with a tickInterval of 100 ms, round 1 allows 50000 / 100 = 500
        // ticks, round 2 600 and round 3 750.
        round1Time = 50000 / tickInterval;
        round2Time = 60000 / tickInterval;
        round3Time = 75000 / tickInterval;
    }

    private void initViews() {
        // The root is clickable so taps outside the controls reach the last branch of onClick,
        // which opens the failure dialog once answers are closed.
        rootView.setOnClickListener(this);

        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailed = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        LinearLayout linearLayout1 = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        // Overrides the orientation from the layout so its children stack vertically.
        linearLayout1.setOrientation(LinearLayout.VERTICAL);

        countsTextView = (TextView) rootView.findViewById(R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);
        countsTextView.setShadowLayer(2, 2, 2, ColorUtils.greyDark);

        // Plus and minus only change the counter; the OK card submits it.
        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    /**
     * This must run before nextRound(), which reads the incremented currentRound to pick the
     * puzzle. It also sets the dialog texts and maxTime for that round.
     */
    private void prepareRound() {
        // Hides the correct-answer panel left by a failed attempt so the round starts from the
        // counter controls.
        bottomFailed.setVisibility(View.GONE);
        // After a full restart this turns 0 into 1; restartRound(true) decrements first so the
        // same round is replayed.
        currentRound++;

        correctAnswer = 0;
        hideAllViews();

        // Rounds outside 1 to 3 keep the previous maxTime and texts.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.set_correct_answer);
            maxTime = round1Time;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
            maxTime = round2Time;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
            maxTime = round3Time;
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        hideAllViews();
        // The wrong mark from a previous failure is hidden but keeps its space.
        wrongView.setVisibility(View.INVISIBLE);
    }

    private Animation createSlideOutAnimation() {
        // Moves the view horizontally from its own place to one parent width to the left; the
        // vertical offset stays 0.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        slide.setRepeatCount(0);
        slide.setDuration(200);
        // Without fill-after the view snaps back when the animation ends, so the listener in
        // showFailedLayout hides it at that moment.
        slide.setFillAfter(false);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    /**
     * Builds the failure dialog opened by a tap outside the controls after answers close: a
     * time-up message with the correct value when userAnswer is negative, otherwise both the
     * correct and the given value, such as 35 and 30.
     */
    private void showFailure() {
        try {
            // getString needs the fragment attached, so a late tap after detaching does nothing.
            if (!isAdded()) return;
            acceptingAnswers = false;
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);

            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level29Fragment setFailedScreen");
        }
    }

    /**
     * Slides the counter controls out to the left over 200 ms; only when that ends are they hidden
     * and the correct-answer panel filled and slid in from the right over 250 ms.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) return;
            acceptingAnswers = false;

            // Made visible first so the slide-out has a visible view to animate.
            bottomLayout.setVisibility(View.VISIBLE);

            Animation animationSlideOut = createSlideOutAnimation();
            animationSlideOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // The animation can end after the fragment is detached, when getString
                        // would fail.
                        if (!isAdded()) return;
                        bottomLayout.setVisibility(View.GONE);

                        bottomFailed.setVisibility(View.VISIBLE);
                        failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));

                        Animation animationSlideIn = createSlideInAnimation();
                        bottomFailed.startAnimation(animationSlideIn);
                    } catch (Throwable e) {
                        Logger.logException(e, "Level29Fragment showFaieldLayout");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            bottomLayout.startAnimation(animationSlideOut);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Only shows views; hiding is done in bulk by hideAllViews.
     */
    private void setVisibleViews(TextView ... views) {
        for (TextView view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts ticks from elapsedTicks on a java.util.Timer thread, setting the progress bar on each
     * run and posting the timeout handling to the UI thread at maxTime. The first run fires at
     * once, so with maxTime 500 the limit is hit on the 500th run, 499 intervals after the start.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        acceptingAnswers = true;
        // Progress is measured in ticks, so its max is the round's tick limit.
        progressBar.setMax(maxTime);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // roundEnded is set by a correct answer, the wrong animation or onRelease;
                    // either flag ends the task on its next run rather than immediately.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // Pre-increment, so the first run shows progress 1, not 0.
                    int counter = ++EggPuzzleFragment.this.elapsedTicks;
                    progressBar.setProgress(counter);

                    if (EggPuzzleFragment.this.elapsedTicks >= maxTime) {
                        cancel();

                        if (!roundEnded) {
                            // Max 1 with progress 1 and then 0 leaves the bar empty.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            final Activity activity = getActivity();
                            // Without an activity the UI can't be updated, so the timeout handling
                            // is dropped.
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked on the UI thread because an OK click may end
                                        // the round between posting and running.
                                        if (!roundEnded) {
                                            // -1 marks a timeout for showFailure; a counter value
                                            // can't be negative because the minus button stops at
                                            // 0.
                                            userAnswer = -1;
                                            showWrongAnimation(true);

                                            showFailedLayout();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Level29Fragment startTimer()");
                }
            }
        };
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Fixed-rate scheduling keeps ticks aligned to elapsed time even when a run is delayed.
        timer.scheduleAtFixedRate(timerTask, 0, tickInterval);
    }

    private void applyTypeface(TextView view) {
        view.setTypeface(AppPreferences.font);
    }

    /**
     * Ends the round and shows the wrong mark through the base class's bounce; when that animation
     * ends, postTapToContinue(0) is called and answers stay closed. The timedOut flag doesn't
     * change the behaviour here.
     */
    private void showWrongAnimation(boolean timedOut) {
        try {
            if (!isAdded()) return;

            // Set first so the running timer task stops on its next tick.
            roundEnded = true;

            // Raised above the equations so the mark isn't covered.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0);
                        acceptingAnswers = false;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimat29onEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level29Fragment");
        }
    }

    /**
     * Hides the number, egg and operator cells of all three rows; equals signs, results and the
     * question row are left alone because every round uses them, and nextRound then reveals only
     * the cells its equations need.
     */
    private void hideAllViews() {
        text1Up.setVisibility(View.GONE);
        text2Up.setVisibility(View.GONE);
        text3Up.setVisibility(View.GONE);
        image1Up.setVisibility(View.GONE);
        image2Up.setVisibility(View.GONE);
        image3Up.setVisibility(View.GONE);
        operator1Up.setVisibility(View.GONE);
        operator2Up.setVisibility(View.GONE);

        text1Middle.setVisibility(View.GONE);
        text2Middle.setVisibility(View.GONE);
        text3Middle.setVisibility(View.GONE);
        image1Middle.setVisibility(View.GONE);
        image2Middle.setVisibility(View.GONE);
        image3Middle.setVisibility(View.GONE);
        operator1Middle.setVisibility(View.GONE);
        operator2Middle.setVisibility(View.GONE);

        text1Down.setVisibility(View.GONE);
        text2Down.setVisibility(View.GONE);
        text3Down.setVisibility(View.GONE);
        image1Down.setVisibility(View.GONE);
        image2Down.setVisibility(View.GONE);
        image3Down.setVisibility(View.GONE);
        operator1Down.setVisibility(View.GONE);
        operator2Down.setVisibility(View.GONE);
    }

    /**
     * Swaps the correct-answer panel back out for the counter controls at the start of each round.
     */
    private void showAnswerLayout() {
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Slides a view in from one parent width to the right to its own place over 250 ms, slowing as
     * it lands; used for the correct-answer panel.
     */
    public Animation createSlideInAnimation() {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(false);
        return slide;
    }

    /**
     * Base-class pause hook: after the base handling, closes answers and reports failure with the
     * pause message, so the round can't go on.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        acceptingAnswers = false;
        callback.showFailed(getLevelTitle(), getString(R.string.level6_on_pause_error), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time;
        // Each entry is the elapsedTicks stored when that round was answered correctly, or the
        // value set by passRoundWithMaximum.
        int elapsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);


        starCount = 1;

        if (elapsed < totalTime * 0.77) {
            starCount = 5;
        } else if (elapsed < totalTime * 0.82) {
            starCount = 4;
        } else if (elapsed < totalTime * 0.88) {
            starCount = 3;
        } else if (elapsed < totalTime * 0.94) {
            starCount = 2;
        }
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
        // Sets the next round's state and texts and hands them to the callback's message dialog;
        // the puzzle itself is built by nextRound, which isn't called here.
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        // Round 1: plain egg is initialValue (26 to 30), black egg value2 (7 to 11) from two black
        // plus one plain, green egg value3 (7 to 11) from green plus black. With 28, 9 and 8 the
        // results read 84, 46 and 17, and the answer is 8.
        if (currentRound == 1) {
            int initialValue = 26 + random.nextInt(5);

            image1Up.setBackgroundResource(R.drawable.egg);
            operator1Up.setText("+");
            image2Up.setBackgroundResource(R.drawable.egg);
            operator2Up.setText("+");
            image3Up.setBackgroundResource(R.drawable.egg);
            // The top row shows no number cells, so it reads egg + egg + egg = 3 × initialValue.
            resultTextUp.setText(String.valueOf(initialValue * 3));
            // Resource 0 clears any background, leaving only the result text.
            resultImageUp.setBackgroundResource(0);

            int value2 = 7 + random.nextInt(5);
            text1Middle.setText("2");

            image1Middle.setBackgroundResource(R.drawable.egg_black);
            operator1Middle.setText("+");
            image2Middle.setBackgroundResource(R.drawable.egg);
            operator1Middle.setText("+");
            resultTextMiddle.setText(String.valueOf(initialValue + 2 * value2));
            resultImageMiddle.setBackgroundResource(0);

            int value3 = 7 + random.nextInt(5);
            image1Down.setBackgroundResource(R.drawable.egg_green);
            operator1Down.setText("+");
            image2Down.setBackgroundResource(R.drawable.egg_black);
            operator1Down.setText("+");
            resultTextDown.setText(String.valueOf(value2 + value3));
            resultImageDown.setBackgroundResource(0);

            // An empty multiplier makes the question ask for one green egg.
            textAsk.setText("");
            imageAsk.setBackgroundResource(R.drawable.egg_green);

            setVisibleViews(image1Up, image2Up, image3Up, operator1Up, operator2Up);
            setVisibleViews(text1Middle, image1Middle, image2Middle, operator1Middle);
            setVisibleViews(image1Down, image2Down, operator1Down);

            correctAnswer = value3;
            countsTextView.setText("0");
        } else if (currentRound == 2) {
            int initialValue = 10 + random.nextInt(4);

            int value1 = 4 + random.nextInt(6);
            int value2 = 4 + random.nextInt(2);
            int value3 = 4 + random.nextInt(2);

            text1Up.setText(String.valueOf(value1));
            image1Up.setBackgroundResource(R.drawable.egg);
            operator1Up.setText("-");
            text2Up.setText(String.valueOf(value2));
            image2Up.setBackgroundResource(R.drawable.egg);
            operator2Up.setText("+");
            text3Up.setText(String.valueOf(value3));
            image3Up.setBackgroundResource(R.drawable.egg);
            // value1 is at least 4 and value2 at most 5, so the egg count value1 − value2 + value3
            // is at least 3 and the result stays positive.
            resultTextUp.setText(String.valueOf(value1 * initialValue - value2 * initialValue + value3 * initialValue));
            resultImageUp.setBackgroundResource(0);

            int value4 = 5 + random.nextInt(3);
            int value5 = 5 + random.nextInt(2);
            text1Middle.setText(String.valueOf(value5));
            image1Middle.setBackgroundResource(R.drawable.egg_black);
            operator1Middle.setText("+");
            text2Middle.setText(String.valueOf(value5));
            image2Middle.setBackgroundResource(R.drawable.egg);
            // Both eggs share the multiplier value5, so the result is value5 × (black + plain).
            resultTextMiddle.setText(String.valueOf(value5 * value4 + value5 * initialValue));
            resultImageMiddle.setBackgroundResource(0);

            int value6 = 5 + random.nextInt(3);
            int value7 = 5 + random.nextInt(2);
            int value8 = 5 + random.nextInt(2);
            int value9 = 5 + random.nextInt(2);
            text1Down.setText(String.valueOf(value7));
            image1Down.setBackgroundResource(R.drawable.egg);
            operator1Down.setText("-");
            text2Down.setText(String.valueOf(value8));
            image2Down.setBackgroundResource(R.drawable.egg_black);
            operator2Down.setText("+");
            text3Down.setText(String.valueOf(value9));
            image3Down.setBackgroundResource(R.drawable.egg_green);
            resultTextDown.setText(String.valueOf(value7 * initialValue - value8 * value4 + value9 * value6));
            resultImageDown.setBackgroundResource(0);

            textAsk.setText("5");

            imageAsk.setBackgroundResource(R.drawable.egg_green);

            setVisibleViews(text1Up, image1Up, text2Up, image2Up, text3Up, image3Up, operator1Up, operator2Up);
            setVisibleViews(text1Middle, image1Middle, text2Middle, image2Middle, operator1Middle);
            setVisibleViews(text1Down, image1Down, text2Down, image2Down, text3Down, image3Down, operator1Down, operator2Down);

            correctAnswer = value6 * 5;
            countsTextView.setText("0");
        } else if (currentRound == 3) {
            int initialValue = 18 + random.nextInt(4);

            int value1 = 9 + random.nextInt(7);
            int value2 = 9 + random.nextInt(2);
            int value3 = 9 + random.nextInt(2);

            text1Up.setText(String.valueOf(value1));
            image1Up.setBackgroundResource(R.drawable.egg);
            operator1Up.setText("-");
            text2Up.setText(String.valueOf(value2));
            image2Up.setBackgroundResource(R.drawable.egg);
            operator2Up.setText("+");
            text3Up.setText(String.valueOf(value3));
            image3Up.setBackgroundResource(R.drawable.egg);
            resultTextUp.setText(String.valueOf(value1 * initialValue - value2 * initialValue + value3 * initialValue));
            resultImageUp.setBackgroundResource(0);

            int value4 = 9 + random.nextInt(3);
            int value5 = 9 + random.nextInt(2);
            text1Middle.setText(String.valueOf(value5));
            image1Middle.setBackgroundResource(R.drawable.egg_black);
            operator1Middle.setText("+");
            text2Middle.setText(String.valueOf(value5));
            image2Middle.setBackgroundResource(R.drawable.egg);
            resultTextMiddle.setText(String.valueOf(value5 * value4 + value5 * initialValue));
            resultImageMiddle.setBackgroundResource(0);

            int value6 = 7 + random.nextInt(3);
            int value7 = 7 + random.nextInt(2);
            int value8 = 7 + random.nextInt(2);
            int value9 = 7 + random.nextInt(2);
            text1Down.setText(String.valueOf(value7));
            image1Down.setBackgroundResource(R.drawable.egg);
            operator1Down.setText("-");
            text2Down.setText(String.valueOf(value8));
            image2Down.setBackgroundResource(R.drawable.egg_black);
            operator2Down.setText("+");
            text3Down.setText(String.valueOf(value9));
            image3Down.setBackgroundResource(R.drawable.egg_green);
            resultTextDown.setText(String.valueOf(value7 * initialValue - value8 * value4 + value9 * value6));
            resultImageDown.setBackgroundResource(0);

            textAsk.setText("5");

            imageAsk.setBackgroundResource(R.drawable.egg_green);

            setVisibleViews(text1Up, image1Up, text2Up, image2Up, text3Up, image3Up, operator1Up, operator2Up);
            setVisibleViews(text1Middle, image1Middle, text2Middle, image2Middle, operator1Middle);
            setVisibleViews(text1Down, image1Down, text2Down, image2Down, text3Down, image3Down, operator1Down, operator2Down);

            correctAnswer = value6 * 5;
            // The counter starts at 29 here, so the player steps up or down from it.
            countsTextView.setText("29");
        }

        // Cleared before the timer starts, since a live task stops as soon as it sees roundEnded.
        roundEnded = false;
        startTimer(0);
        showAnswerLayout();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;
            if (currentRound == 1) {
                roundScores.put(currentRound, (int) (round1Time * 0.76));
            } else if (currentRound == 2) {
                roundScores.put(currentRound, (int) (round2Time * 0.76));
            } else if (currentRound == 3) {
                roundScores.put(currentRound, (int) (round3Time * 0.76));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level23Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable ignore) {
        }
        countsTextView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.minus_button) {

            String text = countsTextView.getText().toString();
            int value;

            try {
                value = Integer.parseInt(text);
                value -= 1;
                // Returns unchanged at 0, so the counter never goes negative; text that doesn't
                // parse resets it to 0.
                if (value < 0) return;
                countsTextView.setText("" + value);
            } catch (Throwable e) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.plus_button) {

            String text = countsTextView.getText().toString();
            int value;

            try {
                value = Integer.parseInt(text);
                // No upper bound on the count.
                value += 1;
                countsTextView.setText("" + value);
            } catch (Throwable e) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.ok_card_view) {

            // Ignores OK after a timeout, after an earlier answer or before the timer starts, so a
            // double tap can't submit twice.
            if (!acceptingAnswers)
                return;
            acceptingAnswers = false;
            // Stops further ticks so elapsedTicks holds the time used.
            timer.cancel();

            boolean correct = false;
            try {
                userAnswer = Integer.parseInt(countsTextView.getText().toString());
                correct = userAnswer == correctAnswer;
            } catch (Throwable ignore) {
                // An unreadable counter counts as answer 0 and is always wrong, since correct
                // stays false.
                userAnswer = 0;
            }

            if (!correct) {
                showWrongAnimation(false);

                showFailedLayout();
                return;
            }

            roundEnded = true;
            // The score is ticks used, so a lower value earns more stars in calculateStars.
            roundScores.put(currentRound, elapsedTicks);
            // After the final round stars are computed and the success screen shown; otherwise the
            // next round is prepared through startRound.
            if (currentRound == totalRounds) {
                calculateStars();

                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        } else {
            // While a round is live, taps elsewhere do nothing.
            if (!acceptingAnswers)
                showFailure();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Scores are initialized and the level number and round count fixed before any round
            // runs.
            initScores();
            levelNumber = 227;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level142, container, false);
            initViews();
        }

        text1Up = (TextView) rootView.findViewById(R.id.text1_up);
        text2Up = (TextView) rootView.findViewById(R.id.text2_up);
        text3Up = (TextView) rootView.findViewById(R.id.text3_up);
        image1Up = (TextView) rootView.findViewById(R.id.image1_up);
        image2Up = (TextView) rootView.findViewById(R.id.image2_up);
        image3Up = (TextView) rootView.findViewById(R.id.image3_up);
        operator1Up = (TextView) rootView.findViewById(R.id.operator1_up);
        operator2Up = (TextView) rootView.findViewById(R.id.operator2_up);
        operatorEqualUp = (TextView) rootView.findViewById(R.id.operatorEqual_up);
        resultTextUp = (TextView) rootView.findViewById(R.id.result_text_up);
        resultImageUp = (TextView) rootView.findViewById(R.id.result_image_up);

        // Only text cells get the app font; egg cells show drawables as backgrounds.
        applyTypeface(text1Up);
        applyTypeface(text2Up);
        applyTypeface(text3Up);
        applyTypeface(operator1Up);
        applyTypeface(operator2Up);
        applyTypeface(operatorEqualUp);
        applyTypeface(resultTextUp);

        text1Middle = (TextView) rootView.findViewById(R.id.text1_middle);
        text2Middle = (TextView) rootView.findViewById(R.id.text2_middle);
        text3Middle = (TextView) rootView.findViewById(R.id.text3_middle);
        image1Middle = (TextView) rootView.findViewById(R.id.image1_middle);
        image2Middle = (TextView) rootView.findViewById(R.id.image2_middle);
        image3Middle = (TextView) rootView.findViewById(R.id.image3_middle);
        operator1Middle = (TextView) rootView.findViewById(R.id.operator1_middle);
        operator2Middle = (TextView) rootView.findViewById(R.id.operator2_middle);
        operatorEqualMiddle = (TextView) rootView.findViewById(R.id.operatorEqual_middle);
        resultTextMiddle = (TextView) rootView.findViewById(R.id.result_text_middle);
        resultImageMiddle = (TextView) rootView.findViewById(R.id.result_image_middle);

        applyTypeface(text1Middle);
        applyTypeface(text2Middle);
        applyTypeface(text3Middle);
        applyTypeface(operator1Middle);
        applyTypeface(operator2Middle);
        applyTypeface(operatorEqualMiddle);
        applyTypeface(resultTextMiddle);

        text1Down = (TextView) rootView.findViewById(R.id.text1_down);
        text2Down = (TextView) rootView.findViewById(R.id.text2_down);
        text3Down = (TextView) rootView.findViewById(R.id.text3_down);
        image1Down = (TextView) rootView.findViewById(R.id.image1_down);
        image2Down = (TextView) rootView.findViewById(R.id.image2_down);
        image3Down = (TextView) rootView.findViewById(R.id.image3_down);
        operator1Down = (TextView) rootView.findViewById(R.id.operator1_down);
        operator2Down = (TextView) rootView.findViewById(R.id.operator2_down);
        operatorEqualDown = (TextView) rootView.findViewById(R.id.operatorEqual_down);
        resultTextDown = (TextView) rootView.findViewById(R.id.result_text_down);
        resultImageDown = (TextView) rootView.findViewById(R.id.result_image_down);

        applyTypeface(text1Down);
        applyTypeface(text2Down);
        applyTypeface(text3Down);
        applyTypeface(operator1Down);
        applyTypeface(operator2Down);
        applyTypeface(operatorEqualDown);
        applyTypeface(resultTextDown);

        imageAsk = (TextView) rootView.findViewById(R.id.image_ask);
        operatorAsk = (TextView) rootView.findViewById(R.id.operator_ask);
        textAsk = (TextView) rootView.findViewById(R.id.text_ask);
        textQuestion = (TextView) rootView.findViewById(R.id.text_question);

        applyTypeface(textQuestion);
        applyTypeface(operatorAsk);
        applyTypeface(textAsk);

        // progressBar was found in initViews, which runs only on the first call, so later calls
        // reuse it.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
