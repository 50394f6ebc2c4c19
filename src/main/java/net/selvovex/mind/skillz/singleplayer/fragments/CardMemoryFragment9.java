/*
 * Runs a five-round memory level on a grid of 72 card views. Each round, prepareCards shows part
 * of the grid and shuffles the visible cards, and showCorrectCards highlights the first
 * targetCount of them for displayTime. The cards then animate out and back in blank, and the
 * player must tap every highlighted card before the tick timer passes maxTime. The flow is driven
 * by chained animation listeners and by the flags orderShown, inputEnabled, roundEnded and
 * resultPending, which clicked, nextRound and the timer thread all read and write. Per-round tick
 * scores feed calculateStars once the last round is won.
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
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
    Some cards are highlighted for a while; after they are hidden again
    the user has to tap all of them before the time runs out.
 */

public class CardMemoryFragment9 extends BaseLevelFragment {

    /**
     * All 72 card views in layout order card1..card72, so index i is row i / 8 and column i % 8 of
     * an 8-wide grid; hiddenIds and prepareCards rely on this order.
     */
    private ArrayList<TextView> cards;
    private View backgroundLayout;
    /**
     * How many of the shuffled visible cards are highlighted and must be tapped, from 4 in round
     * one to 9 in round five.
     */
    private int targetCount;
    /**
     * How long the highlighted cards stay shown before they are hidden, passed as the delay to
     * UiHandler.postDelayed in showCorrectCards.
     */
    protected int displayTime;
    private TextView tapToContinueTextView;
    /**
     * Last card the player tapped. revealSolution leaves it unrecoloured so a wrong card keeps its
     * green mark, and showFailedScreen treats null as a timeout.
     */
    private View lastTappedView;
    private CardAnimator cardAnimator;

    private Animation.AnimationListener  failedListener;
    private Animation.AnimationListener  roundStartListener;
    private Animation.AnimationListener  levelStartListener;
    private Animation.AnimationListener  roundWonListener;
    private Animation.AnimationListener  roundShownListener;
    private Animation.AnimationListener inputStartListener;
    private Timer progressTimer;

    /**
     * True only during the tapping phase, from the end of the blank deal-in until a win, a wrong
     * tap or a timeout; clicked ignores cards while it is false.
     */
    private boolean inputEnabled;
    private boolean timerActive;

    /**
     * Cards left visible this round, shuffled so that the first targetCount entries are the ones
     * to remember; prepareCards appends to it, so resetRound must clear it first.
     */
    private List<TextView> activeCards;
    /**
     * View ids of the cards to remember, and of those the player has correctly tapped; the round
     * is won when both sets have the same size.
     */
    private HashSet<Integer> correctIds, tappedIds;
    private View row1;
    private View row2;
    private View row3;
    /**
     * Set once the failure reveal has finished animating; the next tap then consumes it and moves
     * on to the failed screen, while taps made before that are ignored.
     */
    private boolean resultPending = false;
    /**
     * False while cards are being dealt in and highlighted, true once they have been hidden;
     * nextRound uses it to choose between dealing a new set and dealing the same set back in for
     * input.
     */
    private boolean orderShown = false;


    /**
     * Time budgets per round in timer ticks, using integer division, so any remainder of the
     * milliseconds below one tickInterval is dropped.
     */
    private final int roundOneTime = 8000 / tickInterval;
    private final int roundTwoTime = 10000 / tickInterval;
    private final int roundThreeTime = 14000 / tickInterval;
    private final int roundFourTime = 17000 / tickInterval;
    private final int roundFiveTime = 20000 / tickInterval;
    /**
     * Set by clicked after a non-final round is won, so startRound animates the grid out before
     * showing the next round's dialog instead of showing it straight away.
     */
    private boolean transitionPending = false;
    /**
     * Set only when the timer runs out, so showFailedScreen shows the time-up message even if a
     * card had been tapped earlier.
     */
    private boolean timedOut = false;
    /**
     * Indexes into cards that prepareCards hides for the current round.
     */
    private HashSet<Integer> hiddenIds = new HashSet<>();


