/*
 * Runs a two-round tapping level on twenty arrow cards whose number is shown only by how far each
 * card is inset in its cell. Round one is tapped from 20 down to 1 and round two from 1 up to 20.
 * initViews collects the cards and builds the inset table once; prepareRound and startRound set
 * each round's texts and target; nextRound deals numbers onto cards and starts the tick timer;
 * onClick advances the target or ends the round. A wrong tap or a timeout goes through
 * revealCorrectCard, which marks the expected card and waits for one more tap before showFailure,
 * while elapsed ticks of both rounds feed calculateStars.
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

public class Level134Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Cards in layout order; a card's index is not its number, which lives in the tag string set
     * by nextRound, and a null tag marks a card already tapped correctly.
     */
    private ArrayList<SquareImageView> cards;
    /**
     * Round lengths are counted in timer ticks, not milliseconds, so they compare directly with
     * elapsedTicks and maxTime.
     */
    private int firstRoundDuration;
    private int secondRoundDuration;
    private Timer roundTimer;
    private TextView tapToContinueTextView;
    /**
     * True once a failed round has been revealed; the next tap anywhere then reports the failure
     * instead of judging a card.
     */
    private boolean awaitingContinue;
    /**
     * True while a round accepts card taps; cleared on success, wrong tap or timeout, and
     * rechecked by the UI-thread timeout handler so a late tick cannot end a finished round.
     */
    private boolean timerRunning;
    /**
     * Number the next correct tap must carry: counts down in round 1 and up in round 2.
     */
    private int expectedNumber = 1;
    /**
     * Maps a card number minus one to the margin fraction applied on all four sides of that card.
     */
    private SparseArray<Float> cardDelays;
    /**
     * Set only by a timeout, it picks the time-is-up message over the wrong-tap message in
     * showFailure.
     */
    private boolean timeUp;

    public Level134Fragment() {
        // Converts milliseconds to ticks by integer division; with a 100 ms tick, round 1 would
        // last 350 ticks and round 2 380.
        firstRoundDuration = 35000 / tickInterval;
        secondRoundDuration =  38000 / tickInterval;
    }

    private void hideCard(final SquareImageView card) {

        // Scales both axes from full size to zero around the card's centre.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, (float) 0.5,
                Animation.RELATIVE_TO_SELF, (float) 0.5);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setDuration(120);
        // With fill disabled the card snaps back to full scale when the animation ends, which is
        // why the end listener makes it invisible at that moment.
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setFillEnabled(false);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                card.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        card.startAnimation(scaleAnimation);
    }

    private void revealCorrectCard() {
        try {
            // Spielstop
            timerRunning = false;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {return;}
                        // show "tap to continue"
                        postTapToContinue(0L);
                        // The wait for a continue tap is armed only while the fragment still has
                        // an activity.
                        if (getActivity() == null) {
                            awaitingContinue = false;
                        } else {
                            awaitingContinue = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
            for (SquareImageView view : cards) {
                // Cards tapped correctly have a cleared tag and are skipped; the expected card has
                // not been tapped yet, so it still carries its tag and gets the green arrow.
                if (view.getTag() == null || view.getTag().toString().isEmpty()) {continue;}
                if (Integer.parseInt(view.getTag().toString()) == expectedNumber) {
                    view.setImageResource(R.drawable.ic_arrow_green); break;

                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called once per inflated root view from onCreateView; it also resets roundScores and the
     * random source.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Init/reset
        roundScores = new SparseArray<>(2);

        // Views
        cards = new ArrayList<>(24);
        random = new Random();
        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));
        cards.add((SquareImageView) rootView.findViewById(R.id.card4));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));
        cards.add((SquareImageView) rootView.findViewById(R.id.card7));
        cards.add((SquareImageView) rootView.findViewById(R.id.card8));
        cards.add((SquareImageView) rootView.findViewById(R.id.card9));
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));
        cards.add((SquareImageView) rootView.findViewById(R.id.card12));
        cards.add((SquareImageView) rootView.findViewById(R.id.card13));
        cards.add((SquareImageView) rootView.findViewById(R.id.card14));
        cards.add((SquareImageView) rootView.findViewById(R.id.card15));
        cards.add((SquareImageView) rootView.findViewById(R.id.card16));
        cards.add((SquareImageView) rootView.findViewById(R.id.card17));
        cards.add((SquareImageView) rootView.findViewById(R.id.card18));
        cards.add((SquareImageView) rootView.findViewById(R.id.card19));
        cards.add((SquareImageView) rootView.findViewById(R.id.card20));
        for (SquareImageView view : cards) {
            view.setImageResource(R.drawable.ic_arrow_black);
            ((PercentRelativeLayout) view.getParent()).setOnClickListener(this);
        }
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        float startDelay = 0;
        cardDelays = new SparseArray<>();
        for (int i = 0; i < cards.size(); i++) {
            cardDelays.put(i, startDelay);
            // Each step adds 0.023, giving 0, 0.023, 0.046 and so on up to about 0.437 for index
            // 19. nextRound reads these values as margin fractions.
            startDelay+=0.023;
        }
        for (int i = 0; i < cards.size(); i++) {
            Logger.logTrace("sparse" + i + " = " + cardDelays.get(i));
        }
    }

    /**
     * Advances currentRound and resets per-round state; round 1 targets 20 first, every later
     * round targets 1 first.
     */
    private void prepareRound() {
        timeUp = false;
        timerRunning = true;
        currentRound++;

        // The progress bar and the wrong overlay are cleared before the round message is shown.
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);

        // Individual
        if (currentRound==1) {
            // Texts
            expectedNumber = 20;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level134_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();

            // View behavior
            maxTime = firstRoundDuration;

            for (SquareImageView view : cards) {
                // Cards stay hidden until nextRound lays them out and shows them.
                view.setVisibility(View.INVISIBLE);
                view.setImageResource(R.drawable.ic_arrow_black);

            }
        } else {
            // Starting at 1 pairs with the increment in onClick, which ends the round once 20 is
            // tapped.
            expectedNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level134_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();

            // View behavior
            maxTime = secondRoundDuration;
            for (SquareImageView view: cards) {
                view.setVisibility(View.INVISIBLE);
                view.setImageResource(R.drawable.ic_arrow_black);
            }

        }
        // Overall
        tapToContinueTextView.setText("");
        // Clearing this keeps a leftover continue state from turning the first tap of the new
        // round into a failure.
        awaitingContinue = false;

    }

    /**
     * Forces each card to re-measure and redraw, so margin or image changes made during a tap show
     * at once.
     */
    private void refreshCards() {
        for (int i = 0; i < cards.size(); i++) {
            SquareImageView numberCard = cards.get(i);
            numberCard.requestLayout();
            numberCard.invalidate();
        }
    }

    /**
     * Starts ticking from alreadyDone, so a resumed round keeps its progress instead of restarting
     * from zero.
     */
    private void startTimer(int alreadyDone) {
        timeUp = false;
        elapsedTicks = alreadyDone;

        progressBar.setMax(maxTime);

        // Only one timer may tick at a time; a second one would advance elapsedTicks twice per
        // interval.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // Captured so a timeout posted for an earlier round is ignored once currentRound has moved
        // on.
        final int round = currentRound;
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                // The tick count advances on the timer thread, and the same count later becomes
                // the round score.
                progressBar.setProgress(++elapsedTicks);
                // Time runs out on the first tick past maxTime; with maxTime 350 that is tick 351.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked on the UI thread because a correct final tap may have
                                // ended the round after this runnable was posted.
                                if (!timerRunning || round != currentRound) return;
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
     * Ends the level attempt through the callback, choosing the message by whether the round timed
     * out or a wrong card was tapped.
     */
    private void showFailure() {
        roundEnded = true;
        awaitingContinue = false;
        callback.showFailed(getString(R.string.you_failed_upper),
                timeUp ? getString(R.string.time_is_up) : getString(R.string.level134_failed),
                "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A running round's timer is recreated from the current tick count rather than from zero.
        if (timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Stars grade the summed ticks of both rounds against the summed limits: with limits 350
        // and 380 (730 total), a sum of 550 is under 0.77 × 730 = 562.1 and earns 5 stars, while
        // 700 is under 0.95 × 730 = 693.5 only if smaller, so it stays at 1.
        int totalTime = firstRoundDuration + secondRoundDuration;
        int levelResult = roundScores.get(1) + roundScores.get(2);
        starCount = 1;

        if (levelResult < 0.77 * totalTime) {
            starCount = 5;
        } else if (levelResult < 0.84 * totalTime) {
            starCount = 4;
        } else if (levelResult < 0.90 * totalTime) {
            starCount = 3;
        } else if (levelResult < 0.95 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // prepareRound increments currentRound, so stepping back one replays the same
                // round, and 0 restarts from round 1.
                currentRound--;
            } else {
                // 0 makes prepareRound start over at round 1.
                currentRound = 0;
            }
            roundEnded = false;

            if (awaitingContinue) {
                awaitingContinue = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        // The round message is shown with the texts that prepareRound just set; it does not start
        // the timer, which starts in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Set new layout
        List<Integer> positions = new ArrayList<>();
        // Numbers 1 to 20 are shuffled, so each card gets a distinct number and card order reveals
        // nothing.
        for (int i = 0; i < cards.size(); i++) { positions.add(i + 1); }
        Collections.shuffle(positions);
        for (int i = 0; i < cards.size(); i++) {
            SquareImageView numberCard = cards.get(i);
            numberCard.setVisibility(View.VISIBLE);
            int randomPos = positions.get(i);
            // The tag is what onClick and revealCorrectCard compare with expectedNumber.
            numberCard.setTag(String.valueOf(randomPos));
            PercentLayoutHelper.PercentLayoutInfo cardParams = ((PercentRelativeLayout.LayoutParams) numberCard.getLayoutParams()).getPercentLayoutInfo();
            // The margin depends on the dealt number, not the card index: number 5 gets 4 × 0.023
            // = 0.092 on every side, so higher numbers sit further inset.
            cardParams.leftMarginPercent = cardDelays.get(randomPos - 1);
            cardParams.rightMarginPercent = cardDelays.get(randomPos - 1);
            cardParams.topMarginPercent = cardDelays.get(randomPos - 1);
            cardParams.bottomMarginPercent = cardDelays.get(randomPos - 1);
            numberCard.requestLayout();
            numberCard.invalidate();
        }
        // Each round's timer starts at zero only after the cards have been laid out.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores!=null) {
                if (currentRound==1) {
                    // Scores 76 percent of the limit, which stays below the 0.77 threshold in
                    // calculateStars, so two such rounds give 5 stars.
                    roundScores.put(1, (int)(firstRoundDuration*0.76));
                }  else if (currentRound==2) {
                    roundScores.put(2, (int)(secondRoundDuration*0.76));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops views, callback and cards and stops the timer; roundEnded is set so any tick still
        // running cancels itself.
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards !=null) {
            cards.clear();
        }
        cards =null;

        try {
            if (roundTimer!=null) {
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        roundTimer = null;
    }



    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stopping the level cancels ticking; onPauseBlocked can restart it from elapsedTicks.
        if (roundTimer!=null) {roundTimer.cancel();}


    }

    @Override
    public void onClick(View v) {

        try {
            // Tap handler
            if (awaitingContinue) {
                showFailure();
            } else if (timerRunning) {
                if (roundEnded) {return;}
                if (v instanceof PercentRelativeLayout) {

                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout clickedCard = (PercentRelativeLayout) v;
                    SquareImageView image = (SquareImageView) clickedCard.getChildAt(0);

                    try {
                        // A null tag means this card was already tapped correctly and hidden, so
                        // the tap is ignored.
                        if (image.getTag() == null) {return;}
                        int numberClicked = Integer.parseInt(image.getTag().toString());

                        Logger.logTrace("numberClicked: " + numberClicked);
                        if (numberClicked == expectedNumber) {
                            hideCard(image);
                            clickedCard.invalidate();
                            // Clearing the tag keeps the hidden card from matching again and from
                            // being picked by revealCorrectCard.
                            image.setTag(null);

                            if (currentRound==1 ) {
                                // Tapping 1 finishes round 1: its tick count is stored and
                                // startRound moves on to round 2.
                                if (expectedNumber==1) {
                                    timerRunning = false;
                                    roundTimer.cancel();
                                    roundScores.put(1, elapsedTicks);
                                    startRound();
                                } else {
                                    expectedNumber--;
                                }
                            } else if (currentRound == 2) {
                                // Tapping 20 finishes round 2 and the level, so stars are computed
                                // from both stored scores.
                                if (expectedNumber==20) {
                                    // Win
                                    timerRunning = false;
                                    roundTimer.cancel();
                                    roundScores.put(2, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);

                                } else {
                                    expectedNumber++;
                                }
                            }
                        } else {
                            // A wrong card stops the timer, turns red, and the expected card is
                            // revealed in green.
                            roundTimer.cancel();

                            image.setImageResource(R.drawable.ic_arrow_red);
                            revealCorrectCard();
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception1 in onClick in Level62Fragment");

                    }

                }
            }
            // Runs after every tap, including ignored ones, so hidden or recoloured cards redraw.
            refreshCards();
        } catch (Throwable e) {
            Logger.logException(e, "Exception2 in onClick in Level62Fragment");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout and the score state are built only the first time; later calls reuse the same
        // root view.
        if (rootView == null) {
            initScores();
            levelNumber = 134;
            totalRounds = 2;

            // Our view
            rootView = inflater.inflate(R.layout.fragment_level134, container, false);
            initViews();
        }

        // The progress bar is reset on every call, even when the root view is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Possible parameters
        handleExtra(getArguments());

        return rootView;
    }
}
