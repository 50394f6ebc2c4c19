/*
 * Runs a five-round timed level: nine card images are shuffled, numbered by hidden string tags and
 * shrunk by different percent margins, and the player must tap the card whose tag equals
 * nextNumber. startRound calls prepareRound to reset state and show the round message through the
 * callback, and nextRound lays out and tags the cards and starts a fixed-rate Timer. onClick
 * judges each tap: a right tap stores the elapsed ticks as that round's score, and after round
 * five calculateStars turns the sum into stars, lower totals earning more. A wrong tap or a
 * timeout marks the expected card, and the following tap reports failure. The flags roundActive,
 * roundEnded and pendingFailure, shared with the timer thread, decide which taps count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;

public class CardOrderFragment extends BaseLevelFragment implements View.OnClickListener {
    private Timer timer;
    /**
     * Compared against the tapped card's tag; no method here changes it, so the target tag stays 1
     * in every round.
     */
    private int nextNumber = 1;
    /**
     * Set when the timer runs out, so showFailure picks the time-is-up message instead of the
     * wrong-card one.
     */
    private boolean timedOut;
    /**
     * True from prepareRound until a right tap or showExpectedCard; onPauseBlocked only restarts
     * the timer while it holds, and onClick ignores taps while it is false.
     */
    private boolean roundActive;
    /**
     * Set after the wrong-mark animation ends; the next card tap then calls showFailure instead of
     * being judged.
     */
    private boolean pendingFailure;
    private TextView tapToContinueTextView;

    /**
     * Margin percents keyed by shuffled list position: the early set for rounds 1 and 2, the late
     * set for later rounds.
     */
    private SparseArray<Float> earlyCardMargins;
    private SparseArray<Float> lateCardMargins;

    /**
     * 35 seconds expressed in timer ticks; it is each round's time limit and, times five, the
     * scale for the star thresholds.
     */
    private int roundDuration = 35 * 1000 / tickInterval;

    private ArrayList<SquareImageView> cards;

    /**
     * Called from onCreateView only when the layout is first inflated; it finds the nine cards,
     * routes clicks from each card's parent layout to onClick, and builds the margin tables.
     */
    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);

        cards = new ArrayList<>(24);
        random = new Random();

        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));
        cards.add((SquareImageView) rootView.findViewById(R.id.card4));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));
        cards.add((SquareImageView) rootView.findViewById(R.id.card7));
        cards.add((SquareImageView) rootView.findViewById(R.id.card8));
        cards.add((SquareImageView) rootView.findViewById(R.id.card9));

        for (SquareImageView card : cards) {
            card.setImageResource(R.drawable.ic_arrow_black);
            // The listener goes on the parent, so onClick receives the layout and reads the image
            // as its first child.
            PercentRelativeLayout layout = (PercentRelativeLayout) card.getParent();
            layout.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        earlyCardMargins = new SparseArray<>();
        lateCardMargins = new SparseArray<>();

        float earlyMargin = 0f;
        float lateMargin = 0f;

        // Margin percent grows by card position: 0, 0.023, 0.046, up to 8 × 0.023 = 0.184 for the
        // ninth. nextRound applies it by shuffled position, so card sizes differ at random.
        for (int i = 0; i < cards.size(); i++) {
            earlyCardMargins.put(i, earlyMargin);
            earlyMargin += 0.023;
        }

        // Late margins rise by 0.0075 up to 8 × 0.0075 = 0.06, so from round 3 on the sizes differ
        // far less.
        for (int i = 0; i < cards.size(); i++) {
            lateCardMargins.put(i, lateMargin);
            lateMargin += 0.0075;
        }
    }

    /**
     * Resets flags and the progress bar and advances currentRound; restartRound relies on this
     * increment to replay or restart a round.
     */
    private void prepareRound() {
        timedOut = false;
        roundActive = true;

        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level153_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = roundDuration;

            for (SquareImageView card : cards) {
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(R.drawable.ic_circle_blue);
            }
        } else {
            // The rule text must match the tag order in nextRound: odd rounds count up, even
            // rounds count down.
            if (currentRound % 2 == 0) {
                ruleText = getString(R.string.level153_rule_2);
            } else {
                ruleText = getString(R.string.level153_rule_1);
            }
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = roundDuration;

            // The blue image replaces the green or red marks from the previous round. Cards stay
            // hidden until nextRound shows them.
            for (SquareImageView card : cards) {
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(R.drawable.ic_circle_blue);
            }
        }

        // Clearing pendingFailure here keeps a leftover failure from turning the first tap of the
        // new round into a failure.
        tapToContinueTextView.setText("");
        pendingFailure = false;
    }

    /**
     * Forces each card to re-measure and redraw so image changes made in onClick show at once.
     */
    private void refreshCards() {
        for (int i = 0; i < cards.size(); i++) {
            SquareImageView card = cards.get(i);
            card.requestLayout();
            card.invalidate();
        }
    }

    /**
     * startingTick is 0 for a new round and the saved elapsedTicks when onPauseBlocked resumes, so
     * progress continues instead of restarting.
     */
    private void startTimer(final int startingTick) {
        timedOut = false;
        elapsedTicks = startingTick;
        progressBar.setMax(maxTime);
        // Cancelling first prevents two timers from advancing elapsedTicks at once.
        if (timer != null) {
            timer.cancel();
        }
        // The task cancels this local timer rather than the field, so it stops itself even after a
        // newer timer has replaced the field.
        final Timer roundTimer = new Timer();
        timer = roundTimer;
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set by a right tap, showExpectedCard and onRelease, so a finished
                // round stops ticking.
                if (isStopped || roundEnded) {
                    roundTimer.cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);

                // The limit is passed one tick after maxTime: with maxTime 350 the timeout fires
                // when elapsedTicks reaches 351.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded) {
                        if (getActivity() != null) {
                            // This runs on the timer thread, so the failure display is posted to
                            // the UI thread; roundEnded is checked again there because a tap may
                            // have ended the round in between.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (roundEnded) return;
                                    timedOut = true;
                                    showExpectedCard();
                                }
                            });
                        }
                    }
                    roundTimer.cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Shows the failure screen; timedOut picks between the time-is-up and wrong-card reasons.
     */
    private void showFailure() {
        roundEnded = true;
        pendingFailure = false;
        callback.showFailed(getString(R.string.you_failed_upper), timedOut ? getString(R.string.time_is_up) : getString(R.string.level153_failed), "", getRoundText());
    }

    /**
     * Ends the round without a score: shows the wrong indicator, then, once its bounce finishes,
     * prompts to tap on and arms pendingFailure so the next tap shows the failure screen. It also
     * marks the card that should have been tapped in green.
     */
    private void showExpectedCard() {
        try {
            roundActive = false;
            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        // Without an activity the failure is not armed, so later taps are ignored
                        // because roundActive is already false.
                        if (getActivity() == null) {
                            pendingFailure = false;
                        } else {
                            pendingFailure = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

            for (SquareImageView card : cards) {
                // Tags are null until nextRound has run at least once, so such cards are skipped.
                if (card.getTag() == null || card.getTag().toString().isEmpty()) {
                    continue;
                }
                // Only the first card whose tag equals nextNumber is marked; tags are unique
                // within a round, so that is the expected card.
                if (Integer.parseInt(card.getTag().toString()) == nextNumber) {
                    card.setImageResource(R.drawable.ic_circle_green);
                    break;
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts the timer from the saved tick count, but only while a round is in progress.
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better. With roundDuration 350 the maximum is
        // 1750, and a total below 0.77 × 1750 = 1347.5 earns 5 stars; 95% or more leaves 1 star.
        int maxExpectedScore = 5 * roundDuration;
        // Rounds 1 to 5 must each have a stored score, since a missing key yields null and
        // intValue would throw.
        int receivedScore = roundScores.get(1).intValue() + roundScores.get(2).intValue() + roundScores.get(3).intValue() + roundScores.get(4).intValue() + roundScores.get(5).intValue();
        starCount = 1;
        if (receivedScore < maxExpectedScore * 0.77) {
            starCount = 5;
        } else if (receivedScore < maxExpectedScore * 0.84) {
            starCount = 4;
        } else if (receivedScore < maxExpectedScore * 0.9) {
            starCount = 3;
        } else if (receivedScore < maxExpectedScore * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // prepareRound adds one again, so tryAgain replays the same round, while otherwise
                // play restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            if (pendingFailure) {
                pendingFailure = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Shuffling reorders the list, so tag and margin, both taken from list position, land on a
        // different card each round.
        Collections.shuffle(cards);

        for (int i = 0; i < cards.size(); i++) {
            SquareImageView card = cards.get(i);
            card.setVisibility(View.VISIBLE);

            // Even rounds number the cards in reverse order
            if (currentRound % 2 == 0) {
                // With nine cards, position 0 gets tag 9 and position 8 gets tag 1; in odd rounds
                // position 0 gets tag 1.
                card.setTag(String.valueOf(cards.size() - i));
            } else {
                card.setTag(String.valueOf(i + 1));
            }

            // Margins follow position like tags: in odd rounds the card tagged 1 sits at position
            // 0 with no margin, in even rounds at position 8 with the widest margin of its set.
            float marginPercent;
            if (currentRound > 2) {
                marginPercent = lateCardMargins.get(i);
            } else {
                marginPercent = earlyCardMargins.get(i);
            }
            // The card's layout params must be PercentRelativeLayout params; the percent margin is
            // set on all four sides, then requestLayout applies it.
            PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) card.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
            info.leftMarginPercent = marginPercent;
            info.rightMarginPercent = marginPercent;
            info.topMarginPercent = marginPercent;
            info.bottomMarginPercent = marginPercent;
            card.requestLayout();
            card.invalidate();
        }

        // roundEnded is cleared before the timer starts; otherwise its first tick would cancel it.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // 0.76 of the round duration sits just under the 0.77 threshold in calculateStars,
                // so rounds passed this way still fall in the 5-star band.
                roundScores.put(currentRound, (int) (0.76 * roundDuration));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;

        // Setting roundEnded makes a still-scheduled timer task cancel itself on its next tick.
        roundEnded = true;

        random = null;

        wrongView = null;

        if (cards != null) {
            cards.clear();
        }
        cards = null;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stops ticking while the level is stopped; elapsedTicks keeps its value for
        // onPauseBlocked to resume from.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and bound only once; later calls reuse it and only reset the
        // progress bar.
        if (rootView == null) {
            initScores();

            levelNumber = 184;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level184, container, false);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onClick(View view) {
        try {
            // After a wrong tap or timeout, a card tap just shows the failure screen.
            if (pendingFailure) {
                showFailure();
            } else {
                if (roundActive) {
                    // Taps after the round is decided are ignored, so a quick second tap cannot
                    // score twice.
                    if (roundEnded) {
                        return;
                    }
                    if (view instanceof PercentRelativeLayout) {
                        Logger.logTrace("view instanceof PercentRelativeLayout: ");
                        PercentRelativeLayout cardLayout = (PercentRelativeLayout) view;
                        SquareImageView cardImage = (SquareImageView) cardLayout.getChildAt(0);

                        try {
                            // The tag is a string holding the number set in nextRound.
                            int numberClicked = Integer.parseInt(cardImage.getTag().toString());
                            Logger.logTrace("numberClicked: " + numberClicked);
                            if (numberClicked == nextNumber) {
                                roundEnded = true;
                                if (currentRound == totalRounds) {
                                    roundActive = false;
                                    timer.cancel();
                                    // The score is the tick count at the right tap, so faster
                                    // rounds score lower and earn more stars.
                                    roundScores.put(currentRound, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {

                                    roundActive = false;
                                    timer.cancel();
                                    roundScores.put(currentRound, elapsedTicks);
                                    // startRound begins the next round right away, since
                                    // prepareRound advances currentRound.
                                    startRound();
                                }
                            } else {
                                // Cancelling keeps the timeout from firing a second failure over
                                // this one.
                                timer.cancel();
                                cardImage.setImageResource(R.drawable.ic_circle_red);
                                showExpectedCard();
                            }
                        } catch (Throwable e) {
                            Logger.logException(e, "Exception1 in onClick in Level62Fragment");
                        }
                    }
                }
            }
            // Runs after every tap, ignored ones included, so the colour changes above are laid
            // out and drawn.
            refreshCards();
        } catch (Throwable e) {
            Logger.logException(e, "Exception2 in onClick in Level62Fragment");
        }
    }
}