    /**
     * Ends a failed round, whether by a wrong tap or a timeout: stops the timer, marks every
     * correct card orange and every other card black, and bounces in the wrong marker. Taps are
     * then blocked until the bounce ends and resultPending is set.
     */
    private void revealSolution() {
        try {
            if (!isAdded()) {
                return;
            }
            // Stops the tick thread so it cannot fire a second timeout while the reveal is
            // showing.
            progressTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            for (int i = 0; i < cards.size(); i++) {
                if (correctIds.contains(cards.get(i).getId())) {
                    cards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else if (cards.get(i) != lastTappedView) {
                    cards.get(i).setBackgroundResource(R.drawable.level64_black);
                }
            }

            // With roundEnded set, clicked treats the next tap as "continue" and the timer's UI
            // runnable returns early.
            roundEnded = true;
            inputEnabled = false;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Once the activity is known to exist, resultPending is set so the next
                        // tap moves on to the failed screen; without an activity it stays false.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            resultPending = false;
                            return;
                        }
                        resultPending = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            // On any failure the flag is still set, so the player can tap on instead of being left
            // stuck.
            resultPending = true;
            Logger.logException(e, "Exception ViewTapToContinue Level70Fragment");
        }
    }


    /**
     * Chooses which part of the 8-by-9 grid is visible this round, fills activeCards in random
     * order and builds a new CardAnimator for the visible views. The two counts passed on match
     * the visible rows and columns: 6x4, 6x5, 7x6, 8x7 and 9x8 for rounds one to five.
     */
    private void prepareCards() {

        int firstRowVisibleNumbers = 9;
        int visibleNumbers = 5;

        ArrayList<View> activeViews = new ArrayList<>();

        hiddenIds.clear();


        // Round one hides the first three rows (indices 0..23) and columns 4..7 of every row,
        // leaving 6 rows of 4 cards, 24 in all. The loop adds ids 4, 12, ..., 68 for column 4, up
        // to 71 for column 7.
        if (currentRound == 1) {
            int columns = 4;
            int extraColumn = 5;
            int missingColumn2 = 6;
            int missingColumn3 = 7;

            // Adds the 24 ids of the three leading 8-card rows; the loop below then adds each
            // hidden column once per row for all 9 rows.
            for (int i = 0; i < (3 * 8); i++)
                hiddenIds.add(i);

            for (int i = 0; i < 9; i++) {

                hiddenIds.add(columns);
                columns += 8;
                hiddenIds.add(extraColumn);
                extraColumn += 8;
                hiddenIds.add(missingColumn2);
                missingColumn2 += 8;
                hiddenIds.add(missingColumn3);
                missingColumn3 += 8;
            }

            // The number of row views left GONE matches the number of leading 8-card rows hidden:
            // three here and in round two, two in round three, one in round four, none in round
            // five.
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);

            visibleNumbers = 4;
            firstRowVisibleNumbers = 6;

        } else if (currentRound == 2) {

            // Round two hides the same first three rows plus columns 5..7, leaving 6 rows of 5
            // cards (30) and keeping the default column count of 5.
            int columns = 5;
            int extraColumn = 6;
            int missingColumn2 = 7;

            for (int i = 0; i < (3 * 8); i++)
                hiddenIds.add(i);

            for (int i = 0; i < 9; i++) {

                hiddenIds.add(columns);
                columns += 8;
                hiddenIds.add(extraColumn);
                extraColumn += 8;
                hiddenIds.add(missingColumn2);
                missingColumn2 += 8;
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);

            firstRowVisibleNumbers = 6;

        } else if (currentRound == 3) {

            // Round three hides the first two rows (0..15) and columns 6 and 7, leaving 7 rows of
            // 6 cards (42).
            int columns = 6;
            int missingColumn2 = 7;

            for (int i = 0; i < (2 * 8); i++)
                hiddenIds.add(i);

            for (int i = 0; i < 9; i++) {
                hiddenIds.add(columns);
                columns += 8;
                hiddenIds.add(missingColumn2);
                missingColumn2 += 8;
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.VISIBLE);

            visibleNumbers = 6;
            firstRowVisibleNumbers = 7;
        } else if (currentRound == 4) {

            // Round four hides the first row (0..7) and column 6 only, so each of the 8 remaining
            // rows keeps columns 0..5 and 7, giving 56 cards.
            int columns = 6;

            for (int i = 0; i < (1 * 8); i++)
                hiddenIds.add(i);

            for (int i = 0; i < 9; i++) {
                hiddenIds.add(columns);
                columns += 8;
            }

            row1.setVisibility(View.GONE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);

            visibleNumbers = 7;
            firstRowVisibleNumbers = 8;
        } else {
            // Round five and any later round hide nothing, showing all 72 cards in 9 rows of 8
            // with the default first-row count of 9.
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);

