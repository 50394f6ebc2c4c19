/*
 * Runs a five-round timed level in which thirty cards share one color except a randomly chosen
 * target card, which the player must tap before the time bar fills. onCreateView inflates the
 * layout once and initViews collects the cards; startRound calls setupRound to pick the round's
 * texts and hands them to callback.showMessage, while nextRound colors the cards and starts a
 * Timer whose ticks advance the progress bar off the UI thread. onClick stops the timer and stores
 * the elapsed ticks as the round's score; a correct tap advances, or after round five computes
 * stars, while a wrong tap or a timeout plays the failure animation and the next tap opens the
 * failure screen. The flags tapEnabled, isTimerRunning, roundEnded and timeUp are shared between
 * the timer thread, animation callbacks and click handling.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class FindOddColorCardFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Becomes true only after the failure animation ends; onClick accepts one tap while it is set
     * to open the failure screen and clears it, so further taps do nothing.
     */
    private boolean tapEnabled = false;
    /**
     * Set once the round timer is scheduled and cleared on a card tap or a failure; onClick uses
     * it to tell a scoring tap from a tap after the round, and onPauseBlocked restarts the timer
     * only while it is set.
     */
    private boolean isTimerRunning;
    /**
     * Thirty cards in layout order card1 to card30, so list index 0 is card1; indexes into this
     * list pick the target.
     */
    private ArrayList<CardView> cards;
    /**
     * The card with the odd color in the current round; onClick matches a tap against it by view
     * id.
     */
    private CardView targetCard;
    private TextView tapToContinueTextView;
    private Random random;

    // Level 10: Find different color card

    private void animateWrongCard() {
        try {
            if (!isAdded()) {
                return;
            }
            // Clearing these first sends later taps into onClick's roundEnded branch and makes the
            // timer task cancel itself on its next tick.
            isTimerRunning = false;
            roundEnded = true;
            // Bringing the wrong marker to the front keeps it drawn above the card grid.
            wrongView.bringToFront();
            // The rotation is applied to the target card, not to the tapped one, so it lands on
            // the correct card whatever was tapped.
            targetCard.startAnimation(createRotateAnimation());
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Taps are accepted only after the bounce finishes; if the fragment has
                        // lost its activity the flag stays false, so no failure screen can be
                        // requested.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            tapEnabled = false;
                            return;
                        }
                        tapEnabled = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level10Fragment");
        }
    }

    private void initViews() {
        // maxTime counts ticks, not milliseconds: 15 seconds divided by the tick interval, so a
        // 100 ms interval would give 150 ticks.
        maxTime = 15000 / tickInterval;
        // Keyed by round number 1 to 5, each entry holding the ticks that round took.
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        cards = new ArrayList<>(30);
        cards.add((CardView) rootView.findViewById(R.id.card1));
        cards.add((CardView) rootView.findViewById(R.id.card2));
        cards.add((CardView) rootView.findViewById(R.id.card3));
        cards.add((CardView) rootView.findViewById(R.id.card4));
        cards.add((CardView) rootView.findViewById(R.id.card5));
        cards.add((CardView) rootView.findViewById(R.id.card6));
        cards.add((CardView) rootView.findViewById(R.id.card7));
        cards.add((CardView) rootView.findViewById(R.id.card8));
        cards.add((CardView) rootView.findViewById(R.id.card9));
        cards.add((CardView) rootView.findViewById(R.id.card10));
        cards.add((CardView) rootView.findViewById(R.id.card11));
        cards.add((CardView) rootView.findViewById(R.id.card12));
        cards.add((CardView) rootView.findViewById(R.id.card13));
        cards.add((CardView) rootView.findViewById(R.id.card14));
        cards.add((CardView) rootView.findViewById(R.id.card15));
        cards.add((CardView) rootView.findViewById(R.id.card16));
        cards.add((CardView) rootView.findViewById(R.id.card17));
        cards.add((CardView) rootView.findViewById(R.id.card18));
        cards.add((CardView) rootView.findViewById(R.id.card19));
        cards.add((CardView) rootView.findViewById(R.id.card20));
        cards.add((CardView) rootView.findViewById(R.id.card21));
        cards.add((CardView) rootView.findViewById(R.id.card22));
        cards.add((CardView) rootView.findViewById(R.id.card23));
        cards.add((CardView) rootView.findViewById(R.id.card24));
        cards.add((CardView) rootView.findViewById(R.id.card25));
        cards.add((CardView) rootView.findViewById(R.id.card26));
        cards.add((CardView) rootView.findViewById(R.id.card27));
        cards.add((CardView) rootView.findViewById(R.id.card28));
        cards.add((CardView) rootView.findViewById(R.id.card29));
        cards.add((CardView) rootView.findViewById(R.id.card30));

        // Every card shares this fragment as its listener; onClick tells them apart by view id.
        for (CardView card : cards) {
            card.setOnClickListener(this);
        }

        random = new Random();
    }

    private void setupRound() {
        // The round is incremented before the texts are chosen, so the first call after a reset to
        // zero plays round 1; restartRound relies on this by stepping back one round before
        // calling.
        currentRound++;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level10_find_and_tap_diff_color);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_do_it_again_this_time_diff);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        } else if (currentRound == 3) {
            targetCard = cards.get(randomInRange(0, 29));
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_do_it_again_this_time_diff);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_do_it_again_this_time_diff);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        } else if (currentRound == 5) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_last_round_hardest);
            tapToContinueText = getString(R.string.level10_tap_again_the_different_color);
        }

        roundText = getRoundText();

        // Clearing the hint, hiding the wrong marker and disabling taps removes the failure state
        // left by a previous round.
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        tapEnabled = false;
    }

    private int randomInRange(int min, int max) {
        // Inclusive at both ends: nextInt yields 0 to max - min, then min is added, so
        // randomInRange(1, 28) gives 1 to 28 and indexes 0 and 29 are never picked by nextRound.
        return random.nextInt((max - min) + 1) + min;
    }

    private void setAllCardsColor(int color) {
        for (CardView card : cards)
            card.setCardBackgroundColor(color);
    }

    /**
     * One Timer per round; startTimer cancels the previous one before creating a new one.
     */
    private Timer timer;
    /**
     * Set only when the time runs out; onClick reads it to choose the time-up message over the
     * wrong-tap message, then resets it.
     */
    private boolean timeUp;

    private void startTimer(final int elapsedTicksValue) {
        try {
            // Taking the start value lets onPauseBlocked resume from ticks already counted; the
            // bar is reset to zero but jumps back to the count on the first tick.
            elapsedTicks = elapsedTicksValue;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);
            // Cancelling the previous timer keeps two tasks from counting the same round.
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "startTimerSlidePictures() Level10Fragment", true);
        }
        // The new Timer is created even if the cleanup above threw, so isTimerRunning is still set
        // below.
        timer = new Timer();
        // Runs on the Timer's background thread, first after 20 ms and then every tickInterval ms
        // at a fixed rate.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Once the round has ended or the level is stopped, the task cancels the whole
                    // Timer as well as itself, so no further ticks run.
                    if (roundEnded || isStopped) {
                        timer.cancel();
                        cancel();
                        return;
                    }
                    ++elapsedTicks;
                    progressBar.setProgress(elapsedTicks);
                    // At maxTime the task stops itself and hands the failure to the UI thread,
                    // because animateWrongCard changes views.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        Activity activity = getActivity();
                        if (activity != null && isAdded()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-checking on the UI thread skips the timeout when a tap
                                    // ended the round between the last tick and this runnable.
                                    if (!roundEnded) {
                                        timeUp = true;
                                        animateWrongCard();
                                        timer.cancel();
                                        progressBar.setProgress(0);
                                    }
                                }
                            });
                        } else {
                            cancel();
                        }
                    }
                } catch (Throwable t) {
                    Logger.reportException(t, "Exception in Level10Fragment in run()", true);
                }
            }
        }, 20, tickInterval);
        isTimerRunning = true;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarting with the saved tick count lets the round keep the time already used.
        if (isTimerRunning) startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        try {
            // max is the tick total if every round ran out; with 5 rounds and maxTime 150 it is
            // 750, and fewer ticks earn more stars: under 165 five, under 300 four, under 412.5
            // three, under 615 two, otherwise one.
            int max = (totalRounds) * (maxTime);
            int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
            starCount = 1;
            if (score < 0.22 * max) {
                starCount = 5;
            } else if (score < 0.40 * max) {
                starCount = 4;
            } else if (score < 0.55 * max) {
                starCount = 3;
            } else if (score < 0.82 * max) {
                starCount = 2;
            }
        } catch (Throwable t) {
            starCount = 5;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star result gets the praise message; any lower count gets the shared
        // be-faster message.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Stepping back one round makes setupRound's increment replay the same round, while
            // zero restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            tapEnabled = false;
            try {
                // Removes the rotation left on the target by the failure animation before the
                // round is shown again.
                targetCard.clearAnimation();
            } catch (Throwable t) {
                Logger.logException(t, "initForTryAgain");
            }
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "initForTryAgain()");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        // Only the texts are shown here; the cards are recolored and the timer started in
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // The target is drawn from indexes 1 to 28; coloring all cards first and then the
            // target leaves exactly one card in the second color.
            targetCard = cards.get(randomInRange(1, 28));
            if (currentRound == 1) {
                setAllCardsColor(AppUtils.ColorUtils.getColor(R.color.level195_color_1_round_1));
                targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level195_color_2_round_1));
            } else if (currentRound == 2) {
                setAllCardsColor(AppUtils.ColorUtils.getColor(R.color.level195_color_1_round_2));
                targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level195_color_2_round_2));
            } else if (currentRound == 3) {
                targetCard = cards.get(randomInRange(1, 28));
                setAllCardsColor(AppUtils.ColorUtils.getColor(R.color.level195_color_1_round_3));
                targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level195_color_2_round_3));
            } else if (currentRound == 4) {
                setAllCardsColor(AppUtils.ColorUtils.getColor(R.color.level195_color_1_round_4));
                targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level195_color_2_round_4));
            } else if (currentRound == 5) {
                setAllCardsColor(AppUtils.ColorUtils.getColor(R.color.level195_color_1_round_5));
                targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level195_color_2_round_5));
            }
            // roundEnded must be cleared before startTimer, or the first tick would see it set and
            // cancel the new timer.
            roundEnded = false;
            startTimer(0);
        } catch (Throwable t) {
            Logger.reportException(t, "Next Round, Level10Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // With maxTime 150 this stores 30 ticks for the round, counted in calculateStars like
            // a fast correct tap; the cast drops any fraction.
            if (roundScores != null)
                roundScores.put(currentRound, (int) (maxTime * 0.2)); //1/5 of the max time
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level10Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Marking the round ended makes any tick still queued cancel itself, and the timer is also
        // cancelled directly below.
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        targetCard = null;
        wrongView = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in release in Level10Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // isTimerRunning stays set here, so a later onPauseBlocked restarts the timer from the
        // saved elapsedTicks.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onClick(View clickedView) {
        try {
            if (!isAdded()) {
                return;
            }
            // Three cases: while the timer runs a tap scores, after the round ends a tap may open
            // the failure screen, and otherwise a tap calls startRound.
            if (isTimerRunning) {
                timer.cancel();
                // The score is stored for correct and wrong taps alike, as the ticks elapsed, so a
                // lower value is better.
                roundScores.put(currentRound, elapsedTicks);
                isTimerRunning = false;
                if (clickedView.getId() == targetCard.getId()) {
                    roundEnded = true;
                    // Only the fifth correct tap ends the level; earlier ones go straight to the
                    // next round's message.
                    if (currentRound == 5) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        timer.cancel();
                        startRound();
                        progressBar.setProgress(0);
                    }
                } else {
                    animateWrongCard();
                    roundEnded = true;
                    timer.cancel();
                    progressBar.setProgress(0);
                }
            } else if (roundEnded) {
                // Taps made while the failure animation plays are ignored because tapEnabled is
                // still false.
                if (tapEnabled) {
                    tapEnabled = false;
                    try {
                        targetCard.clearAnimation();
                    } catch (Throwable t) {
                        Logger.logException(t, "");
                    }
                    if (timeUp) {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_time_is_up_you_didnt_tap_any_color), "", getRoundText(), currentRound);
                        timeUp = false;
                    } else {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_you_tapped_wrong_color), "", getRoundText(), currentRound);
                    }
                }
            } else {
                startRound();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level10Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The root view is kept across view recreation, so scores, layout and cards are set up
            // only once; later calls only reset the progress bar and reread the arguments.
            initScores();
            levelNumber = 195;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level10, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

}
