/*
 * Runs a five-round level in which nine balls appear one by one and bounce vertically at different
 * speeds, and the player must tap one chosen ball before time runs out. startRound prepares a
 * round and shows its message through the callback. nextRound shuffles the balls and posts the
 * reveal runnables, and the last reveal starts a Timer thread that counts ticks and triggers the
 * failure path at maxTime. The flags roundEnded, canTap, readyToContinue and timedOut are shared
 * by onClick, the timer task and the animation listeners, and decide what a tap or tick may do.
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

public class Level61Fragment4 extends BaseLevelFragment implements View.OnClickListener {

    private Level61Ball ball1, ball2, ball3, ball4, ball5, ball6, ball7, ball8, ball9;
    private boolean canTap;
    /**
     * Set each round to the first ball of the shuffled list, which gets durations.get(0). That is
     * the shortest duration in rounds 1, 3 and 5 and the longest in rounds 2 and 4.
     */
    private Level61Ball correctBall;
    /**
     * Shared with BallRevealListener and reshuffled in place each round, so a ball's index in this
     * list picks its duration.
     */
    List<Level61Ball> balls;
    /**
     * Half-cycle durations in ms, one per shuffled position. Every ball travels the same distance,
     * so a smaller value means a faster ball.
     */
    List<Long> durations;
    private Timer timer;
    private TextView tapToContinueTextView;
    /**
     * Set once the failure bounce has ended; the next tap then opens the failed screen.
     */
    private boolean readyToContinue;
    /**
     * Records that the round ended by timeout, so showFailedScreen shows the time-is-up text
     * instead of the wrong-ball text.
     */
    private boolean timedOut;

    /**
     * Round limits in timer ticks, found by dividing milliseconds by tickInterval: rounds 1–2
     * allow 20 s and rounds 3–5 allow 30 s.
     */
    private final int round1Time = 20000 / tickInterval;
    private final int round2Time = 20000 / tickInterval;
    private final int round3Time = 30000 / tickInterval;
    private final int round4Time = 30000 / tickInterval;
    private final int round5Time = 30000 / tickInterval;

    /**
     * Moves the ball from its place down by screen height minus ball size, reversing forever at
     * constant speed. ball1's size stands for all balls because bindViews gives every ball the same
     * size.
     */
    final TranslateAnimation slideDown(long duration) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.ABSOLUTE, AppPreferences.getScreenHeight() - ball1.getCurrentSize());
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /**
     * Mirror of slideDown: moves up by the same distance, reversing forever.
     */
    final TranslateAnimation slideUp(long duration) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.ABSOLUTE, -(AppPreferences.getScreenHeight() - ball1.getCurrentSize()));

        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    private void bindViews() {
        ball1 = rootView.findViewById(R.id.ball1);
        ball2 = rootView.findViewById(R.id.ball2);
        ball3 = rootView.findViewById(R.id.ball3);
        ball4 = rootView.findViewById(R.id.ball4);
        ball5 = rootView.findViewById(R.id.ball5);
        ball6 = rootView.findViewById(R.id.ball6);
        ball7 = rootView.findViewById(R.id.ball7);
        ball8 = rootView.findViewById(R.id.ball8);
        ball9 = rootView.findViewById(R.id.ball9);

        balls = new ArrayList<>();
        balls.add(ball1);
        balls.add(ball2);
        balls.add(ball3);
        balls.add(ball4);
        balls.add(ball5);
        balls.add(ball6);
        balls.add(ball7);
        balls.add(ball8);
        balls.add(ball9);

        // Ball size is the screen height minus the progress bar height, divided by 17 with integer
        // division. For example, 1900 px left over gives 111 px, not 111.76.
        int dimensionPixelSize = AppPreferences.getScreenHeight()
                            - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);
        int currentSize = dimensionPixelSize/17;

        for (Level61Ball ball : balls) {
            ball.setCurrentSize(currentSize);
        }
        // Listeners go on the children of linearLayout1. onClick expects each such child to be a
        // ViewGroup whose first child is a ball.
        LinearLayout linContainer = rootView.findViewById(R.id.linearLayout1);
        for (int i = 0; i < linContainer.getChildCount(); i++) {
            View child = linContainer.getChildAt(i);
            child.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        durations = new ArrayList<>(9);

        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    private void setupRound() {
        hideBalls();
        // The round counter is incremented before the branch, so a fresh level at round 0 prepares
        // round 1, and restartRound picks the next round by adjusting currentRound beforehand.
        currentRound = currentRound + 1;
        timedOut = false;
        readyToContinue = false;
        roundEnded = false;
        // Every branch adds exactly nine durations, one per shuffled position, which
        // BallRevealListener reads by position.
        durations.clear();
        canTap = false;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round1Time;

            durations.add(3000L);
            durations.add(6000L);
            durations.add(8000L);
            durations.add(4250L);
            durations.add(5250L);
            durations.add(6200L);
            durations.add(9000L);
            durations.add(6400L);
            durations.add(4550L);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_2);
            maxTime = round2Time;

            durations.add(4400L);
            durations.add(2000L);
            durations.add(2400L);
            durations.add(2600L);
            durations.add(2850L);
            durations.add(2850L);
            durations.add(3050L);
            durations.add(4100L);
            durations.add(4000L);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round3Time;

            durations.add(2500L);
            durations.add(3000L);
            durations.add(3100L);
            durations.add(3050L);
            durations.add(2700L);
            durations.add(2700L);
            durations.add(3090L);
            durations.add(2900L);
            durations.add(2950L);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_2);
            maxTime = round4Time;

            durations.add(2450L);
            durations.add(2200L);
            durations.add(2150L);
            durations.add(2060L);
            durations.add(2060L);
            durations.add(1970L);
            durations.add(2180L);
            durations.add(2105L);
            durations.add(2100L);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round5Time;

            durations.add(810L);
            durations.add(1000L);
            durations.add(1105L);
            durations.add(1105L);
            durations.add(1050L);
            durations.add(1100L);
            durations.add(1090L);
            durations.add(1200L);
            durations.add(1020L);
        }
        tapToContinueTextView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;
            // timedOut is cleared after use so that a later wrong-tap failure shows the wrong-ball
            // text.
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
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

    private void startAnimatingBalls() {
        try {
            // Fixed ball1–ball9 order, used to find each ball's index once balls is shuffled. That
            // index sets the reveal order and the bounce direction.
            List<Level61Ball> originalOrder = new ArrayList<>();
            originalOrder.add(ball1);
            originalOrder.add(ball2);
            originalOrder.add(ball3);
            originalOrder.add(ball4);
            originalOrder.add(ball5);
            originalOrder.add(ball6);
            originalOrder.add(ball7);
            originalOrder.add(ball8);
            originalOrder.add(ball9);
            Collections.shuffle(balls);
            if (!isAdded())
                return;
            for (int i = 0; i < balls.size(); i++) {
                Level61Ball iv = balls.get(i);
                // The ball that lands first after the shuffle becomes the round's target.
                if (i == 0) {
                    LinearLayout parent = (LinearLayout) iv.getParent();
                    int id = parent.getId();
                    correctBall = iv;
                }
                // Undoes the green or orange marking left from the previous round.
                iv.setImageResource(R.drawable.ic_ball_black);
                final int index = originalOrder.indexOf(iv);
                final int position = i;
                // Reveals follow the fixed order, 200 ms apart with up to 99 ms of jitter. For
                // example, index 2 appears 400–499 ms after posting.
                int revealAnimDelay = random.nextInt(100) + index*200;
                UiHandler.postDelayed(new BouncingBallRevealRunnable(this, iv, index, position), revealAnimDelay);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level61Fragment startAnimatingBalls");
        }
    }

    /**
     * Runs on a Timer thread, one tick per tickInterval, counting from startTick. Tapping is
     * allowed from this point.
     */
    final void startTimer(int startTick) {
        canTap = true;
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);
        // Captures the round, so a timeout queued on the UI thread after the player has moved on
        // changes nothing.
        final int timerRound = currentRound;
        // Cancels any previous timer, so only one task counts elapsedTicks.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                // Stopping is cooperative: onClick, animateWrongBall and onRelease set roundEnded,
                // and the task cancels itself on its next tick.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // BallRevealListener passes startTick 0, so the timeout fires on the maxTime-th
                // tick, roughly the round's millisecond limit after the last ball appears.
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Resets the bar to empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // The failure animation must run on the main thread; timedOut lets
                        // showFailedScreen pick the time-is-up text.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded && currentRound == timerRound) {
                                    timedOut = true;
                                    animateWrongBall();
                                }
                            }
                        });
                    }
                }

            }

        }, 0, tickInterval);
    }

    private void showTapToContinue() {
        if (getActivity() == null) {
            return;
        }
        try {
            tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
            Animation tapToContinueAnimation = AnimationFactory.createTapToContinueAnimation();
            tapToContinueAnimation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    try {
                        if (getActivity() == null) return;
                        tapToContinueTextView.setText("");
                    } catch (Throwable e) {
                        Logger.logException(e, "viewTapToContinue.setText extAnim onAnimationEnd");
                    }
                }

            });
            // The hint appears after 1200 ms, and its text is cleared when the animation ends.
            tapToContinueAnimation.setStartOffset(1200);
            tapToContinueTextView.startAnimation(tapToContinueAnimation);
        } catch (Throwable e) {
            Logger.logException(e, "AnimateTapToContinue in Level1Fragment");
        }
    }

    private void animateWrongBall() {
        try {
            if (!isAdded())
                return;
            progressBar.setVisibility(View.INVISIBLE);
            canTap = false;
            // roundEnded sends later taps to the continue path in onClick and makes the timer task
            // cancel itself.
            roundEnded = true;
            // Marks the correct ball green so the player sees which one it was.
            correctBall.setImageResource(R.drawable.ic_ball_green);
            Animation shakeAnim = AnimationFactory.createWrongAnimation();
            shakeAnim.setStartOffset(1000);
            shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (readyToContinue) {
                        showTapToContinue();
                    }
                }
            });
            wrongView.bringToFront();
            // After the wrong view bounces in, readyToContinue lets the next tap open the failed
            // screen. It stays false if the activity is gone.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded())
                            return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            readyToContinue = false;
                        } else {
                            readyToContinue = true;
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

    public void hideBalls() {
        // Clearing each animation stops the infinite bounces, which would otherwise keep running
        // on hidden balls.
        for (Level61Ball ball : balls) {
            ball.setVisibility(View.INVISIBLE);
            ball.clearAnimation();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing mid-level counts as failing, with the cannot-be-paused text.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Lower totals earn more stars. For example, a total of 0.7 × maxScore passes neither the
        // 0.57 nor the 0.69 check but passes 0.77, giving 3 stars; 0.89 or more keeps 1 star.
        int maxScore = round1Time + round2Time + round3Time + round4Time + round5Time;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (totalScore < maxScore*0.57) {
            starCount = 5;
        } else if (totalScore < maxScore*0.69) {
            starCount = 4;
        } else if (totalScore < maxScore*0.77) {
            starCount = 3;
        } else if (totalScore < maxScore*0.89) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound adds one afterwards, so try-again replays the current round (3 becomes 2,
            // then 3 again), and a full restart begins at round 1.
            if (!tryAgain)
                currentRound = 0;
            else
                currentRound--;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Prepares the round's texts and durations, then has the callback show the intro message;
        // the balls only start moving in nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        startAnimatingBalls();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Stores 56% of the round limit, truncated. All five rounds then sum to at most 0.56 ×
            // maxScore, which is under the 0.57 cutoff for five stars in calculateStars.
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Time * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time *0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time *0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (round4Time *0.56));
                } else {
                    roundScores.put(currentRound, (int) (round5Time *0.56));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded also makes a timer task that is still running cancel itself on its
        // next tick.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        // hideBalls clears the bounce animations. BallRevealListener also returns early when
        // isStopped is set, so it starts no bounce or timer.
        hideBalls();
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // An existing callback is kept; the host becomes the callback only if it implements
        // GameCallback.
        if (callback == null && ctx instanceof GameCallback) {
            callback = (GameCallback) ctx;
        }
    }

    @Override
    public void onClick(View view) {
        // After a failure, a tap only leads to the failed screen once readyToContinue is set. The
        // flag is cleared first, so a second quick tap does not open it again.
        if (roundEnded) {
            if (readyToContinue) {
                readyToContinue = false;
                showFailedScreen();
            }
            return;
        }
        // canTap stays false until startTimer runs after the last reveal.
        if (!canTap)
            return;
        if (view.getId() == R.id.background_layout)
            return;
        Level61Ball imageView = null;
        // Taps land on the ball's container, so the ball is its first child; taps on any other
        // view are ignored.
        if (view instanceof ViewGroup) {
            Logger.logTrace("onClick2");
            if (((ViewGroup) view).getChildAt(0) instanceof Level61Ball) {
                Logger.logTrace("onClick3");
                imageView = (Level61Ball) ((ViewGroup) view).getChildAt(0);
            }
        }
        if (imageView == null) {
            return;
        }
        // The timer is cancelled and the round marked ended before scoring, so a queued timeout
        // cannot fail a round that is already decided.
        if (timer != null)
            timer.cancel();
        roundEnded = true;
        if (imageView == correctBall) {
            // The score is the number of ticks used, so a faster answer scores lower, which
            // calculateStars rewards.
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                // A right tap before the last round starts the next round at once.
                startRound();
            }
        } else {
            Logger.logTrace("onClick1");
            imageView.setImageResource(R.drawable.ic_ball_orange);
            animateWrongBall();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and scores are built only once and reused when the view is recreated, while the
        // progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 357;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level357, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same rule as the Context overload, for the Activity form of onAttach.
        if(callback == null && activity instanceof GameCallback)
            callback = ((GameCallback) activity);
    }
}
