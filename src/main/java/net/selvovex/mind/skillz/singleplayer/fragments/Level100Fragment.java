/*
 * Runs a five-round timed change-making level. Each round draws a random purchase price and pays
 * it with the next value up from a fixed list, and the player sets eight coin counters until their
 * sum equals the change. startRound prepares a round and shows its rules through the GameCallback,
 * nextRound starts a java.util.Timer that advances elapsedTicks and the progress bar, and onClick
 * checks the OK tap against the expected change. The flag roundEnded is shared by the timer
 * thread, the UI handlers and onRelease; setting it stops the timer task and turns taps from
 * answering into dismissing. Correct answers store the ticks used per round, and after the last
 * round calculateStars turns their total into one to five stars.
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
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Implements the coin listener so any counter change recomputes the entered total; taps on the OK
 * card and on the root view both arrive in onClick.
 */
public class Level100Fragment extends BaseLevelFragment implements View.OnClickListener, Level100CoinLayout.CoinListener {

    /**
     * One counter per euro coin; updateTotal multiplies each count by its face value, from 2.00
     * down to 0.01.
     */
    private Level100CoinLayout euro1Coin;
    private Level100CoinLayout euro2Coin;
    private Level100CoinLayout cent50Coin;
    private Level100CoinLayout cent20Coin;
    private Level100CoinLayout cent10Coin;
    private Level100CoinLayout cent5Coin;
    private Level100CoinLayout cent2Coin;
    private Level100CoinLayout cent1Coin;

    private TextView textView;
    private TextView label1;
    private TextView label2;
    private TextView label3;

    /**
     * Show the purchase price, the amount paid and the change entered so far, each written as a
     * space, the value and a euro sign.
     */
    private TextView boughtPriceView;
    private TextView payedPriceView;
    private TextView returnPriceView;

    /**
     * Replaced on every startTimer call; cancelled on a correct answer and in onRelease.
     */
    private Timer roundTimer;

    /**
     * Sum of all counters, rounded to cents so it can be compared by equality with the expected
     * change.
     */
    private float enteredTotal;

    /**
     * roundedPrice is the amount paid, from nextCoinValue(price); the expected change is
     * roundedPrice minus price.
     */
    private float roundedPrice;
    private float price;

    /**
     * Set when the time runs out so setFailedScreen shows the time-up text instead of the correct
     * change; cleared once that screen is shown.
     */
    private boolean timedOut;

    /**
     * Turns true only after the wrong-answer animation has shown the correct change; until then,
     * taps after the round has ended do nothing.
     */
    private boolean tapToContinueShown;


    public Level100Fragment() {
    }

    /**
     * Time limits in timer ticks: 22, 30, 40, 50 and 60 seconds divided by tickInterval
     * milliseconds, so later rounds with larger prices get more time.
     */
    private final int round1Duration = 22000 / tickInterval;
    private final int round2Duration = 30000 / tickInterval;
    private final int round3Duration = 40000 / tickInterval;
    private final int round4Duration = 50000 / tickInterval;
    private final int round5Duration = 60000 / tickInterval;

