/*
 * Runs a three-round card memory level. A random sequence of distinct cards from a grid of thirty
 * is flashed one at a time and then turned face down, and the player must tap the same cards in
 * the same order before a progress-bar clock runs out. A round passes through startRound and
 * prepareRound and the round dialog. Then nextRound's first pass zooms the cards in while
 * RevealCardsTask flashes them, and a second nextRound pass hides them and starts the tap clock.
 * State such as shownCards, tapIndex, acceptingTaps, roundEnded and elapsedTicks is used both on
 * the UI thread and on Timer threads. Won rounds store their elapsed ticks in roundScores, which
 * calculateStars turns into one to five stars.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardMemoryFragment3 extends BaseLevelFragment {


    /**
     * Last index chosen by pickUnusedCard; it is only read back as that method's return value.
     */
    private int pickedIndex;
    /**
     * Card indexes already flashed this round; prepareRound clears it, so each sequence holds
     * distinct cards.
     */
    private HashSet<Integer> usedCardIndexes;
    private Random cardRandom;
    /**
     * True only during the tap phase. startProgressBar sets it; prepareRound, a new reveal in
     * nextRound and onTimeUp clear it.
     */
    private boolean acceptingTaps;
    /**
     * One Timer serves both the reveal sequence and the tap clock; each start cancels the previous
     * Timer, so only one of them runs at a time.
     */
    private Timer timer;
    /**
     * Set while the memorize message is up; a card tap outside a running round only clears it.
     */
    private boolean instructionPending = false;
    /**
     * Raised once the fail bounce has finished and the tap-to-continue prompt is posted; the next
     * tap consumes it and plays the fail zoom-out.
     */
    private boolean tapToContinuePending = false;
    /**
     * Set on every accepted tap to the card the sequence expected at that position; after a miss,
     * onTimeUp turns it face up so the player sees which card was meant.
     */
    private TextView wrongCard = null;
    /**
     * Position in shownCards that the next tap must match.
     */
    private int tapIndex = 0;
    /**
     * Selects which half of a round nextRound runs: false flashes a new sequence, true hides it
     * and starts the clock.
     */
    private boolean secondPass = false;
    /**
     * Per-round limits in ticks, for example 7000 ms divided by tickInterval. They are computed
     * once at construction and serve as the progress bar maximum and as the base of the star
     * thresholds.
     */
    private final int firstRoundTime  = (7000 / tickInterval);
    private final int secondRoundTime = (9000 / tickInterval);
    private final int thirdRoundTime  = (13000 / tickInterval);
    /**
     * Set when a non-final round is won, so startRound zooms the cards out before showing the next
     * round dialog.
     */
    private boolean roundCompletePending = false;
    /**
     * True while the tap clock counts; onPauseBlocked resumes the clock only when it is set and
     * fails the round otherwise.
     */
    private boolean timerRunning = false;

    // Set when the round failed because the time ran out
    private boolean timedOut = false;

    /**
     * Ends the round as lost, for a timeout and for a wrong tap alike. It stops the clock, raises
     * the wrong marker and turns every sequence card face up, numbered 1, 2, 3 in the order it
     * should have been tapped. It then sets roundEnded so that the next tap leads to the fail
     * screen.
     */
    private void onTimeUp() {
        try {
            // Timer callbacks can arrive after the fragment is detached, when touching views or
            // resources would fail.
            if (this.isAdded() == false)
                return;

            timer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
            wrongView.bringToFront();
            // Only for a wrong tap: the expected card at that position is shown face up.
            if (!timedOut && wrongCard != null) {
                wrongCard.setBackgroundResource(cardFrontResId);
            }
            int counter = 0;
            for (TextView shownCard : shownCards) {
                shownCard.setText("" + (++counter));
                shownCard.setBackgroundResource(cardFrontResId);
            }

            roundEnded = true;
            acceptingTaps = false;

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (isAdded() == false)
                            return;
                        // The flag is raised only while an activity is present; clicked then plays
                        // failAnimListener on the next tap.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            tapToContinuePending = false;
                        } else {
                            tapToContinuePending = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            // Even if the end-of-round display throws, the next tap can still reach the fail
            // screen.
            tapToContinuePending = true;
            Logger.logException(e, "Exception ViewTapToContinue Level6Fragment");
        }
    }

    /**
     * Shown after round 1's sequence; instructionPending lets a tap on a card in this state clear
     * the flag without being scored.
     */
    private void showMemorizeInstructions() {
        instructionPending = true;
        callback.showMessageScreen(
                getLevelTitle(),
                getString(R.string.level6_tap_the_cards_in_order_memorized),
                "",
                String.format(getString(R.string.round_of_format), currentRound, totalRounds));
    }

    /**
     * Face-up drawable; cardBackResId holds the face-down one, and initCards sets both.
     */
    int cardFrontResId;

    /**
     * All thirty cards in layout order card1 to card30, so index 0 is card1; pickUnusedCard
     * returns indexes into this list.
     */
    ArrayList<TextView> cards;

    /**
     * The flashed sequence in reveal order; the tap at position tapIndex must hit
     * shownCards.get(tapIndex).
     */
    ArrayList<TextView> shownCards;
    CardAnimator cardAnimator;
    /**
     * Sequence length for the round: 6, then 7, then 8.
     */
    int tapCount;

    private Animation.AnimationListener restartRoundListener;
    private Animation.AnimationListener nextRoundListener;
    private Animation.AnimationListener roundWonListener;
    private Animation.AnimationListener failAnimListener;
    /**
     * Wires the animation listeners, looks up the thirty cards, the wrong marker, the
     * tap-to-continue text and the progress bar, and turns every card face down under one shared
     * click handler. It runs once, from onCreateView, when the root view is first built.
     */
    private void initCards() {

        // Ends the second pass of nextRound. The sequence is face down again, so taps and the
        // clock start from zero.
        restartRoundListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                try {
                    secondPass = false;
                    startProgressBar(0);
                }
                catch (Throwable e)
                {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }
        };

        // Ends the zoom-out after a won round by showing the next round's dialog.
        nextRoundListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                showRoundDialog();
            }
        };
        // Fires after the final round's zoom-out; stars are computed before the success screen
        // reads starCount.
        roundWonListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        };
        // After a loss, the tap-to-continue zoom-out ends here.
        failAnimListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                showFailScreen();
            }
        };
        // Runs once the flashed sequence has zoomed out. Round 1 first shows the memorize
        // instructions. Later rounds call nextRound at once, and since secondPass is already true
        // it hides the cards and starts the clock.
        revealEndListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                if(!isStopped) {
                    instructionPending = true;
                    if (currentRound == 1) {
                        showMemorizeInstructions();
                    } else {
                        nextRound();
                    }
                }
            }
        };

        // After fresh cards zoom in, the first card flashes 1000 ms later. The guard keeps a late
        // animation end from restarting a reveal during taps or after the round has ended.
        showCardsListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                if(!isStopped) {
                    if(!acceptingTaps && !roundEnded)
                        startRevealTimer(1000);
                }
            }
        };
        // Keyed by round number 1 to 3; values are elapsed ticks, and lower means faster.
        roundScores = new SparseArray<Integer>(3);
        cardBackResId = R.drawable.level168_card1;
        cardFrontResId = R.drawable.level168_card2;

        usedCardIndexes = new HashSet<>();
        cardRandom = new Random();
        shownCards = new ArrayList<>();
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
        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView)rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueView.setTypeface(AppPreferences.font);

        // One listener for all cards; clicked tells them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked(view);
            }
        };

        for (TextView v : cards) {
            v.setOnClickListener(clickListener);
            v.setBackgroundResource(cardBackResId);
        }


        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Every zoom in and zoom out below goes through this animator with these 320 ms settings.
        cardAnimator = new CardAnimator(6, 5, cards);
        cardAnimator.setDuration(320);

        cardAnimator.setDelay(320);
    }

    private int cardBackResId;
    /**
     * Advances currentRound and loads that round's texts, sequence length and time limit. Round 1
     * has 6 cards in firstRoundTime, round 2 has 7 in secondRoundTime, and round 3 or any later
     * value has 8 in thirdRoundTime. The per-round counters are reset first, so they are clean
     * even when the method returns early.
     */
    private void prepareRound() {
        tapIndex = 0;
        instructionPending = false;
        acceptingTaps = false;
        usedCardIndexes.clear();
        // After a finished level the round does not advance; for this reason restartRound clears
        // roundEnded before calling startRound.
        if (roundEnded)
            return;

        currentRound++;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level6_rules);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            tapCount = 6;
            maxTime = firstRoundTime;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            tapCount = 7;
            maxTime = secondRoundTime;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText   = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.one_more_time);
            tapCount = 8;
            maxTime = thirdRoundTime;
        }
        roundText = getRoundText();
        wrongCard = null;

        tapToContinueView.setText("");
        tapToContinuePending = false;
    }

    /**
     * Draws random indexes from 0 to 29 until one not used this round comes up, then records and
     * returns it. At most 8 of the 30 are taken in a round, so a free index is left. If anything
     * throws, index 0 is returned.
     */
    final int pickUnusedCard() {
        try {
            pickedIndex = cardRandom.nextInt(cards.size());
            if (usedCardIndexes.contains(pickedIndex))
                return pickUnusedCard();
            else {
                usedCardIndexes.add(pickedIndex);
                return pickedIndex;
            }
        } catch (Throwable e) {
            return 0;
        }
    }
    /**
     * Turns the sequence cards face down and blank. With clearList true it also forgets the
     * sequence before a new reveal; with false it keeps the sequence so taps can be checked
     * against it.
     */
    private void resetCardViews(boolean clearList) {

        for (TextView card : shownCards) {
            card.setBackgroundResource(cardBackResId);
            card.setText("");
        }

        if (clearList) shownCards.clear();
    }


    private Animation.AnimationListener showCardsListener;
    /**
     * Starts a fresh Timer that flashes a card every 1250 ms after initialDelay. Example with 1000
     * ms and 6 cards: cards appear at 1000, 2250 and so on up to 7250 ms, and the seventh tick at
     * 8500 ms zooms them out.
     */
    private void startRevealTimer(int initialDelay) {
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new RevealCardsTask(this), initialDelay, 1250);
    }


    Animation.AnimationListener revealEndListener;
    /**
     * Clears the sequence cards and shows one of two fail messages: a wrong card when wrongCard is
     * set and the loss was no timeout, otherwise time is up. timedOut is reset here so the next
     * round starts unflagged.
     */
    private void showFailScreen() {
        try {
            if (this.isAdded() == false)
                return;

            for (TextView card : shownCards) {
                card.setBackgroundResource(0);
                card.setText("");
            }

            tapIndex = 0;

            // Every accepted tap sets wrongCard, so a timeout after some correct taps still has
            // it; timedOut is what separates the two cases.
            if (wrongCard != null && !timedOut) {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level6_you_tapped_wrong_card),
                        "",
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));

                if (wrongCard != null) {
                    wrongCard.setText("");
                }
            } else {
                // Timeout case
                timedOut = false;
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }

        } catch (Throwable e) {
            Logger.logException(e, "Level6Fragment setFailedScreen");
        }
    }

    /**
     * headerText, ruleText, tapToContinueText and roundText are all filled by prepareRound.
     */
    private void showRoundDialog() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }
    /**
     * Opens the tap phase and runs the clock from startTicks. Every tickInterval ms, on the Timer
     * thread, the counter and the bar advance by one, and the first tick past maxTime hands the
     * loss to onTimeUp on the UI thread. Passing the saved elapsedTicks resumes a paused round
     * with its used time kept.
     */
    private void startProgressBar(int startTicks) {
        acceptingTaps = true;
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        // The bar restarts at 0, but the first tick sets it to startTicks + 1, so a resumed round
        // shows its real progress one tick later.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timerRunning = true;
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public boolean cancel() {
                super.cancel();
                timerRunning = false;
                return true;
            }

            @Override
            public void run() {
                try {

                    progressBar.setProgress(++elapsedTicks);

                    // Example: with maxTime at 70 ticks, tick 71 is the first to trigger. A final
                    // tap can still land before the posted check runs, so the check tests
                    // roundEnded and acceptingTaps again.
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            timerRunning = false;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (roundEnded || !acceptingTaps) return;
                                        timedOut = true;
                                        onTimeUp();
                                    }
                                });
                            }
                        }
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);

    }



    /**
     * Handles a tap in one of three states. After a loss, the first tap after the prompt plays the
     * fail zoom-out. During the tap phase, a tap matching the next sequence card turns it face up,
     * and on the last card it stores the score and ends the level or starts the next round; a miss
     * ends the round through onTimeUp. Otherwise a tap only clears a pending instruction.
     */
    private void clicked(View view) {
        try {

            if (roundEnded) {
                if (tapToContinuePending) {
                    tapToContinuePending = false;
                    cardAnimator.animate(failAnimListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else if (acceptingTaps) {
                // The expected card is kept in wrongCard, so onTimeUp can reveal it if this tap
                // misses.
                wrongCard =  shownCards.get(tapIndex++);

                if (view.getId() == wrongCard.getId()) {
                    view.setBackgroundResource(cardFrontResId);

                    if (tapIndex == tapCount) {
                        timerRunning = false;
                        timer.cancel();
                        // The round's score is its elapsed ticks; lower counts give more stars.
                        roundScores.put(currentRound, elapsedTicks);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);

                        if (currentRound == totalRounds) {
                            roundEnded = true;
                            cardAnimator.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                        else {
                            // Tells startRound to zoom the cards out before the next round dialog
                            // instead of showing it at once.
                            roundCompletePending = true;
                            startRound();
                        }
                    }
                } else {
                    // timedOut stays false here, so the fail screen reports a wrong card.
                    timerRunning = false;
                    onTimeUp();
                }
            } else if (instructionPending)
                instructionPending = false;
        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(timerRunning ) startProgressBar(elapsedTicks);
        else callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_on_pause_error), "", getRoundText());
    }

    @Override
    public void calculateStars() {

        int total = (firstRoundTime + secondRoundTime + thirdRoundTime);
        int sum   = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        int lastCount = 1;
        if( sum < 0.45 * total ) {
            lastCount = 5;
        } else if ( sum < 0.55 * total) {
            lastCount = 4;
        } else if ( sum < 0.65*total) {
            lastCount = 3;
        } else if ( sum < 0.75*total) {
            lastCount = 2;
        }
        starCount = lastCount;
    }

    @Override
    public String getExtraMessage() {

        if (starCount == 5)
            return getString(R.string.you_have_a_great_memory);
        else if (starCount == 4)
            return  getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage();
        else
            return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                this.currentRound--;
            } else {
                this.currentRound = 0;
            }
            roundEnded = false;
            secondPass = false;
            timerRunning = false;
            this.startRound();
        } catch (Throwable exc) {
            Log.w("me2", "button_back_clicked :\n" + exc.getMessage());
        }
    }


    @Override
    public void startRound() {
        prepareRound();

        if (roundCompletePending) {
            cardAnimator.animate(nextRoundListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            roundCompletePending = false;
        } else {
            showRoundDialog();
        }
    }

    @Override
    public void nextRound() {
        if (secondPass) {
            resetCardViews(false);
            cardAnimator.animate(restartRoundListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            resetCardViews(true);
            acceptingTaps = false;
            cardAnimator.animate(showCardsListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
            secondPass = true;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            timerRunning = false;
            secondPass = false;
            if(roundScores != null) {
                if(currentRound == 1)
                    roundScores.put(1, (int) (firstRoundTime * 0.44));
                else if(currentRound == 2)
                    roundScores.put(2, (int) (secondRoundTime * 0.44));
                else
                    roundScores.put(3, (int) (thirdRoundTime * 0.44));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cards = null;
        cardRandom = null;
        usedCardIndexes = null;
        shownCards = null;
        wrongView = null;
        wrongCard = null;
        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable e) {
            Logger.logException(e,
                    "Exception in Release Level6Fragment while canceling timer");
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();
            levelNumber = 168;
            totalRounds = 3;

            // Create the view here from xml
            rootView = inflater.inflate(R.layout.fragment_level168, container,
                    false);
            initCards();
        }

        handleExtra(getArguments());

        return rootView;
    }
}
