/*
 * Runs a five-round change-making game: each round picks a random price and a payment amount, and
 * the player taps coin counters until their total equals the change due, then confirms with the OK
 * card. prepareNextRound sets the round's figures and resets the counters, startRound asks the
 * callback to show the round's intro screen, and nextRound starts a Timer that advances the
 * progress bar one tick at a time. onClick compares the coin total with the change, stores the
 * elapsed ticks in roundScores, and either starts the next round or, after round five, calculates
 * stars. The roundEnded flag is shared by the UI thread and the timer thread; it stops the timer
 * and blocks further answers. Timeouts and wrong answers both go through showCorrectAnimation,
 * after which a tap on the root view opens the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level 100: the player has to give back the correct change using euro coins.
 */
public class Level100Fragment2 extends BaseLevelFragment implements View.OnClickListener, Level100CoinLayout.CoinListener {

    /**
     * Timer for the current round only; startRoundTimer cancels and replaces it, and onClick and
     * onRelease cancel it when the round or the fragment ends.
     */
    private Timer roundTimer;

    private TextView mainTextView;

    private TextView firstTextView;
    private TextView secondTextView;
    private TextView thirdTextView;

    private TextView priceBoughtView;
    private TextView pricePayedView;
    private TextView priceToReturnView;

    private Level100CoinLayout euro2Layout;
    private Level100CoinLayout euro1Layout;
    private Level100CoinLayout cent50Layout;
    private Level100CoinLayout cent20Layout;
    private Level100CoinLayout cent10Layout;
    private Level100CoinLayout cent5Layout;
    private Level100CoinLayout cent2Layout;
    private Level100CoinLayout cent1Layout;

    /**
     * Price of the purchase; like the two amounts below it, it is kept at two decimals by
     * roundToScale, so the exact float comparison in onClick compares values built the same way.
     */
    private float targetAmount;
    /**
     * Amount the customer handed over; the change due is this minus targetAmount.
     */
    private float answerAmount;
    private float enteredAmount;

    /**
     * Set on the UI thread when the timer runs out; showFailedScreen uses it to pick the time-up
     * message and then clears it.
     */
    private boolean timedOut;
    /**
     * True only after the wrong-answer animation has finished and the correct change is on screen;
     * until then, taps on the root view are ignored.
     */
    private boolean canContinue;

