/*
 * Runs a three-round game on a 12 by 7 grid of face cards where the player must tap every face
 * that differs from the rest before a tick-based timer runs out. startRound advances the round and
 * shows its message, nextRound deals faces and zooms the cards in, and the zoom-in listener starts
 * the timer and, in round three, spins the cards. Taps on odd faces record the elapsed ticks and
 * remove them from a pending queue. An empty queue zooms out to the next round or to stars. A
 * wrong tap or a timeout reveals the missed faces, then a further tap zooms out to the failed
 * screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level 20<BR>
 * find the faces that differ from the rest
 */
public class Level20Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round time limits in timer ticks: the milliseconds divided by tickInterval. With a 100 ms
     * tick, for example, they are 180, 280 and 370 ticks.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;

    private Timer roundTimer;
    private TextView tapToContinueView;
    /**
     * Cards still to be tapped in this round, filled by nextRound and drained by taps or by the
     * reveal in showWrongAnimation.
     */
    private Queue<View> pendingWinnerViews;
    /**
     * Played when the cards zoom out after a failed round, the zoom-in at a round's start and the
     * zoom-out after a won round, in that order of declaration.
     */
    private Animation.AnimationListener failAnimationListener;
    private Animation.AnimationListener rotateAnimationListener;
    private Animation.AnimationListener nextRoundAnimationListener;
    /**
     * Set once the missed faces are shown after a failure; the next tap then plays the fail
     * zoom-out, and onPauseBlocked skips its pause message.
     */
    private boolean cardsRevealed   = false;
    /**
     * Set only by a timeout, so setFailedScreen can tell it apart from a wrong tap, and reset
     * there.
     */
    private boolean timeUp;
    private boolean inputLocked; // true while taps on the cards are handled
    /**
     * True while a card zoom or reveal plays; onClick ignores card taps until it is cleared.
     */
    private boolean animating     = false;
    private CardAnimator cardsAnimator;
    private ArrayList<ObjectAnimator>   rotationAnimators; // for holding current rotation animatiors
    /**
     * Indices already picked this round, so the odd faces land on distinct cards.
     */
    private ArrayList<Integer> chosenCardIndices;
    private int winnerFaceResource; // determines which face to show on the remaining winner cards when the round fails
    private ArrayList<ImageView>        cardViews;          // a list of all the cards on the screen

    /**
     * Needs tickInterval to be set by the base constructor before the divisions run.
     */
    public Level20Fragment() {
        super();
        round1Time = 18000 / tickInterval;
        round2Time = 28000 / tickInterval;
        round3Time = 37000 / tickInterval;
    }

    /**
     * Builds the three card animation listeners once, from initViews, because the CardAnimator
     * calls take them by reference.
     */
    private void createAnimationListeners() {
        failAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Clears the prompt as the cards start to zoom away, so the old tap-to-continue
                // text is not left on screen.
                tapToContinueView.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The zoom-out can end after the fragment is detached; without an activity there
                // is nothing to show.
                if (getActivity() == null) return;
                try {
                    // Hides and unspins the cards before the failed screen, so a retry deals onto
                    // a clean grid.
                    setCardsVisibility(View.INVISIBLE);
                    clearCardAnimations();
                    setFailedScreen();
                } catch (Throwable ex) {
                    Logger.logException(ex, "onAnimationEnd Level20Fragment");
                }
            }
        };

        rotateAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ends the zoom-in: starts the round-three spin, then opens the round for taps and
                // starts the timer from zero.
                try {
                    // clear old rotation animators
                    rotationAnimators.clear();
                    if (currentRound == 3) {
                        // Two spin paths: tracked ObjectAnimators change the real rotation
                        // property, while RotateAnimation only transforms the drawing and is
                        // stopped by clearAnimation.
                        if (AnimationFactory.isAnimationScaleNormal()) {
                            for (ImageView v : cardViews) {
                                ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 0f, 360f);
                                // Each card gets a period between 4000 and 4999 ms, so the cards
                                // spin out of step with each other.
                                anim.setDuration(4000 + random.nextInt(1000));
                                anim.setRepeatCount(ObjectAnimator.INFINITE);
                                anim.setRepeatMode(ObjectAnimator.RESTART);
                                anim.setInterpolator(new LinearInterpolator());
                                anim.start();
                                rotationAnimators.add(anim);
                            }
                        } else {
                            for (ImageView v : cardViews) {
                                Animation anim = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                anim.setInterpolator(new LinearInterpolator());
                                anim.setDuration(4000 + random.nextInt(1000));
                                anim.setRepeatCount(Animation.INFINITE);
                                anim.setRepeatMode(Animation.RESTART);
                                v.startAnimation(anim);
                            }
                        }
                    }
                    // The round only counts as open from here, so taps during the zoom-in are
                    // dropped by onClick.
                    roundEnded = false;
                    startRoundTimer(0);
                    animating = false;
                } catch (Throwable ex) {
                    Logger.logException(ex, "onAnimationEnd2 Level20Fragment");
                }
            }
        };

        nextRoundAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);

                    // On the last round the round scores are complete, so stars are computed;
                    // otherwise startRound shows the next round's message.
                    if (currentRound == totalRounds) { // last round finished
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        animating = false;
                        startRound();
                    }
                } catch (Throwable ex) {
                    Logger.logException(ex, "onAnimationEnd3 Level20Fragment");
                }
            }
        };
    }

    /**
     * Advances currentRound and loads that round's texts and time limit; startRound and
     * restartRound rely on this increment.
     */
    private void setupNextRound() {
        clearCardAnimations();
        currentRound++;
        animating = true;
        inputLocked = true;
        // Drops any winners left from an earlier round, so a fresh deal starts from an empty
        // queue.
        pendingWinnerViews.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level20_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = ((round1Time));
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = ((round2Time));
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = ((round3Time));
        }
        roundText = getRoundText();
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Cleared so a tap during the next round's message cannot play the fail zoom-out.
        cardsRevealed = false;
    }

    /**
     * stops all card animations and resets the rotation of the animated cards to 0,
     * this also clears all rotation animations
     */
    private void clearCardAnimations() {
        try {
            for (ImageView v : cardViews) {
                v.clearAnimation(); // clear animations
            }
            // reset the rotation of the cards animated by the rotation animators
            if (rotationAnimators != null && rotationAnimators.size() > 0) {
                // clearAnimation does not touch ObjectAnimator rotation, so each tracked card is
                // cancelled and set back to 0 with a zero-length animator.
                for (ObjectAnimator anim : rotationAnimators) {
                    View v = (View) anim.getTarget();
                    anim.cancel();
                    anim = ObjectAnimator.ofFloat(v, "rotation", 0f);//set rotation back to 0
                    anim.setDuration(0);
                    anim.start();
                    anim.cancel();
                }
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in restoreSelectedAnimation:");
        }
    }

    /**
     * sets visibility for all cards views
     */
    private void setCardsVisibility(int visibility) {
        for (ImageView v : cardViews) {
            v.setVisibility(visibility);
        }
    }

    /**
     * sets a fail screen when user fails
     */
    private void setFailedScreen() {
        try {
            // The failed screen needs getString and the callback, so a detached fragment stops
            // here.
            if (!isAdded()) return;

            //set level header message
            if (timeUp) {
                // Time-up and wrong-tap failures show different rule texts; the flag is reset so
                // the next failure is judged afresh.
                this.ruleText = getString(R.string.time_is_up);
                this.timeUp = false;
            } else {
                this.ruleText = getString(R.string.level20_tapped_wrong_face);
            }
            this.tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);
        } catch (Throwable t) {
            Logger.logException(t, "Level20Fragment setFailedScreen");
        }
    }

    /**
     * starts the round timer thread
     *
     * @param startTime time from which to start
     */
    private void startRoundTimer(int startTime) {
        // startTime is the tick count to resume from; every call shown passes 0.
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // Runs on the Timer thread every tickInterval ms, first at once, so elapsedTicks reaches
        // startTime + 1 on the first run.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A won or failed round, or a stopped level, ends the task on its next tick.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // Example: with maxTime 180, the task that raises elapsedTicks to 180 cancels
                    // itself and reports the timeout.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            // notify that failed
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            // getActivity can be null once the fragment is detached; with no UI
                            // thread to post to, the timeout is dropped.
                            Activity activity = getActivity();
                            if (activity == null) {
                                this.cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again on the UI thread, because a final correct
                                        // tap may end the round between the timer tick and this
                                        // post.
                                        if (!roundEnded) {
                                            roundEnded = true;
                                            timeUp = true;
                                            showWrongAnimation();
                                        }
                                    } catch (Throwable t) {
                                        Logger.reportException(t, "runOnUiThread Level20Fragment", true);
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Shared failure path for a wrong tap and a timeout: hides the bar, marks the round ended and
     * reveals the missed faces.
     */
    private void showWrongAnimation() {
        try {
            if(!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            inputLocked = false; // dont' allow input while waiting to reveal all faces
            roundEnded = true;
            wrongView.bringToFront();
            // reveal the winner faces that were not tapped
            for (int i = 0, count = pendingWinnerViews.size(); i < count; i++) {
                // The count is taken before the loop because each poll shrinks the queue; every
                // untapped winner gets the round's red face.
                ImageView v = (ImageView) pendingWinnerViews.poll();
                v.setImageResource(winnerFaceResource);
            }
            // After the bounce, cardsRevealed becomes true, so the next tap anywhere runs the fail
            // zoom-out in onClick.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;
                        // Called on the animator's end, which can come after detach, so isAdded is
                        // checked first.
                        animating = false;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            cardsRevealed = false;
                            return;
                        }
                        cardsRevealed = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception animating Wrong in Level20Fragment");
        }
    }

    /**
     * initializes all views
     */
    private void initViews() {
        // Creates the collections and listeners before building the grid, because the cards
        // register this fragment as their click listener.
        AnimationFactory.init();
        chosenCardIndices = new ArrayList<>();
        rotationAnimators = new ArrayList<>();
        pendingWinnerViews = new ArrayDeque<>();
        createAnimationListeners();
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // Passed to callback.showMessage by startRound as that message's delay.
        delay = 10000;
        final LinearLayout grid = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        grid.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        grid.setLayoutParams(gridParams);

        // 12 rows by 7 columns give 84 cards, indexed 0 to 83 row by row, which is the range
        // nextRound draws from.
        cardViews = new ArrayList<>(84);

        final int cardColor = getResources().getColor(R.color.level1_card_background);
        final int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        final Activity activity = getActivity();

        int columns = 7;
        int rows = 12;
        for (int i = 0; i < rows; i++) {

            LinearLayout horizontalLayout = new LinearLayout(activity);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            horizontalLayout.setLayoutParams(params);

            for (int j = 0; j < columns; j++) {

                ImageView v = new ImageView(activity);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1f;
                params.setMargins(margin, margin, margin, margin);
                // All cards share one id; onClick tells winners apart by their tag, not by id.
                v.setId(R.id.card0);
                v.setLayoutParams(params);
                v.setBackgroundColor(cardColor);
                // The background layout also gets this listener, so a tap anywhere after a failure
                // reveal can dismiss the cards.
                v.setOnClickListener(this);
                cardViews.add(v);

                horizontalLayout.addView(v);
            }
            grid.addView(horizontalLayout);
        }

        random = new Random();
        // The animator takes the grid size and the card list, which nextRound and onClick use to
        // zoom the cards in and out.
        cardsAnimator = new CardAnimator(rows, columns, cardViews);
        cardsAnimator.setDuration(400);
        cardsAnimator.setDelay(400);
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * A pause while a round is set up fails the level, unless the missed faces are already shown;
     * after the final winning tap the timer reference is null and nothing is shown.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundTimer != null) {
            if (!cardsRevealed)
                callback.showFailedScreen(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
        }
    }

    /**
     * Draws again until it finds an index not yet in chosenCardIndices. The list must hold fewer
     * indices than the range allows, or this never returns, so nextRound clears it every round.
     */
    public int randomUniqueIndex(int minInclusive, int maxInclusive) {
        // For (0, 83) this is nextInt(84), which gives 0 to 83 inclusive.
        int idx = random.nextInt((maxInclusive - minInclusive) + 1) + minInclusive;
        if (chosenCardIndices.contains(idx)) {
            return randomUniqueIndex(minInclusive, maxInclusive);// try again
        }
        chosenCardIndices.add(idx); // add unique index to the list
        return idx;
    }

    /**
     * Lower total ticks earn more stars. Example with limits of 180, 280 and 370 ticks (total
     * 830): a sum of 500 is under 581 (70%) for 5 stars, 600 is under 622.5 (75%) for 4, 680 is
     * under 705.5 (85%) for 3, 750 is under 763.6 (92%) for 2, and 800 gives 1.
     */
    @Override
    public void calculateStars() {
        int totalScore = round1Time + round2Time + round3Time;
        // Each round's score is the elapsedTicks at its last correct tap, as put by onClick or
        // passRoundWithMaximum.
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (score < (0.70 * totalScore)) {
            starCount = 5;
        } else if (score < (0.75 * totalScore)) {
            starCount = 4;
        } else if (score < (0.85 * totalScore)) {
            starCount = 3;
        } else if (score < (0.92 * totalScore)) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupNextRound adds one, so a retry steps back to replay the same round, while a
            // full restart drops to 0 and begins at round 1.
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Resets the cards, loads the next round's settings and shows its message; the deal happens
     * later in nextRound.
     */
    @Override
    public void startRound() {
        clearCardAnimations();
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Cards are made visible again, after the zoom-outs left them invisible.
        setCardsVisibility(View.VISIBLE);
        // Must run each round: randomUniqueIndex only returns when fewer than 84 indices are
        // taken.
        chosenCardIndices.clear();
        if (currentRound == 1) {
            // all happy except 3 sad faces
            for (ImageView v : cardViews) {
                v.setBackgroundColor(Color.TRANSPARENT);
                v.setImageResource(R.drawable.face_happy);
                v.setTag(null);
            }
            // set 3 distinct random cards to sad faces
            for (int i = 0; i < 3; i++) {
                // Three distinct cards get the odd face and the "winner" tag that onClick checks.
                int idx = randomUniqueIndex(0, 83);
                ImageView v = cardViews.get(idx);
                v.setImageResource(R.drawable.face_sad);
                v.setTag("winner");
                pendingWinnerViews.add(v);
            }
            // Red version of the odd face, shown on missed winners when the round fails.
            winnerFaceResource = R.drawable.face_sad_red;
        } else if (currentRound == 2) {
            // all sad except 5 happy faces
            for (ImageView v : cardViews) {
                v.setBackgroundColor(Color.TRANSPARENT);
                v.setImageResource(R.drawable.face_sad);
                v.setTag(null);
            }
            // set 5 distinct random cards to happy faces
            for (int i = 0; i < 5; i++) {
                int idx = randomUniqueIndex(0, 83);
                ImageView v = cardViews.get(idx);
                v.setImageResource(R.drawable.face_happy);
                v.setTag("winner");
                pendingWinnerViews.add(v);
            }
            // Rounds 2 and 3 deal the same layout; only round 3 adds the spin in the zoom-in
            // listener.
            winnerFaceResource = R.drawable.face_happy_red;
        } else if (currentRound == 3) {
            // all sad except 5 happy faces
            for (ImageView v : cardViews) {
                v.setBackgroundColor(Color.TRANSPARENT);
                v.setImageResource(R.drawable.face_sad);
                v.setTag(null);
            }
            // set 5 distinct random cards to happy faces
            for (int i = 0; i < 5; i++) {
                int idx = randomUniqueIndex(0, 83);
                ImageView v = cardViews.get(idx);
                v.setImageResource(R.drawable.face_happy);
                v.setTag("winner");
                pendingWinnerViews.add(v);
            }
            winnerFaceResource = R.drawable.face_happy_red;
        }
        // shows cards
        cardsAnimator.animate(rotateAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Gives the current round a fixed score of 56% of its limit, e.g. 180 ticks gives (int) 100.8
     * = 100, which alone is under the 70% line for five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        // put max possible time in curenty round time
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.56));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease() {
        // roundEnded is set before the timer is cancelled, so a tick already running also stops
        // itself.
        releaseViews();
        callback = null;
        roundEnded = true;
        if (roundTimer != null) {
            roundTimer.cancel();
        }

        wrongView = null;
        cardsAnimator = null;
        failAnimationListener = null;
        rotateAnimationListener = null;
        nextRoundAnimationListener = null;

        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        // The timer stops with the level; only after the last round are the cards unspun here.
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        if (currentRound == totalRounds)
            clearCardAnimations();
    }

    @Override
    public void onClick(View v) {
        // After a round ends, taps only dismiss the revealed faces, and only once per reveal,
        // since cardsRevealed is cleared at once.
        if (roundEnded) {
            if (cardsRevealed) {
                cardsRevealed = false;
                cardsAnimator.animate(failAnimationListener, CardAnimator.ZoomMode.OUT
                        , CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
            return;
        }
        // Background taps, taps before the zoom-in ends and taps after a failure are dropped here.
        if (v.getId() == R.id.relativeLayout || !inputLocked || animating) return;
        // if has tag , user tapped the winner
        if (v.getTag() != null) {
            // update score with the time spent so far
            roundScores.put(currentRound, elapsedTicks);
            v.setTag(null); // null tag so cannot be tapped again
            ((ImageView)v).setImageResource(0);
            pendingWinnerViews.remove(v); // remove from pending
            // check if there are no more pending
            if (pendingWinnerViews.size() == 0) { // no more tappings for ending the round
                // Blocks further taps and stops the timer before the zoom-out, so a late tick
                // cannot report a timeout for a won round.
                animating = true;
                roundEnded = true;
                roundTimer.cancel(); // this is important
                roundTimer = null;
                // hide all cards
                cardsAnimator.animate(nextRoundAnimationListener, CardAnimator.ZoomMode.OUT
                        , CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else { // non winner selected, round fails
            // The failure is flagged before the reveal, so taps during the bounce are dropped
            // until cardsRevealed is set.
            roundEnded = true;
            inputLocked = false;
            showWrongAnimation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once; a later call reuses rootView and its cards and resets only
        // the progress bar.
        if (rootView == null) {
            initScores();
            levelNumber = 20;
            totalRounds = 3;
            rootView = (inflater.inflate(R.layout.fragment_level20, container, false));
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // Reads the fragment arguments on every create, including a reused view.
        handleExtra(getArguments());
        return rootView;
    }
}
