/*
 * Runs a five-round memory level on a grid of 51 card views. Each round lights a random subset of
 * cards, hides them, then times the player while they tap the lit cards back. Control passes
 * through animation listeners: startRound and setupRound pick the round's settings and show a
 * prompt. nextRound first shows and lights the shuffled cards; the hide animation sets orderShown
 * and calls nextRound again to show them dark and start the tick timer, and clicked judges each
 * tap. A full set of correct taps starts the next round or, after the last, computes stars from
 * the tick counts of rounds 1 to 3. A wrong tap or a timeout reveals the answer and waits for a
 * tap before the failure screen; canTap, orderShown, roundEnded and tapToContinuePending together
 * decide what a tap does.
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
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MemoryCardFragment extends BaseLevelFragment {

    /**
     * All 51 cards in the order they are added in initViews, used for repainting, click wiring and
     * as the animator's view order.
     */
    private ArrayList<TextView> cardViews;
    /**
     * The same cards in a new random order each round; the first highlightCount entries are the
     * lit ones. setupRound empties it and showShuffledCards refills it.
     */
    private List<TextView> shuffledCards;

    /**
     * How many cards are lit this round: 6 in round 1, one more each round, up to 10 from round 5.
     */
    private int highlightCount;

    /**
     * View ids of this round's lit cards. They are kept after the cards go dark so taps can still
     * be checked against them.
     */
    private HashSet<Integer> highlightedIds;
    /**
     * Ids of lit cards tapped so far. Being a set, a second tap on the same lit card is not
     * counted again.
     */
    private HashSet<Integer> tappedIds;


    private View backgroundLayout;

    private TextView tapToContinueTextView;

    /**
     * Last card tapped while taps were judged, whether right or wrong. endRound leaves it green,
     * and showFailedScreen reads it together with timedOut.
     */
    private View wrongCard;
    /**
     * Milliseconds the lit cards stay visible before the automatic hide: 4000 in round 1 rising to
     * 15000 in round 5.
     */
    protected int roundDelay;

    /**
     * Background timer that advances the progress bar; startProgressTimer replaces it each tapping
     * phase.
     */
    private Timer progressTimer;
    private Animation.AnimationListener highlightListener;
    private Animation.AnimationListener startTimerListener;
    /**
     * True from the end of the dark-cards animation until the round is won or lost; only then are
     * taps judged as answers.
     */
    private boolean canTap;
    /**
     * Raised once the failure reveal has finished animating; the next tap consumes it and leads to
     * the failure screen.
     */
    private boolean tapToContinuePending = false;

    /**
     * False while the lit cards are on show, true once they are hidden. nextRound uses it to
     * choose between the display phase and the tapping phase.
     */
    private boolean orderShown = false;
    /**
     * Time limits in ticks: milliseconds divided by tickInterval with integer division, so 8000 ms
     * at a 100 ms tick gives 80 ticks.
     */
    private final int timeLimitRound1 = 8000 / tickInterval;
    private final int timeLimitRound2 = 10000 / tickInterval;
    private final int timeLimitRound3 = 14000 / tickInterval;
    private final int timeLimitRound4 = 17000 / tickInterval;
    private final int timeLimitRound5 = 20000 / tickInterval;

    /**
     * Animator over the current round's cards, rebuilt by showShuffledCards at the start of each
     * round's display phase.
     */
    private CardAnimator animator;
    private Animation.AnimationListener failedListener;
    private Animation.AnimationListener hideListener;
    private Animation.AnimationListener promptListener;
    private Animation.AnimationListener roundWonListener;
    /**
     * Set when a non-final round is won so that startRound zooms the cards out before the next
     * prompt, instead of showing the prompt at once.
     */
    private boolean roundAdvancePending;
    private boolean timerActive;
    /**
     * Marks a timeout so showFailedScreen does not report a wrong card, since wrongCard is also
     * set by correct taps. showFailedScreen clears it after use.
     */
    private boolean timedOut = false;


    public MemoryCardFragment() {

    }

    /**
     * Ends the round as a failure, after a wrong tap or a timeout. It stops the timer, reveals
     * which cards were lit and blocks answers. Once the wrong marker has bounced in, it shows the
     * tap-to-continue hint; the failure screen itself waits for the next tap in clicked.
     */
    private void endRound() {
        try {
            if (!isAdded()) return;
            progressTimer.cancel();

            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            for (int i = 0; i < cardViews.size(); i++) {
                // Lit cards turn orange to show the answer. Every other card goes black except
                // wrongCard, which keeps the green that clicked gave a wrong card.
                if (highlightedIds.contains(cardViews.get(i).getId()))
                    cardViews.get(i).setBackgroundResource(R.drawable.level64_orange);
                else if (cardViews.get(i) != wrongCard) {
                    cardViews.get(i).setBackgroundResource(R.drawable.level64_black);
                }
            }

            // With roundEnded set, clicked sends every later tap down the failure path, and the
            // timer's UI runnable returns without ending the round again.
            roundEnded = true;
            canTap = false;
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // The hint is posted before the flag is raised. Without an activity the
                        // flag stays false, so taps do nothing.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            tapToContinuePending = false;
                            return;
                        }
                        tapToContinuePending = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            // Even when the steps above throw, the flag is raised so a tap can still move on to
            // the failure screen.
            tapToContinuePending = true;
            Logger.logException(e, "Exception ViewTapToContinue Level70Fragment");
        }
    }

    /**
     * Refills shuffledCards with every card, makes each visible, shuffles the order and builds a
     * fresh animator. nextRound calls it once per round, at the start of the display phase.
     */
    private void showShuffledCards() {

        ArrayList<View> animationViews = new ArrayList<>();

        final int currentRound = this.currentRound;

        for (int i = 0; i < cardViews.size(); i++) {
            final TextView cardView = cardViews.get(i);
            // Clears any leftover animation, such as the rotation a wrong card got in clicked,
            // before the zoom animations run again.
            cardView.clearAnimation();
            shuffledCards.add(cardView);
            cardView.setVisibility(View.VISIBLE);
            animationViews.add(cardView);
        }

        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();

        // Only shuffledCards is randomized; animationViews stays in the order of cardViews, so the
        // animator always walks the cards in the same sequence.
        Collections.shuffle(shuffledCards);
        startCardAnimation(7, 8, animationViews);
    }

    /**
     * Runs once, when the layout is first inflated. It creates the listeners that chain a round's
     * phases, the score and id collections, and the Random. It then finds the 51 cards and other
     * views and routes every card tap to clicked.
     */
    private void initViews() {
        // Fires after the cards zoom back in dark: answers are now accepted and the tick timer
        // starts from zero.
        startTimerListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    canTap = true;
                    startProgressTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        // Shows the next round's prompt once a won round's cards have zoomed out.
        promptListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showPrompt();
            }
        };
        // After the last round's cards zoom out, stars are computed first, because getExtraMessage
        // reads starCount when it builds the success text.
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
        // Opens the failure screen after the tap-to-continue tap has zoomed the cards out.
        failedListener = new Animation.AnimationListener() {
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
        hideListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // A delayed hide and a skip tap can both start the OUT animation. The orderShown guard
            // makes sure nextRound() runs only once per round.
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + isStopped);
                if (!isStopped && !orderShown) {
                    orderShown = true;
                    nextRound();
                }
            }
        };

        // After the shuffled cards zoom in, lights this round's cards and schedules the automatic
        // hide, unless the level is stopped.
        highlightListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isStopped) {
                    highlightCards(roundDelay);
                }
            }
        };


        // Per-round scores keyed by round number, each the elapsed tick count at the moment the
        // last lit card was tapped.
        roundScores = new SparseArray<>(3);

        shuffledCards = new ArrayList<>();
        this.random = new Random();
        highlightedIds = new HashSet<>();
        tappedIds = new HashSet<>();

        backgroundLayout = rootView.findViewById(R.id.background_layout);

        // Every card starts black and unlit; taps only count for ids that highlightCards later
        // lights.
        cardViews = new ArrayList<>(51);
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

        wrongView = ((ImageView) rootView.findViewById(R.id.viewWrong));

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3.0F, 3.0F, 3.0F, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);


        View.OnClickListener cardClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(v);
            }
        };

        for (TextView cardView : cardViews) {
            cardView.setOnClickListener(cardClickedListener);
            cardView.setBackgroundResource(R.drawable.level64_black);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    private void startCardAnimation(int startValue, int endValue, ArrayList<View> animationViews) {
        animator = new CardAnimator(startValue, endValue, animationViews);
        final int animationDuration = 320;
        animator.setDelay(animationDuration);
        animator.setDuration(animationDuration);
    }

    /**
     * Clears the last round's selections and state flags, then, unless the round has ended,
     * advances currentRound and loads its settings. Each round adds one lit card and lengthens
     * both the time limit and the display time; round 5 and any later round share the last branch.
     */
    private void setupRound() {
        orderShown = false;
        canTap = false;
        shuffledCards.clear();
        tappedIds.clear();
        highlightedIds.clear();

        // Returning here leaves currentRound and the texts unchanged. That is why restartRound
        // clears roundEnded before calling startRound.
        if (roundEnded) return;

        // restartRound(true) after failing round 3 sets currentRound to 2, and this increment
        // brings it back to 3.
        currentRound++;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            highlightCount = 6;
            maxTime = timeLimitRound1;
            roundDelay = 4000;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            highlightCount = 7;
            maxTime = timeLimitRound2;
            roundDelay = 7000;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            highlightCount = 8;
            maxTime = timeLimitRound3;
            roundDelay = 10000;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            highlightCount = 9;
            maxTime = timeLimitRound4;
            roundDelay = 13000;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.one_more_time);
            highlightCount = 10;
            maxTime = timeLimitRound5;
            roundDelay = 15000;
        }

        roundText = getRoundText();

        // A fresh round starts with no failure state: no wrong card, an empty hint and the wrong
        // marker hidden.
        wrongCard = null;
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinuePending = false;
    }

    /**
     * Paints every card black. With clearSelection it also forgets the lit and tapped ids;
     * nextRound passes false when the cards go dark so answers can still be checked.
     */
    private void resetCards(boolean clearSelection) {
        for (TextView cardView : cardViews) {
            cardView.setBackgroundResource(R.drawable.level64_black);
        }

        if (clearSelection) {
            highlightedIds.clear();
            tappedIds.clear();
        }
    }

    /**
     * Picks the failure text. A tapped card without a timeout gives the wrong-card message;
     * otherwise the time-up text is shown. Both carry a "round x of totalRounds" label.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (wrongCard != null && !timedOut)
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_you_tapped_wrong_card), "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            else {
                // Cleared so a later wrong-tap failure is not reported as a timeout.
                timedOut = false;
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), getString(R.string.have_you_fallen_asleep), String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level6Fragment setFailedScreen");
        }
    }

    /**
     * Asks the host to show the header, rule, hint and round label that setupRound prepared for
     * this round.
     */
    private void showPrompt() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Counts ticks from tickValue on a background Timer, starting after initialDelay and repeating
     * every tickInterval ms, moving the bar forward one step per tick. Once the count passes
     * maxTime the round times out on the UI thread, and the task cancels itself.
     */
    private void startProgressTimer(int tickValue) {
        elapsedTicks = tickValue;

        progressBar.setMax(maxTime);
        progressBar.setProgress(0);

        progressBar.setVisibility(View.VISIBLE);
        // Cancelling the previous timer first keeps two tasks from advancing elapsedTicks at the
        // same time.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {

            // Overridden so timerActive drops whenever the task is cancelled, including the
            // self-cancel after a timeout.
            @Override
            public boolean cancel() {
                super.cancel();
                timerActive = false;
                return true;
            }

            @Override
            public void run() {
                try {
                    progressBar.setProgress(++elapsedTicks);
                    // The timeout fires on the tick after the limit: with maxTime 80, the 81st
                    // tick ends the round.
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded) {
                            timerActive = false;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread, because a last correct
                                        // tap or a wrong tap may have ended the round between the
                                        // tick and this runnable.
                                        if (roundEnded || !canTap) return;
                                        timedOut = true;
                                        endRound();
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
     * Lights the first highlightCount cards of the shuffled order and records their ids. After
     * delay ms it zooms the cards out with hideListener, which moves the round on to the tapping
     * phase. A tap during the display can skip the wait; see clicked.
     */
    private void highlightCards(final int delay) {
        for (int j = 0; j < highlightCount; j++) {
            shuffledCards.get(j).setBackgroundResource(R.drawable.level64_orange);
            highlightedIds.add(shuffledCards.get(j).getId());
        }

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped if a tap already hid the cards or tapping has begun, so this
                            // delayed hide starts at most once.
                            if (!canTap && !orderShown)
                                animator.animate(hideListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                    }, delay);
                }
            });
    }

    /**
     * Handles every card tap, in three modes. After a failure, the tap moves on to the failure
     * screen. While answers are accepted, the tap judges the card. While the lit cards are still
     * on show, the tap hides them early.
     */
    private void clicked(View v) {
        try {
            if (roundEnded) {
                if (tapToContinuePending) {
                    tapToContinuePending = false;
                    animator.animate(failedListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else if (canTap) {
                // Recorded on every judged tap, so it holds the most recent card, not only a wrong
                // one.
                wrongCard = v;
                if (highlightedIds.contains(v.getId())) {
                    tappedIds.add(v.getId());
                    v.setBackgroundResource(R.drawable.level64_orange);

                    // tappedIds only ever receives lit ids, so equal sizes mean every lit card was
                    // found; in round 1 this happens on the sixth different lit card.
                    if (highlightedIds.size() == tappedIds.size()) {
                        progressTimer.cancel();
                        // The ticks used so far become the round's score; fewer ticks lead to more
                        // stars.
                        roundScores.put(currentRound, elapsedTicks);

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (currentRound == totalRounds) {
                            roundEnded = true;
                            animator.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            roundAdvancePending = true;
                            // startRound runs setupRound, which advances currentRound. Because
                            // roundAdvancePending is set, it zooms the cards out before the
                            // prompt.
                            startRound();
                        }
                    }
                } else {
                    v.setBackgroundResource(R.drawable.level64_green);
                    v.startAnimation(createRotateAnimation());
                    endRound();
                }
            } else {
                // Once the cards are hidden (orderShown), or while none are lit, taps are ignored
                // until startTimerListener enables them.
                if (canTap || orderShown || highlightedIds.isEmpty())
                    return;
                else {
                    // Cancels the scheduled automatic hide before starting the hide now, so the
                    // hide is not launched twice from two sources.
                    UiHandler.cancelAll();
                    animator.animate(hideListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }
    }

    /**
     * Reports a failure through the host with the cannot-be-paused message and the current round
     * label.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares the total ticks of rounds 1 to 3 with the sum of their limits; scores from rounds 4
     * and 5 are not read. At a 100 ms tick the base is 80 + 100 + 140 = 320 ticks. A total under
     * 144 gives five stars, under 176 four, under 208 three, under 240 two, and anything else one.
     */
    @Override
    public void calculateStars() {
        int baseScore = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (score < baseScore * .45)
            starCount = 5;
        else if (score < baseScore * .55)
            starCount = 4;
        else if (score < baseScore * .65)
            starCount = 3;
        else if (score < baseScore * .75)
            starCount = 2;
    }

    /**
     * Chooses the success text from starCount, so it must run after calculateStars.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.you_have_a_great_memory);
        else if (starCount == 4)
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        else
            return getBeFasterMessage();
    }

    /**
     * With tryAgain, currentRound steps back one so that setupRound's increment replays the same
     * round; otherwise the level restarts at round 1. Both flags are cleared so setupRound does
     * not return early and nextRound begins with the lit-card phase.
     */
    @Override
    public void restartRound(final boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            roundEnded = false;
            orderShown = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Prepares the next round and shows its prompt. Only after a won round does it zoom the old
     * cards out first.
     */
    @Override
    public void startRound() {
        setupRound();

        if (roundAdvancePending) {
            animator.animate(promptListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            roundAdvancePending = false;
        } else {
            showPrompt();
        }
    }

    /**
     * Runs twice per round. With orderShown false it shuffles, shows and lights the cards.
     * hideListener then calls it with orderShown true to bring the cards back dark and start the
     * timed answer phase.
     */
    @Override
    public void nextRound() {
        Logger.logTrace("nextRound: wasShowedTheOrder: " + orderShown);

        if (orderShown) {
            // Ids are kept, because taps in the coming phase are checked against them.
            resetCards(false);
            animator.animate(startTimerListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            showShuffledCards();
            resetCards(true);
            canTap = false;
            animator.animate(highlightListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 44% of the round's tick limit, just under the five-star 45% threshold. Rounds
        // past 2 all write slot 3.
        try {
            // Cleared so the next nextRound begins with the lit-card phase.
            orderShown = false;
            // At a 100 ms tick, round 1 stores (int)(80 * 0.44) = 35 ticks.
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (timeLimitRound1 * 0.44));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (timeLimitRound2 * 0.44));
                else
                    roundScores.put(3, (int) (timeLimitRound3 * 0.44));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Cancels the timer and drops the callback, views and collections. roundEnded is set so that a
     * timer runnable that was already posted returns without ending the round.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        cardViews = null;
        random = null;
        shuffledCards = null;
        highlightedIds = null;
        wrongView = null;
        wrongCard = null;
        try {
            if (progressTimer != null)
                progressTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level70Fragment while canceling timer");
        }
        progressTimer = null;
    }

    /**
     * Stops the tick timer and drops delayed UiHandler tasks, such as a scheduled automatic hide,
     * so no phase advances while the level is stopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (progressTimer != null)
            progressTimer.cancel();
        UiHandler.cancelAll();
    }

    /**
     * Inflates the layout and builds the views only on the first call; later calls reuse rootView
     * with its current state. The fragment arguments are handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 317;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level317, container, false);

            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }
}