            visibleNumbers = 8;
        }


        // Visible cards go into both lists: activeViews keeps grid order for the animator, while
        // activeCards is shuffled below to pick the cards to remember.
        for (int i = 0; i < cards.size(); i++) {
            TextView cardView = cards.get(i);
            cardView.clearAnimation();
            if (hiddenIds.contains(i)) {
                cardView.setVisibility(View.GONE);
            } else {
                activeCards.add(cardView);
                cardView.setVisibility(View.VISIBLE);
                activeViews.add(cardView);
            }
        }

        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();

        // After the shuffle, showCorrectCards takes the first targetCount entries as this round's
        // set; each round shows more cards than targetCount (24 for 4 up to 72 for 9).
        Collections.shuffle(activeCards);

        // Replaces the animator, so from here on every animate call in the round moves only this
        // round's visible cards.
        startCardAnimation(firstRowVisibleNumbers, visibleNumbers, activeViews);

    }

    /**
     * Runs once per inflated root view. It wires the six animation listeners that chain the
     * round's phases, creates the id sets and lists, collects the 72 cards in order, and gives
     * each card the shared click handler and a black background.
     */
    private void initViews() {
        row1 = rootView.findViewById(R.id.row_1);
        row2 = rootView.findViewById(R.id.row_2);
        row3 = rootView.findViewById(R.id.row_3);

        // Fires at the end of the second, blank deal-in: opens input and starts the tick timer
        // from zero.
        failedListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    inputEnabled = true;
                    startProgressTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }
        };

        // Fires after the grid animates out between won rounds and shows the next round's dialog.
        levelStartListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRoundDialog();
            }
        };

        // Fires after the grid animates out on the last round; the stars are computed first
        // because the extra message and the success screen both use starCount.
        roundWonListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        };

        // Fires after the continue tap that follows a reveal, and shows the failed screen.
        roundStartListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }
        };

        // Fires when the highlighted cards have animated out; unless the level is stopped it flips
        // orderShown so nextRound deals the same cards back in blank.
        roundShownListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + isStopped);
                if (!isStopped) {
                    orderShown = true;
                    nextRound();
                }
            }
        };


        inputStartListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //highlight the cards to remember once all cards are shown
                if (!isStopped) {
                    showCorrectCards(displayTime);
                }
            }
        };

        // Round scores are keyed by round number and hold the elapsed ticks of each won round.
        roundScores = new SparseArray<>(3);

        activeCards = new ArrayList<>();


        random = new Random();

        correctIds = new HashSet<>();
        tappedIds = new HashSet<>();

        backgroundLayout = rootView.findViewById(R.id.background_layout);

        // The order of these adds defines each card's index in hiddenIds and the 8-column row and
        // column arithmetic in prepareCards.
        cards = new ArrayList<>(30);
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


        //initialize Wrong view
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        //initialize tap to continue Text View
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);



        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(v);
            }
        };

        // All cards share one listener; clicked tells them apart by their view id.
        for (TextView view : cards) {
            view.setOnClickListener(clicker);
            view.setBackgroundResource(R.drawable.level64_black);
        }

        //find and initialize progress bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }


    /**
     * A step duration and delay of 320 are set on each new animator before any animate call uses
     * it.
     */
    private void startCardAnimation(int firstRowVisibleNumbers, int visibleNumbers, ArrayList<View> activeViews) {
        //Init card animator.
        cardAnimator = new CardAnimator(firstRowVisibleNumbers, visibleNumbers, activeViews);
        //Set duration for step.
        cardAnimator.setDuration(320);
        //Set duration of one move.
        cardAnimator.setDelay(320);
    }


    /**
     * Clears the per-round selection, then, unless the round has ended, advances currentRound and
     * loads that round's texts, target count, tick budget and display time. Because the else
     * branch catches every round from five up, rounds past five reuse round five's settings.
     */
    private void resetRound() {
        orderShown = false;
        inputEnabled = false;
        activeCards.clear();
        tappedIds.clear();
        correctIds.clear();

        // With roundEnded set, only the state is cleared and the round number and settings stay
        // unchanged; restartRound clears roundEnded first so that its replay advances.
        if (roundEnded)
            return;
        currentRound++;
        // Settings per round: targets 4, 6, 7, 8, 9; budgets of 8, 10, 14, 17, 20 seconds in
        // ticks; display times 4000, 7000, 10000, 13000, 15000.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 4;
            maxTime = roundOneTime;
            displayTime = 4000;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 6;
            maxTime = roundTwoTime;
            displayTime = 7000;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 7;
            maxTime = roundThreeTime;
            displayTime = 10000;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 8;
            maxTime = roundFourTime;
            displayTime = 13000;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.one_more_time);
            targetCount = 9;
            maxTime = roundFiveTime;
            displayTime = 15000;
        }
        // Clears the wrong marker, the last tap and resultPending so the next round begins without
        // leftover failure state.
        roundText = getRoundText();
        lastTappedView = null;
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        resultPending = false;

    }


    /**
     * Paints every card black. Passing true also clears the correct and tapped sets for a new
     * deal, while false keeps correctIds so the blank input phase can still check taps.
     */
    private void resetCardColors(boolean clearSelection) {

        for (TextView view : cards) {
            view.setBackgroundResource(R.drawable.level64_black);
        }

        if (clearSelection) {
            // new set
            correctIds.clear();
            tappedIds.clear();
        }
    }

    /**
     * Reports a failed round through the callback with "round X of Y" text, choosing the time-up
     * message when nothing was tapped or the timer ran out, and the wrong-card message otherwise.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            // timedOut is reset here so a later wrong tap is not reported as a timeout.
            if (lastTappedView == null  || timedOut) {
                timedOut = false;
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), getString(R.string.have_you_fallen_asleep), String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_you_tapped_wrong_card), "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }


        } catch (Throwable e) {
            Logger.logException(e, "Level6Fragment setFailedScreen");
        }
    }


    /**
     * Shows the round's header, rule and continue texts that resetRound loaded.
     */
    private void showRoundDialog() {
        this.callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Starts a Timer that moves the progress bar up one step every tickInterval from startingTick
     * and ends the round once elapsedTicks passes maxTime. With maxTime 3, ticks 1 to 3 only move
     * the bar and tick 4 triggers the timeout.
     */
    private void startProgressTimer(int startingTick) {

        elapsedTicks = startingTick;


        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Cancelling any earlier timer keeps two tick threads from advancing elapsedTicks at once.
        if (progressTimer != null) progressTimer.cancel();
        progressTimer = new Timer();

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

                    // Runs on the Timer's thread; elapsedTicks is what clicked records as the
                    // round score when the last correct card is tapped.
                    progressBar.setProgress(++elapsedTicks);

                    if (elapsedTicks > maxTime) {

                        if (!roundEnded) {

                            timerActive = false;

                            // The reveal touches views, so it is posted to the UI thread; without
                            // an activity no timeout is shown.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Checked again on the UI thread because the player may
                                        // have won or failed between the tick and this runnable,
                                        // and a second reveal must not follow.
                                        if (roundEnded || !inputEnabled) {
                                            return;
                                        }
                                        timedOut = true;
                                        revealSolution();

                                    }
                                });
                        }
                        // The task stops after the first overrun tick, whether or not a timeout
                        // was posted.
                        cancel();
                    }

                } catch (Throwable t) {
                    Logger.logException(t, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);

    }

    /**
     * Highlights the first targetCount shuffled cards, records their ids as the set to tap, and
     * after delay animates the grid out, which leads through roundShownListener to the blank input
     * phase.
     */
    private void showCorrectCards(final int delay) {
        //Highlight the cards that are located on the first places after shuffling.
        for (int i = 0; i < targetCount; i++) {
            activeCards.get(i).setBackgroundResource(R.drawable.level64_orange);
            correctIds.add(activeCards.get(i).getId());
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Hide the highlighted cards after the given delay.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // roundShownListener sets orderShown and calls nextRound, which deals the
                        // same cards back in blank for input.
                        cardAnimator.animate(roundShownListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);

                    }
                }, delay);
            }
        });
    }


    /**
     * Handler for clicks on cells/cards
     *
     * @param v - the tapped cell/card
     */
    private void clicked(View v) {
        try {

            // Once a round has ended, a tap only acts as "continue", and only after the reveal has
            // finished; it then animates the grid out towards the failed screen.
            if (roundEnded) {
                if (resultPending) {
                    resultPending = false;
                    cardAnimator.animate(roundStartListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
                return;

            }

            if (!inputEnabled)
                return;


            // Recorded before the check, so a wrong card is remembered for revealSolution and
            // showFailedScreen.
            lastTappedView = v;
            if (correctIds.contains(v.getId())) {
                // Using a set means tapping the same correct card again does not count towards
                // completion.
                tappedIds.add(v.getId());
                v.setBackgroundResource(R.drawable.level64_orange);

                if (correctIds.size() == tappedIds.size()) {

                    progressTimer.cancel();
                    // Saves the ticks taken as this round's score before the bar is reset; lower
                    // values earn more stars.
                    roundScores.put(currentRound, elapsedTicks);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    // The final round ends the level with the success path; any other round sets
                    // transitionPending so startRound animates out before the next dialog.
                    if (currentRound == totalRounds) {
                        roundEnded = true;
                        cardAnimator.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                    } else {
                        transitionPending = true;
                        startRound();
                    }

                }
            } else {

                // Marks the wrong card green and spins it, then reveals the correct set and ends
                // the round.
                v.setBackgroundResource(R.drawable.level64_green);
                v.startAnimation(BaseLevelFragment.createRotateAnimation());
                revealSolution();

            }


        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }
    }


    /**
     * Reports a failed level through the callback, since this level cannot be paused.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }


    //Calculate stars based on the time needed in the first three rounds
    @Override
    public void calculateStars() {

        // Scores only rounds one to three by comparing their summed ticks with the summed budgets,
        // so entries for rounds 1, 2 and 3 must already be stored. For example, a sum at half the
        // budget falls under 0.55 but not 0.45 and gives 4 stars.
        int maxAvgTime = roundOneTime + roundTwoTime + roundThreeTime;
        int myAvgTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        // Thresholds at 45, 55, 65 and 75 percent of the budget give 5, 4, 3 and 2 stars; anything
        // at or above 75 percent stays at 1.
        if (myAvgTime < maxAvgTime * 0.45) {
            starCount = 5;
        } else if (myAvgTime < maxAvgTime * 0.55) {
            starCount = 4;
        } else if (myAvgTime < maxAvgTime * 0.65) {
            starCount = 3;
        } else if (myAvgTime < maxAvgTime * 0.75) {
            starCount = 2;
        }
    }

    /**
     * Five stars get the great-memory message, four get the good-memory message followed by the
     * be-faster hint, and fewer get the hint alone.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Steps back one so resetRound's increment replays the tryAgain round; 0 restarts
                // from round one.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // roundEnded must be cleared before startRound, or resetRound would return early
            // without advancing to the replayed round.
            roundEnded = false;
            orderShown = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Advances to the next round through resetRound, then shows its dialog, first animating the
     * old grid out when a won round set transitionPending.
     */
    @Override
    public void startRound() {

        resetRound();

        // The flag is cleared after use, so only the transition straight after a win animates out.
        if (transitionPending) {
            cardAnimator.animate(levelStartListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            transitionPending = false;
        } else {
            showRoundDialog();
        }
    }

    /**
     * Moves a round between its two deal-ins. Before the cards have been shown it prepares a new
     * grid and deals it in, which leads to the highlight; after they have been hidden it deals the
     * same grid in blank, which leads to input and the timer.
     */
    @Override
    public void nextRound() {
        Logger.logTrace("nextRound: wasShowedTheOrder: " + orderShown);


        // Keeps correctIds so the taps that follow are checked against the set just shown.
        if (orderShown) {
            resetCardColors(false);
            cardAnimator.animate(failedListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            // A new grid is dealt with input off and fresh id sets, so taps made during the deal
            // or the highlight are ignored.
            hiddenIds.clear();
            prepareCards();


            resetCardColors(true);
            inputEnabled = false;

            cardAnimator.animate(inputStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }


    }


    /**
     * Stores a fixed score of 44 percent of the round's budget for rounds one to three. Since
     * their sum is at most 0.44 of the total budget, below the 0.45 threshold, rounds passed this
     * way count towards five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {

            orderShown = false;

            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 44 % of the round's ticks, truncated; for round one's 80 this is 35. Rounds
                    // past 3 write no score.
                    roundScores.put(1, (int) (roundOneTime * 0.44));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.44));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.44));
                }
            }


        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }

    }


    //release instance variables
    @Override
    public void onRelease() {
        // Drops view and state references and sets roundEnded so a pending timer tick or reveal
        // does nothing further.
        releaseViews();
        callback = null;
        roundEnded = true;
        cards = null;
        random = null;
        activeCards = null;
        correctIds = null;
        wrongView = null;
        lastTappedView = null;
        try {
            if (progressTimer != null)
                progressTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level70Fragment while canceling timer");
        }
        progressTimer = null;


    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stopping the timer and the queued UI runnables keeps a pending highlight hide or timeout
        // from firing while the level is stopped.
        if (progressTimer != null) progressTimer.cancel();
        UiHandler.cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout, views and scores are set up only on the first call; later calls reuse the same
        // root view and only apply the arguments again.
        if (rootView == null) {
            initScores();

            levelNumber = 70;
            //initialize number of rounds
            totalRounds = 5;
            //inflate the layout
            rootView = inflater.inflate(R.layout.fragment_level70, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;

    }
}
