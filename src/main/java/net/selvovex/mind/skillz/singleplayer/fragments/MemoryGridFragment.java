/*
 * Runs a five-round memory game on a grid of card views. Each round deals 24 visible cards in
 * shuffled order, colours a sequence of them in the round's colour along with decoy groups in
 * other colours, hides the colours after a delay, and then times the player while they tap the
 * remembered cards. Control passes between animation listeners: startRound and prepareNextLevel
 * set the round parameters, and nextRound deals the cards and zooms them in.
 * roundStartAnimationListener then triggers highlightSequence, a delayed callback or an early tap
 * calls startOrderAnimation, and its listener calls nextRound again to open the tap phase. The
 * flags orderShown, inputEnabled and roundEnded, together with the card id sets, are shared by
 * these steps and decide which branch each callback takes. A wrong tap or an expired timer reveals
 * the answer and waits for one more tap before the failure screen; solving the last round leads to
 * calculateStars and the success screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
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
 * Round counters, timer fields, the score array and the host callback are inherited from
 * BaseLevelFragment; this class fills them in and answers the host through startRound, nextRound,
 * restartRound and the release and stop hooks.
 */
public class MemoryGridFragment extends BaseLevelFragment {

    // Layout and view elements
    private TextView tapToContinueTextView;
    /**
     * These row containers are set to GONE on every deal.
     */
    private View row1, row2, row3;
    private View backgroundLayout;
    /**
     * Number of cards the player must remember this round, from 6 in round 1 up to 10 in round 5;
     * it is how many leading shuffledCards entries get the round colour.
     */
    private int sequenceLength;
    /**
     * Milliseconds the coloured sequence stays visible before the cards are hidden;
     * highlightSequence uses it as the postDelayed delay.
     */
    protected int roundTimeLimit;
    /**
     * Drawable of the round's target colour, also used to repaint correct taps and the revealed
     * answer.
     */
    private int highlightDrawableRes;
    /**
     * Last card tapped in the tap phase, reset to null each round; showFailedScreen uses it to
     * tell a wrong tap from a timeout in which no card was tapped.
     */
    private View selectedCard;
    /**
     * All 72 card views in layout order; a card's list position is the index tested against
     * highlightedIndices.
     */
    private ArrayList<TextView> cardViews;
    /**
     * View ids of the cards in the current sequence.
     */
    private HashSet<Integer> correctCardIds;
    /**
     * View ids of correct cards tapped so far. Because this is a set, tapping the same correct
     * card twice counts once, so the round ends only when its size reaches that of correctCardIds.
     */
    private HashSet<Integer> tappedCardIds;
    /**
     * Visible cards of this round in shuffled order; the first sequenceLength entries form the
     * answer and later entries can become decoys.
     */
    private List<TextView> shuffledCards;
    /**
     * Ticks the progress bar during the tap phase; it is recreated by each startProgressBar call
     * and cancelled when the round is solved, fails or the level stops.
     */
    private Timer countdownTimer;

    // State and input control
    private boolean inputEnabled;
    /**
     * Cleared by the timer task when it reaches the limit or cancels itself.
     */
    private boolean timerActive;
    /**
     * False while the sequence is still coloured. It becomes true once startOrderAnimation starts
     * hiding the colours, which makes the next nextRound call open the tap phase instead of
     * dealing new cards.
     */
    private boolean orderShown = false;
    /**
     * Set after the wrong-answer bounce ends; the next tap then plays the failure animation and
     * clears the flag, so only one such tap counts.
     */
    private boolean tapToContinuePending = false;

    // Next-level transition flag
    private boolean roundAdvancePending;

    // Ending conditions
    private boolean timedOut;

    // Card transition animators and listeners
    private CardAnimator cardTransitionAnimator;
    /**
     * The six listeners are created once in initViews and passed to
     * cardTransitionAnimator.animate; each onAnimationEnd performs the next step of the round
     * flow.
     */
    private AnimationListener orderShownAnimationListener;
    private AnimationListener finishAnimationListener;
    private AnimationListener roundAnimationListener;
    private AnimationListener roundStartAnimationListener;
    private AnimationListener highlightAnimationListener;
    private AnimationListener failedAnimationListener;

