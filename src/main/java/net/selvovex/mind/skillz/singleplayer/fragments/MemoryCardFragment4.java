/*
 * Runs a two-round ordering level on nine cards: round 1 asks for the cards from 9 down to 1, and
 * round 2 asks for them from 1 up to 9. startRound resets state through nextRules and shows the
 * intro. nextRound then deals shuffled numbers onto the cards as string tags, sizes each card by
 * its number and starts a tick timer. onClick compares each tapped card's tag with expectedNumber,
 * removes correct cards and steps the expectation until the round completes, storing the elapsed
 * ticks as the round score. A wrong tap or a timeout reveals the expected card through
 * showCorrectCard, and the next tap then raises the failure screen.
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

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;

public class MemoryCardFragment4 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * True while taps are judged and the timer may time out; cleared on completion, on a wrong
     * card, or on timeout.
     */
    private boolean roundRunning;
    private ArrayList<SquareImageView> cardViews;
    private Timer timer;

    private TextView tapToContinueTextView;
    /**
     * Margin percent keyed by card number minus one, filled in initViews as 0.00, 0.01 and so on
     * up to 0.08.
     */
    private SparseArray<Float> cardOffsets;
    /**
     * Set once the reveal after a mistake or timeout finishes animating; the next tap then shows
     * failure instead of being judged.
     */
    private boolean continueEnabled;
    private int firstRoundDuration;
    private int secondRoundDuration;
    /**
     * Lets showFailure tell a timeout apart from a wrong card.
     */
    private boolean timedOut;
    /**
     * Number the next tapped card must carry; nextRules sets it to 9 for round 1 and to 1 for
     * round 2.
     */
    private int expectedNumber = 1;

    /**
     * Round limits in ticks, which is milliseconds divided by the timer period: 30000 ms at a 100
     * ms period gives 300.
     */
    public MemoryCardFragment4() {
        firstRoundDuration = 30000/ tickInterval;
        secondRoundDuration = 26000/ tickInterval;
    }

    /**
     * Shrinks the card to nothing around its centre over 120 ms, then clears its image and redraws
     * the parent, leaving an empty slot.
     */
    private void hideCard(final SquareImageView view) {
        Animation anim = new ScaleAnimation(
                1f, 0f, // Start and end values for the X axis scaling
                1f, 0f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillBefore(false);
        anim.setDuration(120);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setImageResource(0);
                PercentRelativeLayout parent = (PercentRelativeLayout) view.getParent();
                parent.invalidate();
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Ends the round: it stops taps, brings wrongView to the front and calls showWithBounce. When
     * that animation ends, the tap-to-continue text is posted and continueEnabled is set, so the
     * failure tap works only after the reveal. The card still tagged with expectedNumber turns
     * green. Taken cards have no tag and are skipped. Errors are swallowed.
     */
    private void showCorrectCard() {
        try {
            roundRunning = false;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            continueEnabled = false;
                        } else {
                            continueEnabled = true;
                        }
                    } catch (Throwable ex) {
                        Logger.logException(ex, "Exception in onAnimationEnd");
                    }
                }
            });
            for (SquareImageView card : cardViews) {
                if (card.getTag() == null || card.getTag().toString().isEmpty()) continue;
                int numberClicked = Integer.parseInt(card.getTag().toString());
                if (numberClicked == expectedNumber) {
                    card.setImageResource(R.drawable.rectangle_green);
                    break;
                }
            }
        } catch (Throwable ignored){}
    }

    /**
     * Looks up the views once. This runs after initScores in onCreateView, so roundScores starts
     * as the new empty array made here. Click listeners go on each card's parent layout, which is
     * why onClick reads the card as the parent's first child.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3,3,3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(9);
        random = new Random();

        cardViews.add((SquareImageView) rootView.findViewById(R.id.card1));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card2));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card3));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card4));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card5));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card6));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card7));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card8));
        cardViews.add((SquareImageView) rootView.findViewById(R.id.card9));

        for (SquareImageView view : cardViews) {
            view.setImageResource(R.drawable.rectangle_black);
            ((PercentRelativeLayout) view.getParent()).setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        cardOffsets = new SparseArray<>();
        // Card number n gets offset (n - 1) * 0.01, so card 9 gets 0.08 and card 1 gets no margin.
        float offset = 0f;
        for (int i = 0; i < cardViews.size(); i++) {
            cardOffsets.put(i, offset);
            offset += 0.01;
        }

        for (int i = 0; i < cardViews.size(); i++) {
            Logger.logTrace("sparse" + i + " = " + cardOffsets.get(i));
        }
    }

    /**
     * Advances the round and resets state before the intro: it clears the timeout flag, reopens
     * taps, empties the progress bar, hides wrongView, and sets the starting number, texts and
     * tick limit. Both rounds hide the cards and reset them to black, which undoes the green,
     * orange and cleared cards of the previous round.
     */
    private void nextRules() {
        timedOut = false;
        roundRunning = true;
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            expectedNumber = 9;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level62_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstRoundDuration;
            // Cards stay hidden and blank during the intro. nextRound reveals them.
            for (SquareImageView view : cardViews) {
                view.setVisibility(View.INVISIBLE);
                view.setImageResource(R.drawable.rectangle_black);
            }

        } else {
            expectedNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level62_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = secondRoundDuration;
            for (SquareImageView view : cardViews) {
                view.setVisibility(View.INVISIBLE);
                view.setImageResource(R.drawable.rectangle_black);
            }
        }
        // Clears leftover tap-to-continue text and disables the failure tap from an earlier
        // reveal.
        tapToContinueTextView.setText("");
        continueEnabled = false;
    }

    /**
     * Cancels any earlier timer first, so only one runs. The task stops by itself once the level
     * stops or the round has ended. The captured round number makes a timeout posted to the UI
     * thread do nothing if the round changed or already ended by a tap.
     */
    private void startTimer(int elapsedTicks) {
        timedOut = false;
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        final int round = currentRound;
        timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++MemoryCardFragment4.this.elapsedTicks);
                // The first tick above maxTime is a timeout; it is handed to the UI thread, which
                // reveals the expected card.
                if (MemoryCardFragment4.this.elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundRunning || round != currentRound) return;
                                timedOut = true;
                                showCorrectCard();
                            }
                        });
                    }
                    cancel();
                }
            }
        };
        timer.scheduleAtFixedRate(updateTask, initialDelay, tickInterval);
    }

    /**
     * Reached by a tap after the reveal; it uses the time-is-up message when the timer caused the
     * reveal and the wrong-card message otherwise.
     */
    private void showFailure() {
        roundEnded = true;
        continueEnabled = false;
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(timedOut ? R.string.time_is_up : R.string.level62_failed),
                "", getRoundText());
    }

    /**
     * Resumes from the saved tick count, but only while the round is still being played.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundRunning) startTimer(elapsedTicks);
    }

    /**
     * Fewer ticks give more stars. For example, scores adding up to 80% of the two limits fall
     * under 0.84 and give 4 stars, while 96% gives 1.
     */
    @Override
    public void calculateStars() {
        double maxPoints = firstRoundDuration + secondRoundDuration;
        double myPoints = roundScores.get(1) + roundScores.get(2);

        starCount = 1;
        if (myPoints < maxPoints * 0.77d) starCount = 5;
        else if (myPoints < maxPoints * 0.84d) starCount = 4;
        else if (myPoints < maxPoints * 0.9d) starCount = 3;
        else if (myPoints < maxPoints * 0.95d) starCount = 2;
    }

    /**
     * Retry lowers currentRound so that nextRules' increment replays the round; otherwise play
     * restarts at round 1. continueEnabled is cleared so the first tap of the new round is not
     * taken as a failure tap.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {

            if (tryAgain) currentRound -= 1;
            else currentRound = 0;
            roundEnded = false;
            if (continueEnabled) {
                continueEnabled = false;
            }
            startRound();

        } catch (Throwable ex) {
            Log.w("me2", "button_back_clicked :\n" + ex.getMessage());

        }
    }

    @Override
    public void startRound() {
        nextRules();
        // The intro shows first. nextRound is what lays out the cards and starts the timer.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals numbers 1 to 9 in random order. Each card gets its number as a string tag and margins
     * from cardOffsets, so size follows the number, not the position; a card dealt 4 gets 0.03 on
     * every side. The timer starts from tick 0 once all cards are laid out.
     */
    @Override
    public void nextRound() {
        List<Integer> numbers = new ArrayList<>();

        for (int i = 0; i < cardViews.size(); i++) {
            numbers.add(i+1);
        }
        Collections.shuffle(numbers);
        for (int i = 0; i < cardViews.size(); i++) {
            SquareImageView child = cardViews.get(i);
            child.setVisibility(View.VISIBLE);
            int cardNumber = numbers.get(i);
            child.setTag(String.valueOf(cardNumber));

            PercentRelativeLayout.LayoutParams param = (PercentRelativeLayout.LayoutParams) child.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = param.getPercentLayoutInfo();
            info.leftMarginPercent = cardOffsets.get(cardNumber-1);
            info.rightMarginPercent = cardOffsets.get(cardNumber-1);
            info.topMarginPercent = cardOffsets.get(cardNumber-1);
            info.bottomMarginPercent = cardOffsets.get(cardNumber-1);
            child.requestLayout();
            child.invalidate();
        }
        startTimer(0);
    }

    /**
     * Stores 76% of the round's limit, just under the 77% five-star bound, so two rounds passed
     * this way give 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) roundScores.put(1, (int) (firstRoundDuration * 0.76));
                else if (currentRound == 2) roundScores.put(2, (int) (secondRoundDuration * 0.76));

            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    /**
     * Drops the callback and views and marks the round ended so a running timer task cancels
     * itself, then cancels the timer.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cardViews != null) cardViews.clear();
        cardViews = null;
        try {
            if (timer != null) timer.cancel();
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }

    /**
     * After a reveal, any tap shows failure; otherwise a tap is judged only while a round is
     * running and not ended.
     */
    @Override
    public void onClick(View view) {
        try {
            if (continueEnabled) {
                showFailure();
            } else if (roundRunning) {
                if (roundEnded) return;
                if (view instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout parent = (PercentRelativeLayout) view;
                    SquareImageView image = (SquareImageView) parent.getChildAt(0);

                    try {
                        // A null tag means the card was already taken, so the tap is ignored.
                        if (image.getTag() == null) return;
                        int numberClicked = Integer.parseInt(image.getTag().toString());
                        Logger.logTrace("numberClicked: " + numberClicked);
                        // A correct card is removed and its tag cleared so it cannot match again.
                        // Round 1 counts the expectation down; when 1 is taken, it stores the tick
                        // score and moves to round 2's intro. Round 2 counts up; when 9 is taken,
                        // it stores the score and shows success with stars.
                        if (numberClicked == expectedNumber) {
                            hideCard(image);
                            parent.invalidate();
                            image.setTag(null);
                            if (currentRound == 1) {
                                if (expectedNumber == 1) {
                                    roundRunning = false;
                                    timer.cancel();
                                    roundScores.put(1, elapsedTicks);
                                    startRound();
                                } else expectedNumber--;
                            } else if (currentRound == 2) {
                                if (expectedNumber == 9) {
                                    roundRunning = false;
                                    timer.cancel();
                                    roundScores.put(2, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else expectedNumber++;
                            }
                        } else {
                            // A wrong card stops the timer, turns orange and triggers the reveal
                            // of the expected card.
                            timer.cancel();
                            image.setImageResource(R.drawable.rectangle_orange);
                            showCorrectCard();
                        }
                    } catch (Throwable ex){
                        Logger.logException(ex, "Exception1 in onClick in Level62Fragment");
                    }

                }
            }

        } catch (Throwable ex) {
            Logger.logException(ex, "Exception2 in onClick in Level62Fragment");
        }
    }

    /**
     * Layout, views and offsets are built only on the first call. Later calls reset the progress
     * bar and reapply the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 212;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level212, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

}
