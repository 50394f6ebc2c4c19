/*
 * Runs a timed four-round game in which the player must tap the color button that matches the
 * shortest line in a LineRaceTextView, three times per round, before a Timer counts ticks up to
 * the round's limit. A correct tap re-lays the lines. A wrong tap or a timeout sets roundEnded,
 * slides the bottom bar out and shows a text naming the shortest line, and a later tap opens the
 * failed screen through the callback. Each round runs startRound, then setupRound, then
 * callback.showMessage, and nextRound starts the timer. The elapsed ticks of each finished round
 * go into roundScores, and calculateStars compares their sum with the summed round limits.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

public class Level143Fragment2 extends BaseLevelFragment
        implements View.OnClickListener{

    /**
     * Limits are in ticks, not milliseconds: the total milliseconds divided by tickInterval. With
     * a 100 ms tick, round 1 allows 420 ticks. Round 3's limit is also used for round 4 in
     * setupRound, calculateStars and passRoundWithMaximum.
     */
    private final int round1Time = 42000/ tickInterval;
    private final int round2Time = 47000/ tickInterval;
    private final int round3Time = 50000/ tickInterval;

    /**
     * Counts correct taps in the current round and is reset in setupRound. Reaching maxTaps ends
     * the round successfully.
     */
    private int tapCount = 0;
    private int maxTaps = 3;



    private LineRaceTextView gameView;


    private Timer timer;
    /**
     * timeUp chooses the "time is up" message in showFailedScreen. canShowFailed keeps onClick
     * from opening the failed screen until the bounce animation has ended.
     */
    private boolean timeUp;
    private boolean canShowFailed;

    private View bottomLayout;
    private View bottomFailed;

    private TextView failedTextView, tapToContinueTextView;

    /**
     * Moves the view one parent width to the left over 200 ms, speeding up as it goes. With no
     * fill-after the view snaps back at the end, which is why the end listener hides it.
     */
    private Animation createSlideOutAnimation(){
        Animation slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        slideOutAnim.setRepeatCount(0);
        slideOutAnim.setDuration(200);
        slideOutAnim.setFillAfter(false);
        slideOutAnim.setInterpolator(new AccelerateInterpolator());
        return slideOutAnim;
    }

    /**
     * Stars are computed first because showSuccessScreen reads starCount.
     */
    private void finishLevel() {
        calculateStars();
        callback.showSuccessScreen(getBeFasterMessage(), starCount);
    }

    private void playFailAnimation() {
        bottomLayout.setVisibility(View.VISIBLE);

        final Animation animation  = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //show the failed text once the bottom bar has slid out

                bottomFailed.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);

                // The text is filled when the animation ends, from the line layout that was on
                // screen when the round failed. nextRound lays out new lines only later.
                failedTextView.setText(String.format(getString(R.string.level31_failed_color_format), gameView.getShortestLineName(getActivity())));

                bottomFailed.startAnimation(createEnterAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bottomLayout.startAnimation(animation);
    }


    /**
     * The task runs on the Timer's background thread every tickInterval ms, starting at once, and
     * elapsedTicks doubles as the round score. Any earlier timer is cancelled first so two tasks
     * never step the same counter.
     */
    private void startTimer(int elapsedTime) {
        elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);

        if(timer != null) timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on every tick so that a round ended by taps, or a stopped level, halts
                // the task before maxTime is reached.
                if(roundEnded || isStopped){
                        cancel();
                        return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // With maxTime 420, the task cancels itself on the 420th tick.
                if(elapsedTicks >= maxTime) {
                    this.cancel();

                    //time-out failure only when maxTime is reached
                    //and if we haven't already finished this round
                    if(!roundEnded) {

                        //reset the progress bar
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // A detached fragment has no activity, so the task is cancelled instead of
                        // posting the failure.
                        Activity activity = getActivity();
                        if(activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a winning third tap may
                                // end the round between the tick and this runnable.
                                if (roundEnded)
                                    return;

                                handleWrongTap(true);
                                // Set after the failure starts. showFailedScreen still sees it,
                                // because canShowFailed only turns true once the bounce animation
                                // ends.
                                timeUp = true;
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * roundEnded is set first so that later button taps take the failed-screen path in onClick.
     * Then the slide-out and the inherited bounce animation run. Exceptions are logged, not
     * rethrown.
     */
    private void handleWrongTap(boolean timeUp) {
        try {
            roundEnded = true;

            playFailAnimation();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded())
                            return;

                        postTapToContinue(0L);
                        // With no activity, canShowFailed stays false and further taps do nothing.
                        if(getActivity() == null) {
                            canShowFailed = false;
                            return;
                        }
                        canShowFailed = true;
                    } catch (Throwable x) {
                        Logger.logException(x, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable x) {
            Logger.logException(x, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Restores the button bar and hides any failure text left from an earlier attempt.
     */
    private void showBottomLayout() {
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Slides in from one parent width to the right over 250 ms, slowing as it arrives.
     */
    private Animation createEnterAnimation(){
        Animation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(false);
        return slideInAnimation;
    }

    /**
     * Called once, when rootView is first inflated. The background and all four color buttons
     * share this fragment as their listener, so onClick tells them apart by view id. The game view
     * is built in code and added to fill linearLayout1.
     */
    private void bindViews(){
        rootView.findViewById(R.id.background_layout).setOnClickListener(this);

        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);

        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailed = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        applyTypeface(failedTextView);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueTextView);

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        rootView.findViewById(R.id.black_button).setOnClickListener(this);
        rootView.findViewById(R.id.red_button).setOnClickListener(this);
        rootView.findViewById(R.id.green_button).setOnClickListener(this);
        rootView.findViewById(R.id.blue_button).setOnClickListener(this);

        gameView = new LineRaceTextView(getActivity());
        gameView.layoutLines();

        LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout1);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.addView(gameView, lp);
    }

    /**
     * Advances currentRound and prepares the text and time limit shown by startRound. Any round
     * past 3 reuses round 3's limit, so round 4 gets the same number of ticks as round 3.
     */
    private void setupRound(){
        currentRound++;

        if(currentRound == 1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level143_rule);
            maxTime = round1Time;
        }else if (currentRound == 2){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = round2Time;
        }else if (currentRound == 3){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = round3Time;
        }else{
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = round3Time;
        }

        // Without this reset, a replayed round would start with the taps left over from the failed
        // attempt.
        tapCount = 0;


        roundText = getRoundText();

        canShowFailed = false;

        timeUp = false;

        tapToContinueText = getString(R.string.level33_tap_to_continue);


        wrongView.setVisibility(View.INVISIBLE);
    }

    /**
     * Pausing is treated as a failure and shows the default pause message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getLevelTitle(), getString(R.string.on_pause_error_default), "", getRoundText());
    }

    /**
     * Reached from a click after the animations, when the fragment may already be detached.
     * roundEnded is set again so later clicks keep coming here.
     */
    public void showFailedScreen(){
        try{
            if(!isAdded()) {
                return;
            }

            roundEnded = true;
            callback.showFailed(getString(R.string.you_failed_upper),
                    timeUp ? getString(R.string.time_is_up) : getString(R.string.failed_try_again_carefully),
                    null,
                    getRoundText());

        } catch(Throwable x){
            Logger.logException(x, "Level31Fragment setFailedScreen");
        }
    }

    /**
     * Fewer elapsed ticks means faster play. With a 100 ms tick, sumMax is 420+470+500+500=1890. A
     * sum under 1134 (60%) gives 5 stars, under 1323 gives 4, under 1512 gives 3, under 1701 gives
     * 2, and anything else gives 1. Scores for rounds 1 to 4 are all read.
     */
    @Override
    public void calculateStars() {
        int sumMax = round1Time + round2Time + round3Time + round3Time;
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
            if (sum < 0.6 * sumMax) {
                starCount = 5;
            } else if (sum < 0.7 * sumMax) {
                starCount = 4;
            } else if (sum < 0.8 * sumMax) {
                starCount = 3;
            } else if (sum < 0.9 * sumMax) {
                starCount = 2;
            }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try{
            // A tryAgain restart steps back one round so setupRound's increment replays the same
            // round. A hard restart goes back to round 1.
            if(tryAgain)
                currentRound--;
            else
                currentRound=0;

            // Cleared before startRound so that taps are accepted again once the round begins.
            // Exceptions are logged.
            roundEnded = false;
            startRound();
        } catch (Throwable x) {
            Logger.logException(x, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only shows the round's intro message with the delay. The timer is started in nextRound, not
     * here.
     */
    @Override
    public void startRound() {
        setupRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Reopens input, passes true to setThreeLines, shows the blue layout, lays out new lines,
     * restores the button bar and starts the timer from zero ticks.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        gameView.setThreeLines(true);

        rootView.findViewById(R.id.blue_layout).setVisibility(View.VISIBLE);

        wrongView.setVisibility(View.INVISIBLE);
        gameView.layoutLines();

        showBottomLayout();

        startTimer(0);
    }

    /**
     * Stores 59% of the current round's tick limit, just under the 60% five-star threshold. For
     * example, 420 * 0.59 = 247.8, which truncates to 247.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            SparseArray<Integer> roundScores = this.roundScores;
            if(roundScores!=null){
                if(currentRound==1){
                    roundScores.put(1, (int)(round1Time*0.59));
                }else if(currentRound==2){
                    roundScores.put(2, (int)(round2Time*0.59));
                }else if(currentRound==3){
                    roundScores.put(3, (int)(round3Time*0.59));
                }else if(currentRound==4){
                    roundScores.put(4, (int)(round3Time*0.59));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * roundEnded is set before the timer is cancelled, so a tick that is already running exits at
     * its first check. The callback is dropped as well.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable ignored){}

        timer = null;
    }

    /**
     * The timer is cancelled but kept. startTimer replaces it with a new one.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null)
            timer.cancel();
    }

    /**
     * The callback is only taken from the context when none is set, so a callback that is already
     * assigned is kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    /**
     * Once a round has ended, a tap can only open the failed screen, and only after canShowFailed
     * is set. After a successful round, setupRound has set canShowFailed false, so the tap is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if(roundEnded) {
            if(canShowFailed)
                showFailedScreen();
            return;
        }

        // Each button checks its own color against the game view. A wrong color fails the round at
        // once.
        boolean correct = false;

        if(v.getId() == R.id.black_button){
            if(gameView.isBlackShortest()){correct = true;
            } else {
                handleWrongTap(false);
            }
        }else if(v.getId() == R.id.green_button){
            if(gameView.isGreenShortest()){correct = true;
            } else {
                handleWrongTap(false);
            }
        }else if(v.getId() == R.id.red_button){
            if(gameView.isRedShortest()){correct = true;
            } else {
                handleWrongTap(false);
            }
        }else if(v.getId() == R.id.blue_button){
            if(gameView.isBlueShortest()){correct = true;
            } else {
                handleWrongTap(false);
            }
        }

        if(correct) {
            tapCount++;
            // On the third correct tap the timer stops and elapsedTicks becomes the round's score.
            // The last round finishes the level, and any other round goes to the next round's
            // intro.
            if(tapCount == maxTaps){

                roundEnded = true;
                timer.cancel();

                roundScores.put(currentRound, elapsedTicks);

                if(currentRound == totalRounds)
                    finishLevel();
                else
                    startRound();
            }
            else{
                // A correct tap that is not the last one lays out new lines and redraws them.
                gameView.layoutLines();
                gameView.invalidate();
            }
        }
    }

    /**
     * The view and scores are created only once, and later calls reuse rootView. The progress bar
     * and the arguments are reset and read again on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 348;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level143, container, false);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Same rule as the Context overload: a callback that is already set is not replaced.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

}
