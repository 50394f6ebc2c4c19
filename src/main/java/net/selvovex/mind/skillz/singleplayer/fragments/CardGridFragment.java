/*
 * Runs a three-round timed puzzle on an 8-by-5 grid of toggleable circle cards. In each round the
 * player recolours cards until the numbers of black, grey and other cards equal that round's
 * targets. startRound sets the targets and time limit and asks the host to show the rules.
 * nextRound randomises every card and starts a fixed-rate Timer that counts ticks into the shared
 * elapsedTicks field. Each colour change re-counts the grid and an exact match stores elapsedTicks
 * as the round score, while running out of ticks shows a failure screen on the UI thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.ToggleCircleImageView;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardGridFragment extends BaseLevelFragment implements ToggleCircleImageView.OnColorChangedListener {

    private Timer timer;
    private ArrayList<ToggleCircleImageView> cards;

    /**
     * Limits are in timer ticks. The timer fires every tickInterval milliseconds, so 40000 /
     * tickInterval ticks last about 40 seconds; rounds 2 and 3 get about 45 and 46.5 seconds.
     */
    private final int timeLimitRound1 = 40000/ tickInterval;
    private final int timeLimitRound2 = 45000/ tickInterval;
    private final int timeLimitRound3 = 46500/ tickInterval;
    /**
     * Targets for black (A), grey (B) and all other (C) cards; prepareRound always makes them add
     * up to the card count of 40.
     */
    private int targetCountA;
    private int targetCountB;
    private int targetCountC;

    private final Map<Integer, Integer> choiceCounts = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid and scores are built only on the first call, so later calls reuse the same
        // cards, while the progress bar is reset every time.
        if(rootView==null){
            initScores();
            levelNumber = 146;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level146, container, false);
            buildGrid();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void buildGrid(){

        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);

        LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Holds the 8 rows of 5 cards built below; nextRound indexes cards 0 to 39 with the same
        // 8*5.
        cards = new ArrayList<>(8*5);

        getResources().getDimensionPixelSize(R.dimen.level15_card_text_size);
        final int bgColor = AppUtils.ColorUtils.getColor(R.color.level1_card_background);
        final int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        final Activity activity = getActivity();

        for(int i=0;i<8;i++){
            LinearLayout linearLayoutHorizontal = new LinearLayout(activity);
            linearLayoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            // Every row and every card gets weight 1, so the 8 rows share the height equally and
            // the 5 cards in a row share its width equally.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            linearLayoutHorizontal.setLayoutParams(rowParams);

            for(int j=0;j<5;j++){
                final ToggleCircleImageView circleImageView = new ToggleCircleImageView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(margin, margin, margin, margin);
                circleImageView.setClickable(true);
                circleImageView.setLayoutParams(params);
                circleImageView.setBackgroundColor(bgColor);
                circleImageView.setListener(this);
                cards.add(circleImageView);
                linearLayoutHorizontal.addView(circleImageView);
            }
            linearLayout.addView(linearLayoutHorizontal);
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Increments currentRound before choosing targets, so restartRound only has to put
     * currentRound one below the round to play. Example for round 1: A is 0 and B is drawn between
     * 15 and 25, say 20, leaving C = 40 - 0 - 20 = 20.
     */
    private void prepareRound(){
        currentRound++;

        if (currentRound==1){

            targetCountA = 0;
            targetCountB = AppUtils.RandomUtils.nextIntInRange(15, 25);
            targetCountC = cards.size()-targetCountA-targetCountB;

            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level146_rule_1), String.valueOf(targetCountB), String.valueOf(targetCountC));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimitRound1;

        } else if(currentRound==2){

            // Example: A = 10 and B = 12 give C = 40 - 10 - 12 = 18. The rule string receives the
            // counts in the order C, B, A, unlike rounds 1 and 3.
            targetCountA = AppUtils.RandomUtils.nextIntInRange(8, 15);
            targetCountB = AppUtils.RandomUtils.nextIntInRange(8, 15);
            targetCountC = cards.size()-targetCountA-targetCountB;

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level146_rule_2), String.valueOf(targetCountC), String.valueOf(targetCountB), String.valueOf(targetCountA));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimitRound2;

        } else if(currentRound==3){

            // With A = 16 and B = 15, C = 40 - 16 - 15 = 9; here the rule string gets the counts
            // in the order A, B, C.
            targetCountA = AppUtils.RandomUtils.nextIntInRange(14, 18);
            targetCountB = AppUtils.RandomUtils.nextIntInRange(14, 18);
            targetCountC = cards.size()-targetCountA-targetCountB;

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level146_rule_3),  String.valueOf(targetCountA), String.valueOf(targetCountB), String.valueOf(targetCountC));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimitRound3;
        }

        roundText = getRoundText();
    }

    /**
     * Re-counts the whole grid on every change, so the check does not depend on which card
     * changed.
     */
    @Override
    public void onColorChanged(int color) {

        int countA = 0; // black
        int countB = 0; // grey
        int countC = 0; // others

        for (ToggleCircleImageView card : cards) {
            if(card.isBlack()){
                countA++;

            } else if(card.isGrey()){
                countB++;

            } else {
                countC++;
            }

            // Stops counting once any count goes past its target; the totals then can't all
            // match.
            if(    countA > targetCountA
                || countB > targetCountB
                || countC > targetCountC){
                break;
            }
        }

        if(    countA == targetCountA
            && countB == targetCountB
            && countC == targetCountC){

            // Stores the ticks used as this round's score and sets roundEnded before cancelling,
            // so a timer tick already in progress sees the flag and skips the failure screen.
            // After round totalRounds (3) stars are computed; otherwise startRound prepares the
            // next targets.
            roundScores.put(currentRound, elapsedTicks);
            roundEnded = true;
            timer.cancel();

            if(currentRound == totalRounds){
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores!=null){
                if(currentRound == 1){
                    roundScores.put(currentRound, (int)(0.74*timeLimitRound1));

                } else if(currentRound == 2){
                    roundScores.put(currentRound, (int)(0.74*timeLimitRound2));

                } else {
                    roundScores.put(currentRound, (int)(0.74*timeLimitRound3));
                }
            }
        } catch (Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level99Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops the callback and marks the round ended before cancelling the timer, so a pending
        // tick neither counts on nor reports a timeout; exceptions from cancel are ignored.
        releaseViews();
        callback = null;
        roundEnded = true;

        try{
            if(timer!=null){
                timer.cancel();
            }
        } catch (Throwable t){
        }
    }

    @Override
    public void calculateStars() {
        int maxTime = timeLimitRound1+timeLimitRound2+timeLimitRound3;
        int elapsed = roundScores.get(1)+roundScores.get(2)+roundScores.get(3);
        starCount = 1;

        if(elapsed<0.75*maxTime) {
            starCount = 5;
        } else if(elapsed<0.83*maxTime){
            starCount = 4;
        } else if(elapsed<0.89*maxTime){
            starCount = 3;
        } else if(elapsed<0.94*maxTime){
            starCount = 2;
        }
    }

    @Override
    public void nextRound() {
        choiceCounts.clear();
        choiceCounts.put(0, 0);
        choiceCounts.put(1, 0);
        choiceCounts.put(2, 0);

        List<Integer> choiceList = new ArrayList<>();

        choiceList.add(0);
        choiceList.add(1);
        choiceList.add(2);

        int randomIndex;
        // Gives each of the 40 cards a random colour state taken from choiceList, so every round
        // starts from a new grid.
        for(int i=0; i<8*5; i++) {
            randomIndex = AppUtils.RandomUtils.nextInt(3);
            cards.get(i).setColorState(choiceList.get(randomIndex), false);
        }

        // Cleared before startTimer because each tick cancels itself while roundEnded is true.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try{
            // prepareRound increments currentRound, so stepping back one replays the same round
            // with new targets, while 0 restarts at round 1.
            if(tryAgain){
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();
        } catch(Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the ticks already counted, so time used before the pause still counts.
        startTimer(elapsedTicks);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Takes the callback from the host only when none is set and the host implements
        // GameCallback; the Context overload below does the same.
        if(callback==null){
            if(activity instanceof GameCallback){
                callback = (GameCallback)activity;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback==null){
            if(context instanceof GameCallback){
                callback = (GameCallback)context;
            }
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer!=null){
            timer.cancel();
        }
    }

    /**
     * Replaces any previous timer so only one task counts ticks. The task runs on the Timer's own
     * thread every tickInterval ms with no initial delay, stops once the round has ended or the
     * level is stopped, and at maxTime posts the failure screen to the UI thread.
     */
    private void startTimer(final int startCountValue){
        elapsedTicks = startCountValue;
        progressBar.setMax(maxTime);

        if(timer!=null){
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(roundEnded || isStopped){
                    cancel();
                    return;
                }

                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);
                if(elapsedTicks>= maxTime){
                    cancel();
                    if(roundEnded==false){
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity activity = getActivity();
                        if(activity==null){
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because the player may have
                                // completed the grid after the final tick was counted.
                                if(roundEnded==false)
                                    showFailedScreen();
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Returns when the fragment is no longer added, since getString needs an attached fragment.
     * Counts every card without stopping early so the message shows the real totals: grey, other
     * and black, then the targets in the same order.
     */
    private void showFailedScreen() {

        try{
            if(!isAdded()){
                return;
            }

            int countA = 0; // black
            int countB = 0; // grey
            int countC = 0; // others

            for (ToggleCircleImageView card : cards) {
                if(card.isBlack()){
                    countA++;

                } else if(card.isGrey()){
                    countB++;

                } else {
                    countC++;
                }
            }

            ruleText = String.format(getString(R.string.level146_rule_failed),
                    String.valueOf(countB), String.valueOf(countC), String.valueOf(countA),
                    String.valueOf(targetCountB), String.valueOf(targetCountC), String.valueOf(targetCountA));

            callback.showFailed(
                    getString(R.string.time_is_up),
                    ruleText,
                    "",
                    getRoundText());

        }catch(Throwable t){
            Logger.logException(t, "Level99Fragment setFailedScreen");
        }
    }
}
