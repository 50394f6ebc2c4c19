/*
 * Runs a five-round reaction level with eight balls. Each round shuffles the balls and treats the
 * first of the shuffled list as the correct one; the balls pop in one after another and then slide
 * up and down endlessly at speeds set for that round. startRound prepares a round and asks the
 * callback to show its message, and nextRound starts the balls; when the last ball has appeared, a
 * background Timer counts ticks. A tap on the correct ball stores the elapsed ticks as the round
 * score and moves on, or ends the level with stars. A wrong tap or a timeout paints the correct
 * ball green, shows the wrong view and waits for one more tap to open the failed screen, with
 * roundEnded, canTap and awaitingTap deciding which path each tap or tick takes.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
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

public class Level61Fragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView tapToContinueTextView;
    /**
     * Set when the timer runs out, so that showFailedScreen shows the time-is-up text instead of
     * the wrong-ball text; it is cleared when read and in setupRound.
     */
    private boolean timeUp;
    /**
     * True once the wrong view's bounce has ended and the next tap should open the failed screen;
     * onClick clears it so that tap acts only once.
     */
    private boolean awaitingTap;
    /**
     * Taps count only while this is true: from the moment the last ball has appeared and the timer
     * starts until the round ends.
     */
    private boolean canTap;
    /**
     * The ball at position 0 of the shuffled list, which is also the ball that gets the first
     * slide duration of the round.
     */
    private Level61Ball correctBall;
    /**
     * Package-visible because BallAnimationListener reads its size. It is shuffled in place each
     * round, so its order is the shuffled order, not the layout order.
     */
    List<Level61Ball> balls;
    /**
     * Durations in milliseconds for one leg of a ball's slide, indexed by the ball's shuffled
     * position; a shorter value means a faster ball.
     */
    List<Long> ballDelays;
    /**
     * Only one timer runs at a time, because startTimer cancels the previous one before creating a
     * new one.
     */
    private Timer timer;
    private Level61Ball ball1;
    private Level61Ball ball2;
    private Level61Ball ball3;
    private Level61Ball ball4;
    private Level61Ball ball5;
    private Level61Ball ball6;
    private Level61Ball ball7;
    private Level61Ball ball8;
    /**
     * Round limits in ticks, that is milliseconds divided by tickInterval; with a 100 ms tick, for
     * example, round 1 allows 14000 / 100 = 140 ticks.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;
    private final int round4Time;
    private final int round5Time;

    public Level61Fragment() {
        super();
        round1Time = 14000 / tickInterval;
        round2Time = 15000 / tickInterval;
        round3Time = 20000 / tickInterval;
        round4Time = 22000 / tickInterval;
        round5Time = 23000 / tickInterval;
    }

    //ANIMATION CREATION
    final TranslateAnimation createSlideUpAnimation(long duration) {
        // Moves the ball upward from its place by the screen height minus one ball size and then
        // back, forever. The duration is one leg, and REVERSE makes each repeat run the other way.
        // ball1's size stands for every ball because initViews gives all of them the same size.
        TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, -(AppPreferences.getScreenHeight() - ball1.getCurrentSize()));
        move.setDuration(duration);
        move.setRepeatCount(Animation.INFINITE);
        move.setRepeatMode(Animation.REVERSE);
        move.setInterpolator(new LinearInterpolator());
        return move;
    }

    final TranslateAnimation createSlideDownAnimation(long duration) {
        // Same as createSlideUpAnimation, but the first leg goes downward.
        TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, AppPreferences.getScreenHeight() - ball1.getCurrentSize());
        move.setDuration(duration);
        move.setRepeatCount(Animation.INFINITE);
        move.setRepeatMode(Animation.REVERSE);
        move.setInterpolator(new LinearInterpolator());
        return move;

    }

    private void initViews() {

        ball1 = rootView.findViewById(R.id.ball1);
        ball2 = rootView.findViewById(R.id.ball2);
        ball3 = rootView.findViewById(R.id.ball3);
        ball4 = rootView.findViewById(R.id.ball4);
        ball5 = rootView.findViewById(R.id.ball5);
        ball6 = rootView.findViewById(R.id.ball6);
        ball7 = rootView.findViewById(R.id.ball7);
        ball8 = rootView.findViewById(R.id.ball8);

        // Built in layout order here; startBallAnimation shuffles it each round.
        balls = new ArrayList<>();

        balls.add(ball1);
        balls.add(ball2);
        balls.add(ball3);
        balls.add(ball4);
        balls.add(ball5);
        balls.add(ball6);
        balls.add(ball7);
        balls.add(ball8);

        // ball size derived from the screen height without the progress bar
        int computedSize = (AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.progress_bar_height)) / 16;
        // For example, a 1920 px screen with an 80 px progress bar gives (1920 - 80) / 16 = 115 px
        // per ball.
        for (Level61Ball ball : balls) {
            ball.setCurrentSize(computedSize);
        }

        // Click listeners sit on the containers inside linearLayout1, not on the balls; onClick
        // finds the ball as each container's first child.
        LinearLayout layout = rootView.findViewById(R.id.linearLayout1);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        random = new Random();

        ballDelays = new ArrayList<>(9);

        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    private void setupRound() {
        // Hiding first stops the previous round's slides before the new settings are loaded.
        hideBalls();

        // Rounds are numbered from 1. restartRound moves currentRound back before calling this, so
        // the increment lands on the wanted round.
        currentRound++;
        canTap = false;
        awaitingTap = false;
        roundEnded = false;
        ballDelays.clear();
        timeUp = false;
        // The first delay belongs to the correct ball. With rule_1 (rounds 1, 3 and 5) it is the
        // shortest, so the correct ball moves fastest, as with 3000 ms against 4250 to 9000 ms in
        // round 1. With rule_2 (rounds 2 and 4) it is the longest, so the correct ball is the
        // slowest, as with 4400 ms against 2000 to 4100 ms in round 2.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round1Time;
            ballDelays.add((long) 3000);
            ballDelays.add((long) 6000);
            ballDelays.add((long) 8000);
            ballDelays.add((long) 4250);
            ballDelays.add((long) 5250);
            ballDelays.add((long) 6200);
            ballDelays.add((long) 9000);
            ballDelays.add((long) 6400);
            ballDelays.add((long) 4550);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_2);
            maxTime = round2Time;

            ballDelays.add((long) 4400);
            ballDelays.add((long) 2000);
            ballDelays.add((long) 2400);
            ballDelays.add((long) 2600);
            ballDelays.add((long) 2850);
            ballDelays.add((long) 3050);
            ballDelays.add((long) 4100);
            ballDelays.add((long) 4000);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round3Time;
            ballDelays.add((long) 2500);
            ballDelays.add((long) 3000);
            ballDelays.add((long) 3100);
            ballDelays.add((long) 3050);
            ballDelays.add((long) 2700);
            ballDelays.add((long) 3090);
            ballDelays.add((long) 2900);
            ballDelays.add((long) 2950);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_2);
            maxTime = round4Time;
            ballDelays.add((long) 2450);
            ballDelays.add((long) 2200);
            ballDelays.add((long) 2150);
            ballDelays.add((long) 2060);
            ballDelays.add((long) 1970);
            ballDelays.add((long) 2180);
            ballDelays.add((long) 2105);
            ballDelays.add((long) 2100);
        } else {
            // Any round after 4 uses the round 5 settings.
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round5Time;
            ballDelays.add((long) 810);
            ballDelays.add((long) 1000);
            ballDelays.add((long) 1105);
            ballDelays.add((long) 1050);
            ballDelays.add((long) 1100);
            ballDelays.add((long) 1090);
            ballDelays.add((long) 1200);
            ballDelays.add((long) 1020);
        }

        // Clears a tap hint left over from an earlier round.
        tapToContinueTextView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);

    }

    private void showFailedScreen() {
        try {
            // getString needs the fragment to be attached, so nothing is shown once it has been
            // removed.
            if (!isAdded()) return;
            // timeUp is reset after use, so a later wrong tap does not inherit the timeout
            // message.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level61_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (Throwable e) {
            Logger.logException(e, "Level61Fragment setFailedScreen");
        }

    }

    private void startBallAnimation() {

        try {
            // Keeps the layout order so that each ball's original position can be recovered after
            // the shuffle.
            List<Level61Ball> originalOrder = new ArrayList<>();
            originalOrder.add(ball1);
            originalOrder.add(ball2);
            originalOrder.add(ball3);
            originalOrder.add(ball4);
            originalOrder.add(ball5);
            originalOrder.add(ball6);
            originalOrder.add(ball7);
            originalOrder.add(ball8);

            // After shuffling, a ball's position picks both whether it is the correct ball
            // (position 0) and which entry of ballDelays it slides with.
            Collections.shuffle(balls);

            if (!isAdded()) return;

            for (int i = 0; i < balls.size(); i++) {
                Level61Ball ball = balls.get(i);
                if (i == 0) {
                    ((LinearLayout) ball.getParent()).getId();
                    correctBall = ball;
                }
                ball.setImageResource(R.drawable.ic_ball_black);

                // Balls appear in layout order, not shuffled order. Ball k shows after k × 200 ms
                // plus 0 to 99 ms of jitter, so ball8 appears after about 1400 to 1499 ms; the
                // shuffled position i only chooses the slide duration.
                int index = originalOrder.indexOf(ball);
                UiHandler.postDelayed(new BallShowRunnable(this, ball, index, i), (index * 200) + random.nextInt(100));
            }

        } catch (Throwable e) {
            Logger.logException(e, "Level61Fragment startAnimatingBalls");
        }

    }

    /**
     * Enables tapping and counts from startTick; BallAnimationListener calls it with 0 when the
     * last ball has appeared.
     */
    final void startTimer(int startTick) {
        canTap = true;
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);
        // Captured so that a timeout arriving after the round has changed is ignored.
        final int timerRound = currentRound;
        if (timer != null) timer.cancel();
        timer = new Timer();

        // The first tick runs immediately, then one runs every tickInterval ms on the Timer's own
        // thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tap, a timeout, a release or a stop ends the round, and the task then cancels
                // itself.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // With maxTime 140, for example, the 140th tick ends the round.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the max to 1 and the progress to 1 and then 0 leaves the bar
                        // empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity != null) {
                            // The failure animation changes views, so it is posted to the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because a tap may have ended the round, or a
                                    // new round may have begun, between the post and the run.
                                    if (!roundEnded && currentRound == timerRound) {
                                        timeUp = true;
                                        animateWrongBall();
                                    }
                                }
                            });
                        } else {
                            cancel();
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void animateTapToContinueText() {
        // Returns when detached, since getString and the views need the activity.
        if (getActivity() == null) return;
        try {
            tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
            final Animation fadeOut = AnimationFactory.createFadeOutAnimation();

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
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
            // The hint fades out after 1.2 s and is cleared when the fade ends.
            fadeOut.setStartOffset(1200);
            tapToContinueTextView.startAnimation(fadeOut);
        } catch (Throwable e) {
            Logger.logException(e, "AnimateTapToContinue in Level1Fragment");

        }
    }

    private void animateWrongBall() {
        // Ends the round as failed: taps stop counting, and the correct ball turns green so the
        // player can see which one it was.
        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);

            canTap = false;
            roundEnded = true;
            correctBall.setImageResource(R.drawable.ic_ball_green);

            Animation pulse = AnimationFactory.createTapToContinueAnimation();
            pulse.setStartOffset(1000);
            pulse.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (awaitingTap) {
                        animateTapToContinueText();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            wrongView.bringToFront();
            // When the wrong view's bounce ends, the tap hint is posted and awaitingTap is set, so
            // the next tap in onClick opens the failed screen; without an activity no tap is
            // awaited.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            awaitingTap = false;
                        } else {
                            awaitingTap = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });


        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    //UTIL
    public void hideBalls() {
        // clearAnimation stops the infinite slide that BallAnimationListener started.
        for (Level61Ball ball : balls) {
            ball.setVisibility(View.INVISIBLE);
            ball.clearAnimation();
        }

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A pause during this level is reported to the callback as a failure of the current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    //CALLBACK METHODS

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better. With a 100 ms tick, maxScore is 140 + 150
        // + 200 + 220 + 230 = 940. A total under 0.57 × 940 = 535.8 earns 5 stars, while a total
        // of at least 0.89 × 940 = 836.6 keeps the default 1 star.
        int maxScore = round1Time + round2Time + round3Time + round4Time + round5Time;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        if (score < 0.57 * maxScore) {
            starCount = 5;
        } else if (score < 0.69 * maxScore) {
            starCount = 4;
        } else if (score < 0.77 * maxScore) {
            starCount = 3;
        } else if (score < 0.89 * maxScore) {
            starCount = 2;
        }

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound increments currentRound, so decrementing first replays the same
                // round. Resetting to 0 restarts from round 1.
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
        // setupRound must run first so that the message carries the new round's texts.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    @Override
    public void nextRound() {
        // Starts the ball display for the round that setupRound prepared.
        startBallAnimation();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Stores 56% of the round limit, which is just under the 5-star threshold in
            // calculateStars. With a 100 ms tick the five rounds give 78 + 84 + 112 + 123 + 128 =
            // 525, below 535.8.
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Time * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (round4Time * 0.56));
                } else {
                    roundScores.put(currentRound, (int) (round5Time * 0.56));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Any timer task still scheduled sees this on its next tick and cancels itself.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable e) {
            //nothing
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        // Hiding the balls stops their slides, and cancelling the timer stops the tick count while
        // the level is stopped.
        hideBalls();
        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is taken from the host only when none is set, so an existing one is kept.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        // After a round ends, only one tap is acted on, and only once the wrong view has finished
        // appearing; that tap opens the failed screen.
        if (roundEnded) {
            if (awaitingTap) {
                awaitingTap = false;
                showFailedScreen();
            }
            return;
        }

        // Taps made before the last ball has appeared are ignored.
        if (!canTap) {
            return;
        }
        if (v.getId() == R.id.background_layout) return;
        // The tapped view should be a container from linearLayout1 whose first child is the ball;
        // taps on anything else are ignored.
        Level61Ball clicked = null;
        if (v instanceof ViewGroup) {
            Logger.logTrace("onClick2");
            ViewGroup container = (ViewGroup) v;
            if (container.getChildAt(0) instanceof Level61Ball) {
                Logger.logTrace("onClick3");
                clicked = (Level61Ball) container.getChildAt(0);
            }
        }
        if (clicked == null) return;
        // Stopping the timer and ending the round first keeps a timeout from also firing for this
        // round.
        if (timer != null) timer.cancel();
        roundEnded = true;
        if (clicked == correctBall) {

            // The score is the number of ticks taken, so a faster tap gives a lower and better
            // score.
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                // The next round starts at once; currentRound is only raised inside setupRound.
                startRound();
            }
        } else {
            Logger.logTrace("onClick1");
            // The wrong pick turns orange, while animateWrongBall turns the correct one green.
            clicked.setImageResource(R.drawable.ic_ball_orange);
            animateWrongBall();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused when the fragment's view is recreated, so scores and
        // views are set up only the first time.
        if (rootView == null) {
            initScores();
            levelNumber = 297;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level154, container, false);

            initViews();
        }
        // Reset on every call, since animateWrongBall hides the bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Older attach callback that takes an Activity; it sets the callback the same way as
     * onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