    /**
     * Rounds half-up to the given number of decimals so float sums and differences compare equal
     * to the cent values shown. For example, 5 - 4.37 gives 0.63.
     */
    public static float roundToDecimals(float value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Reports the failure after the player taps past the wrong-answer screen: a timeout gives the
     * time-is-up text, and a wrong answer gives the correct change, e.g. 0.63 for a price of 4.37
     * paid with 5.
     */
    private void setFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.level100_correct_was), String.valueOf(roundToDecimals(roundedPrice-price, 2))), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level100Fragment setFailedScreen");
        }
    }

    /**
     * Starts counting at the given tick, resets roundEnded and replaces any running timer, so a
     * new round never leaves two timers advancing elapsedTicks.
     */
    private void startTimer(int time) {
        elapsedTicks = time;
        progressBar.setMax(maxTime);
        roundEnded = false;

        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // Runs on the Timer's background thread, once at once and then every tickInterval ms,
        // adding one tick per run.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set by a correct answer, by showWrongFeedback and by onRelease;
                // checking it here stops a task that outlived its round.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Collapse the bar to empty
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // Run on UI thread
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        // The feedback must run on the main thread; roundEnded is checked again
                        // because the player may have answered between this tick and the runnable.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    showWrongFeedback();
                                    // Set after showWrongFeedback so the failed screen shown on
                                    // the later tap says the time is up.
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Marks the round as ended, bounces the wrong marker into view and, once that animation ends,
     * drops in a tap-to-continue text that carries the correct change.
     */
    private void showWrongFeedback() {
        try {
            if (!isAdded()) {
                return;
            }

            // Set first so the timer task stops and further taps take the tap-to-continue path
            // instead of being checked as answers.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if (!isAdded()) {
                            return;
                        }

                        // With no activity the text cannot be shown, so the flag stays false and
                        // taps never open the failed screen.
                        if (getActivity() == null) {
                            tapToContinueShown = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(String.format(getString(R.string.level100_correct_was_tap_to_continue), String.valueOf(roundToDecimals(roundedPrice-price, 2))));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);
                        // Only now may a tap lead to setFailedScreen, which keeps the player from
                        // skipping past the correct answer before it appears.
                        tapToContinueShown = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Animating wrong in Level100Fragment");
        }
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, slowing down at the end;
     * fillAfter keeps it at the final position.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );

        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Looks up every view once per inflated layout, hooks the eight counters to this listener with
     * their coin images and gives the text views the app font.
     */
    private void initViews() {
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);

        euro1Coin = (Level100CoinLayout) rootView.findViewById(R.id.euro_1_layout);
        euro1Coin.setCoinListener(this);
        euro1Coin.setImage(R.drawable.euro_1);

        euro2Coin = (Level100CoinLayout) rootView.findViewById(R.id.euro_2_layout);
        euro2Coin.setCoinListener(this);
        euro2Coin.setImage(R.drawable.euro_2);

        cent50Coin = (Level100CoinLayout) rootView.findViewById(R.id.cent_50_layout);
        cent50Coin.setCoinListener(this);
        cent50Coin.setImage(R.drawable.euro_50_cent);

        cent20Coin = (Level100CoinLayout) rootView.findViewById(R.id.cent_20_layout);
        cent20Coin.setCoinListener(this);
        cent20Coin.setImage(R.drawable.euro_20_cent);

        cent10Coin = (Level100CoinLayout) rootView.findViewById(R.id.cent_10_layout);
        cent10Coin.setCoinListener(this);
        cent10Coin.setImage(R.drawable.euro_10_cent);

        cent5Coin = (Level100CoinLayout) rootView.findViewById(R.id.cent_5_layout);
        cent5Coin.setCoinListener(this);
        cent5Coin.setImage(R.drawable.euro_5_cent);

        cent2Coin = (Level100CoinLayout) rootView.findViewById(R.id.cent_2_layout);
        cent2Coin.setCoinListener(this);
        cent2Coin.setImage(R.drawable.euro_2_cent);

        cent1Coin = (Level100CoinLayout) rootView.findViewById(R.id.cent_1_layout);
        cent1Coin.setCoinListener(this);
        cent1Coin.setImage(R.drawable.euro_1_cent);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Each text view gets the font only when the layout contains it, so a missing id does not
        // throw here.
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        label1 = (TextView) rootView.findViewById(R.id.textView1);
        if (label1 != null) {
            label1.setTypeface(AppPreferences.font);
        }

        label2 = (TextView) rootView.findViewById(R.id.textView2);
        if (label2 != null) {
            label2.setTypeface(AppPreferences.font);
        }

        label3 = (TextView) rootView.findViewById(R.id.textView3);
        if (label3 != null) {
            label3.setTypeface(AppPreferences.font);
        }

        boughtPriceView = (TextView) rootView.findViewById(R.id.priceBought);
        if (boughtPriceView != null) {
            boughtPriceView.setTypeface(AppPreferences.font);
        }

        payedPriceView = (TextView) rootView.findViewById(R.id.pricePayed);
        if (payedPriceView != null) {
            payedPriceView.setTypeface(AppPreferences.font);
        }

        returnPriceView = (TextView) rootView.findViewById(R.id.priceToReturn);
        if (returnPriceView != null) {
            returnPriceView.setTypeface(AppPreferences.font);
        }

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
    }

    private void verifyAttached() {
        if (!isAdded()) {

        }
    }

    /**
     * Advances currentRound and sets that round's header, time limit and random price, then resets
     * the labels, counters and feedback views. It is called for every new round and for retries,
     * which is why restartRound adjusts currentRound first.
     */
    private void setupRound() {
        currentRound++;
        tapToContinueView.setVisibility(View.INVISIBLE);
        enteredTotal = 0;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;
            // Round 1 draws 2.00 to 6.00; a whole price such as 3.00 equals Math.round(price) and
            // gets 0.01 to 0.99 added, so there is always change in cents.
            price = ((float)randomInRange(200, 600)) / 100f;
            if (price == Math.round(price)) {
                price += ((float)randomInRange(1, 99)) / 100f;
            }
            roundedPrice = nextCoinValue(price);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;
            // Round 2 prices, 0.40 to 0.70, are all below 1 and are paid with 1.
            price = ((float)randomInRange(40, 70)) / 100f;
            if (price == Math.round(price)) {
                price += ((float)randomInRange(1, 99)) / 100f;
            }
            roundedPrice = nextCoinValue(price);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;
            price = ((float)randomInRange(800, 1200)) / 100f;
            if (price == Math.round(price)) {
                price += ((float)randomInRange(1, 99)) / 100f;
            }
            roundedPrice = nextCoinValue(price);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Duration;
            price = ((float)randomInRange(3100, 4000)) / 100f;
            if (price == Math.round(price)) {
                price += ((float)randomInRange(1, 99)) / 100f;
            }
            roundedPrice = nextCoinValue(price);
        } else {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round5Duration;
            price = ((float)randomInRange(8200, 9990)) / 100f;
            if (price == Math.round(price)) {
                price += ((float)randomInRange(1, 99)) / 100f;
            }
            roundedPrice = nextCoinValue(price);
        }

        // Rounding to cents removes float error left by the division and addition, so the labels
        // show two decimals at most and the expected change is exact in cents.
        price = roundToDecimals(price, 2);
        roundedPrice = roundToDecimals(roundedPrice, 2);

        payedPriceView.setText(" " + roundedPrice + "€");
        boughtPriceView.setText(" " + price + "€");
        returnPriceView.setText(" " + "0€");

        // The rule text repeats the price and the amount paid as the labels show them.
        ruleText = String.format(getString(R.string.level100_rule), String.valueOf(price), String.valueOf(roundedPrice));
        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        tapToContinueShown = false;
        // Clears the previous round's entry.
        euro1Coin.setNumber(0);
        euro2Coin.setNumber(0);
        cent50Coin.setNumber(0);
        cent20Coin.setNumber(0);
        cent10Coin.setNumber(0);
        cent5Coin.setNumber(0);
        cent2Coin.setNumber(0);
        cent1Coin.setNumber(0);
    }

    /**
     * Inclusive at both ends: nextInt excludes its bound, so the +1 lets upperBound occur; (1, 99)
     * gives 0 to 98 plus 1.
     */
    private int randomInRange(int lowerBound, int upperBound) {
        return random.nextInt((upperBound - lowerBound) + 1) + lowerBound;
    }


    /**
     * Recomputes the sum from all counters rather than adding a difference, then rounds it to
     * cents; e.g. one 50, one 10, one 2 and one 1 cent gives 0.63.
     */
    private void updateTotal() {
        enteredTotal = 0;
        enteredTotal += euro1Coin.getNumber();
        enteredTotal += euro2Coin.getNumber() * 2;
        enteredTotal += cent50Coin.getNumber() * 0.50f;
        enteredTotal += cent20Coin.getNumber() * 0.20f;
        enteredTotal += cent10Coin.getNumber() * 0.10f;
        enteredTotal += cent5Coin.getNumber() * 0.05f;
        enteredTotal += cent2Coin.getNumber() * 0.02f;
        enteredTotal += cent1Coin.getNumber() * 0.01f;
        enteredTotal = roundToDecimals(enteredTotal, 2);
        returnPriceView.setText(" " + enteredTotal + "€");
    }

    /**
     * Pausing is not allowed in this level, so it fails with a cannot-be-paused message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onCoinChanged(int newNumber, int oldNumber) {
        updateTotal();
    }

    /**
     * Sums the ticks stored for rounds 1 to 5 and compares them with the sum of the five time
     * limits, so this expects an entry for each round. Under 57% of the total limit gives 5 stars,
     * under 69% gives 4, under 77% gives 3, under 89% gives 2, and anything slower gives 1; with
     * the limits near 202 seconds in all, 5 stars needs under about 115 seconds.
     */
    @Override
    public void calculateStars() {
        final int totalDefaultTime = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        int totalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (totalTime < totalDefaultTime * 0.57) {
            starCount = 5;
        } else if (totalTime < totalDefaultTime * 0.69) {
            starCount = 4;
        } else if (totalTime < totalDefaultTime * 0.77) {
            starCount = 3;
        } else if (totalTime < totalDefaultTime * 0.89) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * This only prepares the round and shows its rules. The timer starts in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        if (currentRound == 1) {
            callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
        } else {
            // Rounds after the first use the error screen with the congratulations header; the
            // 4000 and the pause-error text are passed to the callback as given.
            callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, 4000, getString(R.string.level33_on_pause_error));
        }
    }

    @Override
    public void nextRound() {
        try {
            startTimer(0);
            verifyAttached();
            textView.startAnimation(createEnterAnimation());
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level100Fragment: ", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Duration * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Duration * 0.56));
                } else {
                    roundScores.put(5, (int) (round5Duration * 0.56));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level100Fragment");
            } catch (Throwable t) {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level100Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable e) {
            // ignored
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }

            if (roundEnded) {

                if (tapToContinueShown) {
                    setFailedScreen();
                }

            } else {
                if (ClickThrottle.isIntervalElapsed()) {
                    if (v.getId() == R.id.ok_card_view) {

                        // Both sides are rounded to cents, so exact float equality works; e.g. 5 -
                        // 4.37 and 0.5 + 0.1 + 0.02 + 0.01 both become 0.63.
                        if (roundToDecimals(roundedPrice-price, 2) == enteredTotal) {
                            // Next round
                            // Disable the timer
                            roundEnded = true;
                            if (roundTimer != null) {
                                roundTimer.cancel();
                            }

                            // The score is the number of ticks used, so answering faster leads to
                            // more stars.
                            roundScores.put(currentRound, elapsedTicks);
                            elapsedTicks = 0;

                            // After the final round the stars are computed and the success screen
                            // is shown; otherwise the next round's rules are shown.
                            if (currentRound == totalRounds) {
                                this.calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                // Next round
                                startRound();
                            }
                        } else {
                            showWrongFeedback();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onClick() Level100Fragment", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 300;
            totalRounds = 5;

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_level100, container, false);
            rootView.setOnClickListener(this);

            initViews();
        }

        // Reset the progress bar
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Returns the smallest of 1, 2, 5, 10, 50, 100 and 500 that is strictly above the price, else
     * 1000; e.g. 0.55 gives 1, 4.37 gives 5, 11.20 gives 50 and 85.10 gives 100.
     */
    private float nextCoinValue(float price) {
        if (price < 1) {
            return 1;
        }
        if (price < 2) {
            return 2;
        }
        if (price < 5) {
            return 5;
        }
        if (price < 10) {
            return 10;
        }
        if (price < 50) {
            return 50;
        }

        if (price < 100) {
            return 100;
        }
        if (price < 500) {
            return 500;
        }

        return 1000;
    }
}
