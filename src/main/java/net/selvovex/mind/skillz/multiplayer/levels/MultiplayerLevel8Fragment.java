/*
 * Runs a two-round multiplayer level in which a ball sweeps up and down a column of eleven cards
 * worth 5, 6, 7, 8, 9, 10, 9, 8, 7, 6, 5 points, and each tap scores the card under the ball's
 * center. startRound shows an intro screen built by prepareRound, nextRound starts a round's tries
 * through restartTry, and each restartTry picks a shorter sweep duration and posts ballUpdater,
 * which starts an endlessly reversing animation. onClick freezes the ball, scores it, and either
 * schedules the next try after delayMillis or, on the last try, stores the round score and calls
 * advanceRound. After round 2 the sum of both round scores is sent as saveMeCount and also drives
 * calculateStars. The flags roundEnded, roundActive, tapEnabled and retryPending are shared by
 * these paths and decide which taps and delayed retries take effect.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.os.Bundle;
import android.util.Log;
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

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.FreezableTranslateAnimation;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

//level8 cards
public class MultiplayerLevel8Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    private ImageView ballImage;
    private TextView scoreText;
    private TextView triesText;
    private LinearLayout numbersLayout;
    private Runnable ballUpdater;
    /**
     * Time in ms for one top-to-bottom pass of the ball, chosen in restartTry from triesLeft so
     * each later try is faster.
     */
    private int animationDuration;
    /**
     * Set to 5 or 6 by prepareRound and decremented before each try, so round 1 plays 4 tries
     * (4..1) and round 2 plays 5 tries (5..1); the value 1 marks the last try in onClick.
     */
    private int triesLeft=0;
    private FreezableTranslateAnimation ballAnimation;
    /**
     * Measured in ballUpdater during round 1 and reused afterwards; onClick divides it into the
     * eleven scoring zones.
     */
    private int layoutHeight;
    private int ballHeight;
    private int ballTargetY;
    private int roundScore;

    /**
     * Pause between a scored tap and the next try, so the player can see which card was
     * highlighted.
     */
    private int delayMillis=2200;
    /**
     * True while a try is running; false between tries, which is what lets onPauseBlocked tell
     * that a deferred retry is still owed.
     */
    private boolean roundActive = false;
    private ArrayList<TextView> cardViews;
    private int highlightColor;
    /**
     * Cleared by the first accepted tap so a second tap cannot score the same try again; set again
     * only when ballUpdater starts the next sweep.
     */
    private boolean tapEnabled;
    /**
     * Set when the delayed retry fires while the level is stopped, so onPauseBlocked can run
     * restartTry later instead of losing the try.
     */
    private boolean retryPending=false;

    /**
     * Called after the last try of a round: after round 1 it goes back through startRound for
     * round 2; after round 2 it locks input and reports the combined score of both rounds.
     */
    private void advanceRound() {
        roundActive = false;
        if (currentRound == 1) {
            startRound();
        } else {
            roundActive = false;
            tapEnabled = false;
            saveMeCount = roundScores.get(1) + roundScores.get(2);
            sendSaveMeCount();
            showWaitingWon();
        }
    }

    private void initViews() {
        // measures the layout and the ball where needed, then starts the ball animation
        ballUpdater = new Runnable() {
            @Override
            public void run() {
                // Round 1 is the only round of the two that measures; round 2 reuses layoutHeight
                // and ballHeight from round 1, so the layout must keep its size between rounds.
                if (currentRound != 1 && currentRound != 5) {
                    if (currentRound == 4 || currentRound == 9) {
                        ballImage.setY((int) numbersLayout.getY() + layoutHeight - ballHeight + numbersLayout.getY());
                    }
                } else {
                    ballImage.setY(numbersLayout.getY());
                    layoutHeight = numbersLayout.getHeight();
                    ballHeight = ballImage.getHeight();
                    ballTargetY = (int) numbersLayout.getY() + layoutHeight - ballHeight - ballHeight / 2;
                }
                // Input is enabled only here, right before the sweep starts, so taps during the
                // between-try delay or the intro screen are ignored.
                roundActive = true;
                tapEnabled = true;
                startBallAnimation();
            }
        };

        View rootLayout = rootView.findViewById(R.id.background_layout);
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        this.highlightColor = ColorUtils.colorAccent;

        numbersLayout = rootView.findViewById(R.id.layout_with_numbers);
        scoreText = rootView.findViewById(R.id.text_view_tries);
        ballImage = rootView.findViewById(R.id.image_ball);

        rootLayout.setOnClickListener(this);
        numbersLayout.setOnClickListener(this);

        triesText = rootView.findViewById(R.id.text_view_score);
        triesText.setVisibility(View.VISIBLE);

        // List order must match the top-to-bottom order on screen, because onClick maps zone k to
        // cardViews.get(k).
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

    /**
     * Advances currentRound and fills the intro texts that startRound shows; for round 2 the rule
     * text reports the round 1 score before roundScore is reset to 0.
     */
    private void prepareRound() {
        this.currentRound++;

        if (currentRound == 1) {
            // One more than the number of tries, because restartTry decrements before the first
            // try.
            triesLeft = 5;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level8_tap_the_button_to_make_points);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else {
            triesLeft = 6;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level8_score_format), roundScore);
            tapToContinueText = getString(R.string.level8_tap_the_button_to_make_points);
            roundScore = 0;
        }

        roundText = getRoundText();
    }

    /**
     * Begins one try: counts down a try, picks its speed, refreshes the score and tries labels on
     * the UI thread, then posts ballUpdater; it does nothing once the round has ended.
     */
    private void restartTry() {
        if (roundEnded){
            return;
        }
        retryPending=false;

        roundActive = true;
        triesLeft--;

        // Worked example: round 1 goes 5→4 on the first try with 2200 ms per pass, then 1800, 1300
        // and 900 ms; round 2 goes 2000, 1600, 1300, 1000, 800 ms. Values not listed keep the
        // previous duration.
        if(currentRound==1){
            if(triesLeft == 4){
                animationDuration = 2200;
            }
            else if(triesLeft == 3){
                animationDuration = 1800;
            }
            else if(triesLeft == 2){
                animationDuration = 1300;
            }
            else if(triesLeft == 1){
                animationDuration = 900;
            }
        }
        else{
            if(triesLeft == 5){
                animationDuration = 2000;
            }
            else if(triesLeft == 4){
                animationDuration = 1600;
            }
            else if(triesLeft == 3){
                animationDuration = 1300;
            }
            else if(triesLeft == 2){
                animationDuration = 1000;
            }
            else if(triesLeft == 1){
                animationDuration = 800;
            }
        }

        scoreText.post(new Runnable() {
            @Override
            public void run() {
                scoreText.setText(String.format(getString(R.string.level8_score_format), roundScore));
                // On the last try the count is replaced by a dedicated "last try" message.
                if (triesLeft == 1) {
                    triesText.setText(getString(R.string.level8_last_try));

                } else {
                    triesText.setText(String.format(getString(R.string.level8_tries_format), triesLeft));
                }
            }
        });
        scheduleBallUpdate();
    }

    /**
     * Places the ball at the top of the card column and animates it down by (column height − ball
     * height) and back, forever, with linear speed; a hardware layer is set while it moves and
     * dropped when the animation ends or is cancelled.
     */
    private void startBallAnimation() {
        try {
            ballImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ballImage.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ballImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "multiplayer level 8 setLayer NOLAYER_TYPE_HARDWARENE");
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException(throwable, "multiplayer level 8 setLayer " + "LAYER_TYPE_HARDWARE2");
        }

        ballImage.setY(numbersLayout.getY());
        // The Y travel is absolute pixels: with a 1100 px column and a 100 px ball the ball moves
        // 0 to 1000 px below the column top, so its center never leaves the column.
        ballAnimation = new FreezableTranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, (numbersLayout.getHeight()-ballHeight));
        ballAnimation.setInterpolator(new LinearInterpolator());
        ballAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        // Infinite reverse repetition keeps the ball bouncing until a tap or restartRound cancels
        // it; onAnimationEnd is therefore reached only through cancellation.
        ballAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        ballAnimation.setFillAfter(true);
        ballAnimation.setFillBefore(true);
        ballAnimation.setFillEnabled(true);
        ballAnimation.setDuration(animationDuration);

        ballAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Runs after cancel in onClick or restartRound and removes the hardware layer so the
            // stopped ball does not keep it.
            @Override
            public void onAnimationEnd(Animation animation) {
                boolean hadActiveTap = tapEnabled;
                try {
                    ballImage.post(new Runnable() {
                        @Override
                        public void run() {
                            ballImage.setLayerType(View.LAYER_TYPE_NONE, null);
                        }
                    });
                } catch (Throwable throwable) {
                    Logger.logException(throwable, "multiplayer level 8 setLayer NONE");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ballImage.startAnimation(ballAnimation);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Resumes a try that was deferred while the level was stopped; roundActive is false only
        // between tries, so a running try is never started twice.
        if (!roundActive && retryPending)
            restartTry();
    }

    @Override
    public String getTimeText(String formattedTime) {
        return formattedTime + getString(R.string.points);
    }

    @Override
    public void calculateStars() {
        // Best possible total is 40 + 50 = 90. Worked example: 88 to 90 gives 5 stars, 87 gives 4,
        // 86 gives 3, 85 gives 2, and anything lower gives 1.
        int sumOfScores = roundScores.get(1) + roundScores.get(2);
        if (sumOfScores > 87) {
            starCount = 5;
        } else if (sumOfScores > 86) {
            starCount = 4;
        } else if (sumOfScores > 85) {
            starCount = 3;
        } else if (sumOfScores > 84) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    /**
     * Posting to numbersLayout runs ballUpdater after the pending layout pass, so the heights it
     * reads are measured values.
     */
    public void scheduleBallUpdate() {
        numbersLayout.post(ballUpdater);
    }


    @Override
    public void restartRound(boolean clearTimer) {
        // Cancels every queued delayed retry and pending ballUpdater before resetting, so no stale
        // try can start on top of the restarted round.
        try {
            super.restartRound(clearTimer);

            UiHandler.cancelAll();
            numbersLayout.removeCallbacks(ballUpdater);

            // clearTimer replays the current round: currentRound is stepped back so startRound's
            // increment lands on the same round again, and roundScore is reloaded from the stored
            // score of the round before it, which the round-2 intro text then shows; if the lookup
            // throws, the score falls back to 0.
            if (clearTimer) {
                currentRound--;
                try {
                    roundScore = roundScores.get(currentRound);

                } catch (Throwable throwable) {
                    roundScore = 0;
                    Logger.logException(throwable, "Exception when set score = sparseTime.get(round) in initForTryAgain");
                }

            } else {
                // Otherwise the whole level restarts from round 1 with no score.
                roundScore = 0;
                currentRound = 0;
            }

            roundEnded = false;
            scoreText.setText(String.format(getString(R.string.level8_score_format), 0));
            if (ballAnimation != null) {
                ballAnimation.cancel();
            }

            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }


    @Override
    public void startRound() {
        super.startRound();

        prepareRound();
        // The intro screen is shown for delay with the texts just prepared; the tries of the round
        // begin only through nextRound.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        this.roundEnded = false;

        // Clears the highlight left on a card from the previous round's last tap.
        for (TextView textView : cardViews) {
            textView.setTextColor(ColorUtils.textColorPrimary);
        }

        this.restartTry();
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores the highest score a round allows: 4 tries × 10 = 40 in round 1 and 5 tries × 10 =
        // 50 in round 2.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScore = 40;
                } else if (currentRound == 2) {
                    roundScore = 50;
                }
                roundScores.put(currentRound, roundScore);
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops view references and marks the round ended, so a delayed restartTry or a late click
        // returns at its roundEnded check instead of touching released views.
        releaseViews();

        this.callback = null;
        this.roundEnded = true;
        this.numbersLayout =null;
        this.scoreText=null;
        this.triesText=null;

        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
        try {
            if (ballImage != null) {
                ballImage.clearAnimation();
                ballImage = null;
            }
        } catch (Throwable throwable) {
        }
        try {
            if (ballAnimation != null) {
                ballAnimation.cancel();
                ballAnimation = null;
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

    }

    @Override
    public void onClick(View v) {
        if (roundEnded) {
            return;
        }
        // A tap counts only while a sweep is running and no tap has yet been taken for it.
        if (roundActive && tapEnabled) {

            tapEnabled = false;
            try {
                // Freezing records the current progress before cancel; the ball is then moved to
                // progress × travel + column top so it stays where the player stopped it instead
                // of jumping back to the start.
                ballAnimation.freeze();//stop automatic move

                ballAnimation.cancel();//stop animation
                ballImage.clearAnimation();
                ballImage.setY(ballAnimation.getSavedProgress() * (numbersLayout.getHeight() -  ballHeight) + numbersLayout.getY());//should on same place where was ball
            }
            catch (Exception e){
            }

            for (TextView textView : cardViews){
                textView.setTextColor(ColorUtils.textColorPrimary);
            }
            int score;
            // Scoring uses the ball's center, so the card under the middle of the ball is the one
            // that counts.
            int ballYCenter = (int)ballImage.getY() + ballHeight /2;
            // Integer division puts any remainder into the last zone. Worked example: with a 1100
            // px column at Y 0, zones are 100 px each; a ball center at 550 falls in zone 5
            // (500–599) and scores 10, while a center at 1050 falls through to the final else and
            // scores 5.
            int zoneHeight = layoutHeight/11;

            if(ballYCenter < (int) numbersLayout.getY()+zoneHeight){
                //5
                cardViews.get(0).setTextColor(highlightColor);
                score = 5;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*2){
                //6
                cardViews.get(1).setTextColor(highlightColor);
                score = 6;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*3){
                //7
                cardViews.get(2).setTextColor(highlightColor);
                score = 7;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*4){
                //8
                cardViews.get(3).setTextColor(highlightColor);
                score = 8;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*5){
                //9
                cardViews.get(4).setTextColor(highlightColor);
                score = 9;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*6){
                //10
                cardViews.get(5).setTextColor(highlightColor);
                score = 10;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*7){
                //9
                cardViews.get(6).setTextColor(highlightColor);
                score = 9;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*8){
                //8
                cardViews.get(7).setTextColor(highlightColor);
                score = 8;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*9){
                //7
                cardViews.get(8).setTextColor(highlightColor);
                score = 7;
            }
            else if(ballYCenter < (int) numbersLayout.getY()+zoneHeight*10){
                //6
                cardViews.get(9).setTextColor(highlightColor);
                score = 6;
            }
            else{
                //5
                cardViews.get(10).setTextColor(highlightColor);
                score = 5;
            }

            // roundScore accumulates across all tries of the round and is written to roundScores
            // only on the last try.
            roundScore += score;//set score
            scoreText.post(new Runnable() {
                @Override
                public void run() {
                    scoreText.setText(String.format(getString(R.string.level8_score_format), roundScore));
                }
            });//set score on textView

            // On the last try the round is closed at once, with no delay, and advanceRound either
            // shows round 2's intro or finishes the level.
            if (triesLeft == 1) { //last try
                roundScores.put(currentRound, roundScore);
                advanceRound();
            } else {
                // Marks the gap between tries, so taps are ignored until the delayed restartTry
                // and ballUpdater run.
                roundActive = false;

                // The retry is posted through UiHandler so restartRound's UiHandler.cancelAll can
                // drop it.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //retried later if the level is stopped
                        if (isStopped) {
                            retryPending = true;
                        } else {
                            restartTry();
                        }
                    }
                },delayMillis);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        levelNumber = 8;
        totalRounds = 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are inflated and scores initialised only on the first call, so a recreated view
        // keeps the existing game state; the progress bar reset and the argument handling below
        // still run every time.
        if (rootView == null) {
            isLocal =true;
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level8,
                    container, false);
            initScores();//set scores empty

            initViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
