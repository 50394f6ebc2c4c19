/*
 * Runs a five-round timed level in which twelve wheel images spin at different speeds and the
 * player must tap one chosen card. setupRound picks the round's rule text, time limit and rotation
 * periods. nextRound then calls startWheelAnimations, which shuffles those periods onto the cards
 * and remembers the card given the first period, and startTimer, which counts ticks on a
 * background Timer. A tap on that card stores the elapsed ticks as the round score and moves on,
 * while a wrong tap or a timeout reveals the card and leads to the failed screen. After the last
 * round calculateStars turns the summed tick counts into one to five stars.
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
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Level 152; inflates the layout fragment_level152.
 */
public class RotatingCardsFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Property animators started in the current pass, kept so clearAnimations can cancel them,
     * since View.clearAnimation only stops the RotateAnimation path.
     */
    private final List<ObjectAnimator> animators = new ArrayList<>();
    /**
     * Round limits in timer ticks rather than milliseconds: each is a millisecond budget divided
     * by tickInterval, so with a tickInterval of 100 round 1 allows 6000 / 100 = 60 ticks. They
     * are also the per-round maximums used by calculateStars and passRoundWithMaximum.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;
    private final int round4Time;
    private final int round5Time;
    /**
     * View id of the card to tap, compared with the clicked view in onClick; correctCard is the
     * same view, kept so showWrongAnswer can reveal it.
     */
    private int correctCardId;
    private List<ImageView> cards;
    private ImageView correctCard;
    /**
     * Set when a timer starts and cleared by showWrongAnswer; onClick judges a card only while
     * this is true and the round has not ended.
     */
    private boolean timerRunning;
    /**
     * Becomes true 1500 ms after a loss or when the wrong-answer bounce ends; the next tap then
     * opens the failed screen once and sets it back to false.
     */
    private boolean canTapContinue;
    /**
     * Indices already handed out by nextUniqueIndex during one startWheelAnimations pass, so each
     * card gets a different entry of delays.
     */
    private HashSet<Integer> usedIndices;
    /**
     * Rotation periods in milliseconds for the current round, refilled by setupRound; entry 0
     * always goes to the correct card.
     */
    private List<Long> delays;
    /**
     * Chosen once in bindViews: true animates the rotation property with ObjectAnimator, false
     * uses RotateAnimation.
     */
    private boolean useObjectAnimator;
    /**
     * startTimer cancels any previous Timer before creating a new one.
     */
    private Timer timer;

    public RotatingCardsFragment() {
        round1Time = 6000 / tickInterval;
        round2Time = 8000 / tickInterval;
        round3Time = 16000 / tickInterval;
        round4Time = 18000 / tickInterval;
        round5Time = 23000 / tickInterval;
    }

    /**
     * Gives every card a distinct period and a spin direction for the round, and picks the target.
     * Returns early when the fragment is detached, and clears leftover animations first so a card
     * never runs two rotations at once.
     */
    private void startWheelAnimations() {
        try {
            if (!isAdded()) {
                return;
            }

            clearAnimations();

            for (int i = 0; i < cards.size(); i++) {
                // A random distinct value in 0..11 used as an index into delays; across the 12
                // cards each value is drawn exactly once, so exactly one card receives index 0.
                int nextIndex = nextUniqueIndex(12);
                ImageView imageView = cards.get(i);
                // The card that gets the first duration of the round is the one to tap
                if (nextIndex == 0L) {
                    correctCardId = imageView.getId();
                    correctCard = imageView;
                }

                // From round 2 on, cards at even list positions (card1, card3, ...) turn
                // counter-clockwise and the rest clockwise; in round 1 every card turns clockwise.
                if (i % 2 == 0 && currentRound > 1) {
                    if (useObjectAnimator) {
                        ObjectAnimator objectAnimator = createCounterClockwiseObjectAnimator(delays.get(nextIndex), imageView);
                        animators.add(objectAnimator);
                        objectAnimator.start();

                    } else {
                        imageView.startAnimation(createCounterClockwiseAnimation(delays.get(nextIndex)));
                    }
                } else {
                    if (useObjectAnimator) {
                        ObjectAnimator objectAnimator = createClockwiseObjectAnimator(delays.get(nextIndex), imageView);
                        animators.add(objectAnimator);
                        objectAnimator.start();

                    } else {
                        imageView.startAnimation(createClockwiseAnimation(delays.get(nextIndex)));
                    }
                }

                // Every card shows the black wheel while spinning; showWrongAnswer switches only
                // the target back to ic_wheel to reveal it.
                imageView.setImageResource(R.drawable.ic_wheel_black);
            }

            // Empties the pool so the next pass or a retry can draw all indices again.
            usedIndices.clear();

        } catch (Throwable th) {
            Logger.logException(th, "Level152Fragment startAnimatingWheels");
        }
    }

    /**
     * Counts ticks from startFrom every tickInterval ms on a background Timer thread, updating the
     * progress bar each tick. round captures the round number at start, so a late tick from an
     * earlier round cannot time out the current one.
     */
    private void startTimer(final int startFrom) {
        timerRunning = true;
        final int round = currentRound;
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once a tap has ended the round or the level was stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // On reaching maxTime (60 ticks in round 1 with a 100 ms tick) the timer cancels
                // itself and empties the bar; the loss is then handled on the UI thread because it
                // touches views.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again on the UI thread, since a tap may have
                                            // ended the round, or a new round begun, between the
                                            // tick and this runnable.
                                            if (!roundEnded && round == currentRound) {
                                                // Read by showFailedScreen to choose the time-is-up
                                                // message over the plain failed one.
                                                timedOut = true;
                                                showWrongAnswer();
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
            }
        }, 0L, tickInterval);
    }

    /**
     * Ends the round as lost, for a wrong tap or a timeout: hides the timer bar, stops further
     * card judging and shows which card was correct.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            progressBar.setVisibility(View.INVISIBLE);

            timerRunning = false;
            roundEnded = true;

            correctCard.setImageResource(R.drawable.ic_wheel);

            // Lets a tap continue after 1500 ms even if the bounce has not finished yet.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canTapContinue = true;
                }
            }, 1500L);


            wrongView.bringToFront();

            // When the bounce ends, the tap-to-continue prompt is posted and tapping stays enabled
            // only while the fragment still has an activity.
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            canTapContinue = false;
                        } else {
                            canTapContinue = true;
                        }
                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * One full counter-clockwise turn around the card's centre every duration ms, repeated forever
     * at constant speed; a smaller duration means a faster wheel.
     */
    private RotateAnimation createCounterClockwiseAnimation(long duration) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    /**
     * Clockwise counterpart, turning from 0 to 360 degrees.
     */
    private RotateAnimation createClockwiseAnimation(long duration) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    /**
     * Run once from the first onCreateView: finds the views, creates the random source and
     * collections, and makes this fragment the click listener of all twelve cards.
     */
    private void bindViews() {
        useObjectAnimator = AnimationFactory.isAnimationScaleNormal();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        usedIndices = new HashSet<>();
        delays = new ArrayList(9);

        cards = new ArrayList<>(9);
        cards.add((ImageView) rootView.findViewById(R.id.card1));
        cards.add((ImageView) rootView.findViewById(R.id.card2));
        cards.add((ImageView) rootView.findViewById(R.id.card3));
        cards.add((ImageView) rootView.findViewById(R.id.card4));
        cards.add((ImageView) rootView.findViewById(R.id.card5));
        cards.add((ImageView) rootView.findViewById(R.id.card6));
        cards.add((ImageView) rootView.findViewById(R.id.card7));
        cards.add((ImageView) rootView.findViewById(R.id.card8));
        cards.add((ImageView) rootView.findViewById(R.id.card9));
        cards.add((ImageView) rootView.findViewById(R.id.card10));
        cards.add((ImageView) rootView.findViewById(R.id.card11));
        cards.add((ImageView) rootView.findViewById(R.id.card12));

        for (ImageView imageView : cards) {
            imageView.setOnClickListener(this);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Prepares the next round without starting it: clears animations, increments currentRound,
     * resets round flags and loads the time limit and periods. In the values, entry 0, the
     * target's period, is the shortest in rounds 1 to 4, so the fastest wheel is correct there,
     * and the longest in round 5, where the rule text switches to level24_rule_2, so the slowest
     * is correct.
     */
    private void setupRound() {
        clearAnimations();

        currentRound++;
        timedOut = false;
        canTapContinue = false;
        roundEnded = false;

        usedIndices.clear();
        delays.clear();

        if (currentRound == 1) {
            // Only the first round uses the level title as header; later rounds open with a
            // congratulation.
            headerText = getLevelTitle();
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round1Time;

            delays.add(2500L);
            delays.add(3600L);
            delays.add(8000L);
            delays.add(4250L);
            delays.add(5250L);
            delays.add(6200L);
            delays.add(9000L);
            delays.add(6400L);

            delays.add(4550L);
            delays.add(4950L);
            delays.add(3950L);
            delays.add(3850L);
            delays.add(3750L);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round2Time;

            delays.add(2000L);
            delays.add(2400L);
            delays.add(2600L);
            delays.add(2850L);
            delays.add(3050L);

            delays.add(2300L);
            delays.add(2350L);
            delays.add(4400L);

            delays.add(4550L);
            delays.add(3000L);
            delays.add(3100L);
            delays.add(3080L);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round3Time;

            delays.add(9700L);
            delays.add(11800L);
            delays.add(11600L);
            delays.add(11500L);
            delays.add(10050L);

            delays.add(13600L);
            delays.add(12700L);
            delays.add(11800L);

            delays.add(11600L);
            delays.add(10450L);
            delays.add(10950L);
            delays.add(10850L);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round4Time;

            delays.add(1400L);
            delays.add(1720L);
            delays.add(1750L);
            delays.add(1860L);
            delays.add(1870L);
            delays.add(1880L);
            delays.add(1890L);
            delays.add(1600L);
            delays.add(1800L);
            delays.add(1700L);
            delays.add(1780L);
            delays.add(1650L);
        } else {
            // Every round after 4 lands here; with totalRounds set to 5 that is round 5.
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_2);
            maxTime = round5Time;

            delays.add(14000L);
            delays.add(12500L);
            delays.add(13205L);
            delays.add(13100L);
            delays.add(11100L);
            delays.add(11300L);
            delays.add(11400L);
            delays.add(11500L);
            delays.add(11600L);
            delays.add(12400L);
            delays.add(12500L);
            delays.add(12600L);
        }

        // Hides the wrong marker and clears the prompt left over from a lost attempt.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueTextView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        canTapContinue = false;

    }

    /**
     * Draws from 0..range-1 and retries recursively until a value not in usedIndices comes up. It
     * only ends while fewer than range values are used; for the twelfth card one value is left, so
     * several retries are likely.
     */
    private int nextUniqueIndex(int range){
        int next = random.nextInt(range);
        if(usedIndices.contains(next)){
            return nextUniqueIndex(range);
        } else {
            usedIndices.add(next);
            return next;
        }
    }

    /**
     * Builds the failed-screen texts, using the time-is-up message and resetting timedOut when the
     * loss came from the timer.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            if (timedOut) {
                ruleText = getString(R.string.level24_time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level24_failed);
            }

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);
        } catch (Throwable th) {
            Logger.logException(th, "Level152Fragment setFailedScreen");
        }
    }

    /**
     * A pause during this level counts as a failure, reported with its own message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailedScreen(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    /**
     * Scores are elapsed ticks, so lower is better. The five scores are summed and compared with
     * the summed limits: under 57% gives 5 stars, under 69% 4, under 77% 3, under 89% 2, otherwise
     * 1. With a 100 ms tick the limit total is 60+80+160+180+230 = 710, so a total of 400 (under
     * 404.7) earns 5 stars.
     */
    @Override
    public void calculateStars() {
        int maxTotal = round1Time + round2Time + round3Time + round4Time + round5Time;
        // get returns Integer values that are unboxed here, so all five rounds need a stored score
        // before this runs.
        int actualTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (actualTotal < 0.57 * maxTotal) {
            starCount = 5;
        } else if (actualTotal < 0.69 * maxTotal) {
            starCount = 4;
        } else if (actualTotal < 0.77 * maxTotal) {
            starCount = 3;
        } else if (actualTotal < 0.89 * maxTotal) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        // setupRound increments currentRound, so a retry lowers it by one to replay the same
        // round, while a full restart sets 0 to begin at round 1.
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Only prepares the round and shows its message; the wheels and the timer start in
        // nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText,
                tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Spins up the wheels for the round, then starts the tick count from zero.
        startWheelAnimations();
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 56% of the round's tick limit, truncated, as its score; with a 100 ms tick round
        // 1 gets (int)(60 × 0.56) = 33. Five such rounds sum to 33+44+89+100+128 = 394, under the
        // 404.7 five-star line in calculateStars.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Time * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (round4Time * 0.56));
                } else {
                    roundScores.put(currentRound, (int) (round5Time * 0.56));
                }
            }
        } catch (Throwable th) {
            try {
                Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch(Throwable th2){
                Logger.logException(th2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // Tears the level down: roundEnded makes any pending tick cancel itself, the timer is
        // cancelled and dropped, and errors while cancelling are ignored.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable th) {

        }
        clearAnimations();
    }

    @Override
    public void onLevelStop() {
        // Stops the animations and the tick count but keeps the Timer reference; startTimer
        // cancels it again before replacing it.
        super.onLevelStop();
        clearAnimations();

        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Takes the host as callback only when none is set and it implements GameCallback.
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {
        // After a lost round, taps only dismiss to the failed screen, once canTapContinue allows
        // it; during a running round the first tap stops the timer and is judged against
        // correctCardId.
        if (roundEnded) {
            if (canTapContinue) {
                canTapContinue = false;
                showFailedScreen();
            }
        } else if (timerRunning){
            timer.cancel();
            roundEnded = true;

            if (view.getId() == correctCardId) {
                // The score is the number of ticks used, so a quicker correct tap gives a lower,
                // better score.
                roundScores.put(currentRound, elapsedTicks);
                // After the final round the stars are computed and the success screen shown;
                // otherwise the next round is set up straight away.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showWrongAnswer();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and bound only once and reused later; the progress bar reset and
        // argument handling below run on every call.
        if (rootView == null) {
            initScores();

            levelNumber = 152;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level152, container, false);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Stops both kinds of rotation: view animations on every card, and the property animators of
     * the last pass, which are then forgotten.
     */
    public void clearAnimations() {
        try {
            for (ImageView imageView : cards) {
                imageView.clearAnimation();
            }

            if (animators.size() > 0) {
                for (ObjectAnimator objectAnimator : animators) {
                    objectAnimator.cancel();
                }
                animators.clear();
            }

        } catch (Throwable th) {
            Logger.logException(th, "clearAnimations Level152Fragment");
        }
    }

    /**
     * Property-animator form of the counter-clockwise spin. Animation.INFINITE and
     * Animation.RESTART have the same values (-1 and 1) as ValueAnimator's INFINITE and RESTART,
     * so the animator repeats forever from 0 degrees.
     */
    ObjectAnimator createCounterClockwiseObjectAnimator(long duration, View view){
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, -360f);
        animator.setDuration(duration);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * Clockwise counterpart, rotating from 0 to 360 degrees.
     */
    ObjectAnimator createClockwiseObjectAnimator(long duration, View view){
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        animator.setDuration(duration);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * Shows the tap-to-continue prompt; setupRound clears its text at the start of each round.
     */
    private TextView tapToContinueTextView;
    /**
     * Set by the timer on timeout, consumed by showFailedScreen and cleared again by setupRound.
     */
    private boolean timedOut;

    @Override
    public void onAttach(Activity activity) {
        // Activity overload of attach with the same callback rule as onAttach(Context).
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
