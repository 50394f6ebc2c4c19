/*
 * Runs a three-round memory game over eight cards: each round the cards are shuffled and flashed
 * one by one, then the player must tap them back in that order before a progress-bar countdown
 * runs out. nextRound is entered twice per round, first with retryPending false to flash a fresh
 * sequence into sequenceCards, then with retryPending true to hide the highlights and start the
 * countdown (for rounds after the first, directly from flashDoneListener). One Timer field serves
 * both the flash task and the countdown, so starting either cancels the other. clicked checks taps
 * by position against sequenceCards; a full sequence stores the elapsed ticks as that round's
 * score, while a wrong tap or a timeout reveals the answers and the next tap leads to the failure
 * screen. After the last round, calculateStars turns the summed scores into one to five stars.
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMemoryFragment6 extends BaseLevelFragment {

    /**
     * Holds either the flash timer or the countdown timer; whichever one starts cancels the
     * previous one.
     */
    private Timer timer;
    /**
     * Position of the next expected card within sequenceCards; reset to 0 each round.
     */
    private int tapCount = 0;
    /**
     * The card expected at the latest tap position, taken from sequenceCards rather than the
     * tapped view; non-null with timedOut false marks a wrong-tap failure.
     */
    private TextView lastTappedCard = null;
    /**
     * When true, the next nextRound keeps the flashed sequence and starts the timed tap phase
     * instead of flashing a new one.
     */
    private boolean retryPending = false;
    /**
     * Set once the reveal bounce ends; the next tap on a card then zooms out to the failure
     * screen.
     */
    private boolean wrongAnimPending = false;
    private ArrayList<Integer> cardOrder;
    /**
     * True only while the countdown runs and taps are scored.
     */
    private boolean tapPhase;
    private int tapsPerRound;
    /**
     * Cards in the order they were flashed; index i holds the card the player must tap in position
     * i.
     */
    ArrayList<TextView> sequenceCards;
    /**
     * Shuffled in place before each flash, so its order changes every round.
     */
    ArrayList<TextView> cards;
    private int cardBackRes;

    int cardHighlightRes;
    CardAnimator cardAnimator;
    private Animation.AnimationListener showIntroListener, startTimerListener, roundCompleteListener, failListener;
    Animation.AnimationListener flashDoneListener;
    private Animation.AnimationListener flashStartListener;
    private final int round1Duration;
    private final int round2Duration;
    private final int round3Duration;
    private boolean nextRoundPending = false;
    private boolean timerRunning = false;
    private boolean timedOut = false;

    {
        // Durations are counted in timer ticks: with a 100 ms tickInterval, for example, round 1
        // allows 7000 / 100 = 70 ticks.
        round1Duration = 7000 / tickInterval;
        round2Duration = 9000 / tickInterval;
        round3Duration = 13000 / tickInterval;
    }

    /**
     * Ends the tap phase after a wrong tap or a timeout: stops the countdown, numbers and
     * highlights every flashed card, then bounces the wrong marker.
     */
    private void revealAnswers() {
        try {

            // Skips all work once the fragment is detached, for example when the timeout callback
            // arrives late.
            if (!isAdded()) return;

            timer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
            wrongView.bringToFront();

            if (!timedOut && lastTappedCard != null)
                lastTappedCard.setBackgroundResource(cardHighlightRes);

            for (TextView correctCard : sequenceCards) {
                // Each card occurs only once in sequenceCards, so indexOf gives its own position;
                // the first flashed card shows "1".
                correctCard.setText("" + (sequenceCards.indexOf(correctCard) + 1));
                correctCard.setBackgroundResource(cardHighlightRes);
            }

            // With roundEnded set, clicked routes the next tap to the failure animation instead of
            // scoring it.
            roundEnded = true;
            tapPhase = false;
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if (!isAdded()) return;

                        // Arms the failure transition only while an activity is attached; clicked
                        // consumes the flag.
                        if (getActivity() == null) wrongAnimPending = false;
                        else wrongAnimPending = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            // Even on error, the next tap can still reach the failure screen.
            wrongAnimPending = true;
            Logger.logException(t, "Exception ViewTapToContinue Level6Fragment");
        }
    }

    private boolean awaitingTapToContinue = false;

    /**
     * Marks the continue prompt as pending, so clicked swallows the next tap outside the tap
     * phase, and shows the tap-in-order instruction for the current round.
     */
    private void showTapCardsPrompt() {
        awaitingTapToContinue = true;
        callback.showMessageScreen(
                getLevelTitle(),
                getString(R.string.level6_tap_the_cards_in_order_memorized),
                "",
                String.format(getString(R.string.round_of_format), currentRound, totalRounds)
        );
    }

    @Override
    public void startRound() {
        // prepareRound advances currentRound unless roundEnded is set.
        prepareRound();
        // After a completed round the cards zoom out first and the intro appears when that
        // animation ends; on the first round or after a restart the intro is shown at once.
        if (nextRoundPending) {
            cardAnimator.animate(showIntroListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            nextRoundPending = false;
        } else {
            showRoundIntro();
        }
    }

    /**
     * Builds the listeners that chain the round's phases, gives the eight cards one click handler,
     * turns them face down and sets up the animator; runs once for each inflated root view.
     */
    private void initViews() {

        startTimerListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Clearing retryPending makes the next nextRound flash a fresh sequence.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    retryPending = false;
                    startProgressBar(0);
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd animAfterRound1");
                }
            }
        };

        showIntroListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRoundIntro();

            }
        };

        roundCompleteListener = new Animation.AnimationListener() {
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

        failListener = new Animation.AnimationListener() {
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

        flashDoneListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Round 1 stops at an instruction screen before the tap phase; later rounds call
                // nextRound at once, which, with retryPending now true, hides the highlights and
                // starts the countdown.
                if (!isStopped) {
                    awaitingTapToContinue = true;
                    if (currentRound == 1)
                        showTapCardsPrompt();
                    else
                        nextRound();
                }
            }
        };

        flashStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Flashing begins after a 1000 ms pause, and only if neither a tap phase nor an
                // ended round has begun in the meantime.
                if (!isStopped && !tapPhase && !roundEnded) {
                    final int pause = 1000;
                    startCardFlashing(pause);
                }
            }
        };

        // Keyed by round number 1 to 3; calculateStars reads all three.
        roundScores = new SparseArray<>(3);

        cardBackRes = R.drawable.level168_card1;
        cardHighlightRes = R.drawable.level168_card2;

        new Random();
        sequenceCards = new ArrayList<>();
        cards = new ArrayList<>(8);
        cards.add((TextView) rootView.findViewById(R.id.card1));
        cards.add((TextView) rootView.findViewById(R.id.card2));
        cards.add((TextView) rootView.findViewById(R.id.card3));
        cards.add((TextView) rootView.findViewById(R.id.card4));
        cards.add((TextView) rootView.findViewById(R.id.card5));
        cards.add((TextView) rootView.findViewById(R.id.card6));
        cards.add((TextView) rootView.findViewById(R.id.card7));
        cards.add((TextView) rootView.findViewById(R.id.card8));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setShadowLayer(3,3,3, ColorUtils.black);
        tapToContinueView.setTypeface(AppPreferences.font);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(v);
            }
        };

        // All cards share one listener; clicked decides from the current phase what a tap means.
        for (TextView card : cards) {
            card.setOnClickListener(onClickListener);
            card.setBackgroundResource(cardBackRes);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        cardAnimator = new CardAnimator(4, 2, cards);
        cardAnimator.setDuration(320);
        cardAnimator.setDelay(320);

        cardOrder = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) cardOrder.add(i);
    }

    private void prepareRound() {
        tapCount = 0;
        Collections.shuffle(cardOrder);
        awaitingTapToContinue = false;
        tapPhase = false;
        // After the last round roundEnded stays set, so the counter and texts are left unchanged;
        // restartRound clears it first so a replay can advance.
        if (roundEnded) return;

        // restartRound(false) sets currentRound to 0, so this step makes it 1.
        currentRound += 1;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level6_rules);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Every round requires all eight flashed cards to be tapped; only the time limit
            // grows.
            tapsPerRound = 8;
            maxTime = round1Duration;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            tapsPerRound = 8;
            maxTime = round2Duration;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.one_more_time);
            tapsPerRound = 8;
            maxTime = round3Duration;
        }

        roundText = getRoundText();

        lastTappedCard = null;
        tapToContinueView.setText("");

        wrongAnimPending = false;
    }

    /**
     * Turns the flashed cards face down and blank; with fullReset the sequence is also cleared so
     * a new one can be flashed.
     */
    private void resetCards(boolean fullReset) {
        for (TextView card : sequenceCards) {
            card.setBackgroundResource(cardBackRes);
            card.setText("");
        }
        if (fullReset) sequenceCards.clear();
    }

    @Override
    public void nextRound() {
        // This is the second call of a round: the sequence is kept and hidden, and the countdown
        // starts when the zoom-in ends.
        if (retryPending) {
            resetCards(false);
            cardAnimator.animate(startTimerListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            // This is the first call of a round: the old sequence is cleared and a new one is
            // flashed, and retryPending makes the following call start the tap phase.
            resetCards(true);
            tapPhase = false;
            cardAnimator.animate(flashStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
            retryPending = true;
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A running countdown restarts from elapsedTicks rather than zero; in any other phase the
        // round is reported as failed.
        if (timerRunning) {
            startProgressBar(elapsedTicks);
        } else {
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_on_pause_error), "", getRoundText());
        }
    }

    private void showRoundIntro() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    // true repeats the current round, false starts again from the first round
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareRound adds one, so decrementing repeats this round and 0 restarts at round 1.
            if (tryAgain) currentRound -= 1;
            else currentRound = 0;
            // roundEnded must be cleared or prepareRound would return before advancing; clearing
            // retryPending makes the next nextRound flash a new sequence.
            roundEnded = false;
            retryPending = false;
            timerRunning = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    private void showFailedScreen() {
        try {

            if (!isAdded()) return;

            // Background 0 removes the card drawable from the flashed cards.
            for (TextView correctCard : sequenceCards) {
                correctCard.setBackgroundResource(0);
                correctCard.setText("");
            }
            tapCount = 0;
            // Any scored tap sets lastTappedCard, so a timeout after some correct taps also has it
            // non-null; in that case timedOut picks the time-up message.
            if (lastTappedCard != null && !timedOut) { // Incorrect tap
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level6_you_tapped_wrong_card),
                        "",
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds)
                );
                if (lastTappedCard != null) lastTappedCard.setText("");
            } else { // Out of time
                // Cleared here so that later failures count as wrong taps again until another
                // timeout occurs.
                timedOut = false;
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds)
                );
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level6Fragment setFailedScreen");
        }
    }

    /**
     * Starts the tap phase and a countdown that adds one tick per tickInterval to elapsedTicks,
     * beginning at startingValue.
     */
    private void startProgressBar(int startingValue) {

        elapsedTicks = startingValue;
        tapPhase = true;

        progressBar.setMax(maxTime);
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
                    // The limit is exceeded on the tick after maxTime, for example tick 71 of a
                    // 70-tick round.
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            timerRunning = false;
                            if (getActivity() != null) {
                                // The reveal touches views, so it is posted to the UI thread; if a
                                // tap has already ended the round or left the tap phase, that tap
                                // takes precedence.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (roundEnded || !tapPhase) return;
                                        timedOut = true;
                                        revealAnswers();
                                    }
                                });
                            }
                        }
                        // The task cancels itself even if the round already ended, so the ticking
                        // stops either way.
                        this.cancel();
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Shuffles cards in place for a new flash order, then schedules the flash task; with a 1000 ms
     * pause and a 1250 ms period, cards light at 1000, 2250 … 9750 ms, and the tick at 11000 ms
     * ends flashing.
     */
    private void startCardFlashing(int pause) {
        Collections.shuffle(cards);
        if (timer != null) timer.cancel();
        timer = new Timer();
        CardFlashTask flashTask = new CardFlashTask(this);
        timer.scheduleAtFixedRate(flashTask, pause, 1250);
    }

    private void clicked(View v) {
        try {

            // After a reveal, the first tap starts the zoom-out to the failure screen; later taps
            // do nothing until the flag is set again.
            if (roundEnded) {
                if (wrongAnimPending) {
                    wrongAnimPending = false;
                    cardAnimator.animate(failListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else if (tapPhase) {
                // The expected card is read before tapCount advances, so the first tap is checked
                // against sequenceCards[0]; tapping an already-correct card again fails, because
                // that position expects a different card.
                lastTappedCard = sequenceCards.get(tapCount++);
                if (v.getId() == lastTappedCard.getId()) { // Correct card
                    v.setBackgroundResource(cardHighlightRes);
                    // With eight taps per round, the eighth correct tap ends the round.
                    if (tapCount == tapsPerRound) { // Sequence complete

                        timerRunning = false;
                        timer.cancel();
                        // The score is the number of ticks used, so a lower score is better.
                        roundScores.put(currentRound, elapsedTicks);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);

                        // The final round ends the level through calculateStars and the success
                        // screen; otherwise startRound prepares the next round.
                        if (currentRound == totalRounds) {
                            roundEnded = true;
                            cardAnimator.animate(roundCompleteListener,
                                    CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            nextRoundPending = true;
                            startRound();
                        }
                    }
                } else {
                    // A wrong card fails the round at once.
                    timerRunning = false;
                    revealAnswers();
                }
            } else {
                // Outside the tap phase no tap is scored; a tap only clears the pending continue
                // prompt.
                if (awaitingTapToContinue)
                    awaitingTapToContinue = false;
            }
        } catch (Throwable t) {
            Logger.logException(t, "clicked Level6Fragment ");
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancelling the shared timer stops flashing or the countdown, whichever is running.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onRelease() {
        // Drops the views and the callback and cancels the timer; roundEnded keeps prepareRound
        // from advancing any further.
        releaseViews();
        callback = null;
        roundEnded = true;
        cards = null;
        cardOrder = null;
        sequenceCards = null;
        wrongView = null;
        lastTappedCard = null;

        try {
            if (timer != null) timer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in Release Level6Fragment while canceling timer");
        }
        timer = null;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Credits the current round as solved without any taps; clearing retryPending makes
            // the next nextRound flash a new sequence.
            timerRunning = false;
            retryPending = false;
            if (roundScores != null) {
                // Every round is credited with 44% of its own length. With the 7000/9000/13000
                // ms lengths, the total is 3080 + 3960 + 5720 = 12760 against a 5-star bound of
                // 0.45 × 29000 = 13050.
                if (currentRound == 1)
                    roundScores.put(1, (int) (round1Duration * 0.44));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (round2Duration * 0.44));
                else
                    roundScores.put(3, (int) (round3Duration * 0.44));
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public String getExtraMessage() {
        // Five stars get praise only, four add praise to the speed hint, and fewer get only the
        // hint.
        if (starCount == 5)
            return getString(R.string.you_have_a_great_memory);
        else if (starCount == 4)
            return getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage();
        else
            return getBeFasterMessage();
    }

    @Override
    public void calculateStars() {
        // Scores are ticks used, so a lower sum earns more stars: with a 100 ms tick the budget is
        // 70 + 90 + 130 = 290, and a total of 150 is below 0.55 × 290 = 159.5 but not below 130.5,
        // which gives 4 stars.
        int scoreTotal = round1Duration + round2Duration + round3Duration;
        int currScoreTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        // Totals at or above 75% of the budget keep the minimum of one star.
        starCount = 1;
        if (currScoreTotal < 0.45 * scoreTotal) starCount = 5;
        else if (currScoreTotal < 0.55 * scoreTotal) starCount = 4;
        else if (currScoreTotal < 0.65 * scoreTotal) starCount = 3;
        else if (currScoreTotal < 0.75 * scoreTotal) starCount = 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and listeners are built only once; a reused fragment keeps them and only passes
        // its new arguments to handleExtra.
        if (rootView == null) {
            initScores();
            levelNumber = 304;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level286, container,
                    false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }
}
