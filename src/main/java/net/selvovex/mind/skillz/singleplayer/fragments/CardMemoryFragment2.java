/*
 * Runs a five-round colour memory level on a grid of 72 card views. Each round shows part of the
 * grid and paints some shuffled cards in a target colour among cards of other colours. It then
 * turns every card black and times the player while they tap each target from memory. A round
 * passes through startRound and configureRound and the round message. nextRound is then entered
 * with orderShown false to lay out and highlight, showOrder follows, and nextRound runs again with
 * orderShown true to enable input and start the timer. The round ends in clicked or on timeout,
 * and the animation listeners built in initViews chain these steps. The flags orderShown,
 * inputEnabled, roundEnded and continueReady decide what a tap means at each point.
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

public class CardMemoryFragment2 extends BaseLevelFragment {

    /**
     * These are tick counts, not milliseconds: with a tickInterval of 100, stageOneTicks is 80 ticks.
     * They are final and computed once when the fragment is constructed, so a later change to
     * tickInterval does not affect them.
     */
    private final int stageOneTicks = 8000 / tickInterval;
    private final int stageTwoTicks = 10000 / tickInterval;
    private final int stageThreeTicks = 14000 / tickInterval;
    private final int stageFourTicks = 17000 / tickInterval;
    private final int stageFiveTicks = 20000 / tickInterval;
    /**
     * Row containers switched per round. How many are left GONE matches how many leading rows of
     * eight card ids setupRowsForRound hides: three in rounds 1 and 2, two in round 3, one in
     * round 4, none after that.
     */
    private View row1;
    private View row2;
    private View row3;
    private View backgroundLayout;
    /**
     * A new animator is built in every setupRowsForRound call from that round's grid shape and
     * visible cards, so later animate calls act on the current layout.
     */
    private CardAnimator cardAnimator;
    private TextView tapToContinueTextView;
    /**
     * Set only once the bounce animation in revealMistakes ends; until then, taps after a lost
     * round are ignored, so the failure screen cannot open early.
     */
    private boolean continueReady = false;
    /**
     * Passed to UiHandler.postDelayed as the wait before the highlighted colours are hidden;
     * configureRound sets it from 4000 in round 1 up to 15000 in round 5.
     */
    protected int highlightDelay;
    /**
     * All 72 card views in id order. An index in this list is the number kept in hiddenCardIds,
     * and the arithmetic in setupRowsForRound treats the list as nine rows of eight.
     */
    private ArrayList<TextView> cardViews;
    /**
     * The cards shown this round, shuffled; its first targetCount entries become the targets. It
     * is cleared in configureRound, not in setupRowsForRound, so configureRound must run first or
     * cards would be added twice.
     */
    private List<TextView> visibleCards;
    /**
     * Holds view ids from getId, not list indices. It stays empty until highlightRound fills it,
     * which lets clicked tell the highlight phase apart from the opening zoom animation.
     */
    private HashSet<Integer> targetCardIds;
    /**
     * View ids of correct taps. Because it is a set, tapping the same target twice counts once,
     * and the round is won only when its size reaches that of targetCardIds.
     */
    private HashSet<Integer> tappedCardIds;
    /**
     * The most recent tapped card during input. revealMistakes leaves it green, and
     * showFailedScreen uses null here to pick the time-up message.
     */
    private View lastTappedView;
    private int targetDrawable;
    private int targetCount;
    /**
     * Set by a winning tap just before startRound, so that startRound zooms the cards out before
     * showing the next round's message; startRound clears it again.
     */
    private boolean advanceRound = false;
    /**
     * False while the colours are on show, true once they have been hidden. nextRound branches on
     * it, and showOrder uses it so the hiding runs once even if a tap and the delayed post both
     * trigger it.
     */
    private boolean orderShown = false;
    /**
     * True only between the end of the zoom-in after hiding the colours and the end of the round;
     * taps count as answers only while it holds.
     */
    private boolean inputEnabled;
    private boolean timerRunning;
    private Timer progressTimer;
    private Animation.AnimationListener roundWonListener, nextRoundListener, inputStartListener, wrongAnimationListener, orderShownListener, highlightAnimationListener;
    /**
     * Set by the timer before revealMistakes, so showFailedScreen shows the time-up text even when
     * a card was tapped; showFailedScreen resets it.
     */
    private boolean timedOut = false;

    /**
     * List indices of cards to hide, filled per round by setupRowsForRound; a set, so overlapping
     * adds from the row and column loops are harmless.
     */
    private HashSet<Integer> hiddenCardIds = new HashSet();

    /**
     * Starts the zoom-out that hides the colours; orderShownListener then calls nextRound to start
     * the input phase.
     */
    private void showOrder() {
        if (this.orderShown) {
            return;
        }
        this.orderShown = true;
        cardAnimator.animate(orderShownListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
    }


    /**
     * Picks which of the 72 cards show this round by hiding leading rows of eight and trailing
     * columns. It then queues the shown cards in visibleCards and builds the animator for that
     * grid. In round 1, ids 0 to 23 hide three rows. The loop hides ids 4 to 7 of each row,
     * leaving columns 0 to 3 in rows 3 to 8, which is 24 cards.
     */
    private void setupRowsForRound() {

        ArrayList<View> animatedCards = new ArrayList();

        hiddenCardIds.clear();

        int firstHiddenId = 0;
        int secondHiddenId = 0;
        int rowCount;
        int columnCount;

        if (currentRound  == 1) {

            // 6 rows of 4 cards
            for (int i=0; i<24; i++) {
                hiddenCardIds.add(i);
            }

            firstHiddenId = 4;
            secondHiddenId = 6;
            // Nine passes, one per row of eight: in round 1 firstHiddenId runs 4, 12, … 68 and
            // secondHiddenId 6, 14, … 70, so the loop hides the last four ids of every row.
            for (int i=0; i<9; i++) {
                hiddenCardIds.add(firstHiddenId);
                hiddenCardIds.add(firstHiddenId+1);
                hiddenCardIds.add(secondHiddenId);
                hiddenCardIds.add(secondHiddenId+1);
                firstHiddenId += 8;
                secondHiddenId += 8;
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);

            rowCount = 6;
            columnCount = 4;

        } else if (currentRound  == 2) {

            // 6 rows of 5 cards
            for (int i=0; i<24; i++) {
                hiddenCardIds.add(i);
            }

            firstHiddenId = 5;
            secondHiddenId = 6;
            // Hides ids 5, 6 and 7 of each row, leaving columns 0 to 4 over rows 3 to 8: 30 cards.
            for (int i=0; i<9; i++) {
                hiddenCardIds.add(firstHiddenId);
                hiddenCardIds.add(secondHiddenId);
                hiddenCardIds.add(secondHiddenId+1);
                firstHiddenId += 8;
                secondHiddenId += 8;
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);

            rowCount = 6;
            columnCount = 5;

        } else if (currentRound  == 3) {

            // 7 rows of 6 cards

            for (int i=0; i<16; i++) {
                hiddenCardIds.add(i);
            }

            firstHiddenId = 6;
            secondHiddenId = 7;
            // Hides ids 6 and 7 of each row after the first two rows are gone, leaving seven rows
            // of six: 42 cards.
            for (int i=0; i<9; i++) {
                hiddenCardIds.add(firstHiddenId);
                hiddenCardIds.add(secondHiddenId);
                firstHiddenId += 8;
                secondHiddenId += 8;
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.VISIBLE);

            rowCount = 7;
            columnCount = 6;

        } else if (currentRound  == 4) {

            // 8 rows of 7 cards

            for (int i=0; i<8; i++) {
                hiddenCardIds.add(i);
            }

            firstHiddenId = 6;
            // Only the id at position 6 of each row is hidden, so the seven columns left are
            // positions 0 to 5 and 7, over rows 1 to 8: 56 cards.
            for (int i=0; i<9; i++) {
                hiddenCardIds.add(firstHiddenId);
                firstHiddenId += 8;
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);

            rowCount = 8;
            columnCount = 7;

        } else {

            // No ids are hidden here, so all 72 cards show in nine rows of eight.
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);

            rowCount = 9;
            columnCount = 8;
        }


        // animatedCards keeps grid order for the animator, while visibleCards gets the same cards
        // to be shuffled; each card's earlier animation is cleared so it cannot clash with the new
        // round.
        for (int j=0; j<cardViews.size(); j++) {
            TextView card = cardViews.get(j);
            card.clearAnimation();
            if (hiddenCardIds.contains(j)) {
                card.setVisibility(View.GONE);
            } else {
                visibleCards.add(card);
                card.setVisibility(View.VISIBLE);
                animatedCards.add(card);
            }
        }

        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();


        // Shuffling puts random cards first, and highlightRound makes the first targetCount of
        // them the targets.
        Collections.shuffle(visibleCards);


        // Rows and columns go to the animator in the parameters it names row1Count and row2Count.
        startCardAnimation(rowCount, columnCount, animatedCards);
    }

    private void initViews() {

        row1 = rootView.findViewById(R.id.row_1);
        row2 = rootView.findViewById(R.id.row_2);
        row3 = rootView.findViewById(R.id.row_3);


        // Runs after the zoom-in that follows hiding the colours. It is the only place that turns
        // input on and starts the timer from zero, and it does nothing if the level was stopped
        // meanwhile.
        inputStartListener = new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                try {
                    if (isStopped)
                        return;
                    inputEnabled = true;
                    startProgressBar(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };

        // Used by startRound after a won round: the cards zoom out first, then the next round's
        // message appears.
        nextRoundListener = new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                showResultScreen();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };


        // Runs after the final round's zoom-out, so stars are counted only once every round score
        // is stored.
        roundWonListener = new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };



        // Shared by wrong taps and timeouts: clicked starts this zoom-out when the player taps to
        // continue, and showFailedScreen then chooses the message.
        wrongAnimationListener = new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };


        // Ends the colour display. It sets orderShown before calling nextRound so that nextRound
        // takes its input branch rather than laying out a new grid.
        orderShownListener = new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + isStopped);

                if (!isStopped) {
                    orderShown = true;
                    nextRound();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };



        // Once the new grid has zoomed in, highlightRound paints colours and schedules their
        // hiding after highlightDelay, unless the level was stopped.
        highlightAnimationListener = new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                if (!isStopped)
                    highlightRound(highlightDelay);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };

        roundScores = new SparseArray<>(3);
        visibleCards = new ArrayList();

        random = new Random();
        targetCardIds = new HashSet();
        tappedCardIds = new HashSet();

        backgroundLayout = rootView.findViewById(R.id.background_layout);

        cardViews = new ArrayList(30);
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

        // One listener for all cards; clicked reads the tapped view's id to judge it.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                clicked(v);
            }
        };

        for (TextView card : cardViews) {
            card.setOnClickListener(clickListener);
            // Every card starts black; only highlightRound and correct taps colour them.
            card.setBackgroundResource(R.drawable.level64_black);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    private void startCardAnimation(int row1Count, int row2Count, ArrayList<View> orderedCards) {

        cardAnimator = new CardAnimator(row1Count, row2Count, orderedCards);

        // The same duration and delay are applied on every round's new animator.
        cardAnimator.setDuration(320);
        cardAnimator.setDelay(320);
    }

    /**
     * Resets per-round state, then advances currentRound and loads that round's settings. The sets
     * are cleared before the roundEnded check, so a stopped level still drops the old round's
     * cards.
     */
    private void configureRound() {
        orderShown = false;
        inputEnabled = false;
        visibleCards.clear();
        tappedCardIds.clear();
        targetCardIds.clear();

        // With roundEnded set, the round number stays put; restartRound clears the flag first so
        // its change to currentRound takes effect.
        if (roundEnded)
            return;

        // Rounds past 4 all use the last branch below, so round 5 gets 9 targets in orange.
        currentRound++;

        if (currentRound == 1) {

            headerText = getLevelTitle();
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 4;
            // maxTime is in timer ticks, from the stage fields; with a tickInterval of 100, round
            // 1 allows 80 ticks.
            maxTime = stageOneTicks;
            highlightDelay = 4000;
            targetDrawable = R.drawable.level64_blue;

        } else if (currentRound == 2) {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_brown);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            targetCount = 6;
            maxTime = stageTwoTicks;
            highlightDelay = 7000;
            targetDrawable = R.drawable.level64_brown;

        } else if (currentRound == 3) {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_grey);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            targetCount = 7;
            maxTime = stageThreeTicks;
            highlightDelay = 10000;
            targetDrawable = R.drawable.level64_grey;

        } else if (currentRound == 4) {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            targetCount = 8;
            maxTime = stageFourTicks;
            highlightDelay = 13000;
            targetDrawable = R.drawable.level64_blue;

        } else {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_orange);
            tapToContinueText = getString(R.string.one_more_time);

            targetCount = 9;
            maxTime = stageFiveTicks;
            highlightDelay = 15000;
            targetDrawable = R.drawable.level64_orange;
        }

        // Built after the increment, so it names the round being entered.
        roundText = getRoundText();

        lastTappedView = null;
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);

        continueReady = false;
    }

    /**
     * With false, colours go back to black but targetCardIds is kept, so taps can still be checked
     * against it; true also forgets the targets and taps.
     */
    private void resetCardBackgrounds(boolean clearSets) {
        for (TextView card : cardViews) {
            card.setBackgroundResource(R.drawable.level64_black);
        }

        if (clearSets) {
            targetCardIds.clear();
            tappedCardIds.clear();
        }
    }


    /**
     * Called from the zoom-out after a failed round. The isAdded check comes first because
     * getString needs the fragment attached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            // A timeout or a round with no tap before it ended gets the time-up text; otherwise
            // the failure was a wrong card.
            if (lastTappedView == null || timedOut) {

                timedOut = false;

                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds)
                        );

            } else {

                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level6_you_tapped_wrong_card),
                        "",
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds)

                );

            }

        } catch (Throwable e) {
            Logger.logException(e, "Level6Fragment setFailedScreen");
        }

    }


    /**
     * Shows the message for the round configureRound just set up, using the texts it stored.
     */
    private void showResultScreen() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Counts ticks on a java.util.Timer thread from startValue up past maxTime, moving the
     * progress bar each tick. It ends the round as a timeout once the count exceeds maxTime.
     */
    private void startProgressBar(int startValue) {
        elapsedTicks = startValue;

        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Any timer from an earlier round is stopped before a new one is made, so two timers never
        // count the same round.
        if (progressTimer != null) progressTimer.cancel();
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {

            // Only this task's own cancel clears timerRunning; Timer.cancel, as used elsewhere,
            // does not call it.
            @Override
            public boolean cancel() {
                super.cancel();
                timerRunning = false;
                return true;
            }

            public void run() {
                try {
                    progressBar.setProgress(++elapsedTicks);
                    // The check is strict: with maxTime 80, the timeout fires on the 81st tick,
                    // when the bar has just reached 81.
                    if (elapsedTicks > maxTime) {

                        if (!roundEnded) {
                            timerRunning = false;
                            // The round state is changed on the UI thread, since revealMistakes
                            // touches views and the same flags that taps use.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A tap handled before this ran already ended the round.
                                        if (roundEnded || !inputEnabled)
                                            return;
                                        timedOut = true;
                                        revealMistakes();
                                    }
                                });
                            }
                        }
                        // Cancels this task so the timer stops ticking after the timeout.
                        this.cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }


    /**
     * Colours the first targetCount shuffled visible cards in the target colour and records their
     * ids. Most of the rest get three other colours, and the colours are hidden after the given
     * delay.
     */
    private void highlightRound(final int delay) {
        int greyCount = 0;
        int blueCount = 0;
        int brownCount = 0;

         for (int i = 0; i < targetCount; i++) {
            visibleCards.get(i).setBackgroundResource(targetDrawable);
            targetCardIds.add(visibleCards.get(i).getId());
        }

        // Each distractor colour gets a quarter of the non-target cards, rounded down. Round 1: 24
        // − 4 = 20, so 5 each.
        int distractorCount = visibleCards.size() - targetCount;
        int greyDistractors = distractorCount / 4;
        int blueDistractors = greyDistractors;
        int brownDistractors = greyDistractors;

        // Starting three past the last target leaves those three black. In round 1 the loop covers
        // indices 7 to 23, colours 15 cards and leaves 22 and 23 black, so five distractors stay
        // black in all.
        for (int i = targetCount + 3; i < visibleCards.size(); i++) {
            if (greyCount < greyDistractors) {
                greyCount++;

                // A distractor that would match the target colour is shown orange instead, so no
                // distractor shares the target's colour.
                if (targetDrawable == R.drawable.level64_grey) {
                    visibleCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    visibleCards.get(i).setBackgroundResource(R.drawable.level64_grey);
                }
            } else if (blueCount < blueDistractors) {
                blueCount++;

                if (targetDrawable == R.drawable.level64_blue) {

                    visibleCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    visibleCards.get(i).setBackgroundResource(R.drawable.level64_blue);
                }
            } else if (brownCount < brownDistractors) {
                brownCount++;

                if (targetDrawable == R.drawable.level64_brown) {

                    visibleCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    visibleCards.get(i).setBackgroundResource(R.drawable.level64_brown);
                }
            }
        }

        // The delayed post is sent from the UI thread. UiHandler.cancelAll in clicked and
        // onLevelStop can drop it before it fires.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                UiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showOrder();
                    }
                }, delay);

            }
        });

    }


    /**
     * What a tap means depends on the phase. After a lost round it opens the failure screen once
     * continueReady is set. During input it checks the card. While the colours show it hides them
     * at once.
     */
    private void clicked(View v) {
        try {
            if (roundEnded) {
                if (!continueReady)
                    return;


                continueReady = false;

                cardAnimator.animate(wrongAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);

            } else {

                if (inputEnabled) {
                    // Recorded before judging, so revealMistakes can keep a wrong card green.
                    lastTappedView = v;

                    if (targetCardIds.contains(v.getId())) {
                        // correct

                        tappedCardIds.add(v.getId());

                        v.setBackgroundResource(targetDrawable);

                        // Example: with 4 targets, the fourth distinct correct tap ends the round;
                        // a repeat tap on a found card does not count.
                        if (targetCardIds.size() == tappedCardIds.size()) {
                            progressTimer.cancel();
                            // The score is ticks used, so a lower value is better; calculateStars
                            // sums rounds 1 to 3.
                            roundScores.put(currentRound, elapsedTicks);
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.INVISIBLE);

                            // Only the last round ends the level with success; earlier rounds go
                            // on through startRound, which runs configureRound to advance
                            // currentRound.
                            if (currentRound == totalRounds) {
                                roundEnded = true;
                                cardAnimator.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                            } else {
                                advanceRound = true;
                                startRound();
                            }
                        }

                    } else {
                        // wrong

                        v.setBackgroundResource(R.drawable.level64_green);
                        v.startAnimation(BaseLevelFragment.createRotateAnimation());

                        // One wrong card ends the round at once; no further taps are judged.
                        revealMistakes();
                    }
                } else {
                    // Taps during the highlight phase skip the rest of the wait: the pending
                    // delayed showOrder is dropped and the colours are hidden now. Before the
                    // targets exist, and after the colours are hidden but before input starts,
                    // taps do nothing.
                    if (!orderShown && !targetCardIds.isEmpty()) {
                        UiHandler.cancelAll();
                        showOrder();
                    }
                }

            }

        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }

    }

    /**
     * Ends the round as a loss, after a wrong tap or a timeout. It stops the timer, shows every
     * target in its colour and blacks out the rest. Taps to continue are allowed only once the
     * bounce animation finishes.
     */
    private void revealMistakes() {
        try {
            if (!isAdded())
                return;

            progressTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            // The last tapped card keeps the green set by a wrong tap; on a timeout it may be a
            // found target, which takes the target colour.
            for (int i = 0; i < cardViews.size(); i++) {

                if (targetCardIds.contains(cardViews.get(i).getId())) {

                    cardViews.get(i).setBackgroundResource(targetDrawable);

                } else if (cardViews.get(i) != lastTappedView) {
                    cardViews.get(i).setBackgroundResource(R.drawable.level64_black);

                }
            }

            // roundEnded makes the next tap go to the continue branch of clicked, and the timer's
            // UI step returns early if it runs later.
            roundEnded = true;
            inputEnabled = false;
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {

                        if (!isAdded())
                            return;

                        // The continue text is shown first; continueReady is set only if the
                        // fragment still has an activity.
                        postTapToContinue(0L);

                        if (getActivity() == null) {

                            continueReady = false;
                            return;
                        }
                        continueReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }

                }
            });

        } catch (Throwable th) {
            // Even after an error, continueReady is set so the player can still tap through to the
            // failure screen.
            continueReady = true;
            Logger.logException(th, "Exception ViewTapToContinue Level70Fragment");
        }
    }

    /**
     * Pausing fails the level at once, with the current round's text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    /**
     * Compares the ticks used in rounds 1 to 3 with the sum of their limits; rounds 4 and 5 do not
     * count. With a tickInterval of 100 the limit is 80 + 100 + 140 = 320. Below 144 gives 5
     * stars, below 176 gives 4, below 208 gives 3, below 240 gives 2, and anything else 1.
     */
    @Override
    public void calculateStars() {
        int maxAverage = stageOneTicks + stageTwoTicks +  stageThreeTicks;
        // A sum, not a mean; keys 1, 2 and 3 must all hold scores, as the values are unboxed.
        int myAverage = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        if (myAverage < maxAverage * .45) {
            starCount = 5;
        } else if (myAverage < maxAverage * .55) {
            starCount = 4;
        } else if (myAverage < maxAverage * .65) {
            starCount = 3;
        } else if (myAverage < maxAverage * .75) {
            starCount = 2;
        }
    }

    /**
     * Only 5 and 4 stars get their own praise; every lower count gets just the be-faster text.
     */
    @Override
    public String getExtraMessage() {

        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else  if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * configureRound adds one to currentRound. Stepping back one here replays the same round, and
     * 0 restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            // Both flags must be cleared before startRound, or configureRound would return before
            // advancing.
            roundEnded = false;
            orderShown = false;
            startRound();
        } catch (Throwable th) {
            Log.w("me2", "button_back_clicked :\n" + th.getMessage());
        }
    }

    /**
     * advanceRound is set only by a won round, so a restart or the first round goes straight to
     * the message.
     */
    @Override
    public void startRound() {
        configureRound();

        if (advanceRound) {
            cardAnimator.animate(nextRoundListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            advanceRound = false;
        } else {
            showResultScreen();
        }
    }

    /**
     * Serves both halves of a round, chosen by orderShown. False lays out a fresh grid and zooms
     * it in to be highlighted; true turns the cards black and zooms them in to start input.
     */
    @Override
    public void nextRound() {

        Logger.logTrace("nextRound: wasShowedTheOrder: " + orderShown);


        // once the colored cards were shown, bring back the black cards and let the player tap
        if (orderShown) {

            // Targets are kept here, since the taps that follow are checked against them.
            resetCardBackgrounds(false);

            cardAnimator.animate(inputStartListener,
                    CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } else {

            hiddenCardIds.clear();

            setupRowsForRound();

            // Old targets and taps are dropped after the new layout so highlightRound starts from
            // empty sets.
            resetCardBackgrounds(true);

            inputEnabled = false;

            cardAnimator.animate(highlightAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        }
    }


    @Override
    public void passRoundWithMaximum() {

        try {
            // orderShown is cleared here so the next nextRound lays out a fresh grid.
            orderShown = false;

            if (roundScores != null) {

                // The stored value is 44% of the round's limit, just under the 45% five-star
                // threshold. With 80 ticks it is 35, as the cast truncates 35.2. Round 3 and any
                // later round all write key 3.
                if (currentRound == 1) {
                    roundScores.put(1, (int) (stageOneTicks * .44));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (stageTwoTicks * .44));
                } else {
                    roundScores.put(3, (int) (stageThreeTicks * .44));
                }
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view and state references and stops the timer. roundEnded is set so a tap or pending
     * timer step that still arrives is not judged as an answer.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        cardViews = null;
        random = null;
        visibleCards = null;
        targetCardIds = null;
        wrongView = null;
        lastTappedView = null;

        try {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in Release Level70Fragment while canceling timer");
        }

        progressTimer = null;

    }

    /**
     * Besides the timer, pending UI posts such as the delayed showOrder are cancelled; the
     * animation listeners check isStopped themselves.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (progressTimer != null) {
            progressTimer.cancel();
        }

        UiHandler.cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across calls, so scores, round settings and views are set up only once
        // per fragment instance; arguments are still read on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 120;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level120, container, false);
            initViews();
        }

        handleExtra(getArguments());

        return rootView;
    }
}
