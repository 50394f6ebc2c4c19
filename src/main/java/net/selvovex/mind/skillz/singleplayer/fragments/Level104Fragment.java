/*
 * Runs a four-round tapping level on nine cards, each dealt one of nine items at a random spot by
 * shuffling the card list and giving item i to the i-th card. Odd rounds require tapping items in
 * itemPairs order from first to last, and even rounds from last to first. Rounds one and two show
 * pictures, while rounds three and four show names. setupRound deals hidden cards, nextRound
 * reveals them and starts a Timer whose ticks fill the progress bar, and onClick checks each tap
 * against currentIndex. A correct final tap stores the round's elapsed ticks in roundScores. A
 * wrong tap spins the expected card and the next tap opens the failure screen, while running past
 * maxTime opens the time-up screen.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class Level104Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Only one timer is kept: startTimer cancels the previous one before scheduling a new one, and
     * onLevelStop and onRelease cancel it.
     */
    private Timer timer;
    /**
     * The nine card views; setupRound shuffles this list, so the view at position i, which
     * receives item i, lands on a random spot each round.
     */
    private ArrayList<SquareTextView> cardViews;
    /**
     * Each item's name and picture; list order is the order the player must follow, and the name
     * also serves as the card tag that taps are matched against.
     */
    private ArrayList<Pair<String, Integer>> itemPairs;

    /**
     * Index into itemPairs of the item the next correct tap must hit; it starts at 0 in odd rounds
     * and at the last index in even ones.
     */
    private int currentIndex = 0;

    /**
     * Set once the wrong-tap animation finishes; while true, any card tap opens the failure screen
     * instead of being judged.
     */
    private boolean failPending;
    private TextView tapToContinueTextView;
    private HashSet<Integer> shownIndices;
    /**
     * True from setupRound until the round is won or a wrong tap; taps are judged, and the timer
     * is resumed after a pause, only while it holds.
     */
    private boolean roundRunning;
    /**
     * Round time limits counted in timer ticks, not milliseconds.
     */
    private int stageOneLimit;
    private int stageTwoLimit;
    private int stageThreeLimit;

    public Level104Fragment() {
        super();

        // Integer division turns milliseconds into ticks, rounding down; with a 100 ms tick, for
        // example, the limits are 150, 170 and 200 ticks. tickInterval must already hold its value
        // when the base constructor returns.
        stageOneLimit = 15000 / tickInterval;
        stageTwoLimit = 17000 / tickInterval;
        stageThreeLimit = 20000 / tickInterval;

    }

    /**
     * Shrinks a correctly tapped card over 120 ms; without fill-after the view springs back to
     * full size, so the listener blanks its text and background to keep it looking gone. The
     * finished ScaleAnimation stays attached to the card, which lets onClick ignore further taps
     * on it until nextRound clears it.
     */
    private void hideCard(final SquareTextView card) {
        // Captures the round at tap time, because the last card's tap starts the next round and
        // setupRound deals new items before this shrink ends.
        final int hiddenRound = currentRound;
        Animation shrinkAnimation = new ScaleAnimation(
                1.0f, 0.0f,   // X-axis (from 100% to 0%)
                1.0f, 0.0f,   // Y-axis (from 100% to 0%)
                Animation.RELATIVE_TO_SELF, 0.5f,  // pivot X
                Animation.RELATIVE_TO_SELF, 0.5f); // pivot Y

        shrinkAnimation.setFillBefore(false);
        shrinkAnimation.setDuration(120);
        shrinkAnimation.setInterpolator(new LinearInterpolator());

        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // After shrink finishes, clear text and background, unless the next round has
                // already dealt this card its new item
                if (hiddenRound == currentRound) {
                    card.setText("");
                    card.setBackgroundResource(0); // remove background
                }
                // Refresh parent container (CardView)
                ((CardView) card.getParent()).invalidate();
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });

        card.startAnimation(shrinkAnimation);
    }

    /**
     * Handles a wrong tap: marks the round over so onClick stops judging taps, raises the wrong
     * overlay and prompt above the cards, and spins the card the player should have tapped.
     */
    private void retryRound() {
        roundRunning = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueTextView.bringToFront();

        // Highlight the card that should have been tapped
        for (SquareTextView card : cardViews) {

            String itemTag = card.getTag().toString();
            if (itemTag == null || itemTag.isEmpty()){
                continue;
            }
            String itemText = card.getTag().toString();
            // Matches by tag, which keeps the item name even after hideCard blanks a card's
            // visible text.
            if (itemPairs.get(currentIndex).first.equals(itemText)) {
                card.startAnimation(BaseLevelFragment.createRotateAnimation());
                break;
            }
        }


        // The prompt is posted and failPending set only after the bounce ends, so taps during the
        // animation do nothing: failPending is still false and roundRunning is already false.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                try{
                    if (!isAdded()) return;

                    postTapToContinue(0L);

                    // With no activity left, failPending is cleared instead, so no failure screen
                    // follows.
                    if (getActivity() == null) {
                        failPending = false;
                        return;
                    }

                    failPending = true;
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in onAnimationEnd");
                }

            }
        });
    }

    /**
     * Runs once per inflated layout. The nine items here set the sequence players must follow, and
     * there must be as many cards as items, because setupRound indexes both lists with the same i.
     */
    private void initViews() {

        itemPairs = new ArrayList<>();
        itemPairs.add(new Pair<>(getString(R.string.water_drop), R.drawable.ic_level279_waterdrop));
        itemPairs.add(new Pair<>(getString(R.string.bee), R.drawable.ic_level279_bee));
        itemPairs.add(new Pair<>(getString(R.string.smartphone), R.drawable.ic_smartphone));
        itemPairs.add(new Pair<>(getString(R.string.cat), R.drawable.ic_cat_1));
        itemPairs.add(new Pair<>(getString(R.string.chair), R.drawable.ic_level279_chair));
        itemPairs.add(new Pair<>(getString(R.string.bicycle), R.drawable.ic_level279_bycicle));
        itemPairs.add(new Pair<>(getString(R.string.jeep), R.drawable.ic_level279_jeep));
        itemPairs.add(new Pair<>(getString(R.string.yacht), R.drawable.ic_level279_yacht));
        itemPairs.add(new Pair<>(getString(R.string.sun), R.drawable.ic_level279_sun));

        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(Color.WHITE);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Keyed by round number; calculateStars reads keys 1 to 3.
        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(24);

        Random random = new Random();
        shownIndices = new HashSet<>(24);

        cardViews.add((SquareTextView) rootView.findViewById(R.id.card1));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card2));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card3));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card4));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card5));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card6));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card7));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card8));
        cardViews.add((SquareTextView) rootView.findViewById(R.id.card9));
        // Every card shares this fragment as its click listener, so all taps go through onClick.
        for (TextView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }
        progressBar = rootView.findViewById(R.id.timeProgressBar);

    }

    /**
     * Prepares the next round without showing it: advances currentRound, picks direction, rule
     * text and time limit, and deals items to hidden cards. Callers that repeat a round lower
     * currentRound first, since this always adds one.
     */
    private void setupRound() {
        roundRunning = true;
        currentRound++;

        shownIndices.clear();

        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        // Shuffling the views, then giving item i to view i, puts each item at a random screen
        // position every round.
        Collections.shuffle(cardViews);
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level104_rule_ascending);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = stageOneLimit;
            currentIndex = 0;
            for (int i = 0; i < cardViews.size(); i++) {
                SquareTextView card = cardViews.get(i);
                // Cards stay invisible until nextRound shows them and starts the timer.
                card.setVisibility(View.INVISIBLE);
                card.setText("");
                card.setTag(itemPairs.get(i).first);
                card.setBackgroundResource(itemPairs.get(i).second);

                card.setTextColor(ColorUtils.textColorPrimary);
            }
        } else if (currentRound == 2) {
            // Descending round: the first expected item is the last one, so with nine cards this
            // starts at 8.
            currentIndex = cardViews.size() - 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level104_rule_descending);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = stageTwoLimit;

            for (int i = 0; i < cardViews.size(); i++) {
                SquareTextView card = cardViews.get(i);
                card.setVisibility(View.INVISIBLE);
                card.setText("");
                card.setTag(itemPairs.get(i).first);
                card.setBackgroundResource(itemPairs.get(i).second);
                card.setTextColor(ColorUtils.textColorPrimary);
            }
        } else if (currentRound == 3) {
            currentIndex = 0;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level104_rule_ascending);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = stageThreeLimit;

            for (int i = 0; i < cardViews.size(); i++) {
                SquareTextView card = cardViews.get(i);
                card.setVisibility(View.INVISIBLE);
                // From round three the cards carry only the item name as text, with the picture
                // removed.
                card.setText(itemPairs.get(i).first);
                card.setTag(itemPairs.get(i).first);
                card.setBackgroundResource(0);
                card.setTextColor(ColorUtils.textColorPrimary);
            }
        } else {
            // Any round past three repeats round two's descending order, with names and the
            // stage-three limit.
            currentIndex = cardViews.size() - 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level104_rule_descending);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = stageThreeLimit;

            for (int i = 0; i < cardViews.size(); i++) {
                SquareTextView card = cardViews.get(i);
                card.setVisibility(View.INVISIBLE);
                card.setText(itemPairs.get(i).first);
                card.setTag(itemPairs.get(i).first);
                card.setBackgroundResource(0);
                card.setTextColor(ColorUtils.textColorPrimary);
            }
        }

        tapToContinueTextView.setText("");

        // Each setup ends with the wrong overlay hidden, and failPending is cleared so a stale
        // failure cannot carry into the new round.
        wrongView.setVisibility(View.INVISIBLE);

        failPending = false;

    }

    private void showTimeUpScreen() {
        try {
            // Posted from the timer to the UI thread; the isAdded check keeps getString from
            // running on a detached fragment.
            if (!isAdded()) return;
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
        } catch (final Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen Level21Fragment");
        }
    }

    /**
     * Starts counting from elapsedTime ticks, so passing the saved count resumes a round rather
     * than restarting it. A new Timer is created because a cancelled Timer cannot schedule again.
     */
    private void startTimer(int elapsedTime) {
        elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // cancel only stops future runs, so this run returns at once.
                if (isStopped || roundEnded) {
                    this.cancel();
                    return;
                }
                // Runs on the timer thread once per tickInterval after initialDelay; since the
                // bar's max is maxTime, it fills as the limit nears.
                progressBar.setProgress(++elapsedTicks);

                // Time runs out on the tick after reaching maxTime: with a 150-tick limit, tick
                // 151 ends the round.
                if (elapsedTicks > maxTime) {
                    if(!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because a winning or wrong tap
                                // may have ended the round after this tick posted the runnable.
                                if (roundEnded) return;
                                showTimeUpScreen();
                            }
                        });
                    }

                    this.cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    private void showWrongScreen() {
        // Reached from the tap after the wrong-tap animation; clearing failPending makes the
        // screen open only once.
        roundEnded = true;
        failPending = false;
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.you_tapped_wrong_image), "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Only a round in progress resumes its timer, continuing from the ticks already counted
        // after onLevelStop cancelled the old one.
        if (roundRunning) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {

        // Sums the limits and scores of rounds one to three, so roundScores must hold all three
        // keys.
        int totalTime = stageOneLimit + stageTwoLimit + stageThreeLimit;
        int elapsedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        // Example with limits of 150, 170 and 200 ticks: the total is 520 and 77% of it is 400.4,
        // so 395 ticks earns 5 stars while 420 earns 4, being under 436.8.
        if (elapsedTime < totalTime * 0.77) {
            starCount = 5;
        } else if (elapsedTime < totalTime * 0.84) {
            starCount = 4;
        } else if (elapsedTime < totalTime * 0.9) {
            starCount = 3;
        } else if (elapsedTime < totalTime * 0.95) {
            starCount = 2;
        }

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound adds one to currentRound, so stepping back here replays the same round
            // and resetting to zero restarts from round one.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;

            if (failPending) {
                failPending = false;
            }
            // Deals the cards and shows the round message; the cards stay hidden until nextRound
            // runs.
            startRound();

        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Reveals the dealt cards and starts the timer from zero; clearing animations drops leftover
     * ScaleAnimations from the last round, which would otherwise make onClick ignore those cards.
     */
    @Override
    public void nextRound() {
        roundEnded = false;

        for (TextView card : cardViews) {
            card.setVisibility(View.VISIBLE);
            card.clearAnimation();
        }

        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {

            if (roundScores == null)
                return;

            // 76% stays just under the 77% five-star mark; a 150-tick limit stores 114.
            if (currentRound == 1) {
                // Each round is recorded as 76% of its own stage limit.
                roundScores.put(1, (int) (stageOneLimit * 0.76));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (stageTwoLimit * 0.76));
            } else {
                // Rounds three and later share the stage-three limit, each stored under its own
                // round number.
                roundScores.put(currentRound, (int) (stageThreeLimit * 0.76));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view references and cancels the timer; setting roundEnded also makes any tick already
     * running cancel itself.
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

        if (shownIndices != null) {
            shownIndices.clear();
        }
        shownIndices = null;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // onPauseBlocked restarts the timer from elapsedTicks if the round is still running.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View view) {

        try {

            // After the wrong-tap animation, the next card tap opens the failure screen.
            if (failPending) {
                showWrongScreen();
            } else if (roundRunning) {
                if (roundEnded) {
                    return;
                }

                if (!(view instanceof SquareTextView)) return;

                final SquareTextView card = (SquareTextView) view;
                // A shrunk card keeps its ScaleAnimation until nextRound, so repeat taps on hidden
                // cards are ignored.
                if (card.getAnimation() instanceof ScaleAnimation) return;

                try {

                    String itemText = card.getTag().toString();

                    if (itemPairs.get(currentIndex).first.equals(itemText)) {
                        hideCard(card);
                        ((CardView) card.getParent()).invalidate();

                        // Odd rounds go ascending, even rounds descending
                        if ((currentRound % 2 == 0 && currentIndex == 0) || (currentRound % 2 != 0 && currentIndex == itemPairs.size() - 1)) {

                            // Reached on the final item of the round's direction: in round 1 the
                            // tap on index 8, in round 2 the tap on index 0.
                            roundRunning = false;
                            timer.cancel();
                            roundEnded = true;
                            // The ticks used become the round's score; lower totals earn more
                            // stars in calculateStars.
                            roundScores.put(currentRound, elapsedTicks);
                            if (currentRound == totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                // Deals the next round at once; its cards stay hidden until
                                // nextRound.
                                startRound();
                            }


                        } else {
                            // Otherwise step one item in the round's direction, so round 2 expects
                            // 8, 7, down to 0.
                            if (currentRound % 2 == 0) {
                                currentIndex--;
                            } else {
                                currentIndex++;
                            }
                        }
                    } else {
                        // Stopping the clock here keeps the time-up screen from interrupting the
                        // wrong-tap sequence.
                        timer.cancel();
                        card.setTextColor(ColorUtils.redBg);
                        retryRound();
                    }
                } catch (Exception t) {
                    Logger.logException(t, "onClick Level104Fragment");
                }

            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in onClick in Level104Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, views and scores are built only on first creation; a recreated view reuses
        // rootView, so cards and scores keep their state.
        if (rootView == null) {
            initScores();
            levelNumber = 261;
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
