/*
 * Runs a five-round timed level in which twenty card views spin at their own speeds and the player
 * must tap the one correct card before the progress bar fills. startRound prepares the texts, the
 * spin periods and the time limit through setupRound, then asks the callback to show the round
 * message. nextRound shuffles and animates the cards and starts a Timer that counts ticks. A tap
 * on the correct card stores the elapsed ticks as the round score and moves on, or computes stars
 * after the last round. A wrong tap or a timeout reveals the correct card, and a later tap opens
 * the failed screen; roundEnded, timerActive and inputReady coordinate the Timer thread, UI
 * callbacks and clicks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

// Level 295: find the correct wheel among the spinning cards before the time runs out
public class CardWheelFragment extends BaseLevelFragment implements View.OnClickListener
{
    /**
     * View id of the card that counts as correct this round; it is compared with the tapped view's
     * id in onClick.
     */
    private int correctCardId;
    /**
     * The twenty card views, reshuffled every round, so list position decides which card is
     * correct and which spin period it gets.
     */
    private List<ImageView> cardViews;
    private Timer progressTimer;

    /**
     * Spin period in milliseconds for the card at the same list position, meaning the time for one
     * full turn, refilled by setupRound for each round.
     */
    private List<Long> cardDelays;

    /**
     * Set when the timer expires, so showFailedScreen can pick the time-is-up message over the
     * wrong-card message; cleared once used.
     */
    private boolean timeUp;
    /**
     * Only meaningful after the round has ended: when true, the next tap on any card opens the
     * failed screen.
     */
    private boolean inputReady;
    /**
     * True while the tick timer counts for a round; onClick only judges a tap when this is set and
     * the round has not ended.
     */
    private boolean timerActive;

    private TextView tapToContinueTextView;
    private ImageView firstCardView;

    /**
     * Chooses property animators (rotation) over view RotateAnimations; decided once in initViews.
     */
    private boolean useObjectAnimator;
    private final List<ObjectAnimator> animators = new ArrayList<>();

    /**
     * Time limit per round in ticks: milliseconds divided by the tick interval, so round 1 allows
     * 7000 ms worth of ticks.
     */
    private final int durationRound1 = 7000 / tickInterval;
    private final int durationRound2 = 9000 / tickInterval;
    private final int durationRound3 = 18000 / tickInterval;
    private final int durationRound4 = 21000 / tickInterval;
    private final int durationRound5 = 26000 / tickInterval;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as failing the current round; the failed screen is shown with the
        // pause-specific reason.
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    /**
     * Scores are elapsed ticks, so fewer ticks means faster play and more stars. For example, with
     * a total of 1000 ticks, a sum of 560 is below 570 and gives five stars, 700 gives three, and
     * 900 or more leaves one.
     */
    @Override
    public void calculateStars() {
        int totalDuration = durationRound1 + durationRound2 + durationRound3 + durationRound4 + durationRound5;

        int totalRoundPoints = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) +
                roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (totalRoundPoints < totalDuration * 0.57) {
            starCount = 5;
        } else if (totalRoundPoints < totalDuration * 0.69) {
            starCount = 4;
        } else if ((totalRoundPoints < totalDuration * 0.77)) {
            starCount = 3;
        } else if ((totalRoundPoints < totalDuration * 0.89)) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound always increments currentRound, so stepping back one replays the same
            // round (failing round 3 gives 3, then 2, then 3 again) and resetting to 0 restarts at
            // round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            roundEnded = false;

            startRound();

        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // setupRound must run before the message is shown, because it fills the header, rule and
        // round texts that the callback displays.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Uses the cardDelays filled by setupRound; with an empty list the index lookup throws and
        // startWheelAnimations only logs it, leaving the cards still.
        startWheelAnimations();
        startTimer(0);
    }

    /**
     * Stores 56 percent of the round's tick limit as its score. If every round is passed this way,
     * the sum stays at or below 56 percent of the total, which is under the 57 percent five-star
     * threshold.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int)(durationRound1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int)(durationRound2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int)(durationRound3 * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int)(durationRound4 * 0.56));
                } else {//round 5
                    roundScores.put(currentRound, (int)(durationRound5 * 0.56));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    private void startTimer(final int startTicks) {

        timerActive = true;
        // Captured so a task left over from an earlier round cannot end the current one; the UI
        // runnable checks it against currentRound.
        final int round = currentRound;
        elapsedTicks = startTicks;

        // The bar's maximum equals the tick limit, so each tick advances it by one step and a full
        // bar means time is up.
        progressBar.setMax(maxTime);

        // Only one tick timer may run at a time; a previous one is cancelled before the new one is
        // scheduled.
        if (progressTimer != null) progressTimer.cancel();
        progressTimer = new Timer();
        // The first tick runs immediately, with no initial delay, so elapsedTicks reaches
        // startTicks + 1 straight away. The task runs on the Timer thread, not the UI thread.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // The task stops itself once the round has ended, for example after a tap or
                // release, or once the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Reaching the limit ends counting: the bar is reset to empty, and the timeout is
                // handled on the UI thread, where the state is checked again.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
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
                                // A tap may have ended the round, or a new round may have begun,
                                // between scheduling and running this runnable; either case skips
                                // the timeout.
                                if (!roundEnded && round == currentRound) {
                                    timeUp = true;
                                    showWrongAnimation();
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as lost, for both a wrong tap and a timeout, and reveals the correct card by
     * giving it a different image from the other cards.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }

            progressBar.setVisibility(View.INVISIBLE);
            timerActive = false;
            roundEnded = true;
            firstCardView.setImageResource(R.drawable.ic_wheel);

            // Enables the tap-to-continue input after 1.5 seconds even if the bounce animation's
            // end callback does not arrive.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputReady = true;
                }
            }, 1500);

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        if (getActivity() == null) {
                            inputReady = false;
                            return;
                        }
                        // After this, a tap on any card opens the failed screen through onClick.
                        inputReady = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * One anticlockwise turn per duration milliseconds, repeated without end at constant speed
     * around the view's centre.
     */
    private RotateAnimation createReverseSpinAnimation(long duration) {

        RotateAnimation rotateAnimation = new RotateAnimation(
                0f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        return rotateAnimation;
    }

    /**
     * Clockwise counterpart of createReverseSpinAnimation with the same timing rules.
     */
    private RotateAnimation createSpinAnimation(long duration) {

        RotateAnimation rotateAnimation = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        return rotateAnimation;
    }

    private void initViews() {

        // Decided once per view creation; startWheelAnimations uses it to pick between
        // createRotation/createReverseRotation and the RotateAnimation builders.
        useObjectAnimator = AnimationFactory.isAnimationScaleNormal();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        random = new Random();

        cardDelays = new ArrayList<>(9);
        cardViews = new ArrayList<>(9);
        cardViews.add((ImageView) rootView.findViewById(R.id.card1));
        cardViews.add((ImageView) rootView.findViewById(R.id.card2));
        cardViews.add((ImageView) rootView.findViewById(R.id.card3));
        cardViews.add((ImageView) rootView.findViewById(R.id.card4));
        cardViews.add((ImageView) rootView.findViewById(R.id.card5));
        cardViews.add((ImageView) rootView.findViewById(R.id.card6));
        cardViews.add((ImageView) rootView.findViewById(R.id.card7));
        cardViews.add((ImageView) rootView.findViewById(R.id.card8));
        cardViews.add((ImageView) rootView.findViewById(R.id.card9));
        cardViews.add((ImageView) rootView.findViewById(R.id.card10));
        cardViews.add((ImageView) rootView.findViewById(R.id.card11));
        cardViews.add((ImageView) rootView.findViewById(R.id.card12));
        cardViews.add((ImageView) rootView.findViewById(R.id.card13));
        cardViews.add((ImageView) rootView.findViewById(R.id.card14));
        cardViews.add((ImageView) rootView.findViewById(R.id.card15));
        cardViews.add((ImageView) rootView.findViewById(R.id.card16));
        cardViews.add((ImageView) rootView.findViewById(R.id.card17));
        cardViews.add((ImageView) rootView.findViewById(R.id.card18));
        cardViews.add((ImageView) rootView.findViewById(R.id.card19));
        cardViews.add((ImageView) rootView.findViewById(R.id.card20));
        // Every card shares this fragment's onClick; cards are told apart only by view id.
        for (ImageView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Clears last round's animations and flags, advances currentRound, then sets the texts, the
     * tick limit and the twenty spin periods for the new round. Any round number above 4 uses the
     * round 5 settings.
     */
    private void setupRound() {
        clearAnimations();

        currentRound++;
        timeUp = false;
        inputReady = false;
        roundEnded = false;
        cardDelays.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level24_rule_1);

            //want to set the max time for this round as maxtime * tickrate
            maxTime = durationRound1;

            // Periods are read by list position after shuffling, so the first value always belongs
            // to the correct card; in round 1 it turns once every 2.5 seconds.
            cardDelays.add(2500L);
            cardDelays.add(3600L);
            cardDelays.add(8000L);
            cardDelays.add(4250L);
            cardDelays.add(5250L);
            cardDelays.add(6200L);
            cardDelays.add(9000L);
            cardDelays.add(6400L);
            cardDelays.add(4550L);
            cardDelays.add(4950L);

            cardDelays.add(3950L);
            cardDelays.add(3950L);
            cardDelays.add(3950L);
            cardDelays.add(3950L);
            cardDelays.add(3950L);
            cardDelays.add(3850L);
            cardDelays.add(3750L);
            cardDelays.add(3650L);
            cardDelays.add(3550L);
            cardDelays.add(3450L);
            cardDelays.add(3350L);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);

            maxTime = durationRound2;

            cardDelays.add(1800L);
            cardDelays.add(2400L);
            cardDelays.add(2600L);
            cardDelays.add(2850L);
            cardDelays.add(3050L);
            cardDelays.add(2300L);
            cardDelays.add(2350L);
            cardDelays.add(4400L);
            cardDelays.add(4400L);
            cardDelays.add(4400L);

            cardDelays.add(4400L);
            cardDelays.add(4400L);
            cardDelays.add(4550L);
            cardDelays.add(3000L);
            cardDelays.add(3100L);
            cardDelays.add(3080L);
            cardDelays.add(3180L);
            cardDelays.add(2680L);
            cardDelays.add(2780L);
            cardDelays.add(2880L);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);

            // Round 3 has the longest limit after round 5, and its periods are long, so the cards
            // turn slowly.
            maxTime = durationRound3;

            cardDelays.add(8000L);
            cardDelays.add(11800L);
            cardDelays.add(11600L);
            cardDelays.add(11500L);
            cardDelays.add(10050L);
            cardDelays.add(13600L);
            cardDelays.add(12700L);
            cardDelays.add(11800L);
            cardDelays.add(11600L);
            cardDelays.add(10450L);

            cardDelays.add(10450L);
            cardDelays.add(10450L);
            cardDelays.add(10450L);
            cardDelays.add(10450L);
            cardDelays.add(10950L);
            cardDelays.add(10850L);
            cardDelays.add(10750L);
            cardDelays.add(10650L);
            cardDelays.add(10550L);
            cardDelays.add(10450L);

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);

            maxTime = durationRound4;

            // Round 4 periods are all under two seconds, so every card turns fast; the correct
            // card turns once every 990 ms.
            cardDelays.add(990L);
            cardDelays.add(1720L);
            cardDelays.add(1750L);
            cardDelays.add(1860L);
            cardDelays.add(1870L);
            cardDelays.add(1880L);
            cardDelays.add(1890L);
            cardDelays.add(1600L);
            cardDelays.add(1600L);
            cardDelays.add(1600L);

            cardDelays.add(1600L);
            cardDelays.add(1600L);
            cardDelays.add(1800L);
            cardDelays.add(1700L);
            cardDelays.add(1780L);
            cardDelays.add(1650L);
            cardDelays.add(1670L);
            cardDelays.add(1690L);
            cardDelays.add(1710L);
            cardDelays.add(1725L);

        } else {
            headerText = getString(R.string.success_congrats);
            // Only the last round uses the second rule text.
            ruleText = getString(R.string.level24_rule_2);

            maxTime = durationRound5;

            cardDelays.add(17400L);
            cardDelays.add(12500L);
            cardDelays.add(13205L);
            cardDelays.add(13100L);
            cardDelays.add(11100L);
            cardDelays.add(11300L);
            cardDelays.add(11400L);
            cardDelays.add(11500L);
            cardDelays.add(11600L);
            cardDelays.add(11600L);

            cardDelays.add(11600L);
            cardDelays.add(11600L);
            cardDelays.add(11600L);
            cardDelays.add(12400L);
            cardDelays.add(12500L);
            cardDelays.add(12600L);
            cardDelays.add(12700L);
            cardDelays.add(12800L);
            cardDelays.add(12900L);
            cardDelays.add(12650L);
        }
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueTextView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        // Input stays disabled until a round is lost; showWrongAnimation turns it back on.
        inputReady = false;
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            // timeUp is cleared here so a later wrong tap in a replayed round is not reported as a
            // timeout.
            if (timeUp) {
                ruleText = getString(R.string.level24_time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level24_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);

        } catch (Throwable t) {
            Logger.logException(t, "Level152Fragment setFailedScreen");
        }
    }

    /**
     * Shuffles the cards, marks the card at position 0 as correct, and starts each card spinning
     * with its period. From round 2 on, even positions spin anticlockwise; in round 1 every card
     * spins clockwise.
     */
    private void startWheelAnimations() {
        try {
            if (!isAdded()) {
                return;
            }

            // Either kind of animation may be left from a previous round, so both are cleared
            // before new ones start.
            clearAnimations();

            //mix the card views
            Collections.shuffle(cardViews);

            //first card view is always correct
            for (int i = 0; i < cardViews.size(); i++) {
                ImageView cardView = cardViews.get(i);
                if (i == 0) {
                    correctCardId = cardView.getId();
                    firstCardView = cardView;
                }
                // For example, in round 2 the correct card at position 0 spins anticlockwise once
                // every 1800 ms, while position 1 spins clockwise every 2400 ms.
                if (i % 2 == 0 && currentRound > 1) {
                    if (useObjectAnimator) {
                        ObjectAnimator objectAnimator = createReverseRotation(cardDelays.get(i), cardView);
                        animators.add(objectAnimator);
                        objectAnimator.start();
                    } else {
                        //reverse spin (ANTI-CLOCKWISE)
                        cardView.startAnimation(createReverseSpinAnimation(cardDelays.get(i)));
                    }
                } else {
                    if (useObjectAnimator) {
                        ObjectAnimator objectAnimator = createRotation(cardDelays.get(i), cardView);
                        animators.add(objectAnimator);
                        objectAnimator.start();
                    } else {
                        //clockwise
                        cardView.startAnimation(createSpinAnimation(cardDelays.get(i)));
                    }
                }
                // All cards get the same image while spinning; showWrongAnimation later swaps the
                // correct card's image to reveal it.
                cardView.setImageResource(R.drawable.ic_wheel_black);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level152Fragment startAnimatingWheels");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended also makes any timer task still scheduled cancel itself on its
        // next tick.
        roundEnded = true;
        try {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        } catch (Throwable t) {
        }
        clearAnimations();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        clearAnimations();

        if (progressTimer != null) progressTimer.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The first GameCallback found is kept; a callback set earlier is not replaced by a later
        // attach.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // After a loss, the first tap once input is ready opens the failed screen; inputReady is
        // cleared first so repeated taps do not open it twice.
        if (roundEnded) {
            if (inputReady) {
                inputReady = false;
                showFailedScreen();
            }
        } else if (timerActive) {

            // The timer is stopped and the round marked ended before judging the tap, so a pending
            // timeout runnable sees roundEnded and does nothing.
            progressTimer.cancel();
            roundEnded = true;

            if (v.getId() == correctCardId) {
                // The score is the number of ticks counted so far, so a faster correct tap gives a
                // lower score and more stars.
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showWrongAnimation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view and its setup are created only once and reused when the fragment's view is
        // created again; the progress bar is reset every time.
        if (rootView == null) {
            initScores();
            super.levelNumber = 295;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level295, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Stops both kinds of card animation: view animations by clearing each card, and property
     * animators by cancelling and forgetting them.
     */
    public void clearAnimations() {
        try {
            for (ImageView view : cardViews) {
                view.clearAnimation();
            }
            if (animators.size()>0) {
                for (ObjectAnimator animator : animators) {
                    animator.cancel();
                }
                animators.clear();
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level152Fragment");
        }
    }

    /**
     * Property-animator version of the anticlockwise spin: one turn per time milliseconds,
     * repeated without end at constant speed.
     */
    ObjectAnimator createReverseRotation(long time, View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, -360f);
        objectAnimator.setDuration(time);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.setInterpolator(new LinearInterpolator());
        return objectAnimator;
    }

    /**
     * Clockwise property-animator spin with the same timing as createReverseRotation.
     */
    ObjectAnimator createRotation(long time, View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        objectAnimator.setDuration(time);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.setInterpolator(new LinearInterpolator());
        return objectAnimator;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The older Activity-based attach follows the same rule as the Context version: keep the
        // first GameCallback found.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
