/*
 * Runs a three-round tapping level in which the player must tap an image an exact number of times
 * before a tick-based timer passes the round's limit. startRound sets up the round and asks the
 * callback to show its intro screen. nextRound clears the tap count, and startListening shows the
 * round's image, turns on tap counting and starts the timer. clicked counts taps, and finishRound
 * runs once the timer runs out: it moves to the next round, shows success with stars after round
 * 3, or reports failure. The volatile listening flag is written on the UI thread and read by the
 * tap handler.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Level where the player has to tap a picture a given number of times before the time runs out.
 */
public class TapPictureFragment extends BaseLevelFragment {
    private ImageSwitcher imageSwitcher;

    private int tapCount;
    private int targetTaps;
    private Animation zoomOutAnimation;
    private Timer roundTimer;
    /**
     * Cleared on the UI thread as soon as a round is judged, so taps arriving after the time limit
     * are ignored.
     */
    private volatile boolean listening = false;

    /**
     * Parallel arrays of length 5: the answer at an index is the tap target for the expression
     * shown at that index in round 3.
     */
    private String[] expressions;
    private Integer[] answers;

    /**
     * Round lengths are stored in ticks rather than milliseconds, because the timer and progress
     * bar count ticks. If tickInterval were 100, 16000 ms would be 160 ticks.
     */
    private final int roundTime1 = 16000 / tickInterval;
    private final int roundTime2 = 18000 / tickInterval;
    private final int roundTime3 = 16000 / tickInterval;

    private void clicked(View v) {
        if (!listening)
            return;
        tapCount++;

        imageSwitcher.startAnimation(zoomOutAnimation); // zoom out animation
        // The elapsed ticks are recorded only when the count reaches the target exactly. Extra
        // taps leave this score in place, but the round still fails in finishRound.
        if (tapCount == targetTaps) {
            roundScores.put(currentRound, elapsedTicks);
        }
    }

