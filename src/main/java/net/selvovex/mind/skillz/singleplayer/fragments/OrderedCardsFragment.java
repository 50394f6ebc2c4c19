/*
 * Runs a four-round level in which nine cards, each bound to one label/picture pair, must be
 * tapped in the list order of those pairs, forwards in odd rounds and backwards in even ones.
 * startRound prepares a round through setupRound and asks the callback to show the rule message.
 * nextRound then reveals the cards and starts a fixed-rate Timer whose ticks both drive the
 * progress bar and become the round's score. onClick checks each tap against currentIndex, hiding
 * correct cards and ending the round at the far end of the list; a wrong tap or a timeout leads to
 * the callback's failure screen. After the last round the stored tick counts are turned into a
 * star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareTextView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Shares round state with BaseLevelFragment fields such as currentRound, roundEnded, elapsedTicks
 * and roundScores. The two local flags split a round into running, where taps are judged, and
 * ready, where the correct card has been shown after a mistake and the next tap goes to the
 * failure screen.
 */
public class OrderedCardsFragment extends BaseLevelFragment implements View.OnClickListener {

    private HashSet<Integer> usedIds;
    private Timer countdownTimer;
    /**
     * Shuffled at the start of each round, so index i of this list receives cardPairs entry i and
     * the labels land on random positions.
     */
    private ArrayList<SquareTextView> cardViews;
    private TextView tapToContinueTextView;
    private boolean roundRunning;
    private boolean roundReady;


    /**
     * The fixed answer order: the expected tap is always the entry at currentIndex, compared
     * against each card's tag.
     */
    private ArrayList<Pair<String, Integer>> cardPairs;
    /**
     * Next expected entry in cardPairs; counts up in odd rounds and down in even rounds.
     */
    private int currentIndex = 0;
    /**
     * Round limits are counted in timer ticks rather than milliseconds, because the timer's period
     * is tickInterval; for example a 100 ms interval would give 150, 170 and 200 ticks.
     */
    private int shortTimeLimit = 15_000 / tickInterval;
    private int mediumTimeLimit = 17_000 / tickInterval;
    private int longTimeLimit = 20_000 / tickInterval;


