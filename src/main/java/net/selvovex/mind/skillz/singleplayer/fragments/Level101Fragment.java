/*
 * Runs a five-round tap level over twelve Level101Layout views: each round shuffles the views,
 * gives each a percentage, and the player must tap the one view picked as correct before a tick
 * timer reaches the round's limit. startRound fills in the texts and tick limit through setupRound
 * and asks the callback to show the rule message; nextRound then assigns percentages and starts
 * the timer. A correct tap records the elapsed ticks as that round's score and either starts the
 * next round or, after the last one, turns the five scores into stars. A wrong tap or a timeout
 * marks the correct view, plays the wrong-answer bounce, and the next tap opens the failed screen.
 * The shared flags roundEnded, timerRunning, readyForNext and timeUp coordinate the timer thread,
 * the animations and click handling.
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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level101Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are in ticks, not milliseconds: each time is integer-divided by tickInterval,
     * so elapsedTicks, maxTime and the stored round scores all share this unit. Rounds 4 and 5 get
     * the same limit.
     */
    private final int durationRound1 = 14000 / tickInterval;
    private final int durationRound2 = 15000 / tickInterval;
    private final int durationRound3 = 20000 / tickInterval;
    private final int durationRound4 = 22000 / tickInterval;
    private final int durationRound5 = 22000 / tickInterval;

    private Level101Layout ball1;
    private Level101Layout ball2;
    private Level101Layout ball3;
    private Level101Layout ball4;
    private Level101Layout ball5;
    private Level101Layout ball6;
    private Level101Layout ball7;
    private Level101Layout ball8;
    private Level101Layout ball9;
    private Level101Layout ball10;
    private Level101Layout ball11;
    private Level101Layout ball12;
    /**
     * The view the player must tap this round; set in startAnimatingBalls after the shuffle and
     * compared by view id in onClick.
     */
    private Level101Layout correctBall;
    private Timer timer;
    /**
     * Set only after the wrong-answer bounce finishes; while roundEnded is true, the next tap
     * consumes it and opens the failed screen.
     */
    private boolean readyForNext;
    /**
     * Marks that the round ended by timeout rather than by a wrong tap, so showFailedScreen picks
     * the time-up text; it is cleared once read.
     */
    private boolean timeUp;
    private TextView tapToContinueTextView;
    /**
     * True only while the progress timer of a live round runs; taps are ignored while false,
     * including the gap between the rule message and nextRound.
     */
    private boolean timerRunning;

    /**
     * Holds the same twelve views as the ball fields, but its order is reshuffled every round, so
     * an index here does not map to a fixed view.
     */
    private List<Level101Layout> ballList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Only inflate if not initialised
        if (rootView == null) {
            // Scores and level constants are set up only on the first inflation; a recreated view
            // reuses rootView and keeps them.
            initScores();
            levelNumber = 101;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level101, container, false);
            bindViews();
        }

        // Runs on every call, cached view or not, so the bar starts empty before the arguments are
        // handled.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Drops any callbacks still queued on UiHandler so delayed UI work from this level cannot
        // run after it stops.
        UiHandler.cancelAll();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Both onAttach overloads set the callback, so it is found whichever one the platform
        // calls; the null check keeps the first host assigned.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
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
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as failing: the failed screen is shown with an empty
        // tap-to-continue text and the current round label.
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    @Override
    public void calculateStars() {

        // Both sums are in ticks: the total adds the round limits and the passed score adds the
        // ticks used in each round, so a lower ratio means faster play and more stars. Example: a
        // ratio of 0.80 is not below 0.57, 0.69 or 0.77 but is below 0.89, giving 2 stars; from
        // 0.89 up it stays 1.
        int totalScore = durationRound1 + durationRound2 + durationRound3 + durationRound4 + durationRound5;
        // Reads keys 1 to 5 and adds them as ints, so it relies on a score being stored for each
        // of the five rounds, as on the final correct tap.
        int passedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (passedScore < 0.57 * totalScore) {
            starCount = 5;
        } else if (passedScore < 0.69 * totalScore) {
            starCount = 4;
        } else if (passedScore < 0.77 * totalScore) {
            starCount = 3;
        } else if (passedScore < 0.89 * totalScore) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound always increments currentRound, so stepping back one replays the same
                // round, while 0 makes the restart begin at round 1.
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
        // setupRound must run first so the message gets the new round's header, rule and round
        // texts.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Shuffling, percentages and the progress timer all begin here, not in startRound.
        startAnimatingBalls();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 56% of the round's tick limit, truncated; with every round filled
                    // this way the ratio in calculateStars stays at or below 0.56, under the 0.57
                    // band, which gives 5 stars. Any currentRound other than 1 to 4 falls into the
                    // round-5 branch.
                    roundScores.put(currentRound, (int) (durationRound1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (durationRound2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (durationRound3 * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (durationRound4 * 0.56));
                } else {
                    roundScores.put(currentRound, (int) (durationRound5 * 0.56));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level101Fragment");
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in passRoundWithMaximum in Level101Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Clearing the callback and setting roundEnded also make a timer task that is still
        // scheduled cancel itself on its next tick.
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Binds the twelve ball views in layout order, hooks up click handling and looks up the
     * progress bar, wrong-answer image and tap-to-continue text used by later rounds.
     */
    private void bindViews() {
        ball1 = (Level101Layout) rootView.findViewById(R.id.ball1);
        ball2 = (Level101Layout) rootView.findViewById(R.id.ball2);
        ball3 = (Level101Layout) rootView.findViewById(R.id.ball3);
        ball4 = (Level101Layout) rootView.findViewById(R.id.ball4);
        ball5 = (Level101Layout) rootView.findViewById(R.id.ball5);
        ball6 = (Level101Layout) rootView.findViewById(R.id.ball6);
        ball7 = (Level101Layout) rootView.findViewById(R.id.ball7);
        ball8 = (Level101Layout) rootView.findViewById(R.id.ball8);
        ball9 = (Level101Layout) rootView.findViewById(R.id.ball9);
        ball10 = (Level101Layout) rootView.findViewById(R.id.ball10);
        ball11 = (Level101Layout) rootView.findViewById(R.id.ball11);
        ball12 = (Level101Layout) rootView.findViewById(R.id.ball12);

        ballList = new ArrayList<>();
        ballList.add(ball1);
        ballList.add(ball2);
        ballList.add(ball3);
        ballList.add(ball4);
        ballList.add(ball5);
        ballList.add(ball6);
        ballList.add(ball7);
        ballList.add(ball8);
        ballList.add(ball9);
        ballList.add(ball10);
        ballList.add(ball11);
        ballList.add(ball12);

        int totalHeight = AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);
        int elementHeight = totalHeight / 17;

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        // Every direct child of linearLayout1 gets this fragment as its click listener; onClick
        // then filters out the background layout and any view that is not a ball.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);
            view.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

    }

    private void setupRound() {
        // Clears the previous round's red and green markers and any running view animation before
        // the new round is described.
        resetBalls();
        // The only place currentRound advances; restartRound relies on this by decrementing or
        // zeroing it first.
        currentRound++;
        timeUp = false;
        readyForNext = false;
        roundEnded = false;
        // Keeps taps ignored until startProgressTimer runs for this round.
        timerRunning = false;
        // Odd rounds show rule 1 and even rounds rule 2; in rule-1 rounds the correct ball set in
        // startAnimatingBalls holds the highest percentage, in rule-2 rounds the lowest.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level101_rule_1);
            maxTime = durationRound1;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_2);
            maxTime = durationRound2;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_1);
            maxTime = durationRound3;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_2);
            maxTime = durationRound4;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_1);
            maxTime = durationRound5;
        }
        tapToContinueTextView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    private void showFailedScreen() {
        try {
            // Returns at once when the fragment is not added, since getString and the callback
            // need a host.
            if (!isAdded()) {
                return;
            }
            // A timeout sets timeUp before calling showWrongAnswer, so the time-up text is chosen
            // here; resetting it keeps a later wrong tap from reusing that text.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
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

    private void startProgressTimer(int gameTime) {
        timerRunning = true;
        // Captured so a timeout posted to the UI thread is dropped if the round has changed by the
        // time it runs.
        final int round = currentRound;
        // Counting starts from gameTime, and the task's first run comes at once with zero delay,
        // so the bar shows gameTime + 1 after the first tick.
        elapsedTicks = gameTime;
        progressBar.setMax(maxTime);

        //This is the timer that controls the progress bar
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // The task runs on the Timer's own thread and stops itself once the round ends or
                // the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // Example: with maxTime 10 and gameTime 0, the tenth run raises elapsedTicks to 10
                // and triggers the timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }
                    // Leaves the bar at zero on a scale of 1 once the limit is reached.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }

                    // UI changes must run on the main thread; the checks inside drop the timeout
                    // if a tap ended or replaced the round in the meantime.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!roundEnded && round == currentRound) {
                                timeUp = true;
                                showWrongAnswer();
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);

    }

    public void resetBalls() {
        for (Level101Layout levelLayout : ballList) {
            // The transparent background removes the green or red marker set by showWrongAnswer
            // and onClick.
            levelLayout.setBackgroundColor(Color.TRANSPARENT);
            levelLayout.clearAnimation();
        }
    }

    private void startAnimatingBalls() {

        try {
            List<Level101Layout> origList = new ArrayList<>();

            origList.add(ball1);
            origList.add(ball2);
            origList.add(ball3);
            origList.add(ball4);
            origList.add(ball5);
            origList.add(ball6);
            origList.add(ball7);
            origList.add(ball8);
            origList.add(ball9);
            origList.add(ball10);
            origList.add(ball11);
            origList.add(ball12);

            // Shuffling first means the fixed index-to-percentage table below lands on different
            // views each round, so the correct view changes from play to play.
            Collections.shuffle(ballList);

            if (!isAdded()) {
                return;
            }

            // Each round's correct ball holds the extreme value: index 11 the highest in rounds 1,
            // 3 and 5, index 0 the lowest in rounds 2 and 4. Other values may repeat, as 0.6 does
            // three times in round 1.
            if (currentRound == 1) {
                ballList.get(0).setPercentage(0.4f);
                ballList.get(1).setPercentage(0.43f);
                ballList.get(2).setPercentage(0.46f);
                ballList.get(3).setPercentage(0.49f);
                ballList.get(4).setPercentage(0.52f);
                ballList.get(5).setPercentage(0.55f);
                ballList.get(6).setPercentage(0.58f);
                ballList.get(7).setPercentage(0.6f);
                ballList.get(8).setPercentage(0.6f);
                ballList.get(9).setPercentage(0.6f);
                ballList.get(10).setPercentage(0.62f);
                ballList.get(11).setPercentage(0.73f);
                correctBall = ballList.get(11);
            } else if (currentRound == 2) {
                ballList.get(0).setPercentage(0.3f);
                ballList.get(1).setPercentage(0.35f);
                ballList.get(2).setPercentage(0.38f);
                ballList.get(3).setPercentage(0.40f);
                ballList.get(4).setPercentage(0.41f);
                ballList.get(5).setPercentage(0.42f);
                ballList.get(6).setPercentage(0.43f);
                ballList.get(7).setPercentage(0.44f);
                ballList.get(8).setPercentage(0.45f);
                ballList.get(9).setPercentage(0.46f);
                ballList.get(10).setPercentage(0.47f);
                ballList.get(11).setPercentage(0.47f);
                correctBall = ballList.get(0);
            } else if (currentRound == 3) {
                ballList.get(0).setPercentage(0.7f);
                ballList.get(1).setPercentage(0.71f);
                ballList.get(2).setPercentage(0.72f);
                ballList.get(3).setPercentage(0.73f);
                ballList.get(4).setPercentage(0.74f);
                ballList.get(5).setPercentage(0.75f);
                ballList.get(6).setPercentage(0.76f);
                ballList.get(7).setPercentage(0.77f);
                ballList.get(8).setPercentage(0.78f);
                ballList.get(9).setPercentage(0.79f);
                ballList.get(10).setPercentage(0.80f);
                ballList.get(11).setPercentage(0.86f);
                correctBall = ballList.get(11);
            } else if (currentRound == 4) {
                ballList.get(0).setPercentage(0.11f);
                ballList.get(1).setPercentage(0.125f);
                ballList.get(2).setPercentage(0.13f);
                ballList.get(3).setPercentage(0.13f);
                ballList.get(4).setPercentage(0.14f);
                ballList.get(5).setPercentage(0.15f);
                ballList.get(6).setPercentage(0.15f);
                ballList.get(7).setPercentage(0.15f);
                ballList.get(8).setPercentage(0.14f);
                ballList.get(9).setPercentage(0.14f);
                ballList.get(10).setPercentage(0.13f);
                ballList.get(11).setPercentage(0.125f);
                correctBall = ballList.get(0);
            } else {
                ballList.get(0).setPercentage(0.74f);
                ballList.get(1).setPercentage(0.71f);
                ballList.get(2).setPercentage(0.72f);
                ballList.get(3).setPercentage(0.73f);
                ballList.get(4).setPercentage(0.74f);
                ballList.get(5).setPercentage(0.75f);
                ballList.get(6).setPercentage(0.76f);
                ballList.get(7).setPercentage(0.77f);
                ballList.get(8).setPercentage(0.82f);
                ballList.get(9).setPercentage(0.88f);
                ballList.get(10).setPercentage(0.86f);
                ballList.get(11).setPercentage(0.90f);
                correctBall = ballList.get(11);
            }

            // invalidate and postInvalidate both request a redraw so each view shows its new
            // percentage.
            for (int i = 0; i < ballList.size(); i++) {
                Level101Layout layout = ballList.get(i);
                layout.setVisibility(View.VISIBLE);
                layout.invalidate();
                layout.postInvalidate();
            }

            // The timer starts from zero ticks only after all percentages are set and the views
            // are shown.
            startProgressTimer(0);

        } catch (Throwable e) {
            Logger.logException(e, "Level101Fragment startAnimatingBalls");
        }
    }

    /*
    * Handles taps on the balls: the correct ball ends the round, any other shows the wrong answer
    */
    @Override
    public void onClick(View v) {
        // After the round ends, the first tap once the wrong-answer bounce has finished opens the
        // failed screen; other taps are ignored.
        if (roundEnded) {
            if (readyForNext) {
                readyForNext = false;
                showFailedScreen();
            }
        } else {
            if (timerRunning) {
                //Ignore click on shadow layout
                if (v.getId() != R.id.background_layout && v instanceof Level101Layout) {
                    Level101Layout levelLayout = (Level101Layout) v;
                    if (timer != null) {
                        // Stopping the timer and setting roundEnded before judging the tap keep a
                        // pending timeout from also ending this round.
                        timer.cancel();
                    }
                    roundEnded = true;
                    // Views are matched by id, so every ball needs a distinct id in the layout.
                    if (correctBall != null && levelLayout.getId() == correctBall.getId()) {
                        // The score is the ticks used so far; fewer ticks rate better in
                        // calculateStars.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            return;
                        }

                        // Starting the next round resets roundEnded and timerRunning and shows the
                        // next rule message.
                        startRound();
                    } else {
                        Logger.logTrace("onClick1");
                        levelLayout.setBackgroundColor(ColorUtils.redBg);
                        showWrongAnswer();
                    }
                }
            }
        }
    }

    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            // Hiding the bar and clearing timerRunning stop further taps from being judged while
            // the correct ball is shown in green.
            progressBar.setVisibility(View.INVISIBLE);
            timerRunning = false;
            roundEnded = true;
            correctBall.setBackgroundColor(ColorUtils.greenBg);
            Animation animation = AnimationFactory.createWrongAnimation();
            animation.setStartOffset(1000);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (readyForNext) {
                        animateTapToContinue();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            wrongView.setVisibility(View.VISIBLE);
            wrongView.bringToFront();

            // readyForNext becomes true only when the bounce ends and the activity still exists;
            // only then can a tap in onClick move on to the failed screen.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            readyForNext = false;
                            return;
                        }
                        readyForNext = true;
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
     * Plays the tap-to-continue animation on its text view after a 1200 ms offset and clears that
     * text when it ends; it does nothing without an activity.
     */
    protected void animateTapToContinue() {
        Activity activity1 = getActivity();

        if (activity1 != null) {
            try {
                Animation animation = AnimationFactory.createTapToContinueAnimation();
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            Activity activity = getActivity();
                            // The fragment may have been detached while the animation ran, so the
                            // text is touched only while an activity exists.
                            if (activity == null) {
                                return;
                            }
                            tapToContinueTextView.setText("");

                        } catch (Throwable e) {
                            Logger.logException(e, "viewTapToContinue.setText extAnim onAnimationEnd");
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                animation.setStartOffset(1200);
                tapToContinueTextView.startAnimation(animation);
            } catch (Throwable e) {
                Logger.logException(e, "AnimateTapToContinue in Level1Fragment");
            }
        }
    }
}
