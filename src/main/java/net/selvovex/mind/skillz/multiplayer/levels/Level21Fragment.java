/*
 * Runs a three-round multiplayer level in which 24 number cards must be tapped in a fixed
 * arithmetic order: odd numbers 1 to 47 upward, then 1 to 70 in steps of three, then 93 down to 1
 * in steps of four. setupRound deals each round's numbers and texts, startRound hands those texts
 * to the callback's rule screen, and nextRound reveals the cards. onClick compares each tap with
 * expectedNumber, shrinks correct cards through hideCard and deals the next round after its last
 * term. A wrong tap goes through animateWrong, which finishes and sends the round, and the tap
 * after that reaches showWaitingFailed. Clearing the third round records elapsedTicks as this
 * player's result and shows the win wait screen.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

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
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level21Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * True while taps count toward the sequence; setupRound sets it, and a wrong tap or the last
     * term of a round clears it.
     */
    private boolean roundActive;
    private Random random;
    /**
     * The 24 card views in layout order; every round rewrites their text, colour and visibility.
     */
    private ArrayList<TextView> cardViews;
    /**
     * Next value the player must tap; setupRound sets its start (1, 1 or 93) and onClick steps it
     * by +2, +3 or -4.
     */
    private int expectedNumber = 1;
    /**
     * Numbers already dealt in the current round, so each pick helper only returns a value no
     * other card shows; cleared at the start of every round.
     */
    private HashSet<Integer> usedNumbers;
    private TextView wrongText;
    /**
     * Set once the wrong-answer fade-out has finished; the next tap on any card then calls
     * continueToNextRound instead of being checked.
     */
    private boolean awaitingContinue;

    /**
     * Because setupRound increments currentRound, stepping it back by one replays the same round,
     * while resetting it to zero starts again from round one. Errors are logged, not thrown.
     */
    @Override
    public void restartRound(boolean goBack) {
        try
        {
            super.restartRound(goBack);
            if (goBack)
            {
                currentRound--;
            }
            else
            {
                currentRound = 0;
            }
            roundEnded = false;
            if (awaitingContinue) {
                awaitingContinue = false;
            }
            startRound();
        }
        catch (Throwable e)
        {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Deals the next round before the rule screen is shown, so the screen receives the header,
     * rule and round texts setupRound has just set; the cards are left invisible.
     */
    @Override
    public void startRound() {
        super.startRound();
        setupRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    /**
     * Reveals the cards that setupRound dealt invisibly and re-opens taps by clearing roundEnded
     * and awaitingContinue.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        awaitingContinue = false;
        for (TextView cardView : cardViews) {
            cardView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Drops view, callback and collection references and marks the round ended so that late taps
     * return early; a failure while cancelling the timer is logged and the field is cleared
     * anyway.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        usedNumbers = null;
        wrongText = null;
        if (cardViews != null)
            cardViews.clear();
        cardViews = null;
        if (usedNumbers != null)
            usedNumbers.clear();
        usedNumbers = null;
        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    private void restartRound() {
        showWaitingFailed();
    }

    /**
     * Inflates and wires the layout only on the first call and reuses rootView afterwards; the
     * progress bar reset and argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level21, container, false);
            initScores();
            initViews();
            // Three minutes expressed in ticks with integer division; for example, a 100 ms
            // tickInterval gives 180000 / 100 = 1800.
            maxTime = 3 * 60 * 1000 / tickInterval;
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        levelNumber = 21;
        totalRounds = 3;
    }

    @Override
    public void onClick(View view) {
        try
        {
            // After a wrong answer, any card tap only moves on to the failure flow.
            if (awaitingContinue) {
                continueToNextRound();
                return;
            }

            if (!roundActive || roundEnded) return;

            if (view instanceof TextView) {
                TextView tv = (TextView) view;

                try {
                    String s = tv.getText().toString();
                    // Parsing throws NumberFormatException for a card that hideCard has already
                    // blanked, and the catch below turns such a tap into a no-op.
                    int number = Integer.parseInt(s);
                    // A card still shrinking holds a number already taken in this round.
                    if (currentRound == 1 || currentRound == 2 ? number < expectedNumber : number > expectedNumber) {
                        return;
                    }

                    // Exact match: the card is hidden and the target moves to the next term of
                    // this round's sequence.
                    if (number == expectedNumber) {
                        hideCard(tv);
                        ((CardView) tv.getParent()).invalidate();

                        if (currentRound == 1)
                        {
                            // 47 is the largest odd value dealt, so tapping it means all 24 cards
                            // are done; startRound then deals round two straight away.
                            if(expectedNumber == 47)
                            {
                                roundActive = false;
                                startRound();
                            }
                            else
                            {
                                expectedNumber = expectedNumber+2;
                            }
                        }
                        else if (currentRound == 2)
                        {
                            // 70 is 1 + 23 * 3, the 24th and last term of the step-three sequence.
                            if(expectedNumber == 70)
                            {
                                roundActive = false;
                                startRound();
                            }
                            else
                            {
                                expectedNumber = expectedNumber+3;
                            }
                        }
                        else
                        {
                            // Round three counts down from 93 (1 + 23 * 4) and ends on 1; the
                            // elapsed tick count becomes this player's result and is sent before
                            // the win wait screen.
                            if(expectedNumber == 1)
                            {
                                roundActive = false;
                                roundEnded = true;
                                saveMeCount = elapsedTicks;
                                sendSaveMeCount();
                                showWaitingWon();
                            }
                            else
                            {
                                expectedNumber = expectedNumber-4;
                            }
                        }
                    } else {
                        // A wrong number turns red and ends the round through animateWrong.
                        tv.setTextColor(AppUtils.ColorUtils.redBg);
                        animateWrong();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in onClick in Level21Fragment");
        }
    }

    /**
     * Shrinks the card to zero about its center in 120 ms, then empties its text unless the next
     * round has dealt it a new number meanwhile. The empty text
     * means it can no longer match and is skipped by the scan in animateWrong. The scale is not
     * kept after the animation, so the card comes back as a blank tile.
     */
    private void hideCard(final TextView card) {
        final int hiddenRound = currentRound;
        Animation animation = new ScaleAnimation(
                1, 0,
                1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animation.setFillBefore(false);
        animation.setDuration(120);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hiddenRound == currentRound) {
                    card.setText("");
                }
                ((CardView) card.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        card.startAnimation(animation);
    }

    /**
     * Flags are set at once so that further taps are ignored; the message fades in, then out, and
     * only after the fade-out do finishRoundAndSend and the continue tap take effect. Returns
     * without effect when the fragment is not added.
     */
    private void animateWrong() {
        try
        {
            if (!isAdded()) return;
            waitingForResults = true;
            roundActive = false;
            roundEnded = true;

            // Brought to the front so the message draws over the cards.
            wrongText.bringToFront();
            wrongText.setText(getString(R.string.wrong_upper_two_exclam));
            Animation animation = AnimationFactory.createFadeInAnimation();

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation fadeOut = AnimationFactory.createFadeOutAnimation();
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Failures here are swallowed; if finishRoundAndSend throws,
                            // awaitingContinue stays false.
                            try {
                                finishRoundAndSend();
                                awaitingContinue = true;
                                wrongText.setText("");
                            } catch (Throwable ignored) {
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    wrongText.startAnimation(fadeOut);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            wrongText.startAnimation(animation);
            // Highlight the card the player should have tapped
            for (TextView cardView : cardViews) {
                String text = cardView.getText().toString();
                // Blank cards, which have already been hidden, are skipped so parseInt never sees
                // an empty string; because each round deals distinct numbers, at most one card can
                // match.
                if (!text.isEmpty()) {
                    int number = Integer.parseInt(text);
                    if (number == expectedNumber) {
                        cardView.setTextColor(AppUtils.ColorUtils.greenBg);
                        break;
                    }
                }
            }
        }
        catch (Throwable e) {
            Logger.logException(e, "animateWrong MultiPlayerLevelFragment");
        }
    }

    /**
     * Called on the tap after a wrong answer. It reaches showWaitingFailed through the private
     * restartRound().
     */
    private void continueToNextRound() {
        roundEnded = true;
        awaitingContinue = false;
        restartRound();
    }

    /**
     * Collects the 24 cards in a fixed order and makes this fragment their click listener; it must
     * run before setupRound, which reads cardViews, random and usedNumbers.
     */
    private void initViews() {
        wrongText = rootView.findViewById(R.id.text_view_wrong);
        wrongText.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        wrongText.setShadowLayer(1, 1, 1, Color.WHITE);
        wrongText.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(24);
        random = new Random();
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

        for (TextView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Advances currentRound and deals it: usedNumbers is cleared first so that numbers are unique
     * only within the round, and every card returns to the primary text colour, which undoes the
     * red and green marks from animateWrong, and stays hidden until nextRound.
     */
    private void setupRound() {
        roundActive = true;
        currentRound++;
        usedNumbers.clear();

        if (currentRound == 1) {
            expectedNumber = 1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level21_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            for (TextView card : cardViews) {
                card.setVisibility(View.INVISIBLE);
                int num = pickUniqueOddNumber();
                card.setText(num + "");
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level21_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            expectedNumber = 1;
            for (TextView card : cardViews) {
                card.setVisibility(View.INVISIBLE);
                int num = pickUniqueNumberStep3();
                card.setText(num + "");
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }
        }
        else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level21_rule_3);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            // 93 is the largest value pickUniqueNumberStep4 yields, because this round is tapped
            // downward.
            expectedNumber = 93;
            for (TextView card : cardViews) {
                card.setVisibility(View.INVISIBLE);
                int num = pickUniqueNumberStep4();
                card.setText(num + "");
                card.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            }

        }
        
        // Clears any wrong-answer text left from the previous attempt.
        wrongText.setText("");
    }

    /**
     * Maps 1..46 onto the odd numbers 1..47 by raising even draws by one, e.g. 46 becomes 47.
     * There are exactly 24 such odd numbers, so the 24 cards receive all of them. A repeat is
     * redrawn by recursion until an unused value comes up.
     */
    private int pickUniqueOddNumber() {
        int n = random.nextInt(46) + 1;
        if (n % 2 == 0) n++;
        if (usedNumbers.contains(n)) return pickUniqueOddNumber();
        usedNumbers.add(n);
        return n;
    }

    /**
     * Yields 1 + 3k for k from 0 to 23, i.e. 1, 4, ..., 70, so a full deal covers the whole
     * sequence; repeats are redrawn recursively.
     */
    private int pickUniqueNumberStep3() {
        int n = random.nextInt(24) * 3 + 1;
        if (usedNumbers.contains(n)) return pickUniqueNumberStep3();
        usedNumbers.add(n);
        return n;
    }

    /**
     * Yields 1 + 4k for k from 0 to 23, i.e. 1, 5, ..., 93, all 24 of which end up on the cards;
     * repeats are redrawn recursively.
     */
    private int pickUniqueNumberStep4() {
        int n = random.nextInt(24) * 4 + 1;
        if (usedNumbers.contains(n)) return pickUniqueNumberStep4();
        usedNumbers.add(n);
        return n;
    }
}
