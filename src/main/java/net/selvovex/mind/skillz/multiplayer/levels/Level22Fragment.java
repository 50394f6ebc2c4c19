/*
 * Runs a five-round multiplayer timing level: each round shows a target time, then an RCountdown
 * runs and the player taps the stop card as close to that time as possible. startRound picks the
 * target through setupRoundTimer and shows the rules, and nextRound resets the countdown and
 * starts it two seconds later through timeoutRunnable. A stop tap, or the countdown reaching twice
 * the target, stores a 0 to 100 score in roundScores and posts either the next round or
 * finishRunnable. finishRunnable sends the five-round average as this player's result.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Random;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RCountdown;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level22Fragment extends MultiplayerLevelFragment implements View.OnClickListener, RCountdown.OnMaxTimeElapsedListener {


    private TextView roundTextView;
    private RCountdown countdown;
    /**
     * Posted on UiHandler: finishRunnable averages and sends the scores, nextRoundRunnable starts
     * the following round, and timeoutRunnable arms and starts the countdown.
     */
    private Runnable finishRunnable, nextRoundRunnable, timeoutRunnable;

    /**
     * Opened by timeoutRunnable and closed by the first tap or by onTimeElapsed, so at most one
     * result is taken per round.
     */
    private volatile boolean canStop;
    /**
     * Pads seconds and hundredths to two digits for the rule text.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("00");
    private Random random;
    /**
     * Target time in milliseconds for each round, read back in onClick to measure the player's
     * distance from it.
     */
    private long round1Duration, round2Duration, round3Duration, round4Duration, round5Duration;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
    }

    /**
     * setupRoundTimer increments currentRound, so one step back replays the current round and zero
     * restarts from round one.
     */
    @Override
    public void restartRound(boolean goBack) {
        try {

            super.restartRound(goBack);

            if(goBack)
            {
                currentRound--;
            }
            else
            {
                currentRound = 0;
            }

            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        setupRoundTimer();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    /**
     * The countdown stays reset for two seconds before timeoutRunnable starts it and accepts taps;
     * roundEnded is cleared first because that runnable does nothing while it is set.
     */
    @Override
    public void nextRound() {
        roundEnded = false;

        countdown.reset();
        UiHandler.postDelayed(timeoutRunnable, 2000);
    }

    /**
     * Records a perfect score of 100 for the current round.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                roundScores.put(currentRound, 100);
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void calculateStars() {

    }

    /**
     * Cancels a pending countdown start and stops the countdown; errors while stopping it are
     * ignored.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        UiHandler.cancel(timeoutRunnable);
        try {
            if (countdown != null) {
                countdown.stop();
            }
            countdown = null;
        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onClick(View v) {
        if (!canStop) {
            return;
        }

        // Closed before any other work, so a second tap in the same round returns at the top.
        canStop = false;
        int vid = v.getId();

        if (vid == R.id.stop_card_view) {
            countdown.stop();
            long duration =
                    currentRound == 1 ? round1Duration :
                            currentRound == 2 ? round2Duration :
                                    currentRound == 3 ? round3Duration :
                                            currentRound == 4 ? round4Duration : round5Duration;
            // Signed gap between the target and the elapsed time, made absolute below.
            long diff = duration - countdown.getTimeElapsed();

            if (diff < 0) {
                diff *= -1;
            }

            // Accuracy in percent from the distance to the target time, capped at one second
            if (diff > 1000) {
                diff = 1000;
            }
            // Linear penalty with integer division: a gap of 300 ms gives 100 - 20 = 80, and the
            // 1000 ms cap sets the floor at 100 - 66 = 34.
            int score = (int) (100L - diff * 100L / 1500L);
            roundScores.put(currentRound, score);

            // Pauses for one second before the next round or the final result.
            if (currentRound >= totalRounds) {
                UiHandler.postDelayed(finishRunnable, 1000);
            } else {
                UiHandler.postDelayed(nextRoundRunnable, 1000);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level22, container, false);
            initScores();
            initViewsAndTimers();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        levelNumber = 22;
        totalRounds = 5;
        isLocal = true;
    }

    /**
     * Creates the three runnables and binds the countdown and the stop card; the countdown shows
     * only seconds and milliseconds and reports to onTimeElapsed through this fragment.
     */
    private void initViewsAndTimers() {
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer mean of the five round scores; for example, 80, 90, 100, 0 and 34
                    // give 304 / 5 = 60.
                    saveMeCount = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5)) / 5;
                    showWaiting(getString(R.string.multi_waiting_for_others_to_finish), false);
                    sendSaveMeCount();
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in Level22Fragment before setting success screeen");
                }
            }
        };
        nextRoundRunnable = new Runnable() {
            @Override
            public void run() {
                // Skipped once the round has been ended, for example after onRelease.
                if (!roundEnded) {
                    try {
                        startRound();
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in Level22Fragment before makeRules()");
                    }
                }
            }
        };
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!roundEnded) {
                    canStop = true;
                    countdown.start();
                }
            }
        };

        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        countdown = rootView.findViewById(R.id.chronometer);
        countdown.setOnMaxTimeElapsedPassed(this);
        countdown.setShowHours(false);
        countdown.setShowMinutes(false);
        countdown.setShowSeconds(true);
        countdown.setShowMillis(true);
        countdown.reset();
        rootView.findViewById(R.id.stop_card_view).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.text_view_stop)).setTypeface(AppPreferences.font);
        countdown.setTypeface(AppPreferences.font);
        roundTextView = rootView.findViewById(R.id.round_text_view);
        roundTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Advances currentRound, draws its target and formats the rule text; from round two on, the
     * continue text reports the previous round's score.
     */
    private void setupRoundTimer() {
        currentRound++;
        long targetMillis = 0;
        StringBuilder stringBuilder = new StringBuilder();
        if (currentRound == 1) {
            // Round targets: round one 5000, 6000 or 7000 ms; round two 2350 to 4350; round three
            // 8150 to 11150; round four 1200 or 2200; round five 7110 to 12110.
            targetMillis = (random.nextInt(3) + 5) * 1000;
            round1Duration = targetMillis;
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 2) {
            targetMillis = (random.nextInt(3) + 1) * 1000 + 1350;
            round2Duration = targetMillis;
            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound-1) + "");
        } else if (currentRound == 3) {
            targetMillis = (random.nextInt(4) + 7) * 1000 + 1150;
            round3Duration = targetMillis;
            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound-1) + "");
        } else if (currentRound == 4) {
            targetMillis = (random.nextInt(2) + 1) * 1000 + 200;
            round4Duration = targetMillis;
            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound-1) + "");
        } else {
            targetMillis = (random.nextInt(6) + 6) * 1000 + 1110;
            round5Duration = targetMillis;
            headerText = getString(R.string.success_congrats);
            tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound-1) + "");
        }
        // The limit is twice the target; a 2350 ms target, for example, runs up to 4700 ms before
        // onTimeElapsed fires.
        countdown.setMaxMillis(targetMillis * 2);

        // Seconds within the minute and hundredths of a second; 8150 ms gives 8 and 15, which is
        // shown as 08:15.
        int sec = (int) (targetMillis % (1000 * 60 * 60) % (1000 * 60)) / 1000;
        int hsec = (int) targetMillis % 1000 / 10;

        stringBuilder.append(decimalFormat.format(sec)).append(":").append(decimalFormat.format(hsec));

        ruleText = String.format(getString(R.string.level22_rule_2), stringBuilder.toString());

        roundTextView.setText(getRoundText());
    }

    /**
     * Reached when the countdown hits twice the target without a stop tap: the round scores 0 and
     * play continues after half a second.
     */
    @Override
    public void onTimeElapsed() {
        try {
            canStop = false;
            roundScores.put(currentRound, 0);

            if (currentRound == totalRounds) {
                UiHandler.postDelayed(finishRunnable, 500);
            } else {
                UiHandler.postDelayed(nextRoundRunnable, 500);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level22Fragment onTimeElapsed");
        }
    }

    /**
     * Appends a percent sign to the given text.
     */
    @Override
    public String getTimeText(String time) {
        return time + "%";
    }


}
