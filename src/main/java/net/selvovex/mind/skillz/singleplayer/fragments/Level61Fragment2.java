/*
 * Runs a five-round level in which eight balls grow in one by one, then slide endlessly across the
 * screen, and the player must tap the one ball marked correct before the round's tick limit.
 * startRound prepares state and asks the callback to show the round message. nextRound reveals the
 * balls through BallRevealRunnable and BallMoveListener, and the last reveal calls
 * startRoundTimer, whose Timer thread counts elapsedTicks. A tap or a timeout ends the round, and
 * the flags roundEnded, timerRunning and waitingForTap decide what a tap means. The ticks taken on
 * each correct tap are the round scores, and fewer total ticks earn more stars.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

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

public class Level61Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are in timer ticks, not milliseconds: with a tickInterval of 100 ms, round 1
     * allows 14000/100 = 140 ticks. The same values also scale passRoundWithMaximum and
     * calculateStars.
     */
    private final int round1Duration = 14000/tickInterval;
    private final int round2Duration = 15000/tickInterval;
    private final int round3Duration = 20000/tickInterval;
    private final int round4Duration = 22000/tickInterval;
    private final int round5Duration = 23000/tickInterval;

    /**
     * waitingForTap turns true only after the wrong-ball feedback has finished, so the next tap
     * opens the failed screen. timerRunning lets ball taps count. timeUp tells setFailedScreen
     * that the round ended by timeout rather than by a wrong tap.
     */
    private boolean waitingForTap;
    private boolean timerRunning;
    private boolean timeUp;

    private TextView tapToContinueTextView;

    private Timer roundTimer;

    private Level61Ball ball1;
    private Level61Ball ball2;
    private Level61Ball ball3;
    private Level61Ball ball4;
    private Level61Ball ball5;
    private Level61Ball ball6;
    private Level61Ball ball7;
    private Level61Ball ball8;

    /**
     * Set to the first ball after each shuffle; onClick compares taps to it by reference, and it
     * is coloured green when the round is lost.
     */
    private Level61Ball correctBall;

    /**
     * Shuffled in place every round, so its order is the position order. BallMoveListener reads
     * its size to spot the last layout index.
     */
    List<Level61Ball> balls;
    /**
     * Leg duration in milliseconds for each shuffled position; entry 0 goes to the correct ball.
     * setupRound refills it every round.
     */
    List<Long> flashDelays;

    /**
     * Builds an endless linear slide from the ball's start to screenWidth minus the ball size to
     * the right, reversing at each end. The duration is one leg, so a smaller flashDelays value
     * means a faster ball; a 1080 px screen and a 110 px ball give a 970 px leg.
     */
    TranslateAnimation createSlideRightAnimation(long duration){
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, AppPreferences.getScreenWidth()- ball1.getCurrentSize(),
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(duration);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        return translateAnimation;
    }

    /**
     * Mirrors createSlideRightAnimation with the same distance to the left, and is used for odd
     * layout indices.
     */
    TranslateAnimation createSlideLeftAnimation(long duration){
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, -(AppPreferences.getScreenWidth()- ball1.getCurrentSize()),
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(duration);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        return translateAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView survives view recreation, so scores, level settings and views are set up once;
        // the progress bar reset and argument handling below run on every call.
        if(rootView == null){
            initScores();
            levelNumber = 61;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level61,
                    container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void initViews(){
        ball1 = (Level61Ball) rootView.findViewById(R.id.ball1);
        ball2 = (Level61Ball) rootView.findViewById(R.id.ball2);
        ball3 = (Level61Ball) rootView.findViewById(R.id.ball3);
        ball4 = (Level61Ball) rootView.findViewById(R.id.ball4);
        ball5 = (Level61Ball) rootView.findViewById(R.id.ball5);
        ball6 = (Level61Ball) rootView.findViewById(R.id.ball6);
        ball7 = (Level61Ball) rootView.findViewById(R.id.ball7);
        ball8 = (Level61Ball) rootView.findViewById(R.id.ball8);

        balls = new ArrayList<>();
        balls.add(ball1);
        balls.add(ball2);
        balls.add(ball3);
        balls.add(ball4);
        balls.add(ball5);
        balls.add(ball6);
        balls.add(ball7);
        balls.add(ball8);

        // Ball size is one seventeenth of the screen height left after the progress bar, e.g.
        // (1920 - 40) / 17 = 110 px.
        int ballHeight = (AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.progress_bar_height))/ 17;

        for(Level61Ball ball : balls){
            ball.setCurrentSize(ballHeight);
        }

        // Clicks are caught on the layout's direct children rather than on the balls; onClick
        // looks inside the clicked child for a Level61Ball.
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        for(int i=0; i<linearLayout.getChildCount(); i++){
            linearLayout.getChildAt(i).setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        random = new Random();

        flashDelays = new ArrayList<>(9);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Advances currentRound and resets the round flags and flashDelays, so a retry must lower
     * currentRound before calling, as restartRound does. Balls are hidden and their slides cleared
     * first, so nothing from the last round keeps moving.
     */
    private void setupRound(){
        hideBalls();
        currentRound++;
        waitingForTap = false;
        timeUp = false;
        roundEnded = false;

        flashDelays.clear();
        timerRunning = false;

        if(currentRound == 1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round1Duration;
            // Entry 0, the correct ball's duration, is the shortest in rounds 1, 3 and 5, making
            // the target the fastest ball. In rounds 2 and 4 it is the longest, making the target
            // the slowest.
            flashDelays.add(2500L);flashDelays.add(6000L);flashDelays.add(8000L);flashDelays.add(4250L);flashDelays.add(5250L);flashDelays.add(6200L);flashDelays.add(9000L);flashDelays.add(6400L);flashDelays.add(4550L);
        }else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_2);
            maxTime = round2Duration;
            flashDelays.add(4400L);flashDelays.add(2000L);flashDelays.add(2400L);flashDelays.add(2600L);flashDelays.add(2850L);flashDelays.add(3050L);flashDelays.add(4100L);flashDelays.add(4000L);
        }else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round3Duration;
            flashDelays.add(2500L);flashDelays.add(3000L);flashDelays.add(3100L);flashDelays.add(3050L);flashDelays.add(2700L);flashDelays.add(3090L);flashDelays.add(2900L);flashDelays.add(2950L);
        }else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_2);
            maxTime = round4Duration;
            flashDelays.add(2500L);flashDelays.add(2200L);flashDelays.add(2150L);flashDelays.add(2060L);flashDelays.add(1970L);flashDelays.add(2180L);flashDelays.add(2105L);flashDelays.add(2100L);
        }else{
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level61_rule_1);
            maxTime = round5Duration;
            flashDelays.add(800L);flashDelays.add(1000L);flashDelays.add(1105L);flashDelays.add(1050L);flashDelays.add(1100L);flashDelays.add(1090L);flashDelays.add(1200L);flashDelays.add(1020L);
        }

        tapToContinueTextView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Runs on the tap after the wrong-ball feedback. It picks the timeout or the wrong-ball
     * message and clears timeUp once it has been used.
     */
    private void setFailedScreen(){
        try{

            if(!isAdded())
                return;

            if(timeUp){
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            }
            else{
                ruleText = getString(R.string.level61_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        }catch(Throwable e){
            Logger.logException(e,"Level61Fragment setFailedScreen");
        }
    }

    /**
     * Starts the ball reveal for the round that setupRound prepared.
     */
    @Override
    public void nextRound(){
        animateBallsIn();
    }

    private void animateBallsIn(){
        try{
            // Keeps the layout order so that each ball's layout index can still be found after the
            // shuffle below.
            List<Level61Ball> originalOrder = new ArrayList<>();
            originalOrder.add(ball1);
            originalOrder.add(ball2);
            originalOrder.add(ball3);
            originalOrder.add(ball4);
            originalOrder.add(ball5);
            originalOrder.add(ball6);
            originalOrder.add(ball7);
            originalOrder.add(ball8);

            Collections.shuffle(balls);

            if(!isAdded())
                return;

            for(int i=0; i<balls.size(); i++){
                Level61Ball ball = balls.get(i);

                // The first ball after shuffling is the one to find
                if(i == 0) {
                    LinearLayout ballParent = (LinearLayout) ball.getParent();
                    int id = ballParent.getId();
                    correctBall = ball;
                }
                // Every ball is reset to black, undoing the green and orange marks left by the
                // previous round's feedback.
                ball.setImageResource(R.drawable.ic_ball_black);

                int index = originalOrder.indexOf(ball);

                // Reveal time depends on layout index, not shuffled position: index*200 ms plus 0
                // to 99 ms at random. Ball4 (index 3) appears between 600 and 699 ms, and index 7
                // (1400 ms or later) always comes after index 6 (1299 ms at most).
                UiHandler.postDelayed(new BallRevealRunnable(this, ball, index, i), index*200 + random.nextInt(100));
            }
        }catch(Throwable e){
            Logger.logException(e, "Level61Fragment startAnimatingBalls");
        }
    }

    /**
     * Ticks on a java.util.Timer thread once per tickInterval, starting at once, raising
     * elapsedTicks and the progress bar until maxTime. startTime sets the tick to resume from;
     * BallMoveListener passes 0.
     */
    void startRoundTimer(final int startTime) {
        timerRunning = true;
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        // Captures the round so that a timeout queued for an old round is dropped if a new round
        // has started.
        final int timerRound = currentRound;
        // Cancelling first keeps a single timer counting elapsedTicks.
        if(roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set by every tap result, by the feedback and by release, so the
                // task stops itself on the next tick.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if(elapsedTicks >= maxTime){
                    cancel();
                    if (roundEnded)
                        return;
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    // getActivity is null once the fragment is detached, leaving no UI thread to
                    // report the timeout on.
                    Activity activity = getActivity();
                    if(activity == null) {
                        cancel();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-checked on the UI thread, because a tap may have ended the round,
                            // or a new round may have started, after the tick queued this.
                            if(roundEnded || currentRound != timerRound)
                                return;

                            // Marks the loss as a timeout before the shared wrong-ball path runs,
                            // so setFailedScreen shows the time-is-up text.
                            timeUp = true;
                            showWrongBallFeedback();
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Shows the tap-to-continue text, runs the factory animation on it after a 1200 ms offset and
     * blanks the text when the animation ends. The getActivity checks guard against a detached
     * fragment.
     */
    private void animateTapToContinueText() {
        if (getActivity() != null) {
            try {
                tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                Animation anim = AnimationFactory.createTapToContinueAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {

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
                                tapToContinueTextView.setText("");
                            }
                        } catch (Throwable e) {
                            Logger.logException(e, "viewTapToContinue.setText extAnim onAnimationEnd");
                        }
                    }
                });
                anim.setStartOffset(1200);
                tapToContinueTextView.startAnimation(anim);
            } catch (Throwable e) {
                Logger.logException(e, "AnimateTapToContinue in Level1Fragment");
            }
        }
    }

    /**
     * Shared loss path for a wrong tap and for a timeout: it stops the round, shows the correct
     * ball in green and bounces in wrongView. waitingForTap turns true only when the bounce ends,
     * so taps during the bounce are ignored.
     */
    private void showWrongBallFeedback(){
        try {

            if(!isAdded())
                return;

            progressBar.setVisibility(View.INVISIBLE);
            timerRunning = false;

            // From here on, onClick treats taps as continue taps and the timer task cancels
            // itself.
            roundEnded = true;

            correctBall.setImageResource(R.drawable.ic_ball_green);
            Animation anim = AnimationFactory.createTapToContinueAnimation();
            anim.setStartOffset(1000);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(waitingForTap){
                        animateTapToContinueText();
                    }
                }
            });
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {

                        if (!isAdded())
                            return;

                        // The tap prompt is posted before waitingForTap is set, and the flag stays
                        // false if the activity has gone, so no failed screen is shown for a
                        // detached fragment.
                        postTapToContinue(0);

                        if(getActivity() == null){
                            waitingForTap = false;
                            return;
                        }
                        waitingForTap = true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * clearAnimation stops the endless slides; BallRevealRunnable makes each ball visible again.
     */
    public void hideBalls(){
        for(Level61Ball ball : balls) {
            ball.setVisibility(View.INVISIBLE);
            ball.clearAnimation();
        }
    }

    /**
     * Pausing is not allowed in this level, so a pause is reported as a failure.
     */
    @Override
    public void onPauseBlocked(){
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Lower total ticks earn more stars. With tickInterval 100, averageMaxTime, the sum of the
     * five limits, is 140+150+200+220+230 = 940. Under 535.8 earns 5 stars, under 648.6 four,
     * under 723.8 three and under 836.6 two; anything else earns one. Scores for rounds 1 to 5
     * must be in roundScores.
     */
    @Override
    public void calculateStars(){
        int averageMaxTime = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        int userAchievedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if(userAchievedScore < 0.57 * averageMaxTime)
            starCount = 5;
        else if(userAchievedScore < 0.69 * averageMaxTime)
            starCount = 4;
        else if(userAchievedScore < 0.77 * averageMaxTime)
            starCount = 3;
        else if(userAchievedScore < .89 * averageMaxTime)
            starCount = 2;

    }

    /**
     * tryAgain lowers currentRound so that setupRound's increment replays the same round;
     * otherwise currentRound resets to 0 and play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain){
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
     * setupRound must run first, because it fills in the texts and the maxTime that showMessage
     * and the later timer use.
     */
    @Override
    public void startRound(){
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Stores 56% of the round's limit as its score, just under the 0.57 five-star fraction. With
     * tickInterval 100 the five scores are 78, 84, 112, 123 and 128, which total 525, below 535.8,
     * so calculateStars gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores == null)
                return;
            if(currentRound == 1)
                roundScores.put(currentRound, (int) (round1Duration *0.56));
            else if(currentRound == 2)
                roundScores.put(currentRound, (int) (round2Duration *0.56));
            else if(currentRound == 3)
                roundScores.put(currentRound, (int) (round3Duration *0.56));
            else if(currentRound == 4)
                roundScores.put(currentRound, (int) (round4Duration *0.56));
            else
                roundScores.put(currentRound, (int) (round5Duration *0.56));
        }catch(Throwable e){
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ee) {
                Logger.logException(ee, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any timer task that is still queued stop itself on its next
        // tick.
        roundEnded = true;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
                roundTimer = null;
            }
        }catch (Throwable t){

        }
    }

    @Override
    public void onLevelStop(){
        super.onLevelStop();
        // Drops reveals that have not yet run; any ball listener that has already fired checks
        // isStopped before it starts a slide.
        UiHandler.cancelAll();
        hideBalls();
        if(roundTimer != null)
            roundTimer.cancel();
    }

    /**
     * Both onAttach overloads take the callback from the host only when none is set yet.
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
     * A tap means one of three things: after the wrong-ball feedback it opens the failed screen;
     * while the timer runs it picks a ball; otherwise, during the reveal, the bounce or on the
     * background, it is ignored.
     */
    @Override
    public void onClick(View view){
        if(roundEnded){
            if(waitingForTap){
                waitingForTap = false;
                setFailedScreen();
            }
        }
        else{
            if(timerRunning && view.getId() != R.id.background_layout){

                AppCompatImageView clickedView = null;

                // The clicked view is a row of linearLayout1 whose first child is the ball, so a
                // tap anywhere in the row picks that ball. A row without a ball leaves the round
                // running.
                if(view instanceof ViewGroup){
                    Logger.logTrace("onClick2");
                    ViewGroup linearLayout = (ViewGroup) view;
                    if(linearLayout.getChildAt(0) instanceof Level61Ball) {
                        Logger.logTrace("onClick3");
                        clickedView = (Level61Ball) linearLayout.getChildAt(0);
                    }
                }

                if(clickedView == null)
                    return;

                // The timer stops before the result is handled, so elapsedTicks holds the tick
                // count at the moment of the tap.
                if(roundTimer != null)
                    roundTimer.cancel();
                roundEnded = true;

                if(clickedView == correctBall){
                    // The score is the ticks taken, so quicker taps give lower scores and more
                    // stars.
                    roundScores.put(currentRound, elapsedTicks);

                    if(currentRound == totalRounds){
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    }
                    else{
                        // Goes straight to the next round, since setupRound increments
                        // currentRound.
                        startRound();
                    }
                }
                else{
                    Logger.logTrace("onClick1");
                    // The wrong pick turns orange while showWrongBallFeedback turns the correct
                    // ball green.
                    clickedView.setImageResource(R.drawable.ic_ball_orange);
                    showWrongBallFeedback();
                }
            }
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
