/*
 * Runs a six-round dice-finding level on an 8 by 5 grid of card views. Each round fills every card
 * with a random wrong die face, then places a set number of target faces on randomly chosen cards,
 * and the player must tap all of them before a tick timer runs out. startRound calls setupRound to
 * load the round's texts, time budget and face lists, then asks the callback to show the rule
 * message; nextRound deals the faces and zooms the grid in, and the zoom-in listener starts the
 * timer. A correct tap records the round's elapsed ticks, and finding the last target triggers a
 * zoom-out whose listener starts the next round or scores stars after the final one. A wrong tap
 * or timeout reveals the remaining targets, waits for one more tap, then zooms out to the failed
 * screen, with the flags roundEnded, roundActive, transitioning and readyToAdvance deciding which
 * taps count at each stage.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Find and click the correct dice.
 */
public class MemoryCardFragment7 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Becomes true only after the failure animation finishes. The next tap consumes it to start
     * the zoom-out to the failed screen, and onPauseBlocked skips its penalty while it is set.
     */
    private boolean readyToAdvance = false;
    /**
     * Set on timeout so showFailedScreen picks the time-up text; that method clears it again, so a
     * later failure defaults to the wrong-image text.
     */
    private boolean timeUp;
    /**
     * True from setupRound until the zoom-in ends, and again once the last target is found, so
     * taps made during grid animations are ignored.
     */
    private boolean transitioning = false;
    private boolean roundActive;
    private ArrayList<Integer> pickedIndices;

    private List<Integer> correctFaces;
    private List<Integer> decoyFaces;
    /**
     * Target cards of the current round that are still to be tapped; an empty queue means the
     * round is won. It holds the view instances themselves, so membership checks compare actual
     * cards.
     */
    private Queue<View> flippedCards;
    /**
     * Budgets are written in milliseconds and turned into timer ticks by integer division by
     * tickInterval, because elapsedTicks and maxTime both count ticks.
     */
    private final int round1Time = 26000 / tickInterval;
    private final int round2Time = 33000 / tickInterval;
    private final int round3Time = 27000 / tickInterval;
    private final int laterRoundTime = 35000 / tickInterval;
    private TextView tapToContinueTextView;
    private Timer timer;

    private CardAnimator animator;

    private ArrayList<AppCompatImageView> cardViews;
    private Animation.AnimationListener failListener, roundEndListener, startListener;

    public MemoryCardFragment7() {
        correctFaces = new ArrayList<>();
        decoyFaces = new ArrayList<>();
    }

    /**
     * Fills the shared header, rule and round texts and hands them to the callback; does nothing
     * when the fragment is no longer attached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            }
            else ruleText = getString(R.string.you_tapped_wrong_image);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level20Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks from startValue up to maxTime on a java.util.Timer background thread, firing
     * every tickInterval milliseconds and advancing the progress bar each time.
     */
    private void startTimer(int startValue) {
        elapsedTicks = startValue;
        progressBar.setMax(maxTime);
        // Cancels any earlier timer so two tasks never increment elapsedTicks at the same time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A tap that ends the round, or a level stop, makes the next tick cancel this
                    // task instead of counting on.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    ++elapsedTicks;
                    progressBar.setProgress(elapsedTicks);
                    // Budget exhausted: the task cancels itself and resets the bar to empty before
                    // handing the timeout to the UI thread.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (roundEnded) return;
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // The timeout touches views and round state, so it is posted to the UI
                        // thread, where roundEnded is checked again because a tap may have ended
                        // the round after this tick fired.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (roundEnded) {
                                        return;
                                    }
                                    roundEnded = true;
                                    timeUp = true;
                                    showWrongAnimation();
                                } catch (Throwable ex) {
                                    Logger.reportException(ex, "runOnUiThread Level20Fragment", true);
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as a failure: hides the bar, rotates every target not yet found so the player
     * sees where they were, and bounces the wrong marker. Once the bounce ends, a tap-to-continue
     * prompt is posted and readyToAdvance lets the next tap go on to the failed screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            // The size is read once because each poll shrinks the queue, so the loop empties
            // flippedCards. Example: in round 3, after one correct tap, the two remaining targets
            // rotate.
            int size = flippedCards.size();
            for (int i = 0; i < size; i++) {
                flippedCards.poll().startAnimation(createRotateAnimation());
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            readyToAdvance = false;
                            return;
                        }
                        readyToAdvance = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Builds the card grid in code inside the inflated layout and prepares the timer bar, wrong
     * marker, round score store and the animator that zooms the grid in and out.
     */
    private void initViews() {
        pickedIndices = new ArrayList<>();
        flippedCards = new ArrayDeque<>();
        createListeners();
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        delay = 10000;

        LinearLayout linearlayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        linearlayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The capacity is only a starting size; the loops below add 40 cards.
        cardViews = new ArrayList<>(18);

        int rows = 8, cols = 5;
        int backgroundColor = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        // Eight rows of weight 1, each holding five square cards of weight 1, give 40 equal cells
        // that fill the layout.
        for (int i = 0; i < rows; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            rowLayout.setLayoutParams(layoutParams);

            for (int j = 0; j < cols; j++) {
                AppCompatImageView flipImageView = new SquareImageView(activity);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(margin, margin, margin, margin);
                // Every card shares this one id, so onClick can tell cards from the background by
                // id but tells targets apart only by instance through flippedCards.
                flipImageView.setId(R.id.card0);
                flipImageView.setLayoutParams(layoutParams);
                flipImageView.setBackgroundColor(backgroundColor);
                flipImageView.setOnClickListener(this);
                cardViews.add(flipImageView);
                rowLayout.addView(flipImageView);
            }

            linearlayout.addView(rowLayout);
        }

        random = new Random();
        animator = new CardAnimator(rows, cols, cardViews);
        animator.setDuration(400);
        animator.setDelay(400);
        // The background also listens, so after a failure a tap anywhere on the screen moves on to
        // the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Builds the three zoom listeners: the failure zoom-out leads to the failed screen, the
     * zoom-in starts the clock, and the win zoom-out advances the level.
     */
    private void createListeners() {
        failListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only while attached: hides the grid, then shows the time-up or wrong-image
                // screen.
                if (getActivity() != null) {
                    try {
                        setCardsVisibility(View.INVISIBLE);
                        showFailedScreen();
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd Level20Fragment");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        startListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Starting the timer only after the zoom-in ends keeps animation time off the clock,
            // and clearing transitioning here is what lets card taps count.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    roundEnded = false;
                    startTimer(0);
                    transitioning = false;
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // After the win zoom-out the grid is hidden; the last round scores stars and shows
            // success, any other round goes straight into the next startRound.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        transitioning = false;
                        startRound();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Advances currentRound and loads that round's texts, time budget, targets and decoys;
     * restartRound relies on this increment when it steps currentRound back.
     */
    private void setupRound() {
        ++currentRound;
        transitioning = true;
        roundActive = true;
        flippedCards.clear();
        correctFaces.clear();
        decoyFaces.clear();
        // For rounds 1 to 5, round n has n targets showing face n, and the decoys are the other
        // five faces, so a target face never turns up as a decoy. The final branch covers every
        // round above 5 and places seven targets.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level82_rule_1, "1");
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            correctFaces.add(R.drawable.ic_die_1);
            decoyFaces.add(R.drawable.ic_die_2);
            decoyFaces.add(R.drawable.ic_die_3);
            decoyFaces.add(R.drawable.ic_die_4);
            decoyFaces.add(R.drawable.ic_die_5);
            decoyFaces.add(R.drawable.ic_die_6);
        }
        else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level82_rule_1, "2");
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
            correctFaces.add(R.drawable.ic_die_2);
            correctFaces.add(R.drawable.ic_die_2);
            decoyFaces.add(R.drawable.ic_die_1);
            decoyFaces.add(R.drawable.ic_die_3);
            decoyFaces.add(R.drawable.ic_die_4);
            decoyFaces.add(R.drawable.ic_die_5);
            decoyFaces.add(R.drawable.ic_die_6);
        }
        else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level82_rule_1, "3");
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
            correctFaces.add(R.drawable.ic_die_3);
            correctFaces.add(R.drawable.ic_die_3);
            correctFaces.add(R.drawable.ic_die_3);
            decoyFaces.add(R.drawable.ic_die_1);
            decoyFaces.add(R.drawable.ic_die_2);
            decoyFaces.add(R.drawable.ic_die_4);
            decoyFaces.add(R.drawable.ic_die_5);
            decoyFaces.add(R.drawable.ic_die_6);
        }
        else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level82_rule_1, "4");
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Rounds 4 and up use the later-round time budget.
            maxTime = laterRoundTime;
            correctFaces.add(R.drawable.ic_die_4);
            correctFaces.add(R.drawable.ic_die_4);
            correctFaces.add(R.drawable.ic_die_4);
            correctFaces.add(R.drawable.ic_die_4);
            decoyFaces.add(R.drawable.ic_die_1);
            decoyFaces.add(R.drawable.ic_die_2);
            decoyFaces.add(R.drawable.ic_die_3);
            decoyFaces.add(R.drawable.ic_die_5);
            decoyFaces.add(R.drawable.ic_die_6);
        }
        else if (currentRound == 5) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level82_rule_1, "5");
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = laterRoundTime;
            correctFaces.add(R.drawable.ic_die_5);
            correctFaces.add(R.drawable.ic_die_5);
            correctFaces.add(R.drawable.ic_die_5);
            correctFaces.add(R.drawable.ic_die_5);
            correctFaces.add(R.drawable.ic_die_5);
            decoyFaces.add(R.drawable.ic_die_1);
            decoyFaces.add(R.drawable.ic_die_2);
            decoyFaces.add(R.drawable.ic_die_3);
            decoyFaces.add(R.drawable.ic_die_4);
            decoyFaces.add(R.drawable.ic_die_6);
        }
        else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level82_rule_1, "6");
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = laterRoundTime;
            correctFaces.add(R.drawable.ic_die_6);
            correctFaces.add(R.drawable.ic_die_6);
            correctFaces.add(R.drawable.ic_die_6);
            correctFaces.add(R.drawable.ic_die_6);
            correctFaces.add(R.drawable.ic_die_6);
            correctFaces.add(R.drawable.ic_die_6);
            correctFaces.add(R.drawable.ic_die_6);
            decoyFaces.add(R.drawable.ic_die_1);
            decoyFaces.add(R.drawable.ic_die_2);
            decoyFaces.add(R.drawable.ic_die_3);
            decoyFaces.add(R.drawable.ic_die_4);
            decoyFaces.add(R.drawable.ic_die_5);
        }
        // Clears the prompt, the wrong marker and the continue flag left over from a failed
        // attempt.
        roundText = getRoundText();
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        readyToAdvance = false;
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView flipImageView : cardViews) {
            flipImageView.setVisibility(visibility);
        }
    }

    /**
     * Leaving while a timer exists and the level is not waiting for the continue tap counts as a
     * failure, shown with the cannot-be-paused text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !readyToAdvance) {
            String header = getLevelTitle();
            String rule = getString(R.string.failed_level_cannot_be_paused);
            String tap = "";
            callback.showFailed(header, rule, tap, getRoundText());
        }
    }

    /**
     * Sums the recorded ticks of all six rounds and compares them with the sum of the six budgets.
     * Below 70% earns five stars, below 75% four, below 85% three, below 92% two, otherwise one.
     * Example: if tickInterval were 100, the budgets total 260+330+270+3×350 = 1910 ticks, so a
     * total of 1300 ticks (68%) gives five stars and 1500 (about 79%) gives three.
     */
    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time + laterRoundTime + laterRoundTime + laterRoundTime;
        // Each get unboxes an Integer, so every round from 1 to 6 must have an entry or this line
        // throws.
        int totalReaction = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5) + roundScores.get(6);
        starCount = 1;
        if (totalReaction < totalTime * 0.7) {
            starCount = 5;
        } else if (totalReaction < totalTime * 0.75) {
            starCount = 4;
        } else if (totalReaction < totalTime * 0.85) {
            starCount = 3;
        } else if (totalReaction < totalTime * 0.92) {
            starCount = 2;
        }
    }

    /**
     * With tryAgain the current round is replayed, because setupRound increments the counter
     * again; otherwise play restarts from round 1. Example: failing round 4 with tryAgain sets
     * currentRound to 3, and setupRound brings it back to 4.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                --currentRound;
            }
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares the round and shows its rule message; dealing the cards happens in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals the round: every card gets a random decoy face, the list is shuffled, and the first
     * correctFaces.size() cards get target faces and join the queue. Example: in round 2, all 40
     * cards get random decoys, then two cards at random positions show die 2.
     */
    @Override
    public void nextRound() {
        try {
            setCardsVisibility(View.VISIBLE);
            pickedIndices.clear();

            for (ImageView imageView : cardViews) {
                if (imageView != null) {
                    // Removes any rotation left on a card from an earlier failure before it is
                    // reused.
                    imageView.clearAnimation();
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.setImageResource(decoyFaces.get(random.nextInt(decoyFaces.size())));
                }
            }
            // Shuffling the list itself picks random target positions, so after this the list
            // order no longer follows grid position.
            Collections.shuffle(cardViews);
            for (int i = 0; i < correctFaces.size(); i++) {
                View image = cardViews.get(i);
                ((ImageView) image).setImageResource(correctFaces.get(i));
                flippedCards.add(image);
            }
            animator.animate(startListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable th) {
            Logger.logException(th, "nextRound Level66");
        }
    }

    /**
     * Records 70% of the current round's budget as its score, the edge of the five-star band in
     * calculateStars; a round number outside 1 to 6 records nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int)(round1Time * 0.7));
                else if (currentRound == 2)
                    roundScores.put(2, (int)(round2Time * 0.7));
                else if (currentRound == 3)
                    roundScores.put(3, (int)(round3Time * 0.7));
                else if (currentRound == 4)
                    roundScores.put(4, (int)(laterRoundTime * 0.7));
                else if (currentRound == 5)
                    roundScores.put(5, (int)(laterRoundTime * 0.7));
                else if (currentRound == 6)
                    roundScores.put(6, (int)(laterRoundTime * 0.7));
            }
        } catch (java.lang.Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view and listener references and cancels the timer. Setting roundEnded makes a pending
     * tick or an already posted timeout return without acting.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        wrongView = null;
        animator = null;
        failListener = null;
        startListener = null;
        roundEndListener = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }

    /**
     * Handles taps on both cards and the background, with the shared round flags deciding which
     * taps count.
     */
    @Override
    public void onClick(View view) {
        // Once a round has ended, taps matter only while readyToAdvance is set, which happens only
        // after a failure, so taps during the win zoom-out are ignored.
        if (roundEnded) {
            if (readyToAdvance) {
                readyToAdvance = false;
                animator.animate(failListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
            return;
        }
        if (view.getId() != R.id.relativeLayout && roundActive && !transitioning) {
            // A correct tap stores elapsedTicks for this round, overwriting earlier taps, so the
            // round's score is the tick of its last target. The card is blanked and dropped from
            // the queue, so tapping it again takes the wrong-tap branch.
            if (flippedCards.contains(view)) {
                roundScores.put(currentRound, elapsedTicks);
                view.setTag(null);
                ((ImageView) view).setImageResource(0);
                flippedCards.remove(view);
                if (flippedCards.size() == 0) {
                    transitioning = true;
                    roundEnded = true;
                    // The timer is cancelled at once so the budget cannot run out during the
                    // zoom-out.
                    timer.cancel();
                    animator.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                roundEnded = true;
                roundActive = false;
                showWrongAnimation();
            }
        }
    }

    /**
     * Builds the view and the grid only on the first call; later calls reuse rootView and only
     * reset the progress bar and reread the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 313;
            totalRounds = 6;
            rootView = inflater.inflate(R.layout.fragment_level66, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
