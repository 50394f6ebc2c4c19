/*
 * Runs a three-round number-card level in which the player taps 24 cards in numeric order before a
 * tick-based timer runs out: ascending in rounds one and two, descending in round three.
 * startRound calls nextRules to deal the cards and build expectedValues, then the round message is
 * shown. nextRound reveals the cards and starts the timer, and onClick checks each tap against
 * expectedValues at valueIndex. A wrong tap or a timeout goes through showWrongAnswer, which sets
 * pendingFailure so that the next tap opens the failed screen. Each finished round stores its
 * elapsed ticks in roundScores, and calculateStars turns the three scores into a star count after
 * the last round.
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

public class NumberCardsFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The 24 card views; nextRules reshuffles this list every round, so a list index says nothing
     * about a card's place on screen.
     */
    private ArrayList<TextView> cardViews;
    /**
     * The round's card values as strings, sorted into the order they must be tapped; valueIndex
     * points at the next value the player must find.
     */
    private List<String> expectedValues;
    /**
     * roundActive is true only while taps count; pendingFailure is set once the failure animation
     * has finished and turns the next card tap into the failed screen.
     */
    private boolean roundActive,pendingFailure;

    /**
     * Per-round time limits expressed in timer ticks, so they compare directly with elapsedTicks
     * and the progress bar maximum.
     */
    private int firstRoundTime, secondRoundTime, thirdRoundTime;

    private int valueIndex=0;


    /**
     * Only one timer runs at a time; startTimer cancels the previous one before creating a new
     * one.
     */
    private Timer timer;

    /**
     * Converts the 40, 54 and 70 second limits from milliseconds into tick counts by dividing by
     * tickInterval.
     */
    public NumberCardsFragment() {
        firstRoundTime =40000/ tickInterval;
        secondRoundTime=54000 / tickInterval;
        thirdRoundTime=70000 / tickInterval;
    }


    private void hideCard(final TextView card){
        // The round is captured so that an animation finishing after nextRules has dealt a new
        // round does not wipe a freshly dealt value.
        final int hiddenRound = currentRound;

        float fromX= 1.0f, toX= 0.0f, fromY = 1f, toY=0f, pivotX=0.5f, pivotY=0.5f;
        int type = Animation.RELATIVE_TO_SELF;
        // shrink the card to nothing around its centre
        Animation scaleAnimation = new ScaleAnimation(fromX,toX,fromY,toY,type,pivotX,type,pivotY);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setDuration(120);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                if (hiddenRound == currentRound) {
                    card.setText("");
                }
                ((CardView)card.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        card.startAnimation(scaleAnimation);

    }

    /**
     * Shared by a wrong tap and by a timeout: it stops the round, raises the overlays and marks in
     * green the card that should have been tapped. pendingFailure is set only after the bounce
     * ends, so taps during the animation fall through the roundActive check and are ignored.
     */
    private void showWrongAnswer() {

        roundActive = false;

        roundEnded = true;

        wrongView.bringToFront();
        tapToContinueView.bringToFront();

        // Cards already taken have empty text and are skipped; because every value in a round is
        // distinct, at most one card can match.
        for(TextView card: cardViews){

            String currentValue = card.getText().toString();

            if(currentValue==null || currentValue.isEmpty())
                continue;

            if(currentValue.equals(expectedValues.get(valueIndex))) {
                card.setTextColor(AppUtils.ColorUtils.greenBg);
                break;
            }
        }
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                try {

                    if(!isAdded())
                        return;                    

                    postTapToContinue(0L);

                    // pendingFailure is armed only while the fragment still has an activity to
                    // show the failed screen in.
                    if(getActivity()==null){
                        pendingFailure = false;
                    } else {
                        pendingFailure = true;
                    }

                } catch (Throwable t) {
                    Logger.logException(t, "Exception in onAnimationEnd");
                }

            }
        });

    }


    /**
     * Called once, from onCreateView, when the root view is first inflated; it creates the shared
     * collections and registers this fragment as every card's click listener.
     */
    private void bindViews() {

        expectedValues = new ArrayList<>();

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);

        // Exactly 24 cards; nextRules relies on every value list holding at least 24 entries.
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


        for(TextView textView : cardViews) {
            textView.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

    }

    /**
     * Deals a new round: it advances currentRound, resets the tap index and the timeout flag,
     * fills the cards with random distinct values and builds the required tap order. The cards are
     * left invisible until nextRound.
     */
    private void nextRules() {

        roundActive = true;

        roundEnded = false;

        currentRound++;

        progressBar.setProgress(0);

        wrongView.setVisibility(View.VISIBLE);

        valueIndex = 0;

        isLocked = false;

        List<Integer> negatives1To24 = new ArrayList<>();

        List<Integer> positives0To24 = new ArrayList<>();

        int i=0;

        // Round one draws from -1..-24 and 0..24, round two from -1..-98 and 0..98, and round
        // three from -1..-89 and 0..89.
        if(currentRound==1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstRoundTime;
            for( i=1;i<25;i++)
                negatives1To24.add(i * -1);
            for(i=1;i<25;i++)
                positives0To24.add(i);
            positives0To24.add(0);
        }
        else if(currentRound==2){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = secondRoundTime;
            for( i=1;i<99;i++)
                negatives1To24.add(i * -1);
            for( i=1;i<99;i++)
                positives0To24.add(i);
            positives0To24.add(0);
        }
        else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = thirdRoundTime;
            for( i=1;i<90;i++)
                negatives1To24.add(i * -1);
            for(i=1;i<90;i++)
                positives0To24.add(i);
            positives0To24.add(0);
        }

        expectedValues.clear();

        Collections.shuffle(negatives1To24);
        Collections.shuffle(positives0To24);

        // the first cards get negative numbers, the rest non-negative ones
        int isNegativeNum;
        // Rounds one and two deal 7 negative cards and round three deals 11; the remaining 17 or
        // 13 cards get non-negative values.
        if(currentRound==1){
            isNegativeNum=7;
        }
        else if(currentRound==2){
            isNegativeNum=7;
        }
        else{
            isNegativeNum=11;
        }


        // Shuffling the cards rather than positions places the negative values on random cards.
        Collections.shuffle(cardViews);

        for(i=0; i < cardViews.size(); i++){

            TextView number = cardViews.get(i);

            number.setVisibility(View.INVISIBLE);

            // Non-negative values are read at the same index i, so they come from positions
            // isNegativeNum to 23 of the shuffled pool. Each pool holds no repeats and the two
            // pools differ in sign, so all 24 values are distinct.
            if(isNegativeNum>i){
                number.setText(negatives1To24.get(i) + "");
                expectedValues.add(negatives1To24.get(i)+"");
            }
            else{
                number.setText(positives0To24.get(i) + "");
                expectedValues.add(positives0To24.get(i)+"");
            }

            number.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        // Values are compared as integers because string order would put "10" before "9". For
        // example, round one cards -5, 0 and 12 must be tapped as -5, 0, 12, while in round three
        // the same cards go 12, 0, -5.
        Collections.sort(expectedValues,new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                int value1 = Integer.parseInt(object1);
                int value2 = Integer.parseInt(object2);
                if(currentRound==3) { //only in round3, positive number should be pressed first
                    if (value1 < value2) {
                        return 1;
                    } else if (value1 == value2){
                        return 0;
                    } else{
                        return -1;
                    }
                } else {
                    if (value1 < value2) {
                        return -1;
                    } else if (value1 == value2){
                        return 0;
                    } else{
                        return 1;
                    }
                }
            }
        });

        // Also clears a pendingFailure left over from a failed round, so the first tap in the new
        // round is judged normally.
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        pendingFailure = false;

    }

    /**
     * isLocked is set only by the timer's timeout path, so it selects the time-is-up message;
     * otherwise the player is told they tapped the wrong number.
     */
    private void showFailedScreen(){

        try{

            if(!isAdded())
                return;

            callback.showFailed(getString(R.string.you_failed_upper), isLocked ? getString(R.string.time_is_up) :  getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());

        }catch (Throwable t){
            Logger.logException(t, "Exception in setFailedScreen Level87Fragment");
        }

    }

    /**
     * Restarts counting from elapsedTime rather than zero, which lets onPauseBlocked resume a
     * round where it stopped.
     */
    private void startTimer(int elapsedTime) {

        elapsedTicks = elapsedTime;

        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        // The round is captured so that a timeout posted late cannot fail a round that has since
        // been replaced.
        final int round = currentRound;
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {
                    // Checked on every tick, so setting roundEnded or isStopped elsewhere stops
                    // the task at its next run without holding the timer.
                    if (isStopped || roundEnded) {
                        cancel();
                        return;
                    }

                    progressBar.setProgress(++elapsedTicks);

                    // The round fails on the first tick after the limit: with a maxTime of 400,
                    // tick 401 triggers it.
                    if (elapsedTicks > maxTime) {

                        if(!roundEnded) {

                            if (getActivity() != null) {
                                // showWrongAnswer touches views, so it is posted to the UI thread
                                // and the round state is checked again there, since a final tap
                                // may have ended the round in between.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (roundEnded || round != currentRound) return;
                                        isLocked = true;
                                        showWrongAnswer();
                                    }
                                });
                            }
                        }

                        cancel();

                        return;
                    }


                } catch (Throwable t) {
                    Logger.logException(t, "startTimer()");
                }
            }

        }, initialDelay, tickInterval );

    }

    /**
     * Resumes a round that was still running from the ticks already used instead of resetting the
     * clock.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(roundActive) {

            startTimer(elapsedTicks);
        }
    }

    /**
     * Compares the three round times against the sum of the three limits. If the limits added to
     * 1000 ticks, a total of 769 is under 770 and gives five stars, 770 gives four, and anything
     * from 950 up keeps the single star.
     */
    @Override
    public void calculateStars() {

        int maxTime = firstRoundTime + secondRoundTime + thirdRoundTime;

        int totalTime = roundScores.get(1)+ roundScores.get(2)+ roundScores.get(3) ;

        starCount = 1;

        if(totalTime < 0.77 * maxTime)
            starCount = 5;
        else if(totalTime < 0.84 * maxTime)
            starCount = 4;
        else if(totalTime < 0.90 * maxTime)
            starCount = 3;
        else if(totalTime < 0.95 * maxTime)
            starCount = 2;

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                // nextRules increments currentRound, so decrementing replays the same round and
                // zero restarts at round one.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            // A failure still waiting for its tap is dropped so the replayed round starts with
            // normal tap handling.
            if(pendingFailure){
                pendingFailure = false;
            }
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    /**
     * Only deals the cards and shows the round message; the timer starts later in nextRound.
     */
    @Override
    public void startRound() {

        nextRules();

        callback.showMessage(headerText, ruleText, tapToContinueText ,roundText, delay);
    }

    @Override
    public void nextRound() {

        // Cards stay invisible from nextRules until the round-start screen is dismissed, so the
        // timer and the visible cards start together.
        for(TextView number : cardViews){
            number.setVisibility(View.VISIBLE);
        }

        startTimer(0);
    }



    /**
     * Records a near-perfect score for the current round only, leaving the other rounds' entries
     * as they are.
     */
    @Override
    public void passRoundWithMaximum() {

        try {

            if (roundScores != null) {

                if (currentRound == 1) {

                    // 0.76 of each round's own limit sums to less than 0.77 of the three limits,
                    // so this always lands in five stars.
                    roundScores.put(1, (int) (firstRoundTime * 0.76));

                } else if (currentRound == 2) {

                    roundScores.put(2, (int) (secondRoundTime * 0.76));

                } else {

                    roundScores.put(3, (int) (thirdRoundTime * 0.76));

                }
            }

        } catch (Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level87Fragment");
        }
    }

    /**
     * Setting roundEnded also makes any timer task still scheduled cancel itself on its next tick.
     */
    @Override
    public void onRelease() {

        releaseViews();

        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;

        if(cardViews!=null)
            cardViews.clear();
        cardViews = null;

        if(expectedValues!=null)
            expectedValues.clear();
        expectedValues = null;

        try {

            if(timer !=null)
                timer.cancel();

        } catch (Throwable t){
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;

    }

    /**
     * The timer is cancelled here and restarted by onPauseBlocked when the round is still active.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer !=null)
            timer.cancel();

    }

    /**
     * Checks a card tap against the next expected value: a match hides the card and advances the
     * tap order, and a mismatch fails the round.
     */
    @Override
    public void onClick(View view) {
        try {
            // After a failure has finished animating, a tap on any card opens the failed screen,
            // whichever card it is.
            if (pendingFailure) {
                showFailedScreen();
            } else {
                if (roundActive == false)
                    return;

                if (roundEnded)
                    return;

                if (view instanceof TextView) {
                    TextView card = (TextView) view;

                    try {
                        // A card still shrinking holds a value already taken in this round.
                        if (card.getAnimation() instanceof ScaleAnimation)
                            return;
                        if (expectedValues.get(valueIndex).equals(card.getText().toString())) {
                            hideCard(card);
                            ((CardView) card.getParent()).invalidate();
                            // The last card sits at index 23; a match there finishes the round
                            // instead of advancing valueIndex.
                            if (valueIndex == cardViews.size() - 1) {
                                roundActive = false;
                                roundEnded = true;
                                timer.cancel();
                                // The round score is the number of ticks used, so a lower score is
                                // better in calculateStars.
                                roundScores.put(currentRound, elapsedTicks);
                                if (currentRound == totalRounds) {
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    // Deals the next round straight away; its cards stay hidden
                                    // until nextRound runs.
                                    startRound();
                                }
                            } else {
                                valueIndex++;
                            }
                        } else {
                            // The timer is stopped before the failure display so a timeout cannot
                            // fire on top of it.
                            timer.cancel();
                            card.setTextColor(AppUtils.ColorUtils.redBg);
                            showWrongAnswer();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in onClick in Level87Fragment");
        }
    }

    /**
     * The root view is kept across view recreation, so scores and views are set up only the first
     * time; the progress bar is reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null){
            initScores();
            levelNumber = 352;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level87, container, false);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

}
