/*
 * Runs a five-round timed level in which seven ball views each get a fill percentage and the
 * player must tap the one with the lowest value before a per-round countdown runs out. The host
 * GameCallback drives the flow. startRound prepares round state and asks the host to show a
 * message, nextRound then assigns percentages and starts a Timer, and onClick judges the tap. A
 * correct tap stores the elapsed tick count as that round's score and moves on, or after the last
 * round turns the five scores into stars. A wrong tap or a timeout marks the correct ball and
 * shows a wrong view, and a later tap reports failure.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class LevelFragment334 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * One Timer per round; startCountdown replaces it, and a ball tap or onRelease cancels it.
     */
    private Timer countdownTimer;
    /**
     * Becomes true only after the wrong-answer bounce has finished; the next tap clears it and
     * opens the failed screen, so one tap gives one failed screen.
     */
    private boolean readyForTap;
    /**
     * Stays false from setupRound until startCountdown and again after wrong feedback, so ball
     * taps between rounds are ignored.
     */
    private boolean acceptingInput;
    /**
     * Set when the countdown expires so showFailedScreen picks the time-is-up message;
     * showFailedScreen resets it.
     */
    private boolean timedOut;
    /**
     * Shuffled in place each round, so its first element is a random ball; the order carries over
     * into the next round.
     */
    private List<Level334Layout> balls;
    private Level334Layout ball1;
    private Level334Layout ball2;
    private Level334Layout ball3;
    private Level334Layout ball4;
    private Level334Layout ball5;
    private Level334Layout ball6;
    private Level334Layout ball7;
    private TextView tapToContinueTextView;

    /**
     * Limits are in timer ticks: milliseconds divided by the tick period, with integer division
     * dropping any remainder. With a 100 ms tick, round 1 allows 140 ticks and rounds 4 and 5
     * allow 220.
     */
    private final int round1Time = 14000 / tickInterval;
    private final int round2Time = 15000 / tickInterval;
    private final int round3Time = 20000 / tickInterval;
    private final int round4Time = 22000 / tickInterval;
    private final int round5Time = 22000 / tickInterval;
    /**
     * Set to the first ball after each shuffle; onClick matches it by view id, and failure paints
     * it green.
     */
    private Level334Layout correctBall;


    public LevelFragment334() {

    }

    /**
     * Captures currentRound so that a timeout already queued to the UI thread from an old round is
     * dropped once a new round has started. Any previous Timer is cancelled first so two
     * countdowns never tick together.
     */
    private void startCountdown(int startTime) {
        acceptingInput = true;
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        final int timerRound = currentRound;
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // A tap, release or stop sets one of these flags, and the task then cancels itself
                // on its next tick instead of counting on.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                // Runs on the Timer thread; elapsedTicks becomes the round score on a correct tap,
                // so a lower count means a faster answer.
                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {

                    cancel();
                    if (!roundEnded) {
                        // Setting max to 1 and progress to 1 and then 0 leaves the bar empty at
                        // timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if(activity == null){
                            cancel();
                        } else {
                            // Feedback touches views, so it is posted to the UI thread. The
                            // roundEnded and round checks are repeated there because a tap may
                            // have ended the round between this tick and the runnable.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded && currentRound == timerRound) {
                                        timedOut = true;
                                        showWrongFeedback();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);

    }

    private void playTapToContinueAnimation() {
        if (getActivity() == null) return;
        try {
            Animation animationTapToContinue = AnimationFactory.createTapToContinueAnimation();

            animationTapToContinue.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (getActivity() == null) return;
                        tapToContinueTextView.setText("");
                    } catch (Throwable e) {
                        Logger.logException(e, "viewTapToContinue.setText extAnim onAnimationEnd");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The prompt waits 1200 ms before animating, and its text is emptied once the
            // animation ends.
            animationTapToContinue.setStartOffset(1200);
            tapToContinueTextView.startAnimation(animationTapToContinue);
        } catch (Throwable e) {
            Logger.logException(e, "AnimateTapToContinue in Level1Fragment");
        }

    }

    /**
     * Shared by wrong taps and timeouts. It sets roundEnded so the timer and further ball taps
     * stop, shows the correct ball in green, then brings the wrong view above the balls and
     * bounces it. readyForTap turns true only when the bounce ends, so taps during the bounce do
     * nothing.
     */
    private void showWrongFeedback() {
        try {
            if (!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);
            acceptingInput = false;
            roundEnded = true;
            correctBall.setBackgroundColor(ColorUtils.greenBg);

            Animation animationWrong = AnimationFactory.createWrongAnimation();
            animationWrong.setStartOffset(1000);
            animationWrong.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (readyForTap) {
                        playTapToContinueAnimation();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            wrongView.setVisibility(View.VISIBLE);
            wrongView.bringToFront();

            showWithBounce(null,new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() != null) {
                            // readyForTap is set only while an activity is present; otherwise it
                            // stays false and taps will not open the failed screen.
                            readyForTap = true;
                        } else {
                            readyForTap = false;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level101Fragment");
        }

    }

    /**
     * Runs once per inflated root. Every child of linearLayout1 gets this fragment as its click
     * listener, including children that are not balls, which onClick filters out. Balls 2, 4 and 6
     * get setIsTop(false).
     */
    private void initViews() {

        ball1 = (Level334Layout) rootView.findViewById(R.id.ball1);
        ball2 = (Level334Layout) rootView.findViewById(R.id.ball2);
        ball2.setIsTop(false);

        ball3 = (Level334Layout) rootView.findViewById(R.id.ball3);
        ball4 = (Level334Layout) rootView.findViewById(R.id.ball4);
        ball4.setIsTop(false);

        ball5 = (Level334Layout) rootView.findViewById(R.id.ball5);
        ball6 = (Level334Layout) rootView.findViewById(R.id.ball6);
        ball6.setIsTop(false);

        ball7 = (Level334Layout) rootView.findViewById(R.id.ball7);
        // The list holds the seven balls in layout order until the first shuffle.
        balls = new ArrayList<>();
        balls.add(ball1);
        balls.add(ball2);
        balls.add(ball3);
        balls.add(ball4);
        balls.add(ball5);
        balls.add(ball6);
        balls.add(ball7);

        int height = (AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.progress_bar_height)) / 17;


        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);

        for (int m = 0; m < linearLayout.getChildCount(); m++) {
            linearLayout.getChildAt(m).setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Increments currentRound, so a caller that wants to replay a round must decrement it first,
     * as restartRound does. It resets the per-round flags and clears ball colours left by earlier
     * feedback. Any round past 4 uses the round 5 limit, and every round after the first uses the
     * congratulation header.
     */
    private void setupRound() {
        clearBallBackgrounds();

        ++currentRound;
        roundEnded = false;
        readyForTap = false;
        timedOut = false;
        acceptingInput = false;
        ruleText = getString(R.string.level359_rule);


        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = round5Time;
        }


        tapToContinueTextView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Picks the time-is-up or the plain failure message from timedOut, then resets it so a later
     * failure by a wrong tap is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level101_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level61Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing during the level counts as a failure, reported at once with the cannot-be-paused
        // message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation. Scores, level number 359, the five rounds
        // and the view lookups are set only on first creation, while the progress bar is reset
        // every time.
        if (rootView == null) {
            initScores();
            levelNumber = 359;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level334, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Called by nextRound after the round message has been shown. It shuffles, gives the seven
     * balls their percentages for the current round, makes them visible and starts the countdown
     * at zero.
     */
    private void startBallAnimation() {
        try {
            List<Level334Layout> textViewButtons = new ArrayList<>();

            textViewButtons.add(ball1);
            textViewButtons.add(ball2);
            textViewButtons.add(ball3);
            textViewButtons.add(ball4);
            textViewButtons.add(ball5);
            textViewButtons.add(ball6);
            textViewButtons.add(ball7);


            Collections.shuffle(balls);
            if (!isAdded()) return;

            // After shuffling, the first ball gets the odd percentage and is the correct answer
            if (currentRound == 1) {
                // In round 1 the correct ball gets 0.25, while the others range from 0.28 to 0.33,
                // a gap of 0.03.
                balls.get(0).setPercentage(0.25f);
                balls.get(1).setPercentage(0.33f);
                balls.get(2).setPercentage(0.32f);
                balls.get(3).setPercentage(0.31f);
                balls.get(4).setPercentage(0.30f);
                balls.get(5).setPercentage(0.29f);
                balls.get(6).setPercentage(0.28f);

                correctBall = balls.get(0);
            } else if (currentRound == 2) {
                // Round 2: 0.16 against 0.20 to 0.25, a gap of 0.04.
                balls.get(0).setPercentage(0.16f);
                balls.get(1).setPercentage(0.20f);
                balls.get(2).setPercentage(0.21f);
                balls.get(3).setPercentage(0.22f);
                balls.get(4).setPercentage(0.23f);
                balls.get(5).setPercentage(0.24f);
                balls.get(6).setPercentage(0.25f);

                correctBall = balls.get(0);

            } else if (currentRound == 3) {
                // Round 3: 0.47 against 0.51 to 0.56.
                balls.get(0).setPercentage(0.47f);
                balls.get(1).setPercentage(0.51f);
                balls.get(2).setPercentage(0.52f);
                balls.get(3).setPercentage(0.53f);
                balls.get(4).setPercentage(0.54f);
                balls.get(5).setPercentage(0.55f);
                balls.get(6).setPercentage(0.56f);

                correctBall = balls.get(0);

            } else if (currentRound == 4) {
                // Round 4 keeps 0.47 for the correct ball, with the others from 0.51 to 0.57 and
                // 0.55 skipped.
                balls.get(0).setPercentage(0.47f);
                balls.get(1).setPercentage(0.51f);
                balls.get(2).setPercentage(0.52f);
                balls.get(3).setPercentage(0.53f);
                balls.get(4).setPercentage(0.54f);
                balls.get(5).setPercentage(0.56f);
                balls.get(6).setPercentage(0.57f);

                correctBall = balls.get(0);

            } else {
                // Any round after 4: 0.60 against 0.63 to 0.68.
                balls.get(0).setPercentage(0.60f);
                balls.get(1).setPercentage(0.63f);
                balls.get(2).setPercentage(0.64f);
                balls.get(3).setPercentage(0.65f);
                balls.get(4).setPercentage(0.66f);
                balls.get(5).setPercentage(0.67f);
                balls.get(6).setPercentage(0.68f);

                correctBall = balls.get(0);
            }

            // Each ball is shown and redrawn so it displays its new percentage.
            for (int k = 0; k < balls.size(); k++) {
                LinearLayout ball = balls.get(k);
                ball.setVisibility(View.VISIBLE);
                ball.invalidate();
                ball.postInvalidate();
            }

            // The countdown starts only after the percentages are set, so elapsedTicks measures
            // time from when the balls appear.
            startCountdown(0);
        } catch (Throwable e) {
            Logger.logException(e, "Level101Fragment startAnimatingBalls");
        }
    }


    /**
     * Compares the total ticks for rounds 1 to 5 with the sum of all limits, and needs a score
     * under each of the keys 1 to 5. Example with 100 ms ticks: worst is 930. A total of 500 is
     * under 0.57 × 930 = 530.1 and gives 5 stars. A total of 700 lies between 641.7 and 716.1 and
     * gives 3 stars. A total of 830 is at least 0.89 × 930 = 827.7 and keeps 1 star.
     */
    @Override
    public void calculateStars() {
        int worstTime = round1Time + round2Time + round3Time + round4Time + round5Time;
        int yourTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        if (yourTime < 0.57 * worstTime) {
            starCount = 5;
        } else if (yourTime < 0.69 * worstTime) {
            starCount = 4;
        } else if (yourTime < 0.77 * worstTime) {
            starCount = 3;
        } else if (yourTime < 0.89 * worstTime) {
            starCount = 2;
        }
    }

    /**
     * With tryAgain the round is decremented so that setupRound increments it back to the same
     * round; otherwise it is reset to 0 so round 1 follows. Scores from earlier rounds are not
     * cleared here.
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

        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares texts and asks the host to show the round message; the balls and the timer
     * wait for nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        startBallAnimation();
    }

    /**
     * Records 56% of the round's limit, just under the 0.57 five-star cutoff; for example, a
     * 140-tick round 1 stores (int) 78.4 = 78. It does not advance the round.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, ((int) (round1Time * 0.56)));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, ((int) (round2Time * 0.56)));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, ((int) (round3Time * 0.56)));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, ((int) (round4Time * 0.56)));
                } else {
                    roundScores.put(currentRound, ((int) (round5Time * 0.56)));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level101Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level101Fragment");
            }
        }
    }

    /**
     * Sets roundEnded so a running timer task stops itself, cancels the timer, and drops the
     * callback reference.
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
        } catch (Throwable e) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
    }

    /**
     * The callback is assigned only while it is null, so the first host that is a GameCallback is
     * kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    /**
     * Has two modes. Once a round has ended, a tap counts only after readyForTap is set, and it
     * opens the failed screen. In an active round only ball views count, and the timer is
     * cancelled and roundEnded set before judging, so a timeout cannot also fire. A correct tap
     * advances through startRound, which resets roundEnded, or after the last round shows success;
     * a wrong tap turns the ball red and shows wrong feedback.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            if (readyForTap) {
                readyForTap = false;
                showFailedScreen();
            }
        } else if (acceptingInput && (v.getId() != R.id.background_layout) && (v instanceof Level334Layout)) {
            Level334Layout clickedBall = (Level334Layout) v;
            if(countdownTimer != null){
                countdownTimer.cancel();
            }
            roundEnded = true;

            if (correctBall != null && clickedBall.getId() == correctBall.getId()) {


                // The score is in ticks; for example, tapping after 3.2 s with 100 ms ticks stores
                // about 32.
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {

                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }

            } else {
                Logger.logTrace("onClick1");
                clickedBall.setBackgroundColor(ColorUtils.redBg);
                showWrongFeedback();
            }
        }

    }

    /**
     * Same rule as the Context overload for hosts that call the Activity form; a callback already
     * set is kept.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Removes the green and red marks and stops any animation on every ball; it needs the list
     * filled by initViews, so it can run only after the view is created.
     */
    public void clearBallBackgrounds() {
        for (LinearLayout ball : balls) {
            ball.setBackgroundColor(Color.TRANSPARENT);
            ball.clearAnimation();
        }
    }
}
