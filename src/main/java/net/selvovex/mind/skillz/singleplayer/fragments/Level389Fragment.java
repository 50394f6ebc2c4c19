/*
 * Runs a five-round tapping level in which seven Level334Layout views each get a percentage, and
 * the player must tap the view holding the largest one before a timer runs out. startRound
 * prepares the round and shows its message; nextRound then assigns the percentages and starts a
 * fixed-rate Timer that counts ticks into elapsedTicks and fails the round when maxTime is
 * reached. A correct tap stores the tick count as the round's score and moves on, or on the last
 * round turns the summed scores into stars. A wrong tap or a timeout shows highlighted feedback,
 * and the next tap after that opens the failed screen. The flags roundEnded, ballsAnimating and
 * pauseRequested, together with currentRound, are shared by the timer thread, the UI callbacks and
 * click handling.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Implements OnClickListener so the fragment itself handles taps on the ball views wired up in
 * bindViews.
 */
public class Level389Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Only one countdown is kept; startCountdown cancels the previous Timer before scheduling a
     * new one, and onRelease cancels and clears it.
     */
    private Timer countdownTimer;
    /**
     * Set when the countdown reaches maxTime, so showFailedScreen picks the time-is-up text
     * instead of the wrong-tap text; cleared there and in prepareRound.
     */
    private boolean timeExpired;
    /**
     * Becomes true only after the wrong-feedback bounce finishes; while it is true, the next tap
     * opens the failed screen once and clears the flag.
     */
    private boolean pauseRequested;
    private TextView tapToContinueView;
    private Level334Layout ball1;
    private Level334Layout ball2;
    private Level334Layout ball3;
    private Level334Layout ball4;
    private Level334Layout ball5;
    private Level334Layout ball6;
    /**
     * The view at index 0 of the shuffled list in startAnimatingBalls, which always holds the
     * largest percentage; taps are matched against it by view id.
     */
    private Level334Layout correctBall;
    /**
     * True while the countdown runs; onClick ignores ball taps unless it is set.
     */
    private boolean ballsAnimating;
    /**
     * Holds the same seven views as ball1 to ball7, but its order is reshuffled each round, so an
     * index does not stay tied to one ball.
     */
    private List<Level334Layout> ballList;
    private Level334Layout ball7;

    /**
     * Round limits are counted in timer ticks, not milliseconds; maxTime and the values stored in
     * roundScores use the same unit.
     */
    private final int firstRoundTime;
    private final int secondRoundTime;
    private final int thirdRoundTime;
    private final int fourthRoundTime;
    private final int fifthRoundTime;

    public Level389Fragment() {
        // Uses integer division by tickInterval; with a 100 ms tick, for example, round one allows
        // 140 ticks and the five rounds together allow 930.
        firstRoundTime = 14_000 / tickInterval;
        secondRoundTime = 15_000 / tickInterval;
        thirdRoundTime = 20_000 / tickInterval;
        fourthRoundTime = 22000 / tickInterval;
        fifthRoundTime = 22000 / tickInterval;
    }

    /**
     * startTime is the tick count to begin from; startAnimatingBalls always passes 0.
     */
    private void startCountdown(int startTime) {
        ballsAnimating = true;
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        // Captured so that a timeout reaching the UI thread after the round has moved on does not
        // fail the new round.
        final int timerRound = currentRound;
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checking roundEnded and isStopped lets other code stop the task without holding
                // a reference to it; the task cancels itself on its next tick.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                // The task runs on the Timer's own thread, first immediately and then every
                // tickInterval milliseconds, so the very first run already counts one tick.
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Switching the maximum to 1 and then dropping progress to 0 empties the
                        // bar whatever the previous maxTime was.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // The fragment may have been detached by the time the limit is hit, and
                        // without an activity there is no UI thread to post the timeout to.
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked on the UI thread because a tap may have ended the
                                // round between the timer tick and this runnable.
                                if (!roundEnded && currentRound == timerRound) {
                                    timeExpired = true;
                                    showWrongFeedback();
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Slides the tap-to-continue text off to the left after a 1200 ms offset and blanks it once
     * the slide ends; any failure is only logged.
     */
    private void animateTapToContinueText() {
        if (getActivity() == null) return;
        try {
            Animation anim = AnimationFactory.slideOutToLeft();

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (getActivity() != null)
                            tapToContinueView.setText("");
                    } catch (Throwable t) {
                        Logger.logException(t, "viewTapToContinue.setText extAnim onAnimationEnd");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim.setStartOffset(1200);
            tapToContinueView.startAnimation(anim);

        } catch (Throwable t) {
            Logger.logException(t, "AnimateTapToContinue in Level1Fragment");
        }
    }

    /**
     * Ends the round as lost after a wrong tap or a timeout: it hides the timer bar, marks the
     * correct ball green and bounces in the wrong image. pauseRequested is set only after the
     * bounce ends, so taps made during the animation are ignored.
     */
    private void showWrongFeedback() {
        try {
            // Skips all the work when the fragment is no longer attached, since its views and
            // resources may not be available.
            if (!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);
            ballsAnimating = false;
            roundEnded = true;
            correctBall.setBackgroundColor(AppUtils.ColorUtils.greenBg);
            Animation slideIn = AnimationFactory.slideInFromRight();
            slideIn.setStartOffset(1000);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (pauseRequested) {
                        animateTapToContinueText();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            wrongView.setVisibility(View.VISIBLE);
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        // Posts the tap-to-continue prompt with no delay before arming
                        // pauseRequested.
                        postTapToContinue(0L);
                        // Without an activity, pauseRequested stays false, so a later tap cannot
                        // open the failed screen.
                        if (getActivity() == null) {
                            pauseRequested = false;
                            return;
                        }
                        pauseRequested = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level101Fragment");
        }
    }

    /**
     * Called from onCreateView only when the root view is first inflated; it fills the view fields
     * the rest of the class uses, and ballList runs from ball1 to ball7 until the first shuffle.
     */
    private void bindViews() {
        ball1 = (Level334Layout) rootView.findViewById(R.id.ball1);
        ball2 = (Level334Layout) rootView.findViewById(R.id.ball2);
        // ball2 and ball4 are the only views given setIsTop(false); the other five keep their
        // default.
        ball2.setIsTop(false);
        ball3 = (Level334Layout) rootView.findViewById(R.id.ball3);
        ball4 = (Level334Layout) rootView.findViewById(R.id.ball4);
        ball4.setIsTop(false);
        ball5 = (Level334Layout) rootView.findViewById(R.id.ball5);
        ball6 = (Level334Layout) rootView.findViewById(R.id.ball6);
        ball7 = (Level334Layout) rootView.findViewById(R.id.ball7);
        ballList = new ArrayList<>();
        ballList.add(ball1);
        ballList.add(ball2);
        ballList.add(ball3);
        ballList.add(ball4);
        ballList.add(ball5);
        ballList.add(ball6);
        ballList.add(ball7);

        int heightPerView = (AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.progress_bar_height)) / (2 * 8 + 1);

        LinearLayout row1 = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        // Only direct children of row1 get this click listener. onClick ignores any view that is
        // not a Level334Layout.
        for (int i = 0; i < row1.getChildCount(); i++) {
            row1.getChildAt(i).setOnClickListener(this);
        }


        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
    }

    /**
     * Advances currentRound and resets every per-round flag before the round dialog is shown. It
     * must run before startAnimatingBalls so that maxTime and currentRound match the round being
     * played.
     */
    private void prepareRound() {
        resetBallBackgrounds();
        currentRound++;
        timeExpired = false;
        pauseRequested = false;
        roundEnded = false;
        ballsAnimating = false;
        ruleText = getString(R.string.level389_rule);
        // Round 1 shows the level title and later rounds show the congratulations header; any
        // round above 4 uses the fifth limit.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = firstRoundTime;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = secondRoundTime;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = thirdRoundTime;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = fourthRoundTime;
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = fifthRoundTime;
        }

        // Clears any prompt text left over from a failed round.
        tapToContinueView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Builds the failed-dialog texts and hands them to the callback, choosing the rule text by
     * timeExpired so that a timeout reads as time being up rather than as a wrong tap.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (timeExpired) {
                ruleText = getString(R.string.time_is_up);
                timeExpired = false;
            } else {
                ruleText = getString(R.string.level101_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level61Fragment setFailedScreen");
        }
    }

    /**
     * Shuffles ballList, gives each position that round's fixed percentage, makes the balls
     * visible and starts the countdown from 0.
     */
    private void startAnimatingBalls() {
        try {
            List<Level334Layout> initialList = new ArrayList<>();
            initialList.add(ball1);
            initialList.add(ball2);
            initialList.add(ball3);
            initialList.add(ball4);
            initialList.add(ball5);
            initialList.add(ball6);
            initialList.add(ball7);
            // Shuffling before assigning means the largest percentage lands on a random ball each
            // round.
            Collections.shuffle(ballList);
            if (!isAdded()) return;
            // after shuffling, the first ball gets the largest percentage and is the one to tap
            float factor1;
            float factor2;
            float factor3;
            float factor4;
            float factor5;
            float factor6;
            float factor7;
            // In every round factor1 is the largest value: 0.40 against 0.33, then 0.30 against
            // 0.25, 0.13 against 0.10, 0.59 against 0.57 and 0.40 against 0.38, so the winning
            // margin narrows from 0.07 to 0.02.
            if (currentRound == 1) {
                factor2 = 0.33f;
                factor3 = 0.32f;
                factor4 = 0.31f;
                factor5 = 0.3f;
                factor6 = 0.29f;
                factor7 = 0.28f;
                factor1 = 0.40f;
                ballList.get(0).setPercentage(factor1);
                ballList.get(1).setPercentage(factor2);
                ballList.get(2).setPercentage(factor3);
                ballList.get(3).setPercentage(factor4);
                ballList.get(4).setPercentage(factor5);
                ballList.get(5).setPercentage(factor6);
                ballList.get(6).setPercentage(factor7);
                correctBall = ballList.get(0);
            } else if (currentRound == 2) {
                factor1 = 0.30f;
                factor2 = 0.20f;
                factor3 = 0.21f;
                factor4 = 0.22f;
                factor5 = 0.23f;
                factor6 = 0.24f;
                factor7 = 0.25f;
                ballList.get(0).setPercentage(factor1);
                ballList.get(1).setPercentage(factor2);
                ballList.get(2).setPercentage(factor3);
                ballList.get(3).setPercentage(factor4);
                ballList.get(4).setPercentage(factor5);
                ballList.get(5).setPercentage(factor6);
                ballList.get(6).setPercentage(factor7);
                correctBall = ballList.get(0);
            } else if (currentRound == 3) {
                factor1 = 0.13f;
                factor2 = 0.08f;
                factor3 = 0.07f;
                factor4 = 0.06f;
                factor5 = 0.05f;
                factor6 = 0.09f;
                factor7 = 0.10f;
                ballList.get(0).setPercentage(factor1);
                ballList.get(1).setPercentage(factor2);
                ballList.get(2).setPercentage(factor3);
                ballList.get(3).setPercentage(factor4);
                ballList.get(4).setPercentage(factor5);
                ballList.get(5).setPercentage(factor6);
                ballList.get(6).setPercentage(factor7);
                correctBall = ballList.get(0);
            } else if (currentRound == 4) {
                factor1 = 0.59f;
                factor2 = 0.51f;
                factor3 = 0.52f;
                factor4 = 0.53f;
                factor5 = 0.54f;
                factor6 = 0.56f;
                factor7 = 0.57f;
                ballList.get(0).setPercentage(factor1);
                ballList.get(1).setPercentage(factor2);
                ballList.get(2).setPercentage(factor3);
                ballList.get(3).setPercentage(factor4);
                ballList.get(4).setPercentage(factor5);
                ballList.get(5).setPercentage(factor6);
                ballList.get(6).setPercentage(factor7);
                correctBall = ballList.get(0);
            } else {
                factor1 = 0.40f;
                factor2 = 0.35f;
                factor3 = 0.36f;
                factor4 = 0.37f;
                factor5 = 0.38f;
                factor6 = 0.34f;
                factor7 = 0.33f;
                ballList.get(0).setPercentage(factor1);
                ballList.get(1).setPercentage(factor2);
                ballList.get(2).setPercentage(factor3);
                ballList.get(3).setPercentage(factor4);
                ballList.get(4).setPercentage(factor5);
                ballList.get(5).setPercentage(factor6);
                ballList.get(6).setPercentage(factor7);
                correctBall = ballList.get(0);
            }
            // Both invalidate and postInvalidate are called so that each view redraws with its new
            // percentage.
            for (int i = 0; i < ballList.size(); i++) {
                Level334Layout text = ballList.get(i);
                text.setVisibility(View.VISIBLE);
                text.invalidate();
                text.postInvalidate();
            }
            // The countdown starts only after every percentage is assigned and the balls are made
            // visible.
            startCountdown(0);
        } catch (Throwable t) {
            Logger.logException(t, "Level101Fragment startAnimatingBalls");
        }
    }

    /**
     * Pausing is not allowed in this level, so a blocked pause shows the failed dialog with the
     * cannot-be-paused message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares the summed tick scores of rounds 1 to 5 with the sum of their limits. With a 100 ms
     * tick the limits total 930, so a score under 530.1 ticks gives 5 stars, under 641.7 gives 4,
     * under 716.1 gives 3, under 827.7 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int totalPossibleTime = firstRoundTime + secondRoundTime + thirdRoundTime + fourthRoundTime + fifthRoundTime;
        int actualTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (actualTime < 0.57 * totalPossibleTime) starCount = 5;
        else if (actualTime < 0.69 * totalPossibleTime) starCount = 4;
        else if (actualTime < 0.77 * totalPossibleTime) starCount = 3;
        else if (actualTime < 0.89 * totalPossibleTime) starCount = 2;
    }

    /**
     * With tryAgain, currentRound steps back so the increment in prepareRound replays the same
     * round; otherwise it drops to 0 and play starts again from round 1.
     */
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

    /**
     * Entry point for each round, both after restartRound and after a correct tap that is not on
     * the last round.
     */
    @Override
    public void startRound() {
        prepareRound();
        // This only shows the round dialog. The balls and timer start in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the round set up by startRound by assigning the percentages and starting the
     * countdown.
     */
    @Override
    public void nextRound() {
        startAnimatingBalls();
    }


    /**
     * Stores 56% of the round's limit as its score, just under the 0.57 five-star threshold in
     * calculateStars; with 140 ticks, for example, round one stores (int) 78.4, which is 78.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            // The final else covers round 5 and later using fourthRoundTime, which is built from
            // the same 22000 ms as fifthRoundTime.
            if (roundScores != null && currentRound == 1)
                roundScores.put(currentRound, (int) (firstRoundTime * 0.56));
            else if (roundScores != null && currentRound == 2)
                roundScores.put(currentRound, (int) (secondRoundTime * 0.56));
            else if (roundScores != null && currentRound == 3)
                roundScores.put(currentRound, (int) (thirdRoundTime * 0.56));
            else if (roundScores != null && currentRound == 4)
                roundScores.put(currentRound, (int) (fourthRoundTime * 0.56));
            else if (roundScores != null) {
                roundScores.put(currentRound, (int) (fourthRoundTime * 0.56));
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level101Fragment");
            } catch (Throwable t1) {
                Logger.logException(t1, "Exception in passRoundWithMaximum in Level101Fragment");
            }
        }
    }

    /**
     * Drops the views and the callback and stops the countdown; setting roundEnded also makes any
     * task that is still scheduled cancel itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Also cancels pending UiHandler posts so that none of them run after the level stops.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
    }

    /**
     * Takes the host as the game callback only if none is set yet and the host implements
     * GameCallback.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * After a lost round a tap only opens the failed screen, and only once; during play, a tap on
     * a ball ends the round either way.
     */
    @Override
    public void onClick(View v) {

        if (roundEnded) {
            if (pauseRequested) {
                pauseRequested = false;
                showFailedScreen();
            }
            return;
        }
        // Taps on background_layout never count as a choice.
        if (ballsAnimating && v.getId() != R.id.background_layout) {
            if (v instanceof Level334Layout) {
                Level334Layout text = (Level334Layout) v;
                // Stops the countdown at once so that elapsedTicks keeps the tick count from the
                // moment of the tap.
                if (countdownTimer != null) countdownTimer.cancel();
                Level334Layout clicked = text;
                roundEnded = true;
                // The comparison is by view id, and while correctBall is unset every tap counts as
                // wrong.
                if (correctBall == null || clicked.getId() != correctBall.getId()) {
                    Logger.logTrace("onClick1");
                    clicked.setBackgroundColor(AppUtils.ColorUtils.redBg);
                    showWrongFeedback();
                    return;
                }

                // The score is a tick count, so a lower number means a faster answer.
                roundScores.put(currentRound, elapsedTicks);

                // On the last round the stars are computed from all five scores; otherwise
                // startRound prepares the next round and shows its dialog.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else startRound();
            }

        }
    }

    /**
     * The inflated view is kept in rootView, so scores, level settings and view bindings are set
     * up only the first time; later calls only reset the progress bar and reapply the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 389;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level389, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Clears the green or red highlight and any running animation from all seven balls.
     */
    public void resetBallBackgrounds() {
        for (Level334Layout text : ballList) {
            text.setBackgroundColor(Color.TRANSPARENT);
            text.clearAnimation();
        }
    }

    /**
     * Older Activity overload with the same rule as the Context one, so the callback gets set on
     * either attach path.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
