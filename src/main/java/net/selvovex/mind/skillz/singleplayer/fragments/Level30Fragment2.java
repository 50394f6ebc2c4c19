/*
 * Runs a three-round tapping level in which a ball sweeps up and down over a column of eleven
 * number cards, and each tap stops it and adds the card's points (5 at the ends up to 10 in the
 * middle) to a running score that must land exactly on a random target. setupRound picks the
 * target, limits and sweep speed, and startRound shows the round message; nextRound then begins
 * the first sweep via nextTry and starts the tick timer. onClick scores a tap, and
 * checkRoundResult either fails the round on overshoot, records the elapsed ticks on a hit, or
 * queues another try. A Timer counts ticks against maxTime and fails the round on timeout. Stars
 * come from the ticks recorded for the three rounds.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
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

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level30Fragment2 extends BaseLevelFragment implements  View.OnClickListener{

    private final int round1TimeLimit;
    private final int round2TimeLimit;
    private final int round3TimeLimit;

    private int tapDelay = 2200;

    private TextView triesText;
    private TextView scoreText;
    private LinearLayout cardsLayout;
    private TextView targetText;
    private Runnable ballUpdater;
    private int ballHeight;
    private int layoutHeight;

    private ImageView ballImage;

    private int maxBallY;
    private FreezableTranslateAnimation ballAnimation;
    private int sweepDuration;
    private Timer timer;

    private boolean roundActive = false;
    private boolean canTap;

    private int score;
    private int durationStep;
    private int tryCount = 0;
    private ArrayList<TextView> cardViews;
    private int accentColor;
    private boolean pendingTap = false;
    private int target;

    public Level30Fragment2() {
        // Limits are kept in timer ticks rather than milliseconds, because elapsedTicks counts
        // ticks of tickInterval; with a 100 ms tick, round 1 allows 300 ticks.
        round1TimeLimit = 30000 / tickInterval;
        round2TimeLimit = 25500 / tickInterval;
        round3TimeLimit = 24000 / tickInterval;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes counting from the saved tick count, not from zero, so time spent before the stop
        // still counts toward maxTime.
        startTimer(elapsedTicks);
        // A tap whose follow-up try was due while the level was stopped only set pendingTap, so
        // the try is started here instead.
        if (pendingTap){
            nextTry();
        }
    }

    public void postBallUpdate(){
        // Posting to the layout's queue delays ballUpdater until the view has been laid out, so
        // the heights it reads are measured values.
        cardsLayout.post(ballUpdater);
    }

    private void initViews() {
        roundScores = new SparseArray<>();
        random = new Random();

        ballUpdater = new Runnable() {
            @Override
            public void run() {
                // Layout and ball heights are measured when currentRound is 1 or 5 and reused by
                // later tries and rounds; cases 4 and 9 place the ball at the bottom edge of the
                // card column.
                switch (currentRound){
                    case 1:
                    case 5:
                        ballImage.setY(cardsLayout.getY());
                        layoutHeight = cardsLayout.getHeight();
                        ballHeight = ballImage.getHeight();
                        maxBallY = cardsLayout.getHeight() - ballHeight;
                        break;
                    case 4:
                    case 9:
                        ballImage.setY(layoutHeight - ballHeight + cardsLayout.getY());
                        break;
                }
                roundActive = true;
                // Taps are refused for a random 250 to 399 ms after the sweep starts, so a tap
                // cannot land the instant a try begins.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canTap = true;
                    }
                }, random.nextInt(150) + 250);
                startBallAnimation();
            }
        };

        View mainLayout = rootView.findViewById(R.id.relativeLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        accentColor = ColorUtils.getColor(R.color.colorAccent);

        cardsLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);

        triesText = (TextView) rootView.findViewById(R.id.text_view_tries);
        applyTypeface(triesText);
        ballImage = (ImageView) rootView.findViewById(R.id.image_ball);
        // Both the whole screen and the card column take taps, so a tap anywhere stops the ball.
        mainLayout.setOnClickListener(this);
        cardsLayout.setOnClickListener(this);

        scoreText = (TextView) rootView.findViewById(R.id.text_view_score);
        applyTypeface(scoreText);
        scoreText.setVisibility(View.VISIBLE);
        targetText = (TextView) rootView.findViewById(R.id.view_target);
        applyTypeface(targetText);
        targetText.setText(null);

        // Cards are added in top-to-bottom band order; onClick relies on index 0 being the top
        // band and index 10 the bottom one.
        cardViews = new ArrayList<>(11);
        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView) rootView.findViewById(R.id.card2));
        cardViews.add((TextView) rootView.findViewById(R.id.card3));
        cardViews.add((TextView) rootView.findViewById(R.id.card4));
        cardViews.add((TextView) rootView.findViewById(R.id.card5));
        cardViews.add((TextView) rootView.findViewById(R.id.card6));
        cardViews.add((TextView) rootView.findViewById(R.id.card7));
        cardViews.add((TextView) rootView.findViewById(R.id.card8));
        cardViews.add((TextView) rootView.findViewById(R.id.card9));
        cardViews.add((TextView) rootView.findViewById(R.id.card10));
        cardViews.add((TextView) rootView.findViewById(R.id.card11));
        for (TextView tv : cardViews){
            applyTypeface(tv);
        }
    }


    @Override
    public void calculateStars() {
        // Compares total ticks used against the sum of the three limits; with a 100 ms tick the
        // sum is 300 + 255 + 240 = 795, so a total under 516.75 ticks earns 5 stars, under 596.25
        // earns 4, under 675.75 earns 3, and under 723.45 earns 2.
        int max = round1TimeLimit + round2TimeLimit + round3TimeLimit;
        int finished = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        if (finished < max * 0.65){
            starCount = 5;
        } else if (finished < max * 0.75){
            starCount = 4;
        } else if (finished < max * 0.85){
            starCount = 3;
        } else if (finished < max * 0.91){
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Pending delayed work (the tap enabler and a queued nextTry) and any queued
            // ballUpdater are dropped so that nothing from the abandoned round fires after the
            // restart.
            UiHandler.cancelAll();

            cardsLayout.removeCallbacks(ballUpdater);

            // Retrying steps currentRound back one so that setupRound's increment lands on the
            // same round; a full restart sets it to 0 so setupRound moves to round 1.
            if (tryAgain){
                currentRound--;
                try {
                    // If the lookup throws, the catch sets the score to 0.
                    score = roundScores.get(currentRound);
                } catch (Throwable e){
                    score  = 0;
                    Logger.logException(e, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }
            } else {
                score = 0;
                currentRound = 0;
            }
            roundEnded = false;
            triesText.setText(String.format(getString(R.string.level8_score_format), 0));

            ballAnimation.cancel();
            startRound();
        } catch (Throwable t){
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
            return;
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        // Clears the highlight left on the card hit by the previous round's last tap.
        for (TextView tv : cardViews) {
            tv.setTextColor(ColorUtils.textColorPrimary);
        }
        nextTry();
        // The timer starts from zero only here; onPauseBlocked restarts it from the saved count.
        startTimer(0);
    }

    private void setupRound(){
        // Called by startRound both for a fresh round and, through checkRoundResult, after a
        // round's target is hit, so every call advances to the next round.
        currentRound++;
        switch (currentRound){
            case 1:
                durationStep = 350;
                headerText = getLevelTitle();
                // Round 1 targets range over 30 to 39, round 2 over 40 to 51 and round 3 over 50
                // to 61.
                target = 30 + random.nextInt(10);
                ruleText = String.format(getString(R.string.level30_rule_exact_format), target);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                // Starting sweep time in ms. nextTry subtracts durationStep before the first sweep,
                // so round 1 begins at 2600 - 350 = 2250 ms.
                sweepDuration = 2600;
                maxTime = round1TimeLimit;
                break;
            case 2:
                durationStep = 300;
                headerText = getString(R.string.success_congrats);
                target = 40 + random.nextInt(12);
                ruleText = String.format(getString(R.string.level30_rule_exact_format), target);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);

                // Rounds 2 and 3 reset the score here, because the score from the finished round
                // carries over otherwise.
                score = 0;
                sweepDuration = 2200;
                maxTime = round2TimeLimit;
                break;
            default:
                durationStep = 350;
                headerText = getString(R.string.success_congrats);
                target = 50 + random.nextInt(12);
                ruleText = String.format(getString(R.string.level30_rule_exact_format), target);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                sweepDuration = 2200;
                maxTime = round3TimeLimit;
                break;
        }

        targetText.setText(String.format(getString(R.string.level30_target_format), target));
        tryCount = 0;
        roundText = getRoundText();
        elapsedTicks = 0;
    }

    private void nextTry(){
        if (roundEnded || isStopped) return;
        pendingTap = false;
        roundActive = true;
        tryCount++;
        // Each try sweeps faster. In round 2 the duration goes 1900, 1600, 1300, and then 1150 ms,
        // where the floor takes over from 1000. In round 3 it goes 1850, 1500, 1150 and stays at
        // 1150.
        sweepDuration -= durationStep;
        if (sweepDuration < 1150){
            sweepDuration = 1150;
        }

        // The tries label shows the running score, not the try count.
        triesText.setText(String.format(getString(R.string.level8_score_format), score));
        postBallUpdate();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views and score storage are built only once; if the fragment's view is recreated, the
        // same rootView is returned, and only the progress bar is reset.
        if (rootView == null){
            initScores();
            levelNumber = 30;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level30, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }


    @Override
    public void onClick(View view) {
        if (roundEnded) return;
        if (!roundActive || !canTap){
            return;
        }
        // Cleared first, so a second tap before the next try starts is ignored.
        canTap = false;
        try {
            // freeze records how far the sweep had moved before cancel; the ball's real Y is then
            // set to that point, because clearing the animation would otherwise snap it back to
            // the layout top.
            ballAnimation.freeze();
            ballAnimation.cancel();
            ballImage.clearAnimation();

            ballImage.setY(cardsLayout.getY() + ballAnimation.getSavedProgress() * (cardsLayout.getHeight() - ballHeight));

        } catch (Exception e){}

        for (TextView tv : cardViews){
            tv.setTextColor(ColorUtils.textColorPrimary);
        }
        int scoreToAdd = 0;
        // The column is split into eleven bands of layoutHeight/11 pixels each, and the ball's
        // centre picks the band. For example, with a 1100 px layout the bands are 100 px tall, and
        // a centre 350 px below the top falls in the fourth band, worth 8 points. The integer
        // division leftover falls into the last band.
        if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11){
            cardViews.get(0).setTextColor(accentColor);
            scoreToAdd = 5;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 2){
            cardViews.get(1).setTextColor(accentColor);
            scoreToAdd = 6;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 3){
            cardViews.get(2).setTextColor(accentColor);
            scoreToAdd = 7;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 4){
            cardViews.get(3).setTextColor(accentColor);
            scoreToAdd = 8;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 5){
            cardViews.get(4).setTextColor(accentColor);
            scoreToAdd = 9;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 6){
            cardViews.get(5).setTextColor(accentColor);
            scoreToAdd = 10;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 7){
            cardViews.get(6).setTextColor(accentColor);
            scoreToAdd = 9;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 8){
            cardViews.get(7).setTextColor(accentColor);
            scoreToAdd = 8;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 9){
            cardViews.get(8).setTextColor(accentColor);
            scoreToAdd = 7;
        } else if ((int) ballImage.getY() + ballHeight/2 < (int) cardsLayout.getY() + layoutHeight/11 * 10){
            cardViews.get(9).setTextColor(accentColor);
            scoreToAdd = 6;
        } else {
            cardViews.get(10).setTextColor(accentColor);
            scoreToAdd = 5;
        }

        score+=scoreToAdd;
        triesText.setText(String.format(getString(R.string.level8_score_format), score));

        // A true result means the round is already decided (failed or target hit), so no further
        // try is queued.
        if (checkRoundResult()){
            roundActive = false;
        } else {
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the level stopped during the delay, the try is deferred to onPauseBlocked
                    // instead of starting a sweep on a stopped screen.
                    if (isStopped){
                        pendingTap = true;
                    } else {
                        nextTry();
                    }
                }
            }, tapDelay);
        }
    }

    private void startBallAnimation(){
        // The animation offsets from this Y, so the ball first has to be put at the top of the
        // column.
        ballImage.setY(cardsLayout.getY());
        // Moves the ball from 0 down to the column height minus the ball height, in absolute
        // pixels, so the ball never passes the bottom edge; the infinite reverse repeat makes it
        // bounce, with each one-way pass taking sweepDuration ms.
        ballAnimation = new FreezableTranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, cardsLayout.getHeight() - ballHeight);
        ballAnimation.setInterpolator(new LinearInterpolator());
        ballAnimation.setRepeatMode(Animation.REVERSE);
        ballAnimation.setRepeatCount(Animation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(sweepDuration);
        ballImage.startAnimation(ballAnimation);
    }

    private void showFailedScreen(boolean timesup) {
        try {
            // Stops here if the fragment is not attached, before getString is needed.
            if (!isAdded()) return;

            // These flags stop the timer task and block onClick and nextTry from going on after
            // the failure.
            roundEnded = true;
            roundActive = false;
            canTap = false;

            timer.cancel();
            callback.showFailed(getString(R.string.you_failed_upper), timesup ? getString(R.string.time_is_up)
                    : String.format(getString(R.string.level30_you_made_but_the_goal_was_format), score, target), "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "Level30Fragment setFailedScreen");
        }
    }


    private boolean checkRoundResult(){
        // Taps stay blocked from here until nextTry or the next round sets this again.
        roundActive = false;
        // Going over the target fails the round at once; points are never taken back.
        if (score > target){
            showFailedScreen(false);
            return true;
        }

        if (score == target){
            timer.cancel();
            // The round's result is the tick count at the moment the target was hit, so a lower
            // value is better in calculateStars.
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds){
                roundEnded = true;
                roundActive = false;
                canTap = false;
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
            return true;
        }
        return false;
    }

    private void startTimer(final int previous){

        elapsedTicks = previous;
        progressBar.setMax(maxTime);

        timer = new Timer();
        // The round number is captured so that a timeout posted for an earlier round is ignored if
        // the round has changed before it runs.
        final int round = currentRound;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stopping or ending the level cancels the task on its next tick; onPauseBlocked
                // starts a new Timer.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // With an initial delay of 0, the first tick runs at once, so the count reaches 1
                // immediately after the timer starts.
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // The failure screen touches views, so it is posted to the UI thread
                            // instead of running on the Timer thread.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (!roundEnded && round == currentRound)
                                        showFailedScreen(true);
                                }
                            });
                        }
                    }
                }
            }
        }, 0l, tickInterval);
    }


    @Override
    public void passRoundWithMaximum(){
        try {
            if (roundScores != null) {
                if (currentRound == 1){
                    // 64 % of the limit is just under the 0.65 threshold in calculateStars, so
                    // with a 100 ms tick round 1 records 192 of its 300 ticks; if all three rounds
                    // are passed this way, the result is 5 stars.
                    roundScores.put(1, (int) (round1TimeLimit * 0.64));
                } else if (currentRound == 2){
                    roundScores.put(2, (int) (round2TimeLimit * 0.64));
                } else if (currentRound == 3){
                    roundScores.put(3, (int) (round3TimeLimit * 0.64));
                }

            }
        } catch (Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes a running timer task cancel itself on its next tick and makes
        // onClick and nextTry return early.
        roundEnded = true;

        cardsLayout = null;
        triesText = null;

        scoreText = null;
        targetText = null;

        if (cardViews != null){
            cardViews.clear();
            cardViews = null;
        }

        try {
            if (ballImage != null) {
                ballImage.clearAnimation();
                ballImage = null;
            }
        } catch (Throwable t){}

        try {
            // Kept in a local so that the null check and the cancel call use the same reference.
            TranslateAnimation animation = ballAnimation;
            if (animation != null){
                animation.cancel();
            }
        } catch (Throwable t){}
    }

    private void applyTypeface(TextView textView){
        textView.setTypeface(AppPreferences.font);
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            // Only stops the ticks; elapsedTicks keeps its value so that onPauseBlocked can carry
            // on from it.
            timer.cancel();
        }
    }
}
