/*
 * Runs a three-round tapping level in which each round sets a target tap count, the player taps a
 * picture while a timer runs, and the round is judged only when the timer expires. prepareRound
 * picks the target and texts, and startRound shows the intro screen. nextRound resets the counter,
 * and startListening shows the picture, enables taps and starts the timer. Each tap in clicked
 * raises tapCount and, when it hits the target exactly, stores the elapsed ticks as the round
 * score. finishRound then starts the next round, awards stars after round 3, or shows the failure
 * screen.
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

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.Logger;

public class Level33Fragment2 extends BaseLevelFragment {

    private Animation zoomOutAnimation;
    private ImageSwitcher imageSwitcher;

    private String equations[];
    private Integer answers[];

    private Timer timer;

    /**
     * Taps in the current round; nextRound sets it to 0 before the timer starts, so taps never
     * carry over between rounds.
     */
    private int tapCount;
    // number of taps the player has to reach in the current round
    private int goalTapCount;
    /**
     * Gates clicked: startListening sets it true once the picture is shown, and finishRound sets
     * it false first, so taps before the round starts or after time runs out are ignored.
     */
    private volatile boolean listening = false;

    /**
     * Round lengths are in timer ticks, not milliseconds; for example, with a tickInterval of 100
     * ms round 1 lasts 350 ticks, and integer division drops any remainder.
     */
    private final int timeRound1 = (35000 / tickInterval);
    private final int timeRound2 = (45000 / tickInterval);
    private final int timeRound3 = (55000 / tickInterval);

//------------------------------- Round 1 ---------------------------------

    private int r1_minNumber = 100;
    private int r1_maxNumber = 110;

//------------------------------- Round 2 ---------------------------------

    private int r2_minNumber = 120;
    private int r2_maxNumber = 130;

