/*
 * Runs a three-round reaction level on nine countdown views, where the player must stop each one
 * while its shown second equals a target value. startRound prepares the round's target second and
 * nine start delays, then asks the callback to show the rule; nextRound, when called, starts all
 * countdowns with shuffled delays. Countdown events come back through the listener methods. A stop
 * on the target second turns that view green and counts it, while any other stop or an elapsed
 * countdown ends the round with a wrong animation. After nine correct stops the next round begins,
 * and after round three the success screen appears.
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

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.Level85CountDown;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class Level85Fragment extends BaseLevelFragment implements View.OnClickListener, Level85CountDown.CountDownListener {

    /**
     * Filled with the nine countdown views in findViews; startCountDowns reshuffles this list, so
     * its order only decides which delay each view gets.
     */
    private List<Level85CountDown> countDowns = new ArrayList<>();
    /**
     * Number of countdowns stopped on the target second this round; the round completes when it
     * reaches countDowns.size().
     */
    private int stoppedCount;
    /**
     * Set when a countdown runs out, so that showFailedScreen picks the time-is-up text instead of
     * the try-again text; showFailedScreen then clears it.
     */
    private boolean timeUp;
    /**
     * Target second for the round, drawn in setupRound; a stop passes only when getCurrentMillis()
     * / 1000 equals it.
     */
    private long roundSeconds;
    /**
     * True only after the wrong animation finishes, gating onClick so that the failed screen is
     * requested once.
     */
    private boolean canTap;
    /**
     * Start delay in seconds for each countdown, nine per round, built in setupRound.
     */
    private List<Integer> delays;

    @Override
    public void onPauseBlocked() {
        // Pausing this level fails it outright, with the cannot-be-paused message and an empty tap
        // prompt.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onTimeElapsed(Level85CountDown countDown) {
        // A countdown that runs past its time fails the round with the time-is-up message.
        timeUp = true;
        stopCountDowns();
        countDown.setTextColor(ColorUtils.colorAccent);
        countDown.markWrong();
        showWrongAnimation();
    }

    @Override
    public void calculateStars() {
        starCount = 5;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound increments currentRound, so stepping back one replays the same round.
            // Otherwise play restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            // startRound runs setupRound, which resets flags, counters and countdown colours
            // before the rule message is shown.
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    private void showWrongAnimation() {
        // Ends the round on a mistake. Setting roundEnded makes later onTimeStopped events act as
        // taps, and the tap prompt only becomes active once the bounce animation ends.
        try {
            if (!isAdded())
                return;
            progressBar.setVisibility(View.INVISIBLE);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;
                        // If the fragment has no activity, taps stay disabled and no prompt is
                        // shown.
                        if (getActivity() == null) {
                            canTap = false;
                            return;
                        }
                        canTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level75Fragment");
        }
    }

    @Override
    public void startRound() {
        // setupRound must run first because it fills headerText, ruleText, tapToContinueText and
        // roundText, which the message uses.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void passRoundWithMaximum() {

    }

    private void checkRoundComplete() {
        // Called after each correct stop; nothing happens until every countdown is green. The
        // round's score is elapsedTicks, and a non-final round goes straight into startRound,
        // which shows the next rule message.
        if (stoppedCount == countDowns.size()) {
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        }
    }

    private void findViews() {
        // Runs once per inflated root view. Each countdown reports back through this fragment's
        // listener methods, and taps on the root view reach onClick.
        delays = new ArrayList<>();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        countDowns = new ArrayList<>(9);
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown1));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown2));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown3));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown4));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown5));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown6));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown7));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown8));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown9));
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        for (Level85CountDown countDown : countDowns) {
            countDown.setOnMaxTimeElapsedPassed(this);
        }
        rootView.setOnClickListener(this);
    }

    private void setupRound() {
        // Must run before startCountDowns, since it fills delays and roundSeconds, which the
        // countdowns are configured from. It also advances currentRound.
        resetCountDowns();
        stoppedCount = 0;
        currentRound++;
        timeUp = false;
        canTap = false;
        roundEnded = false;
        delays.clear();

        int minDelay;

        // Each round draws its own base delay and target second: round 1 uses 8 to 10 s with
        // target 1 to 4, round 2 uses 9 to 11 s with 3 to 5, and later rounds use 6 to 9 s with 1
        // to 2.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level75_rule_1);
            minDelay = randomInt(8, 10);
            roundSeconds = randomInt(1, 4);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            minDelay = randomInt(9, 11);
            roundSeconds = randomInt(3, 5);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_1);
            minDelay = randomInt(6, 9);
            roundSeconds = randomInt(1, 2);
        }

        // The rule actually shown comes from this format, with the target second filled in.
        ruleText = String.format(getString(R.string.level85_rule), roundSeconds);

        // Each countdown gets a start time a little higher than the previous one
        for (int i = 0; i < countDowns.size(); i++) {
            // Each value is stored before the step, so the first countdown uses the base delay
            // itself. Round 2 is fixed: a base of 9 gives 9, 11, 12, 14, 15, 17, 18, 20, 21. Round
            // 1 steps by 2 or 3, and round 3 steps by 1 or 2 on even indexes and by 1 on odd ones.
            delays.add(minDelay);
            if (currentRound == 1) {
                minDelay += 2;
                if (random.nextBoolean())
                    minDelay++;
            } else if (currentRound == 2) {
                if (i % 2 == 0)
                    minDelay += 2;
                else
                    minDelay++;
            } else {
                if (i % 2 == 0) {
                    if (random.nextBoolean()) {
                        minDelay++;
                        minDelay++;
                    } else {
                        minDelay++;
                    }
                } else {
                    minDelay++;
                }
            }
        }

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    private int randomInt(int minInclusive, int maxInclusive) {
        // Returns a value in the closed range; randomInt(8, 10) calls nextInt(3) for 0 to 2 and
        // adds 8, giving 8, 9 or 10.
        return Level85Fragment.this.random.nextInt((maxInclusive - minInclusive) + 1) + minInclusive;
    }

    private void showFailedScreen() {
        // Reached only from onClick after the wrong animation; the header and rule are stored in
        // the fields before being passed to the callback.
        try {
            if (!isAdded())
                return;
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText =  getString(R.string.failed_try_again_carefully);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment setFailedScreen");
        }
    }

    @Override
    public void nextRound() {
        startCountDowns();
    }

    private void startCountDowns() {
        try {
            if (!isAdded())
                return;
            // Both lists are shuffled independently, so each round pairs views with delays at
            // random; resetCountDowns runs in between to restore colours and re-enable views.
            // Delays are passed in milliseconds, and with roundSeconds 3 the last argument is
            // 2000.
            Collections.shuffle(countDowns);
            resetCountDowns();
            Collections.shuffle(delays);
            for(int i = 0; i < countDowns.size(); i++) {
                countDowns.get(i).configure(false, delays.get(i) * 1000, (roundSeconds - 1) * 1000);
                countDowns.get(i).start();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment startCountDowns");
        }
    }

    private void stopCountDowns() {
        for(Level85CountDown countDown : countDowns) {
            countDown.stop();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps count only after a failure animation has finished. Clearing canTap first keeps a
        // second tap from requesting the failed screen again.
        if (roundEnded && canTap) {
            canTap = false;
            showFailedScreen();
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // roundEnded is set so that late stop events take the onClick path instead of scoring.
        roundEnded = true;
        resetCountDowns();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        resetCountDowns();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads keep the first GameCallback found and never replace an existing
        // one.
        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across calls, so scores, level settings and view lookup happen
        // only on first creation; the progress bar and arguments are refreshed every time.
        if (rootView == null) {
            initScores();
            levelNumber = 85;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level85, container, false);
            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onTimeStopped(Level85CountDown countDown) {
        Logger.logTrace("onTimeSTopped:" + countDown.getCurrentMillis() + " second: " + (countDown.getCurrentMillis() / 1000L));
        // After a failure, stopping a countdown acts like a tap on the screen.
        if (roundEnded) {
            onClick(countDown);
        } else if (countDown.getCurrentMillis() / 1000L == roundSeconds) {
            countDown.setTextColor(ColorUtils.greenBg);
            // Turning the view green and disabling it marks it done until resetCountDowns
            // re-enables it next round.
            countDown.setEnabled(false);
            stoppedCount++;
            checkRoundComplete();
        } else {
            stopCountDowns();
            countDown.setTextColor(ColorUtils.colorAccent);
            countDown.markWrong();
            showWrongAnimation();
        }
    }

    public void resetCountDowns() {
        // Used at round setup, before starting, and on stop or release; it returns every countdown
        // to stopped, primary-coloured and enabled.
        try {
            for (Level85CountDown countDown : countDowns) {
                countDown.stop();
                countDown.setTextColor(ColorUtils.textColorPrimary);
                countDown.setEnabled(true);
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level75Fragment");
        }
    }
}
