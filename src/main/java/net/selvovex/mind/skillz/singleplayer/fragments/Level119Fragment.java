/*
 * Level 119: twelve cards show sums, or differences in round three, whose results are consecutive
 * numbers, and the player taps them in order against a tick timer. startRound deals shuffled
 * hidden cards and shows the rules; a NEXT_ROUND action then calls nextRound to reveal them and
 * start timing. Each correct tap shrinks the card and steps currentValue toward stepThreshold. The
 * last card stores the elapsed ticks as the round's score and starts the next round, or after
 * round three turns the total into stars. A wrong tap stops the clock, marks the right card and
 * arms pendingFailure; overrunning maxTime shows the time-up screen.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;

public class Level119Fragment extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Value the next tap must hit; each round sets a random start, and each correct tap moves it
     * by step.
     */
    private int currentValue = 1;
    private int easyTime;
    private int hardTime;
    private int mediumTime;
    /**
     * +1 in rounds one and two, -1 in round three; it also sets the sign of the already-taken
     * check in onClick.
     */
    private int step;
    // Value of the last card in the round's sequence
    private int stepThreshold = 1;
    /**
     * The twelve card views, reshuffled each round so values land on random positions.
     */
    private ArrayList<TextView> cardViews;
    /**
     * Maps each card's expression text to its result; keys are unique per round because each text
     * evaluates to its own consecutive value.
     */
    private HashMap<String, Integer> cardValues;
    private TextView tapToContinueLabel;
    private Timer timer;
    /**
     * Set once the wrong-tap reveal finishes; the next tap on any card then shows the failure
     * screen.
     */
    private boolean pendingFailure;
    /**
     * True from round setup until the round is finished or failed; onClick ignores taps and
     * onPauseBlocked leaves the timer off while it is false.
     */
    private boolean roundActive;

    /**
     * Converts the per-round limits from milliseconds to ticks: with tickInterval at 20 they
     * become 3250, 4000 and 5000 ticks (65, 80 and 100 seconds). The base field initializers have
     * already run, so tickInterval holds 20 here.
     */
    public Level119Fragment() {
        int i = this.tickInterval;
        this.easyTime = 65000 / i;
        this.mediumTime = 80000 / i;
        this.hardTime = 100000 / i;
    }

    /**
     * Sums the three round scores in ticks and compares the total with fractions of all three
     * limits together, 12250 ticks. Under 77% (9432.5) earns 5 stars, under 84% (10290) 4, under
     * 90% (11025) 3, under 95% (11637.5) 2, otherwise 1. Example: rounds of 2000, 3000 and 4000
     * ticks total 9000, giving 5 stars.
     */
    public void calculateStars() {
        int allTime = this.easyTime + this.mediumTime + this.hardTime;
        int cumulativeScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        this.starCount = 1;
        double twentyFive = ((double) allTime) * 0.77d;
        double fifteen = ((double) allTime) * 0.84d;
        double ten = ((double) allTime) * 0.9d;
        double five = ((double) allTime) * 0.95d;
        if (((double) cumulativeScore) < twentyFive) {
            this.starCount = 5;
        } else if (((double) cumulativeScore) < fifteen) {
            this.starCount = 4;
        } else if (((double) cumulativeScore) < ten) {
            this.starCount = 3;
        } else if (((double) cumulativeScore) < five) {
            this.starCount = 2;
        } else {
            this.starCount = 1;
        }
    }

    /**
     * Looks up the overlays, styles the tap-to-continue label, collects the twelve cards with this
     * fragment as their click handler and finds the progress bar; onCreateView calls it only when
     * it inflates the layout.
     */
    private void initViews() {
        this.cardValues = new HashMap<>();
        this.wrongView = (ImageView) this.rootView.findViewById(R.id.viewWrong);
        this.tapToContinueLabel = (TextView) this.rootView.findViewById(R.id.tap_to_continue_textView);
        // White text with a black shadow.
        this.tapToContinueLabel.setTextColor(Color.WHITE);
        this.tapToContinueLabel.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
        this.tapToContinueLabel.setTypeface(AppPreferences.font);
        // Replaces the store made by initScores; SparseArray grows past its initial capacity, so
        // rounds 1 to 3 still fit.
        this.roundScores = new SparseArray<>(2);
        this.cardViews = new ArrayList<>(12);
        new Random();
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card1));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card2));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card3));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card4));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card5));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card6));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card7));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card8));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card9));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card10));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card11));
        this.cardViews.add((TextView) this.rootView.findViewById(R.id.card12));
        Iterator<TextView> iterator = this.cardViews.iterator();
        while (iterator.hasNext()) {
            iterator.next().setOnClickListener(this);
        }
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Reached from the timer once ticks pass maxTime; skipped when the fragment is no longer
     * added, and any exception is logged.
     */
    private void showTimeUpScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            this.callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen Level21Fragment");
        }
    }

    // Builds an addition (type 1) or subtraction expression that evaluates to expectedResult
    private String makeCardText(int expectedResult, int type) {
        // Example for 10: first is drawn between 1 and 5, say 3, giving "3+7".
        if (type == 1) {
            int first = RandomUtils.nextIntInRange(1, expectedResult / 2);
            return first + "+" + (expectedResult - first);
        }
        // Example for 20: first is drawn between 21 and 30, say 26, giving "26-6"; both operands
        // stay positive.
        int first = RandomUtils.nextIntInRange(expectedResult + 1, (expectedResult / 2) + expectedResult);
        return first + "-" + (first - expectedResult);
    }

    /**
     * Counts ticks from startTicks on a java.util.Timer background thread, tickInterval ms apart
     * after initialDelay ms, and drives the progress bar whose maximum is maxTime. Any earlier
     * timer is cancelled first, so only one counts at a time. nextRound passes 0; onPauseBlocked
     * passes the saved count to resume.
     */
    private void startTimer(int startTicks) {
        this.elapsedTicks = startTicks;
        this.progressBar.setMax(this.maxTime);
        if (this.timer != null) {
            this.timer.cancel();
        }
        // Captured so a time-up queued for an earlier round is dropped once the round has moved
        // on.
        final int round = this.currentRound;
        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Ends this task on the first tick after a stop or a finished round.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // Example: in round one maxTime is 3250, so time-up fires on tick 3251, about 65
                // seconds in.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        // The failure screen is shown on the UI thread; the check there drops the
                        // time-up if the round ended or changed while it was queued.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (roundEnded || round != currentRound) return;
                                showTimeUpScreen();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, (long) this.initialDelay, (long) this.tickInterval);
    }

    /**
     * Last step of a wrong tap, reached from onClick while pendingFailure is set; it marks the
     * round over and clears the flag before showing the failure screen.
     */
    private void showWrongTapScreen() {
        this.roundEnded = true;
        this.pendingFailure = false;
        this.callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
    }

    /**
     * Shrinks the card to nothing in 120 ms, then empties its text unless the next round has dealt
     * it a new value meanwhile. revealCorrectCard skips
     * emptied cards.
     */
    private void animateCardHide(final TextView card) {
        final int hiddenRound = this.currentRound;
        Animation am = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // There is no fill-after, so the view returns to full size once shrunk; emptying its text
        // is what leaves the card blank.
        am.setFillBefore(false);
        am.setDuration(120);
        am.setInterpolator(new LinearInterpolator());
        am.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {
                if (hiddenRound == currentRound) {
                    card.setText("");
                }
                ((CardView) card.getParent()).invalidate();
            }
        });
        card.startAnimation(am);
    }

    /**
     * Wrong-tap path. It ends the round, which stops a still-running timer task on its next tick,
     * then colors green the card holding the value that should have been tapped. When the wrong
     * mark's animation ends, it posts tap-to-continue at once and arms pendingFailure, so the next
     * card tap shows the failure screen.
     */
    private void revealCorrectCard() {
        this.roundActive = false;
        this.roundEnded = true;
        // Keeps the wrong mark and the label above the cards.
        this.wrongView.bringToFront();
        this.tapToContinueLabel.bringToFront();
        String correctText = "";
        // Finds the expected card's text through the value map, since the views hold only text.
        for (Map.Entry<String, Integer> e : this.cardValues.entrySet()) {
            if (e.getValue().intValue() == this.currentValue) {
                correctText = e.getKey();
            }
        }
        Iterator<TextView> iterator = this.cardViews.iterator();
        while (true) {
            if (iterator.hasNext()) {
                TextView cardView = iterator.next();
                String text = cardView.getText().toString();
                // Hidden cards have no text and are passed over; the loop stops at the first
                // match.
                if (!text.isEmpty() && text.equals(correctText)) {
                    cardView.setTextColor(ColorUtils.greenBg);
                    break;
                }
            } else {
                break;
            }
        }
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            public void onAnimationEnd(Animator animation) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    postTapToContinue(0);
                    // Without an activity no failure screen can follow, so the flag stays off.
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
    }

    /**
     * After the base clears isStopped, a round still in play restarts its timer from the ticks
     * counted before onLevelStop cancelled it.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (this.roundActive) {
            startTimer(this.elapsedTicks);
        }
    }

    /**
     * With tryAgain, the round counter steps back so setupRound's increment replays the same round,
     * e.g. 2 to 1 and back to 2. Otherwise play restarts at round 1.
     */
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                this.currentRound--;
            } else {
                this.currentRound = 0;
            }
            this.roundEnded = false;
            if (this.pendingFailure) {
                this.pendingFailure = false;
            }
            startRound();
        } catch (Throwable err) {
            Log.w("me2", "button_back_clicked :\n" + err.getMessage());
        }
    }

    /**
     * Advances the round and deals values to the shuffled cards, which stay hidden until
     * nextRound. The twelve cards hold consecutive values, so the last is currentValue ± 11.
     * Starting at 7, the cards run from 7 to 18; in round 3 starting at 25, they run from 25 down
     * to 14.
     */
    private void setupRound() {
        this.roundActive = true;
        // After a full restart this counts up from 0, so the first call makes it 1.
        this.currentRound++;
        this.progressBar.setProgress(0);
        this.wrongView.setVisibility(View.VISIBLE);
        // Shuffling the views rather than the values puts each value i on a random card position.
        Collections.shuffle(this.cardViews);
        this.cardValues.clear();
        if (this.currentRound == 1) {
            this.headerText = getLevelTitle();
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.roundText = getRoundText();
            this.maxTime = this.easyTime;
            // Round one starts between 6 and 10 and ascends by one; the threshold, eleven higher,
            // is the value on the twelfth card.
            this.currentValue = RandomUtils.nextIntInRange(6, 10);
            this.step = 1;
            this.stepThreshold = this.currentValue + 11;
            for (int i = 0; i < this.cardViews.size(); i++) {
                String text = makeCardText(this.currentValue + i, 1);
                TextView cardView = this.cardViews.get(i);
                cardView.setVisibility(View.INVISIBLE);
                cardView.setText(text);
                cardView.setTextColor(ColorUtils.textColorPrimary);
                this.cardValues.put(text, Integer.valueOf(this.currentValue + i));
            }
        } else if (this.currentRound == 2) {
            this.headerText = getString(R.string.success_congrats);
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.roundText = getRoundText();
            this.maxTime = this.mediumTime;
            // Round two does the same from a start between 10 and 20.
            this.currentValue = RandomUtils.nextIntInRange(10, 20);
            this.stepThreshold = this.currentValue + 11;
            this.step = 1;
            for (int i = 0; i < this.cardViews.size(); i++) {
                String text = makeCardText(this.currentValue + i, 1);
                TextView cardView = this.cardViews.get(i);
                cardView.setVisibility(View.INVISIBLE);
                cardView.setText(text);
                cardView.setTextColor(ColorUtils.textColorPrimary);
                this.cardValues.put(text, Integer.valueOf(this.currentValue + i));
            }
        } else {
            this.headerText = getString(R.string.success_congrats);
            this.tapToContinueText = getString(R.string.level33_tap_to_continue);
            this.roundText = getRoundText();
            this.maxTime = this.hardTime;
            // Round three starts between 20 and 30 and descends with differences, down to eleven
            // lower.
            this.currentValue = RandomUtils.nextIntInRange(20, 30);
            this.stepThreshold = this.currentValue - 11;
            this.step = -1;
            for (int i = 0; i < this.cardViews.size(); i++) {
                String text = makeCardText(this.currentValue - i, 2);
                TextView cardView = this.cardViews.get(i);
                cardView.setVisibility(View.INVISIBLE);
                cardView.setText(text);
                cardView.setTextColor(ColorUtils.textColorPrimary);
                this.cardValues.put(text, Integer.valueOf(this.currentValue - i));
            }
        }
        // The rule text names the first and last values, e.g. 25 and 14 for a descending round.
        if (this.currentRound == 3) {
            this.ruleText = String.format(getString(R.string.level119_rule_descending), new Object[]{Integer.valueOf(this.currentValue), Integer.valueOf(this.stepThreshold)});
        } else {
            this.ruleText = String.format(getString(R.string.level119_rule_ascending), new Object[]{Integer.valueOf(this.currentValue), Integer.valueOf(this.stepThreshold)});
        }
        // Ends with the label empty, the wrong mark hidden and no failure pending, so a replayed
        // round carries nothing over from a failed attempt.
        this.tapToContinueLabel.setText("");
        this.wrongView.setVisibility(View.INVISIBLE);
        this.pendingFailure = false;
    }

    /**
     * Shows the rules screen. A NEXT_ROUND action then calls nextRound to reveal the cards and
     * start the clock.
     */
    public void startRound() {
        setupRound();
        this.callback.showMessage(this.headerText, this.ruleText, this.tapToContinueText, this.roundText, this.delay);
    }

    /**
     * Reveals the dealt cards and counts from tick 0; startTimer cancels any timer left from an
     * earlier round.
     */
    public void nextRound() {
        Iterator<TextView> iterator = this.cardViews.iterator();
        while (iterator.hasNext()) {
            iterator.next().setVisibility(View.VISIBLE);
        }
        startTimer(0);
    }

    /**
     * Records 76% of the easy limit, 2470 ticks, as the current round's score in every round.
     * Three rounds passed this way total 7410, below the 9432.5 five-star line in calculateStars.
     */
    public void passRoundWithMaximum() {
        try {
            if (this.roundScores != null) {
                if (this.currentRound == 1) {
                    this.roundScores.put(1, (int) (((double) this.easyTime) * 0.76d));
                } else if (this.currentRound == 2) {
                    this.roundScores.put(2, (int) (((double) this.easyTime) * 0.76d));
                } else {
                    this.roundScores.put(3, (int) (((double) this.easyTime) * 0.76d));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Releases views and the callback, marks the round ended so a ticking task stops itself, and
     * cancels the timer. A cancel that throws is logged, and the reference is dropped anyway.
     */
    public void onRelease() {
        releaseViews();
        this.callback = null;
        this.roundEnded = true;
        this.wrongView = null;
        if (this.cardViews != null) {
            this.cardViews.clear();
        }
        this.cardViews = null;
        try {
            if (this.timer != null) {
                this.timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        this.timer = null;
    }

    /**
     * Cancels the timer but keeps elapsedTicks, which onPauseBlocked resumes from.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * While a failure is pending, any card tap shows the failure screen. Otherwise taps count only
     * in an active, unfinished round, where the card's value decides: an already-taken value is
     * ignored, the expected one advances the round, and any other fails it. Exceptions in the
     * value path are swallowed.
     */
    public void onClick(View v) {
        try {
            Logger.logTrace("onClick");
            if (this.pendingFailure) {
                showWrongTapScreen();
            } else if (this.roundActive) {
                if (!this.roundEnded) {
                    try {
                        if (v instanceof TextView) {
                            TextView card = (TextView) v;
                            // Looks the value up by the card's text, as dealt in setupRound.
                            int cardValue = this.cardValues.get(card.getText().toString()).intValue();
                            // A card still shrinking holds a value already taken in this round.
                            if ((cardValue - this.currentValue) * this.step < 0) {
                                return;
                            }
                            if (cardValue == this.currentValue) {
                                animateCardHide(card);
                                ((CardView) card.getParent()).invalidate();
                                // The expected card is the round's last, e.g. 14 in a round
                                // descending from 25.
                                if (this.currentValue == this.stepThreshold) {
                                    // The score is the tick count at this tap, so a faster round
                                    // scores lower.
                                    this.roundScores.put(this.currentRound, Integer.valueOf(this.elapsedTicks));
                                    if (this.currentRound == this.totalRounds) {
                                        this.roundActive = false;
                                        this.timer.cancel();
                                        this.roundEnded = true;
                                        calculateStars();
                                        // Stars come from all three scores; a be-faster hint goes
                                        // along unless all 5 were earned.
                                        this.callback.showSuccessScreen(getBeFasterMessage(), this.starCount);
                                    } else {
                                        this.roundActive = false;
                                        this.timer.cancel();
                                        // Shows the next round's rules. The timer was cancelled
                                        // above, and nextRound makes a new one.
                                        startRound();
                                    }
                                } else {
                                    // Example: in a round descending from 25 this moves to 24;
                                    // tapping 25 again while it shrinks gives (25-24)*-1 < 0 and
                                    // is ignored.
                                    this.currentValue += this.step;
                                }
                            } else {
                                // Wrong card: the clock stops, the tapped card turns red and the
                                // right one is revealed.
                                this.timer.cancel();
                                card.setTextColor(ColorUtils.redBg);
                                revealCorrectCard();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in onClick in Level21Fragment");
        }
    }

    /**
     * Builds the layout and level settings only when no view exists yet, so a recreated view keeps
     * its cards and scores. Every call resets the progress bar and runs the action in the
     * arguments, e.g. MAKE_RULES to start a round.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            initScores();
            this.levelNumber = 119;
            this.totalRounds = 3;
            this.rootView = inflater.inflate(R.layout.fragment_level119, container, false);
            initViews();
        }
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return this.rootView;
    }
}
