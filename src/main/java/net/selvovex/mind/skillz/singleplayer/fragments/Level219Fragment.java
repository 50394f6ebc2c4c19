/*
 * Runs a four-round level in which twelve countdown views start together with shuffled durations,
 * and a round is won only when the targeted countdown is the one that reports its time elapsed.
 * Odd rounds target whichever view ends up last in the shuffled list, and even rounds target the
 * first. startRound prepares the round's texts, durations and time limit and hands a message to
 * the GameCallback. nextRound then starts the countdowns and a fixed-rate Timer that counts ticks
 * toward maxTime. A wrong countdown or an expired timer shows the wrong mark and waits for a tap
 * that opens the failed screen, with roundEnded, waitingForTap and timedOut shared between the
 * timer thread, animation callbacks and clicks to decide which outcome still applies.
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

public class Level219Fragment extends BaseLevelFragment implements View.OnClickListener, Level118CountDown.OnMaxTimeElapsedListener {

    /**
     * Per-round time limits, counted in timer ticks rather than milliseconds.
     */
    private final int roundOneMax;
    private final int roundTwoMax;
    private final int roundThreeMax;
    private final int roundFourMax;

    /**
     * Reshuffled every round, so a position in this list says nothing about which layout view it
     * holds; delays is paired with it by index.
     */
    private List<Level118CountDown> countDowns;
    private List<Integer> delays;

    /**
     * Chosen after each shuffle in startCountDowns; only this countdown's elapsed time wins the
     * round.
     */
    private Level118CountDown targetCountDown;

    /**
     * Set when the timer's limit is reached so showFailedScreen picks the time-is-up text; cleared
     * there after use and in prepareRound.
     */
    private boolean timedOut;

    /**
     * True only between the end of the wrong-mark animation and the next tap; onClick acts only
     * when this and roundEnded are both set.
     */
    private boolean waitingForTap;

    /**
     * One Timer per round; startTimer cancels the previous one before creating the next.
     */
    private Timer timer;

    public Level219Fragment() {
        super();
        // 20000 / tickInterval is twenty seconds' worth of ticks, e.g. 200 ticks if tickInterval
        // were 100.
        roundOneMax = 20000 / tickInterval;
        roundTwoMax = 20000 / tickInterval;
        roundThreeMax = 25000 / tickInterval;
        roundFourMax = 25000 / tickInterval;
        // Created here so clearAnimations and stopCountDowns can iterate before bindViews runs;
        // bindViews replaces it.
        countDowns = new ArrayList<>();
    }

    /**
     * Ends the round as lost without leaving the level: setting roundEnded stops the timer task on
     * its next tick, and the tap prompt appears only after the wrong mark's bounce finishes, after
     * which a tap reaches onClick and opens the failed screen.
     */
    private void showWrongAndContinue() {
        try {
            if (!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);

            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // Without an activity the prompt is not shown and taps stay ignored.
                        if (getActivity() == null) {
                            waitingForTap = false;
                            return;
                        }

                        waitingForTap = true;

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level75Fragment");
        }
    }

    /**
     * Runs once per inflated root view. Every countdown reports to this fragment, and the whole
     * root view listens for clicks so a tap anywhere continues after a loss.
     */
    private void bindViews() {
        delays = new ArrayList<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        countDowns = new ArrayList<>(9);
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown1));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown2));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown3));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown4));

        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown5));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown6));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown7));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown8));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown9));

        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown10));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown11));
        countDowns.add((Level118CountDown) rootView.findViewById(R.id.countdown12));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        for(Level118CountDown countDown : countDowns) {
            countDown.setOnMaxTimeElapsedPassed(this);
        }

        rootView.setOnClickListener(this);
    }

    /**
     * Advances currentRound before picking texts, so restartRound must step it back first to
     * repeat a round. Rounds 1 and 3 use rule 1 and rounds 2 and 4 use rule 2, matching the
     * odd/even target choice in startCountDowns; any round past 3 takes the last branch.
     */
    private void prepareRound() {
        clearAnimations();
        this.currentRound++;
        timedOut = false;
        waitingForTap = false;
        roundEnded = false;

        delays.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundOneMax;
            ruleText = getString(R.string.level118_rule_1);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            maxTime = roundTwoMax;
            ruleText = getString(R.string.level118_rule_2);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeMax;
            ruleText = getString(R.string.level118_rule_1);
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = roundFourMax;
            ruleText = getString(R.string.level118_rule_2);
        }

        // Each count down gets a distinct duration in seconds
        for(int i = 0; i < countDowns.size(); i++) {
            // One delay per countdown keeps both lists the same length for the paired loop in
            // startCountDowns; e.g. i = 5 with a draw of 230 gives 240.
            delays.add(2 * i + randomInt(200, 250));
        }

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Runs on the UI thread when the timer's limit is reached; highlights the countdown that
     * should have ended and then shows the same loss sequence as a wrong countdown.
     */
    private void onTimeElapsed() {
        try {
            stopCountDowns();

            targetCountDown.setTextColor(ColorUtils.greenBg);

            showWrongAndContinue();
        } catch (Throwable t) {
            Logger.logException(t, "onTimeElapsed Level118Fragment");
        }
    }

    /**
     * Inclusive at both ends: randomInt(200, 250) calls nextInt(51), giving 0..50, then adds 200.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }


    /**
     * Reached only from onClick after a loss. timedOut is consumed here, so the next failure uses
     * the try-carefully text unless the timer sets it again.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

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
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment setFailedScreen");
        }
    }

    /**
     * Both lists are shuffled separately and then paired by index, so which view gets which delay
     * and which view becomes the target change every round. clearAnimations runs between the
     * shuffles to stop and reset every view before restarting them.
     */
    private void startCountDowns() {
        try {
            if (!isAdded()) return;

            Collections.shuffle(countDowns);

            clearAnimations();

            Collections.shuffle(delays);

            for (int i = 0; i < countDowns.size(); i++) {
                // Delays are scaled by 1000 here, e.g. 230 becomes 230000, and the last argument
                // grows by 50 per index, from 0 up to 550 for twelve views.
                countDowns.get(i).setTimeState(false, delays.get(i) * 1000, i * 50);
                countDowns.get(i).start();
            }

            // Even rounds target the first count down, odd rounds the last one
            if (currentRound % 2 == 0) {
                targetCountDown = countDowns.get(0);
            } else {
                targetCountDown = countDowns.get(countDowns.size() - 1);
            }

        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment startCountDowns");
        }
    }

    /**
     * Ticks run on the Timer's background thread every tickInterval; fromTick sets where the count
     * resumes, and nextRound passes 0. The round number is captured so a timeout posted to the UI
     * thread is dropped if a new round started meanwhile.
     */
    private void startTimer(int fromTick) {

        roundEnded = false;
        elapsedTicks = fromTick;

        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        final int round = currentRound;

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {
                    // roundEnded is set by a win, a loss or onRelease; either flag ends this task
                    // without further ticks.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        cancel();

                        if (roundEnded) {
                            return;
                        }

                        // Forcing max 1 and then progress 0 empties the bar before the timeout
                        // runs.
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
                                if (!roundEnded && round == currentRound) {
                                    onTimeElapsed();
                                    // Set after onTimeElapsed, but read only when the player later
                                    // taps, so the failed screen still sees it.
                                    timedOut = true;
                                }
                            }
                        });

                    }

                } catch (Throwable t) {
                    Logger.logException(t, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    private void stopCountDowns() {
        for(Level118CountDown countDown : countDowns) {
            countDown.stop();
        }
    }

    /**
     * Pausing counts as failing this level; the failed message goes straight to the callback
     * without the wrong-mark animation.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    @Override
    public void onMaxTimeElapsed(Level118CountDown countDown) {
        stopCountDowns();

        Logger.logTrace("onTimeSTopped:"+countDown.getCurrentMillis() + " second: " + (countDown.getCurrentMillis() / 1000L));

        if (roundEnded) {
            onClick(countDown);
        } else if(countDown == targetCountDown) {
            roundEnded = true;
            if (timer != null) timer.cancel();
            countDown.setTextColor(ColorUtils.greenBg);
            countDown.setEnabled(false);

            // The score is the number of ticks the round took, so lower is better in
            // calculateStars; e.g. 150 ticks out of a 200-tick limit.
            roundScores.put(currentRound, elapsedTicks);

            // After the final round only the success screen is shown; otherwise startRound begins
            // the next round's message.
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        } else {
            stopCountDowns();

            countDown.setTextColor(ColorUtils.colorAccent);
            countDown.playShakeAnimation();

            targetCountDown.setTextColor(ColorUtils.greenBg);

            showWrongAndContinue();
        }
    }

    @Override
    public void calculateStars() {

        int sum = roundOneMax + roundTwoMax + roundThreeMax + roundFourMax;
        int levelScore = roundScores.get(1) + roundScores.get(2) +
                roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        if (levelScore < sum * 0.78) {
            starCount = 5;
        } else if (levelScore < sum * 0.82) {
            starCount = 4;
        } else if (levelScore < sum * 0.88) {
            starCount = 3;
        } else if (levelScore < sum * 0.95) {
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {

        prepareRound();

        callback.showMessage(
                headerText,
                ruleText,
                tapToContinueText,
                roundText,
                delay
        );
    }

    @Override
    public void nextRound() {
        startCountDowns();
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneMax * 0.77));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoMax * 0.77));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeMax * 0.77));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourMax * 0.77));
                }

            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level51Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        clearAnimations();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        clearAnimations();

        if (timer != null) {
            timer.cancel();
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
    public void onClick(View view) {
        if (roundEnded && waitingForTap) {
            waitingForTap = false;
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 219;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level219, container, false);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Stops every countdown and restores its normal color and enabled state, undoing the green,
     * accent and disabled marks set when a round ends.
     */
    public void clearAnimations() {
        try {
            for(Level118CountDown countDown : countDowns) {
                countDown.stop();
                countDown.setTextColor(ColorUtils.textColorPrimary);
                countDown.setEnabled(true);
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level75Fragment");
        }
    }

    /**
     * Older attach hook with the same only-if-unset rule for callback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
