/*
 * Runs a three-round level in which the player taps 24 number cards in order against a tick-based
 * clock. setupRound deals each round's numbers onto hidden cards and prepares the intro message,
 * nextRound shows the cards and starts the Timer, and onClick checks each tap against nextNumber.
 * In rounds 1 and 2 the numbers count up by 2 and by 3, and in round 3 they count down by 4. A
 * wrong tap stops the clock and highlights the expected card, and the tap after that opens the
 * failure screen; running past maxTime opens a time-up screen. The elapsed ticks of each round go
 * into roundScores and become stars after round 3.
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
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardSequenceFragment2 extends BaseLevelFragment implements View.OnClickListener {
    private Random numberRandom;
    private Timer timer;
    private ArrayList<TextView> cardViews;
    /**
     * Values already dealt in the current round. setupRound clears it, so the 24 cards of a round
     * always get distinct numbers.
     */
    private HashSet<Integer> usedNumbers;
    /**
     * ready turns true only after the reveal animation for a wrong tap ends. roundActive is set by
     * setupRound and cleared when the round is won or failed.
     */
    private boolean ready, roundActive;

    /**
     * The value the player must tap next. It moves by +2, +3 or -4 depending on the round.
     */
    private int nextNumber = 1;
    /**
     * The limits are in ticks, that is milliseconds divided by tickInterval. They serve as maxTime
     * for the progress bar and as the base of the star thresholds.
     */
    private int timeLimitRound1 = 30000 / tickInterval;
    private int timeLimitRound2 = 32000 / tickInterval;
    private int timeLimitRound3 = 35000 / tickInterval;
    private TextView tapToContinueTextView;

    private void hideCard(final TextView card) {
        // The round is captured now so that the end callback can tell whether a round change
        // happened during the 120 ms shrink.
        final int hiddenRound = currentRound;
        Animation hideAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        hideAnimation.setFillBefore(false);
        hideAnimation.setDuration(120);
        hideAnimation.setInterpolator(new LinearInterpolator());
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A correct tap on the last card starts the next round at once and deals new
                // numbers. Clearing the text in that case would wipe out a freshly dealt number.
                if (hiddenRound == currentRound) {
                    card.setText("");
                }
                ((CardView) card.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        card.startAnimation(hideAnimation);
    }

    private void revealAnswer() {
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueTextView.bringToFront();
        for (TextView view : cardViews) {
            String text = view.getText().toString();
            // Cards already taken have empty text and are skipped before parsing. The values are
            // unique, so the loop stops at the one expected card and marks it green.
            if (!text.isEmpty() && Integer.parseInt(text) == nextNumber) {
                view.setTextColor(AppUtils.ColorUtils.greenBg);
                break;
            }
        }
        // ready is set only once the bounce has finished. During the animation roundActive is
        // false, so onClick ignores taps.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    postTapToContinue(0);
                    if (getActivity() == null) {
                        ready = false;
                        return;
                    }
                    ready = true;
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onAnimationEnd");
                }
            }
        });
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // The timer resumes from elapsedTicks instead of 0, so time used before the pause still
        // counts.
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // All three scores must be present, since get returns null for a round never stored. This
        // holds after three finished or passed rounds.
        int timeMax = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int result = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // The limits add up to about 97 seconds of ticks. A total under 77% of that (about 74.7 s)
        // gives 5 stars, under 84% (81.5 s) 4, under 90% (87.3 s) 3, and under 95% (92.15 s) 2.
        // Anything slower keeps the 1 set above.
        if (result < timeMax * 0.77) {
            starCount = 5;
        } else if (result < timeMax * 0.84) {
            starCount = 4;
        } else if (result < timeMax * 0.9) {
            starCount = 3;
        } else if (result < timeMax * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound increments currentRound. Decrementing here replays the same round,
                // and setting 0 restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if (ready) {
                ready = false;
            }
            startRound();
        } catch (Throwable ex) {
            Log.w("me2", "button_back_clicked :\n" + ex.getMessage());
        }
    }

    private void bindViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(Color.WHITE);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        // Scores are keyed by round number, 1 to 3.
        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(24);

        numberRandom = new Random();
        usedNumbers = new HashSet<>(24);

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

        // One listener, onClick, handles all 24 cards and reads the tapped card's number from its
        // text.
        for (TextView view:cardViews) {
            view.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void setupRound() {
        roundActive = true;
        currentRound++;
        // The dealing helpers below rely on this set being empty at the start of each round.
        usedNumbers.clear();
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        if (currentRound == 1) {
            nextNumber = 1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level21_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitRound1;
            // Cards stay hidden until nextRound makes them visible and starts the timer, so
            // numbers cannot be read during the round screen.
            for (TextView view : cardViews) {
                view.setVisibility(View.INVISIBLE);
                view.setText(randomRound1Number() + "");
                view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level21_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            nextNumber = 1;
            maxTime = timeLimitRound2;
            for (TextView view : cardViews) {
                view.setVisibility(View.INVISIBLE);
                view.setText(randomRound2Number() + "");
                view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level21_rule_3);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            // This gives 93, the largest value randomRound3Number can deal (23 * 4 + 1). Round 3
            // counts down from there.
            nextNumber = 1 + 23 * 4;
            maxTime = timeLimitRound3;
            for (TextView view : cardViews) {
                view.setVisibility(View.INVISIBLE);
                view.setText(randomRound3Number() + "");
                view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
        }
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        ready = false;
    }

    private int randomRound1Number() {
        // nextInt(46) + 1 gives 1..46, and even results are raised to the next odd number, so 46
        // becomes 47. The result is an odd number from 1 to 47, exactly 24 possible values for 24
        // cards.
        int number = numberRandom.nextInt(46) + 1;
        if (number % 2 == 0) {
            number += 1;
        }
        // A duplicate is drawn again. The pool of values is the same size as the number of cards,
        // so the last cards of a round can take many retries, each adding a level of recursion.
        if (usedNumbers.contains(number)) {
            return randomRound1Number();
        }
        usedNumbers.add(number);
        return number;
    }

    private int randomRound2Number() {
        // This yields 1, 4, 7 … 70: 24 values, the last of which is the end value checked in
        // onClick.
        int number = numberRandom.nextInt(24) * 3 + 1;
        if (usedNumbers.contains(number)) {
            return randomRound2Number();
        }
        usedNumbers.add(number);
        return number;
    }

    private int randomRound3Number() {
        // This yields 1, 5, 9 … 93: 24 values dealt in random positions.
        int number = numberRandom.nextInt(24) * 4 + 1;
        if (usedNumbers.contains(number)) {
            return randomRound3Number();
        }
        usedNumbers.add(number);
        return number;
    }

    @Override
    public void nextRound() {
        for (TextView view : cardViews) {
            // The cards are shown only here, at the same moment the clock starts from tick 0.
            view.setVisibility(View.VISIBLE);
        }
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Every round is credited 76% of its own limit, so the three such scores
                    // together stay under the 0.77 five-star line in calculateStars.
                    roundScores.put(1, (int) (timeLimitRound1 * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.76));
                } else {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.76));
                }
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops view and helper references and stops the timer, so no task ticks against a
        // released fragment.
        releaseViews();
        callback = null;
        roundEnded = true;

        numberRandom = null;

        wrongView = null;

        if (cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        if (usedNumbers != null) {
            usedNumbers.clear();
        }
        usedNumbers = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancel the timer
        if (timer != null) {
            // The task also stops itself on isStopped, but cancelling here ends it without waiting
            // for the next tick.
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // After a wrong tap has been revealed, any card tap confirms the failure rather than
            // counting as an answer.
            if (ready) {
                showWrongNumberFailure();
                return;
            }
            if (!roundActive) {
                return;
            }
            if (roundEnded) {
                return;
            }
            if (v instanceof TextView) {
                TextView card = (TextView) v;
                // Cards without a number and other failures here are ignored
                try {
                    // An empty card makes parseInt throw. The inner catch swallows this, so taps
                    // on cleared cards do nothing.
                    int number = Integer.parseInt(card.getText().toString());
                    // A card still shrinking holds a number already taken in this round.
                    if ((currentRound == 1 || currentRound == 2) ? number < nextNumber : number > nextNumber) {
                        return;
                    }
                    // A correct tap hides the card. A number past the expected one, such as 9
                    // while 7 is due in round 1, goes to the wrong-tap branch.
                    if (number == nextNumber) {
                        hideCard(card);
                        ((CardView) card.getParent()).invalidate();
                        if (currentRound == 1) {
                            // 47 is the highest odd number and the last one in round 1. Its
                            // elapsed ticks become the round score, and startRound moves straight
                            // to round 2.
                            if (nextNumber == 47) {
                                roundActive = false;
                                timer.cancel();
                                roundEnded = true;
                                roundScores.put(1, elapsedTicks);
                                startRound();
                            } else {
                                nextNumber += 2;
                            }
                        } else if (currentRound == 2) {
                            // 70 = 1 + 23 * 3 is the last value of round 2.
                            if (nextNumber == 70) {
                                roundActive = false;
                                timer.cancel();
                                roundEnded = true;
                                roundScores.put(2, elapsedTicks);
                                startRound();
                            } else {
                                nextNumber += 3;
                            }
                        } else {
                            // Round 3 counts down, so 1 is the last value. After its score is
                            // stored, all three rounds are available for calculateStars.
                            if (nextNumber == 1) {
                                roundActive = false;
                                timer.cancel();
                                roundEnded = true;
                                roundScores.put(3, elapsedTicks);
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                nextNumber -= 4;
                            }
                        }
                    } else {
                        // The clock is stopped before revealAnswer, so the time-up screen cannot
                        // appear over the wrong-tap reveal.
                        timer.cancel();
                        card.setTextColor(AppUtils.ColorUtils.redBg);
                        revealAnswer();
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in onClick in Level21Fragment");
        }
    }

    private void showTimeUpScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText(), currentRound);
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in setFailedScreen Level21Fragment");
        }
    }

    private void startTimer(final int elapsed) {
        // Start the timer
        elapsedTicks = elapsed;
        progressBar.setMax(maxTime);
        // Any earlier Timer is cancelled first, so only one task increments elapsedTicks. This
        // matters when onPauseBlocked restarts the clock mid-round.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ending the round or stopping the level is picked up on the next tick, and the
                // task cancels itself.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                // This runs on the Timer's thread, not the UI thread. With maxTime of 300 ticks,
                // the time-up path fires on tick 301.
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks > maxTime) {
                    if (!roundEnded) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because a winning or wrong
                                    // tap may have ended the round after this was posted.
                                    if (roundEnded) return;
                                    showTimeUpScreen();
                                }
                            });
                        }
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    private void showWrongNumberFailure() {
        // Marking the round ended makes the timer task stop and makes onClick ignore further taps.
        roundEnded = true;
        ready = false;
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level2_you_tapped_wrong_number), "", getRoundText(), currentRound);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so scores, level settings and bound views are set up
        // only on first creation. The progress bar and arguments are handled each time.
        if (rootView == null) {
            initScores();
            levelNumber = 21;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level21, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
