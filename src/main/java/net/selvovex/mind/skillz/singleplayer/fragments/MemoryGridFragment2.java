/*
 * Runs a five-round grid memory level: each round shows a subset of up to 80 cards, marks a random
 * set of them orange for a while, hides them, then asks the player to tap every marked card before
 * a tick-based timer runs out. Control moves through animation callbacks: startRound sets the
 * round's parameters and shows the intro message, nextRound first lays out and reveals the
 * targets, the hide animation calls nextRound again to open input, and clicks or the timer end the
 * round. Shared flags (orderShown, inputEnabled, roundEnded, tapPending) gate each step, and
 * roundScores keeps the ticks each finished round took, which calculateStars turns into one to
 * five stars.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cards are kept in one list whose index i maps to layout id card(i+1); the hidden-index patterns
 * in setupRoundCards read that list as an 8-column grid of 10 rows.
 */
public class MemoryGridFragment2 extends BaseLevelFragment {
    /**
     * All 80 card views in layout order; filled once in initViews and nulled in onRelease.
     */
    private ArrayList<TextView> cards;

    /**
     * How many of the shuffled visible cards get marked as targets in the current round; set per
     * round in advanceLevel.
     */
    private int targetCount;
    /**
     * Wait passed to UiHandler.postDelayed between marking the targets and hiding them again.
     */
    protected int highlightDelay;
    /**
     * These are counts of timer ticks: the millisecond budget divided by TICK_INTERVAL, the period
     * the progress timer fires at. They feed maxTime and the star thresholds.
     */
    private final int round1Limit = 8000 / tickInterval;
    private final int round2Limit = 10000 / tickInterval;
    private final int round3Limit = 14000 / tickInterval;
    private final int round4Limit = 17000 / tickInterval;
    private final int round5Limit = 20000 / tickInterval;
    /**
     * View ids of the cards marked as targets this round; a tap counts as correct only when its id
     * is in this set.
     */
    private HashSet<Integer> targetIds;
    /**
     * Ids of correctly tapped targets; because it is a set, tapping the same target twice does not
     * move the round closer to completion.
     */
    private HashSet<Integer> tappedIds;


    private View row1;
    private View row2;
    private View row3;
    private TextView tapToContinueTextView;
    /**
     * Visible cards of the current round, shuffled so its first targetCount entries are the random
     * targets; cleared in advanceLevel before setupRoundCards refills it.
     */
    private List<TextView> targetCards;
    /**
     * True only in the recall phase, from the end of the zoom-in after the targets were hidden
     * until the round ends.
     */
    private boolean inputEnabled;

    /**
     * Set once the wrong-tap feedback has finished; the next tap then consumes it and starts the
     * failure animation.
     */
    private boolean tapPending = false;
    /**
     * False while the targets are being shown and memorized, true once they have been hidden; it
     * picks which branch nextRound takes and stops the hide step from running twice.
     */
    private boolean orderShown = false;
    /**
     * Last card tapped in the recall phase; endRound leaves its background alone so a wrong card
     * stays green, and showFailedScreen uses it to choose the wrong-card message.
     */
    private View lastTappedCard;
    /**
     * Set after a non-final round is completed so startRound first zooms the cards out before
     * showing the next round's message.
     */
    private boolean needsRoundTransition = false;
    private boolean timerActive;

    private View backgroundLayout;
    private Animation.AnimationListener showTargetsListener;

    private Timer progressTimer;
    private Animation.AnimationListener hideTargetsListener;

    private Animation.AnimationListener showFailedListener;
    private Animation.AnimationListener levelEndListener;
    private Animation.AnimationListener roundResultListener;
    private Animation.AnimationListener firstRoundListener;


    /**
     * Set by the timer when the round runs out so showFailedScreen shows the time-up message even
     * if the player had tapped some cards.
     */
    private boolean timedOut = false;
    /**
     * Indices into cards that are hidden in the current round.
     */
    private HashSet<Integer> hiddenCardIds = new HashSet<>();

    /**
     * Rebuilt in every setupRoundCards call for that round's grid size and visible cards, so it
     * always animates the current round's layout.
     */
    private CardAnimator cardAnimator;


