/*
 * Runs a three-round tapping level: each round shows an arithmetic expression, and the player must
 * tap the image exactly as many times as its value before the round's timer runs out. startRound
 * builds the next expression, target and tick limit, then hands an intro screen to the callback.
 * nextRound then resets the tap count and starts the image and timer. A java.util.Timer thread
 * counts ticks into elapsedTicks; once they pass maxTime, finishRound checks the count on the UI
 * thread and moves on, shows success after round 3, or reports failure. The tick at which each
 * round's exact target was reached becomes its score, and the scores set the star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.Logger;

public class ArithmeticTapFragment extends BaseLevelFragment {

    /**
     * Value of the current expression; the tap count has to equal it when the timer expires.
     */
    private int targetCount;
    private int tapCount;
    /**
     * Counts a tap only while a round is listening. When the count first reaches the target, the
     * current tick is stored as the round's score. Further taps keep counting, so the count no
     * longer matches and the round fails at timeout.
     */
    private void clicked(View view) {
        if (!listening) return;
        tapCount++;
        imageSwitcher.startAnimation(zoomOutAnimation);
        if (tapCount == targetCount) {
            roundScores.put(currentRound, elapsedTicks);
        }
    }

    /**
     * Runs from the timer thread once the ticks run out, so all view and callback work is posted
     * to the UI thread. The isAdded check avoids a null getActivity after detach. A match in round
     * 3 ends the level and a match in rounds 1 or 2 starts the next intro. Any mismatch marks the
     * round ended and reports the target against the actual count.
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
                    if (tapCount == targetCount) {
                        if (currentRound == 3) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), Math.round(starCount));
                        } else {
                            startRound();
                        }

                    } else {
                        roundEnded = true;
                        callback.showFailed(getString(R.string.you_failed_upper),
                                String.format(getString(R.string.level33_your_goal_was_format), targetCount, tapCount),
                                "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
                    }

                }
            });

        } catch (Exception ex) {
            Log.w("me2", "finished/n" + ex.getMessage());
        }
    }

    /**
     * True only between startListening and finishRound; clicked ignores taps otherwise.
     */
    private volatile boolean listening = false;
    private ImageSwitcher imageSwitcher;

    private Timer countdownTimer;
    private Animation zoomOutAnimation;
    private String expressionText;

    /**
     * Builds the expression text and its value from the same numbers, so they always agree. Rounds
     * 1 and 2 use four terms and round 3 uses six. With these ranges the target is 10 to 21 in
     * rounds 1 and 2 (for example 1 + 4 - 5 + 10 = 10) and 4 to 19 in round 3, so it is never zero
     * or negative.
     */
    private void generateNumbers() {
        if (currentRound == 1 || currentRound == 2) {
            int numberA = randomInRange(1, 4);
            int numberB = randomInRange(4, 6);
            int numberC = randomInRange(3, 5);
            int numberD = randomInRange(10, 14);
            expressionText = numberA + " + " + numberB + " - " + numberC + " + " + numberD;
            targetCount = numberA + numberB - numberC + numberD;
        } else {
            int numberA = randomInRange(4, 8);
            int numberB = randomInRange(2, 4);
            int numberC = randomInRange(3, 5);
            int numberD = randomInRange(3, 5);
            int numberE = randomInRange(3, 5);
            int numberF = randomInRange(5, 8);
            expressionText = numberA + " + " + numberB + " - " + numberC + " + " + numberD + " - " + numberE + " + " + numberF;
            targetCount = numberA + numberB - numberC + numberD - numberE + numberF;
        }
    }

    /**
     * Round limits in ticks, which is milliseconds divided by the timer period: 12000 ms at a 100
     * ms period gives 120 ticks. Their sum is also the maximum used in calculateStars.
     */
    private final int roundOneDuration = 12000/ tickInterval;
    private final int roundTwoDuration = 11000/ tickInterval;
    private final int roundThreeDuration = 15000/ tickInterval;

    /**
     * Advances currentRound and sets what the intro and the timer need: expression, target, tick
     * limit, texts, and the delay passed to the intro screen. restartRound lowers currentRound
     * first when a round is replayed, so this increment lands on the same round.
     */
    private void prepareNextRound() {
        currentRound++;
        generateNumbers();
        delay = -1;
        if (currentRound == 1) {
            maxTime = roundOneDuration;
            headerText = getLevelTitle();
            delay = 8000;
        } else if (currentRound == 2) {
            maxTime = roundTwoDuration;
            headerText = getString(R.string.success_congrats);
            delay = 7000;
        } else {
            maxTime = roundThreeDuration;
            headerText = getString(R.string.success_congrats);
            delay = 12000;
        }
        ruleText = String.format(getString(R.string.level234_rule_format), expressionText);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
    }

    /**
     * Inclusive at both ends: (1, 4) calls nextInt(4), giving 0 to 3, which is shifted to 1 to 4.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Shows the round's image, opens tap counting, then starts the timer from tick 0; errors are
     * logged, not thrown.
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
        } catch (Throwable ex) {
            Logger.logException(ex, "startListening Level33Fragment");
        }
    }

    /**
     * Cancels any earlier timer so only one task ticks, then counts from the given tick. Each
     * period adds one tick to elapsedTicks and the progress bar. The round ends on the first tick
     * above maxTime, so it runs maxTime + 1 periods. roundEnded keeps a failed round from being
     * finished again.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                if (isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++ArithmeticTapFragment.this.elapsedTicks);
                if (ArithmeticTapFragment.this.elapsedTicks > maxTime) {
                    if (!roundEnded) finishRound();
                    cancel();
                }
            }
        };
        countdownTimer.scheduleAtFixedRate(updateTask, initialDelay, tickInterval);
    }

    /**
     * Resumes the timer from the saved tick count instead of restarting the round at zero.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        startTimer(elapsedTicks);
    }

    /**
     * Lower total ticks earn more stars. For example, scores adding up to half the summed limits
     * fall below 0.57 and give 5 stars. A total of 0.8 falls in the 0.77 to 0.89 band and gives 2.
     */
    @Override
    public void calculateStars() {
        double maxPoints = roundOneDuration + roundTwoDuration + roundThreeDuration;
        double myPoints = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (myPoints < maxPoints * 0.57d) starCount = 5;
        else if (myPoints < maxPoints * 0.69d) starCount = 4;
        else if (myPoints < maxPoints * 0.77d) starCount = 3;
        else if (myPoints < maxPoints * 0.89d) starCount = 2;
    }

    /**
     * Retry lowers currentRound by one so that prepareNextRound's increment replays the same
     * round. Otherwise currentRound resets to 0 and play starts again at round 1. roundEnded is
     * cleared so the timer can finish the new round.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {

            roundEnded = false;
            if (tryAgain) currentRound -= 1;
            else currentRound = 0;
            startRound();

        } catch (Throwable ex) {
            Log.w("me2", "button_back_clicked :\n" + ex.getMessage());

        }
    }

    /**
     * Prepares the round and shows its intro; tap counting and the timer start later, in
     * nextRound.
     */
    @Override
    public void startRound() {
        prepareNextRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, getString(R.string.level33_on_pause_error));
    }

    @Override
    public void nextRound() {
        tapCount = 0;
        startListening();
    }

    /**
     * Stores 35% of the round's limit as its score, which is below the 57% five-star bound in
     * calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) roundScores.put(1, (int) (roundOneDuration * 0.35));
                else if (currentRound == 2) roundScores.put(2, (int) (roundTwoDuration * 0.35));
                else roundScores.put(3, (int) (roundThreeDuration * 0.35));
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in passRoundWithMaximum in Level33Fragment");
        }
    }

    /**
     * Marks the round ended so a pending tick does not call finishRound, then cancels the timer
     * and the tap animation and drops their references.
     */
    @Override
    public void onRelease() {
        releaseViews();
        roundEnded = true;
        imageSwitcher = null;
        try {
            if (countdownTimer != null) countdownTimer.cancel();
        } catch (Throwable ex) {
            Logger.logException(ex, "Level33Fragment release");
        }
        try {
            if (zoomOutAnimation != null) zoomOutAnimation.cancel();
        } catch (Throwable ex) {
            Logger.logException(ex, "Level33Fragment release");
        }
        try {
            if (countdownTimer != null) countdownTimer.cancel();
        } catch (Throwable ex) {
            Logger.logException(ex, "Level33Fragment release");
        }
        countdownTimer = null;
        zoomOutAnimation = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) countdownTimer.cancel();
    }

    /**
     * Views, listeners, animation and Random are built only on the first call. Later calls only
     * reset the progress bar and reapply the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 234;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level144, container, false);

            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

            imageSwitcher = (ImageSwitcher) rootView.findViewById(R.id.imageSwitcher1);
            imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                public View makeView() {
                    ImageView myView = new ImageView(getActivity());
                    // Fit image to bounds of its container
                    // parameters for scale types
                    // FIT_CENTER, FIT_XY, FIT_START, FIT_END, CENTER, CENTER_CROP, or CENTER_INSIDE
                    myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // resize to parent container size
                    myView.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.MATCH_PARENT, ImageSwitcher.LayoutParams.MATCH_PARENT));
                    return myView;
                }
            });

            imageSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicked(v);
                }
            });

            zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
            random = new Random();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

}
