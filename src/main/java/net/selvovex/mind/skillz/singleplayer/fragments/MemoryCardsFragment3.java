/*
 * Runs a five-round colour-memory level. Each round shows 24 of the 72 card views, paints a set
 * number of them in the round's target colour and others in distractor colours, turns them all
 * black, and then the player must tap every target card before a tick-based timer runs out.
 * Control moves through animation listeners: startRound sets the round up and hands its texts to
 * the host. nextRound with orderShown false deals and paints the cards, a delayed post or an early
 * tap runs showOrderAnim to hide them, and nextRound with orderShown true reveals the black cards
 * and starts the timer. The shared flags orderShown, canTap and roundEnded decide what a tap does.
 * A wrong tap or a timeout ends the round through showTapToContinue, and finishing round five
 * leads to a star rating built from the times of rounds one to three only.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MemoryCardsFragment3 extends BaseLevelFragment {

    //how long the colours stay visible before the cards are turned
    protected int roundTimeMs;

    //Views
    private View backgroundLayout;
    /**
     * All 72 cards in layout order card1 to card72. prepareRound's hidden set works on indexes
     * into this list, while correctIds and tappedIds hold view ids.
     */
    private ArrayList<TextView> cardViews;
    /**
     * The card tapped most recently in this round, or null if none has been tapped since
     * configureRound. showFailedScreen treats null as a timeout, and showTapToContinue leaves this
     * card's background untouched so a wrong card stays green.
     */
    private View lastTappedView;
    private TextView tapToContinueTextView;

    //cards
    private int cardColorRes;
    /**
     * The 24 visible cards in shuffled order, whose first roundCardCount entries become the
     * targets. configureRound clears it and prepareRound fills it.
     */
    private List<TextView> shownCards;
    /**
     * Three row containers, hidden by prepareRound on every deal.
     */
    private View row1;
    private View row2;
    private View row3;

    //interaction
    private boolean tapPromptShown = false;
    /**
     * True only from the end of the reveal animation until the round ends. Taps outside that
     * window either skip the rest of the memorise phase or are ignored.
     */
    private boolean canTap;
    /**
     * Created by startTransition from prepareRound, so the zoom animations started elsewhere
     * depend on at least one deal having run.
     */
    private CardAnimator transitionHelper;
    /**
     * False while cards are dealt and shown in colour, and true once they have been turned.
     * nextRound branches on it, and showOrderAnim uses it so the hide runs once per round.
     */
    private boolean orderShown = false;
    /**
     * View ids of this round's target cards, filled by highlightCards.
     */
    private HashSet<Integer> correctIds;
    /**
     * Ids of the target cards found so far. The round is won when its size equals that of
     * correctIds, and being a set, a repeated tap on a found card is not counted twice.
     */
    private HashSet<Integer> tappedIds;

    /**
     * Zooms the coloured cards out. The guard matters because both the delayed post from
     * highlightCards and an early tap in clicked can call it. showOrderListener then calls
     * nextRound.
     */
    private void showOrderAnim() {
        if (orderShown) {
            return;
        }
        orderShown = true;
        transitionHelper.animate(showOrderListener, CardAnimator.ZoomMode.OUT,
                CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
    }

    /**
     * Per-round time limits in timer ticks, rounded down by integer division. If tickInterval were
     * 100 ms, rounds one to five would allow 80, 100, 140, 170 and 200 ticks. They become maxTime
     * and are also the base for the star thresholds and passRoundWithMaximum.
     */
    private final int firstRoundLimit = 8000 / tickInterval;
    private final int secondRoundLimit = 10000 / tickInterval;
    private final int thirdRoundLimit = 14000 / tickInterval;
    private final int fourthRoundLimit = 17000 / tickInterval;
    private final int fifthRoundLimit = 20000 / tickInterval;

    private boolean progressRunning;
    /**
     * Set by the timer when the limit passes while tapping is open, then read and reset by
     * showFailedScreen.
     */
    private boolean timedOut;

    /**
     * List indexes of the cards hidden in the current deal.
     */
    private HashSet<Integer> memorizedIds = new HashSet<>();
    /**
     * Deals a new layout: it hides every card outside the 24-card block, collects the rest into
     * shownCards in shuffled order, and rebuilds the card animator over them in grid order.
     */
    private void prepareRound() {

        final ArrayList<View> viewsListForUI = new ArrayList<>();

        // the first 24 cards and columns 4-7 of every row stay hidden
        memorizedIds.clear();
        // Indexes 0 to 23 are the first three rows of eight cards.
        for (int i = 0; i < 24; i++) {
            memorizedIds.add(i);
        }

        // These four start at columns 4 to 7 of the first row and step one full row of 8 per pass,
        // nine times, covering 4-7, 12-15 and so on up to 68-71. Together with the first loop this
        // hides 48 cards and leaves columns 0 to 3 of rows 3 to 8 (24-27, 32-35 … 64-67), which is
        // 24 cards.
        int firstIndex = 4;
        int secondIndex = 5;
        int thirdIndex = 6;
        int fourthIndex = 7;
        for (int i = 0; i < 9; i++) {
            memorizedIds.add(firstIndex);
            memorizedIds.add(secondIndex);
            memorizedIds.add(thirdIndex);
            memorizedIds.add(fourthIndex);
            firstIndex = firstIndex + 8;
            secondIndex = secondIndex + 8;
            thirdIndex = thirdIndex + 8;
            fourthIndex = fourthIndex + 8;
        }

        //hide rows
        row1.setVisibility(View.GONE);
        row2.setVisibility(View.GONE);
        row3.setVisibility(View.GONE);

        // clearAnimation drops any animation left from the previous round. Visible cards go both
        // into shownCards and into the separate list given to the animator.
        for (int i = 0; i < cardViews.size(); i++) {
            final TextView view = cardViews.get(i);
            view.clearAnimation();

            if (memorizedIds.contains(i)) {
                view.setVisibility(View.GONE);
            }
            else {
                shownCards.add(view);
                view.setVisibility(View.VISIBLE);
                viewsListForUI.add(view);
            }
        }

        // Forces a relayout and redraw after all the visibility changes, so the new grid is in
        // place before the zoom animation starts.
        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();

        // Only shownCards is shuffled, so targets land at random places while viewsListForUI keeps
        // grid order for the animation.
        Collections.shuffle(shownCards);

        // 6 × 4 matches the 24 visible cards handed to the animator.
        startTransition(6,4,viewsListForUI);
    }

    /**
     * Runs once from onCreateView. It builds the animation listeners, the state sets, the ordered
     * card list, a shared click handler and the progress bar reference.
     */
    private void initViews()
    {
        row1 = rootView.findViewById(R.id.row_1);
        row2 = rootView.findViewById(R.id.row_2);
        row3 = rootView.findViewById(R.id.row_3);

        // Ends every round's reveal animation, not just the first: it opens tapping and starts the
        // timer from zero ticks.
        firstRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    canTap = true;
                    startProgressBar(0);
                } catch (Throwable throwable) {
                    Logger.logException(throwable, "onAnimationEnd animAfterRound1");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Runs after the zoom-out that follows a won, non-final round, and hands the next round's
        // texts to the host.
        resultListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showResultScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Runs after the final round's zoom-out: stars are computed before the success screen is
        // shown, since that screen takes the message and count derived from them.
        finishListener = new Animation.AnimationListener() {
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

        // Runs after the zoom-out started by the tap that follows a failure.
        retryListener = new Animation.AnimationListener() {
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

        // Runs after the coloured cards zoom out. Setting orderShown before nextRound makes it
        // take its reveal branch, and nothing happens if the level was stopped meanwhile.
        showOrderListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + MemoryCardsFragment3.this.isStopped);

                if (!isStopped) {
                    orderShown = true;
                    nextRound();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Runs when freshly dealt cards finish zooming in: it paints the colours and schedules the
        // hide after roundTimeMs.
        roundStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isStopped) {
                    highlightCards(roundTimeMs);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Keys are round numbers and values are the elapsed ticks when the round was won.
        roundScores = new SparseArray<>(3);
        shownCards = new ArrayList<>();
        random = new Random();
        correctIds = new HashSet<>();
        tappedIds = new HashSet<>();

        backgroundLayout = rootView.findViewById(R.id.background_layout);
        cardViews = new ArrayList<>(30);

        // The order of these calls fixes the indexes that prepareRound hides, so reordering them
        // changes which cards are dealt.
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
        cardViews.add((TextView) rootView.findViewById(R.id.card25));
        cardViews.add((TextView) rootView.findViewById(R.id.card26));
        cardViews.add((TextView) rootView.findViewById(R.id.card27));

        cardViews.add((TextView) rootView.findViewById(R.id.card28));
        cardViews.add((TextView) rootView.findViewById(R.id.card29));
        cardViews.add((TextView) rootView.findViewById(R.id.card30));
        cardViews.add((TextView) rootView.findViewById(R.id.card31));
        cardViews.add((TextView) rootView.findViewById(R.id.card32));
        cardViews.add((TextView) rootView.findViewById(R.id.card33));
        cardViews.add((TextView) rootView.findViewById(R.id.card34));
        cardViews.add((TextView) rootView.findViewById(R.id.card35));
        cardViews.add((TextView) rootView.findViewById(R.id.card36));

        cardViews.add((TextView) rootView.findViewById(R.id.card37));
        cardViews.add((TextView) rootView.findViewById(R.id.card38));
        cardViews.add((TextView) rootView.findViewById(R.id.card39));
        cardViews.add((TextView) rootView.findViewById(R.id.card40));
        cardViews.add((TextView) rootView.findViewById(R.id.card41));
        cardViews.add((TextView) rootView.findViewById(R.id.card42));
        cardViews.add((TextView) rootView.findViewById(R.id.card43));
        cardViews.add((TextView) rootView.findViewById(R.id.card44));
        cardViews.add((TextView) rootView.findViewById(R.id.card45));

        cardViews.add((TextView) rootView.findViewById(R.id.card46));
        cardViews.add((TextView) rootView.findViewById(R.id.card47));
        cardViews.add((TextView) rootView.findViewById(R.id.card48));
        cardViews.add((TextView) rootView.findViewById(R.id.card49));
        cardViews.add((TextView) rootView.findViewById(R.id.card50));
        cardViews.add((TextView) rootView.findViewById(R.id.card51));
        cardViews.add((TextView) rootView.findViewById(R.id.card52));
        cardViews.add((TextView) rootView.findViewById(R.id.card53));
        cardViews.add((TextView) rootView.findViewById(R.id.card54));

        cardViews.add((TextView) rootView.findViewById(R.id.card55));
        cardViews.add((TextView) rootView.findViewById(R.id.card56));
        cardViews.add((TextView) rootView.findViewById(R.id.card57));
        cardViews.add((TextView) rootView.findViewById(R.id.card58));
        cardViews.add((TextView) rootView.findViewById(R.id.card59));
        cardViews.add((TextView) rootView.findViewById(R.id.card60));
        cardViews.add((TextView) rootView.findViewById(R.id.card61));
        cardViews.add((TextView) rootView.findViewById(R.id.card62));
        cardViews.add((TextView) rootView.findViewById(R.id.card63));

        cardViews.add((TextView) rootView.findViewById(R.id.card64));
        cardViews.add((TextView) rootView.findViewById(R.id.card65));
        cardViews.add((TextView) rootView.findViewById(R.id.card66));
        cardViews.add((TextView) rootView.findViewById(R.id.card67));
        cardViews.add((TextView) rootView.findViewById(R.id.card68));
        cardViews.add((TextView) rootView.findViewById(R.id.card69));
        cardViews.add((TextView) rootView.findViewById(R.id.card70));
        cardViews.add((TextView) rootView.findViewById(R.id.card71));
        cardViews.add((TextView) rootView.findViewById(R.id.card72));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // A single listener serves every card. clicked decides from the round state what a tap
        // means.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked(view);
            }
        };

        for (TextView view : cardViews) {
            view.setOnClickListener(clickListener);
            // Black is the face-down look. Every colour change later is a background swap on these
            // same views.
            view.setBackgroundResource(R.drawable.level64_black);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Replaces the animator with one over the given views, using a 320 ms duration and 320 ms
     * delay.
     */
    private void startTransition(int columns, int rows, ArrayList<View> views) {

        transitionHelper = new CardAnimator(columns, rows, views);
        transitionHelper.setDuration(320);
        transitionHelper.setDelay(320);
    }

    private int roundCardCount;
    /**
     * Resets the per-round tap state, then advances currentRound and loads that round's target
     * count, time limit, display time, colour and texts.
     */
    private void configureRound() {
        orderShown = false;
        canTap = false;
        shownCards.clear();
        tappedIds.clear();
        correctIds.clear();

        // Only the clears happen while roundEnded is set, so restartRound clears it first for the
        // counter to move on.
        if (roundEnded)
            return;

        currentRound++;

        // Round table: 1 shows 7 blue targets for 4 s, 2 shows 8 brown for 7 s, 3 shows 9 grey for
        // 10 s, 4 shows 10 blue for 13 s, and any later round shows 11 orange for 15 s.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundCardCount = 7;
            maxTime = firstRoundLimit;
            roundTimeMs = 4000;
            cardColorRes = R.drawable.level64_blue;
        }
        else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_brown);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundCardCount = 8;
            maxTime = secondRoundLimit;
            roundTimeMs = 7000;
            cardColorRes = R.drawable.level64_brown;
        }
        else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_grey);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundCardCount = 9;
            maxTime = thirdRoundLimit;
            roundTimeMs = 10000;
            cardColorRes = R.drawable.level64_grey;
        }
        else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundCardCount = 10;
            maxTime = fourthRoundLimit;
            roundTimeMs = 13000;
            cardColorRes = R.drawable.level64_blue;
        }
        else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_orange);
            tapToContinueText = getString(R.string.one_more_time);
            roundCardCount = 11;
            maxTime = fifthRoundLimit;
            roundTimeMs = 15000;
            cardColorRes = R.drawable.level64_orange;
        }

        // Built after currentRound has been advanced, so it names the new round.
        roundText = getRoundText();
        lastTappedView = null;
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);

        tapPromptShown = false;
    }

    /**
     * Turns all 72 cards black. With fullReset it also forgets the targets and taps; the reveal
     * step passes false because correctIds must survive into the tapping phase.
     */
    private void resetCardBackgrounds(boolean fullReset) {
        for (final TextView view : cardViews) {
            view.setBackgroundResource(R.drawable.level64_black);
        }

        if (fullReset) {
            correctIds.clear();
            tappedIds.clear();
        }
    }

    /**
     * Picks the failure message from how the round ended, and does nothing if the fragment is
     * detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            // No tap at all or an expired timer both count as running out of time. timedOut is
            // reset so it cannot carry into a later wrong-tap failure.
            if (lastTappedView == null || timedOut) {
                timedOut = false;
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep), String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }
            else {
               callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_you_tapped_wrong_card), "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }

        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level6Fragment setFailedScreen");
        }
    }

    private void showResultScreen() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private Timer roundTimer;
    /**
     * Starts a fixed-rate timer that advances elapsedTicks from alreadyPassed by one per tick and
     * mirrors it on the progress bar, which has maxTime as its maximum. Any earlier timer is
     * cancelled first, so one countdown runs at a time.
     */
    private void startProgressBar(int alreadyPassed) {

        elapsedTicks = alreadyPassed;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {

            // Cancelling the task also clears progressRunning, and the override returns true
            // whatever the base call reports.
            @Override
            public boolean cancel() {
                super.cancel();
                progressRunning = false;
                return true;
            }

            @Override
            public void run() {
                try {
                    // Runs on the timer's thread. The limit is passed one tick after maxTime: with
                    // maxTime 80 that is the 81st tick.
                    progressBar.setProgress(++elapsedTicks);

                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            progressRunning = false;
                            if (getActivity() != null) {
                                // UI changes go to the main thread, and roundEnded and canTap are
                                // checked again there because a win or wrong tap may land between
                                // the tick and this runnable.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (roundEnded || !canTap) {
                                            return;
                                        }
                                        timedOut = true;
                                        showTapToContinue();
                                    }
                                });
                            }
                        }
                        // This cancels the TimerTask itself, so ticking stops after the limit
                        // whether or not the timeout was shown.
                        cancel();
                    }
                } catch (Throwable throwable) {
                    Logger.logException(throwable, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Paints the first roundCardCount shuffled cards in the target colour and records their ids,
     * adds distractors, then posts showOrderAnim after delay ms.
     */
    private void highlightCards(final int delay) {

        int greys = 0;
        int blues = 0;
        int browns = 0;

        for (int i = 0; i < roundCardCount; i++) {
            shownCards.get(i).setBackgroundResource(cardColorRes);
            correctIds.add(shownCards.get(i).getId());
        }
        // Distractors per colour. Round 1: (24 − 7) / 4 = 4, and the loop covers indexes 10 to 23,
        // so 12 cards get colours and 2 stay black. The three cards straight after the targets (7
        // to 9) also stay black.
        int shuffleSize = (shownCards.size() - roundCardCount) / 4;

        // paint some of the remaining cards in the other colours as distractors
        for (int i = roundCardCount + 3; i < shownCards.size(); i++) {

            // Colours fill in the order grey, blue, brown, each up to shuffleSize. When a colour
            // equals the target colour it is swapped for orange, so no distractor shares the
            // target's colour.
            if (greys < shuffleSize) {
                greys++;
                if (cardColorRes == R.drawable.level64_grey) {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                }
                else {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_grey);
                }
            }
            else if (blues < shuffleSize) {
                blues++;
                if (cardColorRes == R.drawable.level64_blue) {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                }
                else {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_blue);
                }
            }
            else if (browns < shuffleSize) {
                browns++;
                if (cardColorRes == R.drawable.level64_brown) {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                }
                else {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_brown);
                }
            }
        }

        // The hide goes through UiHandler, so UiHandler.cancelAll in clicked and onLevelStop can
        // drop it before it fires.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showOrderAnim();
                    }
                }, delay);
            }
        });
    }

    /**
     * Handles a card tap in one of three states: ended round, tapping open, or memorise phase.
     */
    private void clicked(View view) {
        try {
            if (roundEnded) {
                // After a round has ended, only a tap made once the prompt is up counts. Clearing
                // the flag makes the retry animation start once.
                if (tapPromptShown) {
                    tapPromptShown = false;
                    transitionHelper.animate(retryListener, CardAnimator.ZoomMode.OUT,
                            CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                if (canTap) {
                    lastTappedView = view;

                    if (correctIds.contains(view.getId())) {
                        tappedIds.add(view.getId());
                        view.setBackgroundResource(cardColorRes);
                        // All targets found: the tick count at this moment becomes the round
                        // score, so fewer ticks is better.
                        if (correctIds.size() == tappedIds.size()) {
                            roundTimer.cancel();//cancel countdown
                            roundScores.put(currentRound, elapsedTicks);
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.INVISIBLE);

                            // The last round ends the level. Otherwise needsFinishAnim makes
                            // startRound zoom the cards out before showing the next round's texts.
                            if (currentRound == totalRounds) {
                                roundEnded = true;
                                transitionHelper.animate(finishListener, CardAnimator.ZoomMode.OUT,
                                        CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                            }
                            else {
                                needsFinishAnim = true;
                                startRound();
                            }
                        }
                    }
                    else {
                        // The wrong card turns green and rotates. It stays green because
                        // showTapToContinue skips lastTappedView when blackening cards.
                        view.setBackgroundResource(R.drawable.level64_green);

                        //incorrect
                        view.startAnimation(createRotateAnimation());
                        showTapToContinue();
                    }
                } else if (!orderShown && !correctIds.isEmpty()) {
                    UiHandler.cancelAll();
                    showOrderAnim();
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "clicked Level6Fragment ");
        }
    }

    /**
     * Ends the round as a failure: it stops the timer, shows the right answer, locks tapping and
     * bounces in the wrong marker, after which the next tap leads to the failure screen.
     */
    private void showTapToContinue() {
        try {
            if (!isAdded()) {
                return;
            }
            roundTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            // Targets are shown in their colour and the rest turn black, except the last tapped
            // card.
            for (int i = 0; i < cardViews.size(); i++) {
                if (correctIds.contains(cardViews.get(i).getId())) {
                    cardViews.get(i).setBackgroundResource(cardColorRes);
                }
                else if (cardViews.get(i) != lastTappedView) {
                    cardViews.get(i).setBackgroundResource(R.drawable.level64_black);
                }
            }

            roundEnded = true;
            canTap = false;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // The prompt flag is set only while attached to an activity, and it is
                        // what lets the next tap start the retry animation.
                        postTapToContinue(0L);

                        if (getActivity() == null) {
                            tapPromptShown = false;
                        } else {
                            tapPromptShown = true;
                        }
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable throwable) {
            // If anything throws, the prompt is still marked shown so the player can tap on.
            tapPromptShown = true;
            Logger.logException(throwable, "Exception ViewTapToContinue Level70Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int maxPossibleScoreTotal = firstRoundLimit + secondRoundLimit + thirdRoundLimit;

        int scoreTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (scoreTotal < 0.45 * maxPossibleScoreTotal) {
            starCount = 5;
        } else if (scoreTotal < 0.55 * maxPossibleScoreTotal) {
            starCount = 4;
        } else if (scoreTotal < 0.65 * maxPossibleScoreTotal) {
            starCount = 3;
        } else if (scoreTotal < 0.75 * maxPossibleScoreTotal) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        switch (starCount) {
            case 5:
                return getString(R.string.you_have_a_great_memory);
            case 4:
                return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
            default:
                return getBeFasterMessage();
        }
    }

    /**
     * Set only when a non-final round is won, and consumed by the next startRound.
     */
    private boolean needsFinishAnim = false;
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            }
            else {
                currentRound = 0;
            }
            roundEnded = false;
            orderShown = false;

            startRound();

        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        configureRound();
        if (needsFinishAnim) {
            transitionHelper.animate(resultListener, CardAnimator.ZoomMode.OUT,
                    CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            needsFinishAnim = false;
        }
        else {
            showResultScreen();
        }
    }

    private Animation.AnimationListener firstRoundListener;

    @Override
    public void nextRound() {

        Logger.logTrace("nextRound: wasShowedTheOrder: " + orderShown);
        if (orderShown) {
            resetCardBackgrounds(false);
            transitionHelper.animate(firstRoundListener, CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }
        else {
            // prepareRound runs before the full reset, so the new animator exists and
            // highlightCards later starts from black cards and empty target sets.
            memorizedIds.clear();
            prepareRound();
            resetCardBackgrounds(true);
            canTap = false;
            transitionHelper.animate(roundStartListener, CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }


    }

    private Animation.AnimationListener retryListener;
    private Animation.AnimationListener roundStartListener;
    private Animation.AnimationListener showOrderListener;
    private Animation.AnimationListener finishListener;
    private Animation.AnimationListener resultListener;

    @Override
    public void passRoundWithMaximum() {
        try {
            orderShown = false;
            //Always give the maximum score to the current round
            if (this.roundScores != null) {
                int round = this.currentRound;
                if (round == 1) {
                    this.roundScores.put(1, (int) (firstRoundLimit * 0.44));
                } else if (round == 2) {
                    this.roundScores.put(2, (int) (secondRoundLimit * 0.44));
                } else if (round == 3) {
                    this.roundScores.put(3, (int) (thirdRoundLimit * 0.44));
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cardViews = null;
        random = null;
        shownCards = null;
        correctIds = null;
        wrongView = null;
        lastTappedView = null;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in Release Level70Fragment while canceling timer");
        }
        roundTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        UiHandler.cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 337;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level120, container, false);
            initViews();
        }

        handleExtra(getArguments());

        return rootView;
    }
}
