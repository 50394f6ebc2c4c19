/*
 * A four-round number-tapping level. Each round fills 24 cards with a strictly rising or falling
 * series of random-step numbers in shuffled order, and the player must tap the card holding the
 * series' last value: the largest in rounds 1 and 3, the smallest in rounds 2 and 4. startRound
 * prepares the cards and asks the callback to show the round message. nextRound reveals the cards
 * and starts a Timer that advances the progress bar and raises a time-up failure once maxTime is
 * passed. A correct tap records the elapsed ticks as the round score, then starts the next round
 * or, after round four, computes stars from total time; a wrong tap highlights the right card and
 * waits for one more tap before showing the failure screen. The flags roundActive, roundEnded and
 * tapToContinueReady gate clicks and timer callbacks across the UI and timer threads.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Round counters, scores, the callback, the timing fields and the shared views are inherited from
 * the base level fragment; this fragment listens for taps on every card.
 */
public class NumberSequenceFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Recreated on each startTimer call, and cancelled before it is replaced, on any tap that ends
     * a round, on stop and on release.
     */
    private Timer roundTimer;
    private Random random;
    /**
     * The 24 card views are reshuffled every round, so list order, not layout position, decides
     * which card gets which value.
     */
    private ArrayList<TextView> cards;
    private HashSet<Integer> tappedNumbers;
    /**
     * Value of the card that must be tapped; after prepareRound it holds the last number written,
     * which is the extreme of the series.
     */
    private int expectedNumber;
    /**
     * True from prepareRound until the round is won or lost; while it is false, onClick ignores
     * taps and onPauseBlocked does not restart the timer.
     */
    private boolean roundActive;
    private TextView tapToContinueLabel;
    /**
     * Set once the wrong-tap bounce animation finishes; while it is true, the next tap on any card
     * opens the failure screen.
     */
    private boolean tapToContinueReady;


    /**
     * Limits are in ticks: milliseconds divided by the inherited tick interval, truncated. Rounds
     * 3 and 4 share the hard limit.
     */
    private int timeLimitEasy = 52000 / tickInterval,
                timeLimitMedium = 62000 / tickInterval,
                timeLimitHard = 82000 / tickInterval;


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            // Clearing this keeps the first tap of the new round from being treated as the
            // tap-to-continue left over from a loss.
            if(tapToContinueReady) {
                tapToContinueReady = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Resets per-round state, picks the texts and time limit by round, and writes a fresh
     * monotonic series into the cards, leaving them invisible until nextRound.
     */
    private void prepareRound() {
        roundActive = true;
        currentRound++;
        tappedNumbers.clear();
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);

        // Shuffling first means the series runs along a random card order, so the target card
        // lands at a random position.
        Collections.shuffle(cards);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level32_rule_round_2_longest);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitEasy;

            // Steps of 2 to 5 over 24 cards make the last value fall between 58 and 130; the
            // series strictly rises, so only the final card equals expectedNumber, and it is the
            // largest.
            expectedNumber = 10;
            for (int i = 0; i < cards.size(); i++) {
                TextView card = cards.get(i);
                card.setVisibility(View.INVISIBLE);

                // Numbers grow from card to card
                expectedNumber += random.nextInt(4) + 2;

                card.setText(expectedNumber + "");
                card.setTextColor(ColorUtils.textColorPrimary);
            }


        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            ruleText = getString(R.string.level32_rule_round_2_smallest);
            maxTime = timeLimitMedium;

            // Falling by 2 to 5 from 150 leaves a final value between 30 and 102; here the
            // smallest card is the target.
            expectedNumber = 150;
            for(int i = 0; i < cards.size(); i++) {
                TextView card = cards.get(i);
                card.setVisibility(View.INVISIBLE);

                // Numbers shrink from card to card
                expectedNumber -= (random.nextInt(4) + 2);

                card.setText(expectedNumber + "");
                card.setTextColor(ColorUtils.textColorPrimary);
            }
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            ruleText = getString(R.string.level32_rule_round_2_longest);
            maxTime = timeLimitHard;

            // The same rising steps from 100 end between 148 and 220.
            expectedNumber = 100;
            for (int i = 0; i < cards.size(); i++) {
                TextView card = cards.get(i);
                card.setVisibility(View.INVISIBLE);

                // Numbers grow from card to card
                expectedNumber += random.nextInt(4) + 2;

                card.setText(expectedNumber + "");
                card.setTextColor(ColorUtils.textColorPrimary);
            }
        } else {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimitHard;
            ruleText = getString(R.string.level32_rule_round_2_smallest);

            // Steps of only 1 or 2 down from 300 end between 252 and 276, so neighbouring values
            // differ little.
            expectedNumber = 300;
            for(int i = 0; i < cards.size(); i++) {
                TextView card = cards.get(i);
                card.setVisibility(View.INVISIBLE);

                // Numbers shrink from card to card
                expectedNumber -= (random.nextInt(2) + 1);

                card.setText(expectedNumber + "");
                card.setTextColor(ColorUtils.textColorPrimary);
            }
        }

        // Clears any leftover prompt and hides the wrong marker that was shown while the round was
        // being prepared.
        tapToContinueLabel.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueReady = false;
    }

    /**
     * Shrinks a correctly tapped card to nothing about its centre over 120 ms.
     */
    private void animateCardRemoval(final TextView card) {
        // Captured so the end callback can tell whether startRound has already refilled the cards,
        // since clearing the text then would erase a new number.
        final int hiddenRound = currentRound;
        Animation scaleAnimWrongCard = new ScaleAnimation(1f, 0f, 1f, 0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimWrongCard.setFillBefore(false);
        scaleAnimWrongCard.setDuration(120);
        scaleAnimWrongCard.setInterpolator(new LinearInterpolator());
        scaleAnimWrongCard.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hiddenRound == currentRound) {
                    card.setText("");
                }
                // The cast requires each card to sit directly inside a CardView.
                CardView parent = (CardView) card.getParent();
                parent.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        card.startAnimation(scaleAnimWrongCard);
    }

    /**
     * Ends the round without a result, raises the wrong marker and the prompt above the cards, and
     * colours the correct card green.
     */
    private void handleWrongTap() {
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueLabel.bringToFront();

        for(TextView card : cards) {
            String cardText = card.getText().toString();
            // Cards emptied by a removal animation would make parseInt throw, so they are skipped.
            if(cardText.isEmpty()) {
                continue;
            }
            if(Integer.parseInt(cardText) == expectedNumber) {
                card.setTextColor(ColorUtils.greenBg);
            }
        }

        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {

                try {
                    // The animation can finish after the fragment has detached; returning then
                    // avoids touching a host that is gone.
                    if(!isAdded()) {
                        return;
                    }

                    postTapToContinue(0);
                    if(getActivity() == null) {
                        tapToContinueReady = false;
                        return;
                    }
                    // From here on, onClick turns the next tap into the failure screen.
                    tapToContinueReady = true;

                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onAnimationEnd");
                }
            }
        });
    }

    private void showTimeUpScreen() {
        try
        {
            // getString needs an attached fragment, hence this check; any exception is logged
            // rather than thrown.
            if(!isAdded()) {
                return;
            }

            callback.showFailed(getString(R.string.you_failed_upper),
                    getString(R.string.time_is_up), "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level21Fragment");
        }
    }

    /**
     * Counting starts from the given tick count, which lets onPauseBlocked resume a round where it
     * stopped and lets nextRound start at zero.
     */
    private void startTimer(int elapsedTicks) {

        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        // Cancelling any previous Timer keeps a single task counting.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        // Captured so that a time-up posted to the UI thread is dropped if the round has moved on
        // before it runs.
        final int round = currentRound;
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                //Stop the timer if the level is stopped or the round has ended.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                // Runs on the Timer thread. The counter is incremented before the limit test, so
                // with a maxTime of 100 the time-up fires on tick 101.
                progressBar.setProgress(++NumberSequenceFragment.this.elapsedTicks);
                //If the level took too long.
                if (NumberSequenceFragment.this.elapsedTicks > maxTime) {

                    //Show the time-up screen only if the round is still running.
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
                    // Cancels this task, so no further ticks run after the limit.
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Reached from onClick on the tap after a wrong-tap prompt; marks the round over and asks the
     * callback for the wrong-number failure screen.
     */
    private void showWrongNumberScreen() {
        roundEnded = true;
        tapToContinueReady = false;

        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts the timer with the saved tick count while a round is running, so counting
        // resumes rather than resetting.
        if(roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Compares the summed tick counts at which rounds 1 to 4 were passed against the sum of
        // their limits, with the hard limit counted for both round 3 and round 4.
        int totalTime = timeLimitEasy + timeLimitMedium + timeLimitHard + timeLimitHard;
        int usedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        // One star by default; staying below 77%, 84%, 90% or 95% of the total gives 5, 4, 3 or 2
        // stars. Example: passRoundWithMaximum stores 76% of each limit, truncated, so the sum
        // stays under 77% and earns 5 stars.
        starCount = 1;
        if (usedTime < 0.77  * totalTime) {
            starCount = 5;
        } else if (usedTime < 0.84  * totalTime) {
            starCount = 4;
        } else if (usedTime < 0.9  * totalTime) {
            starCount = 3;
        } else if (usedTime < 0.95  * totalTime) {
            starCount = 2;
        }
    }



    @Override
    public void startRound() {
        // The cards are prepared hidden and the round texts go to the callback; the cards appear
        // and timing starts only in nextRound.
        prepareRound();
        callback.showMessage(headerText, ruleText,
                tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        for(TextView v : cards) {
            v.setVisibility(View.VISIBLE);
        }
        startTimer(0);
    }

    /**
     * Stores a score of 76% of the current round's limit; any round past 3 is stored under round
     * 4's key.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null)
                if (currentRound == 1) {
                    roundScores.put(1, (int)(timeLimitEasy * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(timeLimitMedium * 0.76));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int)(timeLimitHard * 0.76));
                } else {
                    roundScores.put(4, (int)(timeLimitHard * 0.76));
                }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    //------------------------------------------------------------------------------------------
    //                                ANDROID LIFECYCLE AND CLICK EVENTS
    //------------------------------------------------------------------------------------------
    @Override
    public void onRelease() {
        // Drops references and sets roundEnded, so a timer task still scheduled cancels itself on
        // its next tick.
        releaseViews();
        if(cards!=null){
            cards.clear();
        }
        if(tappedNumbers !=null){
            tappedNumbers.clear();
        }
        tappedNumbers = null;
        callback = null;
        roundEnded = true;

        try {
            if (roundTimer != null) {
                //Cancel the timer.
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }

        roundTimer = null;
        random = null;
        wrongView = null;
        cards = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancels the whole Timer; elapsedTicks is kept for a later startTimer call.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }


    @Override
    public void onClick(View view) {


        try {
            // After a wrong tap's bounce animation ends, a tap on any card closes the round with
            // the failure screen before any other check runs.
            if (tapToContinueReady) {
                showWrongNumberScreen();
                return;
            }

            if (!roundActive) {
                return;
            }
            if (roundEnded) {
                return;
            }

            if (view instanceof TextView) {

                TextView currentCard = (TextView) view;

                try {
                    // A card emptied by a finished removal animation has empty text, so parseInt
                    // throws and the catch below ignores the tap.
                    String text = currentCard.getText().toString();
                    int enteredValue = Integer.parseInt(text);
                    if (enteredValue != expectedNumber) {
                        // Wrong button
                        roundTimer.cancel();
                        currentCard.setTextColor(ColorUtils.redBg);
                        handleWrongTap();
                        return;
                    }

                    animateCardRemoval(currentCard);
                    CardView parent = (CardView) currentCard.getParent();
                    parent.invalidate();

                    // The score is the tick count at the moment of the correct tap, so faster
                    // rounds score lower and earn more stars.
                    roundScores.put(currentRound, elapsedTicks);

                    // Stars are computed and the success screen shown only after the last round.
                    if (currentRound == totalRounds) {
                        roundActive = false;
                        roundTimer.cancel();
                        //disable the view
                        roundEnded = true;
                        calculateStars();
                        //Show the final results.

                        callback.showSuccessScreen(getBeFasterMessage(),
                                starCount);

                    } else {
                        roundActive = false;
                        roundTimer.cancel();

                        // Starts the next round at once: prepareRound hides the cards and the
                        // callback shows the new round's message.
                        startRound();
                    }
                } catch (Exception e) {
                    // Removed cards have no number left to parse
                    return;
                }


            }
        } catch (Throwable e) {

            Logger.logException(e, "Exception in onClick in Level21Fragment");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and bound once; later calls reuse rootView, only resetting the
        // progress bar and reading the arguments again.
        if (rootView == null) {

            initScores();

            levelNumber = 302;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level110, container, false);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Looks up the views, creates the collections and registers this fragment as the click
     * listener of every card.
     */
    private void bindViews() {

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueLabel = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueLabel.setTextColor(Color.WHITE);
        tapToContinueLabel.setShadowLayer(3f, 3f, 3f, Color.BLACK);
        tapToContinueLabel.setTypeface(AppPreferences.font);

        // Initial capacity of 2; the SparseArray grows as round keys 1 to 4 are added.
        roundScores = new SparseArray<>(2);


        cards = new ArrayList<>(24);
        random = new Random();
        tappedNumbers = new HashSet<>(24);

        // Cards are added in layout order; prepareRound's shuffle decides which value each one
        // gets.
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

        for(TextView card : cards) {
            card.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }


}
