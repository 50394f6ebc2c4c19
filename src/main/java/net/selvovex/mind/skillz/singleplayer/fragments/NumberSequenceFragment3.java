/*
 * Runs a three-round tapping game on twelve cards. Each card shows an addition or subtraction
 * whose result is one of twelve consecutive numbers, and the player taps them in order: upward in
 * rounds one and two, downward in round three. startRound lays out a round through setupRound and
 * shows its rule message, nextRound reveals the cards and starts a fixed-rate timer, and onClick
 * checks each tap against currentValue, moving it by stepDirection until lastValue. A wrong tap
 * marks the card red and the expected card green, then waits for one more tap that shows the
 * failure screen; running past maxTime ticks shows the time-up screen. The timer thread and the UI
 * share elapsedTicks, roundEnded and currentRound, and the per-round ticks in roundScores feed the
 * star rating after the last round.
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

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NumberSequenceFragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * True from setupRound until the round is won or a wrong tap ends it; taps are checked against
     * the cards only while it is set.
     */
    private boolean roundActive;
    /**
     * Maps each card's displayed expression to the number it evaluates to; a correctly tapped
     * card's entry is removed, so a repeat tap finds no value.
     */
    private HashMap<String, Integer> cardValues;
    /**
     * Set after a wrong tap once the bounce animation ends; the next card tap then shows the
     * failure screen instead of being checked.
     */
    private boolean readyForTap;
    /**
     * Holds +1 in the ascending rounds and -1 in the descending third round, and is added to
     * currentValue after each correct tap that is not the last.
     */
    private int stepDirection;
    /**
     * The number whose card must be tapped next; tapping the card for lastValue completes the
     * round.
     */
    private int currentValue = 1;
    private int lastValue = 1;
    /**
     * The twelve card views, reshuffled every round so that the i-th entry gets the i-th value of
     * the sequence and the values land in random positions.
     */
    private ArrayList<TextView> cardViews;
    private TextView tapToContinueView;

    /**
     * Round limits in timer ticks: dividing milliseconds by tickInterval, the scheduleAtFixedRate
     * period, gives the tick counts for 75, 95 and 115 seconds.
     */
    private int timeLimitEasy = 75000 / tickInterval;
    private int timeLimitMedium = 95000 / tickInterval;
    private int timeLimitHard = 115000 / tickInterval;
    /**
     * Replaced on every startTimer call; it is cancelled on success, on a wrong tap, on level stop
     * and on release.
     */
    private Timer timer;

    public NumberSequenceFragment3() {
    }

    /**
     * Shrinks the card to nothing around its centre in 120 ms. hiddenRound records the round, so
     * the end callback does not blank a card that setupRound has already given a new expression
     * when the last tap of a round starts the next one.
     */
    private void hideCardWithAnimation(final TextView txtCardView) {
        final int hiddenRound = currentRound;
        Animation shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setFillBefore(false);
        shrinkAnimation.setDuration(120);
        shrinkAnimation.setInterpolator(new LinearInterpolator());
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (hiddenRound == currentRound) {
                    txtCardView.setText("");
                }
                ((CardView) txtCardView.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });
        txtCardView.startAnimation(shrinkAnimation);
    }

    /**
     * Ends the round after a wrong tap: finds the expression mapped to currentValue, colours the
     * card showing it green, then after the bounce animation shows the tap-to-continue prompt and
     * arms readyForTap.
     */
    private void highlightCorrectAndContinue() {
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueView.bringToFront();
        String correctTag = "";
        // A reverse lookup by value; the keys are expressions with distinct results, so at most
        // one entry matches.
        for (final Map.Entry<String, Integer> entry : cardValues.entrySet()) {
            if (entry.getValue() == currentValue) {
                correctTag = entry.getKey();
            }
        }

        for (final TextView cardView : cardViews) {
            final String tag = cardView.getText().toString();
            // Empty texts are skipped because those cards have already been tapped and cleared.
            if (!tag.isEmpty() && tag.equals(correctTag)) {
                cardView.setTextColor(AppUtils.ColorUtils.greenBg);
                break;
            }
        }


        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                try {
                    if (!isAdded()) {
                        return;
                    }

                    postTapToContinue(0);
                    // readyForTap is armed only while the fragment is attached to an activity.
                    if (getActivity() == null) {
                        readyForTap = false;
                    } else {
                        readyForTap = true;
                    }
                } catch (final Throwable t) {
                    Logger.logException(t, "Exception in onAnimationEnd");
                }
            }
        });
    }

    /**
     * Called from onCreateView when the root view is first inflated; binds the twelve cards,
     * routes their clicks to onClick and creates the per-round score array.
     */
    private void initViews() {
        cardValues = new HashMap<String, Integer>();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTextColor(Color.WHITE);
        tapToContinueView.setShadowLayer(3f, 3f, 3f, Color.BLACK);
        tapToContinueView.setTypeface(AppPreferences.font);
        roundScores = new SparseArray<Integer>(2);
        cardViews = new ArrayList<TextView>(12);
        final Random random = new Random();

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

        for (final TextView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Advances currentRound and rebuilds the cards. Round 1 starts at a value drawn by
     * nextIntInRange(100, 110) and counts up, round 2 starts in 200 to 210 and counts up, and any
     * later round starts in 200 to 210 and counts down with subtraction expressions.
     */
    private void setupRound() {
        roundActive = true;
        currentRound += 1;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        String text;
        Collections.shuffle(cardViews);
        cardValues.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitEasy;
            currentValue = AppUtils.RandomUtils.nextIntInRange(100, 110);
            stepDirection = 1;
            // With twelve cards the last value is eleven above the start; for example, a start of
            // 103 gives cards 103 to 114.
            lastValue = currentValue + cardViews.size() - 1;

            for (int i = 0; i < cardViews.size(); i++) {
                text = buildCardText(currentValue + i, 1);
                TextView card = cardViews.get(i);
                // The cards stay hidden until nextRound makes them visible.
                card.setVisibility(View.INVISIBLE);
                card.setText(text);
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                cardValues.put(text, currentValue + i);
            }
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitMedium;
            currentValue = AppUtils.RandomUtils.nextIntInRange(200, 210);
            lastValue = currentValue + cardViews.size() - 1;
            stepDirection = 1;

            for (int i = 0; i < cardViews.size(); i++) {
                text = buildCardText(currentValue + i, 1);
                TextView card = cardViews.get(i);
                card.setVisibility(View.INVISIBLE);
                card.setText(text);
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                cardValues.put(text, currentValue + i);
            }
        } else {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitHard;
            currentValue = AppUtils.RandomUtils.nextIntInRange(200, 210);
            // Counting down, a start of 205 gives cards 205 down to 194.
            lastValue = currentValue - cardViews.size() + 1;
            stepDirection = -1;

            for (int i = 0; i < cardViews.size(); i++) {
                text = buildCardText(currentValue - i, 2);
                TextView card = cardViews.get(i);
                card.setVisibility(View.INVISIBLE);
                card.setText(text);
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                cardValues.put(text, currentValue - i);
            }
        }
        // The rule text names the first and last value, for example 205 and 194 for the descending
        // round.
        if (currentRound == 3) {
            ruleText = String.format(getString(R.string.level119_rule_descending), currentValue, lastValue);
        } else {
            ruleText = String.format(getString(R.string.level119_rule_ascending), currentValue, lastValue);
        }

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Clears any pending wrong-tap state so that a tap in the new round is checked normally.
        readyForTap = false;
    }

    /**
     * Runs on the UI thread when posted from the timer; the isAdded check drops it if the fragment
     * was detached in the meantime.
     */
    private void showTimeUpScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen Level21Fragment");
        }
    }

    /**
     * Builds an expression equal to value. Operator 1 makes a sum whose left operand lies between
     * 1 and value/2, e.g. 105 with left 30 gives "30+75". Any other operator picks a left operand
     * between value+1 and value*1.5 and subtracts the difference, e.g. 200 with left 250 gives
     * "250-50".
     */
    private String buildCardText(final int value, final int operator) {
        int left;

        if (operator == 1) //ADDITION
        {
            final int rightMax = value / 2;
            left = AppUtils.RandomUtils.nextIntInRange(1, rightMax);
            return left + "+" + (value - left);
        } else {
            final int leftMax = value + value / 2;
            left = AppUtils.RandomUtils.nextIntInRange(value + 1, leftMax);
            return left + "-" + (left - value);
        }
    }

    /**
     * Counting starts from the given elapsedTicks, so a resumed round keeps its progress; any
     * earlier timer is cancelled first so that two tasks do not advance the same counter.
     */
    private void startTimer(final int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        // Captured so that a time-up posted late for an earlier round is ignored once the round
        // number has moved on.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Success, a wrong tap and release set roundEnded, which makes the task stop
                // itself on its next tick.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++NumberSequenceFragment3.this.elapsedTicks);

                // The round fails on the first tick past the limit, e.g. tick 751 when maxTime is
                // 750.
                if (NumberSequenceFragment3.this.elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (roundEnded || currentRound != round)
                                    return;
                                showTimeUpScreen();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Reached by a tap after a wrong-tap highlight; ends the round and clears readyForTap, so
     * later card taps pass through onClick without effect.
     */
    private void showWrongTapScreen() {
        roundEnded = true;
        readyForTap = false;
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
    }

    /**
     * Resumes the countdown from the saved tick count rather than from zero, but only while a
     * round is in progress.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * <p>Calculate the number of stars achieved in this level and set it to the variable <b>starCount<b/></p>
     * <b>Note: </b> Notice that the roundScore is based on the elapsed time before
     * completing the round, the less elapsed time the higher the score of this round is
     **/

    @Override
    public void calculateStars() {
        // Compares the total elapsed ticks of the three rounds with the sum of their limits: under
        // 77% gives 5 stars, under 84% gives 4, under 90% gives 3, under 95% gives 2, and anything
        // else gives 1. With limits worth 285 seconds, finishing all rounds in 200 seconds (about
        // 70%) gives 5 stars.
        int maxTotalTime = timeLimitEasy + timeLimitMedium + timeLimitHard;
        int elapsedTotalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (elapsedTotalTime < maxTotalTime * 0.77) {
            starCount = 5;
        } else if (elapsedTotalTime < maxTotalTime * 0.84) {
            starCount = 4;
        } else if (elapsedTotalTime < maxTotalTime * 0.9) {
            starCount = 3;
        } else if (elapsedTotalTime < maxTotalTime * 0.95) {
            starCount = 2;
        }
    }

    /**
     * tryAgain steps currentRound back by one so that setupRound's increment replays the same
     * round; for example, a failure in round 2 gives 1 and then 2 again. Otherwise the counter
     * drops to 0 and the level restarts at round 1.
     */
    @Override
    public void restartRound(final boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound -= 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if (readyForTap) {
                readyForTap = false;
            }

            startRound();
        } catch (final Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    /**
     * Prepares the round and shows its rule message; the timer starts only in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Reveals the cards hidden by setupRound and starts the timer from zero.
     */
    @Override
    public void nextRound() {
        for (final TextView cardView : cardViews) {
            cardView.setVisibility(View.VISIBLE);
        }
        startTimer(0);
    }

    /**
     * Stores a score for the current round only; any round number other than 1 or 2 is stored as
     * round 3.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Each round is stored as 76% of its own limit, so the total stays under the
                    // 77% threshold and calculateStars gives 5 stars.
                    roundScores.put(1, (int) (timeLimitEasy * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitMedium * 0.76));
                } else {
                    roundScores.put(3, (int) (timeLimitHard * 0.76));
                }

            }

        } catch (final Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops the view and callback references and stops the timer; setting roundEnded also makes a
     * task that is already running stop itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
        if (cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (final Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    /**
     * Cancels the timer but keeps elapsedTicks, which onPauseBlocked passes back to startTimer.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Taps are handled in this order: after a wrong-tap highlight, any card tap fails the level;
     * otherwise a tap counts only while a round is active and not ended.
     */
    @Override
    public void onClick(final View view) {
        try {
            Logger.logTrace("onClick");

            if (readyForTap) {
                showWrongTapScreen();
            } else if (roundActive) {
                if (roundEnded) {
                    return;
                }
                if (!(view instanceof TextView)) {
                    return;
                }
                final TextView txtCardView = (TextView) view;
                try {
                    final int tappedValue = cardValues.get(txtCardView.getText().toString());
                    // A correct tap removes the card's entry and hides the card. The tap on
                    // lastValue stores elapsedTicks as the round score and then either finishes
                    // the level with a star rating or starts the next round; earlier taps move
                    // currentValue one step along stepDirection.
                    if (tappedValue == currentValue) {
                        cardValues.remove(txtCardView.getText().toString());
                        hideCardWithAnimation(txtCardView);
                        ((CardView) txtCardView.getParent()).invalidate();

                        if (currentValue == lastValue) {
                            roundScores.put(currentRound, elapsedTicks);
                            if (currentRound == totalRounds) {
                                roundActive = false;
                                timer.cancel();
                                roundEnded = true;
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                roundActive = false;
                                timer.cancel();
                                startRound();
                            }
                        } else {
                            currentValue += stepDirection;
                        }
                    } else {
                        // A wrong tap stops the clock, marks the tapped card red and hands over to
                        // highlightCorrectAndContinue.
                        timer.cancel();
                        txtCardView.setTextColor(AppUtils.ColorUtils.redBg);
                        highlightCorrectAndContinue();
                    }
                } catch (final Exception e) {
                    // an already cleared card has no value and is ignored
                }
            }
        } catch (final Throwable t) {
            Logger.logException(t, "Exception in onClick in Level21Fragment");
        }
    }

    /**
     * The view is inflated and set up only while rootView is null, so a recreated view reuses the
     * existing cards; progress and arguments are reset on every call.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (rootView == null) {

            initScores();
            // calculateStars reads scores for rounds 1 to 3, which matches the three rounds set
            // here.
            levelNumber = 199;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level119, container, false);

            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
