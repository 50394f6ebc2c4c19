/*
 * Runs a four-round parity game on a grid of 24 number cards: each round fills a set of cards with
 * numbers of one parity and the rest with the other, and the player must tap every card of the
 * wanted set before a progress-bar timer runs out. startRound calls setupRound to deal the
 * numbers, hidden, and then shows the round message; nextRound reveals the cards and starts the
 * background Timer. onClick hides correct cards, records the elapsed ticks when a set is cleared,
 * then advances or shows the success screen with stars from calculateStars. A wrong tap or a
 * timeout goes through the callback's failure screen, and restartRound replays or restarts.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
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
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Round state lives in fields shared between UI-thread callbacks and the timer thread; roundEnded,
 * currentRound, elapsedTicks and maxTime come from the base class.
 */
public class Level110Fragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView tapToContinueTextView;

    /**
     * All 24 card views, reshuffled each round so the numbers land on random grid positions.
     */
    private ArrayList<TextView> cardViews;
    private Random randomGenerator;
    private HashSet<Integer> usedNumbers;

    /**
     * Number of cards in the wanted set this round: 10, 11, 12, then 13 from round 4 on.
     */
    private int cardCount;
    /**
     * Despite the name, this counts correct taps; the round is cleared when it reaches cardCount.
     */
    private int wrongTaps = 0;
    /**
     * pendingFail is set after a wrong tap's bounce animation finishes, so the next tap opens the
     * failure screen instead of playing.
     */
    private boolean roundActive, pendingFail;
    /**
     * Per-round time limits in timer ticks, not milliseconds.
     */
    private int timeShort ;
    private int timeMedium;

    private int timeLong;

    /**
     * Only one Timer runs at a time; startTimer cancels the previous one before scheduling a new
     * one.
     */
    private Timer timer;

    /**
     * Converts the 10 s, 16 s and 19 s limits into ticks using the base class's tickInterval,
     * which is set before this body runs; with a 100 ms interval they are 100, 160 and 190 ticks.
     */
    public Level110Fragment() {
        timeShort = 10000 / tickInterval;
        timeMedium = 16000 / tickInterval;
        timeLong = 19000 / tickInterval;
    }

    /**
     * Shrinks a tapped card to nothing over 120 ms around its centre, then blanks its number so it
     * no longer counts as a live card.
     */
    private void hideCard(final TextView view) {
        // Captured so that an animation ending after a new round was dealt does not erase the new
        // round's number.
        final int hiddenRound = currentRound;

        Animation animation = new ScaleAnimation(
                1, 0,  // Start and end values for the X axis scaling
                1, 0,  // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f);// Pivot point of Y scaling
        // Fill-after stays at its default, so once the animation ends the card is drawn at full
        // size again, but with empty text.
        animation.setFillBefore(false);
        animation.setDuration(120);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without this check, tapping just before the last card triggers setupRound could
                // clear a freshly dealt card.
                if (hiddenRound == currentRound) {
                    view.setText("");
                }
                ((CardView)view.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Runs after a tap on the wrong parity, despite its name: it ends the round, marks the
     * remaining wanted cards green, and arms the failure that the next tap will show.
     */
    private void onCorrectAnswer(){
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueTextView.bringToFront();

        // Blank cards were already hidden and are skipped; in an odd round the wanted cards are
        // even, in an even round they are odd, and those get the green colour.
        for(TextView view : cardViews){
            String valueText = view.getText().toString();
            if(!valueText.isEmpty()) {
                int value = Integer.parseInt(valueText);
                if(currentRound % 2 == 0){
                    //even
                    if(value % 2 != 0){
                        //uneven
                        view.setTextColor(AppUtils.ColorUtils.greenBg);
                    }
                } else {
                    if(value % 2 == 0){
                        view.setTextColor(AppUtils.ColorUtils.greenBg);
                    }
                }
            }
        }

        // Only after the bounce finishes does the fragment show the tap-to-continue prompt and set
        // pendingFail; if the activity is gone, pendingFail stays false.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {

                    if(!isAdded()) {
                        return;
                    }

                    postTapToContinue(0L);

                    if(getActivity() == null) {
                        pendingFail = false;
                        return;
                    } else {
                        pendingFail = true;
                    }

                } catch (Throwable t){
                    Logger.logException(t, "Exception in onAnimationEnd");
                }
            }
        });
    }

    /**
     * Looks up the views once per inflated layout and makes this fragment the click listener for
     * every card; the casts assume each card id is a TextView.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(Color.WHITE);
        tapToContinueTextView.setShadowLayer(3,3,3,Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Holds one score per round, keyed 1 to 4, as the elapsed ticks when the round was
        // cleared.
        roundScores = new SparseArray<>(2);

        cardViews = new ArrayList<>(24);
        randomGenerator = new Random();
        usedNumbers = new HashSet<>(24);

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

        for(TextView view : cardViews){
            view.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Deals a new round: increments currentRound, reshuffles the cards, writes numbers and resets
     * colours, leaving every card invisible until nextRound shows them.
     */
    private void setupRound(){
        roundActive = true;
        currentRound++;

        usedNumbers.clear();
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);

        // Shuffling before numbering means the first cardCount list entries, which receive the
        // wanted parity, sit at random spots on the grid.
        Collections.shuffle(cardViews);

        wrongTaps = 0;

        // Rounds 1 and 3 make the wanted set even and the rest odd; round 2 and every later round
        // swap this, matching the parity test in onClick.
        switch (currentRound){
            case 1:
                headerText = getLevelTitle();
                ruleText = getString(R.string.level126_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();

                maxTime = timeShort;

                cardCount = 10;

                // Each card adds 1 or 2 to gap and shows gap*2, so wanted numbers strictly
                // increase and never repeat; increments 1, 2, 1 give 2, 6, 8.
                int gap = 0;
                for(int i = 0; i < cardViews.size(); i++){
                    TextView cardView = cardViews.get(i);

                    cardView.setVisibility(View.INVISIBLE);

                    // At index cardCount, gap restarts at 1 or 2 for the other parity, giving 1 or
                    // 3 first, so the odd numbers are also distinct among themselves.
                    if(i < cardCount){
                        //even
                        gap += randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ gap*2);
                    } else if(i == cardCount) {
                        //first uneven card
                        gap = randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ (gap*2 - 1));
                    } else {
                        gap += randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ (gap*2 - 1 ));
                    }

                    cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                }
                break;

            case 2:
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();
                ruleText = getString(R.string.level126_rule_2);

                maxTime = timeMedium;
                cardCount = 11;

                // Starting gap at 25 makes the odd wanted numbers 53 or more (gap 26 gives 51 only
                // if the first step is 1: 26*2-1 = 51), while the even ones restart from 2 or 4.
                gap = 25;
                for(int i = 0; i < cardViews.size(); i++){
                    TextView cardView = cardViews.get(i);

                    cardView.setVisibility(View.INVISIBLE);

                    if(i < cardCount){
                        //uneven
                        gap += randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ (gap*2 - 1));
                    } else if(i == cardCount) {
                        //first even card
                        gap = randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ gap*2);
                    } else {
                        gap += randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ gap*2);

                    }

                    cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                }
                break;

            case 3:
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();
                ruleText = getString(R.string.level126_rule_1);

                maxTime = timeMedium;
                cardCount = 12;

                // Base 30 makes the even wanted numbers start at 62 or 64; the odd set restarts at
                // gap 31 or 32, that is 61 or 63.
                gap = 30;
                for(int i = 0; i < cardViews.size(); i++){
                    TextView cardView = cardViews.get(i);

                    cardView.setVisibility(View.INVISIBLE);

                    if(i < cardCount){
                        //even
                        gap += randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ gap*2);
                    } else if(i == cardCount) {
                        //first uneven card
                        gap = randomGenerator.nextInt(2) +  1 + 30;
                        cardView.setText(""+ (gap*2 - 1));
                    } else {
                        gap += randomGenerator.nextInt(2) +  1;
                        cardView.setText(""+ (gap*2 - 1 ));
                    }

                    cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                }
                break;

                default:
                    headerText = getString(R.string.success_congrats);
                    tapToContinueText = getString(R.string.level33_tap_to_continue);
                    roundText = getRoundText();
                    maxTime = timeLong;
                    ruleText = getString(R.string.level126_rule_2);

                    cardCount = 13;

                    // Base 100 gives odd wanted numbers from 201 and even ones from 202 or 204, so
                    // later rounds use three-digit numbers.
                    gap = 100;
                    for(int i = 0; i < cardViews.size(); i++){
                        TextView cardView = cardViews.get(i);

                        cardView.setVisibility(View.INVISIBLE);

                        if(i < cardCount){
                            //uneven
                            gap += randomGenerator.nextInt(2) +  1;
                            cardView.setText(""+ (gap*2 - 1));
                        } else if(i == cardCount) {
                            //first even card
                            gap = randomGenerator.nextInt(2) +  1 + 100;
                            cardView.setText(""+ gap*2);
                        } else {
                            gap += randomGenerator.nextInt(2) +  1;
                            cardView.setText(""+ gap*2);

                        }

                        cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                    }

        }

        // The prompt is cleared so it only appears again after a wrong tap's animation.
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);

        pendingFail = false;
    }

    /**
     * Time-out failure; the isAdded check avoids getString on a fragment that is no longer
     * attached.
     */
    private void showTimeUpScreen(){
        try {

            if(!isAdded()) {
                return;
            }

            callback.showFailed(getString(R.string.you_failed_upper),
                    getString(R.string.time_is_up),
                    "", getRoundText());

        }
        catch (Throwable t){
            Logger.logException(t, "Exception in setFailedScreen Level21Fragment");
        }
    }

    /**
     * Starts ticking from startElapsed, which lets a paused round resume where it stopped rather
     * than from zero.
     */
    private void startTimer(int startElapsed){
        elapsedTicks = startElapsed;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        // Captured so a tick queued from an old round cannot fail the round that replaced it.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {

                        // A stopped level or an ended round stops the timer thread from its own
                        // task.
                        if(isStopped || roundEnded){
                            cancel();
                            return;
                        }

                        // Ticks run on the Timer's thread; elapsedTicks doubles as the round score
                        // when the set is cleared.
                        progressBar.setProgress(++elapsedTicks);

                        // The time-up screen fires on the first tick past maxTime; with maxTime
                        // 100 that is tick 101.
                        if(elapsedTicks > maxTime){

                            if(!roundEnded && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because the round may
                                        // have ended or moved on between posting and running.
                                        if (roundEnded || round != currentRound) return;
                                        showTimeUpScreen();
                                    }
                                });
                            }

                            cancel();
                        }

                    }
                },
                initialDelay, tickInterval);
    }

    /**
     * Shows the wrong-number failure; clearing pendingFail keeps further taps from opening it
     * again.
     */
    private void showWrongScreen(){

        roundEnded = true;
        pendingFail = false;

        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.level2_you_tapped_wrong_number),
                "", getRoundText());
    }

    /**
     * After a blocked pause, an active round resumes its timer from the ticks already counted.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(roundActive)
            startTimer(elapsedTicks);
    }

    /**
     * Lower totals are better: stars come from the sum of round ticks compared with the sum of the
     * limits.
     */
    @Override
    public void calculateStars() {
        int totalMaxTime1 = timeShort + timeMedium;
        int totalMaxTime2 = timeLong;
        // Assumes a score exists for all four rounds, which holds once the level is finished or
        // passed with the maximum.
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        // The limit sum uses timeLong twice; with 100 ms ticks it is 100 + 160 + 190 + 190 = 640
        // ticks.
        int maxScore = (totalMaxTime1 + totalMaxTime2 + totalMaxTime2);

        // With a 640-tick maximum, totals under 492.8 earn 5 stars, under 537.6 earn 4, under 576
        // earn 3, under 608 earn 2, and anything else keeps 1.
        starCount = 1;
        if(actualScore < 0.77*maxScore){
            starCount = 5;
        } else if(actualScore < 0.84*maxScore){
            starCount = 4;
        } else if(actualScore < 0.90*maxScore){
            starCount = 3;
        } else if(actualScore < 0.95*maxScore){
            starCount = 2;
        }

    }

    /**
     * Decrementing before startRound makes setupRound's increment replay the same round; otherwise
     * it goes back to round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {

            if(tryAgain) {
                currentRound--;
            }  else {
                currentRound = 0;
            }

            roundEnded = false;

            if(pendingFail) {
                pendingFail = false;
            }

            startRound();
        }
        catch (Throwable ex){
            Log.w("me2", "button_back_clicked :\n" + ex.getMessage());
        }
    }

    /**
     * The message shown here comes after setupRound, so it uses that round's header, rule and
     * texts.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText,ruleText,tapToContinueText, roundText, delay);
    }

    /**
     * Shows the cards dealt by setupRound and starts a fresh timer at zero ticks.
     */
    @Override
    public void nextRound() {

        for(TextView card : cardViews){
            card.setVisibility(View.VISIBLE);
        }

        startTimer(0);
    }

    /**
     * Stores 76% of a limit as the round's score; with 100 ms ticks four such rounds give 76 + 121
     * + 144 + 144 = 485, which is under 492.8 and so earns 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {

            if(roundScores != null) {
                if(currentRound == 1){
                    roundScores.put(1, (int) (timeShort*0.76));
                } else if(currentRound == 2){
                    roundScores.put(2, (int) (timeMedium*0.76));
                } else if(currentRound == 3){
                    roundScores.put(3, (int) (timeLong*0.76));
                } else  {
                    roundScores.put(4, (int) (timeLong*0.76));
                }
            }

        }
        catch (Throwable ex){
            Logger.logException(ex, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Cancels the timer and drops the view references so no tick can reach released views.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        randomGenerator = null;
        wrongView = null;
        if(cardViews != null)
            cardViews.clear();
        cardViews = null;
        if(usedNumbers != null)
            usedNumbers.clear();
        usedNumbers = null;

        try {
            if (timer != null) timer.cancel();
        }
        catch (Throwable t){
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }


    /**
     * Stopping the level cancels the timer outright; onPauseBlocked starts a new one if the round
     * is still active.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null)
            timer.cancel();
    }

    /**
     * Takes taps from all 24 cards; what a tap does depends on pendingFail, roundActive and the
     * tapped card's parity.
     */
    @Override
    public void onClick(View v) {

        try {

            // Once a wrong tap has finished its animation, any card tap opens the failure screen.
            if (pendingFail) {
                showWrongScreen();
            } else if (roundActive) {

                // Stops taps from late clicks that arrive after the round already finished.
                if (roundEnded) return;

                if (v instanceof TextView) {

                    TextView ourView = (TextView) v;
                    // A card still shrinking was already counted.
                    if (ourView.getAnimation() != null) return;
                    try {

                        // An already hidden card has empty text, so parseInt throws and the empty
                        // catch below makes the tap a no-op.
                        boolean isEvenCard = Integer.parseInt(ourView.getText().toString()) % 2 == 0;
                        boolean isEvenRound = currentRound %2 == 0;

                        // A card whose parity matches the round's parity belongs to the other set,
                        // so the tap fails the round.
                        if(isEvenRound == isEvenCard){

                            //tapped a card of the wrong parity
                            timer.cancel();

                            ourView.setTextColor(AppUtils.ColorUtils.redBg);

                            onCorrectAnswer();
                        } else {
                            // A correct tap: the card is counted right away and shrinks out of the
                            // grid.
                            wrongTaps++;

                            //tapped a card of the wanted parity
                            hideCard(ourView);
                            ((CardView)ourView.getParent()).invalidate();

                            // When every wanted card has been tapped, the elapsed ticks become
                            // this round's score.
                            if (wrongTaps >= cardCount) {
                                roundScores.put(currentRound, elapsedTicks);

                                // After the last round, the timer stops and the success screen
                                // gets the star count; otherwise the next round is dealt at once.
                                if (currentRound == totalRounds) {
                                    roundActive = false;
                                    timer.cancel();
                                    roundEnded = true;
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    roundActive = false;
                                    timer.cancel();
                                    startRound();
                                }
                            }
                        }

                    } catch (Exception e){
                    }
                }
            }
        } catch (Throwable t){
            Logger.logException(t, "Exception in onClick in Level21Fragment");
        }
    }

    /**
     * The layout and views are built only on the first call, so a recreated view keeps the same
     * cards and round state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 259;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level110, container, false);
            initViews();
        }

        // Every call resets the progress bar and applies the fragment arguments, even when the
        // views are reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
