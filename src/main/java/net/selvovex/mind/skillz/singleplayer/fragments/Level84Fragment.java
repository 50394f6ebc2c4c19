/*
 * Runs a five-round counting level. Two rows of randomly coloured balloon views slide across the
 * screen, and the player types on an on-screen numpad how many balloons match the round's rule
 * colour; in the last round the expected answer is the total number of balloons. startRound
 * prepares the round and shows the message screen, and nextRound fills both rows and starts the
 * slide. When the slide ends, a fixed-rate Timer starts, and checkAnswer stops it, stores its
 * ticks in roundScores, then advances, shows success or plays the wrong-answer sequence. The flags
 * animating, roundEnded and canContinue decide what taps do, and stars come from the summed ticks
 * of all five rounds.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

/**
 * Its state is read and written both by UI callbacks and by the Timer thread's task, so timer
 * callbacks re-check roundEnded and the round number before acting.
 */
public class Level84Fragment extends BaseLevelFragment {


    /**
     * A new Timer is created on each startTimer call; it is cancelled when an answer is checked,
     * when the level stops and on release.
     */
    private Timer roundTimer;

    private Random balloonRandom;

    /**
     * The expected answer, computed by populateButtons; the wrong-answer and failure screens also
     * show it.
     */
    private int correctCount = 0;

    /**
     * In rounds one to four, the drawable resource of the rule colour; populateButtons compares
     * each balloon's drawable against it to count matches.
     */
    private int correctDrawableRes = 0;

    private TextView bottomText;

    private String currentRuleName;
    private EditText answerInput;
    private LinearLayout numpadLayout;

    /**
     * Round length in timer ticks: 8000 ms divided by the base class tickInterval; base fields are
     * set before this initializer runs.
     */
    private int timeLimit = 8000 / tickInterval;
    /**
     * Set by the timer only when time runs out with the round still open, and cleared by
     * showFailedScreen after choosing the time-up header.
     */
    private boolean timeExpired;
    /**
     * Becomes true only after the wrong-answer sequence finishes; until then, taps on the numpad
     * or background cannot open the failure screen.
     */
    private boolean canContinue;
    /**
     * True while the first row slides in, so numpad taps and checkAnswer are ignored until the
     * balloons have passed.
     */
    private boolean animating;
    private LinearLayout buttonsLayout;
    private LinearLayout secondButtonsLayout;
    /**
     * Milliseconds one row takes to cross the screen; the slow replay uses 2.5 times this.
     */
    private long animationDuration;

    /**
     * Kept in the same order as ruleNames, because one random index picks from both lists.
     */
    private List<Integer> balloonDrawables;
    private List<String> ruleNames;
    /**
     * Number of balloons in each of the two rows.
     */
    private int buttonCount;

