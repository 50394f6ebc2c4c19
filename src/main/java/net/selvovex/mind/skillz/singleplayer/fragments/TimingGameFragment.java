/*
 * A two-round timing game in which a ball sweeps up and down over a column of eleven numbered
 * rows, and each tap freezes it and adds that row's value to the score. startRound calls
 * prepareNextRound to set the tries and the message texts, then asks the callback to show the
 * message. nextRound and later taps go through advanceTry, which picks a shorter sweep time for
 * each try and posts positionUpdater. That runnable places the ball and starts the looping
 * animation. onClick scores the frozen position, then either schedules the next try after
 * roundDelay or, on the last try, stores the round score and calls checkRoundResult. The flags
 * animating, canTap, pendingRetry and roundEnded decide when taps and retries are accepted.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class TimingGameFragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView scoreText, triesText, targetText;
    private LinearLayout layoutWithNumbers;
    private ImageView ballImage;
    private FreezableTranslateAnimation ballAnimation;
    /**
     * roundDelay is the pause in milliseconds between a scored tap and the next try; layoutHeight
     * and ballHeight are measured by positionUpdater, and animationDuration is the time of one
     * top-to-bottom sweep.
     */
    private int score, roundDelay = 2200, layoutHeight, ballHeight, maxBallY, animationDuration, highlightColor;
    /**
     * animating marks a try in progress, while canTap allows only one scoring tap per try; both
     * must be true for onClick to score.
     */
    private boolean animating = false, canTap;
    private Runnable positionUpdater;
    /**
     * Row views ordered top to bottom, so index i matches the i-th row band tested in onClick.
     */
    private ArrayList<TextView> cardViews;

    //Score needed to pass the first and the second round
    private int minTarget = 38, maxTarget = 46, triesLeft = 0;
    /**
     * Set when the delayed next try fires while the level is stopped, so onPauseBlocked can start
     * that try later.
     */
    private boolean pendingRetry = false;

    @Override
    public void calculateStars() {
        // Round two starts from zero in prepareNextRound, so this adds the round-one points to the
        // round-two points. Round one allows 4 taps and round two allows 5, each worth at most 10,
        // so the best total is 90.
        int totalScore = roundScores.get(1) + roundScores.get(2);
        int finalMaxScore = 87;
        // Each star below five needs one point less: 88 or more gives 5 stars, 87 gives 4, 86
        // gives 3, 85 gives 2, and anything lower gives 1. For example, 40 + 47 = 87 gives 4
        // stars.
        if (totalScore > finalMaxScore) {
            starCount = 5;
        } else if (totalScore > finalMaxScore - 1) {
            starCount = 4;
        } else if (totalScore > finalMaxScore - 2) {
            starCount = 3;
        } else if (totalScore > finalMaxScore - 3) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Drops any delayed next try and any queued positionUpdater first, so a stale try
            // cannot start during the restarted round.
            UiHandler.cancelAll();
            layoutWithNumbers.removeCallbacks(positionUpdater);
            if (tryAgain) {
                // prepareNextRound, called from startRound, adds one again, so this replays the
                // same round. The score is restored from the round before it, which round two
                // shows in its message before resetting to zero.
                currentRound -= 1;
                try {
                    score = roundScores.get(currentRound);
                } catch (Throwable e) {
                    // Retrying round one reads round 0; if that lookup throws, the score falls
                    // back to zero.
                    score = 0;
                    Logger.logException(e, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }
            } else {
                score = 0;
                currentRound = 0;
            }
            roundEnded = false;

            triesText.setText(String.format(getString(R.string.level8_score_format), 0));
            // Stops the running sweep so the ball does not keep moving behind the message of the
            // restarted round.
            ballAnimation.cancel();
            ballImage.clearAnimation();

            startRound();

        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(
                headerText,
                ruleText,
                tapToContinueText,
                roundText,
                delay);
    }

    @Override
    public void nextRound() {
        for (TextView textView : cardViews) {
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }
        advanceTry();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Starts the try that was deferred while the level was stopped, but only if no ball is
        // already moving.
        if (!animating && pendingRetry) {
            advanceTry();
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // These are the most points a round can give: 4 taps at 10 in round one and 5 taps
                // at 10 in round two.
                if (currentRound == 1) score = 40;
                else if (currentRound == 2) score = 50;

                roundScores.put(currentRound, score);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Clears view references and marks the round as ended, so late taps and delayed tries
        // return early instead of touching released views.
        releaseViews();
        this.callback = null;
        this.roundEnded = true;
        this.layoutWithNumbers = null;
        this.triesText = null;
        this.scoreText = null;
        this.targetText = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
        try {
            if (ballImage != null) {
                ballImage.clearAnimation();
                ballImage = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (ballAnimation != null) {
                ballAnimation.cancel();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onClick(View view) {
        if (roundEnded) return;
        // Ignores taps between tries and a second tap in the same try.
        if (!animating || !canTap) {
            return;
        }

        canTap = false;
        try {
            // The ball is frozen before the animation is cancelled so that getSavedProgress below
            // still holds the position at the moment of the tap.
            ballAnimation.freeze();
            ballAnimation.cancel();
            ballImage.clearAnimation();
            float savedProgress = ballAnimation.getSavedProgress();
            // Saved progress is the fraction of the top-to-bottom travel, so this puts the ball
            // back where it froze after clearAnimation drops the translation. Example: progress
            // 0.5, layout 1000, ball 100 gives y = 450 below the layout top.
            float yPos = layoutWithNumbers.getY() + savedProgress * (layoutWithNumbers.getHeight() - ballHeight);
            ballImage.setY(yPos);
        } catch (Exception ignored) {}

        for (TextView textView : cardViews) {
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }
        // The layout holds 11 rows; the middle row scores most, the outer rows least
        int scoreNow = 0;
        // The ball's centre decides the row. Rows are measured from the layout top, and integer
        // division can leave a few leftover pixels at the bottom, which fall into the last row.
        // Example: with height 1100, each row is 100; a centre 530 below the top is under 600, so
        // row index 5 scores 10.
        int ballY = ((int) ballImage.getY()) + ballHeight / 2;
        int rowHeight = layoutHeight / 11;
        if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight) {
            cardViews.get(0).setTextColor(highlightColor);
            scoreNow = 5;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 2) {
            cardViews.get(1).setTextColor(highlightColor);
            scoreNow = 6;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 3) {
            cardViews.get(2).setTextColor(highlightColor);
            scoreNow = 7;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 4) {
            cardViews.get(3).setTextColor(highlightColor);
            scoreNow = 8;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 5) {
            cardViews.get(4).setTextColor(highlightColor);
            scoreNow = 9;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 6) {
            cardViews.get(5).setTextColor(highlightColor);
            scoreNow = 10;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 7) {
            cardViews.get(6).setTextColor(highlightColor);
            scoreNow = 9;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 8) {
            cardViews.get(7).setTextColor(highlightColor);
            scoreNow = 8;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 9) {
            cardViews.get(8).setTextColor(highlightColor);
            scoreNow = 7;
        } else if (ballY < ((int) layoutWithNumbers.getY()) + rowHeight * 10) {
            cardViews.get(9).setTextColor(highlightColor);
            scoreNow = 6;
        } else {
            cardViews.get(10).setTextColor(highlightColor);
            scoreNow = 5;
        }
        score += scoreNow;
        triesText.setText(String.format(getString(R.string.level8_score_format), score));
        // triesLeft is still the value set by advanceTry, so a value of 1 means this tap was the
        // round's last try.
        if (triesLeft == 1) {
            roundScores.put(currentRound, score);
            checkRoundResult();
        } else {
            animating = false;
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // advanceTry does nothing while the level is stopped, so the try is flagged
                    // and left for onPauseBlocked instead of being lost.
                    if (isStopped) {
                        pendingRetry = true;
                    } else {
                        advanceTry();
                    }
                }
            }, roundDelay);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired once and then reused when the fragment's view is created
        // again; only the progress bar and the arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 8;
            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level8, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void checkRoundResult() {
        // Round one needs at least minTarget (38 of 40) to go on. Passing calls startRound, which
        // moves to round two and shows its message. Round two needs maxTarget (46 of 50) and ends
        // the level either way.
        animating = false;
        if (currentRound == 1) {
            if (score >= minTarget) {
                startRound();
            } else {
                showFailScreen();
            }
        } else {
            roundEnded = true;
            animating = false;
            canTap = false;
            if (score >= maxTarget) {
                calculateStars();
                callback.showSuccessScreen("", starCount);
            } else {
                showFailScreen();
            }
        }
    }

    private void initViews() {
        positionUpdater = new Runnable() {
            @Override
            public void run() {
                // Round one measures the layout and the ball. Round two matches no case and uses
                // the sizes measured in round one.
                switch (currentRound) {
                    case 1:
                    case 5:
                        // The work is posted on the layout and runs later on the UI thread, so the
                        // heights read here come from a laid-out view.
                        ballImage.setY(layoutWithNumbers.getY());
                        layoutHeight = layoutWithNumbers.getHeight();
                        ballHeight = ballImage.getHeight();
                        maxBallY = layoutWithNumbers.getHeight() - ballHeight;
                        break;
                    case 4:
                    case 9:
                        ballImage.setY(layoutHeight - ballHeight + layoutWithNumbers.getY());
                        break;
                }
                // Each try builds a fresh animation with the animationDuration chosen in
                // advanceTry.
                startBallAnimation();
                animating = true;
                canTap = true;
            }
        };
        View layout = rootView.findViewById(R.id.relativeLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);


        highlightColor = AppUtils.ColorUtils.colorAccent;
        layoutWithNumbers = (LinearLayout) rootView.findViewById(R.id.layout_with_numbers);
        triesText = (TextView) rootView.findViewById(R.id.text_view_tries);

        ballImage = (ImageView) rootView.findViewById(R.id.image_ball);

        layout.setOnClickListener(this);
        layoutWithNumbers.setOnClickListener(this);

        scoreText = (TextView) rootView.findViewById(R.id.text_view_score);
        scoreText.setVisibility(View.VISIBLE);
        targetText = (TextView) rootView.findViewById(R.id.view_target);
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
    }

    private void prepareNextRound() {
        // Round one gets 5 tries and round two gets 6, but advanceTry subtracts one before each
        // try and onClick ends the round at 1, so they give 4 and 5 taps.
        currentRound += 1;
        if (currentRound == 1) {
            triesLeft = 5;
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level8_your_goal_is_made), minTarget);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
        } else {
            triesLeft = 6;
            headerText = getString(R.string.success_congrats);
            // The round-one score is put into the message before score is reset, so the round-two
            // count starts from zero.
            ruleText = String.format(getString(R.string.level8_score_format), score);
            tapToContinueText = String.format(getString(R.string.level8_now_you_have_to_make_at_least_format), maxTarget);
            score = 0;
        }
        roundText = getRoundText();
    }

    private void advanceTry() {
        if (roundEnded || isStopped) return;

        pendingRetry = false;
        animating = true;
        // The target label is set on each round's first try. Each later try gets a shorter sweep:
        // 2200, 1800, 1300 and 1050 ms in round one, then 2000, 1600, 1300, 1100 and 950 ms in
        // round two.
        triesLeft -= 1;
        if (currentRound == 1) {
            if (triesLeft == 4) {
                targetText.setText(String.format(getString(R.string.level8_target_minim_format), minTarget));
                animationDuration = 2200;
            } else if (triesLeft == 3) {
                animationDuration = 1800;
            } else if (triesLeft == 2) {
                animationDuration = 1300;
            } else if (triesLeft == 1) {
                animationDuration = 1050;
            }
        } else {
            if (triesLeft == 5) {
                targetText.setText(String.format(getString(R.string.level8_target_minim_format), maxTarget));
                animationDuration = 2000;
            } else if (triesLeft == 4) {
                animationDuration = 1600;
            } else if (triesLeft == 3) {
                animationDuration = 1300;
            } else if (triesLeft == 2) {
                animationDuration = 1100;
            } else if (triesLeft == 1) {
                animationDuration = 950;
            }
        }

        triesText.setText(String.format(getString(R.string.level8_score_format), score));
        if (triesLeft == 0) {
            scoreText.setText(getString(R.string.level8_last_try));
        } else {
            scoreText.setText(String.format(getString(R.string.level8_tries_format), triesLeft));
        }
        postPositionUpdate();
    }

    private void showFailScreen() {
        try {
            // getString needs the fragment to be attached, so a detached fragment shows nothing.
            if (!isAdded()) return;

            roundEnded = true;
            animating = false;
            canTap = false;
            // The message compares the score with the target of the round that failed, and the
            // round number is passed on.
            callback.showFailedScreen(getString(R.string.you_failed_upper),
                    String.format(getString(R.string.level8_you_made_but_the_goal_was_format), score, currentRound == 1 ? minTarget : maxTarget),
                    "",
                    getRoundText(),
                    currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Level8Fragment setFailedScreen");
        }

    }

    private void startBallAnimation() {
        // The translation is measured from this Y, so the ball is first put back at the layout
        // top.
        ballImage.setY(layoutWithNumbers.getY());
        // The end offset is the layout height minus the ball height, so at the bottom of the sweep
        // the ball's lower edge meets the layout's lower edge.
        ballAnimation = new FreezableTranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, layoutWithNumbers.getHeight() - ballHeight);
        ballAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Reverse mode with infinite repeats makes the ball go down and up until a tap freezes it;
        // fill after keeps the last translated position shown.
        ballAnimation.setRepeatMode(Animation.REVERSE);
        ballAnimation.setRepeatCount(Animation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(animationDuration);
        ballAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!canTap) {
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ballImage.startAnimation(ballAnimation);
    }


    public void postPositionUpdate() {
        // Posting on the layout, rather than calling directly, defers the ball placement and
        // measuring until the UI thread runs it.
        layoutWithNumbers.post(positionUpdater);
    }
}
