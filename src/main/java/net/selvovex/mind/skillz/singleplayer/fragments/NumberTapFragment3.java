/*
 * Runs a two-round number-tapping level on twenty round cards: round one asks for taps from 20
 * down to 1, round two from 1 up to 20. startRound resets state through nextRules and shows the
 * round message, and nextRound then shuffles numbers onto the cards, sizes each card by its number
 * and starts a java.util.Timer whose ticks fill the progress bar. onClick checks each tap against
 * nextCardNumber. Finishing round one stores its elapsed ticks and starts round two, and finishing
 * round two turns both rounds into stars. A wrong tap or a timeout goes through revealMissedCard,
 * which arms pendingFailure so that the next tap opens the failure screen.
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;

public class NumberTapFragment3 extends BaseLevelFragment implements View.OnClickListener {


    /**
     * The number the player must tap next; nextRules sets it to 20 for round one and 1 for round
     * two, and onClick steps it down or up after each correct tap.
     */
    private int nextCardNumber = 1;
    private Timer timer;
    private ArrayList<SquareImageView> cards;
    /**
     * Set once the wrong-tap animation has ended; while true, any tap on a card goes to
     * showFailure instead of being judged.
     */
    private boolean pendingFailure;
    private TextView tapToContinueTextView;
    /**
     * Margin fraction per card number, keyed by number minus one: 0 for number 1, growing by 0.023
     * per step.
     */
    private SparseArray<Float> cardPositions;
    /**
     * Limits are in timer ticks rather than milliseconds, so they compare directly with
     * elapsedTicks; with a tickInterval of 100 these give 300 and 320 ticks.
     */
    private int round1TimeLimit = 30000 / tickInterval;
    private int round2TimeLimit = 32000 / tickInterval;
    /**
     * Tells showFailure whether the round ended by running out of time or by a wrong tap.
     */
    private boolean timedOut;
    /**
     * True while a round accepts taps; cleared when a round completes or fails, and checked by the
     * UI-thread timeout so that a late timeout is ignored.
     */
    private boolean timerActive;

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better and the thresholds are fractions of the
        // combined limits. With limits of 300 and 320 ticks, maxScore is 620: a sum below 477.4
        // earns 5 stars, below 520.8 earns 4, below 558 earns 3, below 589 earns 2, and anything
        // from 589 up keeps 1.
        int maxScore = round1TimeLimit + round2TimeLimit;

        int sumOfScores = roundScores.get(1) + roundScores.get(2);

        starCount = 1;
        if (sumOfScores < maxScore * 0.77) {
            starCount = 5;
        } else if (sumOfScores < maxScore * 0.84) {
            starCount = 4;
        } else if (sumOfScores < maxScore * 0.90) {
            starCount = 3;
        } else if (sumOfScores < maxScore * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timerActive) {
            // Resumes the timer from the ticks already counted instead of giving the round its
            // full time again.
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {
            // nextRules increments currentRound, so stepping back one replays the same round,
            // and 0 starts again at round 1.
            if (!tryAgain) {
                currentRound = 0;
            } else {
                currentRound--;
            }

            roundEnded = false;

            if (pendingFailure) {
                pendingFailure = false;
            }

            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }

    }


    @Override
    public void startRound() {
        nextRules();
        // The message arguments are the texts nextRules has just filled in, so these two calls
        // must stay in this order.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Only resets state and hides the cards. They are numbered and shown later by nextRound,
     * after the round info has been shown.
     */
    private void nextRules() {
        timedOut = false;
        timerActive = true;
        currentRound += 1;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);
        // Cards go back to the black oval in both branches, which restores cards cleared by
        // shrinkAndClearCard or recolored green or orange in the previous attempt.
        if (currentRound == 1) {
            nextCardNumber = 20;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level111_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = round1TimeLimit;
            for (SquareImageView card : cards) {
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(R.drawable.oval_black);
            }
        } else {
            nextCardNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level111_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = round2TimeLimit;
            for (SquareImageView card : cards) {
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(R.drawable.oval_black);
            }
        }
        tapToContinueTextView.setText("");
        pendingFailure = false;
    }

    @Override
    public void nextRound() {

        // Builds the list 1 to cards.size(), which is 1 to 20, and shuffles it, so each card gets
        // a distinct number at a random position.
        List<Integer> numberOrder = new ArrayList<>();
        int count = 0;
        while (count < cards.size()) {
            numberOrder.add(++count);
        }
        Collections.shuffle(numberOrder);
        for (int i = 0; i < cards.size(); i++) {
            SquareImageView card = cards.get(i);
            card.setVisibility(View.VISIBLE);
            int currentNumber = numberOrder.get(i);
            card.setTag(String.valueOf(currentNumber));
            // The card's margins depend on its number, so higher numbers are drawn smaller
            PercentLayoutHelper.PercentLayoutInfo info = ((PercentRelativeLayout.LayoutParams) card.getLayoutParams()).getPercentLayoutInfo();
            // Number 1 gets 0 margins and number 20 gets 19 × 0.023 ≈ 0.437 on every side; the
            // percent library reads these as fractions of the parent's size.
            info.leftMarginPercent = cardPositions.get(currentNumber - 1);
            info.rightMarginPercent = cardPositions.get(currentNumber - 1);
            info.topMarginPercent = cardPositions.get(currentNumber - 1);
            info.bottomMarginPercent = cardPositions.get(currentNumber - 1);
            // Without a new layout pass, the changed percent margins would not take effect.
            card.requestLayout();
            card.invalidate();
        }

        // The clock starts from zero only now, once every card shows its number.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // 0.76 of each limit is below the 0.77 threshold in calculateStars, so a round
                    // passed this way counts toward five stars; the cast truncates, for example
                    // 300 × 0.76 gives 228 ticks.
                    roundScores.put(1, (int) (round1TimeLimit * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2TimeLimit * 0.76));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // With roundEnded set, any timer task still scheduled cancels itself on its next tick.
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null) cards.clear();
        cards = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            // Only cancels the timer and keeps the field; onPauseBlocked later goes through
            // startTimer, which creates a new Timer because a cancelled one cannot be scheduled
            // again.
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // After a wrong tap or a timeout, the next tap on any card dismisses the round by
            // opening the failure screen.
            if (pendingFailure) {
                showFailure();
            } else {
                if (!timerActive || roundEnded) return;
                // Listeners sit on each card's parent layout, whose first child is the card
                // itself.
                if (v instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout parent = (PercentRelativeLayout) v;
                    SquareImageView card = (SquareImageView) parent.getChildAt(0);
                    try {
                        // A null tag marks a card already tapped this round, so repeat taps on it
                        // are ignored.
                        if (card.getTag() == null) return;
                        int numberClicked = Integer.parseInt(card.getTag().toString());
                        Logger.logTrace("numberClicked: " + numberClicked);
                        if (numberClicked == nextCardNumber) {
                            shrinkAndClearCard(card);
                            parent.invalidate();
                            card.setTag(null);

                            // Round one ends on the tap of 1: its ticks are stored and startRound
                            // moves on to round two's rules.
                            if (currentRound == 1) {
                                if (nextCardNumber == 1) {
                                    timerActive = false;
                                    timer.cancel();
                                    roundScores.put(1, elapsedTicks);
                                    startRound();
                                } else {
                                    nextCardNumber--;
                                }
                            } else if (currentRound == 2) {
                                // Round two ends on the tap of 20, after which both rounds' ticks
                                // are turned into stars.
                                if (nextCardNumber == 20) {
                                    timerActive = false;
                                    timer.cancel();
                                    roundScores.put(2, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    nextCardNumber++;
                                }
                            }
                        } else {
                            // A wrong number stops the clock, marks the tapped card orange and
                            // reveals the card that was expected.
                            timer.cancel();
                            card.setImageResource(R.drawable.oval_orange);
                            revealMissedCard();
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception1 in onClick in Level62Fragment");
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception2 in onClick in Level62Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and reused when the fragment's view is created
        // again, while the progress reset and argument handling run on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 111;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level111, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void shrinkAndClearCard(final SquareImageView card) {
        // Shrinks the card to nothing around its center over 120 ms.
        Animation anim = new ScaleAnimation(
                1f, 0f, // Start and end values for the X axis scaling
                1f, 0f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillBefore(false);
        anim.setDuration(120);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view springs back to full scale when the animation ends, because fillAfter
                // is not set, so the image is removed to keep the tapped card empty.
                card.setImageResource(0);
                ((PercentRelativeLayout) card.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        card.startAnimation(anim);
    }

    private void setupViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(net.selvovex.mind.skillz.fonts.AppPreferences.font);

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
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));
        cards.add((SquareImageView) rootView.findViewById(R.id.card12));
        cards.add((SquareImageView) rootView.findViewById(R.id.card13));
        cards.add((SquareImageView) rootView.findViewById(R.id.card14));
        cards.add((SquareImageView) rootView.findViewById(R.id.card15));
        cards.add((SquareImageView) rootView.findViewById(R.id.card16));
        cards.add((SquareImageView) rootView.findViewById(R.id.card17));
        cards.add((SquareImageView) rootView.findViewById(R.id.card18));
        cards.add((SquareImageView) rootView.findViewById(R.id.card19));
        cards.add((SquareImageView) rootView.findViewById(R.id.card20));
        // Taps are taken on each card's parent layout, which is the view type onClick expects.
        for (SquareImageView card : cards) {
            card.setImageResource(R.drawable.oval_black);
            ((PercentRelativeLayout) card.getParent()).setOnClickListener(this);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        cardPositions = new SparseArray<>();
        // Each step adds 0.023 in double arithmetic and casts back to float, so stored values can
        // differ slightly from exact multiples.
        float position = 0.000f;
        for (int i = 0; i < cards.size(); i++) {
            cardPositions.put(i, position);
            position = (float) (position + 0.023);
        }

        for (int i = 0; i < cards.size(); i++) {
            Logger.logTrace("sparse" + i + " = " + cardPositions.get(i));

        }

    }

    private void startTimer(final int alreadyElapsed) {
        timedOut = false;
        // Seeding elapsedTicks lets a resumed timer continue where it stopped, and cancelling the
        // old timer first leaves only one task advancing the count.
        this.elapsedTicks = alreadyElapsed;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        // The round is captured so that a timeout from an earlier round's timer cannot fail the
        // current round.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread and stops itself once the level is stopped or the
                // round has ended.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // Time runs out on the tick after maxTime is reached, for example on the 301st
                // tick when maxTime is 300.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread because the player may have
                                    // finished the round, or a new round may have begun, between
                                    // the tick and this run.
                                    if (!timerActive || round != currentRound) return;
                                    timedOut = true;
                                    revealMissedCard();
                                }
                            });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    private void revealMissedCard() {
        try {
            // Both flags are set first so that further taps and timer ticks are ignored while the
            // wrong marker animates.
            timerActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // pendingFailure is armed only while an activity is still present, so that
                        // the next tap can open the failure screen.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            pendingFailure = false;
                        } else {
                            pendingFailure = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
            // Highlight the card the player should have tapped
            for (SquareImageView card : cards) {
                if (card.getTag() != null && !card.getTag().toString().isEmpty()) {
                    int number = Integer.parseInt(card.getTag().toString());
                    // Stops at the first card still holding the expected number; tapped cards have
                    // null tags and are skipped.
                    if (number == nextCardNumber) {
                        card.setImageResource(R.drawable.oval_green);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    private void showFailure() {
        // timedOut chooses between the time-is-up message and the wrong-tap message.
        roundEnded = true;
        pendingFailure = false;
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(timedOut ? R.string.time_is_up : R.string.level111_failed),
                "",
                getRoundText());
    }

}