    // Time limits for correct answers
    private final int round1TimeLimit = 8000 / tickInterval;
    /**
     * These limits are in timer ticks, not milliseconds, because each duration is divided by
     * tickInterval. For example, with a tickInterval of 100 this one is 10000 / 100 = 100 ticks.
     */
    private final int round2TimeLimit = 10000 / tickInterval;
    private final int round3TimeLimit = 14000 / tickInterval;
    private final int round4TimeLimit = 17000 / tickInterval;
    private final int round5TimeLimit = 20000 / tickInterval;

    /**
     * Despite its name, this holds the list positions of cards to hide while dealing; positions
     * not in the set become the round's visible cards.
     */
    private HashSet<Integer> highlightedIndices = new HashSet<>();

    // Hides the highlighted order once
    private void startOrderAnimation() {
        // The guard stops a second run when both the delayed callback from highlightSequence and
        // an early tap reach this method.
        if (orderShown)
            return;
        orderShown = true;
        cardTransitionAnimator.animate(orderShownAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
    }

    // Deals new cards and highlights the sequence
    private void setupRoundCards() {
        // Collects the visible cards that are handed to the new CardAnimator.
        ArrayList<View> emptyCards = new ArrayList<View>();
        highlightedIndices.clear();
        // Hide the first 24 cards
        int i = 0;
        // Positions 0 to 23 are the first three rows of eight, so all of them are hidden.
        while (i < 24) {
            highlightedIndices.add(i);
            i++;
        }

        // Hide the right half of every row, leaving a 6x4 grid
        int firstCardId = 4;
        int secondCardId = 5;
        int thirdCardId = 6;
        int fourthCardId = 7;
        // Stepping by 8 over 9 rows hides columns 4 to 7 of each row: row 0 gives 4 to 7 and row 8
        // gives 68 to 71. Together with the first loop, 48 positions are hidden, which leaves rows
        // 3 to 8 in columns 0 to 3, or 24 cards.
        for (i = 0; i < 9; i++) {
            highlightedIndices.add(firstCardId); // leave invisible
            highlightedIndices.add(secondCardId); // leave invisible
            highlightedIndices.add(thirdCardId); // leave invisible
            highlightedIndices.add(fourthCardId); // leave invisible
            firstCardId += 8;
            secondCardId += 8;
            thirdCardId += 8;
            fourthCardId += 8;
        }
        row1.setVisibility(View.GONE);
        row2.setVisibility(View.GONE);
        row3.setVisibility(View.GONE);

        // Hide the chosen indices and collect the remaining cards
        for (i = 0; i < cardViews.size(); i++) {
            // clearAnimation removes any shake or zoom left on the card from the previous round
            // before its visibility changes.
            TextView card = cardViews.get(i);
            card.clearAnimation();
            if (highlightedIndices.contains(i)) {
                card.setVisibility(View.GONE);
            } else {
                // make it visible
                shuffledCards.add(card);
                // Visible cards are appended to shuffledCards, which prepareNextLevel has emptied,
                // so the list again holds exactly the 24 dealt cards.
                card.setVisibility(View.VISIBLE);
                emptyCards.add(card);
            }
        }
        // Forces the background to lay out and redraw after the many visibility changes above.
        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();

        // Prepare cards for display
        Collections.shuffle(shuffledCards);

        // Create the animator for the visible 6x4 grid
        runCardAnimation(6, 4, emptyCards);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree, listeners and card list are built only while rootView is null; later
        // calls reuse it and only re-read the arguments.
        if (rootView == null) {
            initScores();
            // Fixed level id and round count; clicked compares currentRound with totalRounds to
            // detect the last round.
            levelNumber = 368;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level120, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    // Initializes UI elements and data structures
    private void initViews() {
        row1 = rootView.findViewById(R.id.row_1);
        row2 = rootView.findViewById(R.id.row_2);
        row3 = rootView.findViewById(R.id.row_3);

        // Starts the tap phase once the cards are shown again
        roundAnimationListener = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Input opens only when the zoom-in of the black cards has finished, so taps
                    // made during the animation are handled as memorize-phase taps; the timer then
                    // counts from zero.
                    inputEnabled = true;
                    startProgressBar(0);
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd animAfterRound1");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        // Shows the round screen once the cards are hidden
        highlightAnimationListener = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Reached from startRound after a solved round, so the message for the next round
                // appears once the old cards have zoomed out.
                showResultScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        finishAnimationListener = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The last round is solved; stars come from the roundScores values that clicked
                // recorded.
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        failedAnimationListener = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Plays after the tap-to-continue tap that follows a wrong answer or a timeout.
                showFailedScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        // Moves on to the tap phase once the order was hidden
        orderShownAnimationListener = new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + isStopped);
                // A stopped level does not advance, so nothing restarts behind the pause or
                // failure screen.
                if (!isStopped) {
                    orderShown = true;
                    nextRound();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        // Highlights the sequence once the cards are in place
        roundStartAnimationListener = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Highlighting waits for the zoom-in so the colours land on cards that are already
                // in place.
                if (!isStopped) {
                    highlightSequence(roundTimeLimit);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        // Initialize scores for each round
        roundScores = new SparseArray<Integer>(3);
        // Filled on each deal by setupRoundCards and emptied by prepareNextLevel.
        shuffledCards = new ArrayList<>();

        random = new Random();
        correctCardIds = new HashSet<Integer>();
        tappedCardIds = new HashSet<Integer>();

        backgroundLayout = rootView.findViewById(R.id.background_layout);
        // Initialize all card views
        cardViews = new ArrayList<TextView>(72);
        // The order of these calls fixes each card's list position, and the hiding loops in
        // setupRoundCards treat those positions as rows of eight.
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

        // Set up tap-to-continue overlay
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Set click listeners for all cards
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                MemoryGridFragment.this.clicked(v);
            }
        };
        // Every card shares one listener, and clicked uses the state flags to decide what a tap
        // means; all cards start black.
        for (TextView view : cardViews) {
            view.setOnClickListener(listener);
            view.setBackgroundResource(R.drawable.level64_black);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    // Creates the card animator for the given grid
    private void runCardAnimation(int numColumns, int numRows, ArrayList<View> views) {
        // Both values are 320 and are passed as the animator's duration and delay. A new animator
        // is built for each deal, so it covers only that deal's visible cards in the 6 by 4
        // arrangement it is given.
        int width = 320;
        int height = 320;

        cardTransitionAnimator = new CardAnimator(numColumns, numRows, views);
        cardTransitionAnimator.setDuration(height);
        cardTransitionAnimator.setDelay(width);
    }

    // Initializes next level data and UI
    private void prepareNextLevel() {
        // These resets run even when the round has ended, so the next deal and the orderShown
        // check in nextRound start from a clean state.
        orderShown = false;
        inputEnabled = false;
        shuffledCards.clear();
        tappedCardIds.clear();
        correctCardIds.clear();
        // While roundEnded is set, currentRound and the round texts stay unchanged; restartRound
        // clears the flag first so its round adjustment takes effect.
        if (roundEnded) {
            return;
        }
        currentRound++;
        // The sequence length grows from 6 to 10 across rounds, while the memorize time and the
        // timer limit vary per round; for example, round 3 shows 8 cards for 4000 ms and allows
        // round1TimeLimit ticks.
        int round = currentRound;
        if (round == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level120_rule_orange);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.sequenceLength = 6;
            // Round 1 uses the same limits and colour as round 5. Round 3 uses
            // round1TimeLimit.
            maxTime = round5TimeLimit;
            this.roundTimeLimit = 15000;
            highlightDrawableRes = R.drawable.level64_orange;
        } else if (round == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_brown);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.sequenceLength = 7;
            maxTime = round2TimeLimit;
            this.roundTimeLimit = 7000;
            highlightDrawableRes = R.drawable.level64_brown;
        } else if (round == 3) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.sequenceLength = 8;
            maxTime = round1TimeLimit;
            this.roundTimeLimit = 4000;
            highlightDrawableRes = R.drawable.level64_blue;
        } else if (round == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.sequenceLength = 9;
            maxTime = round4TimeLimit;
            this.roundTimeLimit = 13000;
            highlightDrawableRes = R.drawable.level64_blue;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_orange);
            tapToContinueText = getString(R.string.one_more_time);
            this.sequenceLength = 10;
            maxTime = round5TimeLimit;
            this.roundTimeLimit = 15000;
            highlightDrawableRes = R.drawable.level64_orange;
        }
        roundText = getRoundText();
        selectedCard = null;
        // Clears what a failed previous attempt left on screen.
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinuePending = false;
    }

