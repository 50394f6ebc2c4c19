/*
 * Runs a four-round timed card-matching level: each round shows five cards, each a pair of images,
 * and the player taps the true or false view to say whether the pair matches. initViews builds,
 * once, three lists of six card sets. startRound calls resetRound, which fills cardsByRound for
 * the next round, and then asks the callback to show the round message; nextRound starts a Timer
 * and shows card 1. Each correct answer slides to the next card. A wrong answer or running out of
 * time ends the round through animateWrongAnswer, and the next tap opens the failure screen. The
 * shared flags roundEnded, inputLocked, tapToContinueReady and timeUp coordinate the timer thread,
 * the animation listeners and onClick.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class LevelFourFragment2 extends BaseLevelFragment implements View.OnClickListener {

    private TextView questionTextView, roundCounterView, tapToContinueTextView;
    private ImageView leftImageView, rightImageView;
    /**
     * tapToContinueReady is set only once the wrong-answer animation has finished, so that a tap
     * can open the failure screen. inputLocked blocks taps while a card transition runs. timeUp
     * chooses the time-out message over the wrong-answer message.
     */
    private boolean tapToContinueReady, inputLocked, timeUp;
    /**
     * Keyed by card position 1..totalCards within the current round, not by round number;
     * resetRound clears and refills it.
     */
    private SparseArray<Card> cardsByRound;
    private Timer timer;
    private View cardsLayout;
    /**
     * currentCardIndex is 0 before the first card and is pre-incremented by showNextCard, so
     * during play it equals the key of the card on screen.
     */
    private int currentCardIndex, totalCards;
    /**
     * Each list holds six sets, one list per round. The first three sets contain only matching
     * cards (same image twice) and the last three contain only non-matching cards.
     */
    private List<CardSet> cardSetsOne, cardSetsTwo, cardSetsThree;
    /**
     * Round limits are counted in timer ticks, not milliseconds; the integer division truncates
     * any remainder of a tick.
     */
    private final int levelOneDuration = 21000 / tickInterval;
    private final int levelTwoDuration = 18000 / tickInterval;
    private final int levelThreeDuration = 23000 / tickInterval;
    private final int levelFourDuration = 25000 / tickInterval;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // This level treats a pause as a failure rather than suspending the timer.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {

        // Rounds scores are elapsed ticks, so lower is better. Example with a hypothetical
        // tickInterval of 100: the maximum is 210+180+230+250 = 870, so under 609 ticks earns 5
        // stars, under 652.5 earns 4, under 739.5 earns 3, under 826.5 earns 2, and anything else
        // earns 1; a total of 700 gives 3.
        double totalMaxTime = levelOneDuration + levelTwoDuration + levelThreeDuration + levelFourDuration;
        int totalTimePassed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (totalTimePassed < 0.70 * totalMaxTime)
            starCount = 5;
        else if (totalTimePassed < 0.75 * totalMaxTime)
            starCount = 4;
        else if (totalTimePassed < 0.85 * totalMaxTime)
            starCount = 3;
        else if (totalTimePassed < 0.95 * totalMaxTime)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        // Returns null at the top rating, so no speed hint is shown.
        if(starCount < 5)
            return getBeFasterMessage();
        return null;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // resetRound increments currentRound, so decrementing first replays the same round;
            // resetting to 0 restarts from round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        roundCounterView = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(roundCounterView);
        cardsLayout = rootView.findViewById(R.id.linearLayout1);
        cardsByRound = new SparseArray<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        questionTextView = rootView.findViewById(R.id.text_textView);
        if (questionTextView != null) questionTextView.setTypeface(AppPreferences.font);
        leftImageView = rootView.findViewById(R.id.imageView1);
        rightImageView = rootView.findViewById(R.id.imageView2);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);


        // Both answer views share this click handler with rootView; onClick tells them apart by
        // view id.
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        // A round takes five of the six shuffled sets, so it always has either two or three
        // matching cards: three matching and three non-matching sets minus the one left out.
        cardSetsOne = new ArrayList<>();
        CardSet cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r1_i1_1, R.drawable.level209_r1_i1_1));
        cardSet.addCard(new Card(R.drawable.level209_r1_i1_2, R.drawable.level209_r1_i1_2));
        cardSet.addCard(new Card(R.drawable.level209_r1_i1_3, R.drawable.level209_r1_i1_3));
        cardSet.addCard(new Card(R.drawable.level209_r1_i1_4, R.drawable.level209_r1_i1_4));
        cardSetsOne.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r1_i2_1, R.drawable.level209_r1_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r1_i2_2, R.drawable.level209_r1_i2_2));
        cardSet.addCard(new Card(R.drawable.level209_r1_i2_3, R.drawable.level209_r1_i2_3));
        cardSet.addCard(new Card(R.drawable.level209_r1_i2_4, R.drawable.level209_r1_i2_4));
        cardSetsOne.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r1_i3_1, R.drawable.level209_r1_i3_1));
        cardSet.addCard(new Card(R.drawable.level209_r1_i3_2, R.drawable.level209_r1_i3_2));
        cardSet.addCard(new Card(R.drawable.level209_r1_i3_3, R.drawable.level209_r1_i3_3));
        cardSetsOne.add(cardSet);

        cardSet = new CardSet();
        // Different resource ids on the two sides make Card.isMatch false, which marks every card
        // in this set as a non-matching pair.
        cardSet.addCard(new Card(R.drawable.level209_r1_i1_1, R.drawable.level209_r1_i1_2));
        cardSet.addCard(new Card(R.drawable.level209_r1_i1_1, R.drawable.level209_r1_i1_3));
        cardSet.addCard(new Card(R.drawable.level209_r1_i1_1, R.drawable.level209_r1_i1_4));
        cardSetsOne.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r1_i3_1, R.drawable.level209_r1_i3_2));
        cardSet.addCard(new Card(R.drawable.level209_r1_i3_2, R.drawable.level209_r1_i3_3));
        cardSet.addCard(new Card(R.drawable.level209_r1_i3_3, R.drawable.level209_r1_i3_4));
        cardSetsOne.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r1_i2_2, R.drawable.level209_r1_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r1_i2_3, R.drawable.level209_r1_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r1_i2_4, R.drawable.level209_r1_i2_1));
        cardSetsOne.add(cardSet);

        cardSetsTwo = new ArrayList<>();
        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r2_i1_1, R.drawable.level209_r2_i1_1));
        cardSet.addCard(new Card(R.drawable.level209_r2_i1_2, R.drawable.level209_r2_i1_2));
        cardSet.addCard(new Card(R.drawable.level209_r2_i1_3, R.drawable.level209_r2_i1_3));
        cardSet.addCard(new Card(R.drawable.level209_r2_i1_4, R.drawable.level209_r2_i1_4));
        cardSetsTwo.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r2_i2_1, R.drawable.level209_r2_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r2_i2_2, R.drawable.level209_r2_i2_2));
        cardSet.addCard(new Card(R.drawable.level209_r2_i2_3, R.drawable.level209_r2_i2_3));
        cardSet.addCard(new Card(R.drawable.level209_r2_i2_4, R.drawable.level209_r2_i2_4));
        cardSetsTwo.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r2_i3_1, R.drawable.level209_r2_i3_1));
        cardSet.addCard(new Card(R.drawable.level209_r2_i3_2, R.drawable.level209_r2_i3_2));
        cardSet.addCard(new Card(R.drawable.level209_r2_i3_3, R.drawable.level209_r2_i3_3));
        cardSetsTwo.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r2_i1_1, R.drawable.level209_r2_i1_2));
        cardSet.addCard(new Card(R.drawable.level209_r2_i1_1, R.drawable.level209_r2_i1_3));
        cardSet.addCard(new Card(R.drawable.level209_r2_i1_1, R.drawable.level209_r2_i1_4));
        cardSetsTwo.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r2_i3_1, R.drawable.level209_r2_i3_2));
        cardSet.addCard(new Card(R.drawable.level209_r2_i3_2, R.drawable.level209_r2_i3_3));
        cardSet.addCard(new Card(R.drawable.level209_r2_i3_3, R.drawable.level209_r2_i3_4));
        cardSetsTwo.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r2_i2_2, R.drawable.level209_r2_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r2_i2_3, R.drawable.level209_r2_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r2_i2_4, R.drawable.level209_r2_i2_1));
        cardSetsTwo.add(cardSet);


        cardSetsThree = new ArrayList<>();
        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r3_i1_1, R.drawable.level209_r3_i1_1));
        cardSet.addCard(new Card(R.drawable.level209_r3_i1_2, R.drawable.level209_r3_i1_2));
        cardSet.addCard(new Card(R.drawable.level209_r3_i1_3, R.drawable.level209_r3_i1_3));
        cardSet.addCard(new Card(R.drawable.level209_r3_i1_4, R.drawable.level209_r3_i1_4));
        cardSetsThree.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r3_i2_1, R.drawable.level209_r3_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r3_i2_2, R.drawable.level209_r3_i2_2));
        cardSet.addCard(new Card(R.drawable.level209_r3_i2_3, R.drawable.level209_r3_i2_3));
        cardSet.addCard(new Card(R.drawable.level209_r3_i2_4, R.drawable.level209_r3_i2_4));
        cardSetsThree.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r3_i3_1, R.drawable.level209_r3_i3_1));
        cardSet.addCard(new Card(R.drawable.level209_r3_i3_2, R.drawable.level209_r3_i3_2));
        cardSet.addCard(new Card(R.drawable.level209_r3_i3_3, R.drawable.level209_r3_i3_3));
        cardSetsThree.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r3_i1_1, R.drawable.level209_r3_i1_2));
        cardSet.addCard(new Card(R.drawable.level209_r3_i1_1, R.drawable.level209_r3_i1_3));
        cardSet.addCard(new Card(R.drawable.level209_r3_i1_1, R.drawable.level209_r3_i1_4));
        cardSetsThree.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r3_i3_1, R.drawable.level209_r3_i3_2));
        cardSet.addCard(new Card(R.drawable.level209_r3_i3_2, R.drawable.level209_r3_i3_3));
        cardSet.addCard(new Card(R.drawable.level209_r3_i3_3, R.drawable.level209_r3_i3_4));
        cardSetsThree.add(cardSet);

        cardSet = new CardSet();
        cardSet.addCard(new Card(R.drawable.level209_r3_i2_2, R.drawable.level209_r3_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r3_i2_3, R.drawable.level209_r3_i2_1));
        cardSet.addCard(new Card(R.drawable.level209_r3_i2_4, R.drawable.level209_r3_i2_1));
        cardSetsThree.add(cardSet);

        onSetupComplete();
    }

    private void onSetupComplete() {

    }

    @Override
    public void startRound() {
        // resetRound must run before showMessage, because it sets the header, rule and round texts
        // that the message uses.
        resetRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // startTimer(0) restarts the tick count for the new round; showNextCard then moves
            // currentCardIndex from 0 to 1.
            startTimer(0);
            showNextCard();
            tapToContinueReady = false;
            cardsLayout.startAnimation(createSlideInFromRight());
            questionTextView.startAnimation(createSlideInFromRight());
            leftImageView.startAnimation(createSlideInFromRight());
            rightImageView.startAnimation(createSlideInFromRight());
            // Clears any lock left from the end of the previous round so the first card accepts a
            // tap.
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level40Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Records 65% of the round limit, which is under the 70% five-star threshold. Example
            // with a hypothetical tickInterval of 100: round 1 stores (int) (210 * 0.65) = 136.
            // Any round number other than 1 to 3 is stored as round 4.
            SparseArray<Integer> roundScores = this.roundScores;
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (levelOneDuration * 0.65));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (levelTwoDuration * 0.65));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (levelThreeDuration * 0.65));
                else
                    roundScores.put(4, (int) (levelFourDuration * 0.65));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    private void showNextCard() {
        // Throws if called past totalCards, because get returns null for an unfilled key; onClick
        // only advances while currentCardIndex is below totalCards.
        Card matching = cardsByRound.get(++currentCardIndex);
        leftImageView.setImageResource(matching.firstResId);
        rightImageView.setImageResource(matching.secondResId);
        // The Java literal " \\ " renders as a single backslash, giving text such as "3 \ 5".
        roundCounterView.setText(currentCardIndex + " \\ " + totalCards);
    }

    private void resetRound() {
        currentRound++;
        currentCardIndex = 0;
        cardsByRound.clear();
        tapToContinueTextView.setText("");
        // The loops below fill keys 1..5 and read set indexes 0..4, so totalCards must stay at
        // most 5 while each list has six sets.
        totalCards = 5;
        if (currentRound == 1) {
            // Shuffling the set list decides which five sets are used and in what order;
            // pickCardFromSetOne then chooses a random card within each set.
            Collections.shuffle(cardSetsOne);
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelOneDuration;
            for (int i = 1; i < 6; i++)
                cardsByRound.put(i, pickCardFromSetOne(i - 1));
        } else if (currentRound == 2) {
            Collections.shuffle(cardSetsTwo);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelTwoDuration;
            for (int i = 1; i < 6; i++)
                cardsByRound.put(i, pickCardFromSetTwo(i - 1));
        } else if (currentRound == 3) {
            Collections.shuffle(cardSetsThree);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelThreeDuration;
            for (int i = 1; i < 6; i++)
                cardsByRound.put(i, pickCardFromSetThree(i - 1));
        } else {
            // The final round mixes all three lists. Position i always uses set index i-1 of
            // whichever list is drawn, so no set is used twice within the round.
            Collections.shuffle(cardSetsOne);
            Collections.shuffle(cardSetsTwo);
            Collections.shuffle(cardSetsThree);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelFourDuration;
            for (int i = 1; i < 6; i++) {
                // nextInt(3) returns 0, 1 or 2, which choose the third, first and second list
                // respectively.
                int random = this.random.nextInt(3);
                if (random == 0)
                    cardsByRound.put(i, pickCardFromSetThree(i - 1));
                else if (random == 1)
                    cardsByRound.put(i, pickCardFromSetOne(i - 1));
                else if (random == 2)
                    cardsByRound.put(i, pickCardFromSetTwo(i - 1));
                else
                    cardsByRound.put(i, pickCardFromSetThree(i - 1));
            }
        }
        // These per-round resets run after the branches, so every round starts unlocked with the
        // wrong marker hidden and no tap-to-continue pending.
        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();
        inputLocked = false;
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueReady = false;
    }

    private Card pickCardFromSetOne(int index) {
        // Shuffling a set and taking its first card picks a random card from it; the set order
        // stays shuffled until the next pick.
        cardSetsOne.get(index).shuffleCards();
        return cardSetsOne.get(index).getFirstCard();
    }

    private Card pickCardFromSetTwo(int index) {
        cardSetsTwo.get(index).shuffleCards();
        return cardSetsTwo.get(index).getFirstCard();
    }

    private Card pickCardFromSetThree(int index) {
        cardSetsThree.get(index).shuffleCards();
        return cardSetsThree.get(index).getFirstCard();
    }

    private Animation createSlideInFromRight() {
        // Slides the view from one parent width to the right into place; fillAfter keeps it at the
        // end position.
        Animation slideInRightAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideInRightAnimation.setDuration(250);
        slideInRightAnimation.setInterpolator(new DecelerateInterpolator());
        slideInRightAnimation.setFillAfter(true);
        return slideInRightAnimation;
    }

    private Animation createSlideOutToLeft() {
        // Slides the view one parent width to the left; fillAfter keeps it off screen until the
        // next slide-in replaces the animation.
        Animation slideOutLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOutLeft.setRepeatCount(0);
        slideOutLeft.setDuration(200);
        slideOutLeft.setFillAfter(true);
        slideOutLeft.setInterpolator(new AccelerateInterpolator());
        return slideOutLeft;
    }

    private void showFailureScreen() {
        try {
            if (!isAdded())
                return;

            // timeUp is true only when the timer expired, so a wrong answer shows the
            // level17_failed message instead.
            if (timeUp)
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            else
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            // Cleared so a later failure caused by a wrong answer does not show the time-up
            // message.
            timeUp = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level4Fragment setFailedScreen");
        }
    }

    private void playWrongAnimation() {
        // Although named for a wrong answer, it is used only after a correct answer that is not
        // the last card. It slides the current card out, swaps in the next card and slides it back
        // in.
        cardsLayout.startAnimation(createSlideOutToLeft());
        leftImageView.startAnimation(createSlideOutToLeft());
        rightImageView.startAnimation(createSlideOutToLeft());
        Animation slideOutRight = createSlideOutToLeft();
        slideOutRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextCard();
                cardsLayout.startAnimation(createSlideInFromRight());
                leftImageView.startAnimation(createSlideInFromRight());
                rightImageView.startAnimation(createSlideInFromRight());
                Animation slideInRight = createSlideInFromRight();
                slideInRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // inputLocked, set by onClick, is cleared only when the question text has
                        // fully returned, so taps during the whole transition are ignored.
                        inputLocked = false;
                    }
                });

                questionTextView.startAnimation(slideInRight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Only the question text's slide-out has the listener, so the next card is shown once that
        // animation ends, after the other views have started sliding out alongside it.
        questionTextView.startAnimation(slideOutRight);
    }

    private void startTimer(int startTicks) {
        inputLocked = false;
        roundEnded = false;
        // startTicks is a starting tick count, not a wait. Because the first run has no initial
        // delay, elapsedTicks reaches startTicks + 1 at once.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancels any Timer left from a previous round so that two tasks never advance
        // elapsedTicks at once.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The timer task runs on the Timer's own thread; this check stops it once a
                    // round ends by answer, release or level stop.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // elapsedTicks reaching maxTime means the round limit has passed and counts as
                    // a failure.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            // Resets the bar to show an empty state after time runs out.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because a final correct
                                    // answer may have ended the round after the tick was posted.
                                    if (!roundEnded) {
                                        animateWrongAnswer();
                                        timeUp = true;
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    private void animateWrongAnswer() {
        try {
            if (!isAdded())
                return;
            // Setting roundEnded stops the timer task and switches onClick to tap-to-continue
            // mode.
            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;

                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueTextView);
                        // tapToContinueReady turns true only while the host activity exists,
                        // because showFailureScreen needs the callback and string resources.
                        if (getActivity() == null) {
                            tapToContinueReady = false;
                        } else {
                            tapToContinueReady = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        // Setting roundEnded also makes a timer task that is already running stop on its next
        // tick, even if cancel has no effect.
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded())
                return;

            // After a failure, any tap (answer view or root view) opens the failure screen, but
            // only once the wrong-answer animation has set tapToContinueReady.
            if (roundEnded) {
                if (tapToContinueReady)
                    showFailureScreen();
            } else {
                if (inputLocked)
                    return;
                boolean wrong = false;
                inputLocked = true;
                // A tap on the true view is wrong for a non-matching card; a tap on the false view
                // is wrong for a matching card.
                if (v.getId() == R.id.true_card_view) {
                    wrong = !cardsByRound.get(currentCardIndex).isMatch;
                } else {
                    if (v.getId() == R.id.false_card_view) {
                        wrong = cardsByRound.get(currentCardIndex).isMatch;
                    } else {
                        // Taps on rootView outside the answer views release the lock and are
                        // ignored while a round is running.
                        inputLocked = false;
                        return;
                    }
                }

                if (wrong) {
                    // The timer is cancelled before the failure animation so that a time-out
                    // cannot fire a second failure.
                    timer.cancel();
                    animateWrongAnswer();
                } else {
                    // Only a correct answer on the last card finishes the round; its score is the
                    // number of ticks elapsed so far.
                    if (currentCardIndex == totalCards) {
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            // Moves to the next round through the round message; the timer
                            // restarts only when nextRound runs.
                            startRound();
                        }
                    } else {
                        playWrongAnimation();
                    }
                }
            }

        } catch (Throwable e) {
            Logger.logException(e, "onClick Level4Fragment");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between view creations, so scores, card sets and listeners are set up
        // only once, and later calls reuse them.
        if (rootView == null) {
            initScores();
            levelNumber = 220;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level102, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        // Runs on every view creation, including reuses of the cached rootView.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Applies the fragment arguments each time the view is created.
        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

    private class Card {

        private boolean isMatch;
        private int firstResId, secondResId;

        public Card(int firstResId, int secondResId) {
            this.firstResId = firstResId;
            this.secondResId = secondResId;
            // A card matches exactly when both sides use the same drawable resource.
            isMatch = firstResId == secondResId;
        }
    }

    private class CardSet {

        private final List<Card> cards;

        public CardSet() {
            cards = new ArrayList<>();
        }

        public void addCard(Card card) {
            cards.add(card);
        }

        /**
         * Throws if the set is empty; every set built in initViews has at least three cards.
         */
        public Card getFirstCard() {
            return cards.get(0);
        }

        public void shuffleCards() {
            Collections.shuffle(cards);
        }
    }
}