    /**
     * Called from the timer thread, so all view and callback work is posted to the UI thread. It
     * returns early if the fragment is detached.
     */
    private void finishRound() {
        try {
            if (!isAdded())
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    listening = false;
                    imageSwitcher.setImageDrawable(null);

                    // Without a callback, the image is cleared but nothing else is shown.
                    if (callback == null)
                        return;

                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    // Success needs exact equality with the target, so 46 taps against a target of
                    // 45 fails. The round never ends early on reaching the target and always runs
                    // until the time limit.
                    if (tapCount == targetTaps) {
                        if (currentRound == 3) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), Math.round(starCount));
                        } else
                            startRound();
                    } else {
                        // Keeps any timer tick from finishing this round again until restartRound
                        // clears the flag.
                        roundEnded = true;
                        callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.level33_your_goal_was_format), targetTaps, tapCount), "",
                                String.format(getString(R.string.round_of_format), currentRound, totalRounds));
                    }
                }
            });
        } catch (Exception e) {
            Log.w("me2", "finished/n" + e.getMessage());
        }
    }

    /**
     * Increments currentRound before choosing settings, so a call with currentRound 0 prepares
     * round 1. Rounds 1 and 2 use delay -1, and round 3 passes 11000 to the error screen.
     */
    private void prepareRound() {
        currentRound++;
        delay = -1;
        if (currentRound == 1) {
            maxTime = roundTime1;
            targetTaps = randomInRange(40, 50);
            ruleText = String.format(getString(R.string.level33_tap_picture_only_format), targetTaps);
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 2) {
            maxTime = roundTime2;
            targetTaps = randomInRange(50, 70);
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level33_tap_picture_only_format), targetTaps);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else {
            maxTime = roundTime3;
            // Both bounds are inclusive, so every one of the five expressions can be picked.
            int expressionIndex = randomInRange(0, 4);
            targetTaps = answers[expressionIndex];
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level33_tap_picture_only_forma_str), expressions[expressionIndex]);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            delay = 11000;
        }
        roundText = getRoundText();
    }

    /**
     * Inclusive on both ends. For example, (50, 70) gives nextInt(21) + 50, which is 50 to 70.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private void startListening() {
        try {
            if (!isAdded())
                return;

            if (currentRound == 1) {
                imageSwitcher.setImageResource(R.drawable.level104_insect);
            } else if (currentRound == 2) {
                imageSwitcher.setImageResource(R.drawable.level104_house);
            } else {
                imageSwitcher.setImageResource(R.drawable.level106_r2_i1_correct);
            }
            listening = true;
            progressBar.setVisibility(View.VISIBLE);
            startTimer(0);
        } catch (Throwable e) {
            Logger.logException(e, "startListening Level33Fragment");
        }
    }

    /**
     * Restarts counting from startTicks and cancels any earlier timer first, so only one timer
     * ticks at a time. The round is judged on the first tick where elapsedTicks exceeds maxTime,
     * which is tick maxTime + 1.
     */
    private void startTimer(int startTicks) {
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++TapPictureFragment.this.elapsedTicks);
                if (TapPictureFragment.this.elapsedTicks > maxTime) {
                    if (!roundEnded)
                        finishRound();
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the saved tick count instead of restarting the round's time at zero.
        startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // Compares the ticks recorded for all three rounds against fractions of the total ticks
        // available. If the total were 500, a sum under 285 gives 5 stars, under 345 gives 4,
        // under 385 gives 3, under 445 gives 2, and anything else 1. It expects scores for rounds
        // 1, 2 and 3 to be present.
        int roundTimeSum = (roundTime1 + roundTime2 + roundTime3);
        int allRoundElapsedTimeSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (allRoundElapsedTimeSum < 0.57 * roundTimeSum)
            starCount = 5;
        else if (allRoundElapsedTimeSum < 0.69 * roundTimeSum)
            starCount = 4;
        else if (allRoundElapsedTimeSum < 0.77 * roundTimeSum)
            starCount = 3;
        else if (allRoundElapsedTimeSum < 0.89 * roundTimeSum)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        // With tryAgain, the decrement is undone by prepareRound's increment, so the same round
        // repeats. Otherwise currentRound is reset to 0 and the level starts again at round 1.
        try {
            roundEnded = false;
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        // Only round 3 uses the error screen, which takes the delay and the pause message. The
        // other rounds use a plain message screen.
        if (currentRound == 3) {
            callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, getString(R.string.level33_on_pause_error));
        } else {
            callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
        }
    }

    @Override
    public void nextRound() {
        // The tap count is cleared here, just before listening starts, so each round counts from
        // zero.
        tapCount = 0;
        startListening();
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 35% of the current round's ticks as its score, which is below every star
        // threshold's fraction. Any round after 2 is stored under key 3.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundTime1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTime2 * 0.35));
                } else {
                    roundScores.put(3, (int) (roundTime3 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level33Fragment");
        }
    }

    @Override
    public void onRelease() {
        super.releaseViews();
        // Marking the round ended first keeps a timer tick that is already running from calling
        // finishRound on released views.
        roundEnded = true;
        imageSwitcher = null;

        expressions = null;
        answers = null;

        try {
            if (roundTimer != null)
                roundTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Level33Fragment release");
        }

        try {
            if (zoomOutAnimation != null)
                zoomOutAnimation.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Level33Fragment release");
        }

        try {
            if (roundTimer != null)
                roundTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Level33Fragment release");
        }

        roundTimer = null;
        zoomOutAnimation = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Only the timer is cancelled; elapsedTicks keeps its value.
        if (roundTimer != null)
            roundTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views, expressions and the animation are built only once. A reused rootView keeps its
        // existing state.
        if (rootView == null) {

            super.initScores();
            levelNumber = 144;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level144, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

            imageSwitcher = (ImageSwitcher) rootView.findViewById(R.id.imageSwitcher1);
            imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    return imageView;
                }
            });
            imageSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicked(v);
                }
            });

            // The length of 5 matches the index range 0 to 4 that prepareRound picks from.
            expressions = new String[5];
            answers = new Integer[5];
            expressions[0] = "13 + 5 - 7 + 10 + 7";
            expressions[1] = "18 - 18 + 12 + 12 - 6 + 2";
            expressions[2] = "18 + 5 + 25 - 15 -8";
            expressions[3] = "3 - 2 + 3 - 2 + 3 + 22";
            expressions[4] = "5 + 6 - 7 + 8 + 9";
            answers[0] = 28;
            answers[1] = 20;
            answers[2] = 25;
            answers[3] = 27;
            answers[4] = 21;

            // Loaded once and restarted on every counted tap.
            zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
            random = new Random();
        }

        // Runs on every call, including when the view is reused, so the progress bar starts empty
        // and visible before handleExtra processes the arguments.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