//------------------------------- Round 3 ---------------------------------

    private int r3_minNumber = 0;
    /**
     * Round 3 bounds are indices 0..4 inclusive into equations and answers, which both hold five
     * entries.
     */
    private int r3_maxNumber = 4;


    public Level33Fragment2() {
    }

    /**
     * The score is the tick at which the goal was reached, not the end of the round. Taps past the
     * goal still count, so finishRound then sees tapCount != goalTapCount and fails the round even
     * though a score was stored.
     */
    private void clicked(View v) {
        if (!listening) return;

        tapCount++;

        imageSwitcher.startAnimation(zoomOutAnimation);

        if (tapCount == goalTapCount) {
            roundScores.put(currentRound, elapsedTicks);
        }
    }

    /**
     * Called from the timer thread once elapsedTicks passes maxTime, so the work is posted to the
     * UI thread. Success needs the exact count: with a goal of 105, both 104 and 106 taps fail.
     */
    private void finishRound() {

        try {
            if (!isAdded()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    listening = false;
                    imageSwitcher.setImageDrawable(null);

                    if (callback == null) return;

                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);

                    if (tapCount == goalTapCount) {
                        if (currentRound == 3) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), Math.round(starCount));
                        } else {
                            startRound();
                        }
                    } else {
                        // Marks the round as decided so the timer check in startTimer won't call
                        // finishRound again for it.
                        roundEnded = true;

                        String message = String.format(getString(R.string.level33_your_goal_was_format), goalTapCount, tapCount);
                        String description = "";
                        String round = String.format(getString(R.string.round_of_format), currentRound, totalRounds);
                        callback.showFailed(getString(R.string.you_failed_upper), message, description, round);
                    }

                }
            });
        } catch (Exception e) {
            Log.w("me2", "finished/n" + e.getMessage());
        }
    }

    /**
     * Increments currentRound first, so callers leave currentRound one below the round they want;
     * restartRound relies on this. delay stays -1 except in round 3, which passes 11000 to the
     * error screen.
     */
    private void prepareRound() {
        currentRound++;
        delay = -1;

        if (currentRound == 1) {
            maxTime = timeRound1;

            goalTapCount = randomInRange(r1_minNumber, r1_maxNumber);

            ruleText = String.format(getString(R.string.level33_tap_picture_only_format), goalTapCount);
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);

        } else if (currentRound == 2) {

            maxTime = timeRound2;

            goalTapCount = randomInRange(r2_minNumber, r2_maxNumber);

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level33_tap_picture_only_format), goalTapCount);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

        } else {
            maxTime = timeRound3;

            // Picks one of the five equations, and the answer at the same index becomes the goal;
            // index 0, for example, shows "13 + 5 + 7 + 10 + 20" with a goal of 55.
            int randomIndex = randomInRange(r3_minNumber, r3_maxNumber);
            goalTapCount = answers[randomIndex];

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level33_tap_picture_only_forma_str), equations[randomIndex]);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            delay = 11000;
        }

        roundText = getRoundText();
    }

    /**
     * Inclusive on both ends: for (100, 110), nextInt(11) yields 0..10, and adding 100 gives
     * 100..110. It needs max >= min.
     */
    private int randomInRange(int minNumber, int maxNumber) {
        return random.nextInt(maxNumber - minNumber + 1) + minNumber;
    }

    /**
     * Each round shows its own picture, and any round other than 1 or 2 uses the third. The timer
     * starts at 0 only after listening is enabled.
     */
    private void startListening() {
        try {
            if (!isAdded()) return;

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
     * Cancels any earlier timer so only one task advances elapsedTicks; elapsedAlready lets a
     * resumed round keep its progress. The check uses >, so the round ends on tick maxTime + 1.
     */
    private void startTimer(int elapsedAlready) {
        elapsedTicks = elapsedAlready;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);

                if (elapsedTicks > maxTime) {
                    if (!roundEnded) finishRound();
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Resumes the timer from the current tick count instead of restarting the round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        startTimer(elapsedTicks);
    }

    /**
     * Sums the tick at which each round's goal was met and compares it with the total available
     * ticks. With a total of 1350 and 800 spent, 800 is not under 769.5 (0.57) but is under 931.5
     * (0.69), giving 4 stars; at or above 0.89 of the total the result is 1 star.
     */
    @Override
    public void calculateStars() {
        int totalTime = timeRound1 + timeRound2 + timeRound3;
        int spentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (spentTime < totalTime * 0.57) {
            starCount = 5;
        } else if (spentTime < totalTime * 0.69) {
            starCount = 4;
        } else if (spentTime < totalTime * 0.77) {
            starCount = 3;
        } else if (spentTime < totalTime * 0.89) {
            starCount = 2;
        }
    }

    /**
     * tryAgain steps currentRound back one so prepareRound's increment replays the same round;
     * otherwise 0 restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            roundEnded = false;

            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareRound();

        // Round 3 uses the error-style screen with the 11000 delay and a pause warning text;
        // earlier rounds use the plain message screen.
        if (currentRound == 3) {
            callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, getString(R.string.level33_on_pause_error));
        } else {
            callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
        }
    }

    @Override
    public void nextRound() {

        tapCount = 0;
        startListening();

    }


    /**
     * Records 35% of the round's tick limit as its score, under the 0.57 five-star line; any round
     * other than 1 or 2 writes round 3.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeRound1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeRound2 * 0.35));
                } else {
                    roundScores.put(3, (int) (timeRound3 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level33Fragment");
        }
    }

    /**
     * Drops view, timer, animation and puzzle references; roundEnded is set so the timer check
     * won't call finishRound.
     */
    @Override
    public void onRelease() {
        releaseViews();

        roundEnded = true;
        imageSwitcher = null;
        equations = null;
        answers = null;

        try {
            if (timer != null) timer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Level33Fragment release");
        }

        try {
            if (zoomOutAnimation != null) zoomOutAnimation.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Level33Fragment release");
        }

        try {
            if (timer != null) timer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Level33Fragment release");
        }

        timer = null;
        zoomOutAnimation = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }



    /**
     * Builds the view, puzzle tables and random source only while rootView is null. Later calls
     * reuse them and only reset the progress bar before handleExtra.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();

            levelNumber = 189;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level144, container, false);

            progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));

            imageSwitcher = ((ImageSwitcher) rootView.findViewById(R.id.imageSwitcher1));
            imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                    return imageView;
                }
            });
            imageSwitcher.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clicked(v);
                }
            });

            equations = new String[5];
            answers = new Integer[5];

            equations[0] = "13 + 5 + 7 + 10 + 20";
            equations[1] = "18 - 18 + 12 + 12 + 24 + 24";
            equations[2] = "11 + 3 + 23 + 3 + 15 + 8";
            equations[3] = "13 - 2 + 13 - 2 + 13 + 22";
            equations[4] = "15 + 16 - 7 + 18 + 19";

            answers[0] = 55;
            answers[1] = 72;
            answers[2] = 63;
            answers[3] = 57;
            answers[4] = 61;

            zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);

            random = new Random();

        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

}
