/*
 * Runs a three-round memory game: cards light up one at a time in random order, turn face down,
 * and the player must tap them in that order before a tick-based progress bar runs out. startRound
 * prepares the round, nextRound zooms the cards in and starts highlighting, then runs again with
 * replayPending set to hide the cards and start the tap timer. clicked checks each tap against
 * shownCards and stores elapsed ticks per round for calculateStars. The single timer field is
 * replaced by each highlight or progress start, so the two timers never run together.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class MemoryCardsFragment2 extends BaseLevelFragment {

    private boolean waitingForTap = false;
    /**
     * Set only by startProgressBar; while it is set, clicked treats taps as answers.
     */
    private boolean acceptingTaps;
    /**
     * Set after the failure bounce animation ends; the next tap then zooms the cards out to the
     * failed screen and clears it, so that happens once.
     */
    private boolean failPending = false;
    /**
     * The card expected for the last tap; highlighted when the tap was wrong
     */
    private TextView wrongCard = null;
    /**
     * Number of cards highlighted per round, 7 or 8, set by prepareNextRound and read by
     * HighlightCardRunnable and clicked.
     */
    int sequenceLength;
    /**
     * Position in shownCards of the next card the player must tap.
     */
    private int tapIndex = 0;
    /**
     * Chooses the nextRound branch: clear starts a new highlight sequence, set hides the shown
     * cards and starts the tap timer.
     */
    private boolean replayPending = false;
    private int cardBackResource;
    int cardHighlightResource;

    /**
     * Round limits in ticks, milliseconds divided by tickInterval with integer division; a 250 ms
     * tick, for example, gives 7000 / 250 = 28 ticks.
     */
    private final int round1Duration = 7000 / tickInterval;
    private final int round2Duration = 9000 / tickInterval;
    private final int round3Duration = 13000 / tickInterval;

    /**
     * Indices already highlighted this round, cleared by prepareNextRound, so a sequence never
     * repeats a card.
     */
    private HashSet<Integer> usedCardIndices;
    private Random random;
    private int lastPickedIndex;
    ArrayList<TextView> cardViews;
    /**
     * Highlighted cards in the order shown; this is the answer key clicked walks through with
     * tapIndex.
     */
    ArrayList<TextView> shownCards;
    CardAnimator cardAnimator;

    /**
     * When set, startRound zooms the cards out before the next-round message instead of showing it
     * at once.
     */
    private boolean needsNextRound = false;

    /**
     * Timer driving the card highlighting sequence and the round progress bar
     */
    private Timer timer;
    /**
     * Tells onPauseBlocked whether a tap timer can be resumed; set to true only by
     * startProgressBar.
     */
    private boolean timerRunning = false;
    /**
     * Marks a timeout so showTapToContinue and showFailedScreen take the time-up path rather than
     * the wrong-card one.
     */
    private boolean timedOut = false;
    private Animation.AnimationListener restartTimerListener;
    private Animation.AnimationListener nextRoundListener;
    Animation.AnimationListener sequenceDoneListener;
    private Animation.AnimationListener startSequenceListener;
    private Animation.AnimationListener roundWonListener;
    private Animation.AnimationListener failedExitListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation and setup run only on the first call; a later onCreateView reuses the existing
        // views and game state while still applying the arguments.
        if(rootView == null) {
            initScores();
            levelNumber = 196;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level168, container, false);
            setupViews(); // get references to the views
        }
        handleExtra(getArguments());
        return rootView;
    }

    private void setupViews() {
        restartTimerListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing replayPending makes the next nextRound call start a fresh sequence; the
                // tap timer then starts from zero ticks.
                try {
                    replayPending = false;
                    startProgressBar(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }
        };

        nextRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextRoundScreen();
            }
        };

        roundWonListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Stars are computed only here, after clicked has stored the last round's score.
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        };

        failedExitListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }
        };

        // Runs after the highlighted sequence animates out. Round 1 first shows the intro message;
        // later rounds go straight to nextRound, which with replayPending set flips the cards
        // face down and starts the timer.
        sequenceDoneListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!isStopped) {
                    waitingForTap = true;
                    if (currentRound == 1) {
                        showRoundIntro();
                    } else {
                        nextRound();
                    }
                }
            }
        };

        startSequenceListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starts highlighting one second after the zoom-in, unless the level stopped, taps
                // are already accepted, or the round has ended.
                if(!isStopped && !acceptingTaps) {
                    if (!roundEnded) {
                        startSequenceTimer(1000);
                    }
                }
            }
        };

        // Score per round keyed by round number 1 to 3, each the elapsed ticks when the last
        // correct tap landed.
        roundScores = new SparseArray<>(3);

        cardBackResource = R.drawable.level168_card1;
        cardHighlightResource = R.drawable.level168_card2;
        usedCardIndices = new HashSet<>();
        random = new Random();
        shownCards = new ArrayList<>();
        // List order fixes each card's index for pickUniqueCardIndex; sequences draw from all 42
        // cards added below.
        cardViews = new ArrayList<>(30);
        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView)rootView.findViewById(R.id.card2));
        cardViews.add((TextView)rootView.findViewById(R.id.card3));
        cardViews.add((TextView)rootView.findViewById(R.id.card4));
        cardViews.add((TextView)rootView.findViewById(R.id.card5));
        cardViews.add((TextView)rootView.findViewById(R.id.card31));
        cardViews.add((TextView)rootView.findViewById(R.id.card6));
        cardViews.add((TextView)rootView.findViewById(R.id.card7));
        cardViews.add((TextView)rootView.findViewById(R.id.card8));
        cardViews.add((TextView)rootView.findViewById(R.id.card9));
        cardViews.add((TextView)rootView.findViewById(R.id.card10));
        cardViews.add((TextView)rootView.findViewById(R.id.card32));
        cardViews.add((TextView)rootView.findViewById(R.id.card11));
        cardViews.add((TextView)rootView.findViewById(R.id.card12));
        cardViews.add((TextView)rootView.findViewById(R.id.card13));
        cardViews.add((TextView)rootView.findViewById(R.id.card14));
        cardViews.add((TextView)rootView.findViewById(R.id.card15));
        cardViews.add((TextView)rootView.findViewById(R.id.card33));
        cardViews.add((TextView)rootView.findViewById(R.id.card16));
        cardViews.add((TextView)rootView.findViewById(R.id.card17));
        cardViews.add((TextView)rootView.findViewById(R.id.card18));
        cardViews.add((TextView)rootView.findViewById(R.id.card19));
        cardViews.add((TextView)rootView.findViewById(R.id.card20));
        cardViews.add((TextView)rootView.findViewById(R.id.card34));
        cardViews.add((TextView)rootView.findViewById(R.id.card21));
        cardViews.add((TextView)rootView.findViewById(R.id.card22));
        cardViews.add((TextView)rootView.findViewById(R.id.card23));
        cardViews.add((TextView)rootView.findViewById(R.id.card24));
        cardViews.add((TextView)rootView.findViewById(R.id.card25));
        cardViews.add((TextView)rootView.findViewById(R.id.card35));
        cardViews.add((TextView)rootView.findViewById(R.id.card26));
        cardViews.add((TextView)rootView.findViewById(R.id.card27));
        cardViews.add((TextView)rootView.findViewById(R.id.card28));
        cardViews.add((TextView)rootView.findViewById(R.id.card29));
        cardViews.add((TextView)rootView.findViewById(R.id.card30));
        cardViews.add((TextView)rootView.findViewById(R.id.card36));
        cardViews.add((TextView)rootView.findViewById(R.id.card37));
        cardViews.add((TextView)rootView.findViewById(R.id.card38));
        cardViews.add((TextView)rootView.findViewById(R.id.card39));
        cardViews.add((TextView)rootView.findViewById(R.id.card40));
        cardViews.add((TextView)rootView.findViewById(R.id.card41));
        cardViews.add((TextView)rootView.findViewById(R.id.card42));
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setShadowLayer(3, 3, 3, ColorUtils.black);
        tapToContinueView.setTypeface(AppPreferences.font);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(v);
            }
        };

        // Every card shares one listener and starts face down.
        for(TextView card : cardViews) {
            card.setOnClickListener(clickListener);
            card.setBackgroundResource(cardBackResource);
        }

        progressBar= rootView.findViewById(R.id.timeProgressBar);

        cardAnimator = new CardAnimator(7,6,cardViews);
        cardAnimator.setDuration(320);
        cardAnimator.setDelay(320);

    }

    /**
     * Reached only for round 1, after its sequence has animated out.
     */
    private void showRoundIntro() {
        waitingForTap = true;
        callback.showMessageScreen(getLevelTitle(),
                getString(R.string.level6_tap_the_cards_in_order_memorized),
                "",
                String.format(getString(R.string.round_of_format), currentRound, totalRounds));
    }

    /**
     * Tap state resets on every call, but when roundEnded is set it returns before advancing
     * currentRound, so the round number, texts, length and time limit stay as they were.
     */
    private void prepareNextRound() {
        tapIndex = 0;
        waitingForTap = false;
        acceptingTaps = false;
        usedCardIndices.clear();
        if(roundEnded) {
            return;
        }
        // Rounds 1 and 2 highlight 7 cards and round 3 highlights 8; any round above 2 takes the
        // last branch.
        currentRound++;
        if(currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level6_rules);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            sequenceLength = 7;
            maxTime = round1Duration;
        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            sequenceLength = 7;
            maxTime = round2Duration;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.one_more_time);
            sequenceLength = 8;
            maxTime = round3Duration;
        }
        roundText = getRoundText();
        // Cleared so a timeout with no tap at all takes the time-up path in showFailedScreen.
        wrongCard = null;
        tapToContinueView.setText("");
        failPending = false;
    }

    /**
     * Pick a random card index to highlight assuring no indices get picked twice
     * @return Unique random card index
     */
    final int pickUniqueCardIndex() {
        // Retries by recursion until an unused index comes up; with at most 8 picks from 42 cards
        // a free index remains. Any Throwable yields index 0.
        try {
            lastPickedIndex = random.nextInt(cardViews.size());
            if (usedCardIndices.contains(lastPickedIndex)) {
                return pickUniqueCardIndex();
            }
            usedCardIndices.add(lastPickedIndex);
            return lastPickedIndex;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Turns the shown cards face down and blanks their numbers; resetShown also empties the answer
     * key, which is kept when only the tap phase follows.
     */
    private void resetCardBacks(boolean resetShown) {
        for(TextView card : shownCards) {
            card.setBackgroundResource(cardBackResource);
            card.setText("");
        }
        if(resetShown) {
            shownCards.clear();
        }
    }

    /**
     * Clears the shown cards' backgrounds and numbers, then picks the message: no recorded
     * expected card or a timeout means time ran out, otherwise a wrong tap.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            for(TextView card: shownCards) {
                card.setBackgroundResource(0);
                card.setText("");
            }
            tapIndex = 0;
            if(wrongCard == null || timedOut) {
                timedOut = false;
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            } else {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level6_you_tapped_wrong_card),
                        "",
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));
                if(wrongCard != null) {
                    wrongCard.setText("");
                }
            }
        } catch (Throwable e) {
            Logger.logException(e,"Level6Fragment setFailedScreen");
        }
    }

    /**
     * Ends a failed tap phase: stops the timer, reveals the answer key and sets roundEnded so
     * later taps only reach the failed-exit path.
     */
    private void showTapToContinue() {
        try {
            if (!isAdded()) {
                return;
            }
            timer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            wrongView.bringToFront();

            if(!timedOut && wrongCard != null) {
                wrongCard.setBackgroundResource(cardHighlightResource);
            }

            // With sequence A, B, C the cards show 1, 2 and 3, so the player sees the order they
            // missed.
            int count = 0;
            for (TextView card : shownCards) {
                count++;
                card.setText("" + count);
                card.setBackgroundResource(cardHighlightResource);
            }

            roundEnded = true;
            acceptingTaps = false;
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // failPending is set only after the bounce ends and only while an activity
                        // is attached, so taps during the animation do nothing.
                        postTapToContinue(0);
                        if(getActivity() == null) {
                            failPending = false;
                        } else {
                            failPending = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e,"Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            // On an error the next tap can still leave through the failed screen.
            failPending = true;
            Logger.logException(e,"Exception ViewTapToContinue Level6Fragment");
        }
    }

    private void showNextRoundScreen() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * ticks is the starting count: 0 for a new tap phase, or elapsedTicks when onPauseBlocked
     * resumes.
     */
    private void startProgressBar(int ticks) {
        acceptingTaps = true;
        //User has [maxTime] ticks to repeat in correct order
        this.elapsedTicks = ticks;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Periodically check whether the user can still repeat in correct order
        if (timer != null) {
            timer.cancel();
        }
        // A fresh Timer is needed because a cancelled Timer accepts no new tasks; this also stops
        // any highlight timer still held in the field.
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
                    // Advance the progress and check whether time ran out
                    int ticksNow;
                    // Synchronized with clicked, which stores elapsedTicks as the round score
                    // under the same lock.
                    synchronized (MemoryCardsFragment2.this) {
                        ticksNow = ++elapsedTicks;
                    }
                    progressBar.setProgress(ticksNow);
                    // Time is up on the first tick past maxTime: with maxTime 28 the 29th tick
                    // fails the round.
                    if (elapsedTicks > maxTime) {
                        //Check if round ended then cancel
                        if (!roundEnded) {
                            timerRunning = false;
                            //This runnable is outside main thread
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread, because a final correct
                                        // tap or a wrong tap may have ended the round after the
                                        // timer thread queued this.
                                        if (roundEnded || !acceptingTaps) return;
                                        timedOut = true;
                                        showTapToContinue();
                                    }
                                });
                            }
                        }
                        //Cancel this runnable outside UI thread
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Highlights the sequence cards one by one
     */
    private void startSequenceTimer(int initialSequenceDelay) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // One card every 1250 ms after initialSequenceDelay: with 7 cards and a 1000 ms delay the
        // last lights at 8500 ms and the zoom-out starts at 9750 ms.
        timer.scheduleAtFixedRate(new CardHighlightTask(this), initialSequenceDelay, 1250);
    }

    /**
     * Routes a tap by phase: once a round ended it only starts the failed exit when failPending is
     * set, during the tap phase it checks the answer, otherwise it just clears waitingForTap.
     */
    private void clicked(View view) {
        try {
            if(roundEnded) {
                if(failPending) {
                    failPending = false;
                    cardAnimator.animate(failedExitListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
                return;
            }
            if(acceptingTaps) {
                // wrongCard takes the expected card before the comparison, so on a mismatch it
                // already names the card the player should have tapped.
                wrongCard = shownCards.get(tapIndex++);
                if (view.getId() == wrongCard.getId()) {
                    view.setBackgroundResource(cardHighlightResource);
                    // The round is won when tapIndex reaches sequenceLength, e.g. on the 7th
                    // correct tap in round 1.
                    if (tapIndex == sequenceLength) {
                        // Stopping the timer and storing the score share the lock with the tick
                        // increment, so the stored ticks match the last count.
                        synchronized (this) {
                            timerRunning = false;
                            timer.cancel();
                            roundScores.put(currentRound, elapsedTicks);
                        }
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        if(currentRound == totalRounds) {
                            // last round done: compute stars and finish the level
                            roundEnded = true;
                            cardAnimator.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            // continue with the next round
                            needsNextRound = true;
                            startRound();
                        }
                    }
                } else {
                    // show wrong card and return to continue screen
                    timerRunning = false;
                    showTapToContinue();
                }
                return;
            }
            if(waitingForTap) {
                waitingForTap = false;
            }
        } catch (Throwable e) {
            Logger.logException(e,"clicked Level6Fragment ");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // startSequenceTimer never sets timerRunning, so a pause during highlighting, or after the
        // tap timer stopped, ends in the failed screen instead of a resume.
        if(timerRunning) {
            // Resume the progress timer from where it stopped
            startProgressBar(elapsedTicks);
        } else {
            callback.showFailed(getString(R.string.you_failed_upper),
                    getString(R.string.level6_on_pause_error),
                    "",
                    getRoundText());
        }
    }

    @Override
    public void calculateStars() {
        int total = round1Duration + round2Duration + round3Duration;
        int userTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if(userTotal < 0.45*total) {
            starCount = 5;
        } else if(userTotal < 0.55*total) {
            starCount = 4;
        } else if(userTotal < 0.65*total) {
            starCount = 3;
        }
        else if(userTotal < 0.75*total) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if(starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                // Decremented or zeroed because prepareNextRound increments currentRound.
                // tryAgain replays the same round; otherwise play restarts at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Must be cleared before startRound, since prepareNextRound does not advance the round
            // while it is set.
            roundEnded = false;
            replayPending = false;
            timerRunning = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2","button_back_clicked :\n"+e.getMessage());
        }

    }

    @Override
    public void startRound() {
        prepareNextRound();

        // clicked sets needsNextRound only after a won round, so only then do the cards zoom out
        // first; a restart or the first round shows the message at once.
        if(needsNextRound) {
            // Animate cards out
            cardAnimator.animate(nextRoundListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            needsNextRound = false;
        } else {
            // Tell user how to play game
            showNextRoundScreen();
        }
    }

    @Override
    public void nextRound() {
        if(replayPending) {
            resetCardBacks(false);
            cardAnimator.animate(restartTimerListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            resetCardBacks(true);
            // Must be false, or startSequenceListener will not start highlighting.
            acceptingTaps = false;
            cardAnimator.animate(startSequenceListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
            // Set now so the call that follows the highlight sequence takes the hide-and-time
            // branch.
            replayPending = true;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            timerRunning = false;
            replayPending = false;
            if(roundScores != null) {
                if(currentRound == 1) {
                    // A stored score of 0.44 of the round's duration stays below the 0.45 fraction
                    // needed for five stars.
                    roundScores.put(1, (int) (round1Duration * 0.44));
                } else if(currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.44));
                } else {
                    roundScores.put(3, (int) (round3Duration * 0.44));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e,"Exception in passRoundWithMaximum in Level5Fragment");
        }

    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cardViews = null;
        random = null;
        usedCardIndices = null;
        shownCards = null;
        wrongView = null;
        wrongCard = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level6Fragment while canceling timer");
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
}
