/*
 * Runs a three-round counting puzzle. Each round fills three rows of equations that mix numbers
 * with egg pictures of random value, and the player sets a counter with minus and plus buttons and
 * confirms with OK. startRound advances the round and has the callback show an intro message;
 * nextRound fills the rows, computes correctAnswer and starts a java.util.Timer. The timer ticks a
 * progress bar on its own thread and moves time-up handling onto the UI thread. The fields
 * answering, roundEnded, elapsedTicks, correctAnswer and userAnswer are shared between that timer,
 * the click handler and the animation callbacks. A correct answer stores the tick count as the
 * round score, and after the last round the summed scores become a star rating. A wrong answer or
 * time-up swaps the counter panel for a failed panel.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CountingLevelFragment extends BaseLevelFragment
        implements View.OnClickListener {

    /**
     * Unseeded, so every play draws new picture values for each round.
     */
    private final Random random = new Random();
    /**
     * Replaced by every startTimer call. It is cancelled by OK, onLevelStop and onRelease.
     */
    private Timer timer;

    /**
     * Set true only by startTimer. Cleared when OK is pressed, when the wrong animation ends, when
     * the failed layout starts and when a pause is blocked. OK is ignored while it is false, and a
     * background tap opens the failed screen only while it is false.
     */
    private boolean answering = false;

    /**
     * Slots for three equation rows (up, middle, down) and one question row. Each row has up to
     * three number slots, picture slots that show an egg as a background, two operators, an equals
     * sign and a result.
     */
    private TextView operatorAsk, imageAsk, textAsk, textQuestion;
    private TextView text1Up, text2Up, text3Up;
    private TextView image1Up, image2Up, image3Up;
    private TextView operator1Up, operator2Up, operatorEqualUp;
    private TextView resultTextUp, resultImageUp;
    private TextView text1Middle, image1Middle, operator1Middle;
    private TextView text2Middle, image2Middle, operator2Middle, text3Middle, image3Middle, operatorEqualMiddle;
    private TextView resultTextMiddle, resultImageMiddle;
    private TextView text1Down, image1Down, operator1Down;
    private TextView text2Down, image2Down, operator2Down, text3Down, image3Down, operatorEqualDown;
    private TextView resultTextDown, resultImageDown;
    /**
     * Holds the player's count as decimal text, which the buttons and OK parse back with
     * Integer.parseInt.
     */
    private TextView countsTextView;
    /**
     * Set to -1 to mark time-up and to 0 when the counter text fails to parse. showFailedScreen
     * picks its message from the sign of this value.
     */
    private int userAnswer;
    /**
     * Reset to 0 by prepareNextRound and set by nextRound to the value the question row asks for.
     */
    private int correctAnswer;

    /**
     * Limits are counted in timer ticks, not milliseconds, and integer division drops any
     * remainder. For example, a 100 ms tick would give 500, 600 and 750 ticks for the three
     * rounds.
     */
    private final int firstRoundTimeLimit = 50000 / tickInterval;
    private final int secondRoundTimeLimit = 60000 / tickInterval;
    private final int thirdRoundTimeLimit = 75000 / tickInterval;

    /**
     * bottomLayout holds the counter controls and bottomFailed holds the failed message. Only one
     * of the two is meant to be visible at a time.
     */
    private View bottomLayout, bottomFailed;
    private TextView failedTextView, tapToContinueTextView;

    /**
     * A public no-argument constructor, which the Android fragment framework needs when it
     * recreates the fragment.
     */
    public CountingLevelFragment() {

    }

    /**
     * Called only once, when onCreateView first inflates the root view. It binds the controls that
     * do not depend on the round.
     */
    private void initViews() {
        // The root view also listens for clicks, so a tap anywhere outside the buttons reaches the
        // last branch of onClick.
        rootView.setOnClickListener(this);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailed = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        // wrongView and progressBar are fields inherited from the base fragment and are assigned
        // here.
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        countsTextView = (TextView) rootView.findViewById(R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);
        countsTextView.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.greyDark);

        // All three controls route to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    /**
     * Slides a view in from one parent width to the right, over 250 ms, slowing down as it
     * arrives. With fillAfter off, the view settles at its normal layout position.
     */
    public Animation createSlideInAnimation() {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(false);
        return anim;
    }

    /**
     * Slides a view out to the left by one parent width, over 200 ms, speeding up.
     * showFailedLayout swaps the panels in this animation's end listener.
     */
    private Animation createSlideOutAnimation() {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(false);
        anim.setInterpolator(new AccelerateInterpolator());

        return anim;
    }

    /**
     * Starts a fresh countdown for the round. It resets the tick count, opens the round and
     * cancels any earlier timer so that only one timer ticks. Ticks run on the timer thread at a
     * fixed rate of tickInterval ms, starting at once. Because the first tick raises elapsedTicks
     * to 1 immediately, a maxTime of 500 ends on the 500th tick, about 499 intervals after the
     * start.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        answering = true;
        roundEnded = false;

        // maxTime must already hold the round's limit from prepareNextRound, or the bar's scale is
        // wrong.
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // An uncaught exception in a java.util.Timer task would end the timer thread, so the body
        // catches and logs every Throwable.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // The task stops itself once OK, the wrong animation or onRelease has ended
                    // the round, or once the base fragment reports that it has stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // elapsedTicks is read later by onClick as the round score, so the score is
                    // the number of ticks taken to answer.
                    progressBar.setProgress(++CountingLevelFragment.this.elapsedTicks);
                    if (CountingLevelFragment.this.elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Leaves the bar empty on a scale of 1 once time has run out.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            // getActivity returns null once the fragment is detached, and then
                            // there is no UI thread to post the time-up handling to.
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because OK may end the round
                                    // between this tick and the moment the runnable runs.
                                    if (!roundEnded) {
                                        // -1 makes showFailedScreen report time-up instead of a
                                        // wrong answer.
                                        userAnswer = -1;
                                        showWrongAnimation(true);
                                        showFailedLayout();
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable th) {
                    Logger.logException(th, "Level29Fragment startTimer()");
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Hides only the number, picture and operator slots of the three rows. The equals signs,
     * results and question row stay as they are. Each nextRound branch then shows only the slots
     * its equations use.
     */
    private void hideAllNumbers() {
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
     * Advances currentRound and sets the header, rule text and time limit for the new round.
     * restartRound lowers currentRound first, so that this increment repeats the same round or
     * starts again at 1. A round number outside 1 to 3 keeps the previous limit and header.
     */
    private void prepareNextRound() {
        bottomFailed.setVisibility(View.GONE);
        currentRound++;
        correctAnswer = 0;
        hideAllNumbers();
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.set_correct_answer);
            maxTime = firstRoundTimeLimit;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
            maxTime = secondRoundTimeLimit;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
            maxTime = thirdRoundTimeLimit;
        }

        // Stored for startRound, which passes these texts, with the header and rule, to the
        // callback's intro message.
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        hideAllNumbers();
        // INVISIBLE rather than GONE, so the wrong marker keeps its place in the layout.
        wrongView.setVisibility(View.INVISIBLE);
    }

    /**
     * Ends the round right away, so the timer stops on its next tick and a pending time-up
     * runnable does nothing. It then bounces the wrong marker on top of the other views. Only when
     * that animation ends is answering cleared, so a background tap opens the failed screen only
     * after the marker has played.
     */
    private void showWrongAnimation(boolean timeUp) {
        try {
            // getString and the view calls need an attached fragment, so every callback here
            // returns early once the fragment is detached.
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        // Runs inside the animation end listener, after the bounce has finished.
                        postTapToContinue(0);
                        answering = false;

                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimat29onEnd");
                    }
                }
            });

        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level29Fragment");
        }
    }

    /**
     * Makes each given view visible. nextRound uses it to reveal the slots of the current puzzle.
     */
    private void showTextViews(TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached from a background tap after a failed round. A negative userAnswer gives the time-up
     * title with the correct answer. Otherwise both values are shown, for example a correct 35
     * against an entered 30.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            answering = false;
            // Only time-up sets a negative value. A parse failure stores 0, so it is reported as
            // the answer 0.
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable th) {
            Logger.logException(th, "Level29Fragment setFailedScreen");
        }
    }

    /**
     * Plays the failure sequence in the bottom area. The counter panel slides out, and when that
     * ends it is hidden and the failed panel slides in, showing the correct answer. Both time-up
     * and a wrong OK reach this method.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) return;
            answering = false;
            bottomLayout.setVisibility(View.VISIBLE);
            Animation animation = createSlideOutAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (!isAdded()) return;
                        bottomLayout.setVisibility(View.GONE);
                        bottomFailed.setVisibility(View.VISIBLE);
                        // correctAnswer still holds this round's value here, because only
                        // prepareNextRound and nextRound change it.
                        failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                        bottomFailed.startAnimation(createSlideInAnimation());
                    } catch (Throwable th) {
                        Logger.logException(th, "Level29Fragment showFaieldLayout");
                    }
                }
            });

            bottomLayout.startAnimation(animation);
        } catch (Throwable th) {
            Logger.logException(th, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Brings the counter panel back for a new round, hiding any failed panel left from a previous
     * attempt.
     */
    private void showBottomLayout() {
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * After the base fragment's handling, closes answering and reports the pause error through the
     * callback as a failure of the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        answering = false;
        callback.showFailed(getLevelTitle(), getString(R.string.level6_on_pause_error), "", getRoundText());
    }

    /**
     * Scores are counted in ticks, so a lower total is better. The three round scores are compared
     * with the summed limits: under 77% earns 5 stars, under 82% earns 4, under 88% earns 3, under
     * 94% earns 2, and anything else earns 1. For example, with limits of 500, 600 and 750 ticks
     * (1850 in total), a total of 1400 is under 1424.5 and earns 5 stars, while 1600 is under 1628
     * but not under 1517 and earns 3.
     */
    @Override
    public void calculateStars() {
        int totalTime = firstRoundTimeLimit + secondRoundTimeLimit + thirdRoundTimeLimit;
        // Each of the three rounds must have a score stored, because the boxed values are unboxed
        // here.
        int totalMyTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalMyTime < 0.77 * totalTime) {
            starCount = 5;
        } else if (totalMyTime < 0.82 * totalTime) {
            starCount = 4;
        } else if (totalMyTime < 0.88 * totalTime) {
            starCount = 3;
        } else if (totalMyTime < 0.94 * totalTime) {
            starCount = 2;
        }
    }

    /**
     * tryAgain repeats the current round, because prepareNextRound adds the 1 back. Otherwise
     * currentRound is reset to 0 so that play restarts at round 1.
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
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only shows the intro message. The puzzle itself is filled and timed later, by nextRound.
     */
    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds the puzzle for currentRound. The top row fixes the plain egg's value, the middle row
     * then fixes the black egg's, and the bottom row fixes the green egg's. The question row asks
     * for the green egg, or for 5 green eggs, and correctAnswer is set to match.
     */
    @Override
    public void nextRound() {
        if (currentRound == 1) {
            // Round 1 has egg + egg + egg, so the top result is 3 times the egg's value.
            int num1 = random.nextInt(5) + 6;//6..10
            int numSum1 = num1 * 3;
            image1Up.setBackgroundResource(R.drawable.egg);
            operator1Up.setText("+");
            image2Up.setBackgroundResource(R.drawable.egg);
            operator2Up.setText("+");
            image3Up.setBackgroundResource(R.drawable.egg);
            resultTextUp.setText(String.valueOf(numSum1));
            resultImageUp.setBackgroundResource(0);

            int num2 = random.nextInt(5) + 7;//7..11
            // 2 black eggs + 1 egg equals num1 + 2*num2, so a black egg is worth num2.
            int numSum2 = num1 + 2 * num2;
            text1Middle.setText("2");
            image1Middle.setBackgroundResource(R.drawable.egg_black);
            operator1Middle.setText("+");
            image2Middle.setBackgroundResource(R.drawable.egg);
            operator1Middle.setText("+");
            resultTextMiddle.setText(String.valueOf(numSum2));
            resultImageMiddle.setBackgroundResource(0);

            int num3 = random.nextInt(5) + 7;
            // Green egg + black egg equals num2 + num3, so a green egg is worth num3. For example,
            // num1 8, num2 9 and num3 10 give results of 24, 26 and 19, and the answer is 10.
            int numSum3 = num2 + num3;
            image1Down.setBackgroundResource(R.drawable.egg_green);
            operator1Down.setText("+");
            image2Down.setBackgroundResource(R.drawable.egg_black);
            operator1Down.setText("+");
            resultTextDown.setText(String.valueOf(numSum3));
            resultImageDown.setBackgroundResource(0);

            // An empty count leaves the question as a single green egg.
            textAsk.setText("");
            imageAsk.setBackgroundResource(R.drawable.egg_green);

            showTextViews(image1Up, image2Up, image3Up, operator1Up, operator2Up);
            showTextViews(text1Middle, image1Middle, image2Middle, operator1Middle);
            showTextViews(image1Down, image2Down, operator1Down);
            // The counter starts at 0 in rounds 1 and 2.
            correctAnswer = num3;
            countsTextView.setText("0");

        } else if (currentRound == 2) {
            // In rounds 2 and 3, result is the plain egg's value and each number slot multiplies
            // the picture after it.
            int result = random.nextInt(4) + 4;//4..7
            int num1 = random.nextInt(6) + 4;//4..9
            int num2 = random.nextInt(2) + 4;//4..5
            int num3 = random.nextInt(2) + 4;//4..5
            text1Up.setText(String.valueOf(num1));
            image1Up.setBackgroundResource(R.drawable.egg);
            operator1Up.setText("-");
            text2Up.setText(String.valueOf(num2));
            image2Up.setBackgroundResource(R.drawable.egg);
            operator2Up.setText("+");
            text3Up.setText(String.valueOf(num3));
            image3Up.setBackgroundResource(R.drawable.egg);
            // The top row reads num1 eggs - num2 eggs + num3 eggs, so the plain egg's value is
            // result.
            int res = num1 * result - num2 * result + num3 * result;
            resultTextUp.setText(String.valueOf(res));
            resultImageUp.setBackgroundResource(0);

            int num4 = random.nextInt(3) + 5;   //5..7
            int num5 = random.nextInt(2) + 5; //5..6
            text1Middle.setText(String.valueOf(num5));
            image1Middle.setBackgroundResource(R.drawable.egg_black);
            operator1Middle.setText("+");
            text2Middle.setText(String.valueOf(num5));
            image2Middle.setBackgroundResource(R.drawable.egg);
            // num5 black eggs + num5 eggs equals num5*num4 + num5*result, so a black egg is worth
            // num4.
            res = num5 * num4 + num5 * result;
            resultTextMiddle.setText(String.valueOf(res));
            resultImageMiddle.setBackgroundResource(0);

            int num6 = random.nextInt(3) + 5;   //5..7
            int num7 = random.nextInt(2) + 5;
            int num8 = random.nextInt(2) + 5;
            int num9 = random.nextInt(2) + 5;
            text1Down.setText(String.valueOf(num7));
            image1Down.setBackgroundResource(R.drawable.egg);
            operator1Down.setText("-");
            text2Down.setText(String.valueOf(num8));
            image2Down.setBackgroundResource(R.drawable.egg_black);
            operator2Down.setText("+");
            text3Down.setText(String.valueOf(num9));
            image3Down.setBackgroundResource(R.drawable.egg_green);
            // The bottom row reads num7 eggs - num8 black eggs + num9 green eggs, so a green egg
            // is worth num6. For example, result 5 with num1 6, num2 4 and num3 5 gives 35. num4 6
            // with num5 5 gives 55. num6 7 with num7 5, num8 6 and num9 5 gives 25 - 36 + 35 = 24.
            res = num7 * result - num8 * num4 + num9 * num6;
            resultTextDown.setText(String.valueOf(res));
            resultImageDown.setBackgroundResource(0);

            // The question is 5 green eggs, which matches correctAnswer = num6 * 5. In the example
            // above that is 35.
            textAsk.setText("5");
            imageAsk.setBackgroundResource(R.drawable.egg_green);

            showTextViews(text1Up, text2Up, text3Up, image1Up, image2Up, image3Up, operator1Up, operator2Up);
            showTextViews(text1Middle, text2Middle, image1Middle, image2Middle, operator1Middle);
            showTextViews(text1Down, image1Down, text2Down, image2Down, text3Down, image3Down, operator1Down, operator2Down);
            correctAnswer = num6 * 5;
            countsTextView.setText("0");
        } else if (currentRound == 3) {
            // Round 3 uses the same three equations as round 2, with larger ranges. For example,
            // result 9 and num6 8 give an answer of 40.
            int result = random.nextInt(4) + 8;//8..11
            int num1 = random.nextInt(7) + 9;//9..15
            int num2 = random.nextInt(2) + 9;//9..10
            int num3 = random.nextInt(2) + 9;//9..10
            text1Up.setText(String.valueOf(num1));
            image1Up.setBackgroundResource(R.drawable.egg);
            operator1Up.setText("-");
            text2Up.setText(String.valueOf(num2));
            image2Up.setBackgroundResource(R.drawable.egg);
            operator2Up.setText("+");
            text3Up.setText(String.valueOf(num3));
            image3Up.setBackgroundResource(R.drawable.egg);
            int res = num1 * result - num2 * result + num3 * result;
            resultTextUp.setText(String.valueOf(res));
            resultImageUp.setBackgroundResource(0);

            int num4 = random.nextInt(3) + 9;   //9..11
            int num5 = random.nextInt(2) + 9; //9..10
            text1Middle.setText(String.valueOf(num5));
            image1Middle.setBackgroundResource(R.drawable.egg_black);
            operator1Middle.setText("+");
            text2Middle.setText(String.valueOf(num5));
            image2Middle.setBackgroundResource(R.drawable.egg);
            res = num5 * num4 + num5 * result;
            resultTextMiddle.setText(String.valueOf(res));
            resultImageMiddle.setBackgroundResource(0);

            int num6 = random.nextInt(3) + 7;   //7..9
            int num7 = random.nextInt(2) + 7;
            int num8 = random.nextInt(2) + 7;
            int num9 = random.nextInt(2) + 7;
            text1Down.setText(String.valueOf(num7));
            image1Down.setBackgroundResource(R.drawable.egg);
            operator1Down.setText("-");
            text2Down.setText(String.valueOf(num8));
            image2Down.setBackgroundResource(R.drawable.egg_black);
            operator2Down.setText("+");
            text3Down.setText(String.valueOf(num9));
            image3Down.setBackgroundResource(R.drawable.egg_green);
            res = num7 * result - num8 * num4 + num9 * num6;
            resultTextDown.setText(String.valueOf(res));
            resultImageDown.setBackgroundResource(0);

            textAsk.setText("5");
            imageAsk.setBackgroundResource(R.drawable.egg_green);

            showTextViews(text1Up, text2Up, text3Up, image1Up, image2Up, image3Up, operator1Up, operator2Up);
            showTextViews(text1Middle, text2Middle, image1Middle, image2Middle, operator1Middle);
            showTextViews(text1Down, image1Down, text2Down, image2Down, text3Down, image3Down, operator1Down, operator2Down);
            correctAnswer = num6 * 5;

            // Unlike the earlier rounds, the counter starts at 29 here.
            countsTextView.setText("29");

        }

        // The timer starts only after the rows are filled, so the time counted covers a puzzle
        // that is already visible.
        startTimer(0);
        showBottomLayout();
    }

    /**
     * Records 76% of the current round's limit as its score. That is just under the 77% five-star
     * line: with limits of 500, 600 and 750 ticks, the stored 380, 456 and 570 add up to 1406,
     * which is under 1424.5. It does nothing when roundScores is null or the round is outside 1 to
     * 3.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;
            if (currentRound == 1) {
                roundScores.put(currentRound, (int) (firstRoundTimeLimit * 0.76));
            } else if (currentRound == 2) {
                roundScores.put(currentRound, (int) (secondRoundTimeLimit * 0.76));
            } else if (currentRound == 3) {
                roundScores.put(currentRound, (int) (thirdRoundTimeLimit * 0.76));
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in passRoundWithMaximum in Level23Fragment");
        }
    }

    /**
     * Drops the views and the callback. It sets roundEnded before cancelling the timer, so any
     * tick already running stops itself, and it ignores any error thrown by the cancel.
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
        } catch (Throwable th) {
        }

        countsTextView = null;
    }

    /**
     * Cancels the timer but keeps the field. The next startTimer cancels it again, harmlessly, and
     * makes a new one.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Adopts the host as the callback only if it implements GameCallback and no callback is set
     * yet. The Activity overload below does the same, and whichever runs first wins.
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

    /**
     * Dispatches by view id: minus, plus, OK, and any other click, which comes from the root
     * background.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.minus_button) {
            String countText = countsTextView.getText().toString();
            try {
                int newCount = Integer.parseInt(countText) - 1;

                // The count never goes below 0. Text that does not parse resets the counter to 0
                // instead of changing it.
                if (newCount >= 0) {
                    countsTextView.setText("" + newCount);
                }
            } catch (Throwable th) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.plus_button) {
            String countText = countsTextView.getText().toString();
            try {
                int newCount = Integer.parseInt(countText) + 1;

                // There is no upper bound on the count.
                countsTextView.setText("" + newCount);

            } catch (Throwable th) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.ok_card_view) {
            // A second OK, or an OK before the timer has started, does nothing.
            if (!answering) {
                return;
            }
            answering = false;
            // answering is set true only by startTimer, so the timer is non-null here.
            timer.cancel();
            boolean correct = true;
            try {
                // Text that does not parse counts as the answer 0 and is always wrong.
                userAnswer = Integer.parseInt(countsTextView.getText().toString());
                correct = userAnswer == correctAnswer;

            } catch (Throwable th) {
                userAnswer = 0;
                correct = false;
            }

            if (correct) {
                // The score is the tick count at the moment OK is pressed, and calculateStars adds
                // up these values.
                roundScores.put(currentRound, elapsedTicks);
                roundEnded = true;
                // totalRounds is 3, so only the third correct answer ends the level. Earlier ones
                // go straight to the next round's intro message.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }

            } else {
                showWrongAnimation(false);
                showFailedLayout();
            }
        } else {
            // The background tap opens the failed screen only while no round is being answered.
            if (answering) return;
            showFailedScreen();
        }
    }

    /**
     * Only the first call initializes scores, sets level 142 with 3 rounds, inflates the layout
     * and runs initViews. Later calls reuse the same root view, so the lookups below find the same
     * views again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 142;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level142, container, false);
            initViews();
        }

        // Picture slots get no typeface, because they show an egg background rather than text.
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

        applyTypeface(operatorAsk);
        applyTypeface(textAsk);
        applyTypeface(textQuestion);

        // progressBar was bound in initViews, which must have run on an earlier or the current
        // call.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Hands the fragment's arguments to the base fragment's handleExtra after all views are
        // bound.
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * The Activity overload of onAttach. It adopts the host as the callback in the same way as the
     * Context overload above.
     */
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
