/*
 * Runs a seven-round level in which the player taps OK to submit the lower ball's fill percentage
 * against the upper ball's radius. nextRules picks each round's time limit, ball size, speed and
 * pass threshold; startRound shows them through the callback; nextRound sizes the balls and starts
 * a tick timer. A tap calls finishRound, which fails the round below the threshold, moves on, or
 * shows stars after round seven. When its ticks run out, the timer fails the round instead.
 * roundActive and roundEnded are read by canContinue and by the timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level89Fragment extends BaseLevelFragment implements Level89BallView.Callback, View.OnClickListener {

    /**
     * Round limits in timer ticks; e.g. with a 100 ms tickInterval, 9000 ms gives 90 ticks for
     * round 1.
     */
    private final int roundTimeFirst = 9000 / tickInterval;
    private final int roundTimeSlow = 8000 / tickInterval;
    private final int roundTimeMedium = 7000 / tickInterval;
    private final int roundTimeFast = 7500 / tickInterval;
    private final int roundTimeExtra = 7500 / tickInterval;
    private final int roundTimeLast = 7500 / tickInterval;
    private final int roundTimeFinal = 5000 / tickInterval;

    /**
     * Percentage per round number, 1 to 7; a missing round returns null and throws when unboxed to
     * float.
     */
    protected SparseArray<Float> roundPercentScores = new SparseArray<Float>();

    private Level89BallView upBall, downBall;
    /**
     * nextRules sets ballRadius, ballSpeed and threshold, the minimum percentage to pass;
     * lastScore feeds the next round's message.
     */
    private float ballRadius = 0, ballSpeed = 0, threshold, lastScore;

    private Timer timer;
    /**
     * True from nextRound until the round fails or the level stops; canContinue and the timeout
     * both check it.
     */
    private boolean roundActive;


    @Override
    public void calculateStars() {
        // Needs all seven scores. Example: an average of 95.5 gives 3 stars and 96.5 gives 4.
        float average = (roundPercentScores.get(1) + roundPercentScores.get(2) + roundPercentScores.get(3)
                + roundPercentScores.get(4) + roundPercentScores.get(5) + roundPercentScores.get(6) + roundPercentScores.get(7)) / 7f;
        if (average > 97) {
            starCount = 5;
        } else if (average > 96) {
            starCount = 4;
        } else if (average > 94) {
            starCount = 3;
        } else if (average > 92) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public String getExtraMessage() {
        try {
            // On round 6 the unplayed round 7 counts as 100; otherwise all seven are read. If a
            // summed round is missing, unboxing throws and the method returns null.
            if (currentRound == totalRounds - 1) {
                float average = (roundPercentScores.get(1) + roundPercentScores.get(2) + roundPercentScores.get(3)
                        + roundPercentScores.get(4) + roundPercentScores.get(5) + roundPercentScores.get(6)
                        + 100f) / 7f;
                return String.format(getString(R.string.level46_you_obtained), String.format("%.2f", average));
            } else {
                float average = (roundPercentScores.get(1) + roundPercentScores.get(2) + roundPercentScores.get(3)
                        + roundPercentScores.get(4) + roundPercentScores.get(5) + roundPercentScores.get(6) + roundPercentScores.get(7)) / 7f;
                return String.format(getString(R.string.level46_you_obtained), String.format("%.2f", average));
            }
        } catch (Throwable t) {
            return null;
        }
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Stepping back one round makes nextRules, which increments first, replay the same
            // round. Setting 0 restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            try {
                // For round 0 there is no entry, so unboxing throws and lastScore keeps its value;
                // otherwise the next message repeats the earlier round's score.
                lastScore = roundPercentScores.get(currentRound);
            } catch (Throwable t) {
                //ignore
            }

            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        roundActive = false;
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundActive = true;

            upBall.setRadius(ballRadius);

            // The lower ball gets 35 to 45 percent of the upper radius, e.g. 540 px times 0.40
            // gives 216 px.
            float rAnother = AppUtils.RandomUtils.nextIntInRange(35, 45) / 100f;
            downBall.setRadius(ballRadius * rAnother);

            downBall.setSpeed(ballSpeed);

            upBall.invalidate();
            // postInvalidate also queues a redraw when called off the UI thread.
            upBall.postInvalidate();
            downBall.invalidate();
            downBall.postInvalidate();

            startTimer(0);
        } catch (Throwable t) {
            Logger.logException(t, "nextRound Level89Fragment");
        }
    }

    @Override
    public boolean canContinue() {
        // False outside a running round: before nextRound, after a finish or failure, or while the
        // level is stopped.
        return roundActive && !isStopped && !roundEnded;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundPercentScores != null) {
                // Records a perfect 100 for the current round so calculateStars and later messages
                // can read it.
                lastScore = 100f;
                roundPercentScores.put(currentRound, 100f);
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level89Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level89Fragment");
            }
        }
    }

    /**
     * Order matters here. The timer is cancelled and the round ended first so its task cannot also
     * report a timeout.
     * The score is stored before calculateStars reads it.
     */
    public void finishRound(float percentage) {
        timer.cancel();
        roundEnded = true;
        lastScore = percentage;
        roundPercentScores.put(currentRound, percentage);
        // The score is kept even on failure. Example: round 3 has threshold 92, so 91.5 fails and
        // 92.4 starts round 4.
        if (percentage < threshold) {
            showFailedScreen(percentage);
        } else if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    private void showFailedScreen(float percentage) {
        try {
            // Cleared before the isAdded check so the round stops even when the fragment is
            // detached.
            roundActive = false;
            if (!isAdded()) {
                return;
            }
            // a negative percentage means the time ran out
            if (percentage < 0) {
                ruleText = getString(R.string.time_is_up);
            } else {
                // Both values are shown with two decimals, e.g. 91.50 against 92.00.
                ruleText = String.format(getString(R.string.level89_failed_not_enough), String.format("%.2f", percentage), String.format("%.2f", threshold));
            }

            tapToContinueText = "";

            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause fails the level with the cannot-pause message.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }


    /**
     * Only one timer runs, because any previous one is cancelled; the task runs on the Timer
     * thread every tickInterval ms and checks the flags on each tick.
     */
    private void startTimer(final int startTicks) {
        roundEnded = false;
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops the task once the round finishes or the level stops, so a late tick cannot
                // fail a finished round.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting max 1, then progress 1 and 0, empties the bar.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap may finish the
                                    // round between the tick and this run.
                                    if (!roundEnded && roundActive) {
                                        isLocked = true;
                                        showFailedScreen(-1);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }


    @Override
    public void onRelease() {
        releaseViews();

        callback = null;

        roundEnded = true;
        if (timer != null) timer.cancel();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        roundActive = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    private void bindViews() {
        upBall = rootView.findViewById(R.id.ballUp);
        // The upper ball is disabled, both balls report to this fragment, and the OK card submits
        // the result.
        upBall.setEnabled(false);
        upBall.setCallBack(this);
        downBall = rootView.findViewById(R.id.ballDown);
        downBall.setCallBack(this);

        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    @Override
    public void onClick(View v) {
        // Throttled so a quick double tap cannot finish the round twice.
        if (ClickThrottle.isIntervalElapsed()) {
            finishRound(downBall.getFillPercent(upBall.radius));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup and binding happen once per kept root view.
        if (rootView == null) {
            initScores();
            levelNumber = 89;
            totalRounds = 7;
            rootView = inflater.inflate(R.layout.fragment_level89, container, false);

            bindViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    private void nextRules() {
        try {
            roundActive = false;
            // Incrementing first means currentRound 0 gives round 1, which restartRound relies on.
            int cr = ++currentRound;
            if (cr == 1) {
                headerText = getLevelTitle();

                maxTime = roundTimeFirst;

                // Speed and radius scale with screen width: on a 1080 px screen round 1 gives
                // speed 5.4 and a radius from 540 to 702 px.
                ballSpeed = AppPreferences.getScreenWidth() / 200f;

                float r = AppUtils.RandomUtils.nextIntInRange(50, 65) / 100f;

                ballRadius = AppPreferences.getScreenWidth() * r;

                threshold = 90;
            } else if (cr == 2) {
                headerText = getString(R.string.success_congrats);

                maxTime = roundTimeSlow;

                ballSpeed = AppPreferences.getScreenWidth() / 213f;

                float r = AppUtils.RandomUtils.nextIntInRange(30, 35) / 100f;

                ballRadius = AppPreferences.getScreenWidth() * r;

                threshold = 91;
            } else if (cr == 3) {
                headerText = getString(R.string.success_congrats);

                maxTime = roundTimeMedium;

                ballSpeed = AppPreferences.getScreenWidth() / 213f;

                float r = AppUtils.RandomUtils.nextIntInRange(25, 30) / 100f;

                ballRadius = AppPreferences.getScreenWidth() * r;

                threshold = 92;
            } else if (cr == 4) {
                headerText = getString(R.string.success_congrats);

                maxTime = roundTimeFast;

                ballSpeed = AppPreferences.getScreenWidth() / 180f;

                float r = AppUtils.RandomUtils.nextIntInRange(60, 65) / 100f;

                ballRadius = AppPreferences.getScreenWidth() * r;

                threshold = 93;
            } else if (cr == 5) {
                headerText = getString(R.string.success_congrats);

                maxTime = roundTimeExtra;

                ballSpeed = AppPreferences.getScreenWidth() / 180f;

                float r = AppUtils.RandomUtils.nextIntInRange(65, 72) / 100f;

                ballRadius = AppPreferences.getScreenWidth() * r;

                threshold = 94;
            } else if (cr == 6) {
                headerText = getString(R.string.success_congrats);

                maxTime = roundTimeLast;

                ballSpeed = AppPreferences.getScreenWidth() / 180f;

                float r = AppUtils.RandomUtils.nextIntInRange(50, 65) / 100f;

                ballRadius = AppPreferences.getScreenWidth() * r;

                threshold = 95;
            } else {
                // Every round after 6 uses these final settings with the highest threshold, 96.
                headerText = getString(R.string.success_congrats);

                maxTime = roundTimeFinal;

                ballSpeed = AppPreferences.getScreenWidth() / 213f;

                float r = AppUtils.RandomUtils.nextIntInRange(20, 24) / 100f;

                ballRadius = AppPreferences.getScreenWidth() * r;

                threshold = 96;
            }
            roundText = getRoundText();

            // Round 1 explains the rule; later rounds show the previous score and the new
            // threshold.
            if (currentRound == 1) {
                ruleText = getString(R.string.level89_rule);
                tapToContinueText = String.format(getString(R.string.level89_rule_down), String.format("%.2f", threshold));
            } else {
                ruleText = String.format(getString(R.string.level46_you_obtained), String.format("%.2f", lastScore));
                tapToContinueText = String.format(getString(R.string.level89_rule_down_now), String.format("%.2f", threshold));
            }

            roundEnded = false;
        } catch (Throwable t) {
            // Failures while choosing settings are reported rather than thrown, leaving whatever
            // values were already set.
            Logger.reportException(t, "nextRules() Level89Fragment", true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