    // Turns all cards black and optionally clears the card sets
    private void resetCardBackgrounds(boolean resetRound) {
        // Repaints every card black, hidden ones included. Passing false keeps the answer sets, so
        // the tap phase still knows the sequence after the colours are hidden.
        for (TextView view : cardViews) {
            view.setBackgroundResource(R.drawable.level64_black);
        }
        if (resetRound) {
            correctCardIds.clear();
            tappedCardIds.clear();
        }
    }

    // Shows the failure screen
    private void showFailedScreen() {
        try {
            // Returns early when the fragment is detached, because getString needs an attached
            // context.
            if (!isAdded()) {
                return;
            }

            String textUp;
            String textMiddle;
            String textDown;

            // Both branches show the current round through round_of_format, for example round 2 of
            // 5. A timeout after a card was tapped gets the same time-up texts as a timeout with
            // no tap, and timedOut is cleared so the next attempt starts without it.
            if (selectedCard != null) {
                // A wrong card was tapped unless the timer ran out
                if (!timedOut) {
                    textUp = getString(R.string.you_failed_upper);
                    textMiddle = getString(R.string.level6_you_tapped_wrong_card);
                    textDown = "";
                } else {
                    timedOut = false;
                    textUp = getString(R.string.you_failed_upper);
                    textMiddle = getString(R.string.time_is_up);
                    textDown = getString(R.string.have_you_fallen_asleep);
                }

                String roundNumber = String.format(getString(R.string.round_of_format), currentRound, totalRounds);
                callback.showFailed(textUp, textMiddle, textDown, roundNumber);

            } else {
                timedOut = false;
                textUp = getString(R.string.you_failed_upper);
                textMiddle = getString(R.string.time_is_up);
                textDown = getString(R.string.have_you_fallen_asleep);

                String roundNumber = String.format(getString(R.string.round_of_format), currentRound, totalRounds);
                callback.showFailed(textUp, textMiddle, textDown, roundNumber);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level6Fragment setFailedScreen");
        }
    }

    // Displays result for the current round
    private void showResultScreen() {
        // The host shows the header, rule, tap text and round text, using the inherited delay.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    // Starts the timer during the tap phase
    private void startProgressBar(int elapsedTime) {
        // elapsedTicks counts timer ticks, and maxTime is the round limit in the same unit, so the
        // bar fills from 0 to maxTime.
        this.elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // Cancelling the old Timer first keeps only one ticking task per round.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public boolean cancel() {
                // The override also clears timerActive whenever the task cancels itself.
                super.cancel();
                timerActive = false;
                return true;
            }

            @Override
            public void run() {
                try {
                    // Runs on the Timer's background thread once per tickInterval, starting after
                    // initialDelay.
                    progressBar.setProgress(++elapsedTicks);
                    // The timeout fires on the first tick past the limit; with maxTime 100 that is
                    // when elapsedTicks reaches 101.
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            timerActive = false;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // roundEnded and inputEnabled are checked again on the UI
                                        // thread, because the player may have solved or failed the
                                        // round between the tick and this run.
                                        if (roundEnded || !inputEnabled) {
                                            return;
                                        }
                                        timedOut = true;
                                        showWrongAnswer();
                                    }
                                });
                            }
                        }
                        // The task stops itself after the limit whether or not a timeout was
                        // reported.
                        cancel();
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startProgressBar() Level6Fragment");
                }
            }
        };
        countdownTimer.scheduleAtFixedRate(task, initialDelay, tickInterval);
    }

    // Selects and highlights random cards for memorization
    private void highlightSequence(final int timeLimit) {
        // The first sequenceLength shuffled cards form the answer, and their view ids go into
        // correctCardIds for clicked to test.
        for (int i = 0; i < sequenceLength; i++) {
            shuffledCards.get(i).setBackgroundResource(highlightDrawableRes);
            correctCardIds.add(shuffledCards.get(i).getId());
        }
        // add decoy
        int count = 0; // cards in the first decoy group
        int count2 = 0; // cards in the second decoy group
        int count3 = 0; // cards in the third decoy group
        int size = shuffledCards.size();
        // Decoys start three places after the sequence, so those three cards stay black. For
        // example, with 24 cards and a length of 6, maxNumber is (24 - 6) / 4 = 4: positions 9 to
        // 20 become three groups of 4, and positions 21 to 23 stay black.
        int maxNumber = (size - sequenceLength) / 4; // divide into 4 because we have 4 different color
        // Each group switches to orange when its usual colour equals the round colour, so no decoy
        // shares the target colour; in blue rounds, for instance, the second group is orange.
        for (int i = sequenceLength + 3; i < size; i++) {
            if (count < maxNumber) {
                count++;
                if (highlightDrawableRes == R.drawable.level64_grey) {
                    shuffledCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    shuffledCards.get(i).setBackgroundResource(R.drawable.level64_green_2);
                }
            } else if (count2 < maxNumber) {
                count2++;
                if (highlightDrawableRes == R.drawable.level64_blue) {
                    shuffledCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    shuffledCards.get(i).setBackgroundResource(R.drawable.level64_blue);
                }
            } else if (count3 < maxNumber) {
                count3++;
                if (highlightDrawableRes == R.drawable.level64_brown) {
                    shuffledCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    shuffledCards.get(i).setBackgroundResource(R.drawable.level64_brown);
                }
            }
        }

        // The hide step waits timeLimit milliseconds. UiHandler.cancelAll removes this posted
        // callback when the player taps early or the level stops.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startOrderAnimation();
                    }
                }, timeLimit);
            }
        });
    }

    // Handles card taps and round progression
    private void clicked(View view) {
        try {
            // If round ended, handle tap-to-continue
            if (roundEnded) {
                // After a failure, only a tap made while tapToContinuePending is set plays the
                // failure animation; other taps are ignored.
                if (tapToContinuePending) {
                    tapToContinuePending = false; // Reset flag
                    cardTransitionAnimator.animate(failedAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
                return;
            }

            // If input is not enabled yet, start reveal animation
            if (!inputEnabled) {
            	// A tap while the sequence is still coloured skips the rest of the memorize time.
            	// correctCardIds must be non-empty, so taps made before highlighting do nothing.
            	if(!orderShown && !correctCardIds.isEmpty()) {
            	// cancel the pending delayed callbacks
                UiHandler.cancelAll();
                startOrderAnimation();
            	}
            	return;
        	}
            // Stored before the check, so showWrongAnswer leaves this card green and
            // showFailedScreen reports a wrong tap.
            selectedCard = view;

            if (correctCardIds.contains(view.getId())) {
                // Mark card as correct
                tappedCardIds.add(view.getId());
                view.setBackgroundResource(highlightDrawableRes);

                // If all correct cards are tapped, advance to next level
                if (correctCardIds.size() == tappedCardIds.size()) {
                    // The timer is cancelled before the score is read, so a tick cannot run after
                    // the last correct tap.
                    countdownTimer.cancel();
            
                    // The round's score is the tick count at the moment the last correct card was
                    // tapped; calculateStars treats smaller totals as better.
                    roundScores.put(currentRound, elapsedTicks);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);

                    // On the last round the finish animation leads to the success screen.
                    // Otherwise roundAdvancePending makes startRound zoom the cards out before
                    // showing the next round's message.
                    if (currentRound == totalRounds) {
                        roundEnded = true;
                        cardTransitionAnimator.animate(finishAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                    } else {
                        roundAdvancePending = true;
                        startRound();
                    }
                }
            } else { // this should just show when the card is not in the right sequence
                // Wrong card tapped
                view.setBackgroundResource(R.drawable.level64_green);
                // A wrong card turns green and shakes, and then the answer is revealed.
                Animation shakeAnimation = BaseLevelFragment.createRotateAnimation();
                view.startAnimation(shakeAnimation);
                showWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.logException(t, "clicked Level6Fragment ");
        }
    }

    // Shows wrong answer UI
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            // The clock stops first, so a pending tick cannot also report a timeout after a wrong
            // tap.
            countdownTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            // Highlight all correct cards
            for (int i = 0; i < cardViews.size(); i++) {
                // Correct cards get the round colour, the wrongly tapped card keeps its green, and
                // every other card turns black.
                if (correctCardIds.contains(cardViews.get(i).getId())) {
                    cardViews.get(i).setBackgroundResource(highlightDrawableRes);
                } else if (cardViews.get(i) != selectedCard) {
                    cardViews.get(i).setBackgroundResource(R.drawable.level64_black);
                }
            }
            // roundEnded sends later taps to the tap-to-continue branch and makes the timer's
            // UI-thread check return.
            roundEnded = true;
            inputEnabled = false;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // tapToContinuePending is set only after the bounce ends and only if the
                        // activity still exists, so taps during the bounce are ignored.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            tapToContinuePending = false;
                            return;
                        }
                        tapToContinuePending = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            // If anything above throws, the flag is still set so the player can move past the
            // failure.
            tapToContinuePending = true;
            Logger.logException(t, "Exception ViewTapToContinue Level70Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing during this level counts as failing the current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Stars use only rounds 1 to 3: their scores are summed in ticks and compared with
        // fractions of their combined limits. With limits of 80, 100 and 140 ticks the sum is 320,
        // so a total under 144 gives 5 stars, under 176 gives 4, under 208 gives 3, under 240
        // gives 2, and anything else 1.
        int timeSum = round1TimeLimit + round2TimeLimit + round3TimeLimit;
        int totalscore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalscore < 0.45 * timeSum) {
            starCount = 5;
        } else if (totalscore < 0.55 * timeSum) {
            starCount = 4;
        } else if (totalscore < 0.65 * timeSum) {
            starCount = 3;
        } else if (totalscore < 0.75 * timeSum) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Five stars get only the praise, four stars get the praise plus the speed hint, and lower
        // counts get the hint alone.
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
            // prepareNextLevel adds one to currentRound, so decrementing here replays the same
            // round and setting 0 restarts from round 1. roundEnded and orderShown are cleared
            // first so that the increment happens and nextRound deals fresh cards.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            orderShown = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
    	prepareNextLevel();
    	// After a solved round the old cards zoom out before the message appears; without
    	// roundAdvancePending the message appears at once.
    	if (roundAdvancePending) {
            cardTransitionAnimator.animate(highlightAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            roundAdvancePending = false;
        } else {
            showResultScreen();
        }
    }
    
    @Override
    public void nextRound() {
    	Logger.logTrace("nextRound: wasShowedTheOrder: "+orderShown);
    	// nextRound runs twice per round: first with orderShown false to deal and highlight the
    	// cards, then from orderShownAnimationListener with it true to show the black cards and
    	// start the tap phase.
    	if (orderShown) {
            resetCardBackgrounds(false);
            cardTransitionAnimator.animate(roundAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            // The dealing branch clears the answer sets and turns input off before the zoom-in,
            // which ends in highlightSequence.
            highlightedIndices.clear();
            setupRoundCards();
            resetCardBackgrounds(true);
            inputEnabled = false;

            cardTransitionAnimator.animate(roundStartAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            orderShown = false;
            if (roundScores != null) {
                // Stores 0.44 of round1TimeLimit, just below the 0.45 five-star fraction (for
                // example 35 ticks for an 80-tick limit). Every round above 2 writes key 3.
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1TimeLimit * 0.44));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round1TimeLimit * 0.44));
                } else {
                    roundScores.put(3, (int) (round1TimeLimit * 0.44));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops view and collection references and cancels the timer; roundEnded is set so that a
        // late timer tick does not report a timeout.
        releaseViews();
        callback = null;
        roundEnded = true;
        this.cardViews = null;
        this.random = null;
        this.shuffledCards = null;
        this.correctCardIds = null;
        this.wrongView = null;
        this.selectedCard = null;

        try {
            if (this.countdownTimer != null) {
                this.countdownTimer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in Release Level70Fragment while canceling timer");
        }

        countdownTimer = null;
    }

    @Override
    public void onLevelStop() {
        // Cancels the timer and any pending delayed hide so nothing fires while the level is
        // stopped; the listeners also check isStopped.
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        UiHandler.cancelAll();
    }
}
