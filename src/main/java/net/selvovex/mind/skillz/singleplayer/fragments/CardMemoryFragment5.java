/*
 * Runs a three-round card memory level on twelve cards: each round lights a shuffled sequence of
 * 7, 8 or 9 cards one by one, then the player taps them in the same order before a tick-counted
 * limit expires. nextRound alternates phases: one call starts the reveal on roundTimer through
 * CardMemoryRevealTask, the next starts the tap phase, where clicked checks each tap against
 * selectedCards. A wrong tap or a timeout goes through onRoundTimeout and then, on a further tap,
 * showFailedScreen; clearing round three turns the recorded tick counts into stars. Timer threads
 * post UI work to the activity, and boolean flags decide which phase a tap belongs to.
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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardMemoryFragment5 extends BaseLevelFragment {
	
    /**
     * Indices 0 to 11 into cards, reshuffled by prepareRound each round; the reveal reads it
     * through nextCardIndex.
     */
    private ArrayList<Integer> cardOrder;
    /**
     * Position in cardOrder of the last revealed card; reset to 0 each round and pre-incremented,
     * so a round reads positions 1 to sequenceLength.
     */
    private int revealIndex;
    /**
     * One Timer shared by the reveal and the tap phase; each start method cancels the previous one
     * before replacing it.
     */
    private Timer roundTimer;
    private int cardBackResId;
    /**
     * Drawable for both revealed cards and correctly tapped cards.
     */
    int cardHighlightResId;
    /**
     * The twelve playable cards; their list order is the index space of cardOrder.
     */
    ArrayList<TextView> cards;
    /**
     * Cards revealed this round, in reveal order; the tap phase compares each tap with the entry
     * at tapIndex.
     */
    ArrayList<TextView> selectedCards;
    /**
     * Number of cards revealed and taps needed this round: 7, 8 or 9, set by prepareRound.
     */
    int sequenceLength;
    /**
     * True during the tap phase: startProgressTimer sets it, while prepareRound, nextRound's
     * reveal branch and onRoundTimeout clear it; clicked judges taps only while it holds.
     */
    private boolean isShowingSequence;
    /**
     * Set when the memorize phase ends; a tap outside the other phases only clears it.
     */
    private boolean awaitingContinue = false;
    /**
     * Set once the failure bounce finishes; the next tap clears it and leads to showFailedScreen,
     * so one loss yields one failed screen.
     */
    private boolean readyToContinue = false;
    /**
     * Card expected at the last judged tap, taken from selectedCards; null until the round's first
     * tap, which showFailedScreen treats as a timeout.
     */
    private TextView wrongCard = null;
    /**
     * Taps judged so far in the tap phase, which is also the index of the next expected card.
     */
    private int tapIndex = 0;
    /**
     * Chooses nextRound's branch: false starts the reveal and flips it to true; true starts the
     * tap phase, and failedAnimationListener flips it back.
     */
    private boolean isRetry = false;
    /**
     * Round time limits in ticks; for example 7000 ms with a 100 ms tick gives 70 ticks, and
     * integer division drops any remainder.
     */
    private final int round1Limit;
    private final int round2Limit;
    private final int round3Limit;
    /**
     * Set after a non-final round is cleared so that startRound zooms the cards out before the
     * next round's dialog.
     */
    private boolean showNextRound = false;
    /**
     * True while the tap-phase clock counts; onPauseBlocked resumes the clock only when it is set.
     */
    private boolean timerRunning = false;
    /**
     * Set only when the clock expires; it lets onRoundTimeout and showFailedScreen tell a timeout
     * from a wrong tap.
     */
    private boolean timedOut = false;
    CardAnimator cardAnimator;
    /**
     * Listeners handed to CardAnimator; each end callback moves the level on to its next step.
     */
    private Animation.AnimationListener retryListener;
    private Animation.AnimationListener startTimerListener;
    Animation.AnimationListener memorizeDoneListener;
    private Animation.AnimationListener roundWonListener;
    private Animation.AnimationListener nextRoundListener;
    private Animation.AnimationListener failedAnimationListener;

    public CardMemoryFragment5() {
        super();
        // Limits are converted from milliseconds into counts of tickInterval, the unit used by
        // elapsedTicks and the progress bar.
        round1Limit = 7000 / tickInterval;
        round2Limit = 9000 / tickInterval;
        round3Limit = 13000 / tickInterval;
    }

    /**
     * Ends the tap phase as a loss, for both a timeout and a wrong tap: it stops the clock, shows
     * the expected order numbered 1 to n on the revealed cards, and arms readyToContinue once the
     * bounce finishes.
     */
    private void onRoundTimeout() {
        try {
            // Timer callbacks can arrive after the fragment is detached, so nothing is touched
            // then.
            if (!isAdded()) return;

            roundTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(ImageView.INVISIBLE);


            wrongView.bringToFront();

            // On a wrong tap, wrongCard is the card that should have been tapped, so it is lit as
            // well.
            if (!timedOut) {
                if (wrongCard != null) {
                    wrongCard.setBackgroundResource(cardHighlightResId);
                }
            }
            // Reveal the expected order on the selected cards
            for (int i = 0; i < selectedCards.size(); ++i) {
                TextView tile = selectedCards.get(i);
                tile.setText("" + (i + 1));
                tile.setBackgroundResource(cardHighlightResId);
            }

            // With roundEnded set, the next tap in clicked takes the continue path instead of
            // being judged.
            roundEnded = true;
            isShowingSequence = false;
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        if (getActivity() == null) {
                            readyToContinue = false;
                        } else {
                            readyToContinue = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            // Even when an error occurs, a further tap can still reach the failed screen.
            readyToContinue = true;
            Logger.logException(e, "Exception ViewTapToContinue Level6Fragment");
        }
    }

    /**
     * Round 1 only: a message screen asking for the memorized order, showing the current and total
     * round numbers.
     */
    private void showMemorizedDialog() {
        awaitingContinue = true;
        callback.showMessageScreen(getLevelTitle(),
                getString(R.string.level6_tap_the_cards_in_order_memorized), "",
                String.format(getString(R.string.round_of_format), currentRound, totalRounds));
    }

    /**
     * Builds the animation listeners, collects the twelve cards with a shared click handler, and
     * fills cardOrder with 0 to 11; onCreateView calls it once per inflated view.
     */
    private void initViews() {
        failedAnimationListener = new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
            }

            @Override
			public void onAnimationEnd(Animation animation) {
                try {
                    // Clearing isRetry here makes the following nextRound start a fresh reveal,
                    // and the tap clock starts from tick 0 once the cards have zoomed back in.
                    isRetry = false;
                    startProgressTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }

            @Override
			public void onAnimationRepeat(Animation animation) {
            }
        };

        nextRoundListener = new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
            }

            @Override
			public void onAnimationEnd(Animation animation) {
                showRoundDialog();
            }

            @Override
			public void onAnimationRepeat(Animation animation) {
            }
        };

        roundWonListener = new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
            }

            @Override
			public void onAnimationEnd(Animation animation) {
                // starCount must be computed before the success screen reads it.
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }

            @Override
			public void onAnimationRepeat(Animation animation) {
            }
        };

        retryListener = new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
            }

            @Override
			public void onAnimationEnd(Animation animation) {
                // After a loss the cards zoom out, and the failed screen comes next.
                showFailedScreen();
            }

            @Override
			public void onAnimationRepeat(Animation animation) {
            }
        };

        // Called after the last reveal. Round 1 first shows an instruction dialog. Later rounds go
        // straight to the tap phase through nextRound.
        memorizeDoneListener = new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
            }

            @Override
			public void onAnimationEnd(Animation animation) {
                if (!isStopped) {
                    awaitingContinue = true;
                    if (currentRound == 1) {
                        showMemorizedDialog();
                    } else {
                        nextRound();
                    }
                }
            }

            @Override
			public void onAnimationRepeat(Animation animation) {
            }
        };

        startTimerListener = new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
            }

            @Override
			public void onAnimationEnd(Animation animation) {
                // Guards against a stop, a phase change or a finished round during the zoom-in;
                // the first card lights 1000 ms later.
                if (!isStopped && !isShowingSequence && !roundEnded) {
                    startRevealTimer(1000);
                }
            }

            @Override
			public void onAnimationRepeat(Animation animation) {
            }
        };

        // Keyed by round number, with the ticks used in that round as the value.
        roundScores = new SparseArray<Integer>(3);
        cardBackResId = R.drawable.level168_card1;
        cardHighlightResId = R.drawable.level168_card2;

        new Random();
        selectedCards = new ArrayList<TextView>();
        cards = new ArrayList<TextView>(30);
        cards.add((TextView) rootView.findViewById(R.id.card1));
        cards.add((TextView) rootView.findViewById(R.id.card2));
        cards.add((TextView) rootView.findViewById(R.id.card3));
        cards.add((TextView) rootView.findViewById(R.id.card6));
        cards.add((TextView) rootView.findViewById(R.id.card7));
        cards.add((TextView) rootView.findViewById(R.id.card8));
        cards.add((TextView) rootView.findViewById(R.id.card11));
        cards.add((TextView) rootView.findViewById(R.id.card12));
        cards.add((TextView) rootView.findViewById(R.id.card13));
        cards.add((TextView) rootView.findViewById(R.id.card16));
        cards.add((TextView) rootView.findViewById(R.id.card17));
        cards.add((TextView) rootView.findViewById(R.id.card18));
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView =  (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setShadowLayer(3, 3, 3, ColorUtils.black);
        tapToContinueView.setTypeface(AppPreferences.font);

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                clicked(v);
            }
        };
        // Every card starts face down and sends its taps to clicked.
        for (TextView tile : cards) {
            tile.setOnClickListener(listener);
            tile.setBackgroundResource(cardBackResId);
        }
        progressBar =  (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Animator that zooms the whole grid in or out between phases, using 320 ms timings.
        cardAnimator = new CardAnimator(4, 3, cards);
        cardAnimator.setDuration(320);
        cardAnimator.setDelay(320);

        cardOrder = new ArrayList<Integer>();
        for (int i = 0; i < cards.size(); ++i) {
            cardOrder.add(i);
        }
    }

    /**
     * Resets the per-round counters and reshuffles, then, unless the round has ended, advances
     * currentRound and sets its dialog texts, sequence length and time limit; for example, from
     * round 1 it moves to round 2 with 8 cards and round2Limit.
     */
    private void prepareRound() {
        tapIndex = 0;
        revealIndex = 0;
        Collections.shuffle(cardOrder);
        awaitingContinue = false;
        isShowingSequence = false;
        // While roundEnded is set the round number stays put; restartRound clears the flag first
        // so that the increment happens.
        if (roundEnded) {
            return;
        }
        ++currentRound;
        // Only round 1 shows the rules; round 3 and any later round use the last branch.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level6_rules);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            sequenceLength = 7;
            maxTime = round1Limit;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            sequenceLength = 8;
            maxTime = round2Limit;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.one_more_time);
            sequenceLength = 9;
            maxTime = round3Limit;
        }
        roundText = getRoundText();

        wrongCard = null;
        tapToContinueView.setText("");
        readyToContinue = false;
    }

    /**
     * Because of the pre-increment, the first reveal reads cardOrder[1]; cardOrder holds 12
     * distinct indices and at most 9 are read, so the revealed cards all differ. Any exception
     * yields card 0.
     */
    final int nextCardIndex() {
        try {
            return cardOrder.get(++revealIndex);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Turns the revealed cards face down and blank; false keeps their order for the tap phase, and
     * true empties it before a new reveal.
     */
    private void resetCards(boolean clearSelection) {
        for (TextView view : selectedCards) {
            view.setBackgroundResource(cardBackResId);
            view.setText("");
        }
        if (clearSelection) {
            selectedCards.clear();
        }
    }

    /**
     * Clears the card faces and picks the message: a timeout, or a round with no tap at all,
     * reports that time is up; otherwise it reports a wrong tap.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            for (TextView view : selectedCards) {
                // Resource 0 removes the background entirely instead of showing the card back.
                view.setBackgroundResource(0);
                view.setText("");
            }
            tapIndex = 0;
            if (wrongCard == null || timedOut) {
                // Cleared here so that the next round starts without the timeout mark.
                timedOut = false;
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level6_you_tapped_wrong_card), "",
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));
                if (wrongCard != null) {
                    wrongCard.setText("");
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level6Fragment setFailedScreen");
        }
    }

    /**
     * Shows the round's intro using the texts that prepareRound chose.
     */
    private void showRoundDialog() {
        callback.showMessage(headerText, ruleText,
                tapToContinueText, roundText, delay);
    }

    /**
     * Runs the tap-phase clock from startAt ticks: each tick adds one to elapsedTicks and to the
     * bar, and once the count passes maxTime the timeout runs on the UI thread; with maxTime 70
     * and startAt 0 that happens on the 71st tick. onPauseBlocked passes the saved count to
     * resume.
     */
    private void startProgressTimer(int startAt) {
        isShowingSequence = true;
        elapsedTicks = startAt;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        timerRunning = true;
        roundTimer.scheduleAtFixedRate(new TimerTask() {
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
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            timerRunning = false;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked on the UI thread, since a final tap or a wrong
                                        // tap may have ended the phase after this tick posted.
                                        if (roundEnded || !isShowingSequence) return;
                                        timedOut = true;
                                        onRoundTimeout();
                                    }
                                });
                            }
                        }
                        // The task stops itself after the limit whether or not it posted a
                        // timeout.
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Runs one reveal step every 1250 ms after the given delay; in round 1, with 7 cards and a
     * 1000 ms delay, the cards light at 1000 through 8500 ms and the reveal ends at 9750 ms.
     */
    private void startRevealTimer(int delay) {
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new CardMemoryRevealTask(this), delay, 1250);
    }

    /**
     * Routes every card tap by phase: a continue tap after a loss, a judged tap during the tap
     * phase, otherwise a dismissal of awaitingContinue.
     */
    private void clicked(View v) {
        try {
            if (roundEnded) {
                // Only one continue tap counts per loss, because readyToContinue is cleared at
                // once.
                if (readyToContinue) {
                    readyToContinue = false;
                    cardAnimator.animate(retryListener,
                            CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else if (isShowingSequence) {
                // The expected card is taken and tapIndex advanced before comparing, so after a
                // miss wrongCard names the expected card.
                wrongCard = selectedCards.get(tapIndex++);
                // The revealed cards are distinct views, so tapping an already lit card again
                // counts as wrong.
                if (v.getId() == wrongCard.getId()) {
                    v.setBackgroundResource(cardHighlightResId);
                    if (tapIndex == sequenceLength) {
                        timerRunning = false;
                        roundTimer.cancel();
                        // The score is the number of ticks used; fewer ticks earn more stars.
                        roundScores.put(currentRound, elapsedTicks);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(ImageView.INVISIBLE);
                        if (currentRound == totalRounds) {
                            // roundEnded, with readyToContinue false, makes taps during the win
                            // animation do nothing.
                            roundEnded = true;
                            cardAnimator.animate(roundWonListener,
                                    CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            // startRound advances the round, and showNextRound makes it zoom the
                            // cards out first.
                            showNextRound = true;
                            startRound();
                        }
                    }
                } else {
                    // A wrong tap takes the same loss path as a timeout, with timedOut left false.
                    timerRunning = false;
                    onRoundTimeout();
                }
            } else if (awaitingContinue) {
                awaitingContinue = false;
            }
        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }
    }

    @Override
	public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timerRunning) {
            startProgressTimer(elapsedTicks);
        } else {
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_on_pause_error), "", getRoundText());
        }
    }

    @Override
	public void calculateStars() {
        int totalTime = round1Limit + round2Limit + round3Limit;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalScore < totalTime * 0.45) {
            starCount = 5;
        } else if (totalScore < totalTime * 0.55) {
            starCount = 4;
        } else if (totalScore < totalTime * 0.65) {
            starCount = 3;
        } else if (totalScore < totalTime * 0.75) {
            starCount = 2;
        }
    }

    @Override
	public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage();
        }
        return getBeFasterMessage();
    }

    @Override
	public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                --currentRound;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            isRetry = false;
            timerRunning = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }
    
    @Override
	public void startRound() {
        prepareRound();
        if (showNextRound) {
            cardAnimator.animate(nextRoundListener,
                    CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            showNextRound = false;
        } else {
            showRoundDialog();
        }
    }

    @Override
	public void nextRound() {
        if (isRetry) {
            resetCards(false);
            cardAnimator.animate(failedAnimationListener,
                    CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            resetCards(true);
            isShowingSequence = false;
            cardAnimator.animate(startTimerListener,
                    CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
            // Set after starting the reveal so that the following call enters the tap phase.
            isRetry = true;
        }
    }

    @Override
	public void passRoundWithMaximum() {

        try {
            // Clearing isRetry makes the next round begin with a reveal.
            timerRunning = false;
            isRetry = false;

            // Credits 44% of the round's limit, below the 45% fraction used for five stars.
            if (roundScores != null) {
                if (currentRound == 1) {
                    // For example, a 70-tick limit stores (int) 30.8 = 30.
                    roundScores.put(1, (int) (round1Limit * 0.44));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Limit * 0.44));
                } else {
                    roundScores.put(3, (int) (round3Limit * 0.44));
                }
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
        cardOrder = null;
        selectedCards = null;
        wrongView = null;
        wrongCard = null;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level6Fragment while canceling timer");
        }
        roundTimer = null;
    }

    @Override
	public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 233;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level233, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

}
