/*
 * Runs a five-round colour game in which twelve cards are painted from a fixed palette and the
 * player must tap the one card given the palette's first colour before a tick timer runs out.
 * startRound and prepareRound advance currentRound and show the round message. nextRound then
 * fills that round's palette, shuffles the cards and starts a java.util.Timer whose ticks fill the
 * progress bar and become the round score. onClick judges a tap while the timer runs, and after a
 * failure animation turns the next tap into the failed screen. The flags timerRunning, roundEnded,
 * awaitingTap and timeUp carry state between these steps.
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

public class Level10Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The card shuffled into index 0 of cards, and so painted with cardColors[0]. Taps are judged
     * by comparing view ids with it, and it gets the rotate animation on failure.
     */
    private CardView correctCard;
    /**
     * Palette for the current round, one entry per card. shuffleCards applies it in order to the
     * shuffled list, so only index 0 matters for scoring.
     */
    private final int[] cardColors = new int[12];
    /**
     * Background timer for the current round. Each startTimer call cancels the old instance before
     * replacing it.
     */
    private Timer timer;
    private ArrayList<CardView> cards;

    private TextView tapToContinueTextView;
    /**
     * Set when the timer reaches maxTime rather than by a wrong tap. onClick reads it to pick the
     * failed-screen message and then clears it.
     */
    private boolean timeUp;
    /**
     * True from startTimer until a tap or animateWrong, and while it is true a card tap counts as
     * the round's answer. onLevelStop cancels the timer without clearing this flag, which lets
     * onPauseBlocked resume.
     */
    private boolean timerRunning;
    /**
     * Set only after the failure bounce animation ends, so a tap during the animation does not
     * open the failed screen early.
     */
    private boolean awaitingTap = false;


    private void findViews() {
        // Time limit in timer ticks: 15000 ms divided by the tick period.
        maxTime = 15000 / tickInterval;
        // Maps round number to elapsed ticks. calculateStars reads back keys 1 to 5.
        roundScores = new SparseArray<Integer>(totalRounds);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // The list order is shuffled every round, but each card keeps its layout id and click
        // listener.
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
        for (CardView card : cards) {
            card.setOnClickListener(this);
        }

        Random random = new Random();
    }

    private void prepareRound() {
        // nextRound reads currentRound to choose the palette, so this increment must run first in
        // each round. restartRound lowers or zeroes the counter beforehand for that reason.
        currentRound++;

        ruleText = getString(R.string.level287_tap_darkest_color);

        if (currentRound == 1) {
            headerText = getLevelTitle();
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
        } else if (currentRound == 5) {
            headerText = getString(R.string.success_congrats);
        }

        roundText = getRoundText();

        tapToContinueTextView.setText("");

        wrongView.setVisibility(View.INVISIBLE);

        awaitingTap = false;
    }

    private void shuffleCards() {
        // After shuffling, position 0 holds a random card, which becomes the correct card and gets
        // cardColors[0] in the loop below. Example: if card7 lands first, card7 is painted
        // cardColors[0] and only a tap on card7 passes.
        Collections.shuffle(cards);
        correctCard = cards.get(0);

        for (int i = 0; i < cardColors.length; i++) {
            cards.get(i).setCardBackgroundColor(cardColors[i]);
        }

    }

    private void startTimer(final int startTicks) {

        try {
            // Starting from startTicks rather than zero lets onPauseBlocked continue a round with
            // the ticks already used.
            this.elapsedTicks = startTicks;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);

            // Cancelling the old Timer keeps two timers from incrementing elapsedTicks together.
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "startTimerSlidePictures() Level10Fragment", true);
        }
        // The captured round number lets the UI-thread timeout ignore a task that fires after play
        // has moved to another round.
        final int round = currentRound;
        this.timer = new Timer();


        this.timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    // Runs on the timer thread. Once the round is over or the level is stopped,
                    // the task ends itself and its Timer.
                    if (Level10Fragment.this.roundEnded || isStopped) {
                        Level10Fragment.this.timer.cancel();
                        cancel();
                        return;
                    }
                    // One tick per period, with the first tick coming 20 ms after scheduling.
                    elapsedTicks++;

                    progressBar.setProgress(elapsedTicks);
                    // At the limit the task stops itself and hands the timeout to the UI thread,
                    // since animateWrong touches views.
                    if (elapsedTicks >= maxTime) {
                        {
                            cancel();
                            Activity activity = getActivity();
                            if (activity != null && isAdded()) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Re-checked on the UI thread because a tap may have ended
                                        // this round or started another between the post and this
                                        // run.
                                        if (!roundEnded && round == currentRound) {
                                            timeUp = true;
                                            animateWrong();
                                            timer.cancel();
                                            progressBar.setProgress(0);
                                        }
                                    }
                                });
                            } else {
                                cancel();
                            }
                        }
                    }


                } catch (Throwable throwable) {
                    Logger.reportException(throwable, "Exception in Level10Fragment in run()", true);
                }
            }
        }, 20, tickInterval);

        timerRunning = true;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Only a round whose timer was running is resumed, and it keeps its elapsedTicks, so a
        // pause does not reset the clock.
        if (timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * maxTicks is the total tick budget for all rounds. With maxTime 150 it is
     * 750, giving 5 stars below 165, 4 below 300, 3 below 412.5, 2 below 615, and 1 otherwise.
     */
    @Override
    public void calculateStars() {
        try {
            // Lower totals are better because each round stores the ticks taken. Example with the
            // 750 budget: rounds of 30, 40, 50, 60 and 70 ticks sum to 250, which misses 165 but
            // is under 300, giving 4 stars.
            int maxTicks = totalRounds * maxTime;
            int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
            // Stays 1 when the sum reaches the 0.82 cutoff or more.
            starCount = 1;
            if (score < maxTicks * 0.22) {
                starCount = 5;
            } else if (score < maxTicks * 0.40) {
                starCount = 4;
            } else if (score < maxTicks * 0.55) {
                starCount = 3;
            } else if (score < maxTicks * 0.82) {
                starCount = 2;
            }
        } catch (Throwable tr) {
            starCount = 5;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a 5-star result gets the you_have_good_eye string; anything lower gets
        // getBeFasterMessage.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain steps back one round so prepareRound's increment replays the same round.
            // Otherwise 0 makes play start again at round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;

            awaitingTap = false;
            try {
                // Stops the rotate animation that animateWrong left on the correct card. A failure
                // here is only logged, so the restart still happens.
                correctCard.clearAnimation();
            } catch (Throwable throwable) {
                Logger.logException(throwable, "initForTryAgain");
            }

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain()");
        }
    }

    @Override
    public void startRound() {
        prepareRound();

        // Only shows the round message here; the cards are coloured and the timer started later,
        // in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    @Override
    public void nextRound() {
        try {

            // The palette is chosen by the round number set in prepareRound, and index 0 is the
            // colour of the card that must be tapped. A round number outside 1 to 5 keeps the
            // previous palette.
            if (currentRound == 1) {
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
            }
            //Blue
            else if (currentRound == 2) {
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
                cardColors[10] = Color.parseColor("#ACB3DF");
                cardColors[11] = Color.parseColor("#C5CAE9");
            }
            //Orange
            else if (currentRound == 3) {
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
            }
            //Dark Orange
            else if (currentRound == 4) {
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
            }
            //Grey
            else if (currentRound == 5) {
                cardColors[0] = Color.parseColor("#6C6C6C");
                cardColors[1] = Color.parseColor("#717171");
                cardColors[2] = Color.parseColor("#717171");
                cardColors[3] = Color.parseColor("#717171");
                cardColors[4] = Color.parseColor("#7D7D7D");
                cardColors[5] = Color.parseColor("#7D7D7D");
                cardColors[6] = Color.parseColor("#7D7D7D");
                cardColors[7] = Color.parseColor("#8A8A8A");
                cardColors[8] = Color.parseColor("#8A8A8A");
                cardColors[9] = Color.parseColor("#8A8A8A");
                cardColors[10] = Color.parseColor("#909090");
                cardColors[11] = Color.parseColor("#959595");
            }

            // Runs after the palette fill so the new colours are applied rather than the previous
            // round's.
            shuffleCards();
            startTimer(0);

        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Next Round, Level10Fragment", true);
        }

    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // A skipped round scores 20 percent of the limit. Example: with maxTime 150 it
                // stores 30, and five such rounds sum to 150, under the 165 cutoff for 5 stars.
                roundScores.put(currentRound, (int) (maxTime * 0.2));
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in passRoundWithMaximum in Level10Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // roundEnded is set so any timer task still scheduled ends itself on its next tick.
        roundEnded = true;
        correctCard = null;
        wrongView = null;

        if (cards != null) {
            cards.clear();
            cards = null;
        }

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in release in Level10Fragment");
        }


        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancels ticking but keeps timerRunning, which onPauseBlocked uses to resume the round.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

        try {
            if (!isAdded()) {
                return;
            }

            // A tap while the timer runs is the answer. The ticks used are stored as the round
            // score whether the tap is right or wrong.
            if (timerRunning) {
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                timerRunning = false;
                if (v.getId() == correctCard.getId()) {
                    // After the last round the score is final, so stars are computed and the
                    // success screen is shown. Earlier rounds go straight to the next round's
                    // message.
                    if (currentRound == 5) {
                        roundEnded = true;
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        timer.cancel();
                        startRound();
                        progressBar.setProgress(0);
                    }
                } else {
                    // On a wrong tap, animateWrong reveals the correct card and sets awaitingTap
                    // once its animation finishes.
                    animateWrong();
                    roundEnded = true;
                    timer.cancel();
                    progressBar.setProgress(0);
                }
            } else { //timer is not running
                // With no timer running, a tap after a failure opens the failed screen only once
                // awaitingTap is set. Taps made during the animation are ignored.
                if (roundEnded) {
                    if (awaitingTap) {
                        awaitingTap = false;
                        try {
                            correctCard.clearAnimation();
                        } catch (Throwable tr) {
                            Logger.logException(tr,"");
                        }

                        // timeUp separates a timeout from a wrong tap. It is cleared so the next
                        // failure is judged afresh.
                        if (timeUp) {
                            callback.showFailedScreen(getString(R.string.you_failed_upper),
                                    getString(R.string.level10_time_is_up_you_didnt_tap_any_color),
                                    "", getRoundText(), currentRound);
                            timeUp = false;
                        } else {
                            callback.showFailedScreen(getString(R.string.you_failed_upper),
                                    getString(R.string.level10_you_tapped_wrong_color),
                                    "", getRoundText(), currentRound);
                        }
                    }
                } else {
                    // The timer is stopped but the round is still open, so the tap starts a round.
                    startRound();
                }

            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level10Fragment");
        }

    }

    private void animateWrong() {
        try {

            if (!isAdded()) {
                return;
            }

            // Clearing timerRunning first keeps further card taps from being judged as answers
            // while the failure plays.
            timerRunning = false;
            roundEnded = true;

            wrongView.bringToFront();
            // The correct card spins so the player sees which one was right.
            correctCard.startAnimation(createRotateAnimation());


            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        // awaitingTap is set only while an activity exists, so a later tap cannot
                        // reach the failed screen from a detached fragment.
                        if (getActivity() == null) {
                            awaitingTap = false;
                        } else {
                            awaitingTap = true;
                        }
                    } catch (Throwable tr) {
                        Logger.logException(tr, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable throwable) {
            Logger.logException(throwable,"Exception in animatingWrong in Level10Fragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and bound once. Later calls reuse rootView and only reset the
        // progress bar.
        if (rootView == null) {

            initScores();
            levelNumber = 351;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level257, container, false);

            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }


}
