/*
 * Runs a three-round tapping level: a ball slides up and down over a column of eleven number
 * cards, each tap freezes it and adds the value of the card under its centre to the score, and a
 * round is won only when the score equals the target exactly. startRound calls setupRound to pick
 * the target, speed and time limit and shows an intro. nextRound then deals shuffled cards, calls
 * advanceRound to start the ball through the posted positionBall runnable, and starts the tick
 * timer. onClick feeds checkRoundEnd, which fails on overshoot, records elapsed ticks on an exact
 * hit, or lets a delayed advanceRound restart the ball faster. The timer thread and the UI share
 * roundEnded, currentRound and elapsedTicks, and calculateStars turns the recorded ticks into a
 * star count.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BallPickFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * тумблеры с цифрами
     */
    private LinearLayout numberLayout;
    /**
     * View с текстом, показывающий набранные очки
     */
    private TextView triesText;
    /**
     * view текущего счета
     */
    private TextView scoreText;
    /**
     * View - цель на раунд
     */
    private TextView targetText;

    private Timer timer;
    /**
     * Round time limits in timer ticks, about 30 seconds (30.5 for round two) divided by
     * tickInterval; each serves as maxTime for the progress bar and as part of the total in
     * calculateStars.
     */
    private final int roundOneTime = 30000 / tickInterval;
    private final int roundTwoTime = 30500 / tickInterval;
    private final int roundThreeTime = 30000 / tickInterval;
    /**
     * Milliseconds between a tap that did not end the round and the next advanceRound; the
     * highlighted card stays visible meanwhile.
     */
    private int resultDelay = 2200;

    /**
     * Kept so onClick can freeze it and read how far along the ball was.
     */
    private FreezableTranslateAnimation ballAnimation;

    /**
     * счет
     */
    private int score;
    /**
     * Duration in ms of one sweep of the ball across the cards; each advanceRound shrinks it by
     * durationStep, never below 1150.
     */
    private int moveDuration;
    /**
     * Becomes true only after a short random delay once the ball starts moving, and each tap
     * clears it, so one sweep takes at most one tap.
     */
    private boolean canTap;

    private int highlightColor;
    /**
     * True while the ball moves and a tap counts; checkRoundEnd and showFailScreen clear it.
     */
    private boolean roundActive = false;
    /**
     * Exact sum the player must reach; going past it fails the round.
     */
    private int targetValue;
    private int durationStep;
    private int tryCount = 0;
    /**
     * Set when the post-tap delay ends while the level is stopped, so onPauseBlocked can run the
     * skipped advanceRound.
     */
    private boolean pendingNextRound = false;

    /**
     * Created once in initViews and posted on numberLayout, so restartRound can remove this same
     * instance.
     */
    private Runnable positionBall;

    /**
     * Height of the card column measured in round one; onClick divides it by 11 to find each
     * card's band.
     */
    private int layoutHeight;
    private int ballHeight;
    private ImageView ballImage;
    private int ballTravel;
    /**
     * The eleven card views in top-to-bottom order; index i must match band i in onClick.
     */
    private ArrayList<TextView> cardViews;


    private void initViews() {
        roundScores = new SparseArray<>();
        random = new Random();
        positionBall = new Runnable() {

            @Override
            public void run() {
                // Measurements are taken at round one and reused by later rounds; round one also
                // puts the ball at the top of the column.
                if (currentRound == 1 || currentRound == 5) {
                    ballImage.setY(numberLayout.getY());
                    layoutHeight = numberLayout.getHeight();
                    ballHeight = ballImage.getHeight();
                    ballTravel = numberLayout.getHeight() - ballHeight;
                } else if (currentRound == 4 || currentRound == 9) {
                    ballImage.setY(layoutHeight - ballHeight + numberLayout.getY());
                }
                // The animation starts at once, but tapping is enabled only 250 to 399 ms later.
                roundActive = true;
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canTap = true;
                    }
                }, 250 + random.nextInt(150));
                startBallAnimation();
            }
        };
        View relativeLayout = rootView.findViewById(R.id.relativeLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        highlightColor = AppUtils.ColorUtils.getColor(R.color.colorAccent);
        numberLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);
        triesText = (TextView) rootView.findViewById(R.id.text_view_tries);

        applyTypeface(triesText);

        ballImage = (ImageView) rootView.findViewById(R.id.image_ball);
        relativeLayout.setOnClickListener(this);

        numberLayout.setOnClickListener(this);

        scoreText = (TextView) rootView.findViewById(R.id.text_view_score);
        applyTypeface(scoreText);
        scoreText.setVisibility(View.VISIBLE);

        targetText = (TextView) rootView.findViewById(R.id.view_target);
        applyTypeface(targetText);
        targetText.setText(null);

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

        for (TextView textView : cardViews) {
            applyTypeface(textView);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only on the first call; later calls reuse rootView and only reset the
        // progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 141;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level141, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Increments currentRound and sets its target, starting sweep duration, duration step and time
     * limit; cards and timer are left to nextRound. Example: round two picks a target from 50 to
     * 61 and starts moveDuration at 2200, so after nextRound's advanceRound its first sweep lasts
     * 1900 ms.
     */
    private void setupRound() {
        currentRound++;
        if (currentRound == 1) {
            durationStep = 350;
            headerText = getLevelTitle();
            targetValue = 40 + random.nextInt(10);
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetValue);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            moveDuration = 2500+100;
            maxTime = roundOneTime;
        } else if (currentRound == 2) {
            durationStep = 300;
            headerText = getString(R.string.success_congrats);
            targetValue = 50 + random.nextInt(12);
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetValue);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            // Rounds two and three start the score from zero; for round one restartRound or the
            // field default supplies zero.
            score = 0;
            moveDuration = 2100+100;
            maxTime = roundTwoTime;
        } else {
            durationStep = 350;
            headerText = getString(R.string.success_congrats);
            targetValue = 60 + random.nextInt(12);
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetValue);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            score = 0;
            moveDuration = 2100+100;
            maxTime = roundThreeTime;
        }
        targetText.setText(String.format(getString(R.string.level30_target_format), targetValue));
        //resetting tries every round
        tryCount = 0;
        roundText = getRoundText();
        elapsedTicks = 0;
    }

    /**
     * Starts the next sweep after a tap that did not end the round, or the first sweep from
     * nextRound, and does nothing once the round has ended or the level is stopped. Example for
     * round one: 2600 becomes 2250 for the first sweep, then 1900, 1550, 1200, and then stays at
     * 1150.
     */
    private void advanceRound() {
        if (roundEnded || isStopped) {
            return;
        }
        pendingNextRound = false;
        roundActive = true;
        tryCount++;
        moveDuration -= durationStep;
        if (moveDuration<1100+50)moveDuration=1100+50;
        triesText.setText(String.format(getString(R.string.level8_score_format), score));

        startPositioning();
    }

    private void showFailScreen(boolean timeExceeded) {
        try{

        // Can be reached from the timer's runOnUiThread after the fragment is detached, so it
        // returns early then; other exceptions are only logged.
        if (!isAdded())return;

        roundEnded = true;
        roundActive = false;
        canTap = false;
        timer.cancel();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                timeExceeded ?
                        getString(R.string.time_is_up) :
                        String.format(getString(R.string.level30_you_made_but_the_goal_was_format),score, targetValue),
                "",
                getRoundText());
        }catch (Throwable e){
            Logger.logException(e, "Level30Fragment setFailedScreen");
        }
    }

    /**
     * Called after each tap with the new score. Returns true when the round is over, either failed
     * by overshoot or won by an exact hit, so onClick schedules no next sweep. Returns false while
     * the score is still below the target. On an exact hit the elapsed ticks go into roundScores
     * for calculateStars.
     */
    private boolean checkRoundEnd() {
        roundActive = false;
        if (score > targetValue) {
            showFailScreen(false);
            return true;
        }

        if (score == targetValue) {
            timer.cancel();
            roundScores.put(currentRound, elapsedTicks);

            if (currentRound == totalRounds) {
                roundEnded = true;
                roundActive = false;
                canTap = false;
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                // Shows the intro for the next round. Its cards and timer start in nextRound.
                startRound();
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a linear, endlessly reversing slide from the top of the card column down by its
     * height minus the ball height, so the ball reaches from the first card to the last; each leg
     * lasts moveDuration ms.
     */
    private void startBallAnimation() {
        ballImage.setY(numberLayout.getY());

        ballAnimation = new FreezableTranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, numberLayout.getHeight() - ballHeight);
        ballAnimation.setInterpolator(new LinearInterpolator());
        ballAnimation.setRepeatMode(Animation.REVERSE);
        ballAnimation.setRepeatCount(Animation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(moveDuration);
        ballImage.startAnimation(ballAnimation);
    }

    /**
     * Restarts the round timer from startTime ticks; cancelling the old Timer first keeps a single
     * timer running when onPauseBlocked resumes. It ticks every tickInterval ms, the first tick at
     * once, advances progressBar and posts a time-up failure at maxTime.
     */
    private void startTimer(int startTime) {
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        // Captured so that a time-up reaching the UI thread after the round has changed is
        // dropped.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Tasks of an ended or stopped level cancel themselves on their next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }

                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (roundEnded || round != currentRound) {
                                return;
                            }
                            showFailScreen(true);
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        startTimer(elapsedTicks);
        if (pendingNextRound) {
            advanceRound();
        }
    }

    /**
     * должен среагировать и показать счет
     */
    @Override
    public void onClick(View v) {

        // A tap counts only while the round runs, the ball moves and tapping is enabled; clearing
        // canTap at once makes any further tap wait for the next positionBall.
        if (roundEnded) {
            return;
        }

        if (!roundActive || !canTap) {
            return;
        }
        canTap=false;

        // The animation only moves the ball's drawing, so its saved fraction becomes a real Y
        // before clearAnimation. Example: fraction 0.5 over a 1100 px column with a 100 px ball
        // puts the ball's top 500 px below the column top. A failure here is ignored and the
        // ball's current Y is used.
        try {
            ballAnimation.freeze();
            ballAnimation.cancel();
            ballImage.clearAnimation();
            float fraction = ballAnimation.getSavedProgress();
            float totalHeight = numberLayout.getHeight();
            ballImage.setY(numberLayout.getY() + fraction * (totalHeight - ballHeight));
        } catch (Exception e) {
        }

        for (TextView cardView : cardViews) {
            cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        // Picks the card under the ball's centre: the band index is (centre minus column top) /
        // (layoutHeight / 11), and anything past band 9 goes to the last card. Example: column top
        // 200, layoutHeight 1100, card height 100, centre 455 is not below 400 but is below 500,
        // so the third card is chosen.
        int currentPosition = (int) ballImage.getY() + ballHeight / 2;
        int cardHeight = layoutHeight / 11;

        int choice;
        if (currentPosition < cardHeight + (int) numberLayout.getY()) {
            cardViews.get(0).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(0).getText().toString());
        } else if (currentPosition < cardHeight * 2 + (int) numberLayout.getY()) {
            cardViews.get(1).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(1).getText().toString());
        } else if (currentPosition < cardHeight * 3 + (int) numberLayout.getY()) {
            cardViews.get(2).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(2).getText().toString());
        } else if (currentPosition < cardHeight * 4 + (int) numberLayout.getY()) {
            cardViews.get(3).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(3).getText().toString());
        } else if (currentPosition < cardHeight * 5 + (int) numberLayout.getY()) {
            cardViews.get(4).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(4).getText().toString());
        } else if (currentPosition < cardHeight * 6 + (int) numberLayout.getY()) {
            cardViews.get(5).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(5).getText().toString());
        } else if (currentPosition < cardHeight * 7 + (int) numberLayout.getY()) {
            cardViews.get(6).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(6).getText().toString());
        } else if (currentPosition < cardHeight * 8 + (int) numberLayout.getY()) {
            cardViews.get(7).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(7).getText().toString());
        } else if (currentPosition < cardHeight * 9 + (int) numberLayout.getY()) {
            cardViews.get(8).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(8).getText().toString());
        } else if (currentPosition < cardHeight * 10 + (int) numberLayout.getY()) {
            cardViews.get(9).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(9).getText().toString());
        } else {
            cardViews.get(10).setTextColor(highlightColor);
            choice = Integer.parseInt(cardViews.get(10).getText().toString());
        }

        score += choice;
        triesText.setText(String.format(getString(R.string.level8_score_format), score));

        //check success
        if (checkRoundEnd()) {
            roundActive = false;
            return;
        }

        // After resultDelay the next, faster sweep starts; if the level is stopped at that moment
        // it waits for onPauseBlocked.
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStopped) {
                    pendingNextRound = true;
                } else {
                    advanceRound();
                }
            }
        }, resultDelay);

    }

    /**
     * Queues positionBall through numberLayout instead of calling it directly, so it runs later on
     * the UI thread.
     */
    public void startPositioning() {
        numberLayout.post(positionBall);
    }

    @Override
    public void calculateStars() {
        int totalTime = roundOneTime + roundTwoTime + roundThreeTime;
        int spentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (spentTime < 0.65 * totalTime) {
            starCount = 5;
        } else if (spentTime < 0.75 * totalTime) {
            starCount = 4;
        } else if (spentTime < 0.85 * totalTime) {
            starCount = 3;
        } else if (spentTime < 0.91 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public void startRound() {
        // Shows the round intro; nextRound is expected to follow to deal the cards and start the
        // timer.
        setupRound();
        callback.showMessage(headerText, ruleText,  tapToContinueText,
                 roundText, delay);
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Cancels pending UiHandler work and the queued positionBall, so no old sweep or
            // deferred advance fires into the restarted round.
            UiHandler.cancelAll();
            numberLayout.removeCallbacks(positionBall);

            if (tryAgain) {
                // Stepping back one round lets setupRound in startRound increment it to the same
                // round again; if reading roundScores fails, the score falls back to 0.
                currentRound--;
                try {
                    score = roundScores.get(currentRound);
                } catch (Throwable e) {
                    score = 0;
                    Logger.logException(e, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }
            } else {
                score = 0;
                // A full restart begins again from round one.
                currentRound = 0;

            }
            roundEnded = false;
            triesText.setText(String.format(getString(R.string.level8_score_format), 0));
            ballAnimation.cancel();
            startRound();
        } catch (Throwable throwable) {
            Log.w("me2", "button_back_clicked :\n" + throwable.getMessage());
        }
    }

    @Override
    public void nextRound() {
        // Deals two cards each of 5 to 9 and one 10, totalling 80, shuffled over the eleven cards,
        // then starts the first sweep and the timer from zero.
        roundEnded = false;
        List<Integer> rectList = new ArrayList<>();
        rectList.add(5);
        rectList.add(5);
        rectList.add(6);
        rectList.add(6);
        rectList.add(7);
        rectList.add(7);
        rectList.add(8);
        rectList.add(8);
        rectList.add(9);
        rectList.add(9);
        rectList.add(10);
        Collections.shuffle(rectList);
        for (int i = 0; i < cardViews.size(); i++) {
            cardViews.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
            cardViews.get(i).setText("" + rectList.get(i));
        }
        advanceRound();
        startTimer(0);

    }

    @Override
    public void passRoundWithMaximum() {
        // Records each round's time at 64% of its limit, just under the 65% five-star threshold,
        // so a round passed this way counts toward five stars.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTime * 0.64));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.64));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.64));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops view and callback references; setting roundEnded makes a still-running timer task
        // cancel itself on its next tick.
        releaseViews();
        callback = null;
        roundEnded = true;
        numberLayout = null;
        triesText = null;
        scoreText = null;
        targetText = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
        try{
        if (ballImage != null) {
            ballImage.clearAnimation();
            ballImage = null;
        }
            }catch (Throwable t){

        }

        try{
        if (ballAnimation != null) {
            ballAnimation.cancel();
        }
        }catch (Throwable t){

        }
    }

    @Override
    public void onLevelStop() {
        // Stops the timer; onPauseBlocked restarts it from elapsedTicks.
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

}
