/*
 * Runs a seven-round tap level: a ball sweeps up and down over a column of eleven number cards,
 * and a tap stops it, picks the card under the ball's center and adds that card's value to the
 * score. startRound loads the round's target, speed and tick limit through startNextRound and asks
 * the callback to show a message. nextRound then fills the cards, posts ballUpdater through
 * restartBallCycle and starts a Timer that counts ticks toward maxTime. checkRoundResult settles
 * every tap: an exact hit stores the tick count in roundScores and moves on, while a miss, like
 * running out of ticks, shows the failed screen. After the last round, calculateStars turns the
 * summed tick counts into one to five stars.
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
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Both the outer layout and the card column send clicks here, so a tap anywhere counts; onClick
 * ignores taps until the ball is running and the short tap delay has passed.
 */
public class CardTapLevelFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Sum of card values tapped in the current round; checkRoundResult compares it with
     * targetScore for equality, so overshooting fails just like falling short.
     */
    private int score;

    private int targetScore;
    /**
     * Counts ball cycles in the current round; restartBallCycle raises it and startNextRound
     * resets it to zero.
     */
    private int tryCount = 0;

    /**
     * Milliseconds for one top-to-bottom pass of the ball; set per round, then lowered by
     * durationStep on every cycle, never below 1150.
     */
    private int roundDuration;
    private int durationStep;

    private LinearLayout numbersLayout;
    private ImageView ballImage;
    private TextView scoreText;

    private TextView triesText;
    private TextView targetText;
    /**
     * Goes true 250 to 399 ms after the ball starts moving and false on the first tap, so one tap
     * counts per pass.
     */
    private boolean canTap;
    private boolean isRoundActive = false;
    /**
     * Set when a delayed restart from onClick runs while the level is stopped; onPauseBlocked then
     * calls restartBallCycle.
     */
    private boolean deferredRetry = false;

    private FreezableTranslateAnimation ballAnimation;
    private Timer roundTimer;
    private int accentColor;
    /**
     * Measured only when ballUpdater runs in rounds 1 and 5, then reused in the other rounds;
     * onClick divides layoutHeight into the card slots.
     */
    private int ballHeight, layoutHeight, maxBallY;
    private int tapDelayMs = 2200;

    /**
     * Round tick limits: 12000 ms and 12500 ms divided by tickInterval, so the limit stays the
     * same in milliseconds whatever the tick length; defaultRoundTicks is also the unit for the
     * star thresholds and passRoundWithMaximum.
     */
    private final int firstRoundTicks = 12000 / tickInterval;
    private final int laterRoundTicks = 12500 / tickInterval;
    private final int defaultRoundTicks = 12000 / tickInterval;

    private ArrayList<TextView> cardViews;
    /**
     * Posted to numbersLayout so it runs on the UI thread; restartRound removes it from the queue
     * before starting again.
     */
    private Runnable ballUpdater;


    /**
     * Settles the attempt after a tap. An exact hit records elapsedTicks for this round (fewer
     * ticks score better in calculateStars) and either finishes the level after round totalRounds
     * or starts the next round; anything else shows the failed screen with score and target. Both
     * branches return true.
     */
    private boolean checkRoundResult() {
        isRoundActive = false;
        if (score == targetScore) {
            // The timer is cancelled first so it cannot raise a time-up failure after the round
            // has been won.
            roundTimer.cancel();
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                isRoundActive = false;
                canTap = false;
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
            return true;
        } else {
            showFailedScreen(false);
            return true;
        }
    }

    /**
     * Looks up views once per created root view and builds ballUpdater. cardViews is filled top to
     * bottom, so index 0 is the top card; onClick and nextRound depend on that order and on eleven
     * entries.
     */
    private void initViews() {
        roundScores = new SparseArray<>();
        random = new Random();
        ballUpdater = new Runnable() {
            @Override
            public void run() {
                // Rounds 1 and 5 re-read the column and ball sizes; rounds 4 and 9 first place the
                // ball at the bottom of the column.
                switch (currentRound) {
                    case 1:
                    case 5:
                        ballImage.setY(numbersLayout.getY());
                        layoutHeight = numbersLayout.getHeight();
                        ballHeight = ballImage.getHeight();
                        maxBallY = numbersLayout.getHeight() - ballHeight;
                        break;
                    case 4:
                    case 9:
                        ballImage.setY(layoutHeight - ballHeight + numbersLayout.getY());
                        break;
                }
                isRoundActive = true;
                // Taps open after a random 250 to 399 ms (nextInt(150) yields 0 to 149), so a pass
                // cannot be stopped the instant it starts.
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
        accentColor = AppUtils.ColorUtils.getColor(R.color.colorAccent);
        numbersLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);
        triesText = (TextView) rootView.findViewById(R.id.text_view_tries);
        applyTypeface(triesText);
        ballImage = (ImageView) rootView.findViewById(R.id.image_ball);
        mainLayout.setOnClickListener(this);
        numbersLayout.setOnClickListener(this);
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

        for (TextView card : cardViews) {
            applyTypeface(card);
        }
    }

    /**
     * Advances currentRound and loads that round's target, speed, step and tick limit. Rounds 1 to
     * 6 raise the target from 6 to 11 while the starting duration falls from 2600 to 1300 ms;
     * round 7 and any higher number reuse target 11 with 1000 ms. Round 1 does not reset score, so
     * it keeps whatever value restartRound or the initial state left.
     */
    private void startNextRound() {
        switch (++currentRound) {
            case 1: {
                durationStep = 350;
                headerText = getLevelTitle();
                targetScore = 6;
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetScore);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                roundDuration = 2600;
                // Only round 1 uses the 12000 ms limit; every later round gets 12500 ms.
                maxTime = firstRoundTicks;
                break;
            }
            case 2: {
                durationStep = 300;
                headerText = getString(R.string.success_congrats);
                targetScore = 7;
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetScore);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                roundDuration = 2000;
                maxTime = laterRoundTicks;
                break;
            }
            case 3: {
                durationStep = 300;
                headerText = getString(R.string.success_congrats);
                targetScore = 8;
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetScore);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                roundDuration = 1900;
                maxTime = laterRoundTicks;
                break;
            }
            case 4: {
                durationStep = 300;
                headerText = getString(R.string.success_congrats);
                targetScore = 9;
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetScore);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                roundDuration = 1700;
                maxTime = laterRoundTicks;
                break;
            }
            case 5: {
                durationStep = 300;
                headerText = getString(R.string.success_congrats);
                targetScore = 10;
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetScore);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                roundDuration = 1500;
                maxTime = laterRoundTicks;
                break;
            }
            case 6: {
                durationStep = 300;
                headerText = getString(R.string.success_congrats);
                targetScore = 11;
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetScore);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                roundDuration = 1300;
                maxTime = laterRoundTicks;
                break;
            }
            case 7:
            default: {
                durationStep = 350;
                headerText = getString(R.string.success_congrats);
                targetScore = 11;
                ruleText = String.format(getString(R.string.level30_your_goal_is_made), targetScore);
                tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
                score = 0;
                roundDuration = 1000;
                maxTime = laterRoundTicks;
                break;
            }
        }

        targetText.setText(String.format(getString(R.string.level30_target_format), targetScore));

        // Per-round counters restart here; nextRound also zeroes elapsedTicks again through
        // startTimer(0).
        tryCount = 0;
        roundText = getRoundText();
        elapsedTicks = 0;
    }

    /**
     * Starts one sweep of the ball unless the round is over or the level is stopped. The duration
     * drops before the first sweep too, so round 1 runs at 2600 - 350 = 2250 ms, round 2 at 2000 -
     * 300 = 1700 ms.
     */
    private void restartBallCycle() {
        if (roundEnded || isStopped) {
            return;
        }
        deferredRetry = false;
        isRoundActive = true;
        tryCount++;
        roundDuration -= durationStep;
        // Rounds 6 and 7 reach this floor on their first cycle: 1300 - 300 = 1000 and 1000 - 350 =
        // 650 are both raised to 1150.
        if (roundDuration < 1150) {
            roundDuration = 1150;
        }
        triesText.setText(String.format(getString(R.string.level8_score_format), score));
        postBallUpdate();
    }

    /**
     * Ends the round and shows the failed message: "time is up" when timeIsUp, otherwise the score
     * made against the target. Returns early when the fragment is no longer attached, because
     * getString needs a context then; any throw is logged and swallowed.
     */
    private void showFailedScreen(boolean timeIsUp) {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            isRoundActive = false;
            canTap = false;
            roundTimer.cancel();
            callback.showFailed(getString(R.string.you_failed_upper),
                    (timeIsUp ? getString(R.string.time_is_up) : String.format(getString(R.string.level30_you_made_but_the_goal_was_format), score, targetScore)),
                    "", getRoundText());

        } catch (Throwable e) {
            Logger.logException(e, "Level30Fragment setFailedScreen");
        }
    }

    /**
     * Starts a linear back-and-forth translation from the column's top to its bottom minus the
     * ball height, repeating without end; each pass takes roundDuration ms. The ball's Y is set to
     * the column top first, so the animation offsets count from there.
     */
    private void startBallAnimation() {
        ballImage.setY(numbersLayout.getY());
        ballAnimation = new FreezableTranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, numbersLayout.getHeight() - ballHeight);

        ballAnimation.setInterpolator(new LinearInterpolator());
        ballAnimation.setRepeatMode(Animation.REVERSE);
        ballAnimation.setRepeatCount(Animation.INFINITE);
        // The fill flags hold the ball at its animated position at the ends of each pass and after
        // the animation stops.
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(roundDuration);

        ballImage.startAnimation(ballAnimation);
    }

    /**
     * startAtTime lets a resume continue from the saved tick count. Each call cancels any earlier
     * Timer and then makes a new one.
     */
    private void startTimer(int startAtTime) {
        elapsedTicks = startAtTime;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // Ticks run every tickInterval ms on the Timer's own thread; the task cancels itself as
        // soon as the round ends or the level stops.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // At the limit the bar is cleared and the failure goes to the UI thread, where
                // roundEnded is checked again because a winning tap may have landed in between.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // getActivity returns null once the fragment is detached; the timer then
                        // stops without showing anything.
                        Activity ctx = getActivity();
                        if (ctx == null) {
                            cancel();
                            return;
                        }

                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    showFailedScreen(true);
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView tv) {
        tv.setTypeface(AppPreferences.font);
    }

    /**
     * Resumes after a pause: the timer restarts from the saved elapsedTicks so time already spent
     * still counts, then a ball cycle deferred while stopped is run.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        startTimer(elapsedTicks);
        if (deferredRetry) {
            restartBallCycle();
        }
    }

    public void postBallUpdate() {
        numbersLayout.post(ballUpdater);
    }

    /**
     * Sums the seven stored round tick counts and compares them with fractions of seven default
     * limits: under 65% gives 5 stars, under 75% 4, under 85% 3, under 91% 2, otherwise 1. With
     * 120 ticks per round the cap is 840, so a total of 600 is under 630 and earns 4 stars. Rounds
     * 1 to 7 each need an entry in roundScores.
     */
    @Override
    public void calculateStars() {
        int maxPossibleTime = defaultRoundTicks * 7;

        int timeForAllRounds = (roundScores.get(1) + roundScores.get(2) +
                roundScores.get(3) + roundScores.get(4) + roundScores.get(5) +
                roundScores.get(6) + roundScores.get(7));

        starCount = 1;

        if (timeForAllRounds < (maxPossibleTime * 0.65)) {
            starCount = 5;
        } else if (timeForAllRounds < (maxPossibleTime * 0.75)) {
            starCount = 4;
        } else if (timeForAllRounds < (maxPossibleTime * 0.85)) {
            starCount = 3;
        } else if (timeForAllRounds < (maxPossibleTime * 0.91)) {
            starCount = 2;
        }
    }

    /**
     * Replays the current round when tryAgain (currentRound steps back so startNextRound lands on
     * it again) or restarts from round 1 otherwise. The retry score is read from roundScores and
     * falls back to 0 on any throw; startNextRound resets it to 0 for rounds 2 and later. Errors
     * are only logged.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            elapsedTicks = 0;
            UiHandler.cancelAll();
            // Drops a ballUpdater that is still queued on the column so it cannot start a sweep in
            // the restarted round.
            numbersLayout.removeCallbacks(ballUpdater);

            if (tryAgain) {
                currentRound--;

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

            triesText.setText(String.format(getString(R.string.level8_score_format), 0));
            ballAnimation.cancel();

            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Loads the next round and shows its intro message; the ball and timer start in nextRound, not
     * here.
     */
    @Override
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Refills the cards top to bottom with 6, 7, 8, 9, 10, 11, 10, 9, 8, 7, 6, so each target
     * below 11 sits in two slots and 11 only in the middle one, then starts the ball and a fresh
     * timer. cardValues must have as many entries as cardViews.
     */
    @Override
    public void nextRound() {
        roundEnded = false;

        List<Integer> cardValues = new ArrayList<Integer>();
        cardValues.add(6);
        cardValues.add(7);
        cardValues.add(8);
        cardValues.add(9);
        cardValues.add(10);
        cardValues.add(11);
        cardValues.add(10);
        cardValues.add(9);
        cardValues.add(8);
        cardValues.add(7);
        cardValues.add(6);

        for (int i = 0; i < cardViews.size(); i++) {
            cardViews.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
            cardViews.get(i).setText("" + cardValues.get(i));
        }

        restartBallCycle();
        startTimer(0);
    }

    /**
     * Records 64% of the round's tick limit as its time, just under the 65% five-star threshold.
     * With 120 ticks per default round and 125 for round 2, the values truncate to 76 and 80; 6 ×
     * 76 + 80 = 536 is under the 546 cut-off, so seven rounds passed this way give 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }

            switch (currentRound) {
                case 1:
                    roundScores.put(1, (int) (firstRoundTicks * 0.64));
                    break;
                case 2:
                    roundScores.put(2, (int) (laterRoundTicks * 0.64));
                    break;
                case 3:
                    roundScores.put(3, (int) (defaultRoundTicks * 0.64));
                    break;
                case 4:
                    roundScores.put(4, (int) (defaultRoundTicks * 0.64));
                    break;
                case 5:
                    roundScores.put(5, (int) (defaultRoundTicks * 0.64));
                    break;
                case 6:
                    roundScores.put(6, (int) (defaultRoundTicks * 0.64));
                    break;
                case 7:
                    roundScores.put(7, (int) (defaultRoundTicks * 0.64));
                    break;
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view references and the callback and marks the round ended, which makes the timer task
     * cancel itself and onClick return. Animation cleanup is wrapped so a failure there does not
     * stop the release.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        numbersLayout = null;

        triesText = null;
        scoreText = null;
        targetText = null;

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

        }

        try {
            if (ballAnimation != null) {
                ballAnimation.cancel();
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Stops the tick timer; onPauseBlocked later builds a new one from the saved elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    /**
     * Scores one tap: stops the ball where it is, finds the card under it, adds that card's value
     * and settles the attempt through checkRoundResult.
     */
    @Override
    public void onClick(View view) {
        if (roundEnded) {
            return;
        }
        if(!isRoundActive || !canTap) {
            return;
        }
        // Cleared before anything else so a second tap during the same pass is ignored.
        canTap = false;

        try {
            // freeze keeps the animation's progress across cancel; the ball's Y is then set to the
            // column top plus that fraction of the travel span, because clearing the animation
            // returns the view to its own Y. Failures here are ignored and the tap is still
            // scored.
            ballAnimation.freeze();
            ballAnimation.cancel();
            ballImage.clearAnimation();
            ballImage.setY(numbersLayout.getY() + ballAnimation.getSavedProgress() * (numbersLayout.getHeight() - ballHeight));
        } catch (Exception ex) {
        }

        // Every card returns to the normal color so only the hit card shows the accent color.
        for (TextView t : cardViews) {
            t.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        // the layout is split into 11 equal slots; the ball's center picks the card
        int ballCenter = (int) ballImage.getY() + ballHeight / 2;
        // Example: a column 1100 px high gives 100 px slots; with the column at Y 200 and an 80 px
        // ball stopped at Y 550, the center is 590, first below 200 + 400, so index 3 (value 9) is
        // hit. Integer division leaves any remainder to the last slot.
        int markY = layoutHeight / 11;
        int scoreFromCard;
        if (ballCenter < (int) numbersLayout.getY() + markY) {
            cardViews.get(0).setTextColor(accentColor);
            // The card text must parse as an integer. nextRound fills the cards before any tap
            // can count.
            scoreFromCard = Integer.parseInt(cardViews.get(0).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 2) {
            cardViews.get(1).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(1).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 3) {
            cardViews.get(2).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(2).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 4) {
            cardViews.get(3).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(3).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 5) {
            cardViews.get(4).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(4).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 6) {
            cardViews.get(5).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(5).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 7) {
            cardViews.get(6).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(6).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 8) {
            cardViews.get(7).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(7).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 9) {
            cardViews.get(8).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(8).getText().toString());
        } else if (ballCenter < (int) numbersLayout.getY() + markY * 10) {
            cardViews.get(9).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(9).getText().toString());
        } else {
            cardViews.get(10).setTextColor(accentColor);
            scoreFromCard = Integer.parseInt(cardViews.get(10).getText().toString());
        }

        // The tapped value adds to the running score, and checkRoundResult then tests it for an
        // exact match with the target.
        score += scoreFromCard;
        triesText.setText(String.format(getString(R.string.level8_score_format), score));

        if (checkRoundResult()) {
            isRoundActive = false;
            return;
        }
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStopped) {
                    deferredRetry = true;
                    return;
                }
                restartBallCycle();
            }
        }, tapDelayMs);
    }

    /**
     * Builds the view tree only once; a retained rootView is reused and only the progress bar
     * reset and argument handling run again. levelNumber and totalRounds are set before initViews;
     * checkRoundResult shows success after round totalRounds.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 371;
            totalRounds = 7;
            rootView = inflater.inflate(R.layout.fragment_level141, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
