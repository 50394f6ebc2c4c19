/*
 * Runs a three-round tapping level in which 24 card views are shuffled and labelled with
 * consecutive terms of an arithmetic sequence. The player must tap them in order from nextNumber
 * to targetNumber before the round's tick budget runs out. startRound calls setupRound to number
 * the hidden cards and passes the intro text to the callback; nextRound then reveals the cards and
 * starts a Timer that advances the progress bar off the UI thread. onClick checks each tap against
 * nextNumber and records elapsedTicks per round on success, and after the last round the summed
 * times become stars. A wrong tap or an overrun tick count ends the round through the callback's
 * failure screen, and roundEnded is the shared flag that stops the timer task.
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

public class CardSequenceFragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The 24 card views are reshuffled each round, so list order, not layout order, decides which
     * card gets which number.
     */
    private ArrayList<TextView> cardViews;
    private HashSet<Integer> usedNumbers;
    private TextView tapToContinueTextView;
    private Timer roundTimer;

    /**
     * nextNumber is the value the next correct tap must show, targetNumber is the last one, and
     * numberStep is added after each correct tap and may be negative.
     */
    private int nextNumber = 1;
    private int targetNumber = 1;
    private int numberStep = 1;

    //Time limit of each round, in timer ticks.
    private int firstRoundTime;
    private int secondRoundTime;
    private int thirdRoundTime;

    /**
     * True from setupRound until the round is won or tapped wrongly; while false, onClick ignores
     * taps and onPauseBlocked does not restart the timer.
     */
    private boolean roundRunning;

    /**
     * Set once the wrong-tap animation finishes; the next card tap then opens the failure screen.
     */
    private boolean readyToContinue;

    /**
     * Converts the millisecond limits to ticks by integer division by the base class's
     * tickInterval; with a tickInterval of 100, for example, the rounds get 520, 620 and 820
     * ticks.
     */
    public CardSequenceFragment3() {
        //Set default times
        //First round: 52 secs
        firstRoundTime = 52000 / tickInterval;
        //Second round: 62 secs
        secondRoundTime = 62000 / tickInterval;
        //Third round: 82 secs
        thirdRoundTime = 82000 / tickInterval;
    }


    /**
     * Shrinks the card to nothing in 120 ms and then blanks its text. No fill-after is set, so the
     * view returns to full scale, but its empty label makes later taps fail parsing in onClick and
     * be ignored. The round captured at the start guards the clearing: tapping the last card of a
     * round makes startRound relabel every card immediately, and without the check this
     * animation's end would wipe the new round's number from the card.
     */
    private void hideCard(final TextView card) {
        final int round = currentRound;
        ScaleAnimation shrink = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrink.setFillBefore(false);
        shrink.setDuration(120);
        shrink.setInterpolator(new LinearInterpolator());
        shrink.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (round == currentRound) {
                    card.setText("");
                    ((CardView) card.getParent()).invalidate();
                }
            }
        });
        card.startAnimation(shrink);
    }

    /**
     * Marks the round as over so the timer task cancels itself. It then shows the correct card in
     * green by finding the non-empty label equal to nextNumber; hidden cards have empty text and
     * are skipped before parsing.
     */
    private void onWrongTap() {
        roundEnded = true;
        roundRunning = false;
        wrongView.bringToFront();
        tapToContinueTextView.bringToFront();

        //Color the correct card GREEN.
        for (TextView card : cardViews) {
            String text = card.getText().toString();
            if (!text.isEmpty() && Integer.parseInt(text) == nextNumber){
                card.setTextColor(AppUtils.ColorUtils.greenBg);
                break;
            }
        }

        // The tap-to-continue prompt appears, and readyToContinue becomes true, only after the
        // bounce ends and only while the fragment is still attached, so taps during the animation
        // do nothing.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (!isAdded()) {
                        return;
                    }

                    postTapToContinue(0);
                    if (getActivity() != null) {
                        readyToContinue = true;
                    } else {
                        readyToContinue = false;
                    }
                }catch (Throwable th){
                    Logger.logException(th, "Exception in onAnimationEnd");
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so scores, level number and view lookups are set
        // up once, while the progress reset and argument handling below run every time.
        if (rootView == null) {
            initScores();

            levelNumber = 110;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level110, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    private void initViews(){
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(Color.WHITE);
        tapToContinueTextView.setShadowLayer(3, 3f, 3f, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);


        roundScores = new SparseArray<Integer>(2);
        // The 24 cards match the sequence length: indexes 0 to 23 give targetNumber = nextNumber +
        // 23 * numberStep.
        cardViews = new ArrayList<TextView>(24);
        Random random = new Random();
        usedNumbers = new HashSet<Integer>(24);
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

        for (TextView card : cardViews) {
            card.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);


    }


    /**
     * Advances currentRound and prepares its labels; restartRound relies on this increment,
     * lowering currentRound first to replay a round.
     */
    private void setupRound() {
        roundRunning = true;
        currentRound++;
        usedNumbers.clear();
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        //Shuffle before assigning the numbers.
        Collections.shuffle(cardViews);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level110_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstRoundTime;
            numberStep = 4;
            nextNumber = 100;
            // Round 1 is fixed: 100, 104, and so on up to 100 + 4 * 23 = 192.
            targetNumber = nextNumber + (numberStep * 23);
            for (int i = 0; i < cardViews.size(); i++) {
                TextView card = cardViews.get(i);
                // Cards stay hidden while the round intro is up; nextRound shows them and starts
                // the timer.
                card.setVisibility(View.INVISIBLE);
                card.setText("" + (nextNumber + (numberStep * i)));
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = secondRoundTime;
            numberStep = 5;
            // Starts at a multiple of 5 plus an offset from the second range, e.g. 40 * 5 + 3 =
            // 203, giving a target of 203 + 115 = 318.
            nextNumber = AppUtils.RandomUtils.nextIntInRange(30, 50) * numberStep + AppUtils.RandomUtils.nextIntInRange(2, 6);
            targetNumber = nextNumber + (numberStep * 23);
            for (int i = 0; i < cardViews.size(); i++) {
                TextView card = cardViews.get(i);
                card.setVisibility(View.INVISIBLE);
                card.setText("" + (nextNumber + (numberStep * i)));
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
            // Formatted only after the numbers are drawn, because the rule shows the start and
            // target values.
            ruleText = String.format(getString(R.string.level110_rule_2), nextNumber, targetNumber);
        } else {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = thirdRoundTime;
            numberStep = -6;
            // numberStep * -1 is 6, so the start is 6k plus an offset, e.g. 120 * 6 + 4 = 724; the
            // step stays -6, so the cards count down to 724 - 138 = 586.
            nextNumber = AppUtils.RandomUtils.nextIntInRange(100, 150) * numberStep* - 1 + AppUtils.RandomUtils.nextIntInRange(2, 6);
            targetNumber = nextNumber + (numberStep * 23);
            for (int i = 0; i < cardViews.size(); i++) {
                TextView card = cardViews.get(i);
                card.setVisibility(View.INVISIBLE);
                card.setText("" + (nextNumber + (numberStep * i)));
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
            ruleText = String.format(getString(R.string.level110_rule_3), nextNumber, targetNumber);
        }
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Cleared so that the first tap after a restart is not treated as the tap that follows a
        // wrong answer.
        readyToContinue = false;
    }

    private void showTimeUpScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
        } catch (Throwable th) {
            Logger.logException(th, "Exception in setFailedScreen Level21Fragment");
        }
    }

    /**
     * Sets elapsedTicks to startingPoint so a resumed round continues where it stopped, replaces
     * any earlier Timer, and schedules a task every tickInterval after initialDelay. The task runs
     * off the UI thread and stops itself once the level is stopped or the round has ended;
     * otherwise it bumps the progress bar.
     */
    private void startTimer(int startingPoint) {
        elapsedTicks = startingPoint;
        progressBar.setMax(maxTime);
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(isStopped || roundEnded){
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);
                // Time runs out on the first tick past maxTime, e.g. tick 521 when maxTime is 520.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because the player may have
                                // finished or failed between posting and running.
                                if (roundEnded) return;
                                showTimeUpScreen();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }


    /**
     * Reached from onClick on the first card tap after a wrong-tap animation has finished.
     */
    private void showWrongNumberScreen(){
        roundEnded = true;
        readyToContinue = false;
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
    }

    @Override
    public void onPauseBlocked(){
        super.onPauseBlocked();
        // Resumes from elapsedTicks rather than zero, so a pause does not give back time already
        // spent.
        if(roundRunning){
            startTimer(elapsedTicks);
        }
    }

    /**
     * Compares the summed per-round tick counts with the summed limits: under 77% earns 5 stars,
     * under 84% 4, under 90% 3, under 95% 2, and anything else 1. With limits of 520, 620 and 820
     * ticks the total is 1960, so 1500 ticks (about 76.5%) earns 5 stars.
     */
    @Override
    public void calculateStars() {
        //Calculate the number of stars the user should get.
        int maxTime = firstRoundTime + secondRoundTime + thirdRoundTime;

        int timeSpent = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (timeSpent < 0.77 * maxTime)
            starCount = 5;
        else if (timeSpent < 0.84 * maxTime)
            starCount = 4;
        else if (timeSpent < 0.90 * maxTime)
            starCount = 3;
        else if (timeSpent < 0.95 * maxTime)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain){
        try {
            //Just repeat the last round
            if(tryAgain){
                // setupRound increments currentRound again, so this replays the same round.
                currentRound--;
            }else{
                //Or from the beginning
                currentRound = 0;
            }
            roundEnded = false;
            if(readyToContinue) readyToContinue = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        setupRound();
        // The cards stay invisible at this point; the caller shows the intro and later calls
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        for (TextView card : cardViews) {
            card.setVisibility(View.VISIBLE);
        }

        roundEnded = false;
        // Each round's timer starts from zero, so the recorded score is the tick count at that
        // round's final tap.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum(){
        try {
            if (roundScores != null) {
                //Put some weak times
                if(currentRound == 1){
                    // 76% of the limit sits just under the 77% cut in calculateStars, and
                    // truncation only lowers it, so if all three rounds are passed this way the
                    // level scores 5 stars.
                    roundScores.put(1, (int) (firstRoundTime * 0.76));
                }else if(currentRound == 2){
                    roundScores.put(2, (int) (secondRoundTime * 0.76));
                }else{
                    roundScores.put(3, (int) (thirdRoundTime * 0.76));
                }
            }
        }catch (Throwable th){
            Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease(){
        releaseViews();
        callback = null;
        // Set so that a timer task still scheduled cancels itself on its next tick.
        roundEnded = true;
        wrongView = null;
        if(cardViews != null){
            cardViews.clear();
        }
        cardViews = null;
        if(usedNumbers != null){
            usedNumbers.clear();
        }
        usedNumbers = null;
        try {
            if (roundTimer != null) roundTimer.cancel();
        }catch (Throwable th){
            Logger.logException(th, "Exception while canceling the timer in release in Level2Fragment");
        }
        roundTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // onPauseBlocked restarts the timer from elapsedTicks if the round is still running.
        if(roundTimer != null) roundTimer.cancel();
    }


    @Override
    public void onClick(View v) {
        try {
            // Once the wrong-tap prompt is showing, any card tap leads to the failure screen,
            // ahead of the other checks.
            if(readyToContinue){
                showWrongNumberScreen();
                return;
            }

            if(!roundRunning){
                return;
            }

            if(roundEnded){
                return;
            }

            if(!(v instanceof TextView)){
                return;
            }
            final TextView card = (TextView) v;

            try{
                Animation running = card.getAnimation();
                // Ignores taps on a card that is still shrinking; its label still holds an
                // already-counted number and would otherwise count as a wrong tap.
                if (running != null && !running.hasEnded()) {
                    return;
                }
                // Blank cards throw NumberFormatException here, which the inner catch swallows.
                if (Integer.parseInt(card.getText().toString()) == nextNumber) {
                    hideCard(card);
                    ((CardView) card.getParent()).invalidate();
                    if (nextNumber == targetNumber) {
                        // The round's score is the ticks used so far, and roundEnded also makes
                        // the timer task stop itself.
                        roundScores.put(currentRound, elapsedTicks);
                        roundEnded = true;
                        if (currentRound == totalRounds) {
                            roundRunning = false;
                            roundTimer.cancel();
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            roundRunning = false;
                            roundTimer.cancel();
                            // startRound shows the next round's intro. The timer restarts only
                            // from nextRound.
                            startRound();
                        }

                    } else {
                        nextNumber += numberStep;
                    }
                } else {
                    // The timer stops before the failure display, so time cannot run out while it
                    // shows.
                    roundTimer.cancel();
                    card.setTextColor(AppUtils.ColorUtils.redBg);
                    onWrongTap();
                }
            }catch (Exception e){
                //Tapped on an empty string or some other wrong text.
                //Do nothing here.
            }
        }catch (Throwable th){
            Logger.logException(th, "Exception in onClick in Level21Fragment");
        }
    }


}
