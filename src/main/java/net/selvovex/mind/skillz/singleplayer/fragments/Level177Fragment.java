/*
 * A five-round timing game: each round picks a target duration and shows it in the rules. Two
 * seconds after nextRound, a spinning countdown starts, and the player must press stop as close to
 * the target as possible. onClick turns the difference into an accuracy percentage. Below 85 the
 * round fails; otherwise the accuracy is stored and, after one second on UiHandler, the next round
 * or the success screen runs. calculateStars averages the five accuracies. The countdown's limit
 * is twice the target, and onTimeElapsed fails the round when that limit is reached.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RCountdown;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level177Fragment extends BaseLevelFragment implements View.OnClickListener, RCountdown.OnMaxTimeElapsedListener {

    /**
     * True only from the countdown's start until stop is pressed or the time runs out; it guards
     * onClick and onPauseBlocked.
     */
    private boolean stopPressable;

    private RCountdown countdown;

    /**
     * Per-round targets in milliseconds, set in setupRound and read back in onClick.
     */
    private long roundTimeOne, roundTimeTwo, roundTimeThree, roundTimeFour, roundTimeFive;

    /**
     * Integer mean of the five round accuracies, filled by calculateStars.
     */
    private int accuracyScore;

    private Random roundTimeRandom;

    /**
     * Pads to two digits, so 5 becomes "05".
     */
    private final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private TextView roundTextView;

    private void initViews() {

        random = new Random();

        // Posted one second after the final round's stop so the spinner can settle before the
        // success screen.
        successRunnable = new Runnable() {

            @Override
            public void run() {
                try {

                    calculateStars();
                    callback.showSuccessScreen(String.format(getString(R.string.level15_your_accuracy_format), accuracyScore + ""), starCount);

                } catch (Throwable t) {
                    Logger.logException(t, "Exception in Level22Fragment before setting success screeen");
                }
            }
        };
        startRoundRunnable = new Runnable() {

            @Override
            public void run() {
                // Skips the post if the round has ended in the meantime, so a failure is not
                // followed by a new round.
                if (!roundEnded)
                    try {
                        startRound();
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in Level22Fragment before makeRules()");
                    }
            }
        };
        // Arms the stop button and starts the countdown; nextRound posts it with a two-second
        // delay.
        timeUpRunnable = new Runnable() {

            @Override
            public void run() {
                if (!roundEnded) {
                    stopPressable = true;
                    countdown.start();
                }
            }
        };

        roundTimeRandom = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        countdown = (RCountdown) rootView.findViewById(R.id.chronometer);
        countdown.setOnMaxTimeElapsedPassed(this);
        countdown.setShowHours(false);
        countdown.setShowMinutes(false);
        countdown.setShowSeconds(true);
        countdown.setShowMillis(true);
        countdown.reset();

        rootView.findViewById(R.id.stop_card_view).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.text_view_stop)).setTypeface(AppPreferences.font);
        countdown.setTypeface(AppPreferences.font);
        roundTextView = (TextView) rootView.findViewById(R.id.round_text_view);
        roundTextView.setTypeface(AppPreferences.font);


    }

    private void setupRound() {

        currentRound++;

        long millis;
        StringBuilder sb = new StringBuilder();

        if (currentRound == 1) {

            // Round one's target is 5000, 6000 or 7000 ms.
            roundTimeOne = (roundTimeRandom.nextInt(3) + 5) * 1000;
            millis = roundTimeOne;

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);

        } else if (currentRound == 2) {

            // 2350, 3350 or 4350 ms.
            roundTimeTwo = (roundTimeRandom.nextInt(3) + 1) * 1000 + 1350;
            millis = roundTimeTwo;

            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");

        } else if (currentRound == 3) {

            // 8150, 9150, 10150 or 11150 ms.
            roundTimeThree = (roundTimeRandom.nextInt(4) + 7) * 1000 + 1150;
            millis = roundTimeThree;

            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");

        } else if (currentRound == 4) {

            // 1200 or 2200 ms.
            roundTimeFour = (roundTimeRandom.nextInt(2) + 1) * 1000 + 200;
            millis = roundTimeFour;

            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");

        } else {
            // currentRound == 5

            roundTimeFive = (roundTimeRandom.nextInt(6) + 6) * 1000 + 1110;
            // Round five's target is one of 7110, 8110 ... 12110 ms.
            millis = roundTimeFive;

            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");

        }

        // The countdown may run to twice the target before onTimeElapsed fails the round.
        countdown.setMaxMillis(2 * millis);

        // Strips hours and minutes, then splits the rest into seconds and hundredths; 8150 gives 8
        // s and 15 hundredths, shown as "08:15". Every target is under a minute, so nothing is
        // lost.
        millis = millis % 3600000;
        millis %= 60000;
        int seconds = (int) millis / 1000;
        millis %= 1000;
        int hundredths = (int) millis / 10;

        sb.append(twoDigitFormat.format(seconds));
        sb.append(":");
        sb.append(twoDigitFormat.format(hundredths));

        if (currentRound == 1) {
            ruleText = String.format(getString(R.string.level22_rule_1), sb.toString());

        } else {
            ruleText = String.format(getString(R.string.level22_rule_2), sb.toString());

        }
        roundTextView.setText(getRoundText());
        roundText = getRoundText();

    }

    private void showFailedScreen(long accuracy) {
        try{
            if (!isAdded()) return;
            // Reports the accuracy that fell under the pass mark.
            callback.showFailedScreen(getString(R.string.you_failed_upper),
                    String.format(getString(R.string.level22_your_accuracy_format_failed_format), accuracy), "", getRoundText(), currentRound);
        }catch (Throwable t){
            Logger.logException(t, "Level22Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing while the stop button is armed ends the round as a time-up failure.
        if (stopPressable)
            onTimeElapsed();
    }

    @Override
    public void onHostAttached() {
        UiHandler.cancel(timeUpRunnable);
        countdown.stop();
    }

    private Runnable startRoundRunnable;
    private Runnable timeUpRunnable, successRunnable;

    @Override
    public void calculateStars() {

        // Integer division: 100, 96, 94, 93 and 95 sum to 478, giving 95, which is not above 95
        // and so earns four stars.
        accuracyScore = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5)) / 5;

        starCount = 1;

        if (accuracyScore > 95) {
            starCount = 5;
        } else if (accuracyScore > 93) {
            starCount = 4;
        } else if (accuracyScore > 92) {
            starCount = 3;
        } else if (accuracyScore > 90) {
            starCount = 2;
        }

        String sc = "score: " + starCount + " 0 " + accuracyScore;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            // tryAgain steps back one round so that startRound's increment replays it; otherwise
            // play restarts at round one.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        countdown.reset();
        UiHandler.postDelayed(timeUpRunnable, 2000);

        RotateAnimation rotate = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(random.nextInt(300) + 700);
        rotate.setStartOffset(random.nextInt(500) + 200);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        countdown.startAnimation(rotate);

    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Counts the current round as a perfect 100.
            if (roundScores != null)
                roundScores.put(currentRound, 100);
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // Stops the countdown and drops references; no round can run afterwards.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (countdown != null) {
                countdown.stop();
            }
            countdown = null;
        } catch (Throwable t) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onClick(View v) {
        if (!stopPressable)
            return;
        if (v.getId() == R.id.stop_card_view) {
            stopPressable = false;
            countdown.stop();

            countdown.clearAnimation();
            // Picks the target that setupRound stored for this round.
            long timeCurrentRound = currentRound == 1 ? roundTimeOne : currentRound == 2 ? roundTimeTwo : currentRound == 3 ? roundTimeThree
                    : currentRound == 4 ? roundTimeFour : roundTimeFive;

            long timeElapsed = countdown.getTimeElapsed();
            long diff = timeCurrentRound - timeElapsed;
            if (diff < 0)
                diff *= -1;
            // The difference is clamped to 1000 ms, so the lowest accuracy is 100 - 66 = 34.
            if (diff > 1000)
                diff = 1000;
            // Example: a 5000 ms target stopped at 5150 gives 150*100/1500 = 10 and an accuracy of
            // 90, a pass; stopping at 5300 gives 80, a fail. Passing needs a difference under 240
            // ms.
            long accuracy = 100 - (diff * 100) / 1500;
            if (accuracy < 85) {
                showFailedScreen(accuracy);
            } else {
                roundScores.put(currentRound, (int) accuracy);
                if (currentRound == totalRounds) {
                    UiHandler.postDelayed(successRunnable, 1000);
                } else {
                    UiHandler.postDelayed(startRoundRunnable, 1000);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 177;

            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level177, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onTimeElapsed() {
        try {
            stopPressable = false;
            roundEnded = true;
            callback.showFailedScreen(getString(R.string.you_failed_upper),
                    getString(R.string.time_is_up), getString(R.string.failed_try_again_carefully), getRoundText(), currentRound);
        } catch (Throwable t) {
            Logger.logException(t, "Level22Fragment onTimeElapsed");
        }

    }
}
