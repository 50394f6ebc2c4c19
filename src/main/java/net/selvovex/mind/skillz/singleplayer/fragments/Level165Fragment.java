/*
 * Runs a two-round timed tapping level over 20 cards. Each card carries a shuffled number from 1
 * to 20, stored as a string tag, and a higher number gives the card larger margins and so a
 * smaller size. startRound resets state and shows the rules, and nextRound deals the numbers and
 * starts a Timer whose ticks fill the progress bar and end the round once they pass maxTime. Round
 * 1 is tapped from 20 down to 1 and round 2 from 1 up to 20, with onClick checking each tap
 * against expectedNumber. A wrong tap or a timeout marks the expected card green and arms
 * failPending, while finishing both rounds turns the summed ticks into stars.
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

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level165Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Set only when the timer runs out; showFailDialog uses it to choose between the time-is-up
     * and the wrong-tap message, and resetRound and startTimer clear it.
     */
    private boolean timedOut;
    private Timer timer;
    private ArrayList<SquareImageView> cards;
    /**
     * True from resetRound until the round ends by completion, wrong tap or timeout; onClick
     * judges card taps only while it is set, and onPauseBlocked restarts the timer only while it
     * is set.
     */
    private boolean roundActive;
    /**
     * Number the next correct tap must carry; resetRound sets it to 20 for round 1 and 1 for round
     * 2, so this initial value is replaced before any tap.
     */
    private int expectedNumber = 1;
    /**
     * Round limits are counted in timer ticks, not milliseconds, and are computed once at
     * construction from tickInterval; for example, a tickInterval of 100 would give 400 and 430
     * ticks.
     */
    private int firstRoundDuration = 40000 / tickInterval;
    private int secondRoundDuration = 43000 / tickInterval;
    private TextView tapToContinueTextView;
    /**
     * Armed once the reveal animation after a failure ends; while it is set, the next tap on any
     * card layout opens the fail dialog instead of being judged.
     */
    private boolean failPending;
    private SparseArray<Float> cardMarginPercents;

    /**
     * Shrinks the card towards its centre over 120 ms, then hides it. Fill is disabled, so the
     * view snaps back to full scale when the animation ends, which is why onAnimationEnd must set
     * it INVISIBLE; nextRound makes it visible again.
     */
    private void hideCard(final SquareImageView imageView){
        Animation fadeOut = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        fadeOut.setFillBefore(false);
        fadeOut.setDuration(120);
        fadeOut.setFillAfter(false);
        fadeOut.setFillEnabled(false);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(fadeOut);
    }

    /**
     * Ends the round as failed. Both flags are set first, so further taps and any pending timeout
     * do nothing, and then the wrong marker is raised above the cards and bounced in.
     */
    private void revealCorrectCard() {
        try {
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();

        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    if (!isAdded()) return;
                    // The prompt and failPending come only after the bounce ends, so a tap during
                    // the animation falls through onClick without effect.
                    postTapToContinue(0);
                    // Without an activity, failPending stays cleared so no later tap tries to open
                    // the fail dialog.
                    if (getActivity() == null) {
                        failPending = false;
                        return;
                    }
                    failPending = true;
                }catch (Throwable throwable){
                    Logger.logException(throwable, "Exception in onAnimationEnd");
                }
            }
        });

            // Tints the card still tagged with expectedNumber green. Tapped cards have a null tag
            // and are skipped, and since the tags are a permutation, at most one card matches.
            for (SquareImageView squareAppCompatImageView : cards) {
                if (squareAppCompatImageView.getTag() != null && !squareAppCompatImageView.getTag().toString().isEmpty() && Integer.parseInt(squareAppCompatImageView.getTag().toString()) == expectedNumber)
                    squareAppCompatImageView.setColorFilter(AppUtils.ColorUtils.greenBg);
            }
        }catch (Throwable t){

        }
    }

    /**
     * Runs once per inflated view, from onCreateView. The list order card1..card20 fixes the index
     * that nextRound uses to pair each card with its shuffled number.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3f, 3f, 3f, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // One score slot per round, keyed 1 and 2, holding the ticks elapsed when that round was
        // finished.
        roundScores = new SparseArray<>(2);

        cards = new ArrayList<>(24);
        random = new Random();

        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card3));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card4));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card6));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card7));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card8));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card9));
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));
        cards.add((SquareImageView) rootView.findViewById(R.id.card12));
        cards.add((SquareImageView) rootView.findViewById(R.id.card13));
        cards.add((SquareImageView) rootView.findViewById(R.id.card14));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card15));
        cards.add((SquareImageView) rootView.findViewById(R.id.card16));
        cards.add((SquareImageView) rootView.findViewById(R.id.card17));
        cards.add((SquareImageView) rootView.findViewById(R.id.card18));
        cards.add((SquareImageView) rootView.findViewById(R.id.card19));
        cards.add(( SquareImageView) rootView.findViewById(R.id.card20));

        // Clicks are registered on each card's parent layout, so onClick receives that
        // PercentRelativeLayout and reads the card as its first child.
        for (SquareImageView squareAppCompatImageView : cards) {
            squareAppCompatImageView.setImageResource(R.drawable.ic_arrow_black);
            squareAppCompatImageView.clearColorFilter();
            ((PercentRelativeLayout)squareAppCompatImageView.getParent()).setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        cardMarginPercents = new SparseArray<>();
        float number = 0;

        // Maps card index i to 0.02 × i, so the keys are 0..19. nextRound looks them up with
        // number − 1.
        for (int i = 0; i < cards.size(); i++) {
            // Index 19, the last card, gets about 0.38; index 0 gets no margin at all.
            cardMarginPercents.put(i, number);
            number += 0.02;
        }
        for (int i = 0; i < cards.size(); i++) {
            Logger.logTrace("sparse" + i + " = " + cardMarginPercents.get(i));
        }
    }

    /**
     * Advances currentRound by one, so callers leave currentRound one below the round they want.
     * restartRound lowers it first, and the round-1 finish in onClick relies on the increment to
     * reach round 2.
     */
    private void resetRound()
    {
        timedOut = false;
        roundActive = true;
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);

        // Both rounds leave all cards invisible with the placeholder image. nextRound shows them
        // and assigns numbers.
        if (currentRound == 1){
            // Round 1 counts down, starting with the smallest card, number 20.
            expectedNumber = 20;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level165_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstRoundDuration;
            for (SquareImageView squareAppCompatImageView : cards) {
                squareAppCompatImageView.setVisibility(View.INVISIBLE);
                squareAppCompatImageView.setImageResource(R.drawable.brain);
                squareAppCompatImageView.clearColorFilter();
            }
        } else{
            // Round 2 counts up, starting with the largest card, number 1.
            expectedNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level165_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = secondRoundDuration;
            for (SquareImageView squareAppCompatImageView : cards) {
                squareAppCompatImageView.setVisibility(View.INVISIBLE);
                squareAppCompatImageView.setImageResource(R.drawable.brain);
                squareAppCompatImageView.clearColorFilter();
            }
        }

        tapToContinueTextView.setText("");
        // Drops any fail armed in the previous round so the first tap of this round is judged
        // normally.
        failPending = false;
    }

    /**
     * Asks every card to lay out and redraw again; onClick calls this after every tap.
     */
    private void relayoutCards() {
        for (int i = 0; i < cards.size(); i++) {
            SquareImageView imageView = cards.get(i);
            imageView.requestLayout();
            imageView.invalidate();
        }
    }

    /**
     * Starts counting from initialValue, so onPauseBlocked can resume from the saved elapsedTicks
     * while nextRound starts from 0. A running timer is cancelled first so it stops advancing the
     * same counter.
     */
    private void startTimer(final int initialValue) {
        timedOut = false;
        elapsedTicks = initialValue;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The round number is captured so a timeout that runs late, after play has moved to
        // another round, is dropped on the UI thread.
        final int round = currentRound;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and cancels itself once the level stops or the
                // round has already ended.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // The limit trips on the first tick past maxTime: with maxTime 400, the tick that
                // makes elapsedTicks 401 posts the timeout and the task cancels itself.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks again on the UI thread, because a tap may have ended the
                                // round between posting and running.
                                if (!roundActive || round != currentRound) return;
                                timedOut = true;
                                revealCorrectCard();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Reached from onClick while failPending is set. Clearing it here, together with the round
     * already being inactive, means a second tap requests no second dialog.
     */
    private void showFailDialog() {
        roundEnded = true;
        failPending = false;
        callback.showFailed(getString(R.string.you_failed_upper), timedOut ? getString(R.string.time_is_up) : getString(R.string.level165_failed), "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Resumes the timer from the stored tick count after a blocked pause, so progress
        // continues instead of starting over.
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Compares the summed ticks of both rounds with the summed limits: under 77% gives 5 stars,
     * under 84%, 90% and 95% give 4, 3 and 2, and anything else gives 1. With limits 400 and 430
     * the value is 830, so 600 ticks is below 639.1 and earns 5 stars.
     */
    @Override
    public void calculateStars() {
        int value = firstRoundDuration + secondRoundDuration;
        int totalTicks = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        if (totalTicks < 0.77*value){
            starCount = 5;
        } else if (totalTicks < 0.84*value){
            starCount = 4;
        } else if (totalTicks < 0.9*value){
            starCount = 3;
        }else if (totalTicks < 0.95*value){
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Lowering currentRound makes resetRound's increment land on the same round again,
            // while 0 makes it land on round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if (failPending)
                failPending = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        resetRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals a fresh shuffle of 1..20 onto the cards in list order, sizes each card from its
     * number, then starts the timer from zero.
     */
    @Override
    public void nextRound() {
        List<Integer> rndList = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            rndList.add(i + 1);
        }
        Collections.shuffle(rndList);

        for (int i = 0; i < cards.size(); i++) {
            SquareImageView imageView = cards.get(i);
            imageView.setVisibility(View.VISIBLE);

            imageView.clearColorFilter();

            // The tag is the only record of a card's number: onClick and revealCorrectCard parse
            // it back, and a null tag marks a card already taken.
            imageView.setTag(String.valueOf(rndList.get(i)));

            int number = rndList.get(i);

            // cards with a higher number get larger margins, so they are drawn smaller
            PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = ((PercentRelativeLayout.LayoutParams) imageView.getLayoutParams()).getPercentLayoutInfo();
            // Number n uses key n − 1, so number 1 fills its cell while number 20 has about 0.38
            // on every side.
            percentLayoutInfo.leftMarginPercent = cardMarginPercents.get(number-1);
            percentLayoutInfo.rightMarginPercent = cardMarginPercents.get(number-1);
            percentLayoutInfo.topMarginPercent = cardMarginPercents.get(number-1);
            percentLayoutInfo.bottomMarginPercent = cardMarginPercents.get(number-1);

            imageView.requestLayout();
            imageView.invalidate();
        }
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundDuration * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundDuration * 0.76));
                }
            }
        }catch (Throwable throwable){
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops the views, callback and card list and stops the timer; roundEnded is set so a tick
        // already in flight cancels itself.
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null)
        cards.clear();
        cards = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        }catch (Throwable t){
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Only cancels the timer; onPauseBlocked or nextRound create a new Timer through
        // startTimer.
        if (timer != null) timer.cancel();
    }

    /**
     * With a fail armed, any tap opens the fail dialog. Otherwise a tap is judged only while the
     * round is live, by comparing the card's tag with expectedNumber.
     */
    @Override
    public void onClick(View view) {
        try {
            if (failPending) {
                showFailDialog();
            } else if (roundActive) {
                if (roundEnded) return;
                if (view instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout percentRelativeLayout = (PercentRelativeLayout) view;
                    SquareImageView numberImageView = (SquareImageView) percentRelativeLayout.getChildAt(0);
                    try{
                    // A null tag means the card was already taken this round, so a tap on a
                    // shrinking or hidden card is ignored.
                    if (numberImageView.getTag() == null) return;
                    int numberClicked = Integer.parseInt(numberImageView.getTag().toString());
                        Logger.logTrace("numberClicked: " + numberClicked);
                    if (numberClicked == expectedNumber) {
                        hideCard(numberImageView);
                        percentRelativeLayout.invalidate();
                        // Clearing the tag stops the same card from counting twice while its
                        // shrink animation runs.
                        numberImageView.setTag(null);

                        if (currentRound == 1) {
                            // Round 1 ends when 1, the last card counting down, is taken. The
                            // ticks so far become its score, and startRound moves on to round 2.
                            if (expectedNumber == 1) {
                                roundActive = false;
                                timer.cancel();
                                roundScores.put(1, elapsedTicks);
                                startRound();
                            } else {
                                expectedNumber--;
                            }
                        }
                        else if (currentRound == 2) {
                            // Round 2 ends at 20; only at this point are both round scores present
                            // for calculateStars.
                            if (expectedNumber == 20) {
                                roundActive = false;
                                timer.cancel();
                                roundScores.put(2, elapsedTicks);
                                calculateStars();

                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                expectedNumber++;
                            }
                        }
                    } else {
                        // A wrong tap stops the clock, darkens the tapped card and reveals the
                        // card that was expected.
                        timer.cancel();
                        numberImageView.setColorFilter(AppUtils.ColorUtils.black);
                        revealCorrectCard();
                    }
                    }catch (Throwable t){
                        Logger.logException(t, "Exception1 in onClick in Level62Fragment");
                    }
                }
            }
            relayoutCards();
        }catch (Throwable t){
            Logger.logException(t, "Exception2 in onClick in Level62Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and level state are built only on the first call; later calls reuse rootView
        // and only reset the progress bar.
        if (rootView == null) {
            initScores();
            levelNumber = 165;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level165, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
