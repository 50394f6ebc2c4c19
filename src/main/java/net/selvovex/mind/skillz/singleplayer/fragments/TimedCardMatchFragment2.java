/*
 * Runs a two-round timed tapping level on nine balloon cards. Each card gets a hidden number from
 * 1 to 9 in its tag, and the higher the number, the wider its percent margins and so the smaller
 * it is drawn. startRound resets state through prepareRound and shows the round message; nextRound
 * deals images and numbers and starts a Timer whose ticks fill the progress bar. Taps walk
 * expectedNumber down from 9 in round one and up from 1 in round two. A wrong tap or a time-out
 * highlights the right card, and the next tap after the reveal animation reports failure; ticks
 * used per round are kept in roundScores and turned into stars after round two.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class TimedCardMatchFragment2 extends BaseLevelFragment implements View.OnClickListener {



    /**
     * The number the next correct tap must carry; prepareRound sets it to 9 or 1 and onClick steps
     * it toward that round's final number.
     */
    private int expectedNumber = 1;
    private ArrayList<SquareImageView> cards;
    /**
     * Balloon drawables, shuffled each round; only the first cards.size() entries are shown, so
     * colours repeat across cards.
     */
    private List<Integer> imageIds = new ArrayList<>();
    private Timer timer;
    private TextView tapToContinueTextView;


    /**
     * Per-round limits in ticks; tickInterval is the timer period in milliseconds, so each limit
     * is a duration divided down to a tick count by integer division.
     */
    private int firstRoundLimit;
    private int secondRoundLimit;

    public TimedCardMatchFragment2(){
        // Example: a tickInterval of 100 gives 350 ticks for round one and 380 for round two.
        firstRoundLimit = 35000 / tickInterval;
        secondRoundLimit = 38000 / tickInterval;
    }



    /**
     * roundActive is true while taps are judged, timeUp selects the time-out failure text, and
     * failPending makes the next tap open the failure screen.
     */
    private boolean roundActive;
    private boolean timeUp;
    private boolean failPending;
    /**
     * Percent margin keyed by card number minus one, filled in bindViews.
     */
    private SparseArray<Float> cardOffsets;

    /**
     * Shrinks the card to nothing around its centre over 120 ms; with fill disabled the scale
     * snaps back when the animation ends, so the end listener hides the card to keep it gone.
     */
    private void hideCard(final SquareImageView card) {
        Animation animation = new ScaleAnimation(
                1f, 0f,
                1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillBefore(false);
        animation.setDuration(120);
        animation.setFillAfter(false);
        animation.setFillEnabled(false);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                card.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }
        });
        card.startAnimation(animation);
    }

    /**
     * Ends the round after a wrong tap or a time-out: clearing roundActive stops further judging,
     * and roundEnded makes the timer task cancel itself on its next run.
     */
    private void revealCorrectCard() {
        try {
            roundActive = false;
            roundEnded = true;

            wrongView.bringToFront();
            // Once the wrong mark has bounced in, the continue prompt is posted, and failPending
            // is set only while the fragment still has an activity, so the following tap calls
            // showFailure.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!TimedCardMatchFragment2.this.isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        if (getActivity()==null){
                            failPending = false;
                            return;
                        }
                        failPending = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
            // highlight the card that should have been tapped
            for (SquareImageView card : cards) {
                // Tapped cards have their tag cleared, so only the card still carrying
                // expectedNumber is painted green; the empty check keeps parseInt from throwing.
                if (card.getTag() != null && !card.getTag().toString().isEmpty() && Integer.parseInt(card.getTag().toString()) == expectedNumber) {
                    card.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                    break;
                }
            }
        } catch (Throwable t) {
            return;
        }

    }

    /**
     * Runs once per inflated layout: fills the image list, looks up the views and precomputes the
     * size offsets.
     */
    private void bindViews() {
        imageIds.clear();
        // Four colours three times over give twelve entries, more than the nine cards, so the
        // shuffle in nextRound decides which colours appear.
        imageIds.add(R.drawable.ic_balloon_black);
        imageIds.add(R.drawable.ic_balloon_orange);
        imageIds.add(R.drawable.ic_balloon_purple);
        imageIds.add(R.drawable.ic_balloon_blue);

        imageIds.add(R.drawable.ic_balloon_black);
        imageIds.add(R.drawable.ic_balloon_orange);
        imageIds.add(R.drawable.ic_balloon_purple);
        imageIds.add(R.drawable.ic_balloon_blue);

        imageIds.add(R.drawable.ic_balloon_black);
        imageIds.add(R.drawable.ic_balloon_orange);
        imageIds.add(R.drawable.ic_balloon_purple);
        imageIds.add(R.drawable.ic_balloon_blue);


        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        roundScores = new SparseArray<>(2);
        // Nine card views; the layout ids skip 4, 8 and 12.
        cards = new ArrayList<>(9);
        random = new Random();


        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));
        cards.add((SquareImageView) rootView.findViewById(R.id.card7));
        cards.add((SquareImageView) rootView.findViewById(R.id.card9));
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));

        // The click listener sits on each card's parent layout, and onClick reads the card back as
        // that parent's first child.
        for (SquareImageView card : cards) {
            PercentRelativeLayout parent = (PercentRelativeLayout) card.getParent();
            parent.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        cardOffsets = new SparseArray<>();

        // percent margin applied to a card, growing with its number
        float offset = 0;
        // Example: index 0 gets 0, index 1 about 0.042 and index 8 about 0.336, so higher numbers
        // get wider margins on every side and are drawn smaller.
        for (int i = 0; i < cards.size(); i++) {
            cardOffsets.put(i, offset);
            offset += 0.042;
        }
        for (int i = 0; i < cards.size(); i++) {
            Logger.logTrace("sparse" + i + " = " + cardOffsets.get(i));
        }
    }

    /**
     * Advances currentRound and resets the per-round state; dealing the cards is left to
     * nextRound.
     */
    private void prepareRound() {
        timeUp = false;
        roundActive = true;
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);
        // Round one counts down, so the first card to tap is 9; round two counts up from 1.
        if (currentRound == 1) {
            expectedNumber = 9;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level387_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstRoundLimit;
            for (SquareImageView card : cards) {
                // Cards are hidden and cleared of image and highlight until nextRound deals them.
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(0);
                card.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            expectedNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level387_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = secondRoundLimit;
            for (SquareImageView card : cards) {
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(0);
                card.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        tapToContinueTextView.setText("");
        failPending = false;



    }

    private void refreshCards() {
        for (int i = 0; i < cards.size(); i++) {
            SquareImageView card = cards.get(i);
            card.requestLayout();
            card.invalidate();
        }
    }



    /**
     * Starts or resumes the countdown from startTicks, replacing any running Timer so that a
     * single task advances elapsedTicks.
     */
    private void startTimer(int startTicks) {
        timeUp = false;
        // The round is captured so that a time-out queued by an older round's task is ignored once
        // currentRound has moved on.
        final int round = currentRound;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // The time-out fires only once elapsedTicks passes maxTime: with maxTime 350, the
                // 351st tick triggers it. The UI-thread check of roundActive stops a time-out from
                // repeating the reveal after a wrong tap has already ended the round.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundActive || round != currentRound) return;
                                timeUp = true;
                                revealCorrectCard();
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }


    /**
     * Records the failure and hands the message to the callback; timeUp chooses between the
     * time-out text and the wrong-tap text.
     */
    private void showFailure() {
        roundEnded = true;
        failPending = false;
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(timeUp ? R.string.time_is_up : R.string.level387_failed),
                "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes the timer from the ticks already used rather than from zero.
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Stars compare the ticks used in both rounds against both limits combined. Example: with
        // limits 350 and 380 the total is 730, so under 562.1 ticks gives 5 stars, under 613.2
        // gives 4, under 657 gives 3, under 693.5 gives 2, and anything else gives 1.
        int maxTotalTime = firstRoundLimit + secondRoundLimit;
        int totalTime = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (totalTime < maxTotalTime * 0.77) starCount = 5;
        else if (totalTime < maxTotalTime * 0.84) starCount = 4;
        else if (totalTime < maxTotalTime * 0.9) starCount = 3;
        else if (totalTime < maxTotalTime * 0.95) starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareRound adds one to currentRound, so decrementing replays the same round while
            // resetting to 0 starts again from round one; roundScores entries are left as they
            // were.
            if (tryAgain) currentRound--;
            else {
                currentRound = 0;
            }
            roundEnded = false;
            if (failPending) failPending = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        this.prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Deals a round: images and numbers are shuffled separately, so each card gets a random
        // colour and a distinct number from 1 to 9.
        Collections.shuffle(imageIds);
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) numbers.add(i + 1);
        Collections.shuffle(numbers);
        for (int i = 0; i < cards.size(); i++) {
            SquareImageView card = cards.get(i);
            card.setBackgroundColor(Color.TRANSPARENT);
            card.setImageResource(imageIds.get(i));
            card.setVisibility(View.VISIBLE);
            int number = numbers.get(i);
            card.setTag(String.valueOf(number));
            PercentLayoutHelper.PercentLayoutInfo layoutInfo =
                    ((PercentRelativeLayout.LayoutParams) card.getLayoutParams()).getPercentLayoutInfo();
            // The margin follows the card's number, not its position, so its size hints at its
            // number.
            layoutInfo.leftMarginPercent = cardOffsets.get(number - 1);
            layoutInfo.rightMarginPercent = cardOffsets.get(number - 1);
            layoutInfo.topMarginPercent = cardOffsets.get(number - 1);
            layoutInfo.bottomMarginPercent = cardOffsets.get(number - 1);
            card.requestLayout();
            card.invalidate();
        }
        // Timing starts only once the cards are dealt.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // A forced pass stores 76% of the limit, which stays under the 77% threshold even
                // after truncation, so two rounds passed this way give 5 stars.
                if (currentRound == 1) roundScores.put(1, (int) (firstRoundLimit * .76));
                else if (currentRound == 2) roundScores.put(2, (int) (secondRoundLimit * .76));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Cancels the timer and drops view and callback references; roundEnded is set so that a
        // task still queued stops on its next run.
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null) cards.clear();
        cards = null;
        try {
            if (timer != null) timer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stops ticking; onPauseBlocked restarts the timer from elapsedTicks.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onClick(View view) {
        try {
            // After a reveal, the next tap on any card opens the failure screen.
            if (failPending) {
                showFailure();
            } else if (roundActive) {
                if (roundEnded) return;
                if (view instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout relativeLayout = (PercentRelativeLayout) view;
                    SquareImageView image = (SquareImageView) relativeLayout.getChildAt(0);
                    try {
                        // A null tag marks a card already tapped this round, so a repeat tap while
                        // it shrinks is ignored.
                        if (image.getTag() == null) return;
                        int numberClicked = Integer.parseInt(image.getTag().toString());
                        Logger.logTrace("numberClicked: " + numberClicked);
                        if (numberClicked == expectedNumber) {
                            hideCard(image);
                            relativeLayout.invalidate();
                            image.setTag(null);
                            if (currentRound == 1) {
                                // In round one the tap on 1 ends the round: its ticks are stored
                                // and startRound moves on to round two.
                                if (expectedNumber == 1) {
                                    roundActive = false;
                                    timer.cancel();
                                    roundScores.put(1, elapsedTicks);
                                    startRound();
                                }  else {
                                    expectedNumber--;
                                }
                            } else if (currentRound == 2) {
                                // In round two the tap on 9 completes the level, so stars are
                                // computed from both stored scores before the success screen.
                                if (expectedNumber == 9) {
                                    roundActive = false;
                                    timer.cancel();
                                    roundScores.put(2, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                }  else {
                                    expectedNumber++;
                                }
                            }
                        } else {
                            // A wrong tap stops the clock, marks the tapped card red and shows the
                            // card that was due.
                            timer.cancel();
                            image.setBackgroundColor(AppUtils.ColorUtils.redBg);
                            revealCorrectCard();
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception1 in onClick in Level62Fragment");
                    }
                }
            }
            // Every click relayouts and redraws all cards.
            refreshCards();
        } catch (Throwable t) {
            Logger.logException(t, "Exception2 in onClick in Level62Fragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and bound only once; later calls reuse rootView and only reset the
        // progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 387;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level387, container, false);
            bindViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

}
