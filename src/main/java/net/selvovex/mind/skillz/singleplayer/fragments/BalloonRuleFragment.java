/*
 * Runs a timed counting level with five rounds. In each round a strip of balloon images scrolls
 * once across the screen. The player then types, on a numeric pad, how many balloons matched the
 * round's rule. startRound picks the round's settings and shows the rule, nextRound builds the
 * balloons and scrolls them in, and the end of that scroll starts a countdown. submitAnswer
 * compares the typed number with matchCount, which createBalloons worked out. The flags animating,
 * roundEnded and inputEnabled are shared by the UI callbacks and the timer thread to decide which
 * taps count, and each round's elapsed ticks are kept for the star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class BalloonRuleFragment extends BaseLevelFragment {

    private LinearLayout numpad;
    private EditText answerEditText;

    /**
     * Source of every random choice in the level: rule colour, balloon colours, scroll durations,
     * balloon counts and the spacing of forced matches.
     */
    private Random balloonRandom;

    /**
     * The correct answer for the current round. createBalloons resets and recounts it, and the
     * failure messages show it.
     */
    private int matchCount = 0;

    /**
     * Specifies the amount of time to allow a user to make their selection
     */
    private int timeLimitTicks = 8000/tickInterval;

    /**
     * Set only on the timer's timeout path. showFailedScreen reads it to pick the time-is-up
     * header and then clears it.
     */
    private boolean timedOut;

    /**
     * Holds the most recent countdown. A submit, onRelease or onLevelStop cancels it so no stale
     * tick can end a later round.
     */
    private Timer countdownTimer;

    /**
     * Time in milliseconds for the strip to cross the screen on the way in. The replay after a
     * wrong answer takes 2.5 times as long.
     */
    private long roundDurationMs;
    private int balloonCount;

    private LinearLayout balloonsLayout;

    private List<Integer> balloonDrawables;
    private List<String> ruleTexts;

    /**
     * In rounds 1 to 4 this is the drawable resource of the rule's colour, and createBalloons
     * counts every balloon whose resource equals it.
     */
    private int targetDrawableId = 0;

    /**
     * True while the strip scrolls in. onNumpadClick and submitAnswer ignore input until the
     * scroll ends.
     */
    private boolean animating;
    private String currentRule;
    /**
     * Becomes true only after the wrong-answer animation has finished. From then on, a tap on the
     * background or the numpad opens the failed screen.
     */
    private boolean inputEnabled;
    private TextView bottomTextView;

    @SuppressLint("ClickableViewAccessibility")
    private void initViews()
    {
        bottomTextView = rootView.findViewById(R.id.bottom_textView);
        bottomTextView.setTypeface(AppPreferences.font);

        wrongView =  rootView.findViewById(R.id.viewWrong);

        tapToContinueView =  rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView!=null) tapToContinueView.setTypeface(AppPreferences.font);

        // calculateStars reads round scores by the keys 1 to 5, so it relies on totalRounds being
        // 5.
        levelNumber = 84;
        totalRounds = 5;

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        numpad = rootView.findViewById(R.id.numpad);
        answerEditText = rootView.findViewById(R.id.editText);

        balloonRandom = new Random();

        // Keyed by round number and holding elapsed ticks. The SparseArray grows past its initial
        // capacity of 3 as rounds are added.
        roundScores = new SparseArray<>(3);

        View.OnClickListener handler = new View.OnClickListener() {
            public void onClick(View v) {
                onNumpadClick(v);
            }
        };

        // The numpad is a column of row layouts holding cards, and every card shares one click
        // handler; children that are not row layouts are skipped.
        for (int r = 0; r < numpad.getChildCount(); r++) {
            View view = numpad.getChildAt(r);
            if (view instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) view;
                for (int c = 0; c < rowLayout.getChildCount(); c++) {
                    View card = rowLayout.getChildAt(c);
                    card.setOnClickListener(handler);
                    // The first card of the fourth row also clears the whole answer on a long
                    // press. Returning true stops a normal click from following.
                    if (r == 3 && c == 0) {
                        card.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                answerEditText.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }

        // The bar stays hidden until startTimer shows it at the start of each countdown.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(1);
        progressBar.setProgress(0);
        balloonRandom = new Random();

        // Returning true consumes every touch, so the player cannot drag the strip; it moves only
        // through the animations.
        rootView.findViewById(R.id.horizontal_scroll_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        balloonsLayout = (LinearLayout) rootView.findViewById(R.id.buttons_layout);

        // This list and ruleTexts are index-aligned: the rule at index i describes the colour at
        // index i.
        balloonDrawables = new ArrayList<>();
        balloonDrawables.add(R.drawable.ic_balloon_black);
        balloonDrawables.add(R.drawable.ic_balloon_blue);
        balloonDrawables.add(R.drawable.ic_balloon_purple);
        balloonDrawables.add(R.drawable.ic_balloon_red);
        balloonDrawables.add(R.drawable.ic_balloon_green);
        balloonDrawables.add(R.drawable.ic_balloon_orange);

        ruleTexts = new ArrayList<>();
        ruleTexts.add(getString(R.string.level84_rule_black));
        ruleTexts.add(getString(R.string.level84_rule_blue));
        ruleTexts.add(getString(R.string.level84_rule_purple));
        ruleTexts.add(getString(R.string.level84_rule_red));
        ruleTexts.add(getString(R.string.level84_rule_green));
        ruleTexts.add(getString(R.string.level84_rule_orange));

        View backgroundLayout = rootView.findViewById(R.id.background_layout);
        // A tap on the background fails the level only after the round has ended with a wrong
        // answer and its animation is done.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    showFailedScreen();
                }
            }
        });
    }

    /**
     * Advances currentRound and sets the round's maxTime, scroll duration, balloon count and
     * message texts. For example, round 2 draws a duration from 10000 to 11000 ms inclusive and
     * uses 50 balloons.
     */
    private void startNextRound() {
        currentRound++;

        answerEditText.setText("");
        progressBar.setProgress(0);

        roundText = getRoundText();

        // Rounds 1 to 4 differ only in their duration range and balloon count (25, 50, 70 and 90).
        if (currentRound == 1) {
            maxTime = timeLimitTicks;

            targetDrawableId = randomInRange(0, ruleTexts.size());

            roundDurationMs = randomInRange(10000, 12000);
            balloonCount = 25;

            // A single index feeds both lists, so the colour being counted always matches the rule
            // text shown.
            int randomDrawable = balloonRandom.nextInt(balloonDrawables.size());
            targetDrawableId = balloonDrawables.get(randomDrawable);
            currentRule = ruleTexts.get(randomDrawable);

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ruleText = currentRule;

        } else if (currentRound == 2) {

            maxTime = timeLimitTicks;

            targetDrawableId = randomInRange(0, ruleTexts.size());

            roundDurationMs = randomInRange(10000, 11000);
            balloonCount = 50;

            int randomDrawable = balloonRandom.nextInt(balloonDrawables.size());
            targetDrawableId = balloonDrawables.get(randomDrawable);
            currentRule = ruleTexts.get(randomDrawable);

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ruleText = currentRule;

        } else if (currentRound == 3) {

            maxTime = timeLimitTicks;

            targetDrawableId = randomInRange(0, ruleTexts.size());

            roundDurationMs = randomInRange(10500, 11500);
            balloonCount = 70;

            int randomDrawable = balloonRandom.nextInt(balloonDrawables.size());
            targetDrawableId = balloonDrawables.get(randomDrawable);
            currentRule = ruleTexts.get(randomDrawable);

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ruleText = currentRule;

        } else if (currentRound == 4) {

            maxTime = timeLimitTicks;

            targetDrawableId = randomInRange(0, ruleTexts.size());

            roundDurationMs = randomInRange(10500, 11500);
            balloonCount = 90;

            int randomDrawable = balloonRandom.nextInt(balloonDrawables.size());
            targetDrawableId = balloonDrawables.get(randomDrawable);
            currentRule = ruleTexts.get(randomDrawable);

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ruleText = currentRule;
        } else {

            maxTime = timeLimitTicks;

            targetDrawableId = randomInRange(0, ruleTexts.size());

            roundDurationMs = randomInRange(19500, 20500);
            balloonCount = randomInRange(50, 60);

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ruleText = getString(R.string.level84_rule_2);
        }

        // Adds extra scroll time for the two screen-size cases the preferences detect: 1000 ms or
        // 600 ms.
        if (AppPreferences.isSwDefault()) {
            roundDurationMs += 1000;
        } else if (AppPreferences.isSw330()) {
            roundDurationMs += 600;
        }

        tapToContinueView.setText("");
        // A new round clears both end-of-round flags, so taps on the background do nothing until
        // the next wrong answer.
        inputEnabled = false;
        roundEnded = false;
    }

    /**
     * Edits the typed answer from numpad cards: OK submits, Del removes the last character, and
     * any other card appends its label.
     */
    private void onNumpadClick(View v) {
        if (animating) {
            return;
        }
        // Once a round has ended, numpad taps can only open the failed screen, and only after the
        // wrong-answer animation has enabled input.
        if (roundEnded) {
            if (inputEnabled) {
                showFailedScreen();
            }
            return;
        }

        final String text = "";
        if (v instanceof CardView) {

            CardView card = (CardView) v;
            // Expects each card's first child to be the TextView holding its label. OK and Del are
            // recognised by view id, not by their text.
            TextView tv = (TextView) card.getChildAt(0);

            String number = text + tv.getText();

            String answer = text + answerEditText.getText();

            try {
                if(v.getId() == R.id.cardOK) {
                    submitAnswer();
                } else if(v.getId() == R.id.cardDel) {
                    if (answer.length() > 0) {
                        answer = answer.substring(0, answer.length() - 1);
                        answerEditText.setText(answer);
                    }
                } else {
                    // Digits are appended as text, so tapping 1 and then 7 gives "17".
                    answer = answer + number;
                    answerEditText.setText(answer);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level84Fragment");
            }
        }
    }

    /**
     * Ends the round with the typed answer. A correct answer moves to the next round, or to the
     * success screen after the last round; anything else shows the wrong-answer sequence.
     */
    private void submitAnswer() {
        try {
            if (animating || !ClickThrottle.isIntervalElapsed()) {
                return;
            }

            // Marking the round as ended first makes any timeout runnable the timer already posted
            // return without acting.
            roundEnded = true;

            // clear the timer
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }

            // The round's score is the number of ticks that passed before the submit, so lower is
            // better.
            roundScores.put(currentRound, elapsedTicks);

            elapsedTicks = 0;

            progressBar.setVisibility(View.INVISIBLE);

            // An empty, non-numeric or too-large answer makes parseInt throw, and the catch below
            // treats that as a wrong answer.
            int correctAnswer = Integer.parseInt(answerEditText.getText().toString());
            if (correctAnswer == matchCount) {
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showWrongAnswer();
            }

        } catch (Throwable e) {
            Logger.logException(e, "Error in okClicked");
            showWrongAnswer();
        }
    }

    /**
     * Fills the strip with balloonCount new views, gives each a random colour, and sets matchCount
     * to the number that match the target.
     */
    private void createBalloons() {

        // Balloon size and spacing
        int width = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_height);
        int bottomBalloonMargin = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_margin);

        matchCount = 0;

        // In rounds before the last, every index above 0 that divides evenly by this value, drawn
        // from 4 to 8, is forced to the target colour. For example, with 5 and 25 balloons,
        // indices 5, 10, 15 and 20 are forced, which guarantees at least 4 matches.
        int matchIndexCondition = randomInRange(4, 8);

        for (int i=0; i<balloonCount; ++i) {
            ShatterView balloon = new ShatterView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.bottomMargin = bottomBalloonMargin;
            balloon.setLayoutParams(layoutParams);
            balloonsLayout.addView(balloon);

            // The drawable is randomly picked from the preset list
            // In case the current is not in the last round,
            // we want to add more matches to the user to count by using our index condition
            int randomDrawableIndex;
            if (currentRound == totalRounds || i <= 0 || i % matchIndexCondition != 0) {
                randomDrawableIndex = balloonDrawables.get(balloonRandom.nextInt(balloonDrawables.size()));
            } else {
                randomDrawableIndex = targetDrawableId;
            }

            // Forced balloons and randomly picked balloons that happen to match are counted the
            // same way.
            if (randomDrawableIndex == targetDrawableId) {
                matchCount++;
            }

            balloon.setBackgroundResource(randomDrawableIndex);
        }

        // In the final round every balloon counts, so the answer is simply the number of balloons.
        if (currentRound == totalRounds) {
            matchCount = balloonCount;
        }
    }

    /**
     * Both ends are inclusive: randomInRange(10000, 12000) calls nextInt(2001) and adds 10000,
     * giving 10000 to 12000.
     */
    private int randomInRange(int min, int max) {
        return balloonRandom.nextInt((max - min) + 1) + min;
    }

    /**
     * Marks the round as ended and hands two listeners to showWithBounce. One drops in a message
     * built from the correct count. The other shows the tap-to-continue text, replays the balloons
     * slowly and then enables input.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            roundEnded = true;

            wrongView.bringToFront();

            AnimationHelper.AnimationEndListener onStartListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // level84_scroll is formatted with matchCount, so the message carries the
                    // correct count.
                    tapToContinueView.setText(String.format(getString(R.string.level84_scroll), matchCount));
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                    builder.duration(1500L);
                    builder.playOn(tapToContinueView);
                }
            };

            AnimationHelper.AnimationEndListener onEndListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        bottomTextView.setVisibility(View.VISIBLE);
                        bottomTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500L);
                        builder.playOn(bottomTextView);

                        animateBalloonsOut();

                        if (getActivity() == null) {
                            inputEnabled = false;
                            return;
                        }
                        // Input is enabled only if the fragment still has an activity; otherwise
                        // taps stay ignored.
                        inputEnabled = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };

            showWithBounce(onStartListener, onEndListener);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Parks the strip just past the right edge and scrolls it left until its right end leaves the
     * screen. When the scroll ends, input is allowed and the countdown starts, unless the level
     * has been stopped.
     */
    private void animateBalloonsIn() {
        animating = true;

        // The old listener is removed before cancelling, so a cancelled earlier scroll cannot run
        // its end callback and start a countdown.
        balloonsLayout.animate().setListener(null).cancel();
        balloonsLayout.clearAnimation();
        balloonsLayout.setX(AppPreferences.getScreenWidth());

        // Posting reads the strip's width only after the newly added balloons have been laid out.
        // The distance travelled therefore covers the whole strip.
        balloonsLayout.post(new Runnable() {
            @Override
            public void run() {
                balloonsLayout.animate().x(-balloonsLayout.getWidth())
                    .setDuration(roundDurationMs)
                    .setInterpolator(new LinearInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                            Logger.logTrace("count: " + balloonsLayout.getChildCount());
                            if (!isStopped) {
                                startTimer(0);
                            }
                        }
                    })
                    .start();
            }
        });
    }

    /**
     * Same path as animateBalloonsIn but 2.5 times slower, for example 25000 ms for a 10000 ms
     * round. It starts no timer and sets no flags.
     */
    private void animateBalloonsOut() {
        balloonsLayout.animate().setListener(null).cancel();
        balloonsLayout.clearAnimation();
        balloonsLayout.setX(AppPreferences.getScreenWidth());

        balloonsLayout.post(new Runnable() {
            @Override
            public void run() {
                balloonsLayout.animate().x(-balloonsLayout.getWidth())
                        .setDuration((int) (roundDurationMs * 2.5))
                        .setInterpolator(new LinearInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        })
                        .start();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and its setup are built only once per fragment instance, while handleExtra runs
        // on every call.
        if (rootView == null) {
            initScores();

            rootView =  inflater.inflate(R.layout.fragment_level84, container, false);
            initViews();
        }

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment starts, it begins with an empty answer field.
        if (answerEditText != null) {
            answerEditText.setText("");
        }
    }

    /**
     * Builds the failure message: a time-is-up header after a timeout, otherwise a failed header,
     * with the correct count in the rule text. The answer field and bar are cleared on the UI
     * thread.
     */
    private void showFailedScreen() {
        try {
            Activity activity = getActivity();
            if (activity == null || !isAdded())
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    answerEditText.setText("");
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                // Cleared here so that a later failure that is not a timeout gets the normal
                // header.
                timedOut = false;
            } else {
                headerText = getString(R.string.you_failed_upper);
            }

            ruleText = String.format(getResources()
                    .getString(R.string.correct_answer_was), matchCount);

            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level40Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A level that is paused while it is running is reported as failed with its own reason
        // text.
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }


    /**
     * Rates the total ticks of all five rounds against five times the per-round limit. For
     * example, with a limit of 80 ticks the total is 400: under 100 gives 5 stars, under 120 gives
     * 4, under 200 gives 3, under 240 gives 2, and anything else 1.
     */
    @Override
    public void calculateStars() {

        int timerLimit =  timeLimitTicks * this.totalRounds ;

        // Every round 1 to 5 must have a stored score; a missing key returns null, and the sum
        // throws when it unboxes it.
        int timeSum = roundScores.get(1) + roundScores.get(2) +
                roundScores.get(3) +  roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (timeSum < timerLimit * 0.25)
            starCount = 5;
        else if (timeSum < timerLimit * 0.3)
            starCount = 4;
        else if (timeSum < timerLimit * 0.5)
            starCount = 3;
        else if (timeSum < timerLimit * 0.6)
            starCount = 2;

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // startNextRound increments the tryAgain, so stepping back one here replays the same
                // tryAgain, and 0 restarts from tryAgain 1.
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;

            answerEditText.setText(" ");
            answerEditText.setText("");

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain: Level84Fragment");
        }
    }

    /**
     * Picks the next round's settings and shows its rule screen. The balloons themselves are built
     * later, in nextRound.
     */
    @Override
    public void startRound() {
        startNextRound();
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
        answerEditText.setText("");
    }

    /**
     * Clears the old balloons, builds new ones, and starts the scroll whose end starts the
     * countdown.
     */
    @Override
    public void nextRound() {
        answerEditText.setText(null);

        elapsedTicks = 0;

        // The strip must be emptied first; otherwise old balloons would stay on screen and be
        // mixed into the new count.
        balloonsLayout.removeAllViews();
        createBalloons();

        animateBalloonsIn();

        roundEnded = false;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // count this round as finished in a fifth of the time limit
            if (roundScores != null) {
                // Because 0.2 is below the 0.25 threshold in calculateStars, a level made only of
                // passed rounds earns 5 stars. For example, a limit of 80 ticks records 16.
                roundScores.put(currentRound, (int) (timeLimitTicks * 0.2));
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level84Fragment");
        }
    }

    /**
     * Drops references and cancels any countdown. Cancelling is wrapped in a try so a failure
     * there is only logged.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        answerEditText = null;
        balloonRandom = null;
        numpad = null;

        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }  catch (Throwable t) {
            Logger.logException(t, "Exception in Release Level84Fragment while canceling timer");
        }
        countdownTimer = null;
    }

    @Override
    public void onLevelStop() {
        // Cancels pending UiHandler work, the countdown and the strip's scroll. The listener is
        // removed first so the cancelled scroll cannot start a new countdown.
        super.onLevelStop();

        UiHandler.cancelAll();

        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }

            balloonsLayout.animate().setListener(null).cancel();
            balloonsLayout.clearAnimation();
        }  catch (Throwable t) {
            Logger.logException(t, "Exception in pauseGame Level84Fragment while canceling timer");
        }
    }

    /**
     * Runs on a java.util.Timer thread that waits initialDelay and then ticks every tickInterval,
     * raising elapsedTicks and the bar by one each time. For example, with a maxTime of 80, the
     * 81st tick ends the countdown.
     */
    private void startTimer(int startValue) {
        elapsedTicks = startValue;
        progressBar.setProgress(startValue);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(maxTime);
        final Timer timer = new Timer();
        // The round number is captured so that a timeout posted late for an earlier round is
        // ignored on the UI thread.
        final int round = currentRound;
        countdownTimer = timer;
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks > maxTime) {
                    //means time out
                    if (!roundEnded) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The round may have been submitted, or moved on, between the
                                    // tick and this runnable running; either case cancels the
                                    // timeout.
                                    if (roundEnded || round != currentRound) {
                                        return;
                                    }
                                    timedOut = true;
                                    progressBar.setProgress(0);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    showWrongAnswer();
                                }
                            });
                    }

                    // Stops both the task and its Timer so the background thread ends once the
                    // time has run out.
                    cancel();
                    timer.cancel();
                }
            }
        }, initialDelay, tickInterval);
    }
}
