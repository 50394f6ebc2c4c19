/*
 * Runs a three-round timed card puzzle: 40 cards are dealt a shuffled mix of color states that
 * holds none of the round's target state, and the player must bring every card to that target
 * before the tick count reaches the round limit. startRound sets the round's texts, target and
 * limit through setupRound and asks the callback to show the intro message. nextRound deals the
 * cards and starts a Timer that counts ticks and fills the progress bar. Each card change calls
 * onColorChanged, which stores the elapsed ticks as the round score once all cards match, then
 * starts the next round or scores stars after the third; running out of ticks shows the failed
 * screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.SquareColorTextView;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class TimedCardGameFragment extends BaseLevelFragment implements SquareColorTextView.OnColorChangedListener {

    /**
     * Filled once by buildCardGrid in row-major order; nextRound indexes exactly 40 entries.
     */
    private ArrayList<SquareColorTextView> cards;
    private Timer timer;
    /**
     * Limits are counted in ticks, not milliseconds: with a tickInterval of 100, round 1 allows
     * 27000 / 100 = 270 ticks.
     */
    private final int round1Duration = 27000 / tickInterval;
    private final int round2Duration = 25000 / tickInterval;
    private final int round3Duration = 23500 / tickInterval;
    /**
     * Color state every card must reach to end the current round, set by setupRound and read by
     * nextRound and onColorChanged.
     */
    private int variant = 0;

    public TimedCardGameFragment(){}

    /**
     * Needs rootView already inflated; each card registers this fragment as its color listener.
     */
    private void buildCardGrid() {

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        final LinearLayout baseRootLinear = (LinearLayout) rootView
                .findViewById(R.id.linearLayout1);

        baseRootLinear.setOrientation(LinearLayout.VERTICAL);
        cards = new ArrayList<>(40);
        final float textSize = getResources().getDimensionPixelSize(R.dimen.level15_card_text_size);
        final int cardBackgroundColor = ColorUtils.getColor(R.color.level1_card_background);
        final int marginSize = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        final Activity activity = getActivity();
        // 8 rows of 5 cards each
        for (int i = 0; i < 8; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);

            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Equal weights with MATCH_PARENT split the height evenly across the rows, and the
            // card weights below split each row's width among its 5 cards.
            params.weight = 1;
            rowLayout.setLayoutParams(params);
            for (int j = 0; j < 5; j++) {
                final SquareColorTextView cardView = new SquareColorTextView(activity);

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;

                cardParams.setMargins(marginSize, marginSize, marginSize, marginSize);
                cardView.setClickable(true);
                cardView.setLayoutParams(cardParams);

                cardView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                cardView.setBackgroundColor(cardBackgroundColor);

                cardView.setGravity(Gravity.CENTER);
                cardView.setIncludeFontPadding(false);

                cardView.setListener(this);

                cards.add(cardView);
                rowLayout.addView(cardView);
            }
            baseRootLinear.addView(rowLayout);
        }
    }

    /**
     * Advances currentRound before choosing texts, so restartRound must undo or reset it first; a
     * round number above 3 leaves the previous target and limit in place.
     */
    private void setupRound() {
        currentRound++;
        if(currentRound == 1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level365_rule_black);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            variant = 0;
            maxTime = round1Duration;
        } else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level365_rule_green);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            variant = 1;
            maxTime = round2Duration;
        } else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level365_rule_orange);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            variant = 2;
            maxTime = round3Duration;
        }
        roundText = getRoundText();
    }

    /**
     * The isAdded check keeps getString from being called once the fragment is detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            ruleText = getString(R.string.time_is_up);
            callback.showFailed(getString(R.string.you_failed_upper), ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level26Fragment setFailedScreen");
        }
    }

    /**
     * Passing the current elapsedTicks resumes a round and passing 0 starts it fresh; any running
     * Timer is cancelled so only one counts at a time.
     */
    private void startTimer(final int startTicks){
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run() {
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if(elapsedTicks >= maxTime) {
                    cancel();
                    if(!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // getActivity returns null once the fragment is detached, leaving nothing
                        // to show the failure on.
                        final Activity activity = getActivity();
                        if (activity == null){
                            cancel();
                            return;
                        }else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The player may finish between posting and running this, so
                                    // the check is repeated on the UI thread.
                                    if (roundEnded) return;
                                    showFailedScreen();
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the ticks already counted instead of restarting the round.
        startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so fewer is better. With tickInterval 100 the limits sum to
        // 755; a total under 566.25 gives 5 stars, under 626.65 gives 4, under 671.95 gives 3,
        // under 709.7 gives 2, otherwise 1.
        int allTicksSum = round1Duration + round2Duration + round3Duration;
        // Expects a score stored for each of rounds 1 to 3.
        int ticksOfThisGameSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (ticksOfThisGameSum < allTicksSum * 0.75) starCount = 5;
        else if (ticksOfThisGameSum < allTicksSum * 0.83) starCount = 4;
        else if (ticksOfThisGameSum < allTicksSum * 0.89) starCount = 3;
        else if (ticksOfThisGameSum < allTicksSum * 0.94) starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound increments currentRound, so decrementing replays the same round and
            // resetting to 0 starts again from round 1.
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound(){
        setupRound();
        // setupRound only sets fields; the cards are dealt and the timer started in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void onColorChanged(int color) {
        // Returns at the first card not yet in the target state, so the round ends only when all
        // 40 match.
        for(SquareColorTextView card : cards){
            if(card.getColor() != variant){
                return;
            }
        }
        roundEnded = true;
        // Finishing round 1 after 180 ticks stores 180 under key 1.
        roundScores.put(currentRound, elapsedTicks);
        // The next round's nextRound creates a new Timer, so this one is stopped first.
        timer.cancel();
        if(currentRound == totalRounds){
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            startRound();
        }
    }

    @Override
    public void nextRound() {
        List<Integer> colorStates = new ArrayList<>();

        // first, generate a desired list of integers
        if(variant == 0){
            for(int i = 0; i < 20; i++){
                colorStates.add(1);
                colorStates.add(2);
            }
        } else if(variant == 1){
            for(int i = 0; i < 25; i++){
                colorStates.add(2);
            }
            for(int i = 0; i < 15; i++){
                colorStates.add(0);
            }
        } else {
            for(int i = 0; i < 30; i++){
                colorStates.add(0);
            }
            for(int i = 0; i < 10; i++){
                colorStates.add(1);
            }
        }

        // then, randomly shuffle them
        Collections.shuffle(colorStates);

        // assign the shuffled colors to the cards
        for (int i = 0; i < 40; i++) {
            cards.get(i).setColorState(colorStates.get(i), false);
        }
        // Cleared before the timer starts, since a set flag would cancel it at the first tick.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // 74% of the limit lands just under the 0.75 five-star threshold; with 270
                    // ticks that is (int) 199.8 = 199.
                    roundScores.put(currentRound, (int) (round1Duration * 0.74));
                } else if(currentRound == 2){
                    roundScores.put(currentRound, (int) (round2Duration * 0.74));
                } else {
                    roundScores.put(currentRound, (int) (round3Duration * 0.74));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level26Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Makes a timer task still running stop at its next tick.
        roundEnded = true;
        try {
            if(timer != null) timer.cancel();
        } catch(Throwable t){}
    }

    @Override
    public void onLevelStop(){
        super.onLevelStop();
        if(timer != null) timer.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and grid are built only once; later calls reuse rootView, only resetting the
        // progress bar and rereading the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 365;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level26, container, false);

            buildCardGrid();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
