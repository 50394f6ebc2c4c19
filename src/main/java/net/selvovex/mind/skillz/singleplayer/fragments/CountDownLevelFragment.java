/*
 * Runs a three-round reflex level on fifteen countdown views: each round picks a target second and
 * a staggered set of start delays, and the player must stop every countdown on that second.
 * setupRound prepares the round's numbers and texts, startRound shows them through the game
 * callback, and nextRound shuffles views and delays and starts every countdown. Countdown events
 * come back through onTimeStopped and onTimeElapsed. A right stop disables that view and counts
 * toward completion, while a wrong stop or a timeout halts all countdowns, ends the round and arms
 * a tap that leads to the failed screen.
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class CountDownLevelFragment extends BaseLevelFragment implements View.OnClickListener, Level85CountDown.CountDownListener {

    /**
     * Holds the fifteen countdown views added in initViews; the list is shuffled in place at each
     * round start, so an index does not match a view id.
     */
    private List<Level85CountDown> countDowns = new ArrayList<>();
    /**
     * Start delays in seconds, one per countdown, rebuilt by setupRound and shuffled separately
     * from the views.
     */
    private List<Integer> delays;
    /**
     * tapEnabled gates the tap that opens the failed screen and turns on only after the
     * wrong-feedback animation ends; timedOut picks the time-is-up message and is cleared once
     * used.
     */
    private boolean tapEnabled, timedOut;
    /**
     * Target second for the current round, drawn again each round; a stop counts only if it lands
     * in this second.
     */
    private long limitSeconds;
    /**
     * Counts countdowns stopped on target this round; the round completes when it reaches the list
     * size.
     */
    private int completedCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An already set callback is kept, and the host becomes the callback only if it implements
        // GameCallback; the same guard in the Activity overload means that running both overloads
        // assigns it only once.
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

    @Override
    public void onClick(View v) {
        // Acts only after a failed round, and only once the feedback animation has ended;
        // tapEnabled is cleared first so a second tap cannot open the failed screen twice.
        if (roundEnded && tapEnabled) {
            tapEnabled = false;
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and wired only once; later calls reuse rootView and just reset the
        // progress bar and reread the arguments.
        if(rootView == null) {
            initScores();

            levelNumber = 230;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level230, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Shows the wrong mark after a bad stop or a timeout. roundEnded is set at once so that
     * further countdown events take the failure path, but taps stay disabled until the bounce
     * animation finishes.
     */
    private void showWrongFeedback() {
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

                        // If the fragment lost its activity during the animation, taps stay
                        // disabled, so no failed screen is requested without a host.
                        if (getActivity() == null)
                            tapEnabled = false;
                        else
                            tapEnabled = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level75Fragment");
        }
    }

    /**
     * Called after each on-target stop, so with fifteen countdowns it acts only on the fifteenth.
     * It records elapsedTicks as this round's score, then either finishes the level or sets up the
     * next round.
     */
    private void checkRoundComplete() {
        if (completedCount == countDowns.size()) {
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
    public void passRoundWithMaximum() {

    }

    private void initViews() {
        delays = new ArrayList<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();

        // Exactly fifteen views are added, so a round completes at completedCount 15; the initial
        // capacity sets no limit on that.
        countDowns = new ArrayList<>(9);
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown1));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown2));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown3));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown4));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown5));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown6));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown7));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown8));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown9));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown10));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown11));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown12));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown13));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown14));
        countDowns.add((Level85CountDown)rootView.findViewById(R.id.countdown15));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        // Every countdown reports its stops and timeouts back to this fragment.
        for (Level85CountDown countDown : countDowns) {
            countDown.setOnMaxTimeElapsedPassed(this);
        }

        // The whole root view serves as the tap target for continuing after a failure.
        rootView.setOnClickListener(this);
    }

    /**
     * Resets the per-round state and advances currentRound, then draws the round's first delay and
     * its target second. For example, round 1 gives a first delay of 8 to 10 seconds and a target
     * of 1 to 4 seconds.
     */
    private void setupRound() {
        clearAnimations();

        int delayStart = 0;

        completedCount = 0;
        currentRound++;
        timedOut = tapEnabled = roundEnded = false;
        delays.clear();
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level75_rule_1);
            delayStart = randomInRange(8, 10);
            limitSeconds = randomInRange(1, 4);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            delayStart = randomInRange(9, 11);
            limitSeconds = randomInRange(3, 5);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_1);
            delayStart = randomInRange(6, 9);
            limitSeconds = randomInRange(1, 2);
        }

        // The rule shown to the player is the level rule string formatted with the target second.
        ruleText = String.format(getString(R.string.level85_rule), limitSeconds);

        // Each countdown starts a little later than the previous one; the step depends on the round
        for (int i = 0; i < countDowns.size(); i++) {
            delays.add(delayStart);
            // Round 1 steps by 3 or 5 seconds at random. Round 2 adds 3 only at i 3 and 9 and adds
            // 2 elsewhere; starting from 9 it yields 9, 11, 13, 15, 18, 20 up to 28, then 31, 33
            // up to 39. Round 3 always adds 3 at i 5, adds 3 at i 0 and 10 when nextBoolean is
            // false, and adds 2 otherwise.
            if (currentRound == 1) {
                delayStart += 3;
                if (!random.nextBoolean())
                    continue;
            } else if (currentRound == 2) {
                if (i % 2 != 0 && i % 3 == 0) {
                    delayStart+=3;
                    continue;
                }
            } else {
                if ((i % 2 != 0 || !random.nextBoolean()) && i % 5 == 0) {
                    delayStart += 3;
                    continue;
                }
            }

            delayStart+=2;
        }

        // Clears the previous round's wrong mark and tap prompt before the intro message appears.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Inclusive on both ends: randomInRange(6, 9) returns 6, 7, 8 or 9.
     */
    private int randomInRange(int start, int end) {
        return random.nextInt(end - start + 1) + start;
    }

    /**
     * Builds the failed message; timedOut chooses between the time-is-up text and the try-again
     * text, and it is cleared so the next failure starts fresh.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else
                ruleText = getString(R.string.failed_try_again_carefully);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level75Fragment setFailedScreen");
        }
    }

    private void startCountDowns() {
        try {
            if (!isAdded())
                return;

            // Views and delays are shuffled separately, so the pairing of each view with its start
            // delay is random every round.
            Collections.shuffle(countDowns);
            clearAnimations();
            Collections.shuffle(delays);

            for (int i = 0; i < countDowns.size(); i++) {
                // Delays and the target are held in seconds and scaled to milliseconds; for delay
                // 9 and limitSeconds 3 this call passes 9000 and 2000.
                countDowns.get(i).configure(false, delays.get(i) * 1000, (limitSeconds - 1) * 1000);
                countDowns.get(i).start();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level75Fragment startCountDowns");
        }
    }

    /**
     * Halts every countdown once a single failure ends the round.
     */
    private void stopAllCountDowns() {
        for (Level85CountDown countdown : countDowns) {
            countdown.stop();
        }
    }

    /**
     * Pausing during this level counts as failing the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Starts the countdowns prepared by the last setupRound; startRound itself only shows the
     * intro message.
     */
    @Override
    public void nextRound() {
        startCountDowns();
    }

    @Override
    public void onTimeStopped(Level85CountDown countdown) {
        Logger.logTrace("onTimeSTopped:" + countdown.getCurrentMillis() + " second: " + countdown.getCurrentMillis() / 1000);
        // Once the round has ended, a stop is handled like a tap on the screen rather than scored.
        if (roundEnded)
            onClick(countdown);
        else {
            // The stop counts only if the millis divided by 1000 equals the target; with integer
            // millis and limitSeconds 3, any value from 3000 to 3999 passes and 2999 fails.
            if (countdown.getCurrentMillis() / 1000 == limitSeconds) {
                countdown.setTextColor(ColorUtils.greenBg);
                // The finished countdown stays green and disabled until clearAnimations resets it
                // at the next round.
                countdown.setEnabled(false);
                completedCount++;
                checkRoundComplete();
            } else {
                // One wrong stop fails the whole round: all countdowns halt and this one gets the
                // wrong mark.
                stopAllCountDowns();
                countdown.setTextColor(ColorUtils.colorAccent);
                countdown.markWrong();
                showWrongFeedback();
            }
        }
    }

    @Override
    public void onTimeElapsed(Level85CountDown countdown) {
        // A countdown running past its maximum fails the round; timedOut makes the failed screen
        // show the time-is-up text.
        timedOut = true;
        stopAllCountDowns();
        countdown.setTextColor(ColorUtils.colorAccent);
        countdown.markWrong();
        showWrongFeedback();
    }

    /**
     * Stops every countdown and restores its default color and enabled state; it runs before each
     * round starts and when the level stops or is released.
     */
    public void clearAnimations() {
        try {
            for (Level85CountDown countdown : countDowns) {
                countdown.stop();
                countdown.setTextColor(ColorUtils.textColorPrimary);
                countdown.setEnabled(true);
            }
        } catch (Throwable e) {
            Logger.logException(e, "clearAnimations Level75Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // roundEnded is set so that countdown events arriving after release take the tap path
        // instead of being scored.
        roundEnded = true;
        clearAnimations();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearAnimations();
    }

    @Override
    public void calculateStars() {
        // Every completed level gets five stars, whatever round scores were recorded.
        starCount = 5;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain replays the current round, because setupRound increments it again; otherwise
            // the level restarts from round 1.
            if(tryAgain)
                currentRound--;
            else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable exc) {
            Logger.logException(exc, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // setupRound advances currentRound before the message is built, so restartRound's
        // decrement, or its reset to 0, lands on the intended round.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


}
