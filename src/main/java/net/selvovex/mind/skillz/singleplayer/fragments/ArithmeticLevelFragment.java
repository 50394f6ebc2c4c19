/*
 * Runs a three-round picture-equation puzzle: each round shows three rows in which stars, donuts
 * and strawberries stand for hidden numbers, and the player works out the asked value with the
 * minus and plus buttons and confirms with the OK card. startRound resets the round state and
 * passes a message to the callback, and nextRound fills the rows, resets the answer to 0 and
 * starts a Timer whose ticks fill the progress bar. onClick checks the answer: a correct one
 * stores the ticks used as the round score and moves on, or after the last round turns the summed
 * scores into stars. A wrong answer or a timeout shakes away the answer bar and shows the correct
 * value, and a later tap elsewhere reports the failure through the callback. The timer thread and
 * the UI thread share elapsedTicks, roundEnded and answerEnabled, and roundEnded stops both later
 * ticks and a queued timeout.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * Besides the answer buttons, this listener is set on the root view, so any tap outside them also
 * reaches onClick.
 */
public class ArithmeticLevelFragment extends BaseLevelFragment implements View.OnClickListener {


    private final Random random = new Random();
    /**
     * Tick budgets for rounds 1 to 3. They become maxTime for the round and are also the yardstick
     * in calculateStars and passRoundWithMaximum.
     */
    private final int level1Time;
    private final int level2Time;
    private final int level3Time;
    /**
     * Bar holding the answer counter and its buttons, shown while a round runs and swapped for
     * bottomFailed after a failure.
     */
    private View bottomLayout;
    private View bottomFailed;
    private TextView failedTextView;
    private TextView tapToContinueTextView;
    /**
     * Value the player must reach, set by nextRound and reset to 0 by prepareRound.
     */
    private int correctAnswer;
    /**
     * Last submitted value; -1 after a timeout, 0 when the counter text could not be parsed.
     */
    private int userAnswer;
    private TextView countsTextView;
    /**
     * True only while a round accepts an answer: startTimer sets it, and every failure path, a
     * submission and onPauseBlocked clear it.
     */
    private boolean answerEnabled = false;
    /**
     * Timer of the current round, replaced on each startTimer call and cancelled on submit, level
     * stop and release.
     */
    private Timer timer;
    private TextView textQuestion;
    private TextView text1Up;
    private TextView image1Up;
    private TextView operator1Up;
    private TextView text2Up;
    private TextView image2Up;
    private TextView operator2Up;
    private TextView text3Up;
    private TextView image3Up;
    private TextView operatorEqualUp;
    private TextView resultTextUp;
    private TextView resultImageUp;
    private TextView textAsk;
    private TextView operatorAsk;
    private TextView imageAsk;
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
     * The budgets are integer divisions by the base class's tickInterval, so any remainder is
     * dropped.
     */
    public ArithmeticLevelFragment() {
        // Allowed time per round, expressed in timer ticks
        level1Time = 44000 / tickInterval;
        level2Time = 49000 / tickInterval;
        level3Time = 52000 / tickInterval;
    }

