/*
 * Runs a three-round level on a grid of 24 spinning number cards that must be tapped in a set
 * sequence before a tick timer runs out. For each round, setupRound deals every card a distinct
 * value from a 24-value series and startRound shows the rules through the callback. nextRound then
 * reveals the cards and starts the timer. onClick compares each tap with nextTarget: a match
 * shrinks and blanks the card and advances the target, while a miss marks the answer and arms
 * gameOver so the next tap ends the level. Elapsed ticks for each round go into roundScores and
 * become stars after round three.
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
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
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

public class NumberSequenceFragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * nextTarget is the only value a tap may match. The three limits are the round time limits in
     * timer ticks. tapCount counts correct taps in the current round and drives the fading of the
     * grid.
     */
    private int nextTarget, firstTimeLimit, secondTimeLimit, thirdTimeLimit, tapCount;
    private Timer countdownTimer;
    private Random random;
    private TextView tapToContinueTextView;
    private ArrayList<TextView> cards;
    /**
     * Values already dealt in the current round, so no two cards share a number; setupRound clears
     * it before dealing.
     */
    private HashSet<Integer> usedNumbers;
    /**
     * roundActive is true from setupRound until the round is won or missed. gameOver is set only
     * after the wrong-answer bounce has finished, and it makes the next tap show the failed
     * screen.
     */
    private boolean roundActive, gameOver;

    public NumberSequenceFragment2() {
        nextTarget = 1;
        // The limits are converted from milliseconds to ticks so they compare directly with
        // elapsedTicks, which the timer raises by one every tickInterval.
        firstTimeLimit = 43000 / tickInterval;
        secondTimeLimit = 45000 / tickInterval;
        thirdTimeLimit = 53000 / tickInterval;
        tapCount = 0;
    }

    private void hideCard(TextView textView) {
        // The round is captured when the shrink starts. The final tap of rounds 1 and 2 calls
        // startRound, which deals new numbers before this animation ends, so the text is cleared
        // only if the round has not moved on.
        final int hiddenRound = currentRound;

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setDuration(120);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hiddenRound == currentRound) {
                    // A blank card is inert: parsing its text in onClick throws and the tap is
                    // swallowed, and showWrongAnswer skips empty cards.
                    textView.setText("");
                }
                // The card's parent must be a CardView; any other parent makes this cast throw.
                CardView cardView = (CardView) textView.getParent();
                cardView.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        textView.startAnimation(scaleAnimation);
    }

    private void showWrongAnswer() {

        // Setting roundEnded makes the timer task cancel itself on its next tick, so a wrong
        // answer cannot also be reported as a timeout.
        roundActive = false;
        roundEnded = true;

        wrongView.bringToFront();
        tapToContinueTextView.bringToFront();

        // highlight the card that should have been tapped
        for (TextView cardView : cards) {
            // Alpha is restored on each card visited up to the match, so the correct card shows
            // fully opaque even after the grid has faded.
            cardView.setAlpha(1);
            String text = cardView.getText().toString();
            if (!text.isEmpty() && Integer.parseInt(text) == nextTarget) {
                cardView.setTextColor(AppUtils.ColorUtils.greenBg);
                break;
            }
        }

        // After the bounce, gameOver is set only while the fragment is still attached to an
        // activity. Because onClick tests gameOver before roundActive, any card tap from then on
        // shows the failed screen.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    if (!isAdded())
                        return;
                    postTapToContinue(0L);
                    if (getActivity() == null) {
                        gameOver = false;
                        return;
                    }
                    gameOver = true;
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in onAnimationEnd");
                }
            }
        });
    }

    private void initViews() {

        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(Color.WHITE);
        tapToContinueTextView.setShadowLayer(3f, 3.0f, 3.0f, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Keyed by round number 1 to 3, each entry holding the ticks that round took.
        roundScores = new SparseArray<>(2);

        // Each series generator has exactly 24 possible values, so dealing to these 24 cards uses
        // every value of the series once.
        cards = new ArrayList<>(24);
        random = new Random();
        usedNumbers = new HashSet<>(24);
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

        for (TextView cardView : cards) {
            cardView.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    private void setupRound() {

        tapCount = 0;

        roundActive = true;
        // restartRound lowers or zeroes currentRound before the round starts, so this increment is
        // what selects the round to play.
        currentRound++;

        usedNumbers.clear();
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);

        if (currentRound == 1) {

            // Rounds 1 and 2 count up from 1. Round 3 counts down from 93, the highest value
            // randomStepFourNumber can return.
            nextTarget = 1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level21_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstTimeLimit;

            for (TextView cardView : cards) {

                // Cards stay invisible until nextRound, so the numbers cannot be studied while the
                // rule message is shown.
                cardView.setVisibility(View.INVISIBLE);
                cardView.setText(randomOddNumber() + "");
                cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }

        } else if (currentRound == 2) {


            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level21_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            nextTarget = 1;
            maxTime = secondTimeLimit;

            for (TextView cardView : cards) {
                cardView.setVisibility(View.INVISIBLE);
                cardView.setText(randomMultipleOfThreeNumber() + "");
                cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }

        } else {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level21_rule_3);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            nextTarget = 93;
            maxTime = thirdTimeLimit;

            for (TextView cardView : cards) {
                cardView.setVisibility(View.INVISIBLE);
                cardView.setText(randomStepFourNumber() + "");
                cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }

        }

        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        gameOver = false;
    }

    private int randomOddNumber() {

        // nextInt(46) + 1 gives 1 to 46, and even picks move up to the next odd. The results are
        // therefore the 24 odd numbers from 1 to 47; for example, 46 becomes 47 and 1 stays 1.
        int pick = random.nextInt(46) + 1;

        if (pick % 2 == 0) {
            pick++;
        }

        // Retries recursively until an unused value comes up. With 23 values taken only one of 24
        // outcomes is accepted, so the last card can take many retries.
        if (usedNumbers.contains(pick)) {
            return randomOddNumber();
        } else {
            usedNumbers.add(pick);
            return pick;
        }
    }

    private int randomMultipleOfThreeNumber() {

        // Gives 1, 4, 7 up to 23 * 3 + 1 = 70, which is 24 values ending at the round-2 final
        // target.
        int pick = random.nextInt(24) * 3 + 1;

        if (usedNumbers.contains(pick)) {
            return randomMultipleOfThreeNumber();
        } else {
            usedNumbers.add(pick);
            return pick;
        }
    }

    private int randomStepFourNumber() {

        // Gives 1, 5, 9 up to 23 * 4 + 1 = 93, which is 24 values starting at the round-3 first
        // target.
        int pick = random.nextInt(24) * 4 + 1;

        if (usedNumbers.contains(pick)) {
            return randomStepFourNumber();
        } else {
            usedNumbers.add(pick);
            return pick;
        }
    }

    private void showFailedScreen() {

        try {

            if (!isAdded())
                return;

            // This is the timeout path; a wrong tap reports its own message in
            // onWrongNumberTapped.
            callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText(), currentRound);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen Level21Fragment");
        }
    }

    private void startTimer(int startingTime) {

        // startingTime lets onPauseBlocked resume from the saved elapsedTicks instead of
        // restarting at zero.
        elapsedTicks = startingTime;
        progressBar.setMax(maxTime);

        // Cancelling first keeps only one timer ticking, since a resume calls this again.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // The round is captured so a timeout from an earlier round's task cannot fail a later
        // round.
        final int round = currentRound;
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // This runs on the Timer's own thread, so it stops through the shared flags set by
                // taps, stops and releases.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }


                progressBar.setProgress(++elapsedTicks);

                // The failure fires on the first tick past the limit; for example, with maxTime
                // 430 it fires on tick 431.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flags are checked again on the UI thread because a tap may
                                // end the round between the post and this run.
                                if (roundEnded || currentRound != round)
                                    return;
                                showFailedScreen();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    private void onWrongNumberTapped() {
        // Reached only from onClick once gameOver is set, meaning the player tapped after the
        // wrong-answer bounce.
        roundEnded = true;
        gameOver = false;
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level2_you_tapped_wrong_number), "", getRoundText(), currentRound);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // The timer is resumed only while a round is in play, so a paused result or message screen
        // gets no timer.
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {


        // Stars come from total ticks as a share of the summed limits: below 77% gives 5, below
        // 84% gives 4, below 90% gives 3, below 95% gives 2, otherwise 1. For example, a total
        // limit of 1000 and a total of 800 ticks gives 4 stars.
        int maximumTime = firstTimeLimit + secondTimeLimit + thirdTimeLimit;
        int finalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (finalTime < 0.77 * maximumTime) {
            starCount = 5;
        } else if (finalTime < 0.84 * maximumTime) {
            starCount = 4;
        } else if (finalTime < 0.9 * maximumTime) {
            starCount = 3;
        } else if (finalTime < 0.95 * maximumTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (!tryAgain) {
                // With tryAgain in round 2, currentRound drops from 2 to 1 and setupRound brings
                // it back to 2. Without tryAgain it resets to 0, so play restarts at round 1.
                currentRound = 0;
            } else {
                currentRound--;
            }

            roundEnded = false;
            if (gameOver) {
                gameOver = false;
            }

            startRound();

        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());

        }
    }

    @Override
    public void startRound() {
        // Resetting tapCount here keeps the fading schedule counting from zero for the new round.
        setupRound();
        tapCount = 0;
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // The alpha is reset to undo the fading from earlier taps. Each card spins with a random
        // period of 700 to 999 ms and a start offset of 200 to 699 ms, so the cards turn out of
        // step.
        for (TextView cardView : cards) {
            cardView.setVisibility(View.VISIBLE);
            cardView.setAlpha(1);
            RotateAnimation rotate = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(random.nextInt(300) + 700);
            rotate.setStartOffset(random.nextInt(500) + 200);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setInterpolator(new LinearInterpolator());
            cardView.startAnimation(rotate);
        }

        // Timing starts only now, once the cards are visible, with elapsedTicks counted from zero.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // This stores a round as passed by writing a fixed fraction of its limit rather
                // than a measured time.
                if (currentRound == 1) {
                    // 76% of each round's own limit is stored, so three such scores stay under the
                    // 5-star cut of 77% of the total.
                    roundScores.put(1, (int) (firstTimeLimit * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondTimeLimit * 0.76));
                } else {
                    roundScores.put(3, (int) (thirdTimeLimit * 0.76));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any running timer task cancel itself even if the cancel below
        // fails.
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null)
            cards.clear();
        cards = null;
        if (usedNumbers != null)
            usedNumbers.clear();
        usedNumbers = null;
        try {
            if (countdownTimer != null)
                countdownTimer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        countdownTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stopping only cancels the timer; elapsedTicks is kept so onPauseBlocked can resume from
        // it.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // This check comes first because showWrongAnswer has already cleared roundActive.
            if (gameOver) {
                onWrongNumberTapped();
            } else if (roundActive) {
                if (roundEnded)
                    return;
                if (view instanceof TextView) {
                    TextView cardView = (TextView) view;
                    try {
                        // A card whose shrink is still running still has its number, so it is
                        // ignored to stop a double tap counting the same card twice.
                        if (cardView.getAnimation() instanceof ScaleAnimation)
                            return;

                        if (Integer.parseInt(cardView.getText().toString()) == nextTarget) {
                            hideCard(cardView);
                            CardView cardParent = (CardView) cardView.getParent();
                            cardParent.invalidate();

                            if (currentRound == 1) {
                                // 47 is the last odd value dealt in round 1; reaching it records
                                // the ticks and deals round 2 at once.
                                if (nextTarget == 47) {
                                    roundActive = false;
                                    countdownTimer.cancel();
                                    roundScores.put(1, elapsedTicks);
                                    startRound();
                                } else {
                                    nextTarget += 2;
                                }
                            } else if (currentRound == 2) {
                                // 70 is the top of the round-2 series, 23 * 3 + 1.
                                if (nextTarget == 70) {
                                    roundActive = false;
                                    countdownTimer.cancel();
                                    roundScores.put(2, elapsedTicks);
                                    startRound();
                                } else {
                                    nextTarget += 3;
                                }
                            } else {
                                // 1 is the last value of the descending round-3 series. roundEnded
                                // is set because no round follows, which also stops the timer
                                // task.
                                if (nextTarget == 1) {
                                    roundActive = false;
                                    countdownTimer.cancel();
                                    roundEnded = true;
                                    roundScores.put(3, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    nextTarget -= 4;
                                }
                            }
                            // After each correct tap the whole grid fades in steps at taps 1, 3,
                            // 5, 7, 10, 13 and 15 to 20. By the twentieth tap the cards are almost
                            // invisible, so the last values must be found from memory.
                            tapCount++;
                            if (tapCount == 1) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(0.70f);
                                }
                            } else  if(tapCount == 3) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.5f);
                                }
                            } else if (tapCount == 5) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.4f);
                                }
                            } else if (tapCount == 7) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.3f);
                                }
                            } else if (tapCount == 10) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.2f);
                                }
                            } else if (tapCount == 13) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.15f);
                                }
                            }else if (tapCount == 15) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.12f);
                                }
                            } else if (tapCount == 16) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.1f);
                                }
                            } else if (tapCount == 17) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.095f);
                                }
                            } else if (tapCount == 18) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.09f);
                                }
                            } else if (tapCount == 19) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.06f);
                                }
                            } else if (tapCount == 20) {
                                for (TextView cardViewGrid : cards) {
                                    cardViewGrid.setAlpha(.001f);
                                }
                            }

                        } else {
                            // The timer is stopped before the wrong-answer display so the time
                            // limit cannot expire while it is shown.
                            countdownTimer.cancel();
                            cardView.setTextColor(AppUtils.ColorUtils.redBg);
                            showWrongAnswer();
                        }

                    } catch (Exception e) {
                        // cards already tapped have empty text and are ignored
                    }
                }

            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in onClick in Level21Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so the views, scores and level settings are built only
        // once. The progress bar is still reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 172;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level172, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
