/*
 * Runs a five-round timed level in which ten ball views are shuffled and each given a percentage,
 * and the player must tap the ball marked correct before a tick timer reaches that round's limit.
 * startRound sets the texts and limit and asks the callback to show a message. nextRound assigns
 * the percentages and starts the timer. onClick scores a correct tap by ticks taken and then moves
 * on or finishes with stars; a wrong tap or a timeout shows the wrong-answer screen. The flags
 * roundEnded, roundRunning, canProceed and timeUp are shared by the click handler, the timer
 * thread and the animation callbacks, and they decide which of these may act.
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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level150Fragment extends BaseLevelFragment implements View.OnClickListener{

    private Level150Layout ball1;
    private Level150Layout ball2;
    private Level150Layout ball3;
    private Level150Layout ball4;
    private Level150Layout ball5;
    private Level150Layout ball6;
    private Level150Layout ball7;
    private Level150Layout ball8;
    private Level150Layout ball9;
    private Level150Layout ball10;
    /**
     * Whichever ball animateBalls marked as the answer this round; onClick compares ids against it
     * and showWrongAnswer paints it green.
     */
    private Level150Layout correctBall;

    private TextView tapToContinueTextView;
    private Timer timer;

    /**
     * True only while the timer counts for a round, so ball taps during the intro message are
     * ignored by onClick.
     */
    private boolean roundRunning;

    /**
     * Limits are in ticks, not milliseconds: with a 100 ms tick, 14000 gives 140 ticks, and
     * integer division drops any remainder.
     */
    private final int round1Duration = 14000 / tickInterval;
    private final int round2Duration = 15000 / tickInterval;
    private final int round3Duration = 20000 / tickInterval;
    private final int round4Duration = 22000 / tickInterval;
    private final int round5Duration = 22000 / tickInterval;

    /**
     * Set when the timer runs out, so showFailedScreen picks the time-up text instead of the
     * wrong-choice text.
     */
    private boolean timeUp;
    /**
     * Becomes true only after the wrong-answer bounce ends; onClick clears it before opening the
     * failed screen, so repeated taps open it once.
     */
    private boolean canProceed;

    public Level150Fragment(){
        super();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed here, so a pause is reported as a failure of the current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // This sums ticks. The five limits add up to 93000 ms worth of ticks, so
        // five stars need a total below 57% of that, about 53 s.
        int maxTotalTicks = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;

        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        // Default when none of the thresholds below is met.
        starCount = 1;

        // With a 100 ms tick the limits total 930 ticks, so totals under 530.1 give five stars,
        // under 641.7 four, under 716.1 three, under 827.7 two, and anything higher one.
        if(totalTicks < maxTotalTicks * 0.57){
            starCount = 5;
        }
        else if(totalTicks < maxTotalTicks * 0.69){
            starCount = 4;
        }
        else if(totalTicks < maxTotalTicks * 0.77){
            starCount = 3;
        }
        else if(totalTicks < maxTotalTicks * 0.89){
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareRound increments currentRound, so stepping back one replays the same round,
            // and resetting to 0 starts again at round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            // Cleared before startRound so taps and the timer are live again for the replayed
            // round.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void startRound() {
        prepareRound();
        // Only the texts and limit are set at this point; the balls get their values and the timer
        // starts in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        animateBalls();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Each round is credited with 56% of its limit, just under the 57% five-star cutoff;
            // with 100 ms ticks that stores 78, 84, 112, 123 and 123, and the sum of 520 stays
            // below 530.1.
            if(roundScores != null){
                if(currentRound == 1){
                    roundScores.put(currentRound, (int)(round1Duration*0.56));
                }
                else if(currentRound == 2){
                    roundScores.put(currentRound, (int)(round2Duration*0.56));
                }
                else if(currentRound == 3){
                    roundScores.put(currentRound, (int)(round3Duration*0.56));
                }
                else if(currentRound == 4){
                    roundScores.put(currentRound, (int)(round4Duration*0.56));
                }
                else{
                    roundScores.put(currentRound, (int)(round5Duration*0.56));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level101Fragment");
            } catch (Throwable innerT) {
                Logger.logException(innerT, "Exception in passRoundWithMaximum in Level101Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended makes a running timer task cancel itself on its next tick, in
        // addition to the explicit cancel below.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable t) {
        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Set only when no callback is held yet, so one already assigned is kept; the Activity
        // overload at the end follows the same rule.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onClick(View v) {
        // Once a round has ended, a tap anywhere counts only after the wrong-answer animation has
        // set canProceed, and it then opens the failed screen.
        if (roundEnded) {
            if (canProceed) {
                canProceed = false;
                showFailedScreen();
            }
        } else if (roundRunning && v.getId()!= R.id.background_layout && v instanceof Level150Layout) {
            Level150Layout clickedBall = (Level150Layout) v;

            // Stopping the timer first keeps a tick from firing a timeout between the tap and the
            // result.
            if(timer != null){
                timer.cancel();
            }
            roundEnded = true;

            // Ids are compared because correctBall is one of the same ten views; the null check
            // covers a tap before animateBalls set it.
            if (correctBall != null && clickedBall.getId() == correctBall.getId()) {
                // The score is the number of ticks taken, so a lower value means a faster answer,
                // which calculateStars rewards.
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Not the last round, so the next round's message is shown straight away.
                    startRound();
                }
            }
            else{
                Logger.logTrace("onClick1");
                clickedBall.setBackgroundColor(ColorUtils.redBg);
                showWrongAnswer();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so scores, level settings and view binding happen only on
        // first creation, while the progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 150;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level150, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    // Advances the progress bar once per tick; when time runs out the round counts as a wrong answer.
    private void startProgressTimer(int startTicks) {
        roundRunning = true;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        final int round = currentRound;
        timer = new Timer();
        // The task runs on the Timer's own thread, starting at once and repeating every
        // tickInterval ms; the captured round lets the UI-thread callback ignore a timeout that
        // belongs to an earlier round.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tap or onRelease sets roundEnded, and isStopped covers a stopped level; in
                // either case the task stops itself.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Example: with maxTime 140, the 140th tick ends the round as a timeout.
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Setting the max to 1 and then the progress to 1 and back to 0 leaves the
                        // bar empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // Without an activity there is no UI thread to post to, so the timeout is
                        // dropped.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because a tap may have ended
                                    // this round or a new round may have started after the tick
                                    // posted this.
                                    if (!roundEnded && round == currentRound) {
                                        timeUp = true;
                                        showWrongAnswer();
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
        android.app.Activity activity = getActivity();
        if (activity != null) {
            try {
                Animation extAnim = AnimationFactory.createTapToContinueAnimation();
                extAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            if (getActivity() != null) {
                                // Clears the prompt once its animation finishes, unless the
                                // fragment has lost its activity.
                                tapToContinueTextView.setText("");
                            }
                        } catch (Throwable t) {
                            Logger.logException(t, "viewTapToContinue.setText extAnim onAnimationEnd");
                        }
                    }
                });

                // The prompt animation begins after a 1200 ms offset.
                extAnim.setStartOffset(1200);
                tapToContinueTextView.startAnimation(extAnim);
            } catch (Throwable t) {
                Logger.logException(t, "AnimateTapToContinue in Level1Fragment");
            }
        }
    }

    private void showWrongAnswer() {
        try {
            // Nothing is shown once the fragment is detached, because the steps below need it
            // attached.
            if (!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);
            // Setting both flags stops onClick from judging ball taps and makes the timer task
            // cancel itself.
            roundRunning = false;
            roundEnded = true;

            // Marks the right ball so the player can see it after a wrong tap or a timeout.
            correctBall.setBackgroundColor(ColorUtils.greenBg);
            Animation extAnim = AnimationFactory.createWrongAnimation();
            extAnim.setStartOffset(1000);
            extAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (canProceed) playTapToContinueAnimation();
                }
            });

            wrongView.setVisibility(View.VISIBLE);
            wrongView.bringToFront();

            // When the bounce ends, the tap-to-continue prompt is posted and canProceed is set,
            // which lets onClick open the failed screen; with no activity it stays false.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0);
                        if (getActivity() == null) {
                            canProceed = false;
                            return;
                        }
                        canProceed = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level101Fragment");
        }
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
        ball10 = rootView.findViewById(R.id.ball10);

        // Holds the same ten views; animateBalls shuffles this list in place while the ballN
        // fields keep their fixed order.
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
        balls.add(ball10);


        int emptySpace = AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);

        int pixelSize = emptySpace / 17;

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout1);

        // Every child of the row gets this fragment as its listener, whether or not it is a ball.
        for(int i = 0; i < linearLayout.getChildCount(); ++i){
            View nextChild = linearLayout.getChildAt(i);
            nextChild.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        random = new Random();
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    private void prepareRound() {
        // Clears the red and green marks and any animation left by the previous round.
        resetBallBackgrounds();
        // Incremented here, which is why restartRound steps back by one to replay a round.
        ++currentRound;
        timeUp = false;
        canProceed = false;
        roundEnded = false;
        roundRunning = false;

        // Odd rounds use rule 1 and even rounds rule 2, and the limits grow from 14000 to 22000 ms
        // worth of ticks.
        if(currentRound == 1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level101_rule_1);
            maxTime = round1Duration;
        }
        else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_2);
            maxTime = round2Duration;
        }
        else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_1);
            maxTime = round3Duration;
        }
        else if(currentRound == 4){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_2);
            maxTime = round4Duration;
        }
        else{
            // Round 5 and any higher number fall through to these settings.
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level101_rule_1);
            maxTime = round5Duration;
        }
        tapToContinueTextView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            // timeUp is consumed here so a later wrong tap does not reuse the time-up text.
            if(timeUp){
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            }
            else{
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
     * Its order changes every round, so indexes into it do not match the ballN numbering.
     */
    private List<Level150Layout> balls;

    private void animateBalls(){

        try{
            List<Level150Layout> shuffledElements = new ArrayList<>();
            shuffledElements.add(ball1);
            shuffledElements.add(ball2);
            shuffledElements.add(ball3);
            shuffledElements.add(ball4);
            shuffledElements.add(ball5);
            shuffledElements.add(ball6);
            shuffledElements.add(ball7);
            shuffledElements.add(ball8);
            shuffledElements.add(ball9);
            shuffledElements.add(ball10);
            // Shuffling in place makes indexes 0 to 9 below point at different views each round,
            // so the answer lands in a random position.
            Collections.shuffle(balls);
            if(!isAdded()) return;

            // In rounds 1, 3 and 5 the answer is the ball given the highest value (0.73, 0.86,
            // 0.90); in rounds 2 and 4 it is the one given the lowest (0.3, 0.110), matching the
            // alternating rule text.
            if(currentRound == 1){
                balls.get(0).setPercentage(0.4f);
                balls.get(1).setPercentage(0.43f);
                balls.get(2).setPercentage(0.46f);
                balls.get(3).setPercentage(0.49f);
                balls.get(4).setPercentage(0.52f);
                balls.get(5).setPercentage(0.55f);
                balls.get(6).setPercentage(0.58f);
                balls.get(7).setPercentage(0.60f);
                balls.get(8).setPercentage(0.60f);
                balls.get(9).setPercentage(0.73f);

                correctBall = balls.get(9);
            }
            else if(currentRound == 2){
                balls.get(0).setPercentage(0.3f);
                balls.get(1).setPercentage(0.37f);
                balls.get(2).setPercentage(0.34f);
                balls.get(3).setPercentage(0.35f);
                balls.get(4).setPercentage(0.41f);
                balls.get(5).setPercentage(0.42f);
                balls.get(6).setPercentage(0.43f);
                balls.get(7).setPercentage(0.44f);
                balls.get(8).setPercentage(0.45f);
                balls.get(9).setPercentage(0.46f);

                correctBall = balls.get(0);
            }
            else if(currentRound == 3){
                balls.get(0).setPercentage(0.81f);
                balls.get(1).setPercentage(0.8f);
                balls.get(2).setPercentage(0.82f);
                balls.get(3).setPercentage(0.83f);
                balls.get(4).setPercentage(0.84f);
                balls.get(5).setPercentage(0.75f);
                balls.get(6).setPercentage(0.76f);
                balls.get(7).setPercentage(0.77f);
                balls.get(8).setPercentage(0.78f);
                balls.get(9).setPercentage(0.86f);

                correctBall = balls.get(9);
            }else if(currentRound == 4){
                balls.get(0).setPercentage(0.110f);
                balls.get(1).setPercentage(0.125f);
                balls.get(2).setPercentage(0.13f);
                balls.get(3).setPercentage(0.13f);
                balls.get(4).setPercentage(0.14f);
                balls.get(5).setPercentage(0.15f);
                balls.get(6).setPercentage(0.15f);
                balls.get(7).setPercentage(0.15f);
                balls.get(8).setPercentage(0.14f);
                balls.get(9).setPercentage(0.14f);

                correctBall = balls.get(0);
            }
            else{
                balls.get(0).setPercentage(0.74f);
                balls.get(1).setPercentage(0.71f);
                balls.get(2).setPercentage(0.72f);
                balls.get(3).setPercentage(0.73f);
                balls.get(4).setPercentage(0.74f);
                balls.get(5).setPercentage(0.85f);
                balls.get(6).setPercentage(0.86f);
                balls.get(7).setPercentage(0.87f);
                balls.get(8).setPercentage(0.88f);
                balls.get(9).setPercentage(0.90f);

                correctBall = balls.get(9);
            }

            Level150Layout ball;

            // All ten balls are made visible and redrawn after their values change.
            for(int i = 0; i < balls.size(); ++i){
                ball = balls.get(i);
                ball.setVisibility(View.VISIBLE);

                ball.invalidate();

                ball.postInvalidate();
            }

            // The timer starts from zero only after the values and answer are set.
            startProgressTimer(0);


        } catch (Throwable t) {
            Logger.logException(t, "Level101Fragment startAnimatingBalls");
        }
    }

    public void resetBallBackgrounds() {
        // Requires balls from bindViews; removes the red or green colour and stops any running
        // animation on each ball.
        for(Level150Layout ball : balls){
            ball.setBackgroundColor(Color.TRANSPARENT);
            ball.clearAnimation();
        }
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Same rule as the Context overload: an existing callback is never replaced.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