    /**
     * One-time wiring, run only on the first onCreateView, when rootView is inflated.
     */
    private void setupViews() {
        rootView.setOnClickListener(this);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailed = rootView.findViewById(R.id.bottom_failed);
        failedTextView = rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        wrongView = rootView.findViewById(R.id.viewWrong);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout1);
        // The root view and the OK card share this listener; onClick tells them apart by view id.
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        countsTextView = rootView.findViewById(R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);
        countsTextView.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.greyDark);
        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);

        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    /**
     * Advances currentRound and loads that round's texts and time budget; the rows stay hidden
     * until nextRound fills them. Needs onCreateView to have looked up the row views first, since
     * hideAllTexts uses them.
     */
    private void prepareRound() {
        bottomFailed.setVisibility(View.GONE);
        currentRound++;
        correctAnswer = 0;
        hideAllTexts();
        // Round 1 opens with the level title and later rounds with a congratulation; a round
        // number past 3 keeps the previous texts and maxTime.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.set_correct_answer);
            maxTime = level1Time;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
            maxTime = level2Time;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
            maxTime = level3Time;
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        hideAllTexts();

        // Hides the wrong-answer mark left over from a failed attempt.
        wrongView.setVisibility(View.INVISIBLE);
    }

    /**
     * Slides the view left by its own full width in 200 ms; with fillAfter off it jumps back to
     * its place at the end.
     */
    private Animation createShakeAnimation() {
        final TranslateAnimation shake = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        shake.setRepeatCount(0);
        shake.setDuration(200);
        shake.setFillAfter(false);
        shake.setInterpolator(new AccelerateInterpolator());
        return shake;
    }

    /**
     * Reports the failure through the callback. A negative userAnswer means the time ran out, so
     * only the correct value is shown; otherwise both the correct value and the player's answer
     * are formatted in.
     */
    private void showFailedScreen() {
        try {
            // Guards against the fragment having been detached, since getString needs it attached.
            if (!isAdded())
                return;
            answerEnabled = false;
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable exc) {
            Logger.logException(exc, "Level29Fragment setFailedScreen");
        }
    }

    /**
     * Shakes the answer bar away, then in the animation's end listener replaces it with the failed
     * bar, which states the correct answer and slides in from the right.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded())
                return;
            answerEnabled = false;

            bottomLayout.setVisibility(View.VISIBLE);

            Animation animation = createShakeAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // The end listener runs after the 200 ms animation, when the fragment may
                        // already be detached.
                        if (!isAdded())
                            return;
                        bottomLayout.setVisibility(View.GONE);
                        bottomFailed.setVisibility(View.VISIBLE);
                        failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                        bottomFailed.startAnimation(createSlideInAnimation());
                    } catch (Throwable exc) {
                        Logger.logException(exc, "Level29Fragment showFaieldLayout");
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomLayout.startAnimation(animation);
        } catch (Throwable exc) {
            Logger.logException(exc, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Makes each given view visible; a row's parts not passed here stay hidden from hideAllTexts.
     */
    private void showViews(TextView... views) {
        for (TextView view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a new Timer that adds one tick every tickInterval ms from elapsedTicks, with the
     * first tick at once, so elapsed goes from 0 to 1 right away. Reaching maxTime counts as a
     * timeout.
     */
    private void startTimer(final int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        answerEnabled = true;

        progressBar.setMax(maxTime);
        // Kept as a local so the task cancels the Timer it belongs to even after the timer field
        // has been replaced.
        final Timer roundTimer = new Timer();
        timer = roundTimer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // cancel() only prevents later runs, so this run returns at once.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    // Runs on the Timer's thread and updates the field that onClick reads as the
                    // round score.
                    ++ArithmeticLevelFragment.this.elapsedTicks;
                    progressBar.setProgress(ArithmeticLevelFragment.this.elapsedTicks);
                    // Example: with maxTime 100, the 100th tick cancels the task and the Timer and
                    // starts the timeout path.
                    if (ArithmeticLevelFragment.this.elapsedTicks >= maxTime) {
                        cancel();
                        roundTimer.cancel();
                        if (!roundEnded) {
                            // Leaves the bar empty on a scale of 1.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            // Without an activity the UI cannot be reached, so the timeout is
                            // dropped.
                            if (activity == null) {
                                cancel();
                            } else {
                                // View changes must run on the UI thread, so the timeout is posted
                                // there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because a correct answer or a release can
                                        // set roundEnded between the tick and this runnable.
                                        if (!roundEnded) {
                                            // A negative answer marks a timeout
                                            userAnswer = -1;
                                            showWrongAnimation(true);
                                            showFailedLayout();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable exc) {
                    Logger.logException(exc, "Level29Fragment startTimer()");
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }


    /**
     * Marks the round as ended so that pending timer ticks and a queued timeout do nothing. It
     * then shows the wrong mark with the base class's bounce, and once that ends it posts the
     * tap-to-continue prompt.
     */
    private void showWrongAnimation(boolean timedOut) {
        try {
            if (!isAdded())
                return;
            roundEnded = true;
            // Raises the mark above the puzzle rows so the bounce is not hidden behind them.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    try {
                        if (!isAdded())
                            return;
                        postTapToContinue(0);
                        // Kept off after the animation, so a later root tap reaches
                        // showFailedScreen in onClick.
                        answerEnabled = false;
                    } catch (Throwable exc) {
                        Logger.logException(exc, "Exception in onAnimat29onEnd");
                    }
                }
            });
        } catch (Throwable exc) {
            Logger.logException(exc, "Exception animating Wrong in Level29Fragment");
        }
    }

    /**
     * Hides the count, picture and operator slots of all three rows; the equals signs, result
     * slots and question views are left as they are.
     */
    private void hideAllTexts() {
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
     * Brings back the answer bar in place of the failed bar for a new round.
     */
    private void showAnswerInput() {
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the view in from one full width to the right to its place over 250 ms, slowing at the
     * end.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(false);
        return animation;
    }


    /**
     * Called when the level is paused while it cannot be paused; answers are blocked and the pause
     * error is shown as a failure.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        answerEnabled = false;
        callback.showFailed(getLevelTitle(), getString(R.string.level6_on_pause_error), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Reads the scores stored for rounds 1 to 3.
        int totalAchievedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        int totalNeededTime = level1Time + level2Time + level3Time;
        starCount = 1;
        if (totalAchievedScore < totalNeededTime * 0.77) {
            starCount = 5;
        } else if (totalAchievedScore < totalNeededTime * 0.82) {
            starCount = 4;
        } else if (totalAchievedScore < totalNeededTime * 0.88) {
            starCount = 3;
        } else if (totalAchievedScore < totalNeededTime * 0.94) {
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
            // Cleared before startRound so the new round's timer does not stop on its first tick.
            roundEnded = false;
            startRound();
        } catch (Throwable exc) {
            Logger.logException(exc, "Exception in initForTryAgain:");
        }
    }


    @Override
    public void startRound() {
        prepareRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        // Round 1: three stars sum to 3·starValue, so a star is worth starValue (2 to 5).
        if (currentRound == 1) {
            // nextInt(4) gives 0 to 3, so starValue is 2 to 5 and the top total is 6 to 15.
            int starValue = random.nextInt(4) + 2;
            image1Up.setBackgroundResource(R.drawable.ic_star_on);
            operator1Up.setText("+");
            image2Up.setBackgroundResource(R.drawable.ic_star_on);
            operator2Up.setText("+");
            image3Up.setBackgroundResource(R.drawable.ic_star_on);
            resultTextUp.setText(String.valueOf(starValue * 3));
            // Resource 0 clears any picture from an earlier round, so the result shows the number
            // alone.
            resultImageUp.setBackgroundResource(0);

            // The middle row reads 2 donuts + star = star + 2·donutValue, so a donut is worth
            // donutValue (3 to 7).
            int donutValue = random.nextInt(5) + 3;
            text1Middle.setText("2");
            image1Middle.setBackgroundResource(R.drawable.donuts);
            operator1Middle.setText("+");
            image2Middle.setBackgroundResource(R.drawable.ic_star_on);
            operator1Middle.setText("+");
            resultTextMiddle.setText(String.valueOf(starValue + donutValue * 2));
            resultImageMiddle.setBackgroundResource(0);

            // The bottom row, strawberry + donut, gives strawberry = strawberryValue (3 to 7).
            // Example: values 3, 4 and 5 show totals of 9, 11 and 9, and the answer is 5.
            int strawberryValue = random.nextInt(5) + 3;
            image1Down.setBackgroundResource(R.drawable.strawberry);
            operator1Down.setText("+");
            image2Down.setBackgroundResource(R.drawable.donuts);
            operator1Down.setText("+");
            resultTextDown.setText(String.valueOf(donutValue + strawberryValue));
            resultImageDown.setBackgroundResource(0);

            // Empty count text asks for the value of a single strawberry.
            textAsk.setText("");
            imageAsk.setBackgroundResource(R.drawable.strawberry);
            showViews(image1Up, image2Up, image3Up, operator1Up, operator2Up);
            showViews(text1Middle, image1Middle, image2Middle, operator1Middle);
            showViews(image1Down, image2Down, operator1Down);
            // Example: strawberryValue 6 with donutValue 4 shows 10 in the bottom row and expects
            // 6.
            correctAnswer = strawberryValue;
        } else if (currentRound == 2) {
            // Round 2: a star is worth starValue (4 to 6). The top row shows a·star − b·star
            // + c·star; with a at least 2, b at most 3 and c at least 2, the total is always
            // positive. Example: star 5 with a=4, b=2, c=3 shows 25.
            int starValue = random.nextInt(3) + 4;
            // 2 to 8 stars, then 2 or 3 taken away and 2 or 3 added.
            int firstStarCount = random.nextInt(7) + 2;
            int subtractedStarCount = random.nextInt(2) + 2;
            int addedStarCount = random.nextInt(2) + 2;
            text1Up.setText(String.valueOf(firstStarCount));
            image1Up.setBackgroundResource(R.drawable.ic_star_on);
            operator1Up.setText("-");
            text2Up.setText(String.valueOf(subtractedStarCount));
            image2Up.setBackgroundResource(R.drawable.ic_star_on);
            operator2Up.setText("+");
            text3Up.setText(String.valueOf(addedStarCount));
            image3Up.setBackgroundResource(R.drawable.ic_star_on);
            // Example from the comment above: 4·5 − 2·5 + 3·5 = 25.
            resultTextUp.setText(String.valueOf((firstStarCount * starValue) - (subtractedStarCount * starValue) + (addedStarCount * starValue)));
            resultImageUp.setBackgroundResource(0);

            // The middle row, d·donut + d·star, fixes the donut at donutValue (2 to 4).
            int donutValue = random.nextInt(3) + 2;
            // The same count multiplies both donut and star, so the total is d·(donut + star).
            int middleCount = random.nextInt(2) + 2;
            text1Middle.setText(String.valueOf(middleCount));
            image1Middle.setBackgroundResource(R.drawable.donuts);
            operator1Middle.setText("+");
            text2Middle.setText(String.valueOf(middleCount));
            image2Middle.setBackgroundResource(R.drawable.ic_star_on);
            // Example: d 3, donut 2, star 5 shows 21; with the star known, 21/3 − 5 gives the
            // donut value 2.
            resultTextMiddle.setText(String.valueOf((middleCount * donutValue) + (middleCount * starValue)));
            resultImageMiddle.setBackgroundResource(0);

            // The bottom row fixes the strawberry at strawberryValue (2 to 4). The question asks
            // for 5 strawberries, hence strawberryValue × 5.
            int strawberryValue = random.nextInt(3) + 2;
            // 3 or 4 stars, minus 2 or 3 donuts, plus 2 or 3 strawberries.
            int bottomStarCount = random.nextInt(2) + 3;
            int bottomDonutCount = random.nextInt(2) + 2;
            int bottomStrawberryCount = random.nextInt(2) + 2;
            text1Down.setText(String.valueOf(bottomStarCount));
            image1Down.setBackgroundResource(R.drawable.ic_star_on);
            operator1Down.setText("-");
            text2Down.setText(String.valueOf(bottomDonutCount));
            image2Down.setBackgroundResource(R.drawable.donuts);
            operator2Down.setText("+");
            text3Down.setText(String.valueOf(bottomStrawberryCount));
            image3Down.setBackgroundResource(R.drawable.strawberry);
            // Example: 3·5 − 2·2 + 2·3 = 17 with star 5, donut 2 and strawberry 3, so the answer
            // is 15.
            resultTextDown.setText(String.valueOf((bottomStarCount * starValue) - (bottomDonutCount * donutValue) + (bottomStrawberryCount * strawberryValue)));
            resultImageDown.setBackgroundResource(0);

            textAsk.setText("5");
            imageAsk.setBackgroundResource(R.drawable.strawberry);

            showViews(text1Up, image1Up, text2Up, image2Up, text3Up, image3Up, operator1Up, operator2Up);
            showViews(text1Middle, image1Middle, text2Middle, image2Middle, operator1Middle);
            showViews(text1Down, image1Down, text2Down, image2Down, text3Down, image3Down, operator1Down, operator2Down);
            correctAnswer = strawberryValue * 5;
        } else if (currentRound == 3) {
            // nextInt(1) always returns 0, so topRowCount is always 2 and the top row reads 2
            // stars + 2 stars = 2 strawberries, making a strawberry worth two stars.
            int topRowCount = random.nextInt(1) + 2;
            text1Up.setText(String.valueOf(topRowCount));
            image1Up.setBackgroundResource(R.drawable.ic_star_on);
            operator1Up.setText("+");
            text2Up.setText(String.valueOf(topRowCount));
            image2Up.setBackgroundResource(R.drawable.ic_star_on);
            resultTextUp.setText(String.valueOf(topRowCount));
            resultImageUp.setBackgroundResource(R.drawable.strawberry);

            int donutsValue = random.nextInt(4) + 5;
            // With count 2 the middle row is 4 strawberries − 8 stars + 2 donuts; the first two
            // terms cancel, so 2 donuts = 2·donutsValue.
            text1Middle.setText(String.valueOf(topRowCount * 2));
            image1Middle.setBackgroundResource(R.drawable.strawberry);
            operator1Middle.setText("-");
            text2Middle.setText(String.valueOf(topRowCount * 4));
            image2Middle.setBackgroundResource(R.drawable.ic_star_on);
            operator2Middle.setText("+");
            text3Middle.setText(String.valueOf(2));
            image3Middle.setBackgroundResource(R.drawable.donuts);
            // Example: donutsValue 7 shows 14, fixing the donut at 7.
            resultTextMiddle.setText(String.valueOf(donutsValue * 2));
            resultImageMiddle.setBackgroundResource(0);

            // This is the star's value (4 to 6), because the bottom row reads star + donut =
            // starValue + donutsValue. The asked strawberry is worth twice
            // that, so 5 gives an answer of 10.
            int starValue = random.nextInt(3) + 4;
            image1Down.setBackgroundResource(R.drawable.ic_star_on);
            operator1Down.setText("+");
            image2Down.setBackgroundResource(R.drawable.donuts);
            // Example: star 5 and donut 7 show 12; with the donut known, the star is 5.
            resultTextDown.setText(String.valueOf(starValue + donutsValue));
            resultImageDown.setBackgroundResource(0);

            textAsk.setText("");
            imageAsk.setBackgroundResource(R.drawable.strawberry);
            showViews(text1Up, image1Up, operator1Up, text2Up, image2Up);
            showViews(text1Middle, image1Middle, operator1Middle, text2Middle, image2Middle, operator2Middle, text3Middle, image3Middle);
            showViews(image1Down, operator1Down, image2Down);
            // correctAnswer is assigned inside this log call's expression, so the assignment
            // happens only as part of this line; without it the answer would stay at the 0 set by
            // prepareRound.
            Logger.logTrace("OneApple: " + topRowCount + " strawbery: " + (correctAnswer = starValue * 2) + " donuts: " + donutsValue);
        }

        // The counter restarts at 0 for each puzzle.
        countsTextView.setText(String.valueOf(0));
        roundEnded = false;
        // Starts from 0 ticks and turns on answerEnabled, so the OK card works from here on.
        startTimer(0);
        showAnswerInput();
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (level1Time * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (level2Time * 0.76));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (level3Time * 0.76));
                }
            }
        } catch (Throwable exc) {
            Logger.logException(exc, "Exception in passRoundWithMaximum in Level23Fragment");
        }
    }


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
        } catch (Throwable ignored) {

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
    public void onClick(View view) {
        if (view.getId() == R.id.minus_button) {
            // Decrements the counter but never below 0; text that does not parse as an int resets
            // it to 0.
            String valueStr = countsTextView.getText().toString();
            try {
                int temp = Integer.parseInt(valueStr);
                temp--;
                if (temp >= 0) {
                    countsTextView.setText(temp + "");
                }
            } catch (Throwable exc) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.plus_button) {
            // Increments the counter with no upper bound; text that does not parse as an int
            // resets it to 0.
            String valueStr = countsTextView.getText().toString();
            try {
                int temp = Integer.parseInt(valueStr);
                temp++;
                countsTextView.setText(temp + "");
            } catch (Throwable exc) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.ok_card_view) {
            // answerEnabled is cleared right away, so a second tap or a late timeout cannot submit
            // twice.
            if (!answerEnabled)
                return;
            answerEnabled = false;
            // Stops the ticks so elapsedTicks keeps the time at which the answer was given.
            timer.cancel();

            boolean correctAns = false;
            try {
                String userAnswerStr = countsTextView.getText().toString();
                userAnswer = Integer.parseInt(userAnswerStr);
                correctAns = userAnswer == correctAnswer;
            } catch (Throwable ignored) {
                // An unparsable counter counts as the answer 0, which is shown as the player's
                // answer on the failed screen.
                userAnswer = 0;
            }
            if (correctAns) {
                // The round's score is the number of ticks used so far; calculateStars rewards
                // fewer. roundEnded turns a queued timeout runnable into a no-op.
                roundEnded = true;
                // Example: answering after 30 ticks stores 30 for this round.
                roundScores.put(currentRound, elapsedTicks);
                // totalRounds is set to 3 in onCreateView, so this is the end of round 3.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Goes straight on to the next round's intro; prepareRound advances
                    // currentRound.
                    startRound();
                }
            } else {
                // The same failure path as a timeout, but userAnswer keeps the submitted value.
                showWrongAnimation(false);
                showFailedLayout();
            }
        } else {
            // Tapping elsewhere after a failed round shows the failed screen
            if (answerEnabled)
                return;
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            // Fixes the level number and the round count that onClick compares currentRound with.
            levelNumber = 29;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level29, container, false);
            setupViews();
        }

        text1Up = rootView.findViewById(R.id.text1_up);
        text2Up = rootView.findViewById(R.id.text2_up);
        text3Up = rootView.findViewById(R.id.text3_up);
        image1Up = rootView.findViewById(R.id.image1_up);
        image2Up = rootView.findViewById(R.id.image2_up);
        image3Up = rootView.findViewById(R.id.image3_up);
        operator1Up = rootView.findViewById(R.id.operator1_up);
        operator2Up = rootView.findViewById(R.id.operator2_up);
        operatorEqualUp = rootView.findViewById(R.id.operatorEqual_up);
        resultTextUp = rootView.findViewById(R.id.result_text_up);
        resultImageUp = rootView.findViewById(R.id.result_image_up);
        applyTypeface(text1Up);
        applyTypeface(text2Up);
        applyTypeface(text3Up);
        applyTypeface(operator1Up);
        applyTypeface(operator2Up);
        applyTypeface(operatorEqualUp);
        applyTypeface(resultTextUp);

        text1Middle = rootView.findViewById(R.id.text1_middle);
        text2Middle = rootView.findViewById(R.id.text2_middle);
        text3Middle = rootView.findViewById(R.id.text3_middle);
        image1Middle = rootView.findViewById(R.id.image1_middle);
        image2Middle = rootView.findViewById(R.id.image2_middle);
        image3Middle = rootView.findViewById(R.id.image3_middle);
        operator1Middle = rootView.findViewById(R.id.operator1_middle);
        operator2Middle = rootView.findViewById(R.id.operator2_middle);
        operatorEqualMiddle = rootView.findViewById(R.id.operatorEqual_middle);
        resultTextMiddle = rootView.findViewById(R.id.result_text_middle);
        resultImageMiddle = rootView.findViewById(R.id.result_image_middle);
        applyTypeface(text1Middle);
        applyTypeface(text2Middle);
        applyTypeface(text3Middle);
        applyTypeface(operator1Middle);
        applyTypeface(operator2Middle);
        applyTypeface(operatorEqualMiddle);
        applyTypeface(resultTextMiddle);

        text1Down = rootView.findViewById(R.id.text1_down);
        text2Down = rootView.findViewById(R.id.text2_down);
        text3Down = rootView.findViewById(R.id.text3_down);
        image1Down = rootView.findViewById(R.id.image1_down);
        image2Down = rootView.findViewById(R.id.image2_down);
        image3Down = rootView.findViewById(R.id.image3_down);
        operator1Down = rootView.findViewById(R.id.operator1_down);
        operator2Down = rootView.findViewById(R.id.operator2_down);
        operatorEqualDown = rootView.findViewById(R.id.operatorEqual_down);
        resultTextDown = rootView.findViewById(R.id.result_text_down);
        resultImageDown = rootView.findViewById(R.id.result_image_down);
        applyTypeface(text1Down);
        applyTypeface(text2Down);
        applyTypeface(text3Down);
        applyTypeface(operator1Down);
        applyTypeface(operator2Down);
        applyTypeface(operatorEqualDown);
        applyTypeface(resultTextDown);

        imageAsk = rootView.findViewById(R.id.image_ask);
        operatorAsk = rootView.findViewById(R.id.operator_ask);
        textAsk = rootView.findViewById(R.id.text_ask);
        textQuestion = rootView.findViewById(R.id.text_question);
        applyTypeface(operatorAsk);
        applyTypeface(textAsk);
        applyTypeface(textQuestion);

        // Starts each created view with an empty, visible progress bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Passes the fragment arguments to the base class before the view is returned.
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
