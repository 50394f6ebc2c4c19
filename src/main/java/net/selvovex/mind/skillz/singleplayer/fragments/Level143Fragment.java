/*
 * Runs a three-round colour level in which each round needs three correct taps on the colour
 * button that the board reports as lowest, before a tick budget runs out. startRound advances the
 * round counter and shows the rule message through the callback, and nextRound then lays out the
 * board and starts the Timer. Clicks and the timer share roundEnded, elapsedTicks and
 * canReportFailure. A wrong tap or a timeout calls endRound, which plays the failure animations
 * and only afterwards lets a tap open the failed screen. Each finished round stores its elapsed
 * ticks in roundScores, and after the last round calculateStars turns their total into stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

public class Level143Fragment extends BaseLevelFragment implements View.OnClickListener{

    private View bottomLayout;
    private View bottomFailed;
    private TextView failedTextView;
    private TextView tapToContinueTextView;

    private Timer timer;

    /**
     * Correct taps needed to finish a round; onClick compares tapCount against it.
     */
    private int requiredTaps = 3;
    private Level31TextView board;
    private int tapCount;

    /**
     * Tick budgets per round: tickInterval is the Timer period in milliseconds, so 42000 ms at a
     * 100 ms interval gives 420 ticks.
     */
    private final int round1Time = 42000 / tickInterval;
    private final int round2Time = 47000 / tickInterval;
    private final int round3Time = 50000 / tickInterval;

    /**
     * Stays false until the failure bounce animation has finished, so an early tap after a failure
     * is ignored rather than opening the failed screen.
     */
    private boolean canReportFailure;
    /**
     * Set only by a timeout, so showFailedScreen can choose the time-is-up message over the
     * careless-tap one.
     */
    private boolean timeUp;

    public Level143Fragment(){

    }

    /**
     * Slides a view one parent width to the left over 200 ms; fillAfter is false, so the view
     * snaps back unless it is hidden when the animation ends.
     */
    private Animation createSlideOutLeftAnimation(){
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(false);
        anim.setInterpolator(new AccelerateInterpolator());

        return anim;
    }

    private void onRoundSucceeded() {
        calculateStars();
        callback.showSuccessScreen(getBeFasterMessage(), starCount);
    }

    /**
     * Hides the tap layout by sliding it out, then swaps in the failed panel, filled with the
     * board's line text, sliding in from the right.
     */
    private void playFailedAnimation(){
        bottomLayout.setVisibility(View.VISIBLE);
        Animation anim = createSlideOutLeftAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomFailed.setVisibility(View.VISIBLE);
                // Set to GONE here because the slide-out does not keep its end position.
                bottomLayout.setVisibility(View.GONE);
                failedTextView.setText(String.format(getString(R.string.level31_failed_color_format), board.getLineText(getActivity())));
                bottomFailed.startAnimation(createSlideInRightAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        bottomLayout.startAnimation(anim);
    }


    /**
     * Cancels any earlier Timer so only one task counts ticks, then counts from the given start
     * with no initial delay, so the first tick runs at once and makes elapsedTicks one above the
     * start.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;

        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Lets a tap, endRound or onRelease stop the task on its next tick by setting
                // roundEnded or isStopped.
                if(roundEnded || isStopped){
                    cancel();
                    return;
                }
                Level143Fragment.this.elapsedTicks++;
                progressBar.setProgress(Level143Fragment.this.elapsedTicks);
                if (Level143Fragment.this.elapsedTicks >= maxTime) {
                    cancel();
                    if(!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        // Drops the bar to empty once the budget is spent.
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null){
                            cancel();
                            return;
                        }

                        // endRound touches views, so it is posted to the UI thread; roundEnded is
                        // checked again there because a tap may have ended the round in the
                        // meantime.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!roundEnded) {
                                    endRound(true);
                                    timeUp = true;
                                }
                            }
                        });
                    }

                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView){
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Marks the round over at once so later clicks take the failure path and the timer task stops.
     * After the bounce, postTapToContinue runs and canReportFailure opens only if the fragment
     * still has an activity.
     */
    private void endRound(boolean tryAgain){
        try {
            roundEnded = true;
            playFailedAnimation();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded()) return;
                        postTapToContinue(0);
                        if(getActivity() == null){
                            canReportFailure = false;
                            return;
                        }
                        canReportFailure = true;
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
     * Undoes the failure state by bringing back the tap buttons and hiding the failed panel.
     */
    private void showTapLayout() {
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Brings a view in from one parent width to the right over 250 ms, slowing as it arrives.
     */
    private Animation createSlideInRightAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(false);

        return anim;
    }


    /**
     * Sends every click, on the background and on each of the four colour buttons, to onClick. It
     * also builds the board view, gives it its first lines and adds it to fill linearLayout1.
     */
    private void initViews() {
        rootView.findViewById(R.id.background_layout).setOnClickListener(this);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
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

        board = new Level31TextView(getActivity());
        board.updateLines();
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(board, params);
    }

    /**
     * Advances currentRound and loads that round's texts and tick budget; a round outside 1 to 3
     * keeps the previous header, rule and maxTime. It also clears tapCount, timeUp and
     * canReportFailure so nothing carries over from a failed attempt.
     */
    private void setupNextRound(){
        currentRound++;

        if(currentRound == 1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level143_rule);
            maxTime = round1Time;

        } else if (currentRound ==2){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = round2Time;

        } else if (currentRound ==3){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = round3Time;
        }
        tapCount = 0;
        roundText = getRoundText();
        canReportFailure = false;
        timeUp = false;
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        wrongView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Leaving the level while it is running counts as a failure, reported with the default
        // pause message.
        callback.showFailed(getLevelTitle(), getString(R.string.on_pause_error_default), "", getRoundText());
    }

    public void showFailedScreen(){
        try {
            if(!isAdded()) return;
            roundEnded = true;
            // The message depends on timeUp: a timeout shows the time-is-up text, a wrong tap asks
            // the player to try again carefully.
            callback.showFailed(getString(R.string.you_failed_upper), timeUp ? getString(R.string.time_is_up) : getString(R.string.failed_try_again_carefully),
                    null, getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level31Fragment setFailedScreen");
        }
    }


    // Fewer ticks used across all rounds earns more stars.
    @Override
    public void calculateStars() {
        // Example: with a 100 ms tick the budget is 420 + 470 + 500 = 1390 ticks. A total below
        // 834 (60 %) gives 5 stars, below 973 gives 4, below 1112 gives 3, below 1251 gives 2, and
        // anything else 1.
        int maxScore = round1Time + round2Time + round3Time;
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (actualScore < maxScore * 0.6) {
            starCount = 5;
        } else if (actualScore < maxScore * 0.7) {
            starCount = 4;
        } else if (actualScore < maxScore * 0.8) {
            starCount = 3;
        } else if (actualScore < maxScore * 0.9) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain){
        try {
            if(tryAgain){
                // One step back, because startRound's setupNextRound adds one again; a failure in
                // round 2 goes 2 to 1 and back to 2, replaying that round.
                currentRound--;

            } else {
                // Zero makes setupNextRound begin again at round 1.
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound(){
        setupNextRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound(){
        // Round 1 leaves the board out of three-line mode and hides the blue button layout; later
        // rounds show both, so the blue button can only be tapped from round 2 on.
        roundEnded = false;
        if(currentRound == 1){
            board.setThreeLines(false);
            rootView.findViewById(R.id.blue_layout).setVisibility(View.GONE);
        } else {
            board.setThreeLines(true);
            rootView.findViewById(R.id.blue_layout).setVisibility(View.VISIBLE);
        }

        wrongView.setVisibility(View.INVISIBLE);
        board.updateLines();
        showTapLayout();
        // The timer starts only once the board is laid out, so elapsedTicks measures this round
        // alone.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum(){
        try {
            if (roundScores == null) return;
            if(currentRound == 1) {
                // Each round stores at most 59 % of its budget after int truncation, so if all
                // three rounds are passed this way the total stays under the 60 % mark and
                // calculateStars gives 5 stars.
                roundScores.put(1, (int) (round1Time * 0.59));
            } else if(currentRound == 2) {
                roundScores.put(2, (int) (round2Time * 0.59));
            } else if(currentRound == 3) {
                roundScores.put(3, (int) (round3Time * 0.59));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Clears the callback and sets roundEnded, so a timer tick already running also stops, then
     * cancels the Timer.
     */
    @Override
    public void onRelease(){
        releaseViews();
        this.callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {

        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The callback is taken only from a host that implements GameCallback and only if none is
        // set yet; this Context overload and the Activity overload below do the same.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // After a round has ended, a tap, including one on the background, opens the failed screen
        // only once canReportFailure is set. Any other tap, such as one during the next round's
        // message, is dropped.
        if (roundEnded) {
            if (canReportFailure)
                showFailedScreen();
            return;
        }

        boolean correct = false;

        // A wrong colour ends the round at once; a tap on the background matches no button and
        // changes nothing.
        if (view.getId() == R.id.black_button) {
            if (board.isBlackLowest()) {
                correct = true;
            } else {
                endRound(false);
            }
        } else if (view.getId() == R.id.green_button) {
            if (board.isGreenLowest()) {
                correct = true;
            } else {
                endRound(false);

            }
        } else if (view.getId() == R.id.red_button) {
            if (board.isRedLowest()) {
                correct = true;
            } else {
                endRound(false);
            }
        } else if (view.getId() == R.id.blue_button) {
            if (board.isBlueLowest()) {
                correct = true;
            } else {
                endRound(false);
            }
        }

        if (correct) {
            tapCount++;
            if (tapCount == requiredTaps) {
                // Scores the round by its elapsed ticks, so a faster round means a lower score and
                // more stars. The last round shows success, and any other round moves on to the
                // next message.
                roundEnded = true;
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    onRoundSucceeded();

                } else {
                    startRound();
                }
            } else {
                // Gives the board a new arrangement for the next tap in the same round.
                board.updateLines();
                board.invalidate();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and scores are built once per fragment instance and the cached rootView is
        // reused on later calls. The progress bar is reset and the arguments handled on every
        // call.
        if (rootView == null) {
            initScores();
            levelNumber = 143;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level143, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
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
