/*
 * Runs a three-round timing level with twelve countdown views. startRound prepares the round's
 * start values and target second and shows the rule through the callback; nextRound then starts
 * every countdown at once. The player must stop each countdown while it shows the target second.
 * onTimeStopped counts correct stops, and checkRoundComplete advances once all twelve are stopped.
 * A wrong stop or a countdown reaching its limit stops them all, plays the wrong animation and
 * waits for a tap, which onClick turns into the failed screen. The flags roundEnded, animationDone
 * and timedOut are shared by these paths, and setupRound resets them.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level105Fragment extends BaseLevelFragment implements View.OnClickListener,
        Level85CountDown.CountDownListener {

    /**
     * Holds twelve views once bindViews runs; startCountDowns reshuffles the list in place each
     * round, so its order does not follow the layout ids.
     */
    private List<Level85CountDown> countDowns = new ArrayList<>();
    /**
     * The second on which the player must stop each countdown; setupRound chooses it per round.
     */
    private long targetSeconds;
    /**
     * timedOut selects the time-up message in showFailedScreen; animationDone gates onClick so the
     * failed screen only follows a finished wrong animation.
     */
    private boolean timedOut, animationDone;
    /**
     * Start values in seconds, one per countdown, rebuilt by setupRound and shuffled by
     * startCountDowns.
     */
    private List<Integer> delays;

    /**
     * Countdowns stopped on the target this round; the round is complete when this equals
     * countDowns.size().
     */
    private int stoppedCount;

    /**
     * Ends the round after a wrong stop or a timeout: hides the progress bar, sets roundEnded so
     * later stops are routed to onClick, and bounces the wrong view.
     */
    private void showWrongFeedback() {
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
                        Activity activity = getActivity();
                        // Without an activity animationDone stays false, so taps will not open the
                        // failed screen.
                        if (activity == null) {
                            animationDone = false;
                            return;
                        }
                        // From here a tap on the screen or a countdown may open the failed screen.
                        animationDone = true;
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


    private void checkRoundComplete() {
        // Example: when stoppedCount reaches 12 in round 2, the round's elapsedTicks is stored and
        // round 3 starts; after round 3 (totalRounds) the success screen shows instead.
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


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed in this level, so a blocked pause is reported as a failure of the
        // current round.
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    @Override
    public void onTimeElapsed(Level85CountDown counter) {
        // Stops every countdown first so no other one can report a stop or timeout after the round
        // is lost.
        resetCountDowns();
        timedOut = true;
        counter.setTextColor(AppUtils.ColorUtils.colorAccent);
        counter.markWrong();

        showWrongFeedback();
    }

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Runs once per inflated root view: collects the twelve countdowns, registers this fragment
     * for their time-elapsed callback and makes the whole screen tappable for the tap-to-continue
     * step.
     */
    private void bindViews() {
        delays = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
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
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown10));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown11));
        countDowns.add((Level85CountDown) rootView.findViewById(R.id.countdown12));

        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        for (Level85CountDown countDown : countDowns) {
            countDown.setOnMaxTimeElapsedPassed(this);
        }

        rootView.setOnClickListener(this);
    }

    /**
     * Must run before startCountDowns, which reads delays and targetSeconds.
     */
    private void setupRound() {
        clearAnimations();
        stoppedCount = 0;
        // restartRound lowers currentRound beforehand, so this increment replays or restarts the
        // intended round.
        ++currentRound;
        timedOut = false;
        animationDone = false;
        roundEnded = false;
        delays.clear();

        int minutesDelay;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level75_rule_1);

            // Round 1 starts from 8 to 10 seconds with a target of 1 to 4; round 2 from 9 to 11
            // with 3 to 5; later rounds from 6 to 9 with 1 to 2.
            minutesDelay = randomInt(8, 10);
            targetSeconds = randomInt(1, 4);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);

            minutesDelay = randomInt(9, 11);
            targetSeconds = randomInt(3, 5);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_1);

            minutesDelay = randomInt(6, 9);
            targetSeconds = randomInt(1, 2);
        }

        // This format replaces the rule strings set above, so the rule shown names targetSeconds.
        ruleText = String.format(getString(R.string.level85_rule), targetSeconds);

        // each countdown gets a longer start value than the previous one
        for (int i = 0; i < countDowns.size(); ++i) {
            delays.add(minutesDelay);

            switch (currentRound) {
                case 1: {
                    // Each step adds 2 or 3, so from a start of 9 the last of the twelve values
                    // lies between 31 and 42.
                    minutesDelay += 2;

                    if (random.nextBoolean()) {
                        ++minutesDelay;
                    }
                    break;
                }
                case 2: {
                    // Steps depend only on i: from a start of 9 the values are 9, 11, 12, 14, 17,
                    // 19, 20, 22, 23, 25, 28, 30.
                    if (i % 2 == 0) {
                        minutesDelay += 2;
                    } else if (i % 3 == 0) {
                        minutesDelay += 3;
                    } else {
                        ++minutesDelay;
                    }
                    break;
                }
                default: {
                    // Even indexes add 2 half the time; otherwise indexes 0, 5 and 10 add 3 and
                    // the rest add 1.
                    if (i % 2 == 0 && random.nextBoolean()) {
                        minutesDelay += 2;
                    } else if (i % 5 == 0) {
                        minutesDelay += 3;
                    } else {
                        ++minutesDelay;
                    }
                    break;
                }
            }
        }

        wrongView.setVisibility(View.INVISIBLE);

        tapToContinueView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    private int randomInt(int min, int max) {
        // Inclusive on both ends: randomInt(8, 10) draws nextInt(3) and adds 8, giving 8, 9 or 10.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Reached from onClick after the wrong animation; timedOut picks the time-up text and is
     * cleared so a retry starts fresh.
     */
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
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment setFailedScreen");
        }
    }

    private void startCountDowns() {
        try {
            if (!isAdded()) {
                return;
            }
            // Shuffling the views and the delays separately gives each view a random start value
            // every round.
            Collections.shuffle(countDowns);
            clearAnimations();
            Collections.shuffle(delays);
            for (int i = 0; i < countDowns.size(); ++i) {
                // Seconds become milliseconds; the last argument is one second below the target,
                // e.g. 2000 for a target of 3.
                countDowns.get(i).configure(false, delays.get(i) * 1000, (targetSeconds - 1) * 1000);
                countDowns.get(i).start();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment startCountDowns");
        }
    }

    /**
     * Stops without resetting colours, so the countdown marked wrong stays visible.
     */
    private void resetCountDowns() {
        for (Level85CountDown countDown : countDowns) {
            countDown.stop();
        }
    }

    @Override
    public void calculateStars() {
        // Every completed run earns five stars.
        starCount = 5;
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain steps back one round so the increment in setupRound replays it; 0 restarts
            // at round 1.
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
        // The countdowns start only later, when nextRound is called after the message.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        startCountDowns();
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        clearAnimations();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearAnimations();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Either onAttach overload may set the callback; the null check keeps the first
        // assignment.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both flags are needed, so a tap during the wrong animation is ignored; clearing
        // animationDone keeps a second tap from opening the failed screen again.
        if (roundEnded && animationDone) {
            animationDone = false;
            showFailedScreen();
        }
    }

    @Override
    public void onTimeStopped(Level85CountDown counter) {
        Logger.logTrace("onTimeSTopped:" + counter.getCurrentMillis() + " second: " + counter.getCurrentMillis() / 1000);
        // Once the round has ended, stopping a countdown acts like tapping the screen.
        if (roundEnded) {
            onClick(counter);
        } else if (counter.getCurrentMillis() / 1000 == targetSeconds) {
            // Stays green and disabled until clearAnimations re-enables it next round.
            counter.setTextColor(AppUtils.ColorUtils.greenBg);
            counter.setEnabled(false);
            ++stoppedCount;
            checkRoundComplete();
        } else {
            resetCountDowns();
            counter.setTextColor(AppUtils.ColorUtils.colorAccent);
            counter.markWrong();

            showWrongFeedback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across calls, so level setup and binding happen once while the
        // progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 105;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level105, container, false);

            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Returns every countdown to a stopped, enabled, default-coloured state; used at round setup,
     * before starting, on release and on stop.
     */
    public void clearAnimations() {
        try {
            for (Level85CountDown countDown : countDowns) {
                countDown.stop();
                countDown.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                countDown.setEnabled(true);
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level75Fragment");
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
