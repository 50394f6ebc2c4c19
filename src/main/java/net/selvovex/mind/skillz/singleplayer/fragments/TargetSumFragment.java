/*
 * Runs a three-round tapping level in which a ball sweeps up and down over eleven number cards.
 * Each tap stops the ball and adds the card under its centre to the score. A round is won when the
 * score hits the target exactly, and lost when it goes over or the tick timer reaches maxTime.
 * startRound calls startNextRound to pick the target, limits and texts and then shows the round
 * message. nextRound then shuffles the cards, calls onRoundTapped, which shortens the sweep and
 * posts ballRunnable to start the ball, and starts the timer. onClick scores a tap, calls
 * checkRoundEnd and, if play goes on, calls onRoundTapped again after delayMs; each round's tick
 * count goes into roundScores for calculateStars.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class TargetSumFragment extends BaseLevelFragment implements View.OnClickListener {


    /**
     * Eleven cards in top-to-bottom slot order; onClick maps slot index i to cardViews.get(i), so
     * this order must match the layout.
     */
    private ArrayList<TextView> cardViews;
    private List<Integer> cardValues;
    private LinearLayout numbersLayout;
    /**
     * Measured in ballRunnable during round 1 only and reused by later rounds; onClick divides it
     * into 11 slots.
     */
    private int containerHeight;
    private int ballHeight;
    private int maxBallY;
    private ImageView ballImage;
    private FreezableTranslateAnimation ballAnimation;
    private int roundDuration;
    private Timer roundTimer;
    /**
     * onClick scores only when roundActive and canTap are both true. roundActive is set when the
     * ball is released, and canTap only after a short delay. A scored tap clears canTap, so a
     * second tap cannot count for the same stop.
     */
    private boolean roundActive = false;
    private boolean canTap;
    /**
     * 2200 ms is used twice: as the pause after a tap before the ball moves again, and as the
     * starting sweep time for rounds 2 and 3.
     */
    private int delayMs = 2200;
    private Runnable ballRunnable;
    /**
     * Amount taken off roundDuration on every onRoundTapped, so the ball speeds up tap by tap
     * until it reaches 1150 ms.
     */
    private int scoreStep;
    private int targetSum;
    private int tryCount = 0;
    private int score;
    private int highlightColor;

    /**
     * Set when the post-tap pause ends while the level is stopped; onPauseBlocked replays the tap.
     */
    private boolean pendingTap = false;
    private TextView triesView, scoreView, targetView;

    /**
     * Each limit is 30 s (30.5 s for round 2) counted in timer ticks; e.g. a 100 ms tickInterval
     * gives 300, 305 and 300 ticks.
     */
    private final int timeLimitRound1 = (1000 * 30) / tickInterval;
    private final int timeLimitRound2 = (1000 * 30 + 500) / tickInterval;
    private final int timeLimitRound3 = (1000 * 30) / tickInterval;


    private boolean checkRoundEnd() {
        // Cleared on every check, so no tap counts until the ball is released again.
        roundActive = false;
        // Going over the target is an immediate loss; staying below it returns false, so onClick
        // schedules the next ball.
        if (score > targetSum) {
            showFailScreen(false);
            return true;
        } else if (score == targetSum) {
            roundTimer.cancel();
            roundEnded = true;
            // The round's elapsed ticks are its score, and fewer ticks mean more stars in
            // calculateStars.
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                roundActive = false;
                canTap = false;
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                // startRound moves on and shows the next message; the timer cancelled above is
                // restarted at 0 by nextRound.
                startRound();
            }
            return true;
        }
        return false;
    }

    private void initViews() {
        roundScores = new SparseArray<>();
        random = new Random();
        // Posted to numbersLayout's queue by postBallUpdate, so it runs on the UI thread.
        ballRunnable = new Runnable() {
            public void run() {
                // Only round 1 takes measurements; rounds 2 and 3 match no case and reuse the
                // sizes taken then.
                switch (currentRound) {
                    case 1:
                    case 5:
                        ballImage.setY(numbersLayout.getY());
                        containerHeight = numbersLayout.getHeight();
                        ballHeight = ballImage.getHeight();
                        // The lowest top offset the ball can have inside the container; onClick
                        // scales the frozen animation progress by it.
                        maxBallY = numbersLayout.getHeight() - ballHeight;
                        break;
                    case 4:
                    case 9:
                        ballImage.setY(containerHeight - ballHeight + numbersLayout.getY());
                        break;
                }
                roundActive = true;
                //wait a bit so that user can spot the ball
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canTap = true;
                    }
                }, random.nextInt(150) + 250);
                startBallAnimation();
            }
        };

        View relativeLayout = rootView.findViewById(R.id.relativeLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        highlightColor = AppUtils.ColorUtils.getColor(R.color.colorAccent);

        numbersLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);
        triesView = (TextView) rootView.findViewById(R.id.text_view_tries);
        applyFont(triesView);
        ballImage = (ImageView) rootView.findViewById(R.id.image_ball);

        relativeLayout.setOnClickListener(this);
        numbersLayout.setOnClickListener(this);
        scoreView = (TextView) rootView.findViewById(R.id.text_view_score);
        applyFont(scoreView);
        scoreView.setVisibility(View.VISIBLE);
        targetView = (TextView) rootView.findViewById(R.id.view_target);
        applyFont(targetView);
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
        for (TextView tv : cardViews) {
            applyFont(tv);
        }
        // One value per card, so the size must stay equal to cardViews. nextRound shuffles the
        // values onto the cards each round.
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

    private void startNextRound() {
        currentRound++;
        targetSum = 0;
        // 5 draws in round 1, 6 in round 2 and 7 from round 3 on.
        int size = 7;
        if (currentRound == 1) {
            size = 5;
        } else if (currentRound == 2) {
            size = 6;
        }
        List<Integer> numbers = new ArrayList<>();
        numbers.add(11);
        numbers.add(12);
        numbers.add(13);
        numbers.add(14);
        numbers.add(15);
        numbers.add(16);
        // Each draw adds 11 to 16. A round-1 target, from 5 draws, lands between 55 and 80.
        for (int i = 0; i < size; i++) {
            // Draws are made with replacement, and every drawn value is also on a card, so the
            // target can be reached by landing on those cards alone; round 2 targets run from 66
            // to 96 and round 3 targets from 77 to 112.
            int rand = numbers.get(random.nextInt(numbers.size()));
            targetSum += rand;
        }
        targetView.setText(String.format(getString(R.string.level30_target_format), targetSum));
        tryCount = 0;
        roundText = getRoundText();
        elapsedTicks = 0;
        switch (currentRound) {
            case 1:
                scoreStep = 350;
                headerText = getLevelTitle();
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                // Round 1 starts 400 ms slower. nextRound immediately subtracts one scoreStep, so
                // the first pass takes 2250 ms.
                roundDuration = delayMs + 400;
                maxTime = timeLimitRound1;
                break;
            case 2:
                scoreStep = 300;
                headerText = getString(R.string.success_congrats);
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                // Rounds 2 and 3 clear the score; round 1 does not reset it here.
                score = 0;
                // Round 2 sweeps after each tap take 1900, 1600 and 1300 ms, then 1150 ms from
                // then on.
                roundDuration = delayMs;
                maxTime = timeLimitRound2;
                break;
            default:
                scoreStep = 350;
                headerText = getString(R.string.success_congrats);
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetSum);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                // With a step of 350 from 2200, sweeps take 1850, 1500, then 1150 ms.
                roundDuration = delayMs;
                maxTime = timeLimitRound3;
                break;
        }
    }

    private void onRoundTapped() {
        // A delayed call that arrives after the round ended or while stopped does nothing.
        if (roundEnded || isStopped) return;
        pendingTap = false;
        roundActive = true;
        tryCount++;
        // E.g. round 1 starts at 2600, giving 2250, 1900, 1550, 1200, and then 1150 after
        // clamping.
        roundDuration -= scoreStep;
        if (roundDuration < 1150) {
            roundDuration = 1150;
        }
        // The tries view shows the running score, not tryCount.
        triesView.setText(String.format(getString(R.string.level8_score_format), this.score));
        postBallUpdate();
    }

    private void showFailScreen(boolean timeUp) {
        try {
            // Returns early once the fragment is detached, since getString and the callback need
            // it attached.
            if (!isAdded()) return;
            roundEnded = true;
            roundActive = false;
            canTap = false;
            // Cancelling here stops the timer task from reaching the time-up path afterwards.
            roundTimer.cancel();
            callback.showFailed(getString(R.string.you_failed_upper), timeUp ? getString(R.string.time_is_up) : String.format(getString(R.string.level30_you_made_but_the_goal_was_format), score, targetSum), "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level30Fragment setFailedScreen");
        }
    }

    private void startBallAnimation() {
        // Every start puts the ball at the top of the card column; the reverse, infinite repeat
        // then moves it down by the container height minus the ball and back up, each one-way pass
        // taking roundDuration.
        ballImage.setY(numbersLayout.getY());
        ballAnimation = new FreezableTranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, numbersLayout.getHeight() - ballHeight);
        ballAnimation.setInterpolator(new LinearInterpolator());
        ballAnimation.setRepeatMode(Animation.REVERSE);
        ballAnimation.setRepeatCount(Animation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(roundDuration);
        ballImage.startAnimation(ballAnimation);
    }

    private void startTimer(int startTicks) {
        // startTicks lets onPauseBlocked resume the count instead of restarting it.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // The task runs on the Timer's own thread, first at once and then every tickInterval, and
        // cancels itself once the round has ended or the level is stopped.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // The fail screen touches views and the callback, so it goes to the UI
                        // thread, and roundEnded is checked again there because a winning tap may
                        // land in between.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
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

    private void applyFont(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes the timer at the stored tick count and replays any tap that came due while
        // stopped.
        startTimer(elapsedTicks);
        if (pendingTap) onRoundTapped();
    }

    public void postBallUpdate() {
        // The runnable is queued on this view, which is the same view restartRound removes it
        // from.
        numbersLayout.post(ballRunnable);
    }

    @Override
    public void calculateStars() {
        // With 300, 305 and 300 ticks, maxScore is 905: a total under 588.25 gives 5 stars, under
        // 678.75 four, under 769.25 three and under 823.55 two, else 1; e.g. a total of 700 gives
        // 3.
        int maxScore = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        // Unboxing needs an entry for each of rounds 1 to 3, written by checkRoundEnd or
        // passRoundWithMaximum.
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (actualScore < maxScore * 0.65) {
            starCount = 5;
        } else if (actualScore < maxScore * 0.75) {
            starCount = 4;
        } else if (actualScore < maxScore * 0.85) {
            starCount = 3;
        } else if (actualScore < maxScore * 0.91) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Pending delayed taps, tap unlocks and a queued ball start are dropped, so none of
            // them fire into the restarted round.
            UiHandler.cancelAll();
            numbersLayout.removeCallbacks(ballRunnable);
            if (tryAgain) {
                // Steps back one because startNextRound increments it again, so the same round is
                // replayed; the other branch sets it to 0 so play resumes at round 1.
                currentRound--;
                try {
                    // A missing entry yields null and unboxing it throws, so the catch falls back
                    // to 0.
                    score = roundScores.get(currentRound);
                } catch (Throwable e) {
                    score = 0;
                    Logger.logException(e, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }
            } else {
                currentRound = 0;
                score = 0;
            }
            roundEnded = false;
            triesView.setText(String.format(getString(R.string.level8_score_format), 0));
            ballAnimation.cancel();
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        roundEnded = false;
        // The shuffle moves the values to new cards each round; the texts written here are what
        // onClick parses back into numbers.
        Collections.shuffle(cardValues);
        for (int i = 0; i < cardViews.size(); i++) {
            cardViews.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
            cardViews.get(i).setText("" + cardValues.get(i));
        }
        // The ball is posted before the timer starts at tick 0.
        onRoundTapped();
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;
            if (currentRound == 1) {
                // 64% of the limit sits just under the 65% bound in calculateStars, so a game
                // whose rounds are all passed this way still totals enough for 5 stars.
                roundScores.put(1, (int) (0.64 * timeLimitRound1));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (0.64 * timeLimitRound2));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (0.64 * timeLimitRound3));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // With roundEnded set, the timer task cancels itself on its next tick and onClick ignores
        // taps.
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
            if (ballImage != null) {
                ballImage.clearAnimation();
                ballImage = null;
            }
        } catch (Throwable t) {
            // ignore
        }

        try {
            if (ballAnimation != null) {
                ballAnimation.cancel();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // elapsedTicks is kept, so onPauseBlocked can restart the timer from it.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        if (roundEnded) return;

        if (roundActive && canTap) {
            canTap = false;
            try {
                // Clearing the animation removes its transform, so the ball's real Y is set from
                // the frozen progress times maxBallY to keep it where it stopped; errors are
                // ignored and whatever Y the ball has is used.
                ballAnimation.freeze();
                ballAnimation.cancel();
                ballImage.clearAnimation();
                ballImage.setY(numbersLayout.getY() + ballAnimation.getSavedProgress() * maxBallY);
            } catch (Exception e) {
                //ignore
            }

            for (TextView cardView : cardViews) {
                cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }

            int ballY = (int) ballImage.getY();
            // Integer division leaves the remainder pixels to the last slot. E.g. containerHeight
            // 1100 with numbersLayout at y 200 gives 100-pixel slots. A ball at y 430 with height
            // 60 has its centre at 460, which is below 500 but not 400, so card index 2 counts.
            int slotHeight = containerHeight / 11;
            int ballCenterY = ballY + ballHeight / 2;
            int yNumberValue = 0;
            if (ballCenterY < slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(0).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(0).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(1).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(1).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(2).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(2).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(3).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(3).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(4).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(4).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(5).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(5).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(6).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(6).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(7).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(7).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(8).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(8).getText().toString());
            } else if (ballCenterY < slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + slotHeight + (int) numbersLayout.getY()) {
                cardViews.get(9).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(9).getText().toString());
            } else {
                // A centre at or past the tenth boundary, even below the container, counts as the
                // last card.
                cardViews.get(10).setTextColor(highlightColor);
                yNumberValue = Integer.parseInt(cardViews.get(10).getText().toString());
            }
            // The score accumulates across taps; checkRoundEnd decides between win, loss and
            // carrying on.
            score = score + yNumberValue;
            triesView.setText(String.format(getString(R.string.level8_score_format), score));
            if (checkRoundEnd()) {
                roundActive = false;
            } else {
                //pause briefly to show more clearly where the ball stopped.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the level is stopped when the pause ends, the tap is parked in
                        // pendingTap for onPauseBlocked.
                        if (isStopped) {
                            pendingTap = true;
                        } else {
                            onRoundTapped();
                        }
                    }
                }, delayMs);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and scores are built once per fragment instance; later calls reuse rootView and
        // only reset the progress bar and read the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 202;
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
