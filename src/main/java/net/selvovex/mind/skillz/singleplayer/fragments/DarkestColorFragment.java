/*
 * Runs a five-round level in which the player must tap the one card whose color the level treats
 * as the answer among twelve cards in similar shades, racing a progress-bar timer. Each round,
 * nextRound fills a twelve-slot color table, shuffleCards deals it onto the shuffled cards, and
 * startTimer counts ticks on a background Timer that hands control back to the UI thread when time
 * runs out. onClick is the single entry point for taps: while the timer runs it grades the answer,
 * after a failure it turns the next tap into the failed screen, and otherwise it starts the round.
 * The elapsed tick count is stored per round, and calculateStars turns the five totals into a star
 * rating, with faster play earning more stars. The shared flags timerRunning, roundEnded,
 * resultPending and timeUp coordinate the timer thread, the animations and the taps.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class DarkestColorFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Holds the twelve cards in a new random order after every shuffle, so positions in this list
     * do not match the layout order.
     */
    private ArrayList<CardView> cards;
    /**
     * The card that counts as the correct answer this round; onClick compares its view id with
     * that of the tapped card.
     */
    private CardView darkestCard;
    private Timer timer;

    /**
     * Set only after the wrong-answer bounce has finished, so a tap during the animation cannot
     * open the failed screen early.
     */
    private boolean resultPending = false;
    private boolean timerRunning;
    /**
     * Tells the failed screen whether the round was lost to the clock rather than to a wrong tap;
     * it is cleared once that message is shown.
     */
    private boolean timeUp;
    private TextView tapToContinueTextView;

    /**
     * Slot i is painted onto the i-th card after shuffling, and slot 0 always goes to the card
     * that counts as correct.
     */
    private final int[] cardColors = new int[12];

    /**
     * Ends the round on a wrong tap or a timeout: it stops accepting answers, spins the correct
     * card to reveal it and bounces the wrong marker. Only when the bounce ends does the next tap
     * become able to open the failed screen.
     */
    private void playWrongAnimation() {
        try{
            if(!isAdded())return;
            timerRunning = false;
            roundEnded = true;
            wrongView.bringToFront();
            darkestCard.startAnimation(BaseLevelFragment.createRotateAnimation());
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try{
                        if(!isAdded())return;
                        // resultPending is set only while an activity exists, because the tap that
                        // follows needs it to build the failed screen.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            resultPending = false;
                        } else {
                            resultPending = true;
                        }
                    } catch(Throwable t){
                        Logger.logException(t,"Exception in onAnimationEnd");
                    }
                }
            });
        } catch(Throwable t){
            Logger.logException(t,"Exception in animatingWrong in Level10Fragment");
        }
    }

    private void bindViews() {
        // maxTime is a tick count for a fixed 15-second limit; for example, a tickInterval of 50
        // ms gives 300 ticks.
        maxTime = 15000 / tickInterval;
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3,3,3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Every card shares this fragment as its click listener, so onClick tells cards apart by
        // view id.
        cards = new ArrayList<>(12);
        cards.add((CardView) rootView.findViewById(R.id.card1));
        cards.add((CardView) rootView.findViewById(R.id.card2));
        cards.add((CardView) rootView.findViewById(R.id.card3));
        cards.add((CardView) rootView.findViewById(R.id.card4));
        cards.add((CardView) rootView.findViewById(R.id.card5));
        cards.add((CardView) rootView.findViewById(R.id.card6));
        cards.add((CardView) rootView.findViewById(R.id.card7));
        cards.add((CardView) rootView.findViewById(R.id.card8));
        cards.add((CardView) rootView.findViewById(R.id.card9));
        cards.add((CardView) rootView.findViewById(R.id.card10));
        cards.add((CardView) rootView.findViewById(R.id.card11));
        cards.add((CardView) rootView.findViewById(R.id.card12));
        for(CardView card : cards){
            card.setOnClickListener(this);
        }

        new Random();

    }

    /**
     * Increments currentRound before anything else, so callers wanting to replay a round must
     * decrement it first, as restartRound does. The first round shows the level title and rounds 2
     * to 5 show a congratulation; any other round number keeps the previous header.
     */
    private void prepareNextRound(){
        currentRound++;
        ruleText = getString(R.string.level287_tap_darkest_color);

        if(currentRound == 1){
            headerText = getLevelTitle();
        } else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
        } else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
        } else if(currentRound == 4){
            headerText = getString(R.string.success_congrats);
        } else if(currentRound == 5){
            headerText = getString(R.string.success_congrats);
        }

        roundText = getRoundText();
        // Clears the leftover tap-to-continue prompt and hides the wrong marker from a failed
        // attempt.
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        resultPending = false;
    }

    private void shuffleCards(){
        Collections.shuffle(cards);
        // after shuffling, the first card holds the darkest color
        darkestCard = cards.get(0);
        // The loop runs over cardColors.length, so the table and the card list must both hold
        // twelve entries.
        for(int i=0;i<cardColors.length;i++){
            cards.get(i).setCardBackgroundColor(cardColors[i]);
        }
    }

    /**
     * currentTickCount lets a resumed timer continue from where it stopped instead of restarting
     * at zero; the bar is still reset to 0 until the first tick arrives.
     */
    private void startTimer(final int currentTickCount){
        try{
            elapsedTicks = currentTickCount;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);
            // A cancelled java.util.Timer cannot schedule again, so the old one is cancelled and a
            // fresh Timer is created below.
            if(timer !=null) timer.cancel();
        }catch (Throwable t){
            Logger.reportException(t,"startTimerSlidePictures() Level10Fragment",true);
        }

        timer = new Timer();

        // Ticks run on the Timer's own thread after 20 ms and then every tickInterval ms, each
        // adding one tick and advancing the bar.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try{
                    if(roundEnded || isStopped){
                        timer.cancel();
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // When elapsedTicks reaches maxTime the task stops itself and hands the
                    // timeout to the UI thread.
                    if(elapsedTicks >= maxTime){
                        cancel();
                        Activity activity = getActivity();
                        if(activity == null || !isAdded()){
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A tap may have ended the round between posting and running this
                                // block; the check stops a correct answer from also being counted
                                // as a timeout.
                                if(roundEnded || !timerRunning) {
                                    return;
                                }
                                timeUp = true;
                                playWrongAnimation();
                                timer.cancel();
                                progressBar.setProgress(0);
                            }
                        });
                    }
                } catch(Throwable t){
                    Logger.reportException(t,"Exception in Level10Fragment in run()",true);
                }
            }
        },20L, tickInterval);

        // Set after scheduling, so onClick grades taps only once a timer exists.
        timerRunning = true;
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts the timer at the current tick count, so a blocked pause does not give the
        // player extra time.
        if(timerRunning)
            startTimer(elapsedTicks);
    }


    @Override
    public void calculateStars() {
        try{
            // Scores are elapsed ticks, so lower totals are better. With maxTime 300, maxScore is
            // 1500: under 330 earns five stars, under 600 four, under 825 three, under 1230 two,
            // and anything else one.
            int maxScore = (totalRounds * maxTime);
            int totalScoreEarnedByPlayer = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
            starCount = 1;
            if (totalScoreEarnedByPlayer < 0.22 * maxScore) {
                starCount = 5;
            } else if (totalScoreEarnedByPlayer < 0.4 * maxScore) {
                starCount = 4;
            } else if (totalScoreEarnedByPlayer < 0.55 * maxScore) {
                starCount = 3;
            } else if (totalScoreEarnedByPlayer < 0.82 * maxScore) {
                starCount = 2;
            }
        } catch(Throwable t){
            starCount = 5;
        }
    }


    @Override
    public String getExtraMessage() {
        if(starCount==5){
            return getString(R.string.you_have_good_eye);
        } else{
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            resultPending = false;
            try {
                // Stops the reveal spin left on the card from the failed attempt before the round
                // is shown again.
                darkestCard.clearAnimation();
            } catch (Throwable t) {
                Logger.logException(t,"initForTryAgain");
            }
            startRound();
        } catch (Throwable t) {
            Logger.logException(t,"initForTryAgain()");
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        // Shows the round message.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try{
            if(currentRound==1){
                // Each round fills all twelve slots with shades of one hue. Several values appear
                // twice, and slot 0 is the answer after shuffling; a round number outside 1 to 5
                // reuses the previous table.
                cardColors[0] = Color.parseColor("#d83e0f");
                cardColors[1] = Color.parseColor("#ed5728");
                cardColors[2] = Color.parseColor("#ea5425");
                cardColors[3] = Color.parseColor("#ea5425");
                cardColors[4] = Color.parseColor("#e85122");
                cardColors[5] = Color.parseColor("#ed4f1e");
                cardColors[6] = Color.parseColor("#ed4f1e");
                cardColors[7] = Color.parseColor("#ed4c1a");
                cardColors[8] = Color.parseColor("#ed4c1a");
                cardColors[9] = Color.parseColor("#e54716");
                cardColors[10] = Color.parseColor("#e54716");
                cardColors[11] = Color.parseColor("#ef5a2b");

            } else if(currentRound==2){
                cardColors[0] = Color.parseColor("#5a382c");
                cardColors[1] = Color.parseColor("#775245");
                cardColors[2] = Color.parseColor("#704c3f");
                cardColors[3] = Color.parseColor("#704c3f");
                cardColors[4] = Color.parseColor("#704b3e");
                cardColors[5] = Color.parseColor("#704b3e");
                cardColors[6] = Color.parseColor("#684438");
                cardColors[7] = Color.parseColor("#684438");
                cardColors[8] = Color.parseColor("#664135");
                cardColors[9] = Color.parseColor("#664135");
                cardColors[10] = Color.parseColor("#633e32");
                cardColors[11] = Color.parseColor("#795548");
            } else if(currentRound==3){
                cardColors[0] = Color.parseColor("#eab15d");
                cardColors[1] = Color.parseColor("#f7c479");
                cardColors[2] = Color.parseColor("#f7c376");
                cardColors[3] = Color.parseColor("#f7c376");
                cardColors[4] = Color.parseColor("#f2be71");
                cardColors[5] = Color.parseColor("#f2be71");
                cardColors[6] = Color.parseColor("#efba6b");
                cardColors[7] = Color.parseColor("#efba6b");
                cardColors[8] = Color.parseColor("#edb768");
                cardColors[9] = Color.parseColor("#edb768");
                cardColors[10] = Color.parseColor("#edb665");
                cardColors[11] = Color.parseColor("#FFCC80");
            } else if(currentRound==4){
                cardColors[0] = Color.parseColor("#99a0cc");
                cardColors[1] = Color.parseColor("#c0c5e8");
                cardColors[2] = Color.parseColor("#babfe2");
                cardColors[3] = Color.parseColor("#babfe2");
                cardColors[4] = Color.parseColor("#b7bde2");
                cardColors[5] = Color.parseColor("#b7bde2");
                cardColors[6] = Color.parseColor("#adb3db");
                cardColors[7] = Color.parseColor("#adb3db");
                cardColors[8] = Color.parseColor("#a4abd6");
                cardColors[9] = Color.parseColor("#a4abd6");
                cardColors[10] = Color.parseColor("#9ea5d1");
                cardColors[11] = Color.parseColor("#C5CAE9");
            } else if(currentRound==5){
                cardColors[0] = Color.parseColor("#00302d");
                cardColors[1] = Color.parseColor("#00473b");
                cardColors[2] = Color.parseColor("#00473b");
                cardColors[3] = Color.parseColor("#003d32");
                cardColors[4] = Color.parseColor("#003d32");
                cardColors[5] = Color.parseColor("#003d31");
                cardColors[6] = Color.parseColor("#003d31");
                cardColors[7] = Color.parseColor("#003a31");
                cardColors[8] = Color.parseColor("#003a31");
                cardColors[9] = Color.parseColor("#00352d");
                cardColors[10] = Color.parseColor("#00352d");
                cardColors[11] = Color.parseColor("#004D40");
            }

            // Colors must be dealt before the timer starts, so the clock never runs against an
            // empty board.
            shuffleCards();
            startTimer(0);
        } catch(Throwable t){
            Logger.reportException(t,"Next Round, Level10Fragment",true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores != null)
                roundScores.put(currentRound, (int) (0.2 * maxTime));
        } catch(Throwable t){
            Logger.logException(t,"Exception in passRoundWithMaximum in Level10Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        darkestCard = null;
        wrongView = null;
        if(cards!=null){
            cards.clear();
            cards = null;
        }
        try{
            if(timer!=null) timer.cancel();
        }catch (Throwable t){
            Logger.logException(t,"Exception in release in Level10Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop(){
        super.onLevelStop();
        if(timer!=null)
            timer.cancel();
    }

    /**
     * A tap does one of three things: it grades the answer while the timer runs, it opens the
     * failed screen after a lost round, or it otherwise starts the round.
     */
    @Override
    public void onClick(View clickedCard) {
        try {

            if (!isAdded()) return;
            if (timerRunning) {
                timer.cancel();
                // The tick count is stored before grading, so a wrong tap also leaves a score for
                // the round.
                roundScores.put(currentRound, elapsedTicks);
                timerRunning = false;
                if (clickedCard.getId() == darkestCard.getId()) {
                    // Round 5 is the last, so a correct tap there rates the level instead of
                    // advancing it.
                    if (currentRound == 5) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        timer.cancel();
                        // startRound increments currentRound and shows the next round's message.
                        startRound();
                        progressBar.setProgress(0);
                    }
                } else {
                    playWrongAnimation();
                    roundEnded = true;
                    timer.cancel();
                    progressBar.setProgress(0);
                }
            } else if(roundEnded) {
                // Ignores taps until the wrong-answer animation has finished, and clears the flag
                // so a second tap cannot open the failed screen twice.
                if(resultPending){
                    resultPending=false;
                    try {
                        darkestCard.clearAnimation();
                    } catch(Throwable t) { Logger.logException(t,""); }
                    if (timeUp) {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_time_is_up_you_didnt_tap_any_color), "", getRoundText(), currentRound);
                        timeUp = false;
                    } else {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_you_tapped_wrong_color), "", getRoundText(), currentRound);
                    }
                }
            } else {
                startRound();
            }
        } catch (Throwable t){
            Logger.logException(t,"onClick Level10Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so scores, level settings and view bindings are
        // set up only on the first creation.
        if(rootView == null){
            initScores();
            levelNumber = 283;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level257, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Applies the fragment's arguments each time the view is returned, including when an
        // existing rootView is reused.
        handleExtra(getArguments());

        return rootView;
    }
}
