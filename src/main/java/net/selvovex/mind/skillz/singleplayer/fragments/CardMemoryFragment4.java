/*
 * Runs a two-round memory level on twelve numbered cards: the player taps the numbers 12 down to 1
 * in the first round and 1 up to 12 in the second, racing a timer. startRound sets up the round
 * state and shows its intro message, and nextRound then deals shuffled numbers into the card tags
 * and starts a Timer that fills the progress bar. onClick advances expectedNumber on each correct
 * tap and records elapsedTicks as the round score when the last card goes. A wrong tap or a
 * timeout goes through revealCorrectCard, which arms failurePending so the next tap shows the
 * failure screen. calculateStars turns the two round scores into a star count.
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

public class CardMemoryFragment4 extends BaseLevelFragment implements View.OnClickListener {

    private TextView tapToContinueTextView;
    /**
     * Maps a card's number minus one to the margin percent it gets on all four sides: index 0 gets
     * 0, and each next index adds 0.015, up to 0.165 for number 12.
     */
    private SparseArray<Float> cardOffsets;
    private ArrayList<SquareImageView> cards;

    private int firstRoundLimit;
    private int secondRoundLimit;
    /**
     * Next number the player must tap; it counts down in round 1 and up in round 2.
     */
    private int expectedNumber = 1;
    /**
     * True only while taps may be judged; cleared when a round is won or lost, so later taps and
     * stale timer callbacks are ignored.
     */
    private boolean roundRunning;
    /**
     * Chooses the failure text in showFailure, either time-up or a wrong tap.
     */
    private boolean timedOut;
    /**
     * Set only after the wrong-view bounce ends, so the tap that dismisses the reveal is not taken
     * before the player has seen the correct card.
     */
    private boolean failurePending;

    private Timer timer;

    public CardMemoryFragment4() {
        // Round limits are measured in timer ticks, not milliseconds: 23 s and 26 s divided by the
        // tick period.
        firstRoundLimit = 23000 / tickInterval;
        secondRoundLimit = 26000 / tickInterval;
    }

    /**
     * Shrinks the card to nothing around its centre in 120 ms. Because fill is disabled, the view
     * would snap back to full size, so the end listener hides it instead.
     */
    private void hideCard(final SquareImageView cardView) {
        Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillBefore(false);
        animation.setDuration(120);
        animation.setFillAfter(false);
        animation.setFillEnabled(false);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cardView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        cardView.startAnimation(animation);
    }

    /**
     * Ends the round as lost: it stops judging taps, makes the timer task cancel itself on its
     * next tick, bounces in the wrong view, and tints green the card carrying expectedNumber.
     */
    private void revealCorrectCard() {
        try {
            roundRunning = false;
            roundEnded = true;
            wrongView.bringToFront();

            AnimationHelper.AnimationEndListener animationEndListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()){
                            return;
                        }
                        if (getActivity() == null) {
                            failurePending = false;
                            return;
                        }
                        // Only now can the next tap reach showFailure through onClick. Before
                        // this, a tap passes through onClick without effect.
                        failurePending = true;

                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            };

            showWithBounce(null, animationEndListener);

            // Highlight the card that should have been tapped
            for (int index = 0; index < cards.size(); index++) {
                SquareImageView iv = cards.get(index);
                // Correctly tapped cards have a null tag and are skipped. The numbers are unique
                // from 1 to 12, so at most one card matches, and the loop stops there.
                if (iv.getTag() != null && !iv.getTag().toString().isEmpty() && Integer.parseInt(iv.getTag().toString()) == expectedNumber) {
                    iv.setColorFilter(AppUtils.ColorUtils.greenBg);
                    return;
                }
            }
        } catch (Throwable t) {

        }
    }

    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);
        cards = new ArrayList<>(12);
        // Each card's click listener is set on its parent cell rather than on the image, and
        // onClick reads the image back as child 0.
        random = new Random();
        // Only these twelve card ids are used. card4, card8, card12 and card16 are skipped, which
        // matches the twelve numbers dealt in nextRound.
        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));

        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));
        cards.add((SquareImageView) rootView.findViewById(R.id.card7));

        cards.add((SquareImageView) rootView.findViewById(R.id.card9));
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));

        cards.add((SquareImageView) rootView.findViewById(R.id.card13));
        cards.add((SquareImageView) rootView.findViewById(R.id.card14));
        cards.add((SquareImageView) rootView.findViewById(R.id.card15));

        for (SquareImageView cardView : cards) {
            cardView.setImageResource(R.drawable.brain);
            cardView.clearColorFilter();
            ((PercentRelativeLayout) cardView.getParent()).setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        cardOffsets = new SparseArray<>();
        float offsetPercent = 0f;
        // Builds the offset table with one entry per card, so it covers every number nextRound can
        // deal.
        for (int index = 0; index < cards.size(); index++) {
            cardOffsets.put(index, offsetPercent);
            offsetPercent += 0.015;
        }
        for (int index = 0; index < cards.size(); index++) {
            Logger.logTrace("sparse" + index + " = " + String.valueOf(cardOffsets.get(index)));
        }
    }

    private void prepareRound() {
        timedOut = false;
        roundRunning = true;
        // restartRound lowers currentRound before calling this, so the increment here decides
        // which round replays.
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);

        switch (currentRound) {
            case 1:
                // Round 1 counts down, so the first card to find is the highest number.
                expectedNumber = 12;
                headerText = getLevelTitle();
                ruleText = getString(R.string.level165_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();
                maxTime = firstRoundLimit;
                for (SquareImageView cardView : cards) {
                    // Cards stay hidden during the intro message and are shown again only when
                    // nextRound deals them.
                    cardView.setVisibility(View.INVISIBLE);
                    cardView.setImageResource(R.drawable.brain);
                    cardView.clearColorFilter();
                }
                break;
            // Any round other than 1 counts up from 1.
            default:
                expectedNumber = 1;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level165_rule_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();
                maxTime = secondRoundLimit;
                for (SquareImageView cardView : cards) {
                    cardView.setVisibility(View.INVISIBLE);
                    cardView.setImageResource(R.drawable.brain);
                    cardView.clearColorFilter();
                }
                break;
        }

        tapToContinueTextView.setText("");
        // Clears a failure left armed from the previous attempt, so the first tap of the new round
        // is judged normally.
        failurePending = false;
    }

    private void refreshCardViews() {
        for (int index = 0; index < cards.size(); index++) {
            SquareImageView cardView = cards.get(index);
            cardView.requestLayout();
            cardView.invalidate();
        }
    }

    /**
     * startTimerAt lets a resumed round keep its elapsed ticks. onPauseBlocked passes elapsedTicks
     * here, and nextRound passes 0.
     */
    private void startTimer(int startTimerAt) {
        timedOut = false;
        elapsedTicks = startTimerAt;
        progressBar.setMax(maxTime);
        if (timer != null) {
            // A cancelled Timer cannot take new tasks, and leaving it running would give two
            // tickers, so any old one is cancelled and replaced.
            timer.cancel();
        }
        timer = new Timer();
        // Captures the round this timer belongs to, so a timeout posted late cannot fail a round
        // that has already moved on.
        final int round = currentRound;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // The timeout fires on the first tick past maxTime. For a limit of 230 ticks, that
                // is tick 231.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundRunning || round != currentRound) return;
                                timedOut = true;
                                // revealCorrectCard changes views, so it runs on the UI thread and
                                // not on the timer thread.
                                revealCorrectCard();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    private void showFailure() {
        roundEnded = true;
        failurePending = false;
        // Sends the failure to the host through callback, using the time-up text if the timer
        // expired and the wrong-tap text otherwise.
        callback.showFailed(getString(R.string.you_failed_upper), timedOut ? getString(R.string.time_is_up) : getString(R.string.level165_failed), "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes counting from the tick reached before the pause, but only if a round was still
        // being played.
        if (roundRunning) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Scores are ticks taken, so fewer is better. For example, with a 100 ms tick the limits
        // are 230 and 260, giving a total of 490. A sum under 377.3 (77%) earns 5 stars, under
        // 411.6 earns 4, under 441 earns 3, under 465.5 earns 2, and anything else earns 1.
        int totalScore = firstRoundLimit + secondRoundLimit;
        int achievedScore = roundScores.get(1) + roundScores.get(2);

        starCount = 1;
        if (achievedScore < (totalScore * 0.77)) {
            starCount = 5;
        } else if (achievedScore < (totalScore * 0.84)) {
            starCount = 4;
        } else if (achievedScore < (totalScore * 0.9)) {
            starCount = 3;
        } else if (achievedScore < (totalScore * 0.95)) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // prepareRound increments currentRound, so stepping back one replays the same
                // round, while 0 restarts from round 1.
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if (failurePending) {
                failurePending = false;
            }
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Deals the numbers 1 to 12 in random order, one per card, stored as string tags that
        // onClick and revealCorrectCard parse back.
        List<Integer> values = new ArrayList<>();
        for (int index = 0; index < cards.size(); index++) {
            values.add(index + 1);
        }
        Collections.shuffle(values);

        for (int index = 0; index < cards.size(); index++) {
            SquareImageView card = cards.get(index);
            card.setVisibility(View.VISIBLE);
            card.clearColorFilter();

            int value = values.get(index);
            card.setTag(String.valueOf(value));

            // Offset the card's margins according to the number it carries
            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) card.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = layoutParams.getPercentLayoutInfo();
            // Higher numbers get wider margins inside their cell, so a card's size hints at its
            // number. Number 1 has no margin, and number 12 has 0.165 on each side.
            percentLayoutInfo.leftMarginPercent = cardOffsets.get(value - 1);
            percentLayoutInfo.rightMarginPercent = cardOffsets.get(value - 1);
            percentLayoutInfo.topMarginPercent = cardOffsets.get(value - 1);
            percentLayoutInfo.bottomMarginPercent = cardOffsets.get(value - 1);

            card.requestLayout();
            card.invalidate();
        }

        // The timer starts only after the cards are dealt, from zero ticks.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Uses 76% of each limit, just under the 77% five-star threshold. With limits
                    // of 230 and 260, this gives 174 + 197 = 371, below 377.3, so calculateStars
                    // awards 5 stars.
                    roundScores.put(1, (int) (firstRoundLimit * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundLimit * 0.76));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Clears references and stops the timer so no tick runs after the views are gone.
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null) {
            cards.clear();
        }
        cards = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // A pending failure takes priority: any tap on any card now shows the failure screen.
            if (failurePending) {
                showFailure();
            } else if (roundRunning) {
                if (roundEnded) {
                    return;
                }

                if (view instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout percentRelativeLayout = (PercentRelativeLayout) view;
                    SquareImageView cardView = (SquareImageView) percentRelativeLayout.getChildAt(0);
                    try {
                        // A null tag marks a card already found and hidden, so tapping its cell
                        // does nothing.
                        if (cardView.getTag() == null) {
                            return;
                        }
                        int numberClicked = Integer.parseInt(cardView.getTag().toString());
                        Logger.logTrace("numberClicked: " + String.valueOf(numberClicked));
                        if (numberClicked == expectedNumber) {
                            hideCard(cardView);
                            percentRelativeLayout.invalidate();
                            // Clearing the tag keeps this card from being matched again, whether
                            // by a later tap or by revealCorrectCard.
                            cardView.setTag(null);
                            if (currentRound == 1) {
                                if (expectedNumber == 1) {
                                    roundRunning = false;
                                    timer.cancel();
                                    // Tapping 1 ends round 1. The ticks used become its score, and
                                    // startRound moves currentRound to 2 and shows the round 2
                                    // intro.
                                    roundScores.put(1, elapsedTicks);
                                    startRound();
                                } else {
                                    expectedNumber--;
                                }
                            } else if (currentRound == 2) {
                                if (expectedNumber == 12) {
                                    roundRunning = false;
                                    timer.cancel();
                                    // The round 2 score must be stored before calculateStars,
                                    // which reads both rounds.
                                    roundScores.put(2, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    expectedNumber++;
                                }
                            }
                        } else {
                            // On a wrong tap, the timer is stopped first so it cannot also fire a
                            // timeout. The tapped card is darkened, and the right one is then
                            // shown green.
                            timer.cancel();
                            cardView.setColorFilter(AppUtils.ColorUtils.black);
                            revealCorrectCard();
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception1 in onClick in Level62Fragment");
                    }
                }
            }
            // Runs after every tap, including ignored ones, to re-measure and redraw the cards.
            refreshCardViews();
        } catch (Throwable e) {
            Logger.logException(e, "Exception2 in onClick in Level62Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and reused, so scores, level setup and view lookups run only
        // the first time. Later calls only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();

            levelNumber = 232;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level232, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
