/*
 * Runs a three-round memory level on a grid of 35 cards: a random sequence is flashed in red among
 * black decoys, the cards then get random shapes again, and the player must tap the sequence in
 * order before a progress-bar countdown ends. Round flow is chained through animation listeners:
 * startRound loads settings and shows a message, a first nextRound pass zooms in and starts
 * FlashTask, and a second pass hides the pattern and starts the countdown. Then clicked checks
 * each tap. One Timer field serves both flashing and countdown, so starting either cancels the
 * other. Ticks used per round become stars.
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
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class MemoryCardFragment2 extends BaseLevelFragment {
    private Random cardRandom;
    /**
     * Set by the round-1 rule dialog; while input is off, clicked swallows one tap and clears it.
     */
    private boolean ruleShown = false;
    CardAnimator cardAnimator;
    private int cardBackRes;
    int tappedRes;
    /**
     * True once a failed round's bounce has finished and the tap-to-continue prompt is posted; the
     * next card tap consumes it and starts the fail animation.
     */
    private boolean busy = false;
    /**
     * True only while the countdown runs and taps are checked; set by startProgressBar, cleared by
     * prepareRound, nextRound and failRound.
     */
    private boolean inputEnabled;

    /**
     * Card the latest tap was compared with; null until the round's first tap, which helps the
     * failure screens tell a wrong tap from a timeout.
     */
    private TextView expectedCard = null;
    private int tapIndex = 0;
    /**
     * Real cards in flash order, filled by FlashStep; decoys are never added.
     */
    ArrayList<TextView> pattern;
    /**
     * Selects the half of nextRound that runs: false flashes a new pattern, true covers the cards
     * again and starts the countdown.
     */
    private boolean secondPass = false;

    /**
     * Card indexes already picked this round, so no card is flashed twice; cleared in
     * prepareRound.
     */
    private HashSet<Integer> usedCards;
    private TextView tapToContinueTextView;

    ArrayList<TextView> cards;
    private ArrayList<Integer> cardDrawables;
    private int pickedIndex;
    /**
     * Real cards per round (4, 6 or 7); also the number of correct taps that wins the round.
     */
    int sequenceLength;


    // timing
    private final int round1Limit = 7000 /tickInterval;
    private final int round2Limit = 9000 /tickInterval;
    private final int round3Limit = 13000 /tickInterval;
    /**
     * Set when a non-final round is won so startRound zooms the cards out before showing the next
     * message.
     */
    private boolean advancePending = false;
    /**
     * Whether the countdown is live; onPauseBlocked uses it to choose between resuming and
     * failing.
     */
    private boolean timerRunning = false;
    /**
     * Marks a failure caused by the countdown so showFailedDialog shows the time-up text; reset
     * there.
     */
    private boolean timedOut = false;

    private Animation.AnimationListener failListener;
    private Animation.AnimationListener roundWonListener;
    private Animation.AnimationListener resultListener;
    private Animation.AnimationListener startRoundListener;

    /**
     * Ends the round as lost. It stops the active timer, then numbers and reddens every pattern
     * card to reveal the correct order, and bounces a view before posting the tap-to-continue
     * prompt. The next tap reaches clicked's roundEnded branch, which plays the failListener
     * animation.
     */
    private void failRound() {
        try {
            Timer timer = this.timer;
            timer.cancel();

            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            // Skipped after a timeout, when expectedCard may still hold a card from an earlier
            // correct tap.
            if (!timedOut && expectedCard != null) {
                expectedCard.setBackgroundResource(tappedRes);
            }

            int position = 0;
            // Numbering starts at 1, so the first flashed card shows 1.
            for (TextView key : pattern) {
                String number = "" + ++position;
                key.setText(number);
                key.setBackgroundResource(tappedRes);
            }
            roundEnded = true;
            inputEnabled = false;

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);

                        // busy arms the next tap to start the fail animation; it stays false when
                        // the fragment has no activity.
                        if (getActivity() == null) {
                            busy = false;
                        } else {
                            busy = true;
                        }
                    } catch (Throwable tr) {
                        Logger.logException(tr, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable tr) {
            // If an exception interrupts the steps above, busy is still armed so a tap can lead on
            // to the failure screen.
            busy = true;
            Logger.logException(tr, "Exception ViewTapToContinue Level6Fragment");
        }
    }

    /**
     * Turns every pattern card back to the plain card back, removes its number and empties the
     * pattern; also disarms busy.
     */
    private void clearCards() {
        try {
            busy = false;
            for (TextView card : pattern) {
                card.setText("");
                card.setBackgroundResource(cardBackRes);
            }
            pattern.clear();
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in clearAnimation in Level6Fragment");
        }
    }

    /**
     * ruleShown makes clicked swallow one tap that arrives while input is off.
     */
    private void showRuleDialog() {
        ruleShown = true;
        callback.showMessageScreen(getLevelTitle(),
                getString(R.string.level6_tap_the_cards_in_order_memorized),
                "",
                String.format(getString(R.string.round_of_format), currentRound, totalRounds));
    }

    /**
     * Builds all listeners, collections and view references; runs only from onCreateView when
     * rootView is new.
     */
    private void setupViews() {
        // The four shapes randomizeCardBackgrounds picks from with nextInt(4).
        cardDrawables = new ArrayList<>();
        cardDrawables.add(R.drawable.level38_circle);
        cardDrawables.add(R.drawable.level38_circle_2);
        cardDrawables.add(R.drawable.level38_rectangle);
        cardDrawables.add(R.drawable.level38_rectangle_2);

        // End of the second-pass zoom-in: the pattern is hidden now, so reset secondPass and start
        // the countdown from tick 0.
        startRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    secondPass = false;
                    startProgressBar(0);
                } catch (Throwable tr) {
                    Logger.logException(tr, "onAnimationEnd animAfterRound1");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Used after a won round: shows the next round's message once the cards have zoomed out.
        resultListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showResultDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Final round won: compute stars from the three recorded times and show the success
        // screen.
        roundWonListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Plays after the tap that follows a failed round, then shows the failure screen.
        failListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Fires once the flashing is over and the cards have left. Round 1 stops for the rule
        // dialog; later rounds go straight to the reshuffle pass of nextRound.
        patternEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!isStopped) {
                    if (currentRound == 1) {
                        showRuleDialog();
                    } else {
                        nextRound();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // End of the first-pass zoom-in: start flashing unless the level was stopped, input is
        // already on, or the round has ended.
        nextRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(isStopped || inputEnabled || roundEnded) return;
                startHighlighting(delayMs);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // Ticks used per round, keyed by round number 1 to 3.
        roundScores = new SparseArray<>(3);
        // Covered cards show this shape, and tappedRes red when flashed, tapped correctly or
        // revealed after failing.
        cardBackRes = R.drawable.level38_circle;
        tappedRes = R.drawable.level38_red_simple;
        usedCards = new HashSet<>();
        cardRandom = new Random();
        pattern = new ArrayList<>();

        // This order fixes each card's index for pickCard; 35 cards are added.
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

        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // One listener for all cards; clicked tells them apart by view id.
        View.OnClickListener cardClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked(view);
            }
        };
        for (TextView card : cards) {
            card.setOnClickListener(cardClickedListener);
            card.setBackgroundResource(cardBackRes);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // 7 × 5 matches the 35 cards added above.
        cardAnimator = new CardAnimator(7, 5, cards);
        cardAnimator.setDuration(350);
        cardAnimator.setDelay(500);
    }

    /**
     * Resets the per-round tap state. Then, unless the round has ended, it advances currentRound
     * and loads that round's settings: sequence length 4, 6 or 7, the countdown limit, and a flash
     * period of 1250, 900 or 750 ms. When roundEnded is set it returns right after the reset, so
     * the round number and settings stay as they were.
     */
    private void prepareRound() {
        tapIndex = 0;
        ruleShown = false;
        inputEnabled = false;
        usedCards.clear();

        if(roundEnded) return;

        ++currentRound;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level38_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            sequenceLength = 4;
            maxTime = round1Limit;
            tapToContinueText = "";
            delayMs = 1250;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            sequenceLength = 6;
            maxTime = round2Limit;
            tapToContinueText = "";
            delayMs = 900;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.one_more_time);
            sequenceLength = 7;
            maxTime = round3Limit;
            tapToContinueText = "";
            delayMs = 750;
        }
        roundText = getRoundText();

        expectedCard = null;
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        busy = false;
    }

    /**
     * Draws a random card index not used yet this round, retrying recursively on repeats. A round
     * picks at most 10 of the 35 cards (7 real plus 3 decoys), so free indexes remain.
     */
    final int pickCard() {
        pickedIndex = cardRandom.nextInt(cards.size());
        if (usedCards.contains(pickedIndex))
            return pickCard();
        usedCards.add(pickedIndex);
        return pickedIndex;
    }

    /**
     * Gives every card a random shape, which also hides any red flash; clearSequence also empties
     * the pattern for a fresh sequence.
     */
    private void randomizeCardBackgrounds(boolean clearSequence) {
        for (TextView card : cards) {
            card.setBackgroundResource(cardDrawables.get(cardRandom.nextInt(4)));
        }
        if(clearSequence) pattern.clear();
    }

    /**
     * Resets the pattern cards and tap position, then shows the wrong-card or time-up text; the
     * time-up branch clears timedOut for the next attempt.
     */
    private void showFailedDialog() {
        try {
            if (!isAdded()) return;
            clearCards();
            tapIndex = 0;

            if (!timedOut && expectedCard!= null) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level6_you_tapped_wrong_card),
                        getString(R.string.level6_can_you_be_more_careful),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));

                if(expectedCard != null) {
                    expectedCard.setText("");
                }
            } else {
                timedOut = false;
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        getString(R.string.have_you_fallen_asleep),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "LevelFragment setFailedScreen");
        }
    }

    private void showResultDialog() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Shared by flashing and countdown; each start cancels the previous Timer first.
     */
    private Timer timer;

    /**
     * Starts or resumes the countdown from elapsedTicks and enables input. Every tickInterval ms
     * the task advances the bar. Once the count passes maxTime, it fails the round as a timeout on
     * the UI thread and cancels itself. onPauseBlocked resumes by passing a nonzero value.
     */
    private void startProgressBar(int elapsedTicks) {
        try {
            inputEnabled = true;
            this.elapsedTicks = elapsedTicks;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            timerRunning = true;
            timer.scheduleAtFixedRate(new TimerTask() {
                // Overridden so any cancellation, including the self-cancel below, also clears
                // timerRunning.
                @Override
                public boolean cancel() {
                    super.cancel();
                    timerRunning = false;
                    return true;
                }

                @Override
                public void run() {
                    try {
                        progressBar.setProgress(++MemoryCardFragment2.this.elapsedTicks);
                        // Example: with maxTime 70 the timeout fires on tick 71, the first past
                        // the limit.
                        if (MemoryCardFragment2.this.elapsedTicks > maxTime) {
                            if (!roundEnded) {
                                timerRunning = false;
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rechecked on the UI thread because the player may
                                            // have finished or failed the round after this tick
                                            // posted.
                                            if (roundEnded || !inputEnabled) return;
                                            timedOut = true;
                                            failRound();
                                        }
                                    });
                            }
                            cancel();
                        }
                    } catch (Throwable tr) {
                        Logger.reportException(tr, "scheduleAtFixedRate Level38Fragment",  true);
                    }
                }
            }, initialDelay, tickInterval);
        } catch (Throwable tr) {
            Logger.reportException(tr, "startProgressBar Level38Fragment",  true);
        }

    }
    private int delayMs;

    /**
     * Schedules FlashTask with delayMs as both first delay and period, so in round 1 a card
     * flashes every 1250 ms; the old timer is cancelled because the field is shared.
     */
    private void startHighlighting(int flashDelayMs) {

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new FlashTask(this), delayMs, delayMs);
    }

    Animation.AnimationListener patternEndListener;
    private Animation.AnimationListener nextRoundListener;


    /**
     * Routes a card tap by state. After a failed round it starts the fail animation once. While
     * input is off it swallows one tap after the rule dialog. During the countdown it compares the
     * tap with the next pattern card.
     */
    private void clicked(View view) {
        try {
            if (roundEnded) {
                if (busy) {
                    busy = false;
                    cardAnimator.animate(failListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                if (!inputEnabled) {
                    if (ruleShown) {
                        ruleShown = false;
                        return;
                    }
                } else {
                    // tapIndex advances before the comparison; showFailedDialog resets it after a
                    // wrong tap.
                    expectedCard = pattern.get(tapIndex++);
                    if (view.getId() == expectedCard.getId()) {
                        view.setBackgroundResource(tappedRes);
                        // Round won once tapIndex reaches sequenceLength, e.g. the fourth correct
                        // tap in round 1.
                        if(tapIndex == sequenceLength) {
                            timerRunning = false;
                            timer.cancel();
                            // Ticks used this round; calculateStars sums these.
                            roundScores.put(currentRound, elapsedTicks);

                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.INVISIBLE);

                            if (currentRound == totalRounds) {
                                roundEnded = true;
                                cardAnimator.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                            } else {
                                // Makes startRound zoom the cards out before the next round's
                                // message.
                                advancePending = true;
                                startRound();
                            }
                        }
                    } else {
                        timerRunning = false;
                        failRound();
                        return;
                    }
                }
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "clicked Level6Fragment ");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timerRunning) {
            startProgressBar(elapsedTicks);
        } else {
            callback.showFailed(getLevelTitle(),
                    getString(R.string.level6_on_pause_error),
                    "",
                    getRoundText());
        }

    }

    @Override
    public void calculateStars() {
        int totalTicks = round1Limit + round2Limit + round3Limit;
        int tempScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if(tempScore < totalTicks*(0.55)) {
            starCount = 5;
        } else if( tempScore < totalTicks*(0.65)) {
            starCount = 4;
        } else if( tempScore < totalTicks*(0.75)) {
            starCount = 3;
        } else if( tempScore < totalTicks*(0.85)) {
            starCount = 2;
        }
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            secondPass = false;
            timerRunning = false;
            clearCards();
            startRound();
        } catch (Throwable tr) {
            Log.w("me2", "button_back_clicked :\n" + tr.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        if (advancePending) {
            cardAnimator.animate(resultListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            advancePending = false;
        } else {
            showResultDialog();
        }
    }

    @Override
    public void nextRound() {
        if (secondPass) {
            randomizeCardBackgrounds(false);
            cardAnimator.animate(startRoundListener, CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            randomizeCardBackgrounds(true);
            inputEnabled = false;
            cardAnimator.animate(nextRoundListener, CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
            secondPass = true;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            timerRunning = false;
            secondPass = false;
            if(roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Limit * 0.54));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Limit * 0.54));
                } else {
                    roundScores.put(3, (int) (round3Limit * 0.54));
                }
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cards = null;
        cardRandom = null;
        usedCards = null;

        pattern = null;
        wrongView = null;
        expectedCard = null;
        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in Release Level6Fragment while canceling timer");
        }
        timer = null;
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer!=null) timer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 38;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level38, container, false);
            setupViews();
        }
        handleExtra(getArguments());
        return rootView;
    }


}
