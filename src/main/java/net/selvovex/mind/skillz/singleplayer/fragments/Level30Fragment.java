/*
 * Runs a three-round timed level in which a ball bounces over a column of eleven number cards, and
 * each tap adds the card under the ball to a score that must hit a random target exactly.
 * startRound calls setupRound to pick the target and speeds, then shows the rules. nextRound
 * shuffles the cards, calls nextTry to speed the ball up and post ballPositioner, which starts the
 * animation and enables input. onClick freezes the ball, maps its centre to a card, adds that card
 * to the score and lets checkRoundComplete fail, advance or schedule another pass. A Timer counts
 * ticks per round; the tick counts of passed rounds go into roundScores, which calculateStars
 * grades.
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

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Level30
 * A ball moves over a column of cards; a tap adds the card under the ball to the score.
 * If you make more than the target sum, you fail
 * If equals, you pass, speed > score
 */

public class Level30Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Recreated by each startBallAnimation call; onClick reads its saved progress to pin the ball
     * where it stopped.
     */
    private FreezableTranslateAnimation ballAnimation;
    private int ballHeight;
    /**
     * Measured once in round 1 by ballPositioner and reused by onClick to split the column into
     * eleven bands.
     */
    private int numbersHeight;
    private int maxBallY;
    /**
     * Holds eleven views in top-to-bottom order; onClick's band index maps directly onto this
     * list.
     */
    private ArrayList<TextView> cardViews;
    /**
     * Holds eleven values, one per card view, so nextRound can index both lists with the same i
     * after shuffling.
     */
    private List<Integer> cardValues;
    private LinearLayout numbersLayout;
    private TextView targetView;
    private TextView triesView;
    private TextView scoreView;
    private int targetSum;
    private int score;
    private ImageView ballImage;
    /**
     * Milliseconds taken off the one-way ball pass on each nextTry, set per round by setupRound.
     */
    private int durationStep;

    /**
     * Round limits in timer ticks: 30000 ms divided by the tick length, so a 100 ms tick would
     * give 300 ticks.
     */
    private final int roundOneTime = 30000 / tickInterval;
    private final int roundTwoTime = 30500 / tickInterval;
    private final int roundThreeTime = 30000 / tickInterval;

    /**
     * Milliseconds between a non-final tap and the next ball pass started by nextTry.
     */
    private int tapDelay = 2200;
    /**
     * Together with inputReady, gates onClick; it is cleared as soon as a tap resolves a round.
     */
    private boolean roundRunning = false;
    private int attemptCount = 0;

    private Timer timer;
    /**
     * Set when the delayed nextTry fires while the level is stopped, so onPauseBlocked can run it
     * on resume.
     */
    private boolean tapPending = false;
    /**
     * Current one-way pass time in ms; it shrinks by durationStep on each try but never drops
     * below 1150.
     */
    private int duration;
    private Runnable ballPositioner;
    /**
     * Enabled a short random delay after the ball starts and cleared on each tap, so one pass
     * takes at most one tap.
     */
    private boolean inputReady;
    private int accentColor;


    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public Level30Fragment() {
    }


    /**
     * Returns true once the tap has decided the round: overshooting the target fails the level,
     * and an exact hit stores elapsedTicks as the round's result. It then either finishes the
     * level on the last round or moves straight to the next round's rules.
     */
    private boolean checkRoundComplete() {
        roundRunning = false;
        if(score > targetSum) {
            showFailedScreen(false);
            return true;
        }
        if (score == targetSum) {
            timer.cancel();
            roundScores.put(currentRound, elapsedTicks);

            // Only the third round ends the level; earlier rounds call startRound, whose
            // setupRound increments currentRound.
            if (currentRound == totalRounds) {
                roundEnded = true;
                roundRunning = false;
                inputReady = false;
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
            return true;
        }
        return false;
    }

    private void initViews() {
        roundScores = new SparseArray<>();
        random = new Random();

        // Runs after layout so the heights it reads are measured; in round 1 it caches the ball
        // and column heights that later rounds and onClick reuse.
        ballPositioner = new Runnable() {
            @Override
            public void run() {
                if (currentRound == 1 || currentRound == 5) {
                    ballImage.setY(numbersLayout.getY());
                    numbersHeight = numbersLayout.getHeight();
                    ballHeight = ballImage.getHeight();
                    maxBallY = numbersLayout.getHeight() - ballHeight;
                } else if (currentRound == 4 || currentRound == 9) {
                    ballImage.setY(numbersHeight - ballHeight + numbersLayout.getY());
                }
                roundRunning = true;
                // nextInt(150) gives 0 to 149, so taps are accepted 250 to 399 ms after the ball
                // starts moving.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputReady = true;
                    }
                }, random.nextInt(150) + 250);
                startBallAnimation();
            }
        };

        View relativeLayout = rootView.findViewById(R.id.relativeLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        accentColor = AppUtils.ColorUtils.getColor(R.color.colorAccent);
        numbersLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);
        triesView = (TextView) rootView.findViewById(R.id.text_view_tries);
        applyTypeface(triesView);

        ballImage = (ImageView) rootView.findViewById(R.id.image_ball);

        // Both the background and the card column take the click, so a tap anywhere on them
        // counts.
        relativeLayout.setOnClickListener(this);
        numbersLayout.setOnClickListener(this);


        scoreView = (TextView) rootView.findViewById(R.id.text_view_score);

        applyTypeface(scoreView);
        scoreView.setVisibility(View.VISIBLE);

        targetView = (TextView) rootView.findViewById(R.id.view_target);

        applyTypeface(targetView);
        targetView.setText(null);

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
        for (TextView cardView : cardViews) {
            applyTypeface(cardView);
        }

        cardValues = new ArrayList<>();
        cardValues.add(5);
        cardValues.add(7);
        cardValues.add(3);
        cardValues.add(1);
        cardValues.add(2);
        cardValues.add(11);
        cardValues.add(12);
        cardValues.add(13);
        cardValues.add(14);
        cardValues.add(15);
        cardValues.add(16);
    }

    /**
     * Advances currentRound first, so every caller gets the settings for the following round.
     * Rounds use 5, 6 and 7 picks, so round 2's target lies between 66 and 96. Round 1 does not
     * reset score here; restartRound sets it.
     */
    private void setupRound() {
        currentRound++;
        targetSum = 0;
        int cardsForRound;
        if(currentRound == 1) {
            cardsForRound = 5;
        } else if(currentRound == 2) {
            cardsForRound = 6;
        } else {
            cardsForRound = 7;
        }
        List<Integer> targetParts = new ArrayList<>();
        targetParts.add(11);
        targetParts.add(12);
        targetParts.add(13);
        targetParts.add(14);
        targetParts.add(15);
        targetParts.add(16);
        for(int i = 0; i < cardsForRound; i++ ) {
            // nextInt(size) draws an index from 0 to 5, so each pick adds 11 to 16. Round 1
            // sums 5 picks, giving a target between 55 and 80. Round 3 sums 7 picks, giving 77 to
            // 112.
            int randomIndex = random.nextInt(targetParts.size());
            targetSum += targetParts.get(randomIndex);
        }
        targetView.setText(String.format(getString(R.string.level30_target_format), targetSum));

        attemptCount = 0;
        roundText = getRoundText();
        elapsedTicks = 0;
        // After the first nextTry the pass time is 2250 ms in round 1, 1900 in round 2 and 1850 in
        // round 3.
        if (currentRound == 1) {
            durationStep = 350;
            duration = 2600;
            maxTime = roundOneTime;
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);

        } else if (currentRound == 2) {
            durationStep = 300;
            duration = 2200;
            maxTime = roundTwoTime;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            score = 0;
        } else {
            durationStep = 350;
            duration = 2200;
            maxTime = roundThreeTime;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            score = 0;
        }
    }

    /**
     * Skips work once the round is over or the level is stopped, otherwise shortens the pass and
     * posts ballPositioner to restart the ball. In round 1 the durations go 2250, 1900, 1550, 1200
     * and then stay at 1150.
     */
    private void nextTry() {
        if(roundEnded || isStopped) {
            return;
        }
        tapPending = false;
        roundRunning = true;
        attemptCount++;
        duration -= durationStep;
        if (duration < 1150) {
            duration = 1150;
        }
        triesView.setText(String.format(getString(R.string.level8_score_format), score));
        postBallUpdate();
    }


    /*
     * Ends the level and shows the failure message.
     */
    private void showFailedScreen(boolean isTimeOut) {
        // The isAdded check avoids getString and the callback after the fragment is detached. Any
        // error is logged instead of thrown.
        try {
            if (!isAdded()) return;
            roundEnded = true;
            roundRunning = false;
            inputReady = false;
            timer.cancel();
            String header = getString(R.string.you_failed_upper);
            String explanation;
            String info;
            if(isTimeOut) {
                explanation = getString(R.string.time_is_up);
                info = "";
            } else {
                explanation = String.format(getString(R.string.level30_you_made_but_the_goal_was_format), score, targetSum);
                info = "";
            }
            callback.showFailed(header, explanation, info, getRoundText());
        } catch (Throwable o) {
            Logger.logException(o, "Level30Fragment setFailedScreen");
        }
    }

    private void startBallAnimation() {
        ballImage.setY(numbersLayout.getY());
        // Moves from the column top down by column height minus ball height in absolute pixels.
        // With REVERSE and INFINITE repeats the ball runs down and up endlessly, each leg taking
        // duration ms.
        ballAnimation = new FreezableTranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, numbersLayout.getHeight() - ballHeight);
        ballAnimation.setInterpolator(new LinearInterpolator());
        ballAnimation.setRepeatMode(Animation.REVERSE);
        ballAnimation.setRepeatCount(Animation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(duration);
        ballImage.startAnimation(ballAnimation);
    }


    //Starts the round timer from the given tick count
    private void startTimer(int timePassed) {
        elapsedTicks = timePassed;
        progressBar.setMax(maxTime);
        timer = new Timer();
        // The captured round number keeps a timer that outlives its round from failing a later
        // one.
        final int round = currentRound;
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // On timeout the bar is reset and the failure screen is posted to the UI thread,
                // because showFailedScreen touches views and runs on the timer thread otherwise.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if(roundEnded)
                        return;
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    // A detached fragment has no activity to post to, so the task just stops.
                    if(activity == null) {
                        cancel();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(roundEnded || round != currentRound) return;
                            showFailedScreen(true);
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
        // onLevelStop cancelled the timer but kept elapsedTicks, so this restarts it from the same
        // tick.
        startTimer(elapsedTicks);
        if (tapPending) nextTry();
    }


    /**
     * Posting to the column's queue runs ballPositioner only after pending layout passes.
     */
    public void postBallUpdate() {
        numbersLayout.post(ballPositioner);
    }

    /**
     * Compares the summed winning ticks of all three rounds with their summed limits. Under 65%
     * earns 5 stars, under 75% earns 4, under 85% earns 3, under 91% earns 2, and anything slower
     * earns 1. For example, limits of 300, 305 and 300 ticks total 905, so 588 ticks still earns 5
     * stars.
     */
    @Override
    public void calculateStars() {
        int totalTime = roundOneTime + roundTwoTime + roundThreeTime;
        int reactionTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (reactionTime < totalTime * 0.65) {
            starCount = 5;
        } else if (reactionTime < totalTime * 0.75) {
            starCount = 4;
        } else if (reactionTime < totalTime * 0.85) {
            starCount = 3;
        } else if (reactionTime < totalTime * 0.91) {
            starCount = 2;
        }
    }

    /* Restarts the current round or the whole level */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Drops pending delayed tries, input enabling and ball starts so they cannot act on
            // the restarted round.
            UiHandler.cancelAll();
            numbersLayout.removeCallbacks(ballPositioner);
            if (tryAgain) {
                // Stepping back one round makes the increment in setupRound replay the same round.
                // The other branch resets to 0 so play starts again at round 1.
                currentRound--;
                try {
                    // SparseArray returns null for a missing round, and unboxing that null throws,
                    // which the catch turns into a score of 0.
                    score = roundScores.get(currentRound);
                } catch (Throwable t) {
                    score = 0;
                    Logger.logException(t, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }
            } else {
                score = 0;
                currentRound = 0;
            }

            roundEnded = false;

            triesView.setText(String.format(getString(R.string.level8_score_format), 0));
            ballAnimation.cancel();
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    /* Shows the rules of the next round */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Shuffles card values onto the cards and resets their colours before the first pass and the
     * timer start.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        Collections.shuffle(cardValues);
        for(int i = 0; i < cardViews.size(); i++) {
            cardViews.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
            cardViews.get(i)
                    .setText(cardValues.get(i) + "");
        }
        nextTry();
        startTimer(0);
    }

    /**
     * Records 64% of the round's limit, just below calculateStars' 65% cut, so rounds passed this
     * way still count toward 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (roundOneTime * 0.64));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (roundTwoTime * 0.64));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (roundThreeTime * 0.64));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Marks the round ended before dropping views, so timer ticks and clicks that arrive later
     * return early.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        numbersLayout = null;triesView = null;
        scoreView = null;targetView = null;

        if(cardViews != null) {
            cardViews.clear();cardViews = null;
        }

        try{if(ballImage != null) {
                ballImage.clearAnimation();ballImage = null;}
        } catch (Throwable t) {}

        try{if(ballAnimation != null) {
            ballAnimation.cancel();}
        } catch (Throwable t) {}
    }

    @Override
    public void onLevelStop() {
        // Only stops the timer; elapsedTicks is kept for onPauseBlocked.
        super.onLevelStop();
        if(timer != null) timer.cancel();
    }

    @Override
    public void onClick(View v) {
        if(roundEnded) {
            return;
        }
        if (!roundRunning || !inputReady) {
            return;
        }
        // Cleared before any work so a second tap during the same pass is ignored.
        inputReady = false;
        try {
            // Freezing before cancel keeps the saved progress, which is used as a 0-to-1 fraction
            // of the travel range so the ball stays where it was instead of snapping back.
            ballAnimation.freeze();
            ballAnimation.cancel();
            ballImage.clearAnimation();
            ballImage.setY(numbersLayout.getY() + ballAnimation.getSavedProgress() * (numbersLayout.getHeight() - ballHeight));
        } catch (Exception ignored) {
        }

        for(TextView textView : cardViews) {
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        // Uses the ball's vertical centre. With the column at y 100 and 560 px tall, step is 50. A
        // ball top of 230 with height 40 gives key 250, which fails the checks below 150, 200 and
        // 250 and lands at index 3.
        int key = (int) ballImage.getY() + ballHeight / 2;
        int step = numbersHeight / 11;

        int value;
        if (key < (int) numbersLayout.getY() + step) {
            cardViews.get(0)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(0)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 2) {
            cardViews.get(1)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(1)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 3) {
            cardViews.get(2)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(2)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 4) {
            cardViews.get(3)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(3)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 5) {
            cardViews.get(4)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(4)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 6) {
            cardViews.get(5)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(5)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 7) {
            cardViews.get(6)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(6)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 8) {
            cardViews.get(7)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(7)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 9) {
            cardViews.get(8)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(8)
                    .getText().toString());
        } else if (key < (int) numbersLayout.getY() + step * 10) {
            cardViews.get(9)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(9)
                    .getText().toString());
        } else {
            cardViews.get(10)
                    .setTextColor(accentColor);
            value = Integer.parseInt(cardViews.get(10)
                    .getText().toString());
        }
        // The value comes back from the card text written in nextRound.
        score += value;
        triesView.setText(String.format(getString(R.string.level8_score_format), score));


        if(checkRoundComplete()) {
            roundRunning = false;
        } else {
            // The next pass starts after tapDelay. If the level is stopped by then, the try is
            // deferred through tapPending.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isStopped) {
                        tapPending = true;
                        return;
                    }
                    nextTry();
                }
            }, tapDelay);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built and the level constants set only once, because rootView is kept if the
        // view is created again. The progress bar reset and argument handling still run on every
        // call.
        if (rootView == null) {
            initScores();
            levelNumber = 344;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level141, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
