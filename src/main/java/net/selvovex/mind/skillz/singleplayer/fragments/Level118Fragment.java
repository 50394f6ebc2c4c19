/*
 * Runs a four-round level built on nine Level118CountDown views: startRound prepares texts, the
 * round limit and random values, then asks the callback to show the round message, and nextRound
 * starts all countdowns plus a Timer that fills the progress bar. The first countdown to report
 * onMaxTimeElapsed decides the round: the target wins it and its elapsedTicks become the round
 * score, while any other countdown makes it a wrong answer. If the Timer reaches maxTime first,
 * handleTimeout fails the round. A failure sets roundEnded and plays the wrong animation, and only
 * after that does a tap open the failed screen. After four wins, calculateStars turns the summed
 * ticks into one to five stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.Level118CountDown;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class Level118Fragment extends BaseLevelFragment implements View.OnClickListener,
        Level118CountDown.OnMaxTimeElapsedListener {

    /**
     * Set true only once the tap-to-continue text has appeared after a failure; onClick clears it
     * again, so one failure leads to one failed screen.
     */
    private boolean canTap;
    /**
     * Set on the timeout path and read, then cleared, by showFailedScreen to pick the time-is-up
     * text instead of the generic failure text.
     */
    private boolean timedOut;

    public Level118Fragment() {
    }

    /**
     * Failure presentation: hides the progress bar, marks the round ended so the Timer task and
     * later countdown reports stop scoring, and bounces in the wrong image; when that animation
     * ends it enables tapping and drops in the tap-to-continue text.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Without an activity the text can't be shown, so tapping stays disabled.
                        if (getActivity() == null) {
                            canTap = false;
                            return;
                        }
                        canTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropDown);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level75Fragment");
        }
    }

    private List<Integer> countdownValues;
    /**
     * Round limits are stored in Timer ticks, not milliseconds: 20 or 25 seconds divided by the
     * inherited tickInterval, so they compare directly with elapsedTicks and serve as the progress
     * bar maximum.
     */
    private final int round1Duration = 20000 / tickInterval;
    private final int round2Duration = 20000 / tickInterval;
    private final int round3Duration = 25000 / tickInterval;
    private final int round4Duration = 25000 / tickInterval;

    /**
     * Collects the nine countdown views into the list that startCountdowns later shuffles,
     * registers this fragment as each view's max-time listener, and makes the whole root view
     * tappable so onClick can react after a failure.
     */
    private void initViews() {
        countdownValues = new ArrayList<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        countdowns = new ArrayList<>(9);
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown1));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown2));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown3));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown4));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown5));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown6));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown7));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown8));
        countdowns.add((Level118CountDown) rootView.findViewById(R.id.countdown9));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        for (Level118CountDown countDownView : countdowns) {
            countDownView.setOnMaxTimeElapsedPassed(this);
        }
        rootView.setOnClickListener(this);
    }

    /**
     * Must run before nextRound: resets every countdown, advances currentRound, picks the round's
     * limit and rule text, and draws one fresh value per countdown.
     */
    private void setupRound() {

        clearCountdownAnimations();

        currentRound++;
        timedOut = false;
        canTap = false;
        countdownValues.clear();

        // Rounds 1 and 3 share rule 1 and rounds 2 and 4 share rule 2, which lines up with the
        // odd/even choice of target in startCountdowns; any round past 3 takes the last branch.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Duration;
            ruleText = getString(R.string.level118_rule_1);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            maxTime = round2Duration;
            ruleText = getString(R.string.level118_rule_2);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Duration;
            ruleText = getString(R.string.level118_rule_1);
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Duration;
            ruleText = getString(R.string.level118_rule_2);
        }

        // One value per countdown, 200 to 300 inclusive, so countdownValues stays index-aligned
        // with countdowns (nine entries).
        for (int i = 0; i < countdowns.size(); i++) {
            countdownValues.add(randomInRange(200, 300));
        }

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Runs on the UI thread from the Timer task: stops all countdowns, shows in green which one
     * was the target, and plays the failure animation.
     */
    private void handleTimeout() {
        //Timed out
        try {
            stopCountdowns();
            targetCountdown.setTextColor(ColorUtils.greenBg);
            animateWrong();
        } catch (Throwable t) {
            Logger.logException(t, "onTimeElapsed Level118Fragment");
        }
    }

    private List<Level118CountDown> countdowns = new ArrayList<>();

    /**
     * Inclusive at both ends: for 200 and 300 it calls nextInt(101) and adds 200.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.failed_try_again_carefully);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);

            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level75Fragment setFailedScreen");
        }
    }

    private Level118CountDown targetCountdown;

    /**
     * The two lists are shuffled separately, so each round pairs random views with random values.
     * The target is picked after the shuffle, so it is whichever view ended up first or last.
     */
    private void startCountdowns() {
        try {
            if (!isAdded()) {
                return;
            }
            Collections.shuffle(countdowns);
            clearCountdownAnimations();
            Collections.shuffle(countdownValues);
            for (int i = 0; i < countdowns.size(); i++) {
                countdowns.get(i).setTimeState(false, countdownValues.get(i) * 1000, i * 50);
                countdowns.get(i).start();
            }
            // even rounds target the first countdown, odd rounds the last one
            if (currentRound % 2 == 0) {
                targetCountdown = countdowns.get(0);
            } else {
                targetCountdown = countdowns.get(countdowns.size() - 1);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment startCountDowns");
        }
    }

    private Timer countdownTimer;

    /**
     * Counts one tick every tickInterval ms, starting from startTickCount, on a background Timer.
     * Any earlier Timer is cancelled first so only one task advances elapsedTicks, and the task
     * cancels itself once roundEnded or isStopped is set.
     */
    private void startProgressTimer(int startTickCount) {
        roundEnded = false;
        elapsedTicks = startTickCount;
        progressBar.setMax(maxTime);

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();

        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    progressBar.setProgress(++elapsedTicks);

                    // Limit reached: the bar is emptied and the timeout is posted to the UI
                    // thread.
                    if (elapsedTicks >= maxTime) {
                        cancel();

                        if (!roundEnded) {
                            // Shrinking the maximum to 1 and stepping the progress to 1 and then 0
                            // leaves the bar empty.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Checked again on the UI thread because a countdown report
                                    // can end the round between posting and running. timedOut is
                                    // set before the failure animation allows a tap, so
                                    // showFailedScreen reports a time-out.
                                    if (!roundEnded) {
                                        handleTimeout();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    private void stopCountdowns() {
        for (Level118CountDown countDownView : countdowns) {
            countDownView.stop();
        }
    }

    /**
     * Pausing is not allowed in this level, so it is reported straight to the callback as a
     * failure.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onMaxTimeElapsed(Level118CountDown view) {
        stopCountdowns();
        Logger.logTrace("onTimeSTopped:" + view.getCurrentMillis() + " second: " + (view.getCurrentMillis() / 1000L));

        if (roundEnded) {
            onClick(view);
        } else {
            // Win: cancelling the Timer freezes elapsedTicks, which becomes the round score (fewer
            // ticks rate higher in calculateStars). The last round goes to the success screen;
            // earlier rounds start the next round directly.
            if (view == targetCountdown) {
                roundEnded = true;
                if (countdownTimer != null) countdownTimer.cancel();
                view.setTextColor(ColorUtils.greenBg);
                view.setEnabled(false);
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                // Wrong countdown: its text turns accent-coloured and shakes, while the real
                // target is shown in green.
                stopCountdowns();
                view.setTextColor(ColorUtils.colorAccent);
                view.playShakeAnimation();
                targetCountdown.setTextColor(ColorUtils.greenBg);
                animateWrong();
            }
        }
    }

    /**
     * Rates the summed tick scores against the summed limits, and needs scores for rounds 1 to 4.
     * Both sums are in ticks, so the ratio matches milliseconds: the limits total 90 s, so all
     * rounds in under about 70.2 s (78%) give 5 stars, under 73.8 s give 4, under 79.2 s give 3,
     * under 85.5 s give 2, and anything slower gives 1.
     */
    @Override
    public void calculateStars() {

        int maxOffset = round1Duration + round2Duration + round3Duration + round4Duration;
        int totalOffset = roundScores.get(1) + roundScores.get(2) + roundScores.get(3)
                + roundScores.get(4);
        starCount = 1;
        if ((double) totalOffset < maxOffset * 0.78) {
            starCount = 5;
        } else if ((double) totalOffset < maxOffset * 0.82) {
            starCount = 4;
        } else if ((double) totalOffset < maxOffset * 0.88) {
            starCount = 3;
        } else if ((double) totalOffset < maxOffset * 0.95) {
            starCount = 2;
        }

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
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

    /**
     * Starts play for the prepared round: all countdowns, plus the progress Timer counted from
     * zero.
     */
    @Override
    public void nextRound() {
        startCountdowns();
        startProgressTimer(0);
    }

    /**
     * Records 77% of the current round's limit as its score, just under the 78% five-star
     * threshold, so rounds passed this way still rate 5 stars; for example, a 200-tick limit
     * stores 154.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Duration * 0.77));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.77));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.77));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Duration * 0.77));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level51Fragment");
        }
    }

    /**
     * Setting roundEnded also makes a still-scheduled Timer run cancel itself; callback is
     * cleared, and onAttach can assign it again.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        clearCountdownAnimations();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearCountdownAnimations();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Both attach variants fill callback only while it is still null, so whichever runs first
     * keeps its host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * Taps count only after a failure animation has finished; clearing canTap first stops a second
     * tap from reopening the failed screen.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded && canTap) {
            canTap = false;
            showFailedScreen();
        }
    }

    private void initVars() {
        levelNumber = 118;
        totalRounds = 4;
    }

    /**
     * rootView survives view recreation, so scores, vars and views are set up only on first
     * creation, while the bar reset and handleExtra run every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            initVars();
            rootView = inflater.inflate(R.layout.fragment_level118, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Stops every countdown and restores its default colour and enabled state, undoing the green
     * and accent marks and the disabled target left by the previous round.
     */
    public void clearCountdownAnimations() {
        try {
            for (Level118CountDown countDownView : countdowns) {
                countDownView.stop();
                countDownView.setTextColor(ColorUtils.textColorPrimary);
                countDownView.setEnabled(true);
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level75Fragment");
        }
    }
}