    /**
     * Hides the cards outside this round's rectangle, collects the rest into targetCards and
     * shuffles them, then builds the animator for that grid. Round 1 trace: indices 0 to 23 are
     * the first three rows of 8, and the loop adds 6, 7, 8, then 14, 15, 16 and so on, hiding
     * columns 0, 6 and 7; columns 1 to 5 of rows 3 to 9 stay, 5 by 7 = 35 cards.
     */
    private void setupRoundCards() {
        ArrayList<View> shown = new ArrayList<>();
        hiddenCardIds.clear();
        int columnCount = 5;
        int rowCount = 7;
        // Round 1: hide the first three rows and three columns, leaving 7 rows by 5 columns
        if (currentRound == 1) {
            // The loop's last step adds index 80, which matches no card since the list runs from 0
            // to 79.
            for (int i = 0; i < 24; i++) hiddenCardIds.add(i);
            for (int i = 8; i <= 80; i += 8) {
                hiddenCardIds.add(i - 2);
                hiddenCardIds.add(i - 1);
                hiddenCardIds.add(i);
            }
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);
        }
// Round 2: hide the first two rows and three columns, leaving 8 rows by 5 columns
        else if (currentRound == 2) {
            // Indices 0 to 15 are the first two rows; the column loop matches round 1, leaving
            // columns 1 to 5 of rows 2 to 9, 40 cards.
            for (int i = 0; i < 16; i++) hiddenCardIds.add(i);
            for (int i = 8; i <= 80; i += 8) {
                hiddenCardIds.add(i - 2);
                hiddenCardIds.add(i - 1);
                hiddenCardIds.add(i);
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.VISIBLE);
            rowCount = 8;
        }
// Round 3: hide the first row and one column, leaving 9 rows by 7 columns
        else if (currentRound == 3) {
            // Only index 0 and every multiple of 8 go, so columns 1 to 7 of rows 1 to 9 remain, 63
            // cards.
            for (int i = 0; i < 8; i++) hiddenCardIds.add(i);
            for (int i = 8; i <= 80; i += 8) {
                hiddenCardIds.add(i);
            }
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);
            columnCount = 7;
            rowCount = 9;
        }
        // Round 4: no hidden cards
        else if (currentRound == 4) {
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);
            columnCount = 8;
            rowCount = 10;
        }
