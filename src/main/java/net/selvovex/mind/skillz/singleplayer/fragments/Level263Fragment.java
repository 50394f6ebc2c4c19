/*
 * Runs a seven-round timed level. For each round, prepareNextRules sets a time limit, a ball
 * speed, a random ball radius scaled to screen width and a rising target score, and startRound
 * passes the texts to the host callback. nextRound then applies the sizes to the two ball views
 * and starts a tick timer. A throttled tap on the OK card reads ballDown's fill percentage against
 * ballUp's radius and hands it to onBallStopped, which stores it and fails the round, starts the
 * next one, or after round seven turns the scores into stars. If the timer reaches maxTime first,
 * the round fails as time-up. currentRound and roundEnded are read by both the UI thread and the
 * timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;

public class Level263Fragment extends BaseLevelFragment implements Level89BallView.Callback, View.OnClickListener {

    private Level89BallView ballUp, ballDown;
    private Timer roundTimer;

    private float lastScore;
    private float targetScore;
    private boolean running;

    /**
     * Durations are stored in ticks, not milliseconds, using integer division by tickInterval; if
     * tickInterval were 50, round 1 would last 9000 / 50 = 180 ticks.
     */
    private final int round1Duration = 9000 / tickInterval;
    private final int round2Duration = 8000 / tickInterval;
    private final int round3Duration = 7000 / tickInterval;
    private final int round4Duration = 7500 / tickInterval;
    private final int round5Duration = 7500 / tickInterval;
    private final int round6Duration = 7500 / tickInterval;
    private final int round7Duration = 5000 / tickInterval;
    /**
     * Keyed by round number 1 to 7; calculateStars and getExtraMessage read every key, and
     * restartRound reads the previous round's entry.
     */
    protected SparseArray<Float> roundScores = new SparseArray<>();
    private float ballRadius = 0;
    private float ballSpeed = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across calls, so scores, level number and bindings are set up
        // only once, while handleExtra runs on every call.
        if (rootView == null) {
            initScores();

            levelNumber = 263;
            totalRounds = 7;
            rootView = inflater.inflate(
                    R.layout.fragment_level263, container, false);
            bindViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    private void bindViews() {
        ballUp = (Level89BallView) rootView.findViewById(R.id.ballUp);
        // Only ballDown gets a speed in nextRound; ballUp is disabled here and serves as the
        // reference whose radius is passed to getFillPercent in onClick.
        ballUp.setEnabled(false);
        ballUp.setCallBack(this);
        ballDown = (Level89BallView) rootView.findViewById(R.id.ballDown);
        ballDown.setCallBack(this);

        // Tapping the OK card is what ends a round; see onClick.
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Advances currentRound and loads that round's settings, so callers that want to replay a
     * round must first decrement it, as restartRound does.
     */
    private void prepareNextRules() {
        try {
            running = false;
            currentRound++;

            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = round1Duration;

                // Speed is a fraction of screen width; on a 1080-pixel screen this gives 1080 /
                // 200 = 5.4.
                ballSpeed = AppPreferences.getScreenWidth() / 200f;
                // Radius is a random percentage of screen width; on a 1080-pixel screen a draw of
                // 60 gives 648.
                ballRadius = AppPreferences.getScreenWidth() * (RandomUtils.nextIntInRange(50, 65) / 100f);

                targetScore = 90;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = round2Duration;

                ballSpeed = AppPreferences.getScreenWidth() / 213f;
                ballRadius = AppPreferences.getScreenWidth() * (RandomUtils.nextIntInRange(30, 35) / 100f);

                targetScore = 91;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = round3Duration;

                ballSpeed = AppPreferences.getScreenWidth() / 213f;
                ballRadius = AppPreferences.getScreenWidth() * (RandomUtils.nextIntInRange(25, 30) / 100f);

                targetScore = 92;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = round4Duration;

                ballSpeed = AppPreferences.getScreenWidth() / 180f;
                ballRadius = AppPreferences.getScreenWidth() * (RandomUtils.nextIntInRange(60, 65) / 100f);

                targetScore = 93;
            } else if (currentRound == 5) {
                headerText = getString(R.string.success_congrats);
                maxTime = round5Duration;

                ballSpeed = AppPreferences.getScreenWidth() / 180f;
                ballRadius = AppPreferences.getScreenWidth() * (RandomUtils.nextIntInRange(65, 72) / 100f);

                targetScore = 94;
            } else if (currentRound == 6) {
                headerText = getString(R.string.success_congrats);
                maxTime = round6Duration;

                ballSpeed = AppPreferences.getScreenWidth() / 180f;
                ballRadius = AppPreferences.getScreenWidth() * (RandomUtils.nextIntInRange(50, 65) / 100f);

                targetScore = 95;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = round7Duration;

                ballSpeed = AppPreferences.getScreenWidth() / 213f;
                ballRadius = AppPreferences.getScreenWidth() * (RandomUtils.nextIntInRange(20, 24) / 100f);

                targetScore = 96;
            }

            roundText = getRoundText();
            if (currentRound == 1) {
                ruleText = getString(R.string.level263_rule);
                // Each round has a higher target, from 90 in round 1 up to 96 in round 7,
                // formatted with two decimals in the default locale.
                tapToContinueText = String.format(getString(R.string.level46_rule_down), String.format("%.2f", targetScore));
            } else {

                // From round 2 on, the rule text reports lastScore, the score just obtained or,
                // after a retry, the one restored by restartRound.
                ruleText = String.format(getString(R.string.level46_you_obtained), String.format("%.2f", lastScore));
                tapToContinueText = String.format(getString(R.string.level46_rule_down_now), String.format("%.2f", targetScore));
            }

            roundEnded = false;
        } catch (Throwable e) {
            Logger.reportException(e, "nextRules() Level89Fragment", true);
        }
    }

    private void showFailedScreen(float score) {
        try {
            running = false;
            if (!isAdded()) return;
            // A negative score is the time-out signal sent by the timer; any real score instead
            // produces the not-enough message with score and target.
            if (score < 0)
                ruleText = getString(R.string.time_is_up);
            else
                ruleText = String.format(getString(R.string.level89_failed_not_enough), String.format("%.2f", score), String.format("%.2f", targetScore));

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment setFailedScreen");
        }

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level is not allowed, so a blocked pause is reported straight away as a
        // failure.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }


    /**
     * Any previous Timer is cancelled before a new one is created, so only one ticks at a time.
     */
    private void startTimer(int start) {
        roundEnded = false;
        elapsedTicks = start;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // Captured so a time-out runnable queued for an earlier round does nothing once
        // currentRound has moved on.
        final int round = currentRound;
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // onBallStopped, onRelease and stopping the level set these flags, and each tick
                // checks them to end the task.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Setting max to 1 and progress to 1 and then 0 leaves the bar empty after
                        // the time-out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null)
                            this.cancel();
                        else
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is checked again on the UI thread because a tap
                                    // may have ended the round after the tick was queued.
                                    if (!roundEnded && round == currentRound) {
                                        // The level is locked before the failure screen is shown.
                                        isLocked = true;
                                        showFailedScreen(-1);
                                    }
                                }
                            });
                    }
                }
            }
        }, 0, tickInterval);
    }


    @Override
    public void calculateStars() {
        // Averages all seven round scores; for example an average of 95.5 is above 94 but not
        // above 96, so it earns 3 stars.
        float difficultyPoints = (
                roundScores.get(1) +
                        roundScores.get(2) +
                        roundScores.get(3) +
                        roundScores.get(4) +
                        roundScores.get(5) +
                        roundScores.get(6) +
                        roundScores.get(7)) / 7;
        if (difficultyPoints > 97)
            starCount = 5;
        else if (difficultyPoints > 96)
            starCount = 4;
        else if (difficultyPoints > 94)
            starCount = 3;
        else if (difficultyPoints > 92)
            starCount = 2;
        else starCount = 1;
    }

    @Override
    public String getExtraMessage() {
        try {
            // On round six the seventh score is counted as 100; for example six scores of 94 give
            // (564 + 100) / 7 ≈ 94.86.
            if (currentRound == totalRounds - 1) {
                float average = (roundScores.get(1) +
                        roundScores.get(2) +
                        roundScores.get(3) +
                        roundScores.get(4) +
                        roundScores.get(5) +
                        roundScores.get(6) + 100) / 7;

                return String.format(getString(R.string.level46_you_obtained), String.format("%.2f", average));
            } else {
                float average = (roundScores.get(1) +
                        roundScores.get(2) +
                        roundScores.get(3) +
                        roundScores.get(4) +
                        roundScores.get(5) +
                        roundScores.get(6) +
                        roundScores.get(7)) / 7;

                return String.format(getString(R.string.level46_you_obtained), String.format("%.2f", average));
            }
        } catch (Throwable e) {
            // Any error while reading scores or formatting leaves no extra message.
            return null;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Stepping back one round means prepareNextRules, which increments, replays the same
            // round; a full restart resets to 0 so it begins at round 1.
            if (tryAgain) currentRound--;
            else currentRound = 0;

            try {
                // Restores the score of the round before the replayed one for the rule text; if it
                // cannot be read, lastScore keeps its old value.
                lastScore = roundScores.get(currentRound);
            } catch (Throwable ignore) {
            }

            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        running = false;
        prepareNextRules();

        // The host shows the message with this delay; the round itself starts in nextRound, not
        // here.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            running = true;
            ballUp.setRadius(ballRadius);
            // The moving ball gets a random 35 to 45 percent of ballUp's radius; with a radius of
            // 648 and a draw of 40 that is 259.2.
            ballDown.setRadius(ballRadius * (RandomUtils.nextIntInRange(35, 45) / 100f));
            ballDown.setSpeed(ballSpeed);

            // Both the immediate and the posted invalidate are called, so each view is redrawn
            // with its new size.
            ballUp.invalidate();
            ballUp.postInvalidate();
            ballDown.invalidate();
            ballDown.postInvalidate();

            startTimer(0);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound Level89Fragment");
        }
    }

    @Override
    public boolean canContinue() {
        // True only between nextRound and the end of the round, and only while the level is not
        // stopped.
        return running && !isStopped && !roundEnded;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Records a perfect 100 for the current round without playing it.
                lastScore = 100;
                roundScores.put(currentRound, lastScore);
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level89Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level89Fragment");
            }
        }
    }

    public void onBallStopped(float center) {
        // roundEnded is set and the timer cancelled first, so no time-out can follow a tap that
        // already ended the round.
        roundEnded = true;
        roundTimer.cancel();

        lastScore = center;
        roundScores.put(currentRound, center);

        // The score must reach the round's target; a tie passes.
        if (center < targetScore) {
            showFailedScreen(center);
        } else {
            // Only after the last round are stars computed and the success screen shown; earlier
            // rounds go straight to the next round's message.
            if (currentRound == totalRounds) {
                //Calculate stars
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            } else startRound();

        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Setting roundEnded also makes a pending timer tick cancel itself instead of calling into
        // the now cleared callback.
        callback = null;
        roundEnded = true;
        if (roundTimer != null)
            roundTimer.cancel();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        running = false;
        if (roundTimer != null)
            roundTimer.cancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads set the callback, only when the host implements GameCallback and
        // none is set yet.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        // ClickThrottle drops taps that come too close together, so one round is not scored twice.
        if (ClickThrottle.isIntervalElapsed())
            onBallStopped(ballDown.getFillPercent(ballUp.radius));
    }
}
