/*
 * Runs a three-round tapping level. Each round deals 24 distinct numbers onto 24 cards, and the
 * player must tap them in sorted order before a tick-based timer runs out. prepareRound deals the
 * values and builds the expected sequence, startRound shows the round message, nextRound reveals
 * the cards and starts the timer, and onClick checks each tap against the value at sequenceIndex.
 * A wrong tap or a timeout goes through showMistake, which arms pendingFailure so the next tap
 * opens the failed screen; clearing all 24 cards stores that round's elapsed ticks, and
 * calculateStars turns these into stars after the last round. The timer thread and the UI thread
 * share roundEnded, currentRound and elapsedTicks, and the guards on those fields keep stale ticks
 * or animations from touching a newer round.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level87Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The 24 card views. They are reshuffled in every prepareRound, so a list index gives the
     * order values were dealt, not the card's place in the layout.
     */
    private ArrayList<TextView> cards;
    /**
     * Expected tap order, holding the same strings written on the cards, so a tap matches by plain
     * text equality.
     */
    private List<String> sequence;
    /**
     * Position in sequence of the value that must be tapped next, from 0 up to 23.
     */
    private int sequenceIndex = 0;
    private Timer timer;

    /**
     * True only between prepareRound and the end of that round, whether by success or by mistake;
     * onPauseBlocked uses it to decide whether the timer should resume.
     */
    private boolean roundActive;
    /**
     * Set after the mistake animation finishes. While it is set, any card tap opens the failed
     * screen instead of being checked.
     */
    private boolean pendingFailure;

    /**
     * Limits are counted in timer ticks, not milliseconds, so they compare directly with
     * elapsedTicks and the progress bar.
     */
    private int timeLimitRound1 = 40000 / tickInterval;
    private int timeLimitRound2 = 54000 / tickInterval;
    private int timeLimitRound3 = 70000 / tickInterval;

    /**
     * Shrinks a matched card to nothing over 120 ms and then blanks its text. No fill-after is
     * set, so the view returns to full scale with empty text.
     */
    private void hideCard(final TextView textView) {
        final String hiddenText = textView.getText().toString();
        final int hiddenRound = currentRound;
        Animation scaleDown = new ScaleAnimation(
                1, 0,
                1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleDown.setFillBefore(false);
        scaleDown.setDuration(120);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The captured round and text stop a late animation from wiping a card that a new
                // round has already refilled, since the final tap starts the next round right
                // away.
                if (hiddenRound == currentRound && hiddenText.equals(textView.getText().toString())) {
                    textView.setText("");
                }
                ((CardView) textView.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(scaleDown);
    }

    /**
     * Ends the round as failed and marks the value that was expected, shown green, so the player
     * can compare it with the card they tapped.
     */
    private void showMistake() {
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueView.bringToFront();

        // Highlight the correct card so the user can see it
        for (TextView textView : cards) {
            String text = textView.getText().toString();
            // Values are unique within a round, so at most one card matches and the loop can stop
            // at the first hit.
            if (text != null && !text.isEmpty() && text.equals(sequence.get(sequenceIndex))) {
                textView.setTextColor(ColorUtils.greenBg);
                break;
            }
        }

        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (!isAdded()) return;
                    postTapToContinue(0L);

                    // With no activity attached, pendingFailure stays false and later taps are
                    // simply ignored because roundActive is already false.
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
    }

    /**
     * Looks up the views once per inflated layout and registers this fragment as the click handler
     * for every card.
     */
    private void bindViews() {
        sequence = new ArrayList<>();

        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);
        cards = new ArrayList<>(24);
        random = new Random();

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


        for (TextView textView : cards) {
            textView.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Deals a new round. It increments currentRound, resets the index and timer progress, fills
     * the 24 cards with unique values and sorts the expected sequence. The cards stay invisible
     * until nextRound.
     */
    private void prepareRound() {
        roundActive = true;
        roundEnded = false;
        // restartRound relies on this increment: it steps currentRound back, or sets it to 0,
        // before calling here.
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        sequenceIndex = 0;

        List<Integer> negativeUniqueValues = new ArrayList<>();
        List<Integer> positiveUniqueValues = new ArrayList<>();
        int count = 1;
        int numberNegativeCards = 7;

        if (currentRound == 1) {

            headerText = getLevelTitle();
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitRound1;

            // The loop runs count from 1 to 24, so round 1 draws from -24..-1 and 0..24; rounds 2
            // and 3 stop at 98 and 89 in the same way.
            while (count < 25) {
                negativeUniqueValues.add(-1 * count);
                positiveUniqueValues.add(count);
                count++;
            }

            // Zero goes only into the positive pool, so the two pools never share a value and
            // every dealt number is distinct.
            positiveUniqueValues.add(0);

        } else if (currentRound == 2) {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitRound2;

            while (count < 99) {
                negativeUniqueValues.add(-1 * count);
                positiveUniqueValues.add(count);
                count++;
            }

            positiveUniqueValues.add(0);

        } else {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitRound3;

            while (count < 90) {
                negativeUniqueValues.add(-1 * count);
                positiveUniqueValues.add(count);
                count++;
            }

            positiveUniqueValues.add(0);

            // The last round uses more negative cards
            numberNegativeCards = 11;
        }

        sequence.clear();

        Collections.shuffle(negativeUniqueValues);
        Collections.shuffle(positiveUniqueValues);
        // The cards are shuffled as well as the values, so which layout slot gets a negative
        // number changes each round.
        Collections.shuffle(cards);

        // Now assign values to the Cards
        for (int i = 0; i < cards.size(); i++) {
            TextView card = cards.get(i);
            card.setVisibility(View.INVISIBLE);
            // The first numberNegativeCards shuffled cards get negatives: 7 of them in rounds 1
            // and 2 (17 positives), and 11 in round 3 (13 positives).
            if (numberNegativeCards > i) {
                card.setText(negativeUniqueValues.get(i) + "");
                sequence.add(negativeUniqueValues.get(i) + "");
            } else {
                // Indexing by i skips the first entries of the shuffled positive pool. This is
                // harmless because the pool holds at least 25 values and i never exceeds 23.
                card.setText(positiveUniqueValues.get(i) + "");
                sequence.add(positiveUniqueValues.get(i) + "");
            }
            card.setTextColor(ColorUtils.textColorPrimary);
        }

        // Sort the sequence
        // For the 3rd round it is from largest to smallest;
        // but for round 1 and 2 from smallest to largest
        Collections.sort(sequence, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Comparing parsed ints instead of strings keeps numeric order. As text, "-10"
                // would sort before "-9" and "10" before "9".
                int o1Int = Integer.parseInt(o1);
                int o2Int = Integer.parseInt(o2);

                // currentRound is read while sorting, after the increment above. For example,
                // values -3, 0 and 5 are expected as -3, 0, 5 in rounds 1 and 2 and as 5, 0, -3 in
                // round 3.
                if (currentRound == 3) {
                    if (o1Int < o2Int) return 1;
                    if (o1Int == o2Int) return 0;
                    return -1;
                } else {
                    if (o1Int < o2Int) return -1;
                    if (o1Int == o2Int) return 0;
                    return 1;
                }
            }
        });

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        pendingFailure = false;
    }

    /**
     * Shows the failure message through the callback; which reason text appears depends on
     * isLocked.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            callback.showFailed(getString(R.string.you_failed_upper),
                    isLocked ? getString(R.string.time_is_up) : getString(R.string.level2_you_tapped_wrong_number),
                    "",
                    getRoundText());

        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level87Fragment");
        }
    }

    /**
     * Starts or resumes the countdown from elapsedTicks, advancing the progress bar by one per
     * tickInterval on a background Timer thread.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        final int timerRound = currentRound;
        // Only one timer may run at a time, or a resumed round would tick twice as fast.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    if (isStopped || roundEnded) {
                        cancel();
                        return;
                    }
                    // The progress bar is updated directly from the timer thread; only the timeout
                    // handling is posted to the UI thread.
                    progressBar.setProgress(++Level87Fragment.this.elapsedTicks);
                    // Strictly greater, so with a limit of 400 the round fails on tick 401.
                    if (Level87Fragment.this.elapsedTicks > maxTime) {
                        if (!roundEnded && getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because the player may finish
                                    // the round, or a new round may begin, between posting and
                                    // running.
                                    if (!roundEnded && currentRound == timerRound) {
                                        showMistake();
                                    }
                                }
                            });
                        }
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer()");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Resumes the countdown where it stopped, and only while a round is in play.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundActive) startTimer(elapsedTicks);
    }

    /**
     * Fewer total ticks means more stars. With tickInterval 100, totalNeeded is 1640; 1300 ticks
     * is not below 1262.8 but is below 1377.6, so it earns 4 stars, and 1600 or more earns 1.
     */
    @Override
    public void calculateStars() {
        final int totalNeeded = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        final int totalDone = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (totalDone < totalNeeded * 0.77d) {
            starCount = 5;
        } else if (totalDone < totalNeeded * 0.84d) {
            starCount = 4;
        } else if (totalDone < totalNeeded * 0.9d) {
            starCount = 3;
        } else if (totalDone < totalNeeded * 0.95d) {
            starCount = 2;
        }
    }

    /**
     * tryAgain replays the same round because prepareRound adds one back. For example, failing in
     * round 2 sets currentRound to 1, and prepareRound makes it 2 again. Otherwise the level
     * restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {

        try {

            if (tryAgain) {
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

    /**
     * Deals the round first so the header, rule and round texts passed to showMessage belong to
     * the new round.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Reveals the cards that prepareRound hid and starts the countdown from zero.
     */
    @Override
    public void nextRound() {
        for (TextView textView : cards) {
            textView.setVisibility(View.VISIBLE);
        }
        startTimer(0);
    }

    /**
     * Records a fixed score for the current round without play. Any round number above 2 writes
     * key 3.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // With tickInterval 100, the limits are 400, 540 and 700 ticks. 304 + 410 +
                    // 532 is 1246, below 0.77 times 1640, which is 1262.8, so passing every round
                    // this way gives 5 stars.
                    roundScores.put(1, (int) (timeLimitRound1 * 0.76d));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.76d));
                } else {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.76d));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level87Fragment");
        }
    }

    /**
     * Drops views and state and stops the timer. Setting roundEnded first makes any tick already
     * running exit instead of touching cleared fields.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null)
            cards.clear();
        cards = null;
        if (sequence != null)
            sequence.clear();
        sequence = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    /**
     * Stops the countdown; onPauseBlocked restarts it from the saved elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null)
            timer.cancel();
    }

    /**
     * Handles card taps, checking in order: a pending failure, a finished or inactive round, then
     * whether the tapped card holds the next expected value.
     */
    @Override
    public void onClick(View v) {
        try {
            // Once the mistake animation is done, tapping any card moves on to the failed screen.
            if (pendingFailure) {
                showFailedScreen();
            } else if (!roundActive) {
                return;
            } else if (roundEnded) {
                return;
            } else if (v instanceof TextView) {
                final TextView nextTextView = (TextView) v;
                try {
                    // A card still shrinking holds a value already taken in this round.
                    if (nextTextView.getAnimation() instanceof ScaleAnimation)
                        return;
                    // A card already blanked never matches, since every sequence entry is a
                    // number, so tapping it counts as a wrong tap.
                    if (sequence.get(sequenceIndex).equals(nextTextView.getText().toString())) {

                        // Hide the card
                        hideCard(nextTextView);
                        ((CardView) nextTextView.getParent()).invalidate();

                        // Index 23 is the last of the 24 values, so this tap completes the round.
                        if (sequenceIndex == cards.size() - 1) {
                            roundEnded = true;
                            roundActive = false;

                            // Cancel the timer
                            timer.cancel();

                            // The score is the number of ticks used, so a lower score is better in
                            // calculateStars.
                            roundScores.put(currentRound, elapsedTicks);

                            if (currentRound == totalRounds) {
                                calculateStars();

                                // Report the level result
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);

                            } else {
                                // The next round is dealt immediately, while this card's hide
                                // animation may still be running; the round check in hideCard
                                // keeps that animation from blanking the card's new value.
                                startRound();
                            }

                        } else {
                            sequenceIndex++;
                        }

                    } else {
                        // Cancel the timer
                        timer.cancel();

                        // Set the red color to the tapped TextView
                        nextTextView.setTextColor(ColorUtils.redBg);

                        // The wrong card stays red while showMistake turns the expected card
                        // green.
                        showMistake();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in onClick in Level87Fragment");
        }
    }

    /**
     * Builds the layout and binds the views only on the first call. Later calls reuse the cached
     * rootView, and the round state lives on with it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 279;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level87, container, false);
            bindViews();
        }

        // Runs on every call, including reuse, so a reattached view shows an empty, visible
        // progress bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