    /**
     * Shrinks a correctly tapped card to nothing around its centre in 120 ms, then blanks its text
     * and picture. The ScaleAnimation stays attached to the view until nextRound clears it, which
     * is what lets onClick ignore further taps on a card already hidden.
     */
    private void hideCard(final SquareTextView card) {
        // Captured so the end callback can tell whether a new round has started meanwhile: the
        // last correct tap calls startRound straight away, and blanking the card then would wipe
        // content setupRound just assigned.
        final int hiddenRound = currentRound;
        ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setFillBefore(false);
        scale.setDuration(120);
        scale.setInterpolator(new LinearInterpolator());
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hiddenRound == currentRound) {
                    card.setText("");
                    card.setBackgroundResource(0);
                }
                // Redraws the enclosing CardView so the cleared background shows; the cast assumes
                // each card sits directly inside a CardView.
                CardView parent = (CardView) card.getParent();
                parent.invalidate();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        card.startAnimation(scale);
    }

    /**
     * Handles a wrong tap: stops judging taps, spins the card that should have been tapped, and
     * after the bounce animation sets roundReady so the next tap on any card opens the failure
     * screen through showWrongScreen.
     */
    private void revealCorrectCard() {
        roundRunning = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueTextView.bringToFront();

        // Only the first card whose tag matches the expected label is animated, then the search
        // stops.
        for (SquareTextView view : cardViews) {
            if (view.getTag().toString() != null && !view.getTag().toString().isEmpty()) {
                String tagText = view.getTag().toString();
                if (cardPairs.get(currentIndex).first.equals(tagText)) {
                    view.startAnimation(createRotateAnimation());
                    break;
                }
            }
        }
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // The fragment may have been detached while the animation ran, in which case
                    // nothing more is done.
                    if (!isAdded()) return;
                    postTapToContinue(0);
                    // Without an activity roundReady stays false, and since roundRunning is
                    // already false, onClick then ignores every tap.
                    if (getActivity() == null) {
                        roundReady = false;
                        return;
                    }
                    roundReady = true;
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onAnimationEnd");
                }
            }
        });


    }


    /**
     * Builds the answer list and collects the nine card views once per inflated layout; the order
     * of cardPairs here is the order players must follow in ascending rounds. Every card routes
     * its clicks to onClick.
     */
    private void initViews() {
        cardPairs = new ArrayList<>();
        cardPairs.add(new Pair<>(getString(R.string.level104_insect), R.drawable.level104_insect));
        cardPairs.add(new Pair<>(getString(R.string.level104_pen), R.drawable.level104_pen));
        cardPairs.add(new Pair<>(getString(R.string.level104_shoes), R.drawable.level104_shoes));
        cardPairs.add(new Pair<>(getString(R.string.level104_pants), R.drawable.level104_pants));
        cardPairs.add(new Pair<>(getString(R.string.level104_wash_machine), R.drawable.level104_wash_machine));
        cardPairs.add(new Pair<>(getString(R.string.level104_car), R.drawable.ic_car));
        cardPairs.add(new Pair<>(getString(R.string.level104_house), R.drawable.level104_house));
        cardPairs.add(new Pair<>(getString(R.string.level104_airplane), R.drawable.level104_airplane));
        cardPairs.add(new Pair<>(getString(R.string.level104_earth), R.drawable.level104_earth_globe));
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(Color.WHITE);
        tapToContinueTextView.setShadowLayer(3f, 3f, 3f, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        // Holds one tick count per round key, read back by calculateStars.
        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(24);
        Random rand = new Random();
        usedIds = new HashSet<>(24);
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card1));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card2));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card3));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card4));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card5));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card6));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card7));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card8));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card9));
        for (TextView view : cardViews) {
            view.setOnClickListener(this);
        }
        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Advances currentRound and lays out its cards. Rounds 1 and 2 show pictures only, while round
     * 3 and later show the label text with no picture. Rounds 1 and 3 start currentIndex at 0 and
     * ascend; round 2 and any later round start at the last index and descend. Any exception is
     * swallowed, leaving the round as far as it got.
     */
    private void setupRound() {
        try {
            roundRunning = true;
            currentRound++;
            usedIds.clear();
            progressBar.setProgress(0);
            wrongView.setVisibility(View.VISIBLE);
            // Shuffling the views rather than the pairs keeps cardPairs in answer order while
            // still randomising where each item appears.
            Collections.shuffle(cardViews);
            switch (currentRound) {
                case 1:
                    headerText = getLevelTitle();
                    ruleText = getString(R.string.level104_rule_ascending);
                    tapToContinueText = getString(R.string.level33_tap_to_continue);
                    roundText = getRoundText();
                    maxTime = shortTimeLimit;
                    currentIndex = 0;
                    for (int i = 0; i < cardViews.size(); i++) {
                        SquareTextView view = cardViews.get(i);
                        // Cards stay hidden until nextRound makes them visible when the round
                        // actually begins.
                        view.setVisibility(View.INVISIBLE);
                        view.setText("");
                        view.setTag(cardPairs.get(i).first);
                        view.setBackgroundResource(cardPairs.get(i).second);
                        view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                    }
                    break;
                case 2:
                    // Descending rounds begin at the last entry, 8 with nine cards, and finish
                    // when index 0 is tapped.
                    currentIndex = cardViews.size() - 1;
                    headerText = getString(R.string.success_congrats);
                    ruleText = getString(R.string.level104_rule_descending);
                    tapToContinueText = getString(R.string.level33_tap_to_continue);
                    roundText = getRoundText();
                    maxTime = mediumTimeLimit;
                    for (int i = 0; i < cardViews.size(); i++) {
                        SquareTextView view = cardViews.get(i);
                        view.setVisibility(View.INVISIBLE);
                        view.setText("");
                        view.setTag(cardPairs.get(i).first);
                        view.setBackgroundResource(cardPairs.get(i).second);
                        view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                    }
                    break;
                case 3:
                    currentIndex = 0;
                    headerText = getString(R.string.success_congrats);
                    ruleText = getString(R.string.level104_rule_ascending);
                    tapToContinueText = getString(R.string.level33_tap_to_continue);
                    roundText = getRoundText();
                    maxTime = longTimeLimit;
                    for (int i = 0; i < cardViews.size(); i++) {
                        SquareTextView view = cardViews.get(i);
                        view.setVisibility(View.INVISIBLE);
                        // From round 3 on, the card carries its label as visible text and its
                        // picture is removed.
                        view.setText(cardPairs.get(i).first);
                        view.setTag(cardPairs.get(i).first);
                        view.setBackgroundResource(0);
                        view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                    }
                    break;
                default:
                    currentIndex = cardViews.size() - 1;
                    headerText = getString(R.string.success_congrats);
                    ruleText = getString(R.string.level104_rule_descending);
                    tapToContinueText = getString(R.string.level33_tap_to_continue);
                    roundText = getRoundText();
                    maxTime = longTimeLimit;
                    for (int i = 0; i < cardViews.size(); i++) {
                        SquareTextView view = cardViews.get(i);
                        view.setVisibility(View.INVISIBLE);
                        view.setText(cardPairs.get(i).first);
                        view.setTag(cardPairs.get(i).first);
                        view.setBackgroundResource(0);
                        view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                    }
                    break;
            }


            tapToContinueTextView.setText("");
            wrongView.setVisibility(View.INVISIBLE);
            // Cleared so a leftover ready state from an earlier mistake cannot send the first tap
            // of the new round to the failure screen.
            roundReady = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the time-up failure through the callback; skipped when the fragment is no longer
     * attached.
     */
    private void showTimeUpScreen() {
        try {
            if (!isAdded()) return;
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level21Fragment");
        }
    }


    /**
     * Starts or resumes the round clock from the given tick count, replacing any previous Timer so
     * only one counts at a time. Each tick runs on the Timer's own thread and raises elapsedTicks
     * and the progress bar. Once elapsedTicks passes maxTime, it posts the time-up screen to the
     * UI thread and stops, so with maxTime 150 the failure comes on the 151st tick.
     */
    private void startTimer(int ticks) {

        elapsedTicks = ticks;
        progressBar.setMax(maxTime);

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops quietly when the level is stopped or a tap has already ended the round, so
                // a finished round never reports a timeout.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a tap may end the round
                                // between posting and running.
                                if (!roundEnded) showTimeUpScreen();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }


    /**
     * Reached from the tap that follows revealCorrectCard; clearing roundReady, with roundRunning
     * already false, makes later taps do nothing.
     */
    private void showWrongScreen() {
        roundEnded = true;
        roundReady = false;
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.you_tapped_wrong_image), "", getRoundText());
    }

    /**
     * Resumes the clock from the saved elapsedTicks, but only while a round is being played.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundRunning)
            startTimer(elapsedTicks);

    }

    /**
     * Rates the level by the total ticks stored under keys 1 to 3 against the sum of the three
     * limits, so a score under key 4 does not count. For example, with limits of 150, 170 and 200
     * ticks the best sum is 520. A total under 400.4 earns five stars, under 436.8 four, under 468
     * three, under 494 two, and anything else one.
     */
    @Override
    public void calculateStars() {
        int bestTimeSum = shortTimeLimit + mediumTimeLimit + longTimeLimit;
        int currentTimeSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        double barrier5stars = bestTimeSum * 0.77;
        double barrier4stars = bestTimeSum * 0.84;
        double barrier3stars = bestTimeSum * 0.90;
        double barrier2stars = bestTimeSum * 0.95;
        starCount = 1;
        if (currentTimeSum < barrier5stars) starCount = 5;
        else if (currentTimeSum < barrier4stars) starCount = 4;
        else if (currentTimeSum < barrier3stars) starCount = 3;
        else if (currentTimeSum < barrier2stars) starCount = 2;
    }


    /**
     * Decrementing before startRound makes setupRound's increment replay the same round; otherwise
     * the count drops to 0, so play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            if (roundReady) {
                roundReady = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Setup must come first, because showMessage is passed the header, rule and round texts that
     * setupRound has just filled in.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Starts play after the rule message: shows all cards, drops the leftover ScaleAnimation from
     * hidden cards so they accept taps again, and starts the clock from 0.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        for (TextView view : cardViews) {
            view.setVisibility(View.VISIBLE);
            view.clearAnimation();
        }
        startTimer(0);
    }

    /**
     * Since 0.76 is below the 0.77 five-star factor, three rounds passed this way sum to less than
     * the five-star barrier. For limits 150, 170 and 200 that gives 114 + 129 + 152 = 395 against
     * 400.4.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // The score recorded here is 76% of the round's own limit; rounds past 2 use the
                // long limit.
                if (currentRound == 1) roundScores.put(1, (int) (shortTimeLimit * 0.76));
                else if (currentRound == 2) roundScores.put(2, (int) (mediumTimeLimit * 0.76));
                else roundScores.put(3, (int) (longTimeLimit * 0.76));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view and callback references and cancels the timer; setting roundEnded also makes any
     * tick already in flight cancel itself instead of reporting a timeout.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
        if (cardViews != null) cardViews.clear();
        cardViews = null;
        if (usedIds != null) usedIds.clear();
        usedIds = null;
        try {
            if (countdownTimer != null) countdownTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        countdownTimer = null;
    }


    /**
     * Cancels the clock but keeps elapsedTicks, so onPauseBlocked can restart it from the same
     * count.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null)
            countdownTimer.cancel();
    }

    /**
     * Judges a tap. When roundReady is set, the tap just acknowledges an earlier mistake.
     * Otherwise, during a running round, a card whose tag equals the label at currentIndex is
     * hidden and the index moves one step in the round's direction. Any other card marks the
     * mistake and reveals the expected one.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundReady) {
                showWrongScreen();
            } else {
                if (roundRunning) {
                    if (roundEnded) {
                        return;
                    }
                    if (v instanceof SquareTextView) {
                        SquareTextView card = (SquareTextView) v;
                        // A card still carrying its shrink animation was already tapped correctly
                        // this round, so it is ignored.
                        if (card.getAnimation() instanceof ScaleAnimation) return;
                        try {
                            String tagText = card.getTag().toString();

                            if (cardPairs.get(currentIndex).first.equals(tagText)) {
                                hideCard(card);
                                CardView parent = (CardView) card.getParent();
                                parent.invalidate();
                                // odd rounds walk the list forwards, even rounds backwards
                                if ((currentRound % 2 == 0 && currentIndex == 0) ||
                                        (currentRound % 2 != 0 && currentIndex == cardPairs.size() - 1)) {
                                    // The last entry of the round was tapped: the clock stops and
                                    // the elapsed ticks become the round's score, where fewer is
                                    // better. Then either stars are computed after round
                                    // totalRounds or the next round is set up at once.
                                    roundRunning = false;
                                    countdownTimer.cancel();
                                    roundEnded = true;
                                    roundScores.put(currentRound, elapsedTicks);
                                    if (currentRound == totalRounds) {
                                        calculateStars();
                                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                    } else {
                                        startRound();
                                    }
                                } else if (currentRound % 2 == 0) currentIndex--;
                                else currentIndex++;
                            } else {
                                // Stopping the clock first keeps a timeout from firing while the
                                // reveal animation runs.
                                countdownTimer.cancel();
                                card.setTextColor(AppUtils.ColorUtils.redBg);
                                revealCorrectCard();
                            }
                        } catch (Exception e) {
                            Logger.logException(e, "onClick Level104Fragment");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in onClick in Level104Fragment");
        }
    }


    /**
     * Inflates and wires the layout only the first time; later calls reuse rootView and only reset
     * the progress bar before passing the arguments to handleExtra.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 104;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level104, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

}
