/*
 * Runs a five-round timed game on twenty cards. Each card gets a shuffled number from 1 to 20 as
 * its tag and a margin looked up from that number; odd rounds want the card numbered 20 and even
 * rounds the card numbered 1. startRound sets the round's target and texts and hides the cards,
 * and nextRound deals the cards and starts a Timer whose tick count becomes the round's score. A
 * correct tap stores that score and either moves on or, after round 5, rates the total in stars. A
 * wrong tap or a timeout reveals the right card, and the next tap reports the failure;
 * roundActive, roundEnded and roundFinished together decide what a tap does.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Clicks arrive from each card's parent layout, not from the card itself; setupViews registers
 * them that way.
 */
public class Level281Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Margin fraction for each card number, keyed by number minus one; nextRound applies it to all
     * four margins of a card.
     */
    private SparseArray<Float> marginPercents;

    /**
     * Replaced on every startTimer call, and the old timer is cancelled first, so one tick task at
     * a time is scheduled from here.
     */
    private Timer timer;
    private TextView tapToContinueTextView;
    /**
     * The twenty card views in layout order; filled in setupViews, cleared and set to null in
     * onRelease.
     */
    private ArrayList<SquareImageView> cards;

    /**
     * Number of ticks in a 10 s round, computed at field initialisation from the inherited
     * tickInterval. For example, 100 ms gives 100, and 30 ms gives 333 by integer division.
     */
    private int roundDuration = (10000/tickInterval);
    /**
     * Number carried by the correct card. startNextRound sets it to 20 or 1 before roundActive
     * becomes true, so this initial value never decides a tap.
     */
    private int expectedNumber = 1;
    /**
     * True only after the timer ran out; showFailure uses it to choose between the time-up and
     * wrong-image messages.
     */
    private boolean timedOut;
    /**
     * Set once the reveal animation has ended; the next tap then goes to showFailure.
     */
    private boolean roundFinished;
    /**
     * Card taps count only while this is true. startNextRound sets it, and a correct tap or a
     * reveal clears it.
     */
    private boolean roundActive;

    /**
     * Hides a view
     */
    private void hideCard(final SquareImageView view) {

        // Shrinks the card from full size to nothing about its centre in 120 ms. With fill
        // disabled the view would snap back to full size afterwards, so the end listener hides it
        // instead.
        Animation anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setFillBefore(false);
        anim.setDuration(120);
        anim.setFillAfter(false);
        anim.setFillEnabled(false);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(anim);

    }

    /**
     * Called when the timer went off or a wrong card was tapped;
     * shows the wrong view and marks the correct card
     */
    private void revealCorrectCard() {
        try {

            // Both flags stop further card taps, and roundEnded also makes the running timer task
            // cancel itself on its next tick.
            roundActive = false;
            roundEnded = true;

            // Raised so the wrong view is drawn above the cards.
            wrongView.bringToFront();

            showWithBounce(null, new net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The animation can end after the fragment has been detached; nothing is
                        // posted then.
                        if(!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            roundFinished = false;
                            return;
                        }
                        roundFinished = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

            //Highlight the correct card
            for (ImageView imageView : cards) {
                // Cards with no tag are skipped so parseInt only sees numbers.
                if(imageView.getTag() == null || imageView.getTag().toString().isEmpty()) {
                    continue;
                }
                int tag = Integer.parseInt(imageView.getTag().toString());
                // nextRound deals each number to exactly one card, so the first match is the only
                // one.
                if (tag == expectedNumber) {
                    imageView.setColorFilter(AppUtils.ColorUtils.greenBg);
                    break;
                }
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void onClick(View v) {
        try {

            // Order matters here. After a reveal roundActive is already false, so roundFinished
            // has to be checked first for the follow-up tap to report the failure.
            if(roundFinished) {
                showFailure();
            } else if(roundActive) {

                // After startRound, roundActive is true but roundEnded stays true until nextRound
                // deals the cards, so taps made in between are ignored.
                if(roundEnded) {
                    return;
                }

                // Each card sits as child 0 of the PercentRelativeLayout that received the click.
                if(v instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout parent = (PercentRelativeLayout) v;
                    SquareImageView view = (SquareImageView) parent.getChildAt(0);

                    try {
                        if(view.getTag() == null) {
                            return;
                        }

                        int numberClicked = Integer.parseInt(view.getTag().toString());
                        Logger.logTrace("numberClicked: " + numberClicked);
                        if (numberClicked == expectedNumber) {
                            hideCard(view);
                            parent.invalidate();
                            view.setTag(null);

                            //Correct
                            roundActive = false;
                            roundEnded = true;
                            timer.cancel();

                            // The score is the tick count reached so far. For example, a tap after
                            // about 3.2 s with 100 ms ticks stores about 32, and lower sums earn
                            // more stars in calculateStars.
                            roundScores.put(currentRound, elapsedTicks);
                            // With totalRounds at 5, round 5 ends the level; earlier rounds go on
                            // through startRound.
                            if (currentRound >= totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                startRound();
                            }
                        } else {
                            // The timer stops here and timedOut stays false, so the later
                            // showFailure reports a wrong tap rather than a timeout.
                            timer.cancel();

                            // The tapped wrong card is darkened while revealCorrectCard turns the
                            // right card green.
                            view.setColorFilter(AppUtils.ColorUtils.black);
                            revealCorrectCard();
                        }
                    } catch(Throwable t) {
                        Logger.logException(t, "Exception1 in onClick in Level281Fragment");
                    }
                }
            }

            // Runs after every tap that gets this far; the early returns above skip it.
            refreshCardLayout();
        } catch(Throwable t) {
            Logger.logException(t, "Exception2 in onClick in Level281Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and reused when the fragment is shown again; only the progress
        // bar reset and handleExtra run on every call.
        if(rootView == null) {

            initScores();

            levelNumber = 281;
            totalRounds = 5;
            // Uses the fragment_level165 layout, which must hold card1 to card20, viewWrong,
            // tap_to_continue_textView and timeProgressBar for the lookups below.
            rootView = inflater.inflate(R.layout.fragment_level165, container, false);

            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Finds all the views in the XML
     * Initializes all the necessary variables
     */
    private void setupViews() {

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // The 2 is only an initial capacity; rounds 1 to 5 are stored under their own round
        // numbers.
        roundScores = new SparseArray<>(2);

        cards = new ArrayList<>(24);
        random = new Random();

        cards.add((SquareImageView)rootView.findViewById(R.id.card1));
        cards.add((SquareImageView)rootView.findViewById(R.id.card2));
        cards.add((SquareImageView)rootView.findViewById(R.id.card3));
        cards.add((SquareImageView)rootView.findViewById(R.id.card4));
        cards.add((SquareImageView)rootView.findViewById(R.id.card5));
        cards.add((SquareImageView)rootView.findViewById(R.id.card6));
        cards.add((SquareImageView)rootView.findViewById(R.id.card7));
        cards.add((SquareImageView)rootView.findViewById(R.id.card8));
        cards.add((SquareImageView)rootView.findViewById(R.id.card9));
        cards.add((SquareImageView)rootView.findViewById(R.id.card10));
        cards.add((SquareImageView)rootView.findViewById(R.id.card11));
        cards.add((SquareImageView)rootView.findViewById(R.id.card12));
        cards.add((SquareImageView)rootView.findViewById(R.id.card13));
        cards.add((SquareImageView)rootView.findViewById(R.id.card14));
        cards.add((SquareImageView)rootView.findViewById(R.id.card15));
        cards.add((SquareImageView)rootView.findViewById(R.id.card16));
        cards.add((SquareImageView)rootView.findViewById(R.id.card17));
        cards.add((SquareImageView)rootView.findViewById(R.id.card18));
        cards.add((SquareImageView)rootView.findViewById(R.id.card19));
        cards.add((SquareImageView)rootView.findViewById(R.id.card20));

        // The click listener goes on each card's parent, and onClick depends on that parent being
        // a PercentRelativeLayout with the card as child 0.
        for(SquareImageView card : cards) {
            card.setImageResource(R.drawable.ic_arrow_black);
            card.clearColorFilter();
            ((PercentRelativeLayout) card.getParent()).setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        marginPercents = new SparseArray<>();

        // The entry at key n-1 is used for the card numbered n, so keys must cover 0 to
        // cards.size()-1. A missing key makes get return null, and the float assignment in
        // nextRound then throws.
        marginPercents.put(0, 0.22f);
        marginPercents.put(1, 0.05f);
        marginPercents.put(2, 0.07f);
        marginPercents.put(3, 0.09f);
        marginPercents.put(4, 0.10f);
        marginPercents.put(5, 0.11f);
        marginPercents.put(6, 0.12f);
        marginPercents.put(7, 0.13f);
        marginPercents.put(8, 0.14f);
        marginPercents.put(9, 0.15f);
        marginPercents.put(10, 0.16f);
        marginPercents.put(11, 0.17f);
        marginPercents.put(12, 0.135f);
        marginPercents.put(13, 0.145f);
        marginPercents.put(14, 0.155f);
        marginPercents.put(15, 0.165f);
        marginPercents.put(16, 0.175f);
        marginPercents.put(17, 0.185f);
        marginPercents.put(18, 0.138f);
        marginPercents.put(19, 0.000f);
    }

    /**
     * Requests a new layout pass and redraw for all the cards.
     */
    private void refreshCardLayout() {
        // Forces a fresh layout and redraw of every card, for example after a tap has hidden one.
        for(int i = 0; i < cards.size(); i++) {

            SquareImageView imageView = cards.get(i);
            imageView.requestLayout();
            imageView.invalidate();
        }
    }

    /**
     * Starts the timer
     * If no input is given within maxTime, reveals the answer
     *
     * @param ticks    how many ticks have already elapsed
     */
    private void startTimer(int ticks) {

        timedOut = false;

        // Starting from a given count lets onPauseBlocked resume the clock where it stopped
        // instead of from zero.
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);
        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. A pause or an ended round cancels the task, and
                // a later startTimer call schedules a new one.
                if (isPaused || roundEnded) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);

                // Fires on the first tick past maxTime; with maxTime 100 that is tick 101.
                if (elapsedTicks > maxTime) {

                    //Stop the timer
                    if(!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because a correct tap may have
                                // ended the round after the tick posted this runnable.
                                if (!roundEnded) {
                                    timedOut = true;
                                    revealCorrectCard();
                                }
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // The paused tick task has cancelled itself, so a round still in play gets a new timer
        // from the tick count it had reached.
        if(roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // The worst total, where every round ran the full roundDuration. With roundDuration 100,
        // totalLimit is 500. A sum under 385 gives 5 stars, under 420 gives 4, under 450 gives 3,
        // under 475 gives 2, and anything else gives 1.
        int totalLimit = roundDuration * 5;
        // Each of rounds 1 to 5 needs a stored score: get returns null for a missing key, and
        // unboxing it would throw.
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;

        if(sum < totalLimit * 0.77) {
            starCount = 5;
        } else if(sum < totalLimit * 0.84) {
            starCount = 4;
        } else if(sum < totalLimit * 0.9) {
            starCount = 3;
        } else if(sum < totalLimit * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            //go one round back, since when you start a real round you add one
            if(tryAgain) {
                // startNextRound adds one, so trying round 3 again first drops it to 2 and then
                // replays 3; without tryAgain play restarts at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;

            if(roundFinished) {
                roundFinished = false;
            }

            startRound();
        } catch(Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        // startNextRound has to run first so that headerText, ruleText and the other texts hold
        // this round's values before showMessage receives them.
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        // Numbers 1 to cards.size(), that is 1 to 20, are shuffled and dealt one per card, so each
        // number lands on exactly one card.
        List<Integer> numbers = new ArrayList<>();

        for(int i = 0; i < cards.size(); i++) {
            numbers.add(i + 1);
        }

        Collections.shuffle(numbers);

        for(int i = 0; i < cards.size(); i++) {

            SquareImageView view = cards.get(i);

            view.setVisibility(View.VISIBLE);
            view.clearColorFilter();

            int number = numbers.get(i);

            // Stored as a string; onClick and revealCorrectCard parse it back with
            // Integer.parseInt.
            view.setTag(String.valueOf(number));

            // The cast holds because every card's parent is a PercentRelativeLayout.
            PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();

            PercentLayoutHelper.PercentLayoutInfo layoutInfo = lp.getPercentLayoutInfo();

            // Number 20 gets margin 0 and number 1 gets 0.22, the largest in the table; the other
            // numbers fall between 0.05 and 0.185.
            layoutInfo.leftMarginPercent = marginPercents.get(number - 1);
            layoutInfo.rightMarginPercent = marginPercents.get(number - 1);
            layoutInfo.topMarginPercent = marginPercents.get(number - 1);
            layoutInfo.bottomMarginPercent = marginPercents.get(number - 1);

            view.requestLayout();
            view.invalidate();

        }

        // Taps count again only from here, once the cards are dealt, and the clock starts at tick
        // zero.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                // Records 76% of the round length, for example 76 ticks when roundDuration is 100.
                // Five such rounds sum to 380, under the 385 needed for five stars.
                roundScores.put(currentRound, (int) (roundDuration*0.76));
            }
        } catch(Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level281Fragment");
        }
    }

    private void startNextRound() {

        timedOut = false;
        roundActive = true;
        // restartRound relies on this increment both to replay a round and to restart from round
        // 1.
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);

        maxTime = roundDuration;

        // Odd rounds (1, 3, 5) target the card numbered 20 with rule 1, and even rounds target
        // number 1 with rule 2. Only round 1 uses the level title as its header.
        if(currentRound % 2 != 0) {
            expectedNumber = 20;
            headerText = currentRound == 1 ? getLevelTitle() : getString(R.string.success_congrats);
            ruleText = getString(R.string.level281_rule1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();

            // Cards stay hidden with the brain image until nextRound deals them and makes them
            // visible.
            for(SquareImageView card : cards) {
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(R.drawable.brain);
                card.clearColorFilter();
            }

        } else {
            expectedNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level281_rule2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();

            for(SquareImageView card : cards) {
                card.setVisibility(View.INVISIBLE);
                card.setImageResource(R.drawable.brain);
                card.clearColorFilter();
            }
        }

        tapToContinueTextView.setText("");
        roundFinished = false;
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // Set before the timer is cancelled, so a tick that is already running cancels itself too.
        roundEnded = true;
        random = null;
        wrongView = null;
        if(cards != null) {
            cards.clear();
        }
        cards = null;
        try {
            if(timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    private void showFailure() {
        // Called only after a reveal, so roundActive is already false. With roundFinished cleared
        // as well, later taps do nothing until restartRound starts a round again.
        roundEnded = true;
        roundFinished = false;
        callback.showFailed(getString(R.string.you_failed_upper), getString(timedOut ? R.string.time_is_up : R.string.you_tapped_wrong_image), "", getRoundText());
    }
}