    /**
     * Closes the round, then uses two end listeners: one shows correctCount in the tap-to-continue
     * text, the other shows the tap prompt and replays the balloons slowly so the player can
     * recount.
     */
    private void showWrongAnimation() {
        try {

            //If I am dead don't go shwoing stuff everywhere like an idiot
            if (!this.isAdded()) return;

            // Set before the animation so that numpad taps and a late timer callback no longer
            // treat the round as open.
            roundEnded = true;

            wrongView.bringToFront();

            //showing the wrong answer animation
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tapToContinueView.setText(String.format(getString(R.string.level84_scroll), correctCount));

                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                    builder.duration(1500);
                    builder.playOn(tapToContinueView);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        //OMG If I am dead don't go doing more things like an idiot
                        if (!isAdded()) return;

                        bottomText.setVisibility(View.VISIBLE);
                        bottomText.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500);
                        builder.playOn(bottomText);

                        // Replays both rows at a slower speed without starting the timer again.
                        startSlowSlideAnimation();

                        // showFailedScreen needs an attached activity, so continuing is only
                        // enabled when one exists.
                        if (getActivity() == null) {
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }
                    } catch (Throwable exc) {
                        Logger.logException(exc, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Handles every numpad key. A tap while the balloons slide is dropped, and a tap after the
     * round has ended opens the failure screen once canContinue allows it.
     */
    private void onNumpadClick(View view) {
        if (animating) {
            return;
        }
        if (roundEnded) {
            if (canContinue) {
                showFailedScreen();
            }
            return;
        }
        // Each key is expected to be a CardView whose first child is the TextView holding its
        // label; OK checks the answer, Del drops the last character and any other key appends its
        // label.
        if (view instanceof CardView) {
            CardView button = (CardView) view;
            TextView textButton = (TextView) button.getChildAt(0);
            String newCharacter = textButton.getText()+"";
            String mainText = answerInput.getText() + "";
            try {
                if (view.getId() == R.id.cardOK) {
                    checkAnswer();
                } else if (view.getId() == R.id.cardDel) {
                    // Del on an empty input does nothing.
                    if (mainText.length() > 0) {
                        answerInput.setText(mainText.substring(0, mainText.length() - 1));
                    }
                } else {
                    mainText += newCharacter;
                    answerInput.setText(mainText);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level84Fragment");
            }
        }
    }

    /**
     * Runs once per inflated view. It looks up the views, fixes the level to five rounds, wires
     * the numpad and builds the colour and rule lists.
     */
    private void initViews() {
        bottomText = (TextView) rootView.findViewById(R.id.bottom_textView);
        bottomText.setTypeface(AppPreferences.font);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);

        levelNumber = 162;
        totalRounds = 5;

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        numpadLayout = (LinearLayout) rootView.findViewById(R.id.numpad);
        answerInput = (EditText) rootView.findViewById(R.id.editText);

        balloonRandom = new Random();

        // The capacity is only a starting size; the array grows to hold all five round scores.
        roundScores = new SparseArray<Integer>(3);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumpadClick(v);
            }
        };

        // The numpad is a column of row layouts; each key in each row gets the shared click
        // listener.
        for (int i = 0; i < numpadLayout.getChildCount(); i++) {
            View child = numpadLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) child;
                for (int j = 0; j < layout.getChildCount(); j++) {
                    View innerChild = layout.getChildAt(j);
                    innerChild.setOnClickListener(listener);
                    // Long-pressing the first key of the fourth row clears the whole input.
                    if (i == 3 && j == 0) {
                        innerChild.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                answerInput.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }

        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(1);
        progressBar.setProgress(0);

        balloonRandom = new Random();

        //Needed in order to disable swiping around
        rootView.findViewById(R.id.horizontal_scroll_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Same swipe blocking for the second row's scroll view.
        rootView.findViewById(R.id.horizontal_scroll_view_2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The two rows that populateButtons fills and the slide animations move.
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.buttons_layout);
        secondButtonsLayout = (LinearLayout) rootView.findViewById(R.id.buttons_layout_2);


        balloonDrawables = new ArrayList<>();
        balloonDrawables.add(R.drawable.ic_balloon_black);
        balloonDrawables.add(R.drawable.ic_balloon_blue);
        balloonDrawables.add(R.drawable.ic_balloon_purple);
        balloonDrawables.add(R.drawable.ic_balloon_red );
        balloonDrawables.add(R.drawable.ic_balloon_green);
        balloonDrawables.add(R.drawable.ic_balloon_orange);

        // The rule names follow the same colour order as balloonDrawables above.
        ruleNames = new ArrayList<>();
        ruleNames.add(getString(R.string.level84_rule_black));
        ruleNames.add(getString(R.string.level84_rule_blue));
        ruleNames.add(getString(R.string.level84_rule_purple));
        ruleNames.add(getString(R.string.level84_rule_red));
        ruleNames.add(getString(R.string.level84_rule_green));
        ruleNames.add(getString(R.string.level84_rule_orange));

        // After a wrong answer, tapping anywhere on the background also leads to the failure
        // screen.
        rootView.findViewById(R.id.background_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canContinue) {
                    showFailedScreen();
                }
            }
        });

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back one round makes prepareRound's increment land on the same round
                // again; setting the round to 0 makes it land on round one.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            answerInput.setText(" ");
            answerInput.setText("");
            startRound();
        } catch (Throwable exc) {
            Logger.logException(exc, "initForTryAgain: Level84Fragment");
        }
    }

    /**
     * Advances currentRound and sets that round's time limit, slide speed, balloon count, rule
     * colour and message texts.
     */
    private void prepareRound() {
        currentRound++;
        answerInput.setText("");
        progressBar.setProgress(0);

        roundText = getRoundText();

        if (currentRound == 1) {
            maxTime = timeLimit;
            correctDrawableRes = randomInRange(0, ruleNames.size());

            // randomInRange includes both ends, so this gives 12000 to 13000 ms.
            animationDuration = randomInRange(12000, 13000);
            buttonCount = 25;
            // A single index selects both the drawable and the rule name, so the rule text always
            // names the colour being counted.
            final int drawableIndex = balloonRandom.nextInt(balloonDrawables.size());
            correctDrawableRes = balloonDrawables.get(drawableIndex);
            currentRuleName = ruleNames.get(drawableIndex);
            this.headerText = getLevelTitle();
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.ruleText = currentRuleName;
        } else if (currentRound == 2) {
            maxTime = timeLimit;
            correctDrawableRes = randomInRange(0, ruleNames.size());

            animationDuration = randomInRange(11000, 12000);

            buttonCount = 40;
            final int drawableIndex = balloonRandom.nextInt(balloonDrawables.size());
            correctDrawableRes = balloonDrawables.get(drawableIndex);
            currentRuleName = ruleNames.get(drawableIndex);
            this.headerText = getLevelTitle();
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.ruleText = currentRuleName;
        } else if (currentRound == 3) {
            maxTime = timeLimit;
            correctDrawableRes = randomInRange(0, ruleNames.size());

            animationDuration = randomInRange(12500, 13500);
            buttonCount = 60;
            final int drawableIndex = balloonRandom.nextInt(balloonDrawables.size());
            correctDrawableRes = balloonDrawables.get(drawableIndex);
            currentRuleName = ruleNames.get(drawableIndex);
            this.headerText = getLevelTitle();
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.ruleText = currentRuleName;
        } else if (currentRound == 4) {
            maxTime = timeLimit;
            correctDrawableRes = randomInRange(0, ruleNames.size());

            animationDuration = randomInRange(15500, 16500);
            buttonCount = 70;
            final int drawableIndex = balloonRandom.nextInt(balloonDrawables.size());
            correctDrawableRes = balloonDrawables.get(drawableIndex);
            currentRuleName = ruleNames.get(drawableIndex);
            this.headerText = getLevelTitle();
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.ruleText = currentRuleName;
        } else {
            maxTime = timeLimit;
            correctDrawableRes = randomInRange(0, ruleNames.size());

            animationDuration = randomInRange(20500, 21500);
            // Between 40 and 45 balloons per row, so the answer is 80 to 90.
            buttonCount = randomInRange(40, 45);
            this.headerText = getLevelTitle();
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.ruleText = getString(R.string.level84_rule_2);
        }
        // Slows the slide for the screen sizes that AppPreferences reports; for example, 12500 ms
        // becomes 13500 ms under the first check or 13100 ms under the second.
        if (AppPreferences.isSwDefault()) {
            animationDuration += 1000;
        } else if (AppPreferences.isSw330()) {
            animationDuration += 600;
        }

        tapToContinueView.setText("");

        // The player cannot continue to the failure screen until a new wrong-answer sequence
        // enables it.
        canContinue = false;
        roundEnded = false;
    }

    /**
     * Compares the typed number with correctCount after stopping the timer.
     */
    private void checkAnswer() {
        try {
            // ClickThrottle drops OK presses that come too soon after the previous one.
            if (animating || !ClickThrottle.isIntervalElapsed()) {
                return;
            }
            roundEnded = true;
            if (roundTimer != null) {
                roundTimer.cancel();
            }

            int correctAnswer = correctCount;
            // The ticks are stored before the input is parsed, so a wrong answer also records its
            // time; elapsedTicks is reset for the next round.
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;
            progressBar.setVisibility(View.INVISIBLE);
            // Empty or non-numeric input throws NumberFormatException, and the catch block below
            // treats it as a wrong answer.
            int answer = Integer.parseInt(answerInput.getText().toString());
            if (answer == correctAnswer) {
                // Success is only reported after the last round; earlier rounds go straight on to
                // the next message screen.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else { //wrong answer
                showWrongAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Error in okClicked");
            showWrongAnimation();
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
        answerInput.setText("");
    }

    /**
     * Fills both rows with buttonCount balloon views each and counts how many use the rule colour.
     */
    private void populateButtons() {
        int width = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_height);
        int margin = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_margin);
        int correctColor = correctDrawableRes;
        correctCount = 0;
        // An interval between 4 and 8 inclusive, shared by both rows.
        int forceInterval = randomInRange(4, 8);
        // Each row forces the rule colour on every forceInterval-th balloon after the first, and random
        // picks can match it too. correctCount counts every match in both rows. With buttonCount
        // 25 and forceInterval 5, indices 5, 10, 15 and 20 are forced, so each row has at least 4 matches
        // and the answer is at least 8.
        for (int i = 0; i < buttonCount; i++) {
            ShatterView button = new ShatterView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.bottomMargin = margin;
            button.setLayoutParams(params);

            buttonsLayout.addView(button);

            int color = 0;
            // The last round never forces a colour.
            if (currentRound != totalRounds && i > 0 && i % forceInterval == 0) {
                color = correctColor;
            } else {
                color = balloonDrawables.get(balloonRandom.nextInt(balloonDrawables.size()));
            }

            if (color == correctColor) {
                correctCount++;
            }
            button.setBackgroundResource(color);
        }
        for (int i = 0; i < buttonCount; i++) {
            ShatterView button = new ShatterView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.bottomMargin = margin;
            button.setLayoutParams(params);

            secondButtonsLayout.addView(button);

            int color = 0;
            if (currentRound != totalRounds && i > 0 && i % forceInterval == 0) {
                color = correctColor;
            } else {
                color = balloonDrawables.get(balloonRandom.nextInt(balloonDrawables.size()));
            }

            if (color == correctColor) {
                correctCount++;
            }
            button.setBackgroundResource(color);
        }
        // In the last round every balloon counts; for example, 42 per row gives an answer of 84.
        if (currentRound == totalRounds) {
            correctCount = buttonCount * 2;
        }
    }

    /**
     * Both bounds are inclusive; for example, (4, 8) calls nextInt(5) and adds 4, giving 4 to 8.
     */
    private int randomInRange(int min, int max) {
        return balloonRandom.nextInt((max - min) + 1) + min;
    }

    /**
     * Builds the failure screen: a time-up or failed header, plus the correct count.
     */
    private void showFailedScreen() {
        try {
            final Activity activity = getActivity();
            if (activity == null || !isAdded()) {
                return;
            }

            // The input and progress bar are reset on the UI thread because the screen is built
            // after a tap callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    answerInput.setText("");
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

            // The time-up header is used once and the flag is cleared, so the next failure
            // defaults to the plain failed header.
            if (timeExpired) {
                headerText = getString(R.string.time_is_up);
                timeExpired = false;
            } else {
                headerText = getString(R.string.you_failed_upper);
            }

            ruleText = String.format(getResources().getString(R.string.correct_answer_was), correctCount);
            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level40Fragment setFailedScreen");
        }
    }

    @Override
    public void nextRound() {
        answerInput.setText(null);
        elapsedTicks = 0;
        buttonsLayout.removeAllViews();
        secondButtonsLayout.removeAllViews();
        populateButtons();
        startSlideAnimation();
        roundEnded = false;
    }

    /**
     * Moves both rows from off the right edge to fully past the left edge; only the first row's
     * end starts the timer.
     */
    private void startSlideAnimation() {
        animating = true;
        // The old listener is detached before cancelling, so the cancelled animation's end
        // callback cannot start a timer.
        buttonsLayout.animate().setListener(null).cancel();
        buttonsLayout.clearAnimation();
        // Places the row just off the right edge of the screen.
        buttonsLayout.setX(AppPreferences.getScreenWidth());
        // Posted so that the row's width is measured after its new children have been added.
        buttonsLayout.post(new Runnable() {
            @Override
            public void run() {
                // The row travels the screen width plus its own width in animationDuration at
                // constant speed, so every balloon crosses the screen.
                buttonsLayout.animate().x(-buttonsLayout.getWidth()).setDuration(animationDuration).
                        setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        Logger.logTrace("count: " + buttonsLayout.getChildCount());
                        // When the level has been stopped, the slide can finish without starting
                        // the timer.
                        if (!isStopped) {
                            startTimer(0);
                        }
                    }
                }).start();
            }
        });
        // The second row has no listener; it shares the same duration, so it ends together with
        // the first row.
        secondButtonsLayout.animate().setListener(null).cancel();
        secondButtonsLayout.clearAnimation();
        secondButtonsLayout.setX(AppPreferences.getScreenWidth());
        secondButtonsLayout.post(new Runnable() {
            @Override
            public void run() {
                secondButtonsLayout.animate().x(-secondButtonsLayout.getWidth()).setDuration(animationDuration).
                        setInterpolator(new LinearInterpolator()).start();
            }
        });
    }

    /**
     * Replays both rows at 2.5 times the normal duration, for example 13000 ms becomes 32500 ms,
     * for viewing after a wrong answer.
     */
    private void startSlowSlideAnimation() {
        buttonsLayout.animate().setListener(null).cancel();
        buttonsLayout.clearAnimation();
        buttonsLayout.setX(AppPreferences.getScreenWidth());
        buttonsLayout.post(new Runnable() {
            @Override
            public void run() {
                buttonsLayout.animate().x(-buttonsLayout.getWidth()).setDuration((int) (animationDuration * 2.5)).
                        setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                    // An empty listener replaces the one that starts the timer, so the replay
                    // never restarts the countdown.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                }).start();
            }
        });
        secondButtonsLayout.animate().setListener(null).cancel();
        secondButtonsLayout.clearAnimation();
        secondButtonsLayout.setX(AppPreferences.getScreenWidth());
        secondButtonsLayout.post(new Runnable() {
            @Override
            public void run() {
                secondButtonsLayout.animate().x(-secondButtonsLayout.getWidth()).setDuration((int) (animationDuration * 2.5)).
                        setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                }).start();
            }
        });
    }

    /**
     * Starts counting ticks from elapsedTime up to maxTime, with the progress bar showing the
     * count.
     */
    private void startTimer(final int elapsedTime) {
        elapsedTicks = elapsedTime;

        progressBar.setProgress(elapsedTime);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(maxTime);

        // Captures the round so that a timeout from an earlier round cannot fail a newer one.
        final int timerRound = currentRound;
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        // Runs on the Timer's own thread every tickInterval ms after initialDelay.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                progressBar.setProgress(++elapsedTicks);
                // Strictly greater, so with maxTime 100 the timeout fires on tick 101.
                if (elapsedTicks > maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        timeExpired = true;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because an answer or a new
                                    // round can arrive between the tick and this runnable.
                                    if (roundEnded || currentRound != timerRound) return;
                                    progressBar.setProgress(0);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    showWrongAnimation();
                                }
                            });
                        }
                    }
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                roundScores.put(currentRound, (int) (timeLimit * 0.2));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level84Fragment");
        }
    }

    /**
     * Compares the summed ticks of rounds 1 to 5 with five times timeLimit; for example, with
     * timeLimit 100 the maximum is 500, and a sum below 125 gives 5 stars, below 150 gives 4,
     * below 250 gives 3, below 300 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int maxTimeForAllRounds = totalRounds * timeLimit;
        int timeForAllRounds = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (timeForAllRounds < 0.25 * maxTimeForAllRounds) {
            starCount = 5;
        } else if (timeForAllRounds < 0.3 * maxTimeForAllRounds) {
            starCount = 4;
        } else if (timeForAllRounds < 0.5 * maxTimeForAllRounds) {
            starCount = 3;
        } else if (timeForAllRounds < 0.6 * maxTimeForAllRounds) {
            starCount = 2;
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        answerInput = null;
        balloonRandom = null;
        numpadLayout = null;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level84Fragment while canceling timer");
        }
        roundTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            buttonsLayout.animate().setListener(null).cancel();
            buttonsLayout.clearAnimation();
            secondButtonsLayout.animate().setListener(null).cancel();
            secondButtonsLayout.clearAnimation();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in pauseGame Level84Fragment while canceling timer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            rootView = inflater.inflate(R.layout.fragment_level162, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (answerInput != null) {
            answerInput.setText("");
        }
    }
}
