/*
 * Runs a five-round memory level: each round picks a colour and a target count, lays out a 6×4
 * grid of cards, colours the targets and some distractor cards for a display period, hides them,
 * and then times the player while they tap the targets back from memory. Control passes through
 * animation-end listeners: startRound shows the round message, nextRound has two halves chosen by
 * orderShown (reveal the targets, then blacken the grid and open input), and clicked either
 * completes the round, fails it or skips the display. A java.util.Timer advances the progress bar
 * off the UI thread and posts a failure once the tick limit passes. Per-round tick counts go into
 * roundScores, and the first three decide the star count.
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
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

// Memory level: the cards of the round's colour are shown for a while, then hidden,
// and the player has to tap all of them before the time runs out.
public class MemoryRoundFragment extends BaseLevelFragment {
    /**
     * How long the targets stay coloured before hiding. It is handed to highlightTargets as the
     * postDelayed delay and runs from 4000 in round 1 up to 15000 in round 5.
     */
    protected int displayTime;
    /**
     * Number of shuffled visible cards that become targets, namely the first targetCount entries
     * of shownCards. It grows from 7 to 11 over the rounds.
     */
    private int targetCount;
    /**
     * Drawable for this round's targets; highlightTargets picks distractor colours so that none
     * matches it.
     */
    private int roundColor;

    private View firstRow, secondRow, thirdRow;
    /**
     * All 72 cards in card1..card72 order, so list index i holds card i+1; setupCardGrid's hidden
     * indices depend on this order.
     */
    private ArrayList<TextView> cards;
    /**
     * The visible cards for the current round in shuffled order, whose first targetCount entries
     * are the targets. prepareRound clears it and setupCardGrid refills it.
     */
    private List<TextView> shownCards;
    private View backgroundLayout;

    /**
     * View ids of the round's targets; a round is won when tappedIds reaches the same size. The
     * set survives resetCardColors(false), so taps can still be checked after the colours are
     * hidden.
     */
    private HashSet<Integer> targetIds;
    /**
     * Ids of correctly tapped targets; as a set, tapping the same target twice counts once.
     */
    private HashSet<Integer> tappedIds;
    private HashSet<Integer> hiddenCardIndices = new HashSet<>();

    private TextView tapToContinueTextView;
    private CardAnimator cardAnimator;
    private View lastTappedView;
    private Timer progressTimer;

    /**
     * Set once the targets start hiding; it decides which half of the round nextRound runs.
     */
    private boolean orderShown = false;
    /**
     * True only from the end of the zoom-in that hides the targets until the round ends. While
     * false, a tap on a card can neither complete nor fail a round.
     */
    private boolean acceptingTaps;
    /**
     * Set by the timer's failure path so showFailedScreen picks the time-up message even when a
     * card was tapped; it is reset once read.
     */
    private boolean timeExpired = false;

    private boolean timerRunning;
    /**
     * Gates the tap after a failure. It is set once the wrong-view bounce ends and cleared on the
     * next tap, so the failure animation starts only once.
     */
    private boolean continueReady = false;

    /**
     * Round limits in timer ticks: milliseconds divided by tickInterval with integer division, so
     * with a tickInterval of 100, round 1 allows 80 ticks.
     */
    private final int timeLimitRound1 = 8000 / tickInterval;
    private final int timeLimitRound2 = 10000 / tickInterval;
    private final int timeLimitRound3 = 14000 / tickInterval;
    private final int timeLimitRound4 = 17000 / tickInterval;
    private final int timeLimitRound5 = 20000 / tickInterval;

    /**
     * Set when a non-final round is won so startRound zooms the cards out before the next message;
     * it is then cleared.
     */
    private boolean roundCompleted = false;

    private Animation.AnimationListener inputStartListener;
    private Animation.AnimationListener roundResultListener;
    private Animation.AnimationListener roundEndListener;
    private Animation.AnimationListener wrongTapAnimListener;
    private Animation.AnimationListener orderShownListener;
    private Animation.AnimationListener orderHighlightListener;


    /**
     * Hides the targets by zooming the grid out, at most once per display. Both the delayed post
     * from highlightTargets and an early tap can reach here, and the orderShown guard drops the
     * second call.
     */
    private void animateOrderShowing() {
        if (orderShown) {
            return;
        }
        orderShown = true;
        // When this ends, orderShownListener calls nextRound, which now takes its input half.
        cardAnimator.animate(orderShownListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
    }

    private void setupCardGrid() {
        ArrayList<View> visibleCards = new ArrayList<>();
        hiddenCardIndices.clear();

        // Only a 6x4 block stays visible: the first three rows and the right half of every row are hidden.
        for (int i = 0; i < 24; i++) {
            hiddenCardIndices.add(i);
        }

        // Adds indices 4–7, 12–15 and so on up to 68–71, the right four cards of each eight-card
        // row. Together with 0–23, this leaves 24–27, 32–35, …, 64–67 visible: six rows of four.
        for (int i = 4, j = 5, k = 6, l = 7, col = 0; col < 9; col++, i += 8, j += 8, k += 8, l += 8) {
            hiddenCardIndices.add(i);
            hiddenCardIndices.add(j);
            hiddenCardIndices.add(k);
            hiddenCardIndices.add(l);
        }

        // The three rows holding indices 0–23 are hidden as whole views too.
        secondRow.setVisibility(View.GONE);
        thirdRow.setVisibility(View.GONE);
        firstRow.setVisibility(View.GONE);

        for (int i = 0; i < cards.size(); i++) {
            TextView card = cards.get(i);
            card.clearAnimation();
            if (hiddenCardIndices.contains(i)) {
                card.setVisibility(View.GONE);
            } else {
                // shownCards was cleared by prepareRound, so it ends up holding exactly the
                // visible cards. visibleCards keeps grid order for the animator, while shownCards
                // is shuffled below.
                shownCards.add(card);
                card.setVisibility(View.VISIBLE);
                visibleCards.add(card);
            }
        }

        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();
        // Shuffling decides which cards become targets and distractors, since highlightTargets
        // takes them by position.
        Collections.shuffle(shownCards);

        // A new animator is built every round over the 24 visible cards in grid order.
        animateCards(6, 4, visibleCards);
    }

    private void initViews() {
        firstRow = rootView.findViewById(R.id.row_1);
        secondRow = rootView.findViewById(R.id.row_2);
        thirdRow = rootView.findViewById(R.id.row_3);

        // Each listener below advances one step of the round when a card animation ends; they are
        // passed to cardAnimator.animate.
        inputStartListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                try {
                    // Input opens, and the timer starts from tick zero, only after the cards have
                    // zoomed back in.
                    acceptingTaps = true;
                    startProgressTimer(0);
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd animAfterRound1");
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        roundResultListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                showRoundResult();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        roundEndListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Runs after the final round's cards zoom out; stars must be computed before the
                // success screen reads starCount.
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        wrongTapAnimListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The failure screen appears after the zoom-out that the continue tap starts.
                showFailedScreen();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        orderShownListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + isStopped);
                // isStopped skips the advance when the level was stopped during the animation.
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
        orderHighlightListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (!isStopped) {
                    // Colours the targets; this round's displayTime is the wait before they are
                    // hidden.
                    highlightTargets(displayTime);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };

        roundScores = new SparseArray<>(3);
        shownCards = new ArrayList<>();
        random = new Random();
        targetIds = new HashSet<>();
        tappedIds = new HashSet<>();

        backgroundLayout = rootView.findViewById(R.id.background_layout);

        cards = new ArrayList<>(6 * 5);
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


        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Every card shares one listener; clicked decides from the current state what a tap means.
        View.OnClickListener tapListener = new View.OnClickListener() {
            public void onClick(View view) {
                MemoryRoundFragment.this.clicked(view);
            }
        };
        for (TextView card : cards) {
            card.setOnClickListener(tapListener);
            // All cards start black, the hidden colour.
            card.setBackgroundResource(R.drawable.level64_black);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    private void animateCards(int rows, int cols, ArrayList<View> cards) {
        // Duration and delay are both 320 for every round.
        cardAnimator = new CardAnimator(rows, cols, cards);
        cardAnimator.setDuration(320);
        cardAnimator.setDelay(320);
    }

    private void prepareRound() {
        // Round state is cleared before the roundEnded check, so an ended level is left with empty
        // target sets and taps closed.
        orderShown = false;
        acceptingTaps = false;
        shownCards.clear();
        tappedIds.clear();
        targetIds.clear();
        // After the final round or a failure, nothing advances until restartRound clears
        // roundEnded.
        if (roundEnded) {
            return;
        }
        // currentRound is incremented here, which is why restartRound decrements it to replay the
        // same round.
        currentRound++;
        // Rounds 1–5 raise the target count from 7 to 11 along with the time limit and display
        // time; round 4 reuses blue. Any round number above 4 takes the last branch.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 7;
            maxTime = timeLimitRound1;
            displayTime = 4000;
            roundColor = R.drawable.level64_blue;

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_brown);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 8;
            maxTime = timeLimitRound2;
            displayTime = 7000;
            roundColor = R.drawable.level64_brown;

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_grey);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 9;
            maxTime = timeLimitRound3;
            displayTime = 10000;
            roundColor = R.drawable.level64_grey;

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_blue);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 10;
            maxTime = timeLimitRound4;
            displayTime = 13000;
            roundColor = R.drawable.level64_blue;

        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level120_rule_orange);
            tapToContinueText = getString(R.string.one_more_time);
            targetCount = 11;
            maxTime = timeLimitRound5;
            displayTime = 15000;
            roundColor = R.drawable.level64_orange;
        }


        roundText = getRoundText();
        lastTappedView = null;
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // A leftover continue tap from a failed round must not start the failure animation in the
        // new round.
        continueReady = false;
    }

    /**
     * Blackens every card. With true it also forgets targets and taps, which nextRound does only
     * when building a new grid, not when hiding targets for input.
     */
    private void resetCardColors(boolean isClearTappedAndTargets) {
        for (TextView card : cards) {
            card.setBackgroundResource(R.drawable.level64_black);
        }
        if (isClearTappedAndTargets) {
            targetIds.clear();
            tappedIds.clear();
        }
    }

    /**
     * Chooses the message from how the round ended: no tap or an expired timer gives the time-up
     * text, otherwise the wrong-card text. isAdded guards the getString calls after the fragment
     * is detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            // Example: a player taps two correct cards and then the timer runs out; lastTappedView
            // is set but timeExpired is true, so the time-up text is shown.
            if (lastTappedView == null || timeExpired) {
                // Reset so a later wrong-tap failure is not reported as a timeout.
                timeExpired = false;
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

    private void showRoundResult() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts a fresh fixed-rate timer; any previous Timer is cancelled first so two timers never
     * advance elapsedTicks together.
     */
    private void startProgressTimer(final int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // The captured round number lets the posted failure tell whether the round has since been
        // won or restarted.
        final int round = currentRound;
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public boolean cancel() {
                super.cancel();
                timerRunning = false;
                return true;
            }

            @Override
            public void run() {
                try {
                    // Runs on the Timer thread; elapsedTicks is shared with clicked, which stores
                    // it as the round score.
                    progressBar.setProgress(++elapsedTicks);
                    // The failure fires on the first tick past maxTime, so a round allows maxTime
                    // full ticks.
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            timerRunning = false;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked on the UI thread because a final tap or a
                                        // restart can land between the post and this run.
                                        if (roundEnded || round != currentRound) return;
                                        timeExpired = true;
                                        handleRoundFailure();
                                    }
                                });
                            }
                        }
                        // This is the TimerTask's cancel, whose override also clears timerRunning;
                        // it runs even when roundEnded was already set.
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Colours the first targetCount shuffled cards and records their ids. It then paints up to
     * three distractor groups of max cards each, starting three positions past the targets so
     * those three stay black. Example, round 1: 24 cards, 7 targets, max = 17 / 4 = 4; positions
     * 10–13, 14–17 and 18–21 get the three distractor colours, and 22–23 stay black.
     */
    private void highlightTargets(final int delay) {
        for (int i = 0; i < targetCount; i++) {
            shownCards.get(i).setBackgroundResource(roundColor);
            targetIds.add(shownCards.get(i).getId());
        }

        int shownOrange = 0;
        int shownBlue = 0;
        int numberCount = 0;


        int max = (shownCards.size() - targetCount) / 4;

        for (int i = targetCount + 3; i < shownCards.size(); i++) {
            if (shownOrange < max) {
                shownOrange++;
                // Each group has a fixed colour but switches to orange when that colour is the
                // round's, so no distractor matches the targets.
                if (roundColor == R.drawable.level64_grey) {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {

                    shownCards.get(i).setBackgroundResource(R.drawable.level64_grey);
                }
            } else if (shownBlue < max) {
                shownBlue++;
                if (roundColor == R.drawable.level64_blue) {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_blue);
                }
            } else if (numberCount < max) {
                numberCount++;
                if (roundColor == R.drawable.level64_brown) {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_orange);
                } else {
                    shownCards.get(i).setBackgroundResource(R.drawable.level64_brown);
                }
            }
        }


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the delay the targets are hidden unless a tap already did it; the skip tap
                // and onLevelStop cancel this post through UiHandler.cancelAll.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateOrderShowing();
                    }
                }, delay);
            }
        });
    }

    /**
     * Routes a card tap by state. After a failure it continues to the failure screen, during input
     * it checks the tap, and while targets are on display it skips straight to hiding them.
     */
    private void clicked(View v) {
        try {
            if (roundEnded) {
                if (continueReady) {
                    continueReady = false;
                    cardAnimator.animate(wrongTapAnimListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else if (acceptingTaps) {
                lastTappedView = v;
                if (targetIds.contains(v.getId())) {
                    tappedIds.add(v.getId());
                    v.setBackgroundResource(roundColor);
                    // The sizes can be compared because tappedIds only ever holds ids taken from
                    // targetIds.
                    if (targetIds.size() == tappedIds.size()) {
                        progressTimer.cancel();
                        // The score is the tick count at the moment of the last target, so faster
                        // rounds store smaller numbers.
                        roundScores.put(currentRound, elapsedTicks);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (currentRound == totalRounds) {
                            roundEnded = true;
                            cardAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT,
                                    CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            // startRound sees this flag and zooms the grid out before showing the
                            // next round's message.
                            roundCompleted = true;
                            startRound();
                        }
                    }
                } else {
                    // The wrong card turns green; handleRoundFailure skips lastTappedView when
                    // recolouring, so the green stays visible.
                    v.setBackgroundResource(R.drawable.level64_green);
                    v.startAnimation(createRotateAnimation());
                    handleRoundFailure();
                }
            } else if (!orderShown && !targetIds.isEmpty()) {
                UiHandler.cancelAll();
                animateOrderShowing();
            }
        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }
    }

    /**
     * Ends a round in failure, from a wrong tap or from the timer. It stops the timer, reveals
     * every target in the round colour, blackens the rest except the last tapped card, and closes
     * input. After the wrong view bounces in, continueReady lets the next tap run the failure
     * animation.
     */
    private void handleRoundFailure() {
        try {
            if (!isAdded()) {
                return;
            }
            progressTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            for (int i = 0; i < cards.size(); i++) {
                if (targetIds.contains(cards.get(i).getId())) {
                    cards.get(i).setBackgroundResource(roundColor);
                } else if (cards.get(i) != lastTappedView) {
                    cards.get(i).setBackgroundResource(R.drawable.level64_black);
                }
            }
            // roundEnded routes the next tap in clicked to the continue branch.
            roundEnded = true;
            acceptingTaps = false;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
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
        } catch (Throwable e) {
            // Even if the bounce setup throws, the player can still tap on to the failure screen.
            continueReady = true;
            Logger.logException(e, "Exception ViewTapToContinue Level70Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as a failure of the current round.
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    @Override
    public void calculateStars() {
        // Only rounds 1–3 enter the rating; the ratio of used ticks to allowed ticks sets the
        // stars. Example with limits 80, 100 and 140 (320 total): 150 used ticks is not under 144
        // (45%) but is under 176 (55%), giving 4 stars; 240 or more gives 1.
        int totalTicks = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int currentTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (currentTicks < 0.45 * totalTicks) {
            starCount = 5;
        } else if (currentTicks < 0.55 * totalTicks) {
            starCount = 4;
        } else if (currentTicks < 0.65 * totalTicks) {
            starCount = 3;
        } else if (currentTicks < 0.75 * totalTicks) {
            starCount = 2;
        }

    }

    @Override
    public String getExtraMessage() {
        // Four stars adds the be-faster text to the praise; three or fewer get only that text.
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * With tryAgain the current round is replayed, because prepareRound increments it again;
     * otherwise the level starts over from round 1. roundEnded must be cleared, or prepareRound
     * would return early.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            // With orderShown false, the next nextRound rebuilds the grid and shows the targets
            // again.
            orderShown = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        // Without a completed round the message is shown at once. After a win the cards first zoom
        // out, and roundResultListener then shows it.
        prepareRound();
        if (roundCompleted) {
            cardAnimator.animate(roundResultListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            roundCompleted = false;
        } else {
            showRoundResult();
        }
    }

    /**
     * The first half builds a new shuffled grid, zooms it in and then highlights the targets. The
     * second half, reached from orderShownListener, blackens the cards while keeping targetIds and
     * zooms them in to start input.
     */
    @Override
    public void nextRound() {
        Logger.logTrace("nextRound: wasShowedTheOrder: " + orderShown);
        if (orderShown) {
            resetCardColors(false);
            cardAnimator.animate(inputStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            hiddenCardIndices.clear();
            setupCardGrid();
            resetCardColors(true);
            // Taps stay closed while targets are displayed, so during that time they only reach
            // the skip branch.
            acceptingTaps = false;
            cardAnimator.animate(orderHighlightListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Cleared so the next nextRound builds and shows a new grid instead of opening input.
            orderShown = false;
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 44% of the round's own limit, just under the five-star share. Any
                    // round after the second writes key 3.
                    roundScores.put(1, (int) (timeLimitRound1 * 0.44));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.44));
                } else {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.44));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view and state references and stops the timer. Setting roundEnded makes a failure
     * already posted by the timer return without acting.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cards = null;
        random = null;
        shownCards = null;
        targetIds = null;
        wrongView = null;
        lastTappedView = null;
        try {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level70Fragment while canceling timer");
        }
        progressTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancels the tick timer and any pending delayed hide, so a stopped level neither times
        // out nor hides targets later.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        UiHandler.cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and card setup are built once and reused when the view is created again; only
        // the arguments are re-read each time.
        if (rootView == null) {
            initScores();
            levelNumber = 254;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level120, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }
}
