/*
 * Runs a three-round ordering game on 24 number cards. Each round fills the cards with distinct
 * random integers, and the player must tap them from smallest to largest, or largest to smallest
 * in round three, before a tick counter passes that round's limit. setupRound deals the values and
 * stores the expected order in cardValues, startRound shows the round message, and nextRound makes
 * the cards visible and starts the Timer that counts ticks. Each correct tap in onClick advances
 * currentValueIndex and shrinks the card; the 24th records the round's tick count in roundScores
 * and either deals the next round or, after round three, turns the summed counts into stars. A
 * wrong tap or an expired timer goes through revealCorrectCard, which marks the expected card and
 * arms failurePending so the next tap opens the failure screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Taps arrive here because every card registers this fragment as its click listener; roundEnded,
 * elapsedTicks and currentRound are read both on the UI thread and on the Timer thread.
 */
public class Level87Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Replaced on each startTimer call; cancelling it stops tick counting but leaves elapsedTicks
     * intact, so a paused round can resume from the same count.
     */
    private Timer roundTimer;
    /**
     * The 24 card views; the list is reshuffled every round, so a card's position in it says
     * nothing about where it sits on screen.
     */
    private ArrayList<TextView> cardViews;
    /**
     * True only while a round accepts taps; onClick ignores taps when it is false, and
     * onPauseBlocked restarts the timer only when it is true.
     */
    private boolean roundActive;
    /**
     * Set once the failure animation has ended; while it is true, the next tap on any card opens
     * the failure screen instead of being scored.
     */
    private boolean failurePending;
    /**
     * Every card's value as a decimal string, sorted into the order in which the player must tap
     * them.
     */
    private List<String> cardValues;
    /**
     * Position in cardValues of the next card that must be tapped.
     */
    private int currentValueIndex = 0;
    /**
     * Round time limits in timer ticks, from milliseconds divided by the tick period; integer
     * division drops any remainder.
     */
    private int easyTimeLimit = 40000/tickInterval;
    private int mediumTimeLimit = 54000/tickInterval;
    private int hardTimeLimit = 70000/tickInterval;

    public Level87Fragment3() {
    }

    /**
     * Shrinks a correctly tapped card to nothing over 120 ms, then empties its text. The round
     * number is captured first because tapping the last card deals the next round at once, and
     * setupRound writes a new value into this card before the animation ends; clearing the text
     * then would erase the new round's value.
     */
    private void hideCard(final TextView card) {
        final int hiddenRound = currentRound;
        Animation downscale = new ScaleAnimation(
                1, 0,         // Scale from 1 to 0 in X
                1, 0,         // Scale from 1 to 0 in Y
                Animation.RELATIVE_TO_SELF, 0.5f,  // Relative X from center
                Animation.RELATIVE_TO_SELF, 0.5f);

        downscale.setFillBefore(false);  // don't apply before start
        downscale.setDuration(120);

        final LinearInterpolator lin = new LinearInterpolator();
        downscale.setInterpolator(lin);
        downscale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hiddenRound == currentRound)
                    card.setText("");
                ((CardView)card.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        card.startAnimation(downscale);

    }

    /**
     * Ends the round as lost: clearing roundActive makes onClick ignore taps, and setting
     * roundEnded makes the timer task cancel itself on its next tick.
     */
    private void revealCorrectCard() {
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueView.bringToFront();

        // Cards already taken have empty text and are skipped; the card holding the value that
        // should have been tapped next is turned green.
        for(TextView textView : cardViews) {
            String currentText = textView.getText().toString();
            if("".equals(currentText))
                continue;
            if(currentText.equals(cardValues.get(currentValueIndex))) {
                textView.setTextColor(AppUtils.ColorUtils.greenBg);
                break;
            }
        }


        // failurePending is armed only after the bounce finishes, so taps made during the
        // animation reach onClick with roundActive false and are ignored.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if(!isAdded()) return;
                    postTapToContinue(0);
                    // The failure is armed only while an activity is attached.
                    if(getActivity() == null) {
                        failurePending = false;
                    }
                    else {
                        failurePending = true;
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in onAnimationEnd");
                }
            }
        });
    }

    /**
     * Runs once per inflated root view from onCreateView; it looks up the 24 cards in layout order
     * and makes this fragment their click listener.
     */
    private void initViews() {
        cardValues = new ArrayList<>();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(24);
        random = new Random();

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
        cardViews.add((TextView) rootView.findViewById(R.id.card12));
        cardViews.add((TextView) rootView.findViewById(R.id.card13));
        cardViews.add((TextView) rootView.findViewById(R.id.card14));
        cardViews.add((TextView) rootView.findViewById(R.id.card15));
        cardViews.add((TextView) rootView.findViewById(R.id.card16));
        cardViews.add((TextView) rootView.findViewById(R.id.card17));
        cardViews.add((TextView) rootView.findViewById(R.id.card18));
        cardViews.add((TextView) rootView.findViewById(R.id.card19));
        cardViews.add((TextView) rootView.findViewById(R.id.card20));
        cardViews.add((TextView) rootView.findViewById(R.id.card21));
        cardViews.add((TextView) rootView.findViewById(R.id.card22));
        cardViews.add((TextView) rootView.findViewById(R.id.card23));
        cardViews.add((TextView) rootView.findViewById(R.id.card24));

        for(TextView v : cardViews) {
            v.setOnClickListener(this);
        }
        progressBar  = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }


    /**
     * Advances currentRound and deals a fresh set of values. Round one draws from magnitudes 100
     * to 249, round two from 400 to 699 and any later round from 800 to 998, each with a negative
     * pool and a positive pool, and 0 is added to the positive pool.
     */
    private void setupRound() {
        roundActive = true;
        roundEnded = false;
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        currentValueIndex = 0;
        List<Integer> firstHalf = new ArrayList<>();
        List<Integer> secondHalf = new ArrayList<>();
        // Number of cards that receive negative values; every branch below replaces the 2.
        int numBound = 2;

        if(currentRound == 1) {
            numBound=7;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = easyTimeLimit;
            for(int i=100; i<250; i++) {
                firstHalf.add(-1*i);
                secondHalf.add(i);
            }
            secondHalf.add(0);
        } else if(currentRound == 2) {
            numBound=7;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = mediumTimeLimit;
            for(int i=400; i<700; i++) {
                firstHalf.add(-1*i);
                secondHalf.add(i);
            }
            secondHalf.add(0);

        } else  {
            numBound=11;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = hardTimeLimit;
            for(int i=800; i<999; i++) {
                firstHalf.add(-1*i);
                secondHalf.add(i);
            }
            secondHalf.add(0);
        }

        cardValues.clear();
        Collections.shuffle(cardViews);
        Collections.shuffle(firstHalf);
        Collections.shuffle(secondHalf);
        // The first numBound cards take the first entries of the shuffled negative pool, and the
        // rest take the entry at the same index i of the shuffled positive pool, so round one gets
        // 7 negatives and 17 values that are positive or 0. The pools hold distinct numbers and do
        // not overlap, so all 24 values differ and the expected order is unambiguous.
        for(int i=0; i<cardViews.size(); i++) {
            TextView card = cardViews.get(i);
            // Cards stay hidden after the values are set and are shown only in nextRound, when
            // the timer starts.
            card.setVisibility(View.INVISIBLE);
            if(i<numBound) {
                card.setText(firstHalf.get(i)+"");
                cardValues.add(firstHalf.get(i)+"");
            }
            else {
                card.setText(secondHalf.get(i)+"");
                cardValues.add(secondHalf.get(i)+"");
            }
            card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        // the last round expects descending order, the others ascending
        Collections.sort(cardValues, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Values are compared as integers, so in ascending order -200 comes before -150,
                // which string comparison would reverse.
                int leftInt = Integer.parseInt(lhs);
                int rightInt = Integer.parseInt(rhs);
                if(currentRound==3) {
                    if(leftInt<rightInt)
                        return 1;
                    else if(leftInt==rightInt)
                        return 0;
                    else return -1;
                }
                else {
                    if(leftInt<rightInt)
                        return -1;
                    else if(leftInt==rightInt)
                        return 0;
                    else return 1;
                }
            }
        });

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Both flags are cleared so that a failure or time-up from the previous attempt does not
        // carry into this round.
        failurePending = false;
        isLocked = false;

    }

    /**
     * isLocked is set only on the timer's expiry path, so it selects the time-up message;
     * otherwise the failure came from a wrong tap.
     */
    private void showFailedScreen() {
        try {
            if(!isAdded()) return;
            callback.showFailed(getString(R.string.you_failed_upper), isLocked ? getString(R.string.time_is_up) : getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen Level87Fragment");
        }
    }


    /**
     * Counts ticks from progress, one per tickInterval after initialDelay, on a Timer thread. The
     * round number is captured so that a time-up posted to the UI thread after the round has
     * changed does nothing.
     */
    private void startTimer(int progress) {
        elapsedTicks = progress;
        this.progressBar.setMax(maxTime);

        final int timerRound = currentRound;
        if(roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // roundEnded is set when a round is finished, lost or released; the task then
                    // stops itself.
                    if(isStopped || roundEnded) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    // The strict comparison lets the count reach maxTime itself; with maxTime 400,
                    // the time-up fires on tick 401.
                    if(elapsedTicks > maxTime) {

                        if(!roundEnded && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded && currentRound == timerRound) {
                                        // Marks the failure as a time-up for showFailedScreen.
                                        isLocked = true;
                                        revealCorrectCard();
                                    }
                                }
                            });
                        }
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer()");
                }
            }
        }, initialDelay, tickInterval);

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the kept tick count rather than zero, so a pause does not give back time.
        if(roundActive)
            startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // Compares the summed tick counts of the three rounds with the summed limits. With limits
        // totalling 1000 ticks, a total of 760 earns 5 stars, 800 earns 4, 880 earns 3, 920 earns
        // 2, and 950 or more earns 1.
        int sumTargets = easyTimeLimit + mediumTimeLimit + hardTimeLimit;
        int sumScores = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (sumScores < sumTargets * 0.77)
            starCount = 5;
        else if (sumScores < sumTargets * 0.84)
            starCount = 4;
        else if (sumScores < sumTargets * 0.9)
            starCount = 3;
        else if (sumScores < sumTargets * 0.95)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound increments currentRound, so decrementing here replays the same round and
            // 0 restarts from round one; a retry in round 2 goes from 2 to 1 and back to 2.
            if(tryAgain)
                currentRound--;
            else
                currentRound=0;

            roundEnded = false;
            if(failurePending) failurePending = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        // Deals the round while the cards are still invisible and passes the texts to the
        // callback's message; the cards appear and timing starts only in nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        for(TextView t:cardViews) {
            t.setVisibility(View.VISIBLE);
        }
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                // 76% lies just under the 77% threshold, so three rounds stored this way earn 5
                // stars. Any round other than 1 and 2 is stored under key 3.
                if(currentRound ==1) {
                    // Stores 76% of the round's time limit in ticks. Lower tick counts
                    // earn more stars in calculateStars.
                    roundScores.put(1, (int) (easyTimeLimit*0.76));
                }
                else if(currentRound ==2) {
                    roundScores.put(2, (int) (mediumTimeLimit*0.76));
                }
                else {
                    roundScores.put(3, (int) (hardTimeLimit*0.76));
                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level87Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Marking the round ended makes a still-scheduled timer task cancel itself, even if the
        // cancel call below throws.
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if(cardViews != null)
            cardViews.clear();
        cardViews = null;
        if(cardValues != null)
            cardValues.clear();
        cardValues = null;
        try {
            if(roundTimer != null)
                roundTimer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        roundTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The tick count stays in elapsedTicks, and onPauseBlocked can start a new timer from it.
        if(roundTimer != null)
            roundTimer.cancel();
    }


    @Override
    public void onClick(View clickedView) {
        try {
            // Once a failure is armed, any tap opens the failure screen, whether or not the card
            // matches.
            if(failurePending) {
                showFailedScreen();
            }
            else if(roundActive) {
                if(roundEnded)
                    return;

                if(clickedView instanceof TextView) {
                    final TextView clickedText = (TextView) clickedView;
                    try {
                        // A card still shrinking holds a value already taken in this round.
                        if (clickedText.getAnimation() instanceof ScaleAnimation)
                            return;
                        // Only the card whose text equals the next expected value counts as
                        // correct.
                        if (cardValues.get(currentValueIndex).equals(clickedText.getText().toString())) {
                            hideCard(clickedText);
                            ((CardView)clickedText.getParent()).invalidate();
                            // The 24th correct tap finishes the round; its score is the tick count
                            // at that moment, so a faster round scores lower.
                            if (currentValueIndex == cardViews.size() - 1) {
                                roundEnded = true;
                                roundActive = false;
                                roundTimer.cancel();
                                roundScores.put(currentRound, elapsedTicks);
                                // After the last round, stars are computed from all stored scores;
                                // otherwise the next round is dealt straight away, while the last
                                // card's shrink animation may still be running.
                                if (currentRound == totalRounds) {
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    startRound();
                                }
                            } else {
                                currentValueIndex++;
                            }
                        } else {
                            // A wrong tap stops the clock, marks the tapped card red and reveals
                            // the expected one.
                            roundTimer.cancel();
                            clickedText.setTextColor(AppUtils.ColorUtils.redBg);
                            revealCorrectCard();
                        }
                    } catch (Exception o) {
                    }

                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in onClick in Level87Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across calls, so scores, layout and card lookup are set up only
        // the first time; the progress bar reset and handleExtra run on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 384;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level87, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }



}
