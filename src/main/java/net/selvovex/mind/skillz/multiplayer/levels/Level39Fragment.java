/*
 * Runs multiplayer level 39, a two-round tapping game on 15 shuffled number cards. In round one
 * the player taps the cards from 1 up to 15, and in round two from 15 down to 1. onClick checks
 * each tap against nextExpected and hides each correct card. A wrong tap leads through
 * showWrongAnswer to a failed result, and finishing round two sends the elapsed ticks and shows a
 * win. startRound resets state through prepareRound and hands the round intro to the callback, and
 * nextRound lays out the shuffled cards.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level39Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * The number the next correct tap must show: it rises from 1 in round one and falls from 15 in
     * round two.
     */
    private int nextExpected = 1;

    /**
     * Holds the 15 card views in layout order; index i is paired with cardOrder.get(i) in
     * nextRound.
     */
    private ArrayList<TextView> cardViews;
    /**
     * Drawable for each number, so index k shows the number k+1.
     */
    private List<Integer> cardBackgrounds;
    /**
     * The values 0 to 14, reshuffled each round; the entry at position i picks both the number and
     * the drawable of card i.
     */
    private List<Integer> cardOrder;
    private TextView wrongMessageView;

    /**
     * Gates card taps between a round's start and its end, a wrong tap, or the final correct tap.
     */
    private boolean inputEnabled;
    /**
     * Set after the wrong message has zoomed in, so the next tap on any card is taken as a tap to
     * continue rather than a guess.
     */
    private boolean waitingForContinue;

    /**
     * Ends the round and reports the failed result after a wrong answer.
     */
    private void onContinueTapped() {
        roundEnded = true;
        waitingForContinue = false;
        showWaitingFailed();
    }

    private void hideCard(final TextView card) {
        // Shrinks the card to nothing around its own centre in 120 ms.
        Animation disappear = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        disappear.setFillBefore(false);
        disappear.setDuration(120);
        disappear.setInterpolator(new LinearInterpolator());
        disappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE means it gets no further clicks.
                card.setVisibility(View.INVISIBLE);
            }
        });
        // The number is cleared at once so a repeated tap during the animation is not read again,
        // and highlightCard skips this card.
        card.setText("");
        card.startAnimation(disappear);
    }

    /**
     * Disables input, zooms in the wrong message, and tints the card the player should have
     * tapped. When the zoom-in ends, it opens the continue window, zooms the message out and sends
     * the finished message.
     */
    private void showWrongAnswer() {
        try {
            // Skips everything once the fragment is detached, since getString and the views would
            // not be usable.
            if (!isAdded())
                return;
            inputEnabled = false;
            roundEnded = true;
            wrongMessageView.bringToFront();
            wrongMessageView.setText(getString(R.string.wrong_upper_two_exclam));

            Animation wrongMessageAnim = BaseLevelFragment.createZoomInAnimation();
            wrongMessageAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // Set before the activity check so a tap during the zoom-out already
                        // counts as a continue tap.
                        waitingForContinue = true;

                        if (getActivity() == null) {
                            waitingForContinue = false;
                            return;
                        }
                        Animation zoomOut = BaseLevelFragment.createZoomOutAnimation();
                        zoomOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    // Clears the message only if no continue tap has arrived,
                                    // because onContinueTapped resets waitingForContinue.
                                    if(waitingForContinue && getActivity() != null)
                                        wrongMessageView.setText("");
                                    sendFinishedMessage();
                                } catch (Throwable ignored) {
                                    Logger.logException(ignored, "Exception in viewTapToContinue");
                                }
                            }
                        });
                        wrongMessageView.startAnimation(zoomOut);
                    } catch (Throwable ignored ) {
                        Logger.logException(ignored, "Exception viewTapToContinue Level2Fragment");
                    }
                }
            });
            wrongMessageView.startAnimation(wrongMessageAnim);
            // The accent tint shows the player which card was expected.
            highlightCard(AppUtils.ColorUtils.colorAccent);
        } catch (Throwable t) {
        }
    }

    private void initViews() {
        // Turns the 150-second limit into ticks; for example, a tickInterval of 100 ms gives 1500
        // ticks.
        maxTime = (150 * 1000) / tickInterval;
        cardBackgrounds = new ArrayList<>(15);
        cardBackgrounds.add(R.drawable.level39_1);
        cardBackgrounds.add(R.drawable.level39_2);
        cardBackgrounds.add(R.drawable.level39_3);
        cardBackgrounds.add(R.drawable.level39_4);
        cardBackgrounds.add(R.drawable.level39_5);
        cardBackgrounds.add(R.drawable.level39_6);
        cardBackgrounds.add(R.drawable.level39_7);
        cardBackgrounds.add(R.drawable.level39_8);
        cardBackgrounds.add(R.drawable.level39_9);
        cardBackgrounds.add(R.drawable.level39_10);
        cardBackgrounds.add(R.drawable.level39_11);
        cardBackgrounds.add(R.drawable.level39_12);
        cardBackgrounds.add(R.drawable.level39_13);
        cardBackgrounds.add(R.drawable.level39_14);
        cardBackgrounds.add(R.drawable.level39_15);

        cardOrder = new ArrayList<>();
        // Starts in order and is shuffled by prepareRound before cards are laid out.
        for(int i=0;i<15;i++)
            cardOrder.add(i);

        wrongMessageView = (TextView)rootView.findViewById(R.id.text_view_wrong);
        wrongMessageView.setTypeface(AppPreferences.font);
        // Holds one score per round, since totalRounds is 2.
        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(15);
        Random random = new Random();
        cardViews.add((TextView)rootView.findViewById(R.id.card1));
        cardViews.add((TextView)rootView.findViewById(R.id.card2));
        cardViews.add((TextView)rootView.findViewById(R.id.card3));
        cardViews.add((TextView)rootView.findViewById(R.id.card4));
        cardViews.add((TextView)rootView.findViewById(R.id.card5));
        cardViews.add((TextView)rootView.findViewById(R.id.card6));
        cardViews.add((TextView)rootView.findViewById(R.id.card7));
        cardViews.add((TextView)rootView.findViewById(R.id.card8));
        cardViews.add((TextView)rootView.findViewById(R.id.card9));
        cardViews.add((TextView)rootView.findViewById(R.id.card10));
        cardViews.add((TextView)rootView.findViewById(R.id.card11));
        cardViews.add((TextView)rootView.findViewById(R.id.card12));
        cardViews.add((TextView)rootView.findViewById(R.id.card13));
        cardViews.add((TextView)rootView.findViewById(R.id.card14));
        cardViews.add((TextView)rootView.findViewById(R.id.card15));

        // All cards share one listener, and onClick tells them apart by their text.
        for(TextView cardView : cardViews)
            cardView.setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Must run before nextRound each round, because the shuffle it does decides the layout
     * nextRound draws.
     */
    private void prepareRound() {
        inputEnabled = true;
        currentRound++;
        progressBar.setProgress(0);
        wrongMessageView.setText("");
        Collections.shuffle(cardOrder);
        // First round counts up from 1, the second one counts down from 15
        if(currentRound == 1) {
            nextExpected = 1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level39_rules_r1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level39_rules_r2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            nextExpected = 15;
        }
        // Tints grey the card currently showing nextExpected, such as one left accent-coloured by
        // showWrongAnswer.
        highlightCard(AppUtils.ColorUtils.greyDark);
    }

    private void highlightCard(int color) {
        for (TextView cardView : cardViews) {
            // Skips hidden cards, whose text hideCard has emptied.
            if (cardView.getText().toString().isEmpty()) continue;
            int n = Integer.parseInt(cardView.getText().toString());
            if (n != nextExpected) continue;
            cardView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Numbers are unique, so only the first match needs tinting.
            return;
        }
    }

    private void showAllCards() {
        for(TextView cardView : cardViews)
            cardView.setVisibility(View.VISIBLE);
    }

    @Override
    public void restartRound(boolean isWrongAnswer) {
        try {
            super.restartRound(isWrongAnswer);
            if (isWrongAnswer) {
                // Stepping back one makes prepareRound's increment replay the same round. Otherwise
                // the level restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Reopens the round so onClick accepts taps again.
            roundEnded = false;
            if (waitingForContinue) {
                waitingForContinue = false;
            }
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        // The texts set by prepareRound are shown on the round intro screen, with delay passed
        // along.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void passRoundWithMaximum() {}

    @Override
    public void nextRound() {
        showAllCards();
        for(int i=0;i<15;i++) {
            TextView cardView = cardViews.get(i);
            cardView.setVisibility(View.VISIBLE);
            // The number is stored as text for onClick to parse, while the drawable shows it. For
            // example, if cardOrder.get(3) is 6, card4 gets text "7" and drawable level39_7.
            cardView.setText(""+(cardOrder.get(i)+1));
            cardView.setBackgroundResource(cardBackgrounds.get(cardOrder.get(i)));
            // Resets any accent or grey tint left by highlightCard.
            cardView.getBackground().setColorFilter(AppUtils.ColorUtils.greyDark, PorterDuff.Mode.SRC_IN);
            // A transparent, 1-pixel text keeps the stored number out of sight; only the
            // background shows the number.
            cardView.setTextColor(AppUtils.ColorUtils.transparent);
            cardView.setTextSize(1f);
        }
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void onRelease() {
        // Drops the callback and views so nothing touches them after release, and roundEnded
        // blocks late taps.
        releaseViews();
        callback = null;
        roundEnded = true;
        cardViews = null;
        wrongMessageView = null;
        try {
            Timer currentTimer = timer;
            // Stops the tick timer so no further ticks run on the released fragment.
            if(currentTimer != null)
                currentTimer.cancel();
        } catch (Throwable ignored) {
            Logger.logException(ignored, "Exception while canceling the timer in release in Level2Fragment");
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Checked before inputEnabled, which showWrongAnswer has turned off, so the continue
            // tap still gets through.
            if (waitingForContinue) {
                onContinueTapped();
                return;
            }
            if(!inputEnabled) return;
            if(roundEnded) return;
            if(!(v instanceof TextView)) return;
            final TextView clickedCardView = (TextView) v;
            try {
                // A card already being hidden has empty text, so the parse throws and the inner
                // catch ignores the tap.
                int clickedN = Integer.parseInt(clickedCardView.getText().toString());

                if(clickedN == nextExpected) {
                    if(currentRound == 1) {
                        // The 15 card is not hidden; startRound moves straight to round two and
                        // nextRound later redraws every card.
                        if (nextExpected == 15) {
                            inputEnabled = false;
                            startRound();
                        } else {
                            nextExpected++;
                            hideCard(clickedCardView);
                        }
                    } else {
                        if (nextExpected == 1) {
                            inputEnabled = false;
                            roundEnded = true;
                            // The round-two finish time in ticks is sent as the player's result.
                            saveMeCount = elapsedTicks;
                            sendSaveMeCount();
                            showWaitingWon();
                        } else {
                            nextExpected--;
                            hideCard(clickedCardView);
                        }
                    }
                } else {
                    // Turns the wrong card's number red before the wrong message shows.
                    clickedCardView.setTextColor(AppUtils.ColorUtils.redBg);
                    showWrongAnswer();
                }
            } catch (Exception ignored) {}
        } catch (Throwable ignored) {
            Logger.logException(ignored, "Exception in onClick in Level2Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its setup are built once and reused if the fragment's view is created
        // again; only the progress bar and arguments are refreshed each time.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.multiplayer_fragment_level39, container, false);
            initScores();
            levelNumber = 39;
            // Two rounds are needed: counting up, then counting down.
            totalRounds = 2;
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return this.rootView;
    }
}
