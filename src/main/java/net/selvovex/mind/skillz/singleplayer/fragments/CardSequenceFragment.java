/*
 * Runs a timed level of three rounds on twelve cards, each card showing a sum or difference whose
 * result is one number of a consecutive run; the player taps the cards in result order. setupRound
 * shuffles the cards, labels them and fills cardValues, which maps each label to its result.
 * onClick checks each tap against expectedValue and steps it by stepSize. A background Timer
 * counts ticks into elapsedTicks for the round score. A wrong tap, a timeout or the last correct
 * tap of the third round ends play through the callback.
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardSequenceFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Maps each visible card label to the number it evaluates to; a label is removed once its card
     * is tapped correctly, so a lookup of a used or emptied label yields null.
     */
    private HashMap<String, Integer> cardValues;
    private ArrayList<TextView> cardViews;
    /**
     * The result the next tap must hit. It starts at the round's first value and moves by stepSize
     * until it equals endValue.
     */
    private int expectedValue = 1;
    private TextView tapToContinueTextView;
    /**
     * Plus one in the ascending rounds and minus one in the descending third round.
     */
    private int stepSize;
    private int endValue = 1;

    /**
     * Limits are in timer ticks, not milliseconds. With a tickInterval of 100 ms the easy limit is
     * 65000 / 100 = 650 ticks.
     */
    private int timeLimitEasy;
    private int timeLimitMedium;
    private int timeLimitHard;

    /**
     * True from setupRound until the round is finished or failed; taps are handled only while it
     * is set.
     */
    private boolean roundActive;
    private Timer roundTimer;
    /**
     * Set once the correct card has been revealed after a wrong tap; the next tap then opens the
     * failed screen instead of being scored.
     */
    private boolean roundFailed;

    public CardSequenceFragment() {
        this.timeLimitEasy = 65*1000 / tickInterval;
        this.timeLimitMedium = 80*1000 / tickInterval;
        this.timeLimitHard = 100*1000 / tickInterval;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and bound only once, so a recreated view keeps its cards and maps;
        // progress and arguments are still reset on every call.
        if (rootView == null) {

            initScores();

            levelNumber = 298;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level157, container, false);
            bindViews();

        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void bindViews() {

        cardValues = new HashMap<>();

        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(Color.WHITE);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        roundScores = new SparseArray<>(2);

        // Twelve cards, matching the twelve consecutive values each round deals out.
        cardViews = new ArrayList<>(12);

        Random random = new Random();
        
        cardViews.add(rootView.findViewById(R.id.card1));
        cardViews.add(rootView.findViewById(R.id.card2));
        cardViews.add(rootView.findViewById(R.id.card3));
        cardViews.add(rootView.findViewById(R.id.card4));
        cardViews.add(rootView.findViewById(R.id.card5));
        cardViews.add(rootView.findViewById(R.id.card6));
        cardViews.add(rootView.findViewById(R.id.card7));
        cardViews.add(rootView.findViewById(R.id.card8));
        cardViews.add(rootView.findViewById(R.id.card9));
        cardViews.add(rootView.findViewById(R.id.card10));
        cardViews.add(rootView.findViewById(R.id.card11));
        cardViews.add(rootView.findViewById(R.id.card12));
        
        for (TextView textView : cardViews) {
            textView.setOnClickListener(this);
        }
        
        // The progress bar is bound here and not in the base class, so onCreateView can reset it
        // right after bindViews.
        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarting from elapsedTicks continues the bar where it stopped rather than giving the
        // player a fresh time limit.
        if (roundActive) {
            startRoundTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        int total = timeLimitEasy + timeLimitMedium + timeLimitHard;
        // Each score is the elapsed tick count of a finished round, so all three keys must be
        // present before this runs. Lower sums mean faster play and more stars.
        int current = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // With limits of 650, 800 and 1000 ticks the total is 2450: a sum under 1886.5 gives 5
        // stars, under 2058 gives 4, under 2205 gives 3, under 2327.5 gives 2, else 1.
        starCount = 1;
        if (current < 0.77d*total) {
            starCount = 5;
        } else if (current < 0.84d*total) {
            starCount = 4;
        } else if (current < 0.9d*total) {
            starCount = 3;
        } else if (current < 0.95d*total) {
            starCount = 2;
        }
    }

    @Override
    public void startRound() {
        // Only prepares the cards and texts; the timer starts later in nextRound, after the
        // message has been dismissed.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // setupRound hides every card, so they appear only once timing begins.
        for (TextView textView : cardViews) {
            textView.setVisibility(View.VISIBLE);
        }
        roundEnded = false;
        startRoundTimer(0);
    }

    private void setupRound() {

        // currentRound is pre-incremented, so restartRound lowers it first to replay or reset.
        roundActive = true;
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);

        // Shuffling the views before labelling puts each value at a new screen position every
        // round.
        Collections.shuffle(cardViews);
        cardValues.clear();

        switch (currentRound) {

            case 1:
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();
                maxTime = timeLimitEasy;
                // A start of 45 gives values 45 to 56, and endValue is 56.
                int start = RandomUtils.nextIntInRange(40, 50);
                stepSize = 1;
                expectedValue = start;
                endValue = start + 11;

                // Card i gets value start + i, so each value appears once; since a label fixes its
                // result, two cards can never share a key in cardValues.
                for (int i = 0; i < cardViews.size(); i++) {
                    String value = buildCardText(expectedValue + i, 1);
                    TextView tv = cardViews.get(i);
                    tv.setVisibility(View.INVISIBLE);
                    tv.setText(value);
                    tv.setTextColor(ColorUtils.textColorPrimary);
                    cardValues.put(value, expectedValue + i);
                }
                break;
            case 2:
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();
                maxTime = timeLimitMedium;

                int base = RandomUtils.nextIntInRange(70, 80);
                expectedValue = base;
                endValue = base + 11;
                stepSize = 1;

                for (int i = 0; i < cardViews.size(); i++) {
                    String value = buildCardText(expectedValue + i, 1);
                    TextView tv = cardViews.get(i);
                    tv.setVisibility(View.INVISIBLE);
                    tv.setText(value);
                    tv.setTextColor(ColorUtils.textColorPrimary);
                    cardValues.put(value, expectedValue + i);
                }
                break;
            default:
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundText = getRoundText();
                maxTime = timeLimitHard;

                int countdownStart = RandomUtils.nextIntInRange(90, 100);
                expectedValue = countdownStart;
                // The last round counts down from countdownStart to countdownStart - 11. Cards use the subtraction
                // form, and stepSize is negative.
                endValue = countdownStart - 11;
                stepSize = -1;

                for (int i = 0; i < cardViews.size(); i++) {
                    String value = buildCardText(expectedValue - i, 2);
                    TextView tv = cardViews.get(i);
                    tv.setVisibility(View.INVISIBLE);
                    tv.setText(value);
                    tv.setTextColor(ColorUtils.textColorPrimary);
                    cardValues.put(value, expectedValue - i);
                }
                break;
        }

        if (currentRound == 3) {
            // expectedValue still holds the round's first value here, so the rule reads first
            // value to endValue, e.g. 97 down to 86 in the third round.
            ruleText = String.format(getString(R.string.level119_rule_descending), expectedValue, endValue);
        } else {
            ruleText = String.format(getString(R.string.level119_rule_ascending), expectedValue, endValue);
        }

        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        roundFailed = false;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }

            switch (currentRound) {
                case 1:
                    // Storing 76 percent of each limit keeps the sum under the 77 percent
                    // threshold in calculateStars. Limits of 650, 800 and 1000 give 494 + 608 +
                    // 760 = 1862, under 1886.5, so all three rounds passed this way earn 5 stars.
                    roundScores.put(1, (int) (timeLimitEasy*.76d));
                    break;
                case 2:
                    roundScores.put(2, (int) (timeLimitMedium*.76d));
                    break;
                default:
                    roundScores.put(3, (int) (timeLimitHard*.76d));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {
            if (tryAgain) {
                // Lowering the counter makes the increment in setupRound land on the same round
                // again; resetting it to 0 restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            if (roundFailed) {
                roundFailed = false;
            }

            startRound();

        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n"+e.getMessage());
        }
    }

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

        // The timer may already be cancelled by a finished round; the guard and catch keep release
        // going either way.
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        roundTimer = null;

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // A stopped level would otherwise keep ticking and could fire the time-up screen in the
        // background.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    private void fadeOutCard(final TextView view) {
        // Shrinks the card to nothing about its centre over 120 ms.
        Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scale.setFillBefore(false);
        scale.setDuration(120);
        scale.setInterpolator(new LinearInterpolator());
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Emptying the text makes later taps on this card miss cardValues and keeps
                // revealCorrectCard from matching it.
                view.setText("");

                ((CardView) view.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        view.startAnimation(scale);
    }

    private void revealCorrectCard() {

        roundActive = false;
        roundEnded = true;

        wrongView.bringToFront();
        tapToContinueTextView.bringToFront();
        // Stays empty if no entry holds expectedValue; the isEmpty check below then keeps emptied
        // cards from being coloured.
        String cardTextContainingValue = "";
        for (Map.Entry<String, Integer> entry : cardValues.entrySet()) {
            if (entry.getValue() == expectedValue) {
                cardTextContainingValue = entry.getKey();
            }
        }
        for (TextView textView : cardViews) {
            String string = textView.getText().toString();
            if (!string.isEmpty() && string.equals(cardTextContainingValue)) {
                textView.setTextColor(ColorUtils.greenBg);
                break;
            }
        }

        // After the wrong-tap bounce, a tap-to-continue prompt is posted and roundFailed is set,
        // so the failed screen waits for the player's next tap.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    if (!isAdded()) {
                        return;
                    }

                    postTapToContinue(0L);

                    if (getActivity() == null) {
                        roundFailed = false;
                        return;
                    }

                    // the next tap shows the failed screen
                    roundFailed = true;
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onAnimationEnd");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        try {

            Logger.logTrace("onClick");

            // A pending failure takes priority over every other tap, whether or not a round is
            // active.
            if (roundFailed) {
                showWrongTapScreen();

            } else if (roundActive) {
                if (roundEnded) {
                    return;
                } else if (v instanceof TextView) {

                    TextView textView = (TextView) v;
                    try {
                        // An emptied or already-used label returns null, and comparing null with
                        // expectedValue throws; the inner catch then drops the tap.
                        Integer clickedValue = cardValues.get(textView.getText().toString());
                        if (clickedValue == expectedValue) {
                            cardValues.remove(textView.getText().toString());
                            fadeOutCard(textView);
                            ((CardView) textView.getParent()).invalidate();
                            if (expectedValue == endValue) {
                                // The round's score is the tick count at the moment of the last
                                // correct tap.
                                roundScores.put(currentRound, elapsedTicks);
                                roundEnded = true;
                                if (currentRound == totalRounds) {
                                    roundActive = false;
                                    roundTimer.cancel();
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    roundActive = false;
                                    // The timer is stopped before the next round's setup. A new
                                    // timer starts only in nextRound.
                                    roundTimer.cancel();
                                    startRound();
                                }
                            } else {
                                // In round 1 with start 45, tapping the card worth 45 moves
                                // expectedValue to 46; in round 3 it moves from 97 to 96.
                                expectedValue += stepSize;
                            }
                        } else {
                            // The timer stops first so a time-up cannot follow the wrong-tap
                            // reveal.
                            roundTimer.cancel();
                            textView.setTextColor(ColorUtils.redBg);
                            revealCorrectCard();
                        }
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in onClick in Level21Fragment");
        }
    }

    private String buildCardText(int target, int type) {
        if (type == 1) {
            // For target 45, a lies between 1 and 22; picking 17 gives b = 28 and the label
            // "17+28".
            int a = RandomUtils.nextIntInRange(1, target / 2);
            int b = target - a;
            return a + "+" + b;
        } else {
            // For target 95, a lies between 96 and 142; picking 110 gives b = 15 and the label
            // "110-15". Both forms keep both operands positive.
            int a = RandomUtils.nextIntInRange(target + 1, target / 2 + target);
            int b = a - target;
            return a + "-" + b;
        }
    }

    private void startRoundTimer(final int elapsedTicks) {

        // The parameter shadows the field, so the task below must name the field through
        // CardSequenceFragment.this.
        this.elapsedTicks = elapsedTicks;

        progressBar.setMax(maxTime);
        // Cancelling any earlier timer prevents two tasks from advancing the same counter.
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {

                        // Checked on each tick, so ending or stopping a round halts the task
                        // within one interval.
                        if (isStopped || roundEnded) {
                            cancel();
                            return;
                        }

                        progressBar.setProgress(++CardSequenceFragment.this.elapsedTicks);

                        // The check is strictly greater, so with a limit of 650 the time-up screen
                        // opens on tick 651.
                        if (CardSequenceFragment.this.elapsedTicks > maxTime) {

                            if (!roundEnded && getActivity() != null) {
                                // The timer runs on its own thread, so the failed screen is shown
                                // through the activity's UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Re-checked on the UI thread because a final tap may end
                                        // the round after the post but before this runs.
                                        if (roundEnded) return;
                                        showTimeUpScreen();
                                    }
                                });
                            }

                            cancel();
                        }
                    }
                },
                initialDelay,
                tickInterval
        );
    }

    private void showTimeUpScreen() {
        try {
            // Runs from a posted task, so the fragment may already be detached when it executes.
            if (!isAdded()) {
                return;
            }
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level21Fragment");
        }
    }

    private void showWrongTapScreen() {
        // Clearing roundFailed while roundActive stays false makes onClick ignore any further taps
        // until a restart.
        roundEnded = true;
        roundFailed = false;

        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
    }
}
