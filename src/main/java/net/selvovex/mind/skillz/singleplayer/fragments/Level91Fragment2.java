/*
 * Runs a five-round picture-memory level: each round shows one picture, then hides it in a 3 by 4
 * grid of plug pictures, and the player must tap the matching cell before the time limit.
 * startRound picks the answer and shows the rules through callback. nextRound builds and fills the
 * grid, shows the picture for delayMillis, then slides in the grid and starts a Timer whose tick
 * count becomes the round score. A correct tap starts the next round or, after round five, turns
 * the summed ticks into stars; a wrong tap or a timeout leads to the failure screen. roundEnded is
 * shared by the timer thread, delayed posts and click handling, and stops stale work once a round
 * is decided.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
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

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Listens for taps on the background layout and on every grid cell; onClick tells them apart by
 * the visible stage and by whether the view is a SquareImageView.
 */
public class Level91Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Drawable id of the picture to memorize, drawn from drawableIds each round and matched
     * against each cell's getBackgroundImageRes in onClick and showWrongAnimation.
     */
    private int correctImageRes;
    /**
     * Grid size; fillGrid needs rowCount times columnCount to be at most one more than the decoys
     * left in drawableIds.
     */
    private int columnCount;
    private int rowCount;
    private LinearLayout firstLayout, secondLayout;
    private RImageView imageView;
    private TextView instructionText;
    private ArrayList<SquareImageView> gridImages;
    /**
     * After prepareNextRules this holds only decoys, because the answer is removed, so fillGrid
     * can fill the other cells without repeating it.
     */
    private final List<Integer> drawableIds = new ArrayList<>();
    private ArrayList<CardView> cardViews;
    /**
     * Limits in timer ticks: 6000 ms divided by tickInterval, which is the Timer period in
     * milliseconds, so each limit is six seconds; a tickInterval of 100 gives 60 ticks, and
     * integer division truncates.
     */
    private final int timeLimit1 = 6000 / tickInterval;
    private final int timeLimit2 = 6000 / tickInterval;
    private final int timeLimit3 = 6000 / tickInterval;
    private final int timeLimit4 = 6000 / tickInterval;
    /**
     * Memorize time before the grid slides in; it falls from 1500 ms in round one to 650 ms in
     * round five.
     */
    private long delayMillis;
    /**
     * Set only once the wrong-tap animation has finished, so taps made while it plays are ignored
     * rather than opening the failure screen early.
     */
    private boolean wrongAnimationDone;
    /**
     * Set only by the timer on expiry, so showFailedScreen can tell a timeout from a wrong tap.
     */
    private boolean timeUp;
    private Timer timer;

    public Level91Fragment2() {
    }

    /**
     * Slides a view in from one parent width to the right back to its place over 250 ms, slowing
     * down; fillAfter keeps it at the end position.
     */
    private Animation createEnterAnimation() {
        Animation slideIn = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives view recreation, so inflation, score setup and view lookup run once,
        // while the progress reset and argument handling run on every call.
        if(rootView == null) {
            initScores();
            levelNumber = 256;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level91, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void initViews(){
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        imageView = (RImageView) rootView.findViewById(R.id.imageView);

        // Holds one tick count per round, keyed by round numbers 1 to 5.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed as the delay argument of callback.showMessage in startRound.
        delay = 10000;
        random = new Random();

        // The background also routes taps here, so a tap anywhere skips the memorize wait, and a
        // tap after a wrong answer opens the failure screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        firstLayout = (LinearLayout) rootView.findViewById(R.id.first_layout);
        secondLayout = (LinearLayout) rootView.findViewById(R.id.second_layout);
        secondLayout.setOrientation(LinearLayout.VERTICAL);
        secondLayout.setClickable(false);
        instructionText = (TextView) rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(instructionText);
    }

    private boolean isFirstLayoutVisible(){
        return firstLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Advances to the next round and sets its answer, texts, memorize delay and maxTime; every
     * branch loads the same twelve pictures and a 3 by 4 grid, and round five reuses timeLimit4.
     */
    private void prepareNextRules(){
        try {
            // restartRound relies on this increment: it steps currentRound back one to replay a
            // round, or sets it to 0 to start again at round one.
            currentRound++;
            timeUp = false;

            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            drawableIds.clear();

            if(currentRound == 1){
                drawableIds.add(R.drawable.ic_plug_a1);
                drawableIds.add(R.drawable.ic_plug_a2);
                drawableIds.add(R.drawable.ic_plug_a3);
                drawableIds.add(R.drawable.ic_plug_a4);
                drawableIds.add(R.drawable.ic_plug_a5);
                drawableIds.add(R.drawable.ic_plug_a6);
                drawableIds.add(R.drawable.ic_plug_b1);
                drawableIds.add(R.drawable.ic_plug_b2);
                drawableIds.add(R.drawable.ic_plug_b3);
                drawableIds.add(R.drawable.ic_plug_b4);
                drawableIds.add(R.drawable.ic_plug_b5);
                drawableIds.add(R.drawable.ic_plug_b6);

                columnCount = 3;
                rowCount    = 4;

                headerText = getLevelTitle();

                delayMillis = 1500;
                maxTime = timeLimit1;

            } else if(currentRound == 2){
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit2;

                drawableIds.add(R.drawable.ic_plug_a1);
                drawableIds.add(R.drawable.ic_plug_a2);
                drawableIds.add(R.drawable.ic_plug_a3);
                drawableIds.add(R.drawable.ic_plug_a4);
                drawableIds.add(R.drawable.ic_plug_a5);
                drawableIds.add(R.drawable.ic_plug_a6);
                drawableIds.add(R.drawable.ic_plug_b1);
                drawableIds.add(R.drawable.ic_plug_b2);
                drawableIds.add(R.drawable.ic_plug_b3);
                drawableIds.add(R.drawable.ic_plug_b4);
                drawableIds.add(R.drawable.ic_plug_b5);
                drawableIds.add(R.drawable.ic_plug_b6);

                columnCount = 3;
                rowCount    = 4;
                delayMillis = 1000;

            } else if(currentRound == 3){
                headerText = getString(R.string.success_congrats);

                maxTime = timeLimit3;

                drawableIds.add(R.drawable.ic_plug_a1);
                drawableIds.add(R.drawable.ic_plug_a2);
                drawableIds.add(R.drawable.ic_plug_a3);
                drawableIds.add(R.drawable.ic_plug_a4);
                drawableIds.add(R.drawable.ic_plug_a5);
                drawableIds.add(R.drawable.ic_plug_a6);
                drawableIds.add(R.drawable.ic_plug_b1);
                drawableIds.add(R.drawable.ic_plug_b2);
                drawableIds.add(R.drawable.ic_plug_b3);
                drawableIds.add(R.drawable.ic_plug_b4);
                drawableIds.add(R.drawable.ic_plug_b5);
                drawableIds.add(R.drawable.ic_plug_b6);

                columnCount = 3;
                rowCount    = 4;
                delayMillis = 800;

            } else if(currentRound == 4){
                headerText = getString(R.string.success_congrats);

                maxTime = timeLimit4;

                drawableIds.add(R.drawable.ic_plug_a1);
                drawableIds.add(R.drawable.ic_plug_a2);
                drawableIds.add(R.drawable.ic_plug_a3);
                drawableIds.add(R.drawable.ic_plug_a4);
                drawableIds.add(R.drawable.ic_plug_a5);
                drawableIds.add(R.drawable.ic_plug_a6);
                drawableIds.add(R.drawable.ic_plug_b1);
                drawableIds.add(R.drawable.ic_plug_b2);
                drawableIds.add(R.drawable.ic_plug_b3);
                drawableIds.add(R.drawable.ic_plug_b4);
                drawableIds.add(R.drawable.ic_plug_b5);
                drawableIds.add(R.drawable.ic_plug_b6);

                columnCount = 3;
                rowCount    = 4;
                delayMillis = 700;
            } else if(currentRound == 5){
                headerText = getString(R.string.success_congrats);

                maxTime = timeLimit4;

                drawableIds.add(R.drawable.ic_plug_a1);
                drawableIds.add(R.drawable.ic_plug_a2);
                drawableIds.add(R.drawable.ic_plug_a3);
                drawableIds.add(R.drawable.ic_plug_a4);
                drawableIds.add(R.drawable.ic_plug_a5);
                drawableIds.add(R.drawable.ic_plug_a6);
                drawableIds.add(R.drawable.ic_plug_b1);
                drawableIds.add(R.drawable.ic_plug_b2);
                drawableIds.add(R.drawable.ic_plug_b3);
                drawableIds.add(R.drawable.ic_plug_b4);
                drawableIds.add(R.drawable.ic_plug_b5);
                drawableIds.add(R.drawable.ic_plug_b6);

                columnCount = 3;
                rowCount    = 4;
                delayMillis = 650;
            }

            // The range is inclusive, so with twelve ids nextInt(12) gives 0 to 11. If no branch
            // matched, the list is empty, nextInt(0) throws, and the catch only logs it.
            int rand = randomInRange(0, drawableIds.size() - 1);
            correctImageRes = drawableIds.get(rand);
            // Removing the answer leaves eleven decoys for the eleven other cells.
            drawableIds.remove(rand);

            roundText = getRoundText();

            wrongAnimationDone = false;
            // Hides the wrong marker left over from a failed attempt before the round is replayed.
            wrongView.setVisibility(View.INVISIBLE);

        } catch(Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }

    /**
     * Moves a view one parent width to the left over 200 ms, speeding up; fillAfter holds it off
     * screen until its layout is hidden.
     */
    private Animation createSlideOutAnimation(){
        Animation animationFadeOut = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

        animationFadeOut.setRepeatCount(0);
        animationFadeOut.setDuration(200);
        animationFadeOut.setFillAfter(true);
        animationFadeOut.setInterpolator(new AccelerateInterpolator());

        return animationFadeOut;
    }

    private void showFailedScreen(){
        try {
            // Reached from a UI post made by the timer and from taps, both of which can arrive
            // after the fragment is detached, when getString would fail.
            if(getActivity() == null || !isAdded()){
                return;
            }

            if (timeUp) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.you_failed_upper);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            // A null continue text is passed on to showFailed.
            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch(Throwable t){
            Logger.logException(t, "Level91Fragment setFailedScreen");
        }
    }

    private void showMemorizeStage(){
        // Shows the picture to memorize while the grid stays hidden; nextRound calls this right
        // after filling the grid.
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
        imageView.setImageResource(correctImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * The grid becomes visible only in the slide-out's onAnimationEnd, so cells cannot be tapped
     * while the picture is still leaving; the instruction slides out at the same time and comes
     * back with the answer-stage text.
     */
    private void switchToAnswerLayout(){
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());
                Animation slideIn = createEnterAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                secondLayout.startAnimation(slideIn);
            }
        });
        firstLayout.startAnimation(animation);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Counts answer time from the given tick. Any earlier Timer is cancelled first so only one is
     * ticking, and the zero initial delay makes the first tick run at once; with 60 ticks of 100
     * ms the round expires after about six seconds.
     */
    private void startTimer(int elapsedTicks){
        this.elapsedTicks = elapsedTicks;

        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Checked on every tick, so ending the round or stopping the level stops the
                    // counting even when the Timer itself is not cancelled.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    Level91Fragment2.this.elapsedTicks++;
                    // Called from the Timer thread, not the UI thread.
                    progressBar.setProgress(Level91Fragment2.this.elapsedTicks);
                    if (Level91Fragment2.this.elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Expiry handling touches views, so it is posted to the UI thread.
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Checked again on the UI thread because a tap can end the
                                        // round between the timer's post and this run.
                                        if(!roundEnded) {
                                            // Memorize time over: show the grid; answer time over: fail
                                            if (isFirstLayoutVisible()) {
                                                switchToAnswerLayout();
                                            } else {
                                                timeUp = true;
                                                showFailedScreen();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level91Fragment");
                }
            }

        }, 0, tickInterval);
    }

    /**
     * Handles a wrong tap: it ends the round, tints the correct cell green, and bounces the wrong
     * marker in; only after the bounce ends does the next tap open the failure screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            // Ending the round here stops the timer task at its next tick and sends later taps to
            // the first branch of onClick.
            roundEnded = true;

            // Keeps the wrong marker drawn above the grid.
            wrongView.bringToFront();

            for(SquareImageView imageView: gridImages){
                if(imageView.getBackgroundImageRes() == correctImageRes){
                    imageView.setColorFilter(AppUtils.ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // Posted before wrongAnimationDone is set, so the continue prompt appears
                        // as soon as the bounce ends.
                        postTapToContinue(0);

                        Activity act = getActivity();
                        if(act == null) {
                            wrongAnimationDone = false;
                            return;
                        }
                        wrongAnimationDone = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Rebuilds the grid each round: rowCount rows share the height of secondLayout by equal
     * weight, and columnCount cells share each row's width. gridImages gets the cells in row-major
     * order and every cell reports taps to this fragment.
     */
    private void buildGrid(){
        secondLayout.removeAllViews();
        // On the first call both lists are still null, so there is nothing to clear.
        if(cardViews != null) {
            cardViews.clear();
            gridImages.clear();
        }

        gridImages = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);

        Resources res = getResources();
        int margin = res.getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity act = getActivity();
        for(int i = 0; i < rowCount; i++){
            LinearLayout linearLayout = new LinearLayout(act);
            linearLayout.setClickable(false);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            linLayoutParam.weight = 1.0f;
            linearLayout.setLayoutParams(linLayoutParam);

            for(int j = 0; j < columnCount; j++){
                SquareImageView imageView = new SquareImageView(act);
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                imgParam.weight = 1.0f;
                imgParam.setMargins(margin, margin, margin, margin);
                imgParam.gravity = Gravity.CENTER;
                imageView.setLayoutParams(imgParam);

                gridImages.add(imageView);
                linearLayout.addView(imageView);
            }

            secondLayout.addView(linearLayout);
        }
    }

    /**
     * Shuffling the list, not the on-screen order, makes index 0 a random cell for the answer. The
     * other cells take decoys in list order, so with 12 cells and 11 decoys every decoy is used
     * once; fewer decoys than cells minus one would throw.
     */
    private void fillGrid(){
        Collections.shuffle(gridImages);

        gridImages.get(0).setImageResource(correctImageRes);
        for(int i = 1; i < gridImages.size(); i++){
            gridImages.get(i).setImageResource(drawableIds.get(i - 1));
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value from min to max, both ends included; max below min gives a non-positive
     * bound, which nextInt rejects.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Awards stars from the summed round ticks against the summed limits. With 60-tick limits the
     * total is 300: under 135 gives four stars, under 225 three, under 276 two, and anything else
     * one. Each of the five rounds needs a stored score.
     */
    @Override
    public void calculateStars() {
        int sumTL = timeLimit1 + timeLimit2 + timeLimit3;
        int sumTimes = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;

        double times = sumTimes;
        // The total covers all five rounds (limit 4 counted twice). For example, with 60-tick
        // limits the total is 300, and five stars need a summed time of at most 105 ticks.
        double total = sumTL + timeLimit4 + timeLimit4;
        if (times <= 0.35 * total) {
            starCount = 5;
        } else if (times < 0.45 * total) {
            starCount = 4;
        } else if (times < 0.75 * total) {
            starCount = 3;
        } else if (times < total * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star result gets the good-eye message; every other result gets the be-faster
        // text.
        if (starCount == 5) return getString(R.string.you_have_good_eye);
        else return getBeFasterMessage();
    }

    /**
     * tryAgain steps back one round, so the increment in prepareNextRules replays the same round;
     * otherwise the count resets and play begins again at round one. Clearing roundEnded lets the
     * timer and taps act in the new round.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;

            startRound();
        } catch(Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Round state, including the answer and the memorize delay, is set here before the rules
        // screen shows it. The grid itself is built later in nextRound.
        prepareNextRules();
        // Shows the rules; nextRound, not this method, builds the grid and starts play.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound(){
        try {
            // Clearing roundEnded first lets the delayed switch below and the later timer run for
            // this round.
            roundEnded = false;
            buildGrid();
            fillGrid();

            showMemorizeStage();

            // Switches to the grid after delayMillis unless a tap already did, the round ended or
            // the level stopped; a memorize-stage tap cancels this post.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isAdded()){
                        return;
                    }
                    if (isStopped || getActivity() == null) {
                        return;
                    }

                    if (!roundEnded) {
                        switchToAnswerLayout();
                        startTimer(0);
                    }
                }
            }, delayMillis);

        } catch(Throwable t){
            Logger.reportException(t, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Stores 35 percent of the round's limit, truncated, which is the five-star bound in
     * calculateStars; a 60-tick limit stores 21 for the round.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            } else if (currentRound == 1) {
                roundScores.put(1, (int)(timeLimit1 * 0.35));
            } else if (currentRound == 2) {
                roundScores.put(2, (int)(timeLimit2 * 0.35));
            } else if (currentRound == 3) {
                roundScores.put(3, (int)(timeLimit3 * 0.35));
            } else if (currentRound == 4) {
                roundScores.put(4, (int)(timeLimit4 * 0.35));
            } else if (currentRound == 5) {
                roundScores.put(5, (int)(timeLimit4 * 0.35));
            }
        } catch(Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Clears the callback and marks the round ended, so a timer tick still pending cancels
        // itself.
        releaseViews();
        callback = null;
        roundEnded = true;
        if(gridImages != null){
            gridImages.clear();
            gridImages = null;
        }
        if(timer != null){
            timer.cancel();
        }
    }

    /**
     * Cancels the timer and any pending UiHandler posts, such as the delayed switch to the grid.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    /**
     * Handles taps by stage: after the round has ended, a tap opens the failure screen once the
     * wrong animation is done; during the memorize stage, a tap skips to the grid; during the
     * answer stage, a tap on a cell is scored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (wrongAnimationDone) {
                    showFailedScreen();
                }
                return;
            }
            if(firstLayout.getVisibility() == View.VISIBLE){
                // Tapping during the memorize stage skips the rest of the wait. Pending UiHandler
                // posts are cancelled so the delayed switch from nextRound does not start a
                // second answer stage and timer.
                UiHandler.cancelAll();
                if(!isAdded()){
                    return;
                }
                if (isStopped || getActivity() == null) {
                    return;
                }

                if (!roundEnded) {
                    switchToAnswerLayout();
                    startTimer(0);
                }
            } else if ((v instanceof SquareImageView) ) {
                if(timer != null){
                    timer.cancel();
                }
                SquareImageView img = (SquareImageView) v;

                // The elapsed ticks are stored before the answer is checked, so a wrong tap also
                // records a score, which the retry of that round overwrites.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;

                if(img.getBackgroundImageRes() == correctImageRes){
                    // Ending the round first stops the timer task before the next round or the
                    // success screen.
                    roundEnded = true;
                    // After the last round the stars are computed from all five stored scores; an
                    // earlier round goes straight to the next rules screen.
                    if(currentRound == totalRounds){
                        calculateStars();

                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }

                } else {
                    // Tints the tapped wrong cell red before the wrong animation starts.
                    img.setColorFilter(Color.parseColor("#D50000"));
                    showWrongAnimation();
                }
            }
        } catch(Throwable t){
            Logger.logException(t, "onClick Level91Fragment");
        }
    }
}
