/*
 * Runs a three-round tapping game: a ball sweeps up and down over a column of 11 shuffled number
 * cards, each tap stops it and adds the card under its center to the score, and a round is won
 * when the score hits a random target exactly. It fails if the score goes over the target or the
 * countdown runs out. startRound calls setupRound, which sets the target and the speeds, and then
 * shows the intro message. nextRound fills the cards and starts the first turn and the timer. Each
 * turn, advanceTurn shortens the sweep and posts ballSyncRunnable, which starts the ball and
 * enables input. onClick scores the tap and either ends the round through checkRoundEnd or
 * schedules the next turn. Elapsed ticks per round go into roundScores, and calculateStars ranks
 * their sum.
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

/**
 * Registered as the click listener of both the root layout and the numbers column, so a tap
 * anywhere counts as a stop.
 */
public class NumberCardRoundFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Runs on a background thread; startTimer replaces it, and it is cancelled on success, on fail
     * and on stop.
     */
    private Timer countdownTimer;

    private LinearLayout numbersLayout;
    private ArrayList<TextView> cardViews;
    private TextView scoreView;
    private TextView targetView;
    private TextView triesView;
    private ImageView ballImage;
    /**
     * Built again on each turn by startBallAnimation; onClick reads its saved progress to place
     * the ball where it was stopped.
     */
    private FreezableTranslateAnimation ballAnimation;

    private int accentColor;
    /**
     * Milliseconds removed from animDurationMs on every turn, so the ball speeds up as the round
     * goes on.
     */
    private int scoreStep;
    private int score;
    private int targetSum;
    private List<Integer> cardValues;
    /**
     * numbersHeight and ballHeight are measured inside ballSyncRunnable once the layout exists;
     * onClick divides numbersHeight into 11 card slots.
     */
    private int numbersHeight;
    private int ballHeight;
    private int animDurationMs;
    /**
     * Pixel travel of the ball, equal to the column height minus the ball height.
     */
    private int maxBallY;
    /**
     * Pause after a scoring tap before the next turn starts.
     */
    private int tapDelayMs = 2200;

    /**
     * Set a random 250 to 399 ms after the ball starts and cleared by the first tap, so each turn
     * takes one tap.
     */
    private boolean inputEnabled;

    /**
     * Round lengths in timer ticks, fixed in the constructor.
     */
    private final int roundDuration1;
    private final int roundDuration2;
    private final int roundDuration3;
    private int attemptCount = 0;

    /**
     * Positions the ball and starts its animation; it is posted to numbersLayout so it runs after
     * layout and reads real heights.
     */
    private Runnable ballSyncRunnable;

    private boolean roundRunning = false;
    /**
     * Set when the delayed next turn fires while the level is stopped; onPauseBlocked consumes it.
     */
    private boolean pendingAdvance = false;

    /**
     * Resumes the countdown from elapsedTicks instead of zero, then runs any turn that was put off
     * during the pause.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        startTimer(elapsedTicks);
        if (pendingAdvance) {
            advanceTurn();
        }
    }

    public void syncBallPosition() {
        numbersLayout.post(ballSyncRunnable);
    }

    /**
     * Converts milliseconds to ticks; with a tickInterval of 100 ms, rounds 1 and 3 get 300 ticks
     * and round 2 gets 305.
     */
    public NumberCardRoundFragment(){
        super();
        roundDuration1 = 30000 / tickInterval;
        roundDuration2 = 30500 / tickInterval;
        roundDuration3 = 30000 / tickInterval;
    }

    /**
     * Lower elapsed time earns more stars. For example, with totals 300+305+300=905 ticks and 550
     * ticks used, 550 < 0.65*905=588.25 gives 5 stars. Each of rounds 1 to 3 must have an entry in
     * roundScores.
     */
    @Override
    public void calculateStars() {
        final int totalTime = roundDuration1 + roundDuration2 + roundDuration3;
        final int solvedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (solvedTime < 0.65 * totalTime) {
            starCount = 5;
        }
        else if (solvedTime < 0.75 * totalTime) {
            starCount = 4;
        }
        else if (solvedTime < 0.85 * totalTime) {
            starCount = 3;
        }
        else if (solvedTime < 0.91 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            UiHandler.cancelAll();
            // Drops a queued ball sync so the old turn cannot restart the ball.
            numbersLayout.removeCallbacks(ballSyncRunnable);
            // setupRound increments currentRound, so stepping back one here makes startRound
            // replay the same round; setupRound resets score to 0 again for round 2 and later.
            if (tryAgain) {
                --currentRound;
                try {
                    score = roundScores.get(currentRound);
                } catch (Throwable e) {
                    score = 0;
                    Logger.logException(e, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }
            } else {
                score = 0;
                currentRound = 0;
            }
            roundEnded = false;
            triesView.setText(String.format(getString(R.string.level8_score_format), 0));
            ballAnimation.cancel();
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Returns true once the round is decided. For example, with a target of 60 and a score of 58,
     * tapping a 3 makes 61, which fails; tapping a 2 makes 60, which wins.
     */
    private boolean checkRoundEnd() {
        roundRunning = false;
        if (score > targetSum) {
            showFailScreen(false);
            return true;
        }
        if (score == targetSum) {
            countdownTimer.cancel();
            roundEnded = true;
            // The elapsed ticks become this round's result; calculateStars sums them.
            roundScores.put(currentRound, elapsedTicks);
            // After the last round, input stops and stars are computed; otherwise the next round
            // is set up and shown.
            if (currentRound == totalRounds) {
                roundRunning = false;
                inputEnabled = false;
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
            return true;
        }
        return false;
    }

    /**
     * setupRound must run first, because it fills the header, rule and round texts that the
     * message shows.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText,
                ruleText,
                tapToContinueText,
                roundText,
                delay);
    }

    private void initViews() {
        roundScores = new SparseArray<>();
        random = new Random();

        // The measuring branch runs only for the listed round numbers; other rounds reuse the
        // stored heights. The input delay is nextInt(150)+250, so 250 to 399 ms.
        ballSyncRunnable = new Runnable() {
            @Override
            public void run() {
                switch (currentRound) {
                    case 1:
                    case 5:
                        ballImage.setY(numbersLayout.getY());
                        numbersHeight = numbersLayout.getHeight();
                        ballHeight = ballImage.getHeight();
                        maxBallY = numbersLayout.getHeight() - ballHeight;
                        break;
                    case 4:
                    case 9:
                        ballImage.setY(numbersHeight - ballHeight + numbersLayout.getY());
                        break;
                }
                roundRunning = true;
                int delay = random.nextInt(150) + 250;
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputEnabled = true;
                    }
                }, delay);
                startBallAnimation();
            }
        };

        final View layout = rootView.findViewById(R.id.relativeLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        accentColor = AppUtils.ColorUtils.getColor(R.color.colorAccent);

        numbersLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);

        triesView = (TextView) rootView.findViewById(R.id.text_view_tries);
        applyTypeface(triesView);

        ballImage = (ImageView) rootView.findViewById(R.id.image_ball);

        layout.setOnClickListener(this);
        numbersLayout.setOnClickListener(this);

        scoreView = (TextView) rootView.findViewById(R.id.text_view_score);
        applyTypeface(scoreView);
        scoreView.setVisibility(View.VISIBLE);

        targetView = (TextView) rootView.findViewById(R.id.view_target);
        applyTypeface(targetView);
        targetView.setText(null);

        // Card views and cardValues both hold 11 entries; nextRound pairs them by index, so the
        // two lists must stay the same size.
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

        // Same size as cardViews; nextRound shuffles these and writes them into the cards, and
        // onClick parses the value back from the card text.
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
     * Advances currentRound and draws the target as a sum of 5, 6 or 7 random values for rounds 1,
     * 2 and 3 and later. For example, round 1 draws 11, 14, 16, 12 and 13 for a target of 66.
     */
    private void setupRound(){
        currentRound++;
        targetSum = 0;
        int countCardsToSum = currentRound == 1 ? 5 : currentRound == 2 ? 6: 7;
        List<Integer> targetPool = new ArrayList<>();
        targetPool.add(11);
        targetPool.add(12);
        targetPool.add(13);
        targetPool.add(14);
        targetPool.add(15);
        targetPool.add(16);
        for (int i = 0; i < countCardsToSum; i++) {
            // Draws come from 11 to 16. Round 1 targets fall between 55 and 80, round 2 between
            // 66 and 96, round 3 between 77 and 112.
            targetSum += targetPool.get(random.nextInt(targetPool.size()));
        }
        targetView.setText(String.format(getString(R.string.level30_target_format), targetSum));
        // Turn count, elapsed ticks and the round label restart for each round.
        attemptCount = 0;
        roundText = getRoundText();
        elapsedTicks = 0;

        // advanceTurn subtracts scoreStep before the first sweep, so the first sweep lasts
        // 2600-350=2250 ms in round 1, 2200-300=1900 ms in round 2 and 2200-350=1850 ms in round
        // 3.
        switch (currentRound) {
            case 1:
                scoreStep = 350;
                headerText = getLevelTitle();
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                animDurationMs = 2600;
                maxTime = roundDuration1;
                break;
            case 2:
                scoreStep = 300;
                headerText = getString(R.string.success_congrats);
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                // Only rounds 2 and later clear the score here; round 1 relies on its starting
                // value or on restartRound.
                score = 0;
                animDurationMs = 2200;
                maxTime = roundDuration2;
                break;
            default:
                scoreStep = 350;
                headerText = getString(R.string.success_congrats);
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                animDurationMs = 2200;
                maxTime = roundDuration3;
                break;
        }
    }

    /**
     * Shuffles the values into the cards and resets their colors, then starts the first turn and a
     * fresh countdown from zero.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        Collections.shuffle(cardValues);
        for (int i = 0; i < cardViews.size(); i++) {
            cardViews.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
            cardViews.get(i).setText(String.valueOf(cardValues.get(i)));
        }
        advanceTurn();
        startTimer(0);
    }

    /**
     * Does nothing once the round is over or the level is stopped. The sweep time falls by
     * scoreStep each turn down to a floor of 1150 ms; in round 1 it goes 2250, 1900, 1550, 1200,
     * then 850, which is clamped to 1150.
     */
    private void advanceTurn() {
        if (roundEnded || isStopped) {
            return;
        }
        pendingAdvance = false;
        roundRunning = true;
        attemptCount++;
        animDurationMs -= scoreStep;
        if (animDurationMs < 1150) {
            animDurationMs = 1150;
        }
        triesView.setText(String.format(getString(R.string.level8_score_format), score));
        syncBallPosition();
    }

    /**
     * isTimeUp picks the message: time up, or the reached score against the target. The isAdded
     * check guards getString, which throws on a detached fragment.
     */
    private void showFailScreen(boolean isTimeUp) {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            roundRunning = false;
            inputEnabled = false;
            countdownTimer.cancel();
            callback.showFailed(getString(R.string.you_failed_upper),
                    isTimeUp ? getString(R.string.time_is_up) :
                            String.format(getString(R.string.level30_you_made_but_the_goal_was_format), score, targetSum),
                    "",
                    getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level30Fragment setFailedScreen");
        }
    }

    /**
     * The ball starts at the top of the column and moves down by the column height minus the ball
     * height, then reverses forever. It is linear, so position grows evenly with progress, and one
     * sweep lasts animDurationMs.
     */
    private void startBallAnimation() {
        ballImage.setY(numbersLayout.getY());
        ballAnimation = new FreezableTranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, numbersLayout.getHeight() - ballHeight);
        ballAnimation.setInterpolator(new LinearInterpolator());
        ballAnimation.setRepeatMode(Animation.REVERSE);
        ballAnimation.setRepeatCount(Animation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(animDurationMs);
        ballImage.startAnimation(ballAnimation);
    }

    /**
     * Counts ticks from startTicks every tickInterval ms and mirrors them on the progress bar. The
     * old timer is cancelled first so two timers never count at once. Reaching maxTime shows the
     * time-up fail on the UI thread.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Sets the bar to a one-step range and leaves it at 0, so it shows empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        final Activity runnableActivity = getActivity();
                        // A null activity means the fragment is no longer attached, so the task
                        // stops without showing a fail screen.
                        if (runnableActivity == null) {
                            cancel();
                        } else {
                            runnableActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        showFailScreen(true);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView view) {
        view.setTypeface(AppPreferences.font);
    }

    /**
     * Records 64% of the round's ticks, just under the 0.65 five-star line; for example, 300 ticks
     * store 192.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundDuration1 * 0.64));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundDuration2 * 0.64));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundDuration3 * 0.64));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded makes the timer task and onClick return early once the views below are
     * nulled.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        numbersLayout = null;
        triesView = null;
        scoreView = null;
        targetView = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
        try {
            if(ballImage != null){
                ballImage.clearAnimation();
                ballImage = null;
            }
        } catch (Throwable ignore){}
        try {
            if (ballAnimation != null) {
                ballAnimation.cancel();
            }
        } catch (Throwable ignore){}
    }

    /**
     * Only the countdown is cancelled here; onPauseBlocked restarts it from elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps count only while the ball is moving and input is enabled; the flag is cleared at
        // once so a second tap in the same turn is ignored.
        if (roundEnded) {
            return;
        }
        if (roundRunning && inputEnabled) {
            inputEnabled = false;
            try {
                ballAnimation.freeze();
                ballAnimation.cancel();
                ballImage.clearAnimation();
                // The animation moved the ball without changing its Y, so the stopped position is
                // written back as the column top plus saved progress times maxBallY.
                ballImage.setY(numbersLayout.getY() + ballAnimation.getSavedProgress() * maxBallY);
            } catch (Exception ignore){}
            for (TextView view: cardViews) {
                view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
            // Map the ball's center to one of the 11 stacked cards
            int ballCenter = (int) ballImage.getY() + (ballHeight / 2);
            // Each card gets an equal slice of the column. For example, with a height of 550 each
            // slice is 50 px, and a ball center 120 px below the column top is under 150, so it
            // selects the third card.
            int oneNumberDimension = numbersHeight / 11;
            int number;
            if (ballCenter < (int) numbersLayout.getY() + oneNumberDimension) {
                cardViews.get(0).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(0).getText().toString());
            } else if (ballCenter < oneNumberDimension * 2 + (int) numbersLayout.getY()) {
                cardViews.get(1).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(1).getText().toString());
            } else if (ballCenter < oneNumberDimension * 3 + (int) numbersLayout.getY()) {
                cardViews.get(2).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(2).getText().toString());
            } else if (ballCenter < oneNumberDimension * 4 + (int) numbersLayout.getY()) {
                cardViews.get(3).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(3).getText().toString());
            } else if (ballCenter < oneNumberDimension * 5 + (int) numbersLayout.getY()) {
                cardViews.get(4).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(4).getText().toString());
            } else if (ballCenter < oneNumberDimension * 6 + (int) numbersLayout.getY()) {
                cardViews.get(5).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(5).getText().toString());
            } else if (ballCenter < oneNumberDimension * 7 + (int) numbersLayout.getY()) {
                cardViews.get(6).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(6).getText().toString());
            } else if (ballCenter < oneNumberDimension * 8 + (int) numbersLayout.getY()) {
                cardViews.get(7).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(7).getText().toString());
            } else if (ballCenter < oneNumberDimension * 9 + (int) numbersLayout.getY()) {
                cardViews.get(8).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(8).getText().toString());
            } else if (ballCenter < oneNumberDimension * 10 + (int) numbersLayout.getY()) {
                cardViews.get(9).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(9).getText().toString());
            } else {
                cardViews.get(10).setTextColor(accentColor);
                number = Integer.parseInt(cardViews.get(10).getText().toString());
            }
            score += number;
            triesView.setText(String.format(getString(R.string.level8_score_format), score));
            // A decided round schedules no further turn.
            if (checkRoundEnd()) {
                roundRunning = false;
                return;
            }
            // If the level is stopped when the delay ends, the turn is put off through
            // pendingAdvance until onPauseBlocked.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isStopped) {
                        pendingAdvance = true;
                    } else {
                        advanceTurn();
                    }
                }
            }, tapDelayMs);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and view setup happen only once; a kept rootView is reused, while the progress
        // bar and arguments are refreshed on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 244;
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
