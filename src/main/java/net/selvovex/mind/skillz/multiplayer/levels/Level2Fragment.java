/*
 * Runs a two-round multiplayer number-ordering level on a grid of 24 cards. prepareRound fills the
 * cards with a random permutation of 1 to 24. onClick checks each tap against expectedNumber,
 * which climbs from 1 in round one and falls from 24 in round two. A correct tap shrinks the card
 * away, and finishing round one starts round two through startRound. A wrong tap ends the round,
 * marks the tapped card red and the expected one green, and plays the wrong message; a later tap
 * while tapToContinuePending is set moves on to the failed waiting screen.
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
import java.util.Timer;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.Logger;

public class Level2Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * Cards in layout order; each holds its number as text, or an empty string once hideCard has
     * finished on it.
     */
    private ArrayList<TextView> cardViews;
    private boolean roundActive;
    /**
     * The only number that counts as a correct tap; onClick moves it one step per correct tap, up
     * in round one and down in round two.
     */
    private int expectedNumber = 1;

    private TextView wrongTextView;
    private Random randomGenerator;
    /**
     * Zero-based draws already handed out in the current fill; cleared by prepareRound so each
     * round gets a fresh permutation.
     */
    private HashSet<Integer> usedNumbers;
    private String wrongMessage;
    /**
     * Set by animateWrong and cleared by onTapToContinue, restartRound and nextRound; while set,
     * any card tap is treated as "continue" rather than an answer.
     */
    private boolean tapToContinuePending;

    private Timer roundTimer;

    private void clearWrongText() {
        wrongTextView.setText("");
    }

    /**
     * Marks the round ended before showing the failed waiting screen, so onClick's roundEnded
     * guard ignores any tap that arrives afterwards.
     */
    private void onTapToContinue() {
        roundEnded = true;
        tapToContinuePending = false;

        showWaitingFailed();
    }

    /**
     * Shrinks the card to nothing around its centre over 120 ms, then empties its text. Because
     * the text stays until the animation ends, onClick can still read the old number for a short
     * time.
     */
    private void hideCard(final TextView textView) {
        final Animation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillBefore(false);
        animation.setDuration(120);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setText("");
                // The cast assumes each card TextView sits directly inside a CardView; the parent
                // is redrawn so the emptied card refreshes.
                CardView cardView = (CardView) textView.getParent();
                cardView.invalidate();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(animation);
    }

    private void initViews(){
        wrongTextView = rootView.findViewById(R.id.text_view_wrong);
        wrongTextView.setTypeface(AppPreferences.font);

        // Two entries, one per round of this level.
        roundScores = new SparseArray<>(2);

        cardViews = new ArrayList<>(24);
        randomGenerator = new Random();
        usedNumbers = new HashSet<Integer>(24);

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


        // One listener serves all 24 cards; onClick tells them apart by their current text, not by
        // id.
        for (TextView textView : cardViews) {
            textView.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Resets per-round state and picks texts and the starting expectedNumber for the round that
     * currentRound++ selects: 1 for round one, 24 for any later round.
     */
    private void prepareRound() {
        roundActive = true;
        currentRound++;
        usedNumbers.clear();
        progressBar.setProgress(0);

        clearWrongText();

        if (currentRound == 1) {
            expectedNumber = 1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level2_rules_r1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            roundText = getRoundText();
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level2_rules_r2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            roundText = getRoundText();
            expectedNumber = 24;
        }

        // Filling is posted to the view's queue rather than done inline. Cards are hidden here and
        // become visible again only in nextRound.
        wrongTextView.post(new Runnable() {
            @Override
            public void run() {
                for (TextView textView : cardViews) {
                    textView.setVisibility(View.INVISIBLE);
                    // The int sum is evaluated before the string concatenation, so a draw of 5
                    // gives 5 + 1 = 6 and the text "6".
                    textView.setText(nextUniqueNumber(24) + 1 + "");
                    textView.setTextColor(Color.BLACK);
                }
            }
        });

        wrongTextView.setText("");

    }

    // Returns a random number below max that has not been handed out yet in this round.
    private int nextUniqueNumber(int max) {
        // With 24 cards drawing from 24 values, the fill is a permutation of 0..23. A repeated
        // draw retries by recursion, so the last card averages 24 attempts.
        int number = randomGenerator.nextInt(max);
        if (usedNumbers.contains(number)) {
            return nextUniqueNumber(max);
        }
        usedNumbers.add(number);
        return number;
    }

    /**
     * Handles a wrong tap: it blocks further answers, zooms the wrong message in and then out, and
     * highlights the card that should have been tapped. Once the zoom-out ends, it clears the
     * message if the fragment is still attached and calls finishRoundAndSend.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }
            // Set before the animation starts, so a tap made during the zoom already goes to
            // onTapToContinue.
            tapToContinuePending = true;
            roundActive = false;
            roundEnded = true;
            wrongTextView.bringToFront();
            wrongTextView.setText(wrongMessage);

            final Animation moveToLayoutAnimation = BaseLevelFragment.createZoomInAnimation();

            moveToLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // If the activity is gone once the zoom-in ends, the pending flag is
                        // dropped and the zoom-out is never started.
                        if (getActivity() == null) {
                            tapToContinuePending = false;
                            return;
                        }

                        Animation zoomOut = BaseLevelFragment.createZoomOutAnimation();

                        zoomOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    if (isAdded()) {
                                        wrongTextView.setText("");
                                    }
                                    finishRoundAndSend();
                                } catch (Throwable t) {
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });


                        wrongTextView.startAnimation(zoomOut);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception viewTapToContinue Level2Fragment");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            wrongTextView.startAnimation(moveToLayoutAnimation);

            // Highlight the card that should have been tapped.
            for (TextView currentText : cardViews) {
                // Hidden cards have empty text and would make parseInt throw, so they are skipped.
                String text = currentText.getText().toString();
                if (text.isEmpty())
                    continue;
                int number = Integer.parseInt(text);

                // Only the first card holding expectedNumber is coloured; the numbers are unique,
                // so that is the only match.
                if (number == expectedNumber) {
                    currentText.setTextColor(Color.GREEN);
                    break;
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "animatingWrong MultiPlayerLevel2Fragment");
        }
    }


    @Override
    public void restartRound(boolean keepScore) {
        try {
            super.restartRound(keepScore);
            if (keepScore) {
                currentRound--;
            }else{
                currentRound = 0;
            }
            roundEnded = false;
            if(tapToContinuePending){
                tapToContinuePending = false;
            }
            // roundEnded is cleared first so that the new round's taps are not dropped by onClick.
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        // Shows the rule screen with the texts that prepareRound has just chosen; cards stay
        // invisible until nextRound.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        tapToContinuePending = false;
        for (TextView textView : cardViews) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        randomGenerator = null;
        usedNumbers = null;
        cardViews = null;
        wrongTextView = null;

        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }

    }

    @Override
    public void onClick(final View view) {
        try {
            // Checked before roundActive because animateWrong has already cleared roundActive, so
            // this is the only path a tap can take after a mistake.
            if (tapToContinuePending) {
                onTapToContinue();
            }else if (roundActive) {
                if (roundEnded) {
                    return;
                }
                if (view instanceof TextView) {
                    final TextView textView = (TextView) view;
                    try {
                        // An empty (hidden) card makes parseInt throw; the inner catch turns that
                        // into an ignored tap.
                        int number = Integer.parseInt(textView.getText().toString());
                        // A card still shrinking holds a number already taken in this round.
                        if (currentRound == 1 ? number < expectedNumber : number > expectedNumber) {
                            return;
                        }
                        if (number == expectedNumber) {
                            if (currentRound == 1) {
                                // Tapping 24 in round one ends that round with no shrink and
                                // starts round two, which refills every card.
                                if (expectedNumber == 24) {
                                    roundActive = false;
                                    startRound();
                                } else {
                                    expectedNumber++;
                                    hideCard(textView);
                                }
                            } else {
                                // Tapping 1 in round two completes the level; the elapsed tick
                                // count is stored and sent as this player's result before the won
                                // waiting screen.
                                if (expectedNumber == 1) {
                                    roundActive = false;
                                    saveMeCount = elapsedTicks;
                                    sendSaveMeCount();
                                    showWaitingWon();
                                } else {
                                    expectedNumber--;
                                    hideCard(textView);
                                }
                            }
                        } else {
                            // roundActive is cleared before the red mark and the animation, so a
                            // second tap in that time does not count as another answer.
                            roundActive = false;
                            finishRoundAndSend();
                            textView.setTextColor(Color.RED);

                            animateWrong();

                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }


        } catch (Throwable t) {
            Logger.logException(t, "Exception in onClick in Level2Fragment");
        }
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed identity for this level: level 2, played over two rounds.
        levelNumber = 2;
        totalRounds = 2;
        wrongMessage = getString(R.string.wrong_upper_two_exclam);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The inflated view is kept across calls, so views, listeners and scores are set up only
        // once; the progress bar is reset each time.
        if(rootView == null) {
            // Converts a 70-second limit into ticks; for example, a 100 ms tick interval gives 700
            // ticks.
            maxTime = 70 * 1000 / tickInterval;
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level2, container, false);
            initScores();
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
