/*
 * Runs a multiplayer scoring level in which a ball moves endlessly up and down across eleven
 * numbered zones. Each tap freezes the ball and adds the score of the zone under its centre. The
 * zones are worth 5 at the edges and 10 in the middle. setupRound picks a random goal for each of
 * three rounds. checkRoundResult resolves the round when the total equals the goal, which advances
 * the round or wins, or when it overshoots, which ends the round as missed. Otherwise the ball
 * restarts after a pause, faster each time. Ball motion flows from nextBallMove through
 * postBallMove and moveBallRunnable to startBallAnimation, and shared flags gate which taps count.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.FreezableTranslateAnimation;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level30Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    private LinearLayout numbersLayout;
    private TextView scoreLabel;
    private TextView scoreView;
    private ImageView ball;

    /**
     * Created again for every launch by startBallAnimation; onClick reads its saved progress to
     * find where the ball was frozen.
     */
    private FreezableTranslateAnimation ballAnimation;
    private Runnable moveBallRunnable;
    /**
     * Enabled 250 to 399 ms after each launch and cleared on every accepted tap, so a tap is
     * accepted only after that delay and not while the ball is stopped.
     */
    private boolean canTap;
    /**
     * True only while a launched ball is moving and unresolved; checkRoundResult clears it at the
     * start of every check.
     */
    private boolean ballInFlight = false;

    private int ballSize;
    private int maxBallY;
    private int layoutHeight;

    /**
     * Colour given to the zone that scored the last tap; all other zones are reset to the primary
     * text colour.
     */
    private int highlightColor;

    private ArrayList<TextView> numberViews;

    private int score;

    /**
     * Counts launches made through nextBallMove in the current round; setupRound resets it.
     */
    private int tapCount = 0;
    private TextView targetView;
    /**
     * Exact total the player must reach; going past it loses the round.
     */
    private int goal;

    /**
     * Length of one top-to-bottom leg of the ball in ms, shortened by durationStep before each
     * launch.
     */
    private int animDuration;
    private int durationStep;
    /** Delay in ms before the ball starts moving again after a tap. */
    private int feedbackDelay = 2200;

    /**
     * Returns true when the round is settled by the current score, either missed or completed, so
     * the caller must not launch the ball again.
     */
    private boolean checkRoundResult() {
        ballInFlight = false;
        if (score > goal) {
            showGoalMissed();
            return true;
        }
        if (score == goal) {
            // Records the elapsed tick count for this round before deciding whether it was the
            // last one.
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                roundEnded = true;
                ballInFlight = false;
                canTap = false;
                saveMeCount = elapsedTicks;
                sendSaveMeCount();
                showWaitingWon();
            } else {
                startRound();
            }
            return true;
        }
        return false;
    }

    private void initViews(){
        roundScores = new SparseArray<>();

        random = new Random();

        // Runs after layout, because it is posted to numbersLayout, so the sizes it reads are
        // measured values. Height and ball size are read only when currentRound is 1 or 5, and
        // later rounds reuse those values.
        moveBallRunnable = new Runnable() {
            @Override
            public void run() {

                if(currentRound == 1 || currentRound == 5) {
                    ball.setY(numbersLayout.getY());
                    layoutHeight = numbersLayout.getHeight();
                    ballSize = ball.getHeight();
                    // Lowest top edge for the ball, for example 100 + 1100 - 100 - 50 = 1050 for a
                    // layout at y=100, 1100 px high, with a 100 px ball.
                    maxBallY = (int) numbersLayout.getY() + layoutHeight - ballSize - (ballSize / 2);
                } else if (currentRound == 4 || currentRound == 9) {
                    float finalY = (int) numbersLayout.getY() + layoutHeight - ballSize + numbersLayout.getY();
                    ball.setY(finalY);
                }
                ballInFlight = true;
                // Taps become valid only after a random 250 to 399 ms, so the ball cannot be
                // stopped the moment it launches.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canTap = true;
                    }
                }, random.nextInt(150) + 250);
                startBallAnimation();
            }
        };

        View bgView = rootView.findViewById(R.id.background_layout);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        highlightColor = ColorUtils.getColor(R.color.colorAccent);
        numbersLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);
        scoreLabel = (TextView) rootView.findViewById(R.id.text_view_tries);
        ball = (ImageView) rootView.findViewById(R.id.image_ball);

        // Both the background and the numbers column accept taps, so a tap anywhere on the play
        // area stops the ball.
        bgView.setOnClickListener(this);
        numbersLayout.setOnClickListener(this);

        applyFont(scoreLabel);
        scoreView = (TextView) rootView.findViewById(R.id.text_view_score);
        scoreView.setVisibility(View.VISIBLE);
        applyFont(scoreView);
        targetView = (TextView) rootView.findViewById(R.id.view_target);
        applyFont(targetView);
        targetView.setText(null);

        numberViews = new ArrayList<TextView>(11);
        numberViews.add((TextView) rootView.findViewById(R.id.card1));
        numberViews.add((TextView) rootView.findViewById(R.id.card2));
        numberViews.add((TextView) rootView.findViewById(R.id.card3));
        numberViews.add((TextView) rootView.findViewById(R.id.card4));
        numberViews.add((TextView) rootView.findViewById(R.id.card5));
        numberViews.add((TextView) rootView.findViewById(R.id.card6));
        numberViews.add((TextView) rootView.findViewById(R.id.card7));
        numberViews.add((TextView) rootView.findViewById(R.id.card8));
        numberViews.add((TextView) rootView.findViewById(R.id.card9));
        numberViews.add((TextView) rootView.findViewById(R.id.card10));
        numberViews.add((TextView) rootView.findViewById(R.id.card11));

        for (TextView textView : numberViews) {
            applyFont(textView);
        }

    }

    /**
     * Round one draws a goal of 30 to 39, round two 40 to 51, and later rounds 50 to 61. Score is
     * reset only from round two on; round one keeps whatever score held, which restartRound
     * zeroes.
     */
    private void setupRound() {
        currentRound++;

        if (currentRound == 1) {
            durationStep = 350;
            headerText = getLevelTitle();
            goal = random.nextInt(10) + 30;
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), goal);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            animDuration = 2600;
        }else if (currentRound == 2){
            durationStep = 300;
            headerText = getString(R.string.success_congrats);
            goal = random.nextInt(12) + 40;
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), goal);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            score = 0;
            animDuration = 2200;
        }
        else{
            durationStep = 350;
            headerText = getString(R.string.success_congrats);
            goal = random.nextInt(12) + 50;
            ruleText = String.format(getString(R.string.level30_your_goal_is_made), goal);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            score = 0;
            animDuration = 2200;
        }
        targetView.setText(String.format(getString(R.string.level30_target_format), goal));

        tapCount = 0;
        roundText = getRoundText();

    }

    private void nextBallMove() {
        if (roundEnded)
            return;
        ballInFlight = true;

        tapCount++;

        // The ball gets faster with every tap, down to a minimum duration.
        animDuration = animDuration - durationStep;
        // For example, round one starts at 2600 ms, and the first launch subtracts 350 to give
        // 2250. Later launches give 1900, 1550 and 1200, then 850, which is raised to 1150.
        if (animDuration < 1150) {
            animDuration = 1150;
        }
        scoreLabel.setText(String.format(getString(R.string.level8_score_format), score));
        postBallMove();
    }

    /**
     * Blocks further taps and ball moves, shows the player's total against the goal, and sends the
     * finished round.
     */
    private void showGoalMissed() {
        roundEnded = true;
        ballInFlight = false;
        canTap = false;
        showWaiting(String.format(getString(R.string.level30_you_made_but_the_goal_was_format), score, goal)
                + "\n\n" + getString(R.string.multi_waiting_for_others_to_finish), true);
        finishRoundAndSend();
    }

    /**
     * Posting defers the launch until numbersLayout has been laid out, which moveBallRunnable
     * needs for its size readings.
     */
    public void postBallMove() {
        numbersLayout.post(moveBallRunnable);

    }

    /**
     * Snaps the ball to the layout top and starts the looping motion with the current
     * animDuration; the layer is switched to hardware during motion and back to none when the
     * animation ends.
     */
    private void startBallAnimation() {
        try {
            ball.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ball.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ball.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } catch (Throwable t) {
                        Logger.logException(t, "multiplayer level 8 setLayer NOLAYER_TYPE_HARDWARENE");
                    }
                }
            });


        } catch (Throwable t) {
            Logger.logException(t, "multiplayer level 8 setLayer LAYER_TYPE_HARDWARE2");
        }

        ball.setY(numbersLayout.getY());

        // The ball moves only on Y, from 0 to the layout height minus the ball size, so at full
        // travel its bottom edge meets the bottom of the layout.
        ballAnimation = new FreezableTranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, numbersLayout.getHeight() - ballSize);

        ballAnimation.setInterpolator(new LinearInterpolator());
        // Reverse mode with infinite repeats makes each leg run down and then up again, so the
        // ball keeps moving until a tap cancels it.
        ballAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        ballAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(animDuration);

        ballAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    ball.post(new Runnable() {
                        @Override
                        public void run() {
                            ball.setLayerType(View.LAYER_TYPE_NONE, null);
                        }
                    });

                } catch (Throwable t) {
                    Logger.logException(t, "multiplayer level 8 setLayer NONE");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ball.startAnimation(ballAnimation);
    }

    private void applyFont(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    @Override
    public void restartRound(boolean keepScore) {
        try {
            super.restartRound(keepScore);
            // Drops every delayed launch and tap enabler, as well as any posted move, so no task
            // from the abandoned round fires into the new one.
            UiHandler.cancelAll();
            numbersLayout.removeCallbacks(moveBallRunnable);
            if(keepScore) {
                --currentRound;
                try {
                    // The entry stored for the decremented round is restored, and if the lookup
                    // throws the score falls back to 0; setupRound then zeroes score again for any
                    // round after the first.
                    score = roundScores.get(currentRound);
                } catch (Throwable t) {
                    score = 0;
                    Logger.logException(t, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }
            }else{
                score = 0;
                currentRound = 0;
            }
            roundEnded = false;
            scoreLabel.setText(String.format(getString(R.string.level8_score_format), 0));
            ballAnimation.cancel();
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        setupRound();
        // Shows the rule screen with the goal that setupRound has just picked; the ball starts
        // only when nextRound runs.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        for (TextView textView : numberViews) {
            textView.setTextColor(ColorUtils.textColorPrimary);
        }
        nextBallMove();
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;

        numbersLayout = null;
        scoreLabel = null;
        scoreView = null;
        targetView = null;
        if (numberViews != null) {
            numberViews.clear();
            numberViews = null;
        }

        try {
            if (ball != null) {
                ball.clearAnimation();
                ball = null;
            }
        } catch (Throwable t) {
        }

        try {
            if (ballAnimation != null) {
                ballAnimation.cancel();
                ballAnimation = null;
            }
        } catch (Throwable t) {
        }

    }

    @Override
    public void onClick(View v) {

        if(roundEnded)
            return;
        // Ignores taps between a tap and the next launch, and during the short start-up window
        // after each launch.
        if (!ballInFlight || !canTap) {
            return;
        }

        canTap = false;
        int actualScore = 0;
        try {
            // The animation is frozen first so its progress is saved, then cancelled; the ball's
            // real Y is then set to match the frozen position.
            ballAnimation.freeze();
            ballAnimation.cancel();
            ball.clearAnimation();
            // For example, a saved progress of 0.5, a 1100 px layout and a 100 px ball put the
            // ball's top at layout top + 500.
            ball.setY(ballAnimation.getSavedProgress() * (numbersLayout.getHeight() - ballSize) + (numbersLayout.getY()));
        } catch (Exception ex) {

        }

        for (TextView textView : numberViews) {
            textView.setTextColor(ColorUtils.textColorPrimary);
        }

        // The layout is split into 11 zones; the middle zone scores most, the outer ones least.
        int ballY = (int) ball.getY() + (ballSize / 2);
        // With a 1100 px layout each zone is 100 px. A ball centre 550 px below the layout top
        // falls under the sixth bound (600), so it lands in zone 5 for 10 points.
        int part = layoutHeight / 11;
        if (ballY < part + (int) numbersLayout.getY()) {
            numberViews.get(0).setTextColor(highlightColor);
            actualScore = 5;
        } else if (ballY < (part * 2) + (int) numbersLayout.getY()) {
            numberViews.get(1).setTextColor(highlightColor);
            actualScore = 6;
        } else if (ballY < (part * 3) + (int) numbersLayout.getY()) {
            numberViews.get(2).setTextColor(highlightColor);
            actualScore = 7;
        } else if (ballY < (part * 4) + (int) numbersLayout.getY()) {
            numberViews.get(3).setTextColor(highlightColor);
            actualScore = 8;
        } else if (ballY < (part * 5) + (int) numbersLayout.getY()) {
            numberViews.get(4).setTextColor(highlightColor);
            actualScore = 9;
        } else if (ballY < (part * 6) + (int) numbersLayout.getY()) {
            numberViews.get(5).setTextColor(highlightColor);
            actualScore = 10;
        } else if (ballY < (part * 7) + (int) numbersLayout.getY()) {
            numberViews.get(6).setTextColor(highlightColor);
            actualScore = 9;
        } else if (ballY < (part * 8) + (int) numbersLayout.getY()) {
            numberViews.get(7).setTextColor(highlightColor);
            actualScore = 8;
        } else if (ballY < (part * 9) + (int) numbersLayout.getY()) {
            numberViews.get(8).setTextColor(highlightColor);
            actualScore = 7;
        } else if (ballY < (part * 10) + (int) numbersLayout.getY()) {
            numberViews.get(9).setTextColor(highlightColor);
            actualScore = 6;
        } else {
            numberViews.get(10).setTextColor(highlightColor);
            actualScore = 5;
        }

        // Score only grows, so once it passes the goal the round cannot be recovered, and
        // checkRoundResult ends it as missed.
        score = score + actualScore;
        scoreLabel.setText(String.format(getString(R.string.level8_score_format), score));

        if (checkRoundResult()) {
            // Round resolved: the goal was reached or exceeded.
            ballInFlight = false;
        } else {
            // Restart the ball after a short pause.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guarded inside nextBallMove by roundEnded, so a delayed launch from a
                    // finished round does nothing.
                    nextBallMove();
                }
            }, feedbackDelay);
        }
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void calculateStars() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Level number, round count and views are set up only on first inflation; later calls
        // reuse the same view and just reset the progress bar and arguments.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level30, container,
                    false);
            initScores();
            levelNumber = 30;
            totalRounds = 3;
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
