/*
 * Runs a four-round counting level: a strip of lock icons, each randomly closed or open, slides
 * across the screen, and the player types on a numpad how many icons of the counted kind passed
 * by. Odd rounds count open locks and even rounds count closed ones. nextRound builds the strip
 * and starts the slide, and when the slide ends a Timer fills the progress bar until OK is pressed
 * or the tick limit passes. checkAnswer compares the typed number with correctCount, stores the
 * round's ticks as its score, and then advances, awards stars or plays the wrong-answer sequence.
 * The flags animating, roundEnded and canContinue decide which taps count at each stage, and the
 * timer thread reads them too.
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

public class NumpadFragment extends BaseLevelFragment {
    private LinearLayout numpad;
    private EditText answerField;
    private Random randomGenerator;
    /**
     * True while the strip slides in; key presses are ignored until the slide's end listener
     * clears it.
     */
    private boolean animating;
    /**
     * Number of icons of the kind the current round counts, rebuilt in addAnswerButtons; the typed
     * answer must equal it.
     */
    private int correctCount = 0;
    /**
     * Slide time in milliseconds for the strip, picked per round in prepareRound.
     */
    private long roundDuration;
    private LinearLayout buttonsLayout;
    /**
     * Index 0 is the closed lock and index 1 the open lock; addAnswerButtons relies on this order
     * when counting.
     */
    private List<Integer> lockIcons;
    /**
     * One rule text per round, read by currentRound - 1, so odd and even rounds alternate between
     * the two rules.
     */
    private List<String> ruleTexts;
    private String defaultRule;
    private Timer timer;
    /**
     * Set only by the timer's overflow path so showFailedScreen can choose the time-up header; it
     * is cleared once used.
     */
    private boolean timedOut;
    private int buttonCount;
    private TextView bottomText;
    /**
     * Becomes true only after the wrong-answer animation finishes, so an early tap cannot skip to
     * the failed screen.
     */
    private boolean canContinue;

    /**
     * The tick limit for eight seconds of answering time; with a tick interval of 100 ms this is
     * 80 ticks. It is also the base for the star thresholds.
     */
    private int timeLimit = 4000 * 2 / tickInterval;


    // We show this and let the user tap to continue
    private void animateWrong() {
        try {
            if (!isAdded()) return;
            // Marking the round ended first makes pending timer callbacks and numpad keys stop
            // acting as answers.
            roundEnded = true;
            wrongView.bringToFront();

            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Shows the count the player should have typed.
                    tapToContinueView.setText(String.format(getString(R.string.level84_scroll), correctCount));
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                    builder.duration(1500);
                    builder.playOn(tapToContinueView);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        bottomText.setVisibility(View.VISIBLE);
                        bottomText.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500);
                        builder.playOn(bottomText);

                        // Replays the strip at a slower pace so the icons can be seen again while
                        // waiting for the tap.
                        slideOutButtons();

                        // With no activity the failed screen could not be shown, so tapping stays
                        // disabled.
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }

                        canContinue = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
        }
    }

    private void onKeyClicked(View v) {
        if (animating) return;
        // Once a round has ended, any key acts only as tap to continue, and only after canContinue
        // is set.
        if (roundEnded) {
            if (canContinue) {
                showFailedScreen();
            }
            return;
        }

        if (!(v instanceof CardView)) {
            return;
        }
        ViewGroup view = (ViewGroup) v;
        // Each key is a CardView whose first child holds the digit label.
        TextView textView = (TextView) view.getChildAt(0);

        String text = textView.getText() + "";
        String current = "" + answerField.getText();

        try {
            if (v.getId() == R.id.cardOK) {
                checkAnswer();
            } else if (v.getId() == R.id.cardDel) {
                // Delete on an empty field does nothing, so substring never gets a negative end.
                if (current.length() > 0) {
                    answerField.setText(current.substring(0, current.length() - 1));
                }
            } else {
                answerField.setText(current + text);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in clickedNum Level84Fragment");
        }
    }

    private void setupViews() {
        bottomText = (TextView) rootView.findViewById(R.id.bottom_textView);
        bottomText.setTypeface(AppPreferences.font);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        levelNumber = 203;
        totalRounds = 4;

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        numpad = (LinearLayout) rootView.findViewById(R.id.numpad);
        answerField = (EditText) rootView.findViewById(R.id.editText);
        randomGenerator = new Random();

        roundScores = new SparseArray<>(3);

        // One shared listener serves every key, and onKeyClicked tells them apart by id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKeyClicked(view);
            }
        };

        for (int i = 0; i < numpad.getChildCount(); i++) {
            View childView = numpad.getChildAt(i);
            if (childView instanceof LinearLayout) {
                LinearLayout child = (LinearLayout) childView;
                for (int j = 0; j < child.getChildCount(); j++) {
                    View itemView = child.getChildAt(j);
                    itemView.setOnClickListener(clickListener);
                    // The first key of the fourth numpad row also clears the whole field on a long
                    // press.
                    if (i == 3 && j == 0) {
                        itemView.setOnLongClickListener(
                                new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        answerField.setText("");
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

        randomGenerator = new Random();

        // Consuming every touch stops the player from scrolling the strip by hand.
        rootView.findViewById(R.id.horizontal_scroll_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;//block
            }
        });

        buttonsLayout = rootView.findViewById(R.id.buttons_layout);

        lockIcons = new ArrayList<>();
        lockIcons.add(R.drawable.ic_lock_closed);
        lockIcons.add(R.drawable.ic_locked_opened);

        ruleTexts = new ArrayList<>();
        ruleTexts.add(getString(R.string.level203_rule_1));
        ruleTexts.add(getString(R.string.level203_rule_2));
        ruleTexts.add(getString(R.string.level203_rule_1));
        ruleTexts.add(getString(R.string.level203_rule_2));

        // Tapping anywhere on the background also continues, under the same canContinue rule as
        // the keys.
        rootView.findViewById(R.id.background_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canContinue) {
                    showFailedScreen();
                }
            }
        });
    }

    /**
     * Advances currentRound and sets that round's slide time, icon count and texts. For example,
     * round 2 gives 25 icons and 13500 to 15000 ms of sliding.
     */
    private void prepareRound() {
        currentRound++;

        answerField.setText("");
        progressBar.setProgress(0);

        roundText = getRoundText();

        if (currentRound == 1) {
            maxTime = timeLimit;
            randomInRange(0, ruleTexts.size());
            // randomInRange includes both ends, so this gives 11000 to 13000 ms.
            roundDuration = randomInRange(11000, 13000);

            buttonCount = 15;

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            ruleText = defaultRule;
        } else if (currentRound == 2) {
            maxTime = timeLimit;
            randomInRange(0, ruleTexts.size());
            roundDuration = randomInRange(13500, 15000);

            buttonCount = 25;

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            ruleText = defaultRule;
        } else if (currentRound == 3) {
            maxTime = timeLimit;
            randomInRange(0, ruleTexts.size());
            roundDuration = randomInRange(16500, 18500);

            buttonCount = 30;

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            ruleText = defaultRule;
        } else if (currentRound == 4) {
            maxTime = timeLimit;
            randomInRange(0, ruleTexts.size());
            roundDuration = randomInRange(24500, 25500);

            buttonCount = 40;

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        }
        // This runs after the branches, so the per-round list sets the rule text in every round.
        ruleText = ruleTexts.get(currentRound - 1);

        // Adds extra slide time depending on the screen-size class reported by AppPreferences.
        if (AppPreferences.isSwDefault()) {
            roundDuration += 1000;
        } else if (AppPreferences.isSw330()) {
            roundDuration += 600;
        }

        tapToContinueView.setText("");

        canContinue = false;

        roundEnded = false;
    }

    private void checkAnswer() {
        try {
            // The throttle drops OK presses that come too soon after a previous click.
            if(animating || !ClickThrottle.isIntervalElapsed()) return;
            roundEnded = true;

            if (timer != null) {
                timer.cancel();
            }

            // The round's score is the number of ticks used; fewer ticks score better in
            // calculateStars.
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;

            progressBar.setVisibility(View.INVISIBLE);

            // An empty or non-numeric field throws here, and the catch below treats it as a wrong
            // answer.
            int answer = Integer.parseInt(answerField.getText().toString());

            if (answer == correctCount) {

                if (currentRound == totalRounds) {

                    calculateStars();

                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // A correct answer before the last round goes straight on to the next round's
                    // message screen.
                    startRound();
                }

            } else {
                animateWrong();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Error in okClicked");
            animateWrong();
        }
    }

    private void addAnswerButtons() {
        int dim = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_height);
        int margin = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_margin);

        correctCount = 0;

        randomInRange(4, 8);
        // Each icon is a coin flip, and it is counted only when its kind matches the round's
        // parity. For example, in round 1 with 15 icons of which 7 are open, correctCount becomes
        // 7.
        for (int i = 0; i < buttonCount; i++) {
            ShatterView shatterView = new ShatterView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dim, dim);
            params.bottomMargin = margin;
            shatterView.setLayoutParams(params);

            buttonsLayout.addView(shatterView);

            int iconResId;
            if (randomGenerator.nextBoolean()) {
                iconResId = lockIcons.get(0);
                if (currentRound % 2 == 0) {
                    correctCount++;
                }
            } else {
                iconResId = lockIcons.get(1);
                if (currentRound % 2 != 0) {
                    correctCount++;
                }
            }
            shatterView.setBackgroundResource(iconResId);
        }
    }

    private int randomInRange(int min, int max) {
        // Both ends are included: for 4 to 8, nextInt(5) gives 0 to 4, so the result is 4 to 8.
        return min + randomGenerator.nextInt(max - min + 1);
    }

    private void showFailedScreen() {
        try {
            Activity owner = getActivity();

            if (owner != null && isAdded()) {
                // Clearing the field and hiding the bar are posted to the UI thread.
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answerField.setText("");
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
                if (timedOut) {
                    headerText = getString(R.string.time_is_up);
                    timedOut = false;
                } else {
                    headerText = getString(R.string.you_failed_upper);
                }
                // The failed screen always reveals the correct count.
                ruleText = String.format(
                        getResources().getString(R.string.correct_answer_was),
                        correctCount);
                tapToContinueText = null;
                roundText = getRoundText();

                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level40Fragment setFailedScreen");
        }
    }

    private void slideInButtons() {
        animating = true;
        // Removing the listener before cancelling keeps an earlier slide's end callback from
        // starting the timer.
        buttonsLayout.animate().setListener(null).cancel();
        buttonsLayout.clearAnimation();

        // Starting at the screen's right edge and ending at minus its own width makes the whole
        // strip cross the screen.
        buttonsLayout.setX(AppPreferences.getScreenWidth());
        // Posting waits for layout, so getWidth reflects the icons just added.
        buttonsLayout.post(new Runnable() {
            @Override
            public void run() {
                buttonsLayout.animate()
                        .x(-buttonsLayout.getWidth())
                        .setDuration(roundDuration)
                        .setInterpolator(new LinearInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
                                Logger.logTrace("count: " + buttonsLayout.getChildCount());
                                // The timer starts only when the slide has finished and the level
                                // is not stopped, so answering time counts from the moment the
                                // last icon leaves.
                                if (!isStopped) {
                                    startTimer(0);
                                }
                            }
                        })
                        .start();
            }
        });
    }

    private void slideOutButtons() {
        buttonsLayout.animate().setListener(null).cancel();
        buttonsLayout.clearAnimation();

        // Restarts the strip from the right and runs it 2.5 times slower than the round's slide.
        buttonsLayout.setX(AppPreferences.getScreenWidth());
        buttonsLayout.post(new Runnable() {
            @Override
            public void run() {
                buttonsLayout.animate()
                        .x(-buttonsLayout.getWidth())
                        .setDuration((int) (roundDuration * 2.5))
                        .setInterpolator(new LinearInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            // This listener does nothing, so this slide never starts the timer.
                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }
                        })
                        .start();
            }
        });
    }

    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;

        progressBar.setProgress(startTicks);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // Ticks run on the Timer's own thread, so the timeout work is posted to the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                progressBar.setProgress(++elapsedTicks);
                // With maxTime 80, the overflow path runs on the 81st tick, and cancel stops the
                // task after that tick.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This is checked again on the UI thread because an answer or
                                    // a reset may have come in after the post.
                                    if (roundEnded || elapsedTicks <= maxTime) return;
                                    timedOut = true;
                                    progressBar.setProgress(0);
                                    progressBar.setVisibility(View.INVISIBLE);

                                    animateWrong();
                                }
                            });
                        }

                    }
                    cancel();
                }
            }

        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // A pause is not allowed here, so it fails the level with an explanation.
        callback.showFailed(
            getString(R.string.you_failed_upper),
            getString(R.string.failed_level_cannot_be_paused),
            "",
            getRoundText());
    }

    @Override
    public void calculateStars() {
        // The best score is the full tick limit of every round added together; for example, 80
        // ticks times 4 rounds is 320.
        int bestScore = timeLimit * totalRounds;
        int yourScore =
                roundScores.get(1) +
                roundScores.get(2) +
                roundScores.get(3) +
                roundScores.get(4);
        starCount = 1;
        // A lower total earns more stars: below 25% gives 5 stars, below 30% gives 4, below 50%
        // gives 3, below 60% gives 2, and anything else gives 1. With a best score of 320, a total
        // of 90 is at least 80 and below 96, so it earns 4 stars.
        if (yourScore < bestScore * 0.25) {
            starCount = 5;
        } else if (yourScore < bestScore * 0.3) {
            starCount = 4;
        } else if (yourScore < bestScore * 0.5) {
            starCount = 3;
        } else if (yourScore < bestScore * 0.6) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back one means prepareRound's increment replays the same round. Otherwise
                // play starts again at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Reopens input so the replayed or restarted round accepts key presses.
            roundEnded = false;
            answerField.setText(" ");
            answerField.setText("");
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain: Level84Fragment");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        // Shows the round's intro screen. The strip is built later, in nextRound.
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
        answerField.setText("");
    }

    @Override
    public void nextRound() {
        answerField.setText(null);
        elapsedTicks = 0;

        // Drops the previous round's icons before building new ones, so the count starts from
        // scratch.
        buttonsLayout.removeAllViews();
        addAnswerButtons();

        slideInButtons();

        roundEnded = false;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Records a fixed 20% of the tick limit, for example 16 of 80, which is below the
                // 25% line for five stars.
                roundScores.put(currentRound, (int) (timeLimit * 0.2));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level84Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded keeps any timer callback still pending from acting after release.
        roundEnded = true;
        answerField = null;
        randomGenerator = null;
        numpad = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level84Fragment while canceling timer");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        try {
            if (timer != null) {
                timer.cancel();
            }
            // Cancelling the slide with its listener removed stops its end callback from starting
            // a timer after the stop.
            buttonsLayout.animate().setListener(null).cancel();
            buttonsLayout.clearAnimation();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in pauseGame Level84Fragment while canceling timer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept, so scores and views are set up only once, while arguments are
        // handled on every call.
        if (rootView == null) {
            initScores();
            rootView = inflater.inflate(R.layout.fragment_level84, container, false);
            setupViews();
        }

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (answerField != null) {
            // Clears any leftover typed text when the fragment becomes visible again.
            answerField.setText("");
        }
    }
}
