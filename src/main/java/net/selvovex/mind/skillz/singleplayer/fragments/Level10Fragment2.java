/*
 * Runs a five-round game in which thirty cards share one colour except a randomly chosen target
 * card, and the player must tap the target before a tick-based timer reaches its limit. startRound
 * advances the round and shows the round texts through the callback, nextRound colours the cards
 * and starts the timer, and onClick ends the round. The number of ticks each round took is stored
 * in roundScores, and calculateStars turns their sum into a star rating after the fifth correct
 * tap. A wrong tap or a timeout plays a wrong animation, and the next tap then shows the failure
 * screen. The flags timerRunning, roundEnded and awaitingTap are shared between the UI thread and
 * the timer thread, and they decide how a tap is handled.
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

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level10Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The card painted in the odd colour for the current round; onClick compares the tapped view's
     * id against it.
     */
    private CardView targetCard;
    private Random randomGenerator;
    private ArrayList<CardView> cards;
    private Timer timer;
    /**
     * Set only when the timer runs out, so the failure screen can pick the time-out message
     * instead of the wrong-colour one; cleared once that message is shown.
     */
    private boolean timedOut;
    private TextView tapToContinueTextView;
    /**
     * Becomes true only after the wrong-tap bounce animation finishes, so taps made during the
     * animation do not open the failure screen early.
     */
    private boolean awaitingTap = false;
    /**
     * True from startTimer until a tap or a wrong-tap animation stops the round; onClick only
     * scores a tap while this holds.
     */
    private boolean timerRunning;

    /**
     * Ends the round without a score: it stops scoring taps, rotates the target card to reveal it,
     * and bounces in the wrong marker.
     */
    private void animateWrongTap() {
        try {
            if (!isAdded()) return;
            timerRunning = false;
            roundEnded = true;
            wrongView.bringToFront();
            targetCard.startAnimation(BaseLevelFragment.createRotateAnimation());

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        // The tap-to-continue prompt is posted with no delay, and awaitingTap is
                        // armed only while an activity is still attached.
                        postTapToContinue(0L);
                        if (getActivity() != null) {
                            awaitingTap = true;
                        } else {
                            awaitingTap = false;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level10Fragment");
        }
    }

    /**
     * Initiates views for fragment
     */
    private void initViews() {
        // The time limit is counted in timer ticks, not milliseconds; for example, a tickInterval
        // of 100 gives 150 ticks.
        maxTime = 15000 / tickInterval;
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);

        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // The cards are added in order card1 to card30, so list indexes 0 to 29 match those ids.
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

        for (CardView cardView : cards) {
            cardView.setOnClickListener(this);
        }

        randomGenerator = new Random();
    }

    private void prepareRound() {
        currentRound++;

        // Only the texts change per round; nextRound picks the target card and colours.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level10_find_and_tap_diff_color);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_do_it_again_this_time_diff);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        } else if (currentRound == 3) {
            // nextRound picks the target again before colouring, so this choice does not decide
            // the coloured card.
            targetCard = cards.get(randomInt(0, 29));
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
        // Resets the round's UI state so that a marker or prompt left over from a failed round
        // does not carry into the new one.
        roundText = getRoundText();

        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        awaitingTap = false;
    }

    /**
     * For example, randomInt(1, 28) calls nextInt(28), which returns 0 to 27, and adding min gives
     * 1 to 28.
     */
    private int randomInt(int min, int max) {
        // random int [min, max] inclusive range
        return randomGenerator.nextInt((max - min) + 1) + min;
    }

    private void setCardsBackgroundColor(int color) {
        for (CardView cardView : cards) {
            cardView.setCardBackgroundColor(color);
        }
    }

    /**
     * Counts ticks from start, so a resumed timer carries on from the saved count; any earlier
     * Timer is cancelled first so that two timers never advance elapsedTicks together.
     */
    private void startTimer(final int start) {
        try {
            elapsedTicks = start;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);

            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "startTimerSlidePictures() Level10Fragment", true);
        }

        // Captures the round this timer belongs to, so a time-out queued from an older round
        // cannot fail the round that is now in play.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Checked on every tick, so setting roundEnded or isStopped elsewhere is
                    // enough to stop this timer thread.
                    if (roundEnded || isStopped) {
                        timer.cancel();
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // At the limit, the task stops itself and hands the time-out to the UI thread,
                    // because the animation and the views must be touched there.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        final Activity activity = getActivity();
                        if (activity != null && isAdded()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped if the player tapped, or the round moved on, between
                                    // the last tick and this runnable running.
                                    if (!roundEnded && round == currentRound) {
                                        timedOut = true;
                                        animateWrongTap();
                                        timer.cancel();
                                        progressBar.setProgress(0);
                                    }
                                }
                            });
                        } else {
                            cancel();
                        }
                    }
                } catch (Throwable e) {
                    Logger.reportException(e, "Exception in Level10Fragment in run()", true);
                }
            }
        }, 20, tickInterval);

        timerRunning = true;
    }

    /**
     * If the round's timer was counting, a new timer is started from the saved elapsedTicks, so
     * play resumes where it paused instead of from zero.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Lower totals earn more stars, measured against the worst case of every round timing out. For
     * example, with maxTime 150 the worst total is 750, the limits are 165, 300, 412.5 and 615,
     * and a total of 200 gets 4 stars.
     */
    @Override
    public void calculateStars() {
        try {
            int maxTotalScore = totalRounds * maxTime;
            int total = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
            starCount = 1;
            if (total < maxTotalScore * 0.22) {
                starCount = 5;
            } else if (total < maxTotalScore * 0.4) {
                starCount = 4;
            } else if (total < maxTotalScore * 0.55) {
                starCount = 3;
            } else if (total < maxTotalScore * 0.82) {
                starCount = 2;
            }
        } catch (Throwable e) {
            // If summing the round scores throws, the rating falls back to the full five stars.
            starCount = 5;
        }
    }

    /**
     * Only a perfect five-star result gets the praise message; any lower rating gets the speed
     * hint.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * Restart level rounds
     * <p>
     * Used when player can try again after fail
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareRound always adds one to the round, so stepping back one first replays the
            // same round, while zero restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Clears the end-of-round flags and the rotation on the old target, so the replayed
            // round starts with taps enabled.
            roundEnded = false;
            awaitingTap = false;

            try {
                targetCard.clearAnimation();
            } catch (Throwable e) {
                Logger.logException(e, "initForTryAgain");
            }

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain()");
        }
    }

    /**
     * Only advances the round and shows its messages; the cards are coloured and timed in
     * nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Picks from indexes 1 to 28, so the first and last cards in the list are never the
            // target.
            targetCard = cards.get(randomInt(1, 28));
            switch (currentRound) {
                case 1:
                    setCardsBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_1_round_1));
                    targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_2_round_1));
                    break;
                case 2:
                    setCardsBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_1_round_2));
                    targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_2_round_2));
                    break;
                case 3:
                    targetCard = cards.get(randomInt(1, 28));
                    setCardsBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_1_round_3));
                    targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_2_round_3));
                    break;
                case 4:
                    setCardsBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_1_round_4));
                    targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_2_round_4));
                    break;
                case 5:
                    setCardsBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_1_round_5));
                    targetCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.level10_color_2_round_5));
                    break;
            }
            // Timing starts only after the colours are set, so the player is never timed against
            // cards that are still being repainted.
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "Next Round, Level10Fragment", true);
        }
    }

    /**
     * Records 20% of the time limit as the round's tick count. If all five rounds are passed this
     * way, the total is 0.2 of the worst case, which is under the 0.22 limit and gives five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                roundScores.put(currentRound, (int) (maxTime * 0.2));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level10Fragment");
        }
    }

    /**
     * Cancels the timer after roundEnded is set, so a tick already running also sees the round as
     * over and stops.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        randomGenerator = null;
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in release in Level10Fragment");
        }
        timer = null;
    }

    /**
     * Stops counting but leaves timerRunning set, which lets onPauseBlocked restart the timer from
     * elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * A tap is handled in one of three ways: during a running round it is scored, after a failed
     * round it opens the failure screen, and otherwise it starts the next round.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;

            if (timerRunning) {
                timer.cancel();
                // The score is the number of ticks taken, and it is recorded even for a wrong tap,
                // before correctness is checked.
                roundScores.put(currentRound, elapsedTicks);
                timerRunning = false;
                // The target is found by view id, because every card shares the same listener.
                if (view.getId() == targetCard.getId()) {
                    // check if last round
                    if (currentRound == 5) {
                        roundEnded = true;
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        //if not - new round
                        timer.cancel();
                        startRound();
                        progressBar.setProgress(0);
                    }
                } else {
                    animateWrongTap();
                    roundEnded = true;
                    timer.cancel();
                    progressBar.setProgress(0);
                }
            } else if (roundEnded) {
                // The failure screen opens only once per failed round, since awaitingTap is
                // cleared at once.
                if (awaitingTap) {
                    awaitingTap = false;
                    try {
                        targetCard.clearAnimation();
                    } catch (Throwable e) {
                        Logger.logException(e, "");
                    }

                    // timedOut tells a timer expiry apart from a wrong tap, so the failure screen
                    // shows the matching message.
                    if (timedOut) {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_time_is_up_you_didnt_tap_any_color), "", getRoundText(), currentRound);
                        timedOut = false;
                    } else {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_you_tapped_wrong_color), "", getRoundText(), currentRound);
                    }
                }
            } else {
                // A tap made while neither the timer is running nor the round has ended starts the
                // next round.
                startRound();
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level10Fragment");
        }
    }

    /**
     * The view is inflated and wired only once; a later call reuses rootView but still resets the
     * progress bar and re-reads the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 10;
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