// Round 5
        else {
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);
            columnCount = 8;
            rowCount = 10;
        }

        // targetCards receives only visible cards, so a hidden card can never be chosen as a
        // target.
        for (int i = 0; i < cards.size(); i++) {
            TextView tv = cards.get(i);
            tv.clearAnimation();
            if (!hiddenCardIds.contains(i)) {
                targetCards.add(tv);
                tv.setVisibility(View.VISIBLE);
                shown.add(tv);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();
        // Shuffling here decides which cards highlightTargets will mark, since it takes the list's
        // first targetCount entries.
        Collections.shuffle(targetCards);
        startCardAnimation(rowCount, columnCount, shown);
    }

    /**
     * Looks up the views, builds all animation listeners and per-level collections, and wires
     * every card to the shared click handler; onCreateView calls it once while rootView is still
     * null.
     */
    private void initViews() {
        row1 = rootView.findViewById(R.id.row_1);
        row2 = rootView.findViewById(R.id.row_2);
        row3 = rootView.findViewById(R.id.row_3);


        // Runs after the cards zoom back in once the targets are hidden, so input and the timer
        // start only for the recall phase.
        firstRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    inputEnabled = true;
                    startProgressBar(0);


                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Runs after the cards zoom out between rounds, then shows the next round's message.
        roundResultListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRoundResult();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Stars must be computed before showSuccessScreen, which reads starCount and
        // getExtraMessage that depends on it.
        levelEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Runs after the cards zoom out following the tap that acknowledges a failed round.
        showFailedListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Fires when the target-hiding zoom-out ends; it may be started both by the delayed post
        // and by a skip tap, so orderShown is checked and set here to call nextRound only once.
        hideTargetsListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + isStopped);
                if (!isStopped && !orderShown) {
                    orderShown = true;
                    nextRound();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Fires when the round's cards have zoomed in; marking the targets waits for that so they
        // appear on a settled grid.
        showTargetsListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isStopped) {
                    highlightTargets(highlightDelay);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        roundScores = new SparseArray<>(3);
        targetCards = new ArrayList<>();
        random = new Random();
        targetIds = new HashSet<>();
        tappedIds = new HashSet<>();
        backgroundLayout = rootView.findViewById(R.id.background_layout);

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {

                clicked(v);
            }
        };

        // Capacity matches the 80 cards added below.
        cards = new ArrayList<>(80);

        cards.add((TextView) rootView.findViewById(R.id.card1));
        cards.add((TextView) rootView.findViewById(R.id.card2));
        cards.add((TextView) rootView.findViewById(R.id.card3));
        cards.add((TextView) rootView.findViewById(R.id.card4));
        cards.add((TextView) rootView.findViewById(R.id.card5));
        cards.add((TextView) rootView.findViewById(R.id.card6));
        cards.add((TextView) rootView.findViewById(R.id.card7));
        cards.add((TextView) rootView.findViewById(R.id.card8));
        cards.add((TextView) rootView.findViewById(R.id.card9));
        cards.add((TextView) rootView.findViewById(R.id.card10));
        cards.add((TextView) rootView.findViewById(R.id.card11));
        cards.add((TextView) rootView.findViewById(R.id.card12));
        cards.add((TextView) rootView.findViewById(R.id.card13));
        cards.add((TextView) rootView.findViewById(R.id.card14));
        cards.add((TextView) rootView.findViewById(R.id.card15));
        cards.add((TextView) rootView.findViewById(R.id.card16));
        cards.add((TextView) rootView.findViewById(R.id.card17));
        cards.add((TextView) rootView.findViewById(R.id.card18));
        cards.add((TextView) rootView.findViewById(R.id.card19));
        cards.add((TextView) rootView.findViewById(R.id.card20));
        cards.add((TextView) rootView.findViewById(R.id.card21));
        cards.add((TextView) rootView.findViewById(R.id.card22));
        cards.add((TextView) rootView.findViewById(R.id.card23));
        cards.add((TextView) rootView.findViewById(R.id.card24));
        cards.add((TextView) rootView.findViewById(R.id.card25));
        cards.add((TextView) rootView.findViewById(R.id.card26));
        cards.add((TextView) rootView.findViewById(R.id.card27));
        cards.add((TextView) rootView.findViewById(R.id.card28));
        cards.add((TextView) rootView.findViewById(R.id.card29));
        cards.add((TextView) rootView.findViewById(R.id.card30));
        cards.add((TextView) rootView.findViewById(R.id.card31));
        cards.add((TextView) rootView.findViewById(R.id.card32));
        cards.add((TextView) rootView.findViewById(R.id.card33));
        cards.add((TextView) rootView.findViewById(R.id.card34));
        cards.add((TextView) rootView.findViewById(R.id.card35));
        cards.add((TextView) rootView.findViewById(R.id.card36));
        cards.add((TextView) rootView.findViewById(R.id.card37));
        cards.add((TextView) rootView.findViewById(R.id.card38));
        cards.add((TextView) rootView.findViewById(R.id.card39));
        cards.add((TextView) rootView.findViewById(R.id.card40));
        cards.add((TextView) rootView.findViewById(R.id.card41));
        cards.add((TextView) rootView.findViewById(R.id.card42));
        cards.add((TextView) rootView.findViewById(R.id.card43));
        cards.add((TextView) rootView.findViewById(R.id.card44));
        cards.add((TextView) rootView.findViewById(R.id.card45));
        cards.add((TextView) rootView.findViewById(R.id.card46));
        cards.add((TextView) rootView.findViewById(R.id.card47));
        cards.add((TextView) rootView.findViewById(R.id.card48));
        cards.add((TextView) rootView.findViewById(R.id.card49));
        cards.add((TextView) rootView.findViewById(R.id.card50));
        cards.add((TextView) rootView.findViewById(R.id.card51));
        cards.add((TextView) rootView.findViewById(R.id.card52));
        cards.add((TextView) rootView.findViewById(R.id.card53));
        cards.add((TextView) rootView.findViewById(R.id.card54));
        cards.add((TextView) rootView.findViewById(R.id.card55));
        cards.add((TextView) rootView.findViewById(R.id.card56));
        cards.add((TextView) rootView.findViewById(R.id.card57));
        cards.add((TextView) rootView.findViewById(R.id.card58));
        cards.add((TextView) rootView.findViewById(R.id.card59));
        cards.add((TextView) rootView.findViewById(R.id.card60));
        cards.add((TextView) rootView.findViewById(R.id.card61));
        cards.add((TextView) rootView.findViewById(R.id.card62));
        cards.add((TextView) rootView.findViewById(R.id.card63));
        cards.add((TextView) rootView.findViewById(R.id.card64));
        cards.add((TextView) rootView.findViewById(R.id.card65));
        cards.add((TextView) rootView.findViewById(R.id.card66));
        cards.add((TextView) rootView.findViewById(R.id.card67));
        cards.add((TextView) rootView.findViewById(R.id.card68));
        cards.add((TextView) rootView.findViewById(R.id.card69));
        cards.add((TextView) rootView.findViewById(R.id.card70));
        cards.add((TextView) rootView.findViewById(R.id.card71));
        cards.add((TextView) rootView.findViewById(R.id.card72));
        cards.add((TextView) rootView.findViewById(R.id.card73));
        cards.add((TextView) rootView.findViewById(R.id.card74));
        cards.add((TextView) rootView.findViewById(R.id.card75));
        cards.add((TextView) rootView.findViewById(R.id.card76));
        cards.add((TextView) rootView.findViewById(R.id.card77));
        cards.add((TextView) rootView.findViewById(R.id.card78));
        cards.add((TextView) rootView.findViewById(R.id.card79));
        cards.add((TextView) rootView.findViewById(R.id.card80));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3.0f, 3.0f, 3.0f, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);


        // Every card starts black and shares one listener; clicked tells the cards apart by view
        // id.
        for (TextView tv : cards) {
            tv.setOnClickListener(clickListener);
            tv.setBackgroundResource(R.drawable.level64_black);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Creates the animator used for every zoom in this round; the 320 values go to its duration
     * and delay setters.
     */
    private void startCardAnimation(int rowCount, int columnCount, ArrayList<View> shown) {
        cardAnimator = new CardAnimator(rowCount, columnCount, shown);
        cardAnimator.setDuration(320);
        cardAnimator.setDelay(320);
    }

    /**
     * Clears per-round state, then moves currentRound forward and loads that round's target count,
     * time budget, hold time and message texts. Round state grows with the round: 6, 8, 9, 10 and
     * 10 targets, with longer hold times and time budgets each round.
     */
    private void advanceLevel() {
        // Clearing comes before the roundEnded check so a finished or released level still drops
        // its old targets.
        orderShown = false;
        inputEnabled = false;
        targetCards.clear();
        tappedIds.clear();
        targetIds.clear();
        // Callers that want another round must clear roundEnded first, as restartRound does;
        // otherwise the round number and texts stay as they were.
        if (roundEnded) {
            return;
        }
        currentRound = currentRound + 1;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 6;
            maxTime = round1Limit;
            highlightDelay = 4000;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 8;
            maxTime = round2Limit;
            highlightDelay = 7000;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 9;
            maxTime = round3Limit;
            highlightDelay = 10000;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 10;
            maxTime = round4Limit;
            highlightDelay = 13000;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.one_more_time);
            targetCount = 10;
            maxTime = round5Limit;
            highlightDelay = 15000;
        }
        // roundText is refreshed after currentRound has moved on so the message shows the new
        // round.
        roundText = getRoundText();
        lastTappedCard = null;
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        tapPending = false;
    }

    /**
     * Turns every card black; with true it also forgets the targets and taps, which only
     * nextRound's set-up path does, because the recall path still needs targetIds to judge taps.
     */
    private void resetCardBackgrounds(boolean hideIfInactive) {
        for (TextView tv : cards) {
            tv.setBackgroundResource(R.drawable.level64_black);
        }
        if (hideIfInactive) {
            targetIds.clear();
            tappedIds.clear();
        }

    }

    /**
     * Picks the failure message: a tapped card with no timeout means a wrong tap, otherwise time
     * ran out. timedOut is reset on that path so a later wrong tap is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            if (!MemoryGridFragment2.this.isAdded()) {
                return;
            }
            if (lastTappedCard != null && !timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_you_tapped_wrong_card),
                        "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            } else {
                timedOut = false;
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep), String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level6Fragment setFailedScreen");
        }
    }

    /**
     * Hands the texts prepared in advanceLevel to the host screen.
     */
    private void showRoundResult() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Restarts the countdown from initElapsed ticks, with the bar's maximum set to this round's
     * tick budget.
     */
    private void startProgressBar(int initElapsed) {
        elapsedTicks = initElapsed;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // Cancelling first keeps only one timer feeding elapsedTicks.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();

        // Each tick adds one to elapsedTicks; a timeout needs maxTime + 1 ticks. With a
        // tickInterval of 100, round 1 has 8000 / 100 = 80 ticks and times out on tick 81.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public boolean cancel() {
                super.cancel();
                timerActive = false;
                return true;
            }

            @Override
            public void run() {
                try {
                    progressBar.setProgress(++elapsedTicks);
                    // Timer ticks run off the UI thread, so ending the round is posted to the
                    // activity's UI thread.
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            timerActive = false;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Checked again on the UI thread because the player may
                                        // have finished or failed the round after the tick was
                                        // queued.
                                        if (roundEnded || !inputEnabled) {
                                            return;
                                        }
                                        timedOut = true;
                                        endRound();
                                    }
                                });
                            }
                        }
                        // Cancels only this task, through the override above, so it stops ticking
                        // whether or not the timeout was posted.
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Marks the first count cards of the shuffled list orange and records their ids, then
     * schedules the hide after the given delay. Nothing is scheduled when the fragment has no
     * activity.
     */
    private void highlightTargets(final int delayAfterShowingTargets) {
        for (int r = 0; r < targetCount; r++) {
            View c = targetCards.get(r);
            c.setBackgroundResource(R.drawable.level64_orange);
            targetIds.add(targetCards.get(r).getId());
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped if a skip tap already hid the targets or input has opened,
                            // so the zoom-out does not run again.
                            if (!inputEnabled) {
                                if (!orderShown) {
                                    cardAnimator.animate(hideTargetsListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                }

                            }
                        }
                    }, delayAfterShowingTargets);


                }
            });
        }
    }

    /**
     * Handles every card tap in three phases: after the round has ended, while targets are shown,
     * and during recall.
     */
    private void clicked(View v) {
        try {
            // After a failure the first tap, once tapPending is set, plays the failure zoom-out;
            // later taps, and all taps after the final round, do nothing.
            if (roundEnded) {
                if (tapPending) {
                    tapPending = false;
                    cardAnimator.animate(showFailedListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
                return;
            }

            if (inputEnabled) {
                lastTappedCard = v;

                // Ids are compared, not views, so a correct tap is any card whose id was recorded
                // in highlightTargets.
                if (targetIds.contains(v.getId())) {
                    tappedIds.add(v.getId());
                    v.setBackgroundResource(R.drawable.level64_orange);
                    // Sizes match only when every target has been tapped, since tappedIds holds
                    // only ids from targetIds.
                    if (targetIds.size() == tappedIds.size()) {
                        progressTimer.cancel();
                        // The round's score is the number of ticks it took, lower being better for
                        // calculateStars.
                        roundScores.put(currentRound, elapsedTicks);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        // The last round ends the level with the success path; other rounds go
                        // straight to startRound with a transition zoom-out.
                        if ((currentRound) == totalRounds) {
                            roundEnded = true;
                            cardAnimator.animate(levelEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            needsRoundTransition = true;
                            startRound();
                        }
                    }
                } else {
                    // A wrong card turns green and spins, and endRound keeps it green by skipping
                    // lastTappedCard.
                    v.setBackgroundResource(R.drawable.level64_green);
                    v.startAnimation(createRotateAnimation());
                    endRound();
                }
            } else {
                // A tap while the targets are still on show skips the rest of the wait: the
                // pending delayed hide is cancelled and the hide runs now. The non-empty check
                // makes sure the targets have been marked first.
                if (!inputEnabled && !orderShown && !targetIds.isEmpty()) {
                    UiHandler.cancelAll();
                    cardAnimator.animate(hideTargetsListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }
    }

    /**
     * Stops the timer, reveals all targets in orange, blocks input and plays the wrong-view
     * bounce; only when the bounce ends is tapPending set so the next tap leads to the failure
     * screen. It is reached from a wrong tap and from the timeout.
     */
    private void endRound() {
        try {
            if (!MemoryGridFragment2.this.isAdded()) {
                return;
            }
            // progressTimer is already set here, because input only opens together with
            // startProgressBar.
            progressTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
            for (int i = 0; i < cards.size(); i++) {
                if (targetIds.contains(cards.get(i).getId())) {
                    cards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    // Keeping the tapped card's background shows the player which wrong card they
                    // pressed.
                    if (cards.get(i) != lastTappedCard)
                        cards.get(i).setBackgroundResource(R.drawable.level64_black);
                }
            }
            // Set before the bounce so late timer posts and taps during the animation see the
            // round as over.
            roundEnded = true;
            inputEnabled = false;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!MemoryGridFragment2.this.isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            tapPending = false;
                            return;
                        }
                        tapPending = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            // Even if the feedback fails, a tap can still move the player on to the failure
            // screen.
            tapPending = true;
            Logger.logException(e, "Exception ViewTapToContinue Level70Fragment");
        }
    }

    /**
     * This level cannot be paused, so a blocked pause is reported as a failure for the current
     * round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "",
                getRoundText());
    }

    /**
     * Compares the ticks spent in rounds 1 to 3 with the sum of their limits; rounds 4 and 5 are
     * stored but not counted. With a tickInterval of 100 the base is 80 + 100 + 140 = 320, so
     * below 144 ticks gives 5 stars, below 176 gives 4, below 208 gives 3, below 240 gives 2, and
     * anything else 1.
     */
    @Override
    public void calculateStars() {
        int baseTime = round1Limit + round2Limit + round3Limit;
        int playerTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        double percent1 = 0.45;
        double percent2 = 0.55;
        double percent3 = 0.65;
        double percent4 = 0.75;
        if (playerTime < (baseTime * percent1)) {
            starCount = 5;
        } else if (playerTime < (baseTime * percent2)) {
            starCount = 4;
        } else if (playerTime < (baseTime * percent3)) {
            starCount = 3;
        } else if (playerTime < (baseTime * percent4)) {
            starCount = 2;
        }
    }

    /**
     * Picks the closing line from starCount, so calculateStars must run first.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        }
        if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        }
        return getBeFasterMessage();
    }

    /**
     * Replays the same round when tryAgain is set, otherwise starts from round 1; advanceLevel
     * adds one, so the decrement or the zero is made up by that step.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Must be cleared before startRound, since advanceLevel returns early while roundEnded
            // is set.
            roundEnded = false;
            orderShown = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    /**
     * Loads the next round's settings and shows its message, after a zoom-out of the current cards
     * when a round was just completed.
     */
    @Override
    public void startRound() {
        advanceLevel();
        // The zoom-out uses the animator built for the round just finished, as the new one is only
        // built in nextRound.
        if (needsRoundTransition) {
            cardAnimator.animate(
                    roundResultListener,
                    CardAnimator.ZoomMode.OUT,
                    CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            needsRoundTransition = false;
        } else {
            showRoundResult();
        }

    }

    /**
     * Called twice per round: first to lay out the cards and reveal the targets, then, from the
     * hide listener, to bring the grid back with targets unmarked for recall.
     */
    @Override
    public void nextRound() {
        Logger.logTrace("nextRound: wasShowedTheOrder: " + orderShown);
        // Backgrounds are reset without clearing targetIds, because taps are checked against those
        // ids.
        if (orderShown) {
            resetCardBackgrounds(false); // remove the highlight
            cardAnimator.animate(
                    firstRoundListener,
                    CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            // The set-up path rebuilds the grid and forgets the last round's targets before the
            // reveal zoom-in; highlightTargets runs from its listener.
            hiddenCardIds.clear();
            setupRoundCards();

            resetCardBackgrounds(true);

            inputEnabled = false;
            cardAnimator.animate(
                    showTargetsListener,
                    CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }
    }

    /**
     * Records a round as passed with 0.44 of its limit, just under the 0.45 cut-off for five
     * stars. Example: with a round 1 limit of 80 ticks, (int) (80 * 0.44) = 35 is stored.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            orderShown = false;
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Limit * 0.44));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) ((round2Limit) * 0.44));
                } else {
                    roundScores.put(3, (int) ((round3Limit) * 0.44));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops views, callback and collections and stops the timer when the level is torn down.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Set so timer posts, advanceLevel and taps treat the level as finished after release.
        roundEnded = true;
        cards = null;
        random = null;
        targetCards = null;
        targetIds = null;
        wrongView = null;
        lastTappedCard = null;
        try {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in Release Level70Fragment while canceling timer");
        }
        progressTimer = null;
    }

    /**
     * Stops the timer and all UiHandler posts, including a pending target hide, when the level
     * stops.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        UiHandler.cancelAll();
    }

    /**
     * The layout is inflated and views set up only the first time; later calls reuse rootView and
     * only apply the arguments again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 272;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level159, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

}