    /**
     * Round lengths in timer ticks, from milliseconds divided by tickInterval using integer
     * division; with a 100 ms tick, round 1 would last 220 ticks.
     */
    private final int round1Duration = 22000 / tickInterval;
    private final int round2Duration = 30000 / tickInterval;
    private final int round3Duration = 40000 / tickInterval;
    private final int round4Duration = 50000 / tickInterval;
    private final int round5Duration = 60000 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and wired only once and then cached in rootView. Resetting the
        // progress bar and reading the arguments still happens on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 100;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level100, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity becomes the callback only if none is set yet; this mirrors
        // onAttach(Context), so it works whichever overload the platform calls.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * Rounds half up through BigDecimal.valueOf on the float widened to double. For example,
     * 1.005F widens to 1.00499999..., so the result is 1.0 rather than 1.01.
     */
    public static float roundToScale(float originalValue, int accuracy) {
        return BigDecimal.valueOf(originalValue).setScale(accuracy, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                // The wrong-answer message reports the change due; for example, a price of 0.73
                // paid with 1.0 reports 0.27.
                callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.level100_correct_was), String.valueOf(roundToScale(answerAmount - targetAmount, 2))), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level100Fragment setFailedScreen");
        }
    }

    /**
     * Only one timer runs at a time; the previous one is cancelled before the new one starts
     * counting from startTicks.
     */
    private void startRoundTimer(int startTicks) {
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; checking roundEnded and isStopped on each tick lets
                // the UI side stop the timer just by setting a flag.
                if (roundEnded) {
                    cancel();
                    return;
                }
                if (isStopped) {
                    cancel();
                    return;
                }

                // One step per tick, so the bar reaches its maxTime maximum exactly when the
                // round's budget is used up.
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Shrinking the max to 1 and then setting the progress to 0 leaves the bar
                        // empty after the time runs out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // The timeout is handled on the UI thread. roundEnded is checked again
                            // there because a correct answer may have ended the round between the
                            // tick and this Runnable.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        // showCorrectAnimation sets roundEnded itself; timedOut is
                                        // set afterward so that the later failed screen shows the
                                        // time-up text.
                                        showCorrectAnimation();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            // Once a round has ended, taps do nothing until canContinue is set; after that, any
            // tap on the root view opens the failed screen.
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
            } else {
                if (!ClickThrottle.isIntervalElapsed()) {
                    return;
                }

                if (v.getId() == R.id.ok_card_view) {
                    // Change due, rounded the same way as enteredAmount. For example, a price of
                    // 3.47 paid with 5 needs 1.53, matched by one 1-euro, one 50-cent, one 2-cent
                    // and one 1-cent coin.
                    float needed = roundToScale(answerAmount - targetAmount, 2);

                    if (needed == enteredAmount) {
                        roundEnded = true;
                        if (roundTimer != null) {
                            roundTimer.cancel();
                        }
                        // The score is the number of ticks used, so a lower score is better when
                        // calculateStars ranks the level.
                        roundScores.put(currentRound, elapsedTicks);

                        elapsedTicks = 0;

                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);

                        } else {
                            startRound();
                        }
                    } else {
                        // A wrong total ends the round as a failure and reveals the correct
                        // change.
                        showCorrectAnimation();
                    }
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onClick() Level100Fragment", true);
        }
    }

    private void showCorrectAnimation() {
        try {
            if (!isAdded()) return;

            // Setting roundEnded first stops the timer at its next tick and makes onClick ignore
            // further OK presses.
            roundEnded = true;
            wrongView.bringToFront();
            AnimationHelper.AnimationEndListener wrongAnimationEndListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        // canContinue becomes true only after the correct change is shown, so a
                        // tap can't skip straight to the failed screen before the answer appears.
                        if (getActivity() == null) {
                            canContinue = false;
                        } else {
                            tapToContinueView.setVisibility(View.VISIBLE);
                            tapToContinueView.setText(String.format(getString(R.string.level100_correct_was_tap_to_continue), String.valueOf(roundToScale(answerAmount - targetAmount, 2))));
                            AnimationHelper.AnimationBuilder animation = AnimationHelper.with(AnimationType.DropOut);
                            animation.duration(1500);
                            animation.playOn(tapToContinueView);
                            canContinue = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };
            showWithBounce(null, wrongAnimationEndListener);
        } catch (Throwable t) {
            Logger.logException(t, "Animating wrong in Level100Fragment");
        }
    }

    private Animation createEnterAnimation() {
        // Slides in from one parent width to the right over 250 ms, slowing at the end; fillAfter
        // keeps the view in its final place.
        Animation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(true);
        return slideInAnimation;
    }

    private void initViews() {
        rootView.findViewById(R.id.ok_card_view)
                .setOnClickListener(this);

        // Each coin layout gets this fragment as its listener, so every count change calls
        // onCoinChanged and updates the total.
        euro1Layout = (Level100CoinLayout) rootView.findViewById(R.id.euro_1_layout);
        euro1Layout.setCoinListener(this);
        euro1Layout.setImage(R.drawable.euro_1);

        euro2Layout = (Level100CoinLayout) rootView.findViewById(R.id.euro_2_layout);
        euro2Layout.setCoinListener(this);
        euro2Layout.setImage(R.drawable.euro_2);

        cent50Layout = (Level100CoinLayout) rootView.findViewById(R.id.cent_50_layout);
        cent50Layout.setCoinListener(this);
        cent50Layout.setImage(R.drawable.euro_50_cent);

        cent20Layout = (Level100CoinLayout) rootView.findViewById(R.id.cent_20_layout);
        cent20Layout.setCoinListener(this);
        cent20Layout.setImage(R.drawable.euro_20_cent);

        cent10Layout = (Level100CoinLayout) rootView.findViewById(R.id.cent_10_layout);
        cent10Layout.setCoinListener(this);
        cent10Layout.setImage(R.drawable.euro_10_cent);

        cent5Layout = (Level100CoinLayout) rootView.findViewById(R.id.cent_5_layout);
        cent5Layout.setCoinListener(this);
        cent5Layout.setImage(R.drawable.euro_5_cent);

        cent2Layout = (Level100CoinLayout) rootView.findViewById(R.id.cent_2_layout);
        cent2Layout.setCoinListener(this);
        cent2Layout.setImage(R.drawable.euro_2_cent);

        cent1Layout = (Level100CoinLayout) rootView.findViewById(R.id.cent_1_layout);
        cent1Layout.setCoinListener(this);
        cent1Layout.setImage(R.drawable.euro_1_cent);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        mainTextView = (TextView) rootView.findViewById(R.id.text_textView);
        // The text views are null-checked only before setting the font; the later code uses
        // priceBoughtView, pricePayedView, priceToReturnView and tapToContinueView directly.
        if (mainTextView != null) mainTextView.setTypeface(AppPreferences.font);

        firstTextView = (TextView) rootView.findViewById(R.id.textView1);
        if (firstTextView != null) firstTextView.setTypeface(AppPreferences.font);

        secondTextView = (TextView) rootView.findViewById(R.id.textView2);
        if (secondTextView != null) secondTextView.setTypeface(AppPreferences.font);

        thirdTextView = (TextView) rootView.findViewById(R.id.textView3);
        if (thirdTextView != null) thirdTextView.setTypeface(AppPreferences.font);

        priceBoughtView = (TextView) rootView.findViewById(R.id.priceBought);
        if (priceBoughtView != null) priceBoughtView.setTypeface(AppPreferences.font);

        pricePayedView = (TextView) rootView.findViewById(R.id.pricePayed);
        if (pricePayedView != null) pricePayedView.setTypeface(AppPreferences.font);

        priceToReturnView = (TextView) rootView.findViewById(R.id.priceToReturn);
        if (priceToReturnView != null) priceToReturnView.setTypeface(AppPreferences.font);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);
    }

    private void ensureAdded() {
        if (!isAdded()) return;
    }

    private void prepareNextRound() {
        // The counter is incremented before the branches, so they see the new round number;
        // restartRound lowers or resets it beforehand to replay a round or start over.
        currentRound++;
        tapToContinueView.setVisibility(View.INVISIBLE);
        enteredAmount = 0F;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;

            // Prices are drawn in cents and divided by 100; round 1 gives 0.50 to 0.90.
            targetAmount = randomInRange(50, 90) / 100F;

            // A whole-euro price, such as 4.00 in round 2, gets 1 to 99 cents added. The top
            // values stay in the same payment bracket, for example 6.99 still pays with 10.
            if (targetAmount == Math.round(targetAmount)) {
                targetAmount += randomInRange(1, 99) / 100F;
            }

            // Examples: 0.73 pays with 1, 3.47 pays with 5, 8.20 pays with 10, and 27.10 pays with
            // 50.
            answerAmount = roundToNiceValue(targetAmount);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;

            targetAmount = randomInRange(200, 600) / 100F;

            if (targetAmount == Math.round(targetAmount)) {
                targetAmount += randomInRange(1, 99) / 100F;
            }

            answerAmount = roundToNiceValue(targetAmount);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;

            targetAmount = randomInRange(800, 1200) / 100F;

            if (targetAmount == Math.round(targetAmount)) {
                targetAmount += randomInRange(1, 99) / 100F;
            }

            answerAmount = roundToNiceValue(targetAmount);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Duration;

            targetAmount = randomInRange(1200, 4000) / 100F;

            if (targetAmount == Math.round(targetAmount)) {
                targetAmount += randomInRange(1, 99) / 100F;
            }

            answerAmount = roundToNiceValue(targetAmount);
        } else {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round5Duration;

            targetAmount = randomInRange(5000, 9990) / 100F;

            if (targetAmount == Math.round(targetAmount)) {
                targetAmount += randomInRange(1, 99) / 100F;
            }

            answerAmount = roundToNiceValue(targetAmount);
        }

        // Removes the float noise left by the division and addition before the amounts are
        // displayed and used for the comparison.
        targetAmount = roundToScale(targetAmount, 2);
        answerAmount = roundToScale(answerAmount, 2);

        // Float-to-string concatenation shows whole amounts as, for example, " 1.0€".
        pricePayedView.setText(" " + answerAmount + "€");
        priceBoughtView.setText(" " + targetAmount + "€");
        priceToReturnView.setText(" " + 0 + "€");
        ruleText = String.format(getString(R.string.level100_rule), String.valueOf(targetAmount), String.valueOf(answerAmount));
        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        canContinue = false;

        // All counters start at zero, which matches the enteredAmount of 0 set at the top of this
        // method.
        euro1Layout.setNumber(0);
        euro2Layout.setNumber(0);
        cent50Layout.setNumber(0);
        cent20Layout.setNumber(0);
        cent10Layout.setNumber(0);
        cent5Layout.setNumber(0);
        cent2Layout.setNumber(0);
        cent1Layout.setNumber(0);
    }

    private int randomInRange(int min, int max) {
        // Both ends are inclusive; randomInRange(50, 90) yields one of 41 values, from 50 to 90.
        return random.nextInt((max - min) + 1) + min;
    }

    // Amount the customer pays with: the next note or coin value above the price.
    private float roundToNiceValue(float original) {
        // Takes the first threshold the price is below; for example, 2.00 is not below 2, so it
        // pays with 5.
        if (original < 1) {
            return 1;
        }
        if (original < 2) {
            return 2;
        }
        if (original < 5) {
            return 5;
        }
        if (original < 10) {
            return 10;
        }
        if (original < 50) {
            return 50;
        }
        if (original < 100) {
            return 100;
        }
        if (original < 500) {
            return 500;
        }
        return 1000;
    }

    private void updateEnteredTotal() {
        // The total is rebuilt from every counter rather than adjusted by a delta. Float products
        // such as 3 × 0.1F are not exact, so the sum is rounded to two decimals before it is shown
        // and compared.
        enteredAmount = 0F;
        enteredAmount += euro1Layout.getNumber();
        enteredAmount += euro2Layout.getNumber() * 2F;
        enteredAmount += cent50Layout.getNumber() * 0.5F;
        enteredAmount += cent20Layout.getNumber() * 0.2F;
        enteredAmount += cent10Layout.getNumber() * 0.1F;
        enteredAmount += cent5Layout.getNumber() * 0.05F;
        enteredAmount += cent2Layout.getNumber() * 0.02F;
        enteredAmount += cent1Layout.getNumber() * 0.01F;

        enteredAmount = roundToScale(enteredAmount, 2);

        priceToReturnView.setText(" " + enteredAmount + "€");
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing during this level counts as failing the current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onCoinChanged(int oldValue, int newValue) {
        // The old and new values are ignored because updateEnteredTotal recomputes the whole total
        // from all the counters.
        updateEnteredTotal();
    }

    @Override
    public void calculateStars() {
        // Compares the ticks used across all five rounds with the total tick budget. With a 100 ms
        // tick the budget is 2020 ticks, so using 1500 ticks (about 74%) is under 77% but not
        // under 69%, which gives 3 stars.
        int totalTicks = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        int ticksUsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        int ONE_STAR_PERCENTAGE = 89;
        int TWO_STAR_PERCENTAGE = 77;
        int THREE_STAR_PERCENTAGE = 69;
        int FOUR_STAR_PERCENTAGE = 57;

        // Starts at 1 star, which remains when 89% or more of the budget is used; the checks run
        // from the strictest threshold down.
        starCount = 1;
        if (ticksUsed < totalTicks * (FOUR_STAR_PERCENTAGE / 100.0)) {
            starCount = 5;
        } else if (ticksUsed < totalTicks * (THREE_STAR_PERCENTAGE / 100.0)) {
            starCount = 4;
        } else if (ticksUsed < totalTicks * (TWO_STAR_PERCENTAGE / 100.0)) {
            starCount = 3;
        } else if (ticksUsed < totalTicks * (ONE_STAR_PERCENTAGE / 100.0)) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Decrementing lets prepareNextRound's increment replay the same round; resetting to 0
            // restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        // Round 1 opens with a plain message screen; later rounds use the error-screen variant
        // with the pause-error text.
        if (currentRound == 1) {
            callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
        } else {
            callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, 4000, getString(R.string.level33_on_pause_error));
        }
    }

    @Override
    public void nextRound() {
        try {
            // roundEnded must be cleared before the timer starts, otherwise the first tick would
            // cancel it at once.
            roundEnded = false;
            startRoundTimer(0);
            ensureAdded();
            Animation slideIn = createEnterAnimation();
            mainTextView.startAnimation(slideIn);
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level100Fragment: ", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Records 56% of the round's tick budget, truncated; if every round is passed
                    // this way, the total stays under the 57% threshold for five stars.
                    roundScores.put(1, (int) (0.56 * round1Duration));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.56 * round2Duration));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.56 * round3Duration));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (0.56 * round4Duration));
                } else {
                    roundScores.put(5, (int) (0.56 * round5Duration));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level100Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level100Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // roundEnded is set so that any tick already queued cancels itself; the timer is also
        // cancelled directly, and errors during that cleanup are ignored.
        releaseViews();
        callback = null;

        roundEnded = true;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }
}
