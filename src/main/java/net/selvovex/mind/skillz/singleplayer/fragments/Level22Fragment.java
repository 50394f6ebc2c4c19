/*
 * Runs a five-round timing game: each round picks a random target time, shows it as seconds and
 * hundredths, and the player taps the stop card to halt a countdown view as close to that target
 * as possible. startRound and prepareRound pick the target and show the round message. nextRound
 * resets and starts the countdown and enables stopping after a delay. onClick turns the distance
 * from the target into a round score out of 100, fails anything below 85, and queues the next
 * round or the success screen through UiHandler. onTimeElapsed is registered as the countdown's
 * max-time listener, with the maximum set to twice the target, and fails the round.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RCountdown;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level22Fragment extends BaseLevelFragment implements
        View.OnClickListener, RCountdown.OnMaxTimeElapsedListener {

    /**
     * Pads to two digits, so 8 seconds shows as 08.
     */
    private final DecimalFormat timeFormat = new DecimalFormat("00");


    private TextView roundTextView;
    private RCountdown countdown;

    // target stop times in milliseconds for each round
    private long limitRound1;
    private long limitRound2;
    private long limitRound3;
    private long limitRound4;
    private long limitRound5;

    /**
     * Stop taps are ignored until enableStopRunnable sets this, 2000 ms after nextRound starts the
     * countdown.
     */
    private boolean canStop;
    /**
     * Average of the five round scores. calculateStars sets it and the success message shows it.
     */
    private int accuracy;

    private Random randomGenerator;
    private Runnable showSuccessRunnable;
    private Runnable nextRoundRunnable;
    private Runnable enableStopRunnable;

    private void bindViews() {

        // Built once here and posted later by onClick, so the last round's success screen appears
        // 1000 ms after the stop tap.
        showSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    calculateStars();
                    callback.showSuccessScreen(String.format(getString(R.string.level15_your_accuracy_format), "" + accuracy), starCount);
                } catch (Throwable tr) {
                    Logger.logException(tr, "Exception in Level22Fragment before setting success screeen");
                }
            }
        };

        nextRoundRunnable = new Runnable() {
            @Override
            public void run() {
                // Drops a queued round start if the round was ended in the meantime, for example
                // by release or a timeout.
                if (roundEnded) {
                    return;
                }

                try {
                    startRound();
                } catch (Throwable tr) {
                    Logger.logException(tr, "Exception in Level22Fragment before makeRules()");
                }
            }
        };

        // This enables the stop button. It does nothing if the round already ended.
        enableStopRunnable = new Runnable() {
            @Override
            public void run() {
                if (roundEnded) {
                    return;
                }

                canStop = true;
            }
        };

        randomGenerator = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        countdown = rootView.findViewById(R.id.chronometer);
        countdown.setOnMaxTimeElapsedPassed(this);
        countdown.setShowHours(false);
        countdown.setShowMinutes(false);
        countdown.setShowMillis(true);
        countdown.setShowSeconds(true);

        countdown.start();

        rootView.findViewById(R.id.stop_card_view).setOnClickListener(this);

        TextView textViewStop = rootView.findViewById(R.id.text_view_stop);
        textViewStop.setTypeface(AppPreferences.font);
        countdown.setTypeface(AppPreferences.font);
        roundTextView = rootView.findViewById(R.id.round_text_view);
        roundTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Target ranges in ms: round 1 is 5000 to 7000, round 2 is 2350 to 4350, round 3 is 8150 to
     * 11150, round 4 is 2200 or 3200, and round 5 or later is 7110 to 12110.
     */
    private void prepareRound() {
        currentRound++;

        long limitMillis = 0;
        StringBuilder sb = new StringBuilder();
        if (currentRound == 1) {
            limitRound1 = (randomGenerator.nextInt(3) + 5) * 1000;
            limitMillis = limitRound1;
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 2) {
            limitRound2 = (randomGenerator.nextInt(3) + 1) * 1000 + 350 + 1000;
            limitMillis = limitRound2;
            headerText = getString(R.string.success_congrats);
            // Later rounds show the previous round's score, which onClick stores only when that
            // round passed.
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), "" + String.valueOf(roundScores.get(currentRound - 1)));
        } else if (currentRound == 3) {
            limitRound3 = (randomGenerator.nextInt(4) + 7) * 1000 + 150 + 1000;
            limitMillis = limitRound3;
            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), "" + String.valueOf(roundScores.get(currentRound - 1)));
        } else if (currentRound == 4) {
            limitRound4 = (randomGenerator.nextInt(2) + 2) * 1000 + 200;
            limitMillis = limitRound4;
            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), "" + String.valueOf(roundScores.get(currentRound - 1)));
        } else {
            limitRound5 = (randomGenerator.nextInt(6) + 6) * 1000 + 110 + 1000;
            limitMillis = limitRound5;
            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), "" + String.valueOf(roundScores.get(currentRound - 1)));
        }

        // The countdown's maximum is twice the target, e.g. an 8150 ms target gives 16300 ms.
        countdown.setMaxMillis(2 * limitMillis);


        // Worked example for 8150 ms: seconds is 8150 mod 60000 divided by 1000, which is 8.
        // Hundredths is 150 divided by 10, which is 15. The display is 08:15.
        int seconds = (int) (limitMillis % (1000 * 60 * 60)) % (1000 * 60) / 1000;
        int hundredths = (int) limitMillis % 1000 / 10;

        sb.append(timeFormat.format(seconds));
        sb.append(":");
        sb.append(timeFormat.format(hundredths));

        // Round 1 uses its own rule string; later rounds share the second one.
        if (currentRound == 1) {
            ruleText = String.format(getString(R.string.level22_rule_1), sb.toString());
        } else {
            ruleText = String.format(getString(R.string.level22_rule_2), sb.toString());
        }

        roundTextView.setText(getRoundText());
        roundText = getRoundText();
    }

    /**
     * Shows the single round's result passed in, not the accuracy field, which holds only the
     * five-round average.
     */
    private void showFailedScreen(long accuracy) {
        try {
            if (!isAdded()) {
                return;
            }

            callback.showFailedScreen(getString(R.string.you_failed_upper),
                    String.format(getString(R.string.level22_your_accuracy_format_failed_format), accuracy),
                    "", getRoundText(), currentRound);

        } catch (Throwable tr) {
            Logger.logException(tr, "Level22Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A pause before stopping is enabled is treated as running out of time.
        if (!canStop) {
            onTimeElapsed();
        }
    }

    @Override
    public void onHostAttached() {
        // Cancels the pending enable so stopping is not enabled while the countdown is halted.
        UiHandler.cancel(enableStopRunnable);
        countdown.stop();
    }

    @Override
    public void calculateStars() {
        // Integer average of rounds 1 to 5, where every passing round is at least 85. Example: 95,
        // 93, 90, 96 and 92 sum to 466, average 93, which is above 91 but not above 94, so 4
        // stars.
        accuracy = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5)) / 5;
        starCount = 1;
        if (accuracy > 94) {
            starCount = 5;
        } else if (accuracy > 91) {
            starCount = 4;
        } else if (accuracy > 89) {
            starCount = 3;
        } else if (accuracy > 87) {
            starCount = 2;
        }
        String accuracyAv = "score: " + starCount + " 0 " + accuracy;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Stepping back one round lets prepareRound's increment replay it; 0 restarts from
            // round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;

            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        countdown.reset();
        countdown.start();
        UiHandler.postDelayed(enableStopRunnable, 2000);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // A skipped round counts as a perfect 100.
                roundScores.put(currentRound, 100);
            }
        } catch (Throwable tr) {
            try {
                Logger.logException(tr, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable throwable) {
                Logger.logException(throwable, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        try {
            if (countdown != null) {
                countdown.stop();
            }

            countdown = null;
        } catch (Throwable tr) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onClick(View v) {
        // Taps before enableStopRunnable has run, or after a stop, do nothing.
        if (!canStop) {
            return;
        }

        if (v.getId() == R.id.stop_card_view) {
            // Cleared at once so a second tap cannot score the same round twice.
            canStop = false;
            countdown.stop();
            long bestTime = currentRound == 1 ? limitRound1 : (currentRound == 2 ? limitRound2 : (currentRound == 3 ? limitRound3 : (currentRound == 4 ? limitRound4 : limitRound5)));
            // Distance from the target, made positive and capped at 1000. Example: a target of
            // 5000 and an elapsed time of 5120 give 120.
            long elapsed = bestTime - countdown.getTimeElapsed();
            if (elapsed < 0) {
                elapsed *= -1;
            }

            //allow up to 1 second delay
            if (elapsed > 1000) {
                elapsed = 1000;
            }

            // Each 15 off the target costs one point, using integer division. 120 gives 100 - 8 =
            // 92, 239 still gives 85, and 240 gives 84 and fails. The 1000 cap bottoms out at 34.
            long result = 100 - (elapsed * 100 / 1500);
            if (result < 85) {
                showFailedScreen(result);
            } else {
                roundScores.put(currentRound, (int) result);

                // The next step runs 1000 ms later through UiHandler. nextRoundRunnable skips it
                // if the round has ended by then.
                if (currentRound == totalRounds) {
                    UiHandler.postDelayed(showSuccessRunnable, 1000);
                } else {
                    UiHandler.postDelayed(nextRoundRunnable, 1000);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and bound once. Later calls only reset the progress bar and handle
        // arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 374;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level22, container, false);

            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onTimeElapsed() {
        try {
            // Clearing canStop and setting roundEnded first makes a late stop tap or a queued next
            // round do nothing after the timeout.
            canStop = false;
            roundEnded = true;
            callback.showFailedScreen(getString(R.string.you_failed_upper),
                    getString(R.string.time_is_up),
                    getString(R.string.failed_try_again_carefully), getRoundText(), currentRound);
        } catch (Throwable tr) {
            Logger.logException(tr, "Level22Fragment onTimeElapsed");
        }
    }

}
