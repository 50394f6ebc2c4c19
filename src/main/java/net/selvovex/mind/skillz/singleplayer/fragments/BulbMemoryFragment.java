/*
 * Runs a five-round memory level in which twelve bulb cards blink at different speeds, and the
 * player taps the one whose blink period fits the round's rule. setupRound picks each round's
 * blink periods, alpha range and tick limit. startWheelAnimation deals those periods to the cards
 * in random order and records which card got the first period. startProgressTimer counts ticks on
 * a Timer thread and posts a timeout to the UI thread, while onClick ends the round: a correct tap
 * stores the elapsed ticks as the round score and advances, and a wrong tap or timeout reveals the
 * correct bulb and waits for a tap before the failure screen.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;

public class BulbMemoryFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, not milliseconds: for instance, with a tickInterval
     * of 100 ms, 20000 ms becomes 200 ticks, and the progress bar and round scores use the same
     * unit.
     */
    private final int round1Duration = 20000 / tickInterval;
    private final int round2Duration = 20000 / tickInterval;
    private final int round3Duration = 22000 / tickInterval;
    private final int round4Duration = 25000 / tickInterval;
    private final int round5Duration = 30000 / tickInterval;

    /**
     * Blink periods in milliseconds for the current round; the entry at index 0 goes to the card
     * that must be tapped, and the other entries go to the other cards.
     */
    private List<Long> delays;
    /**
     * ObjectAnimators started for the current round, kept so clearAnimations can cancel them; view
     * animations need no list because clearAnimation on each card stops them.
     */
    private final List<ObjectAnimator> animators = new ArrayList<>();
    /**
     * The twelve tappable cards in layout order; its size decides which delay indices a round
     * draws.
     */
    private List<SquareImageView> cards;

    /**
     * Background timer that advances elapsedTicks; it is replaced on each round start and
     * cancelled when the round ends, the level stops or the fragment is released.
     */
    private Timer progressTimer;
    private HashSet<Integer> usedIndices;
    /**
     * Set by the timeout path so showFailedScreen picks the time-is-up message instead of the
     * wrong-card one, then reset there.
     */
    private boolean timedOut;
    /**
     * The card holding the target period, kept so the wrong-answer path can show where the right
     * bulb was.
     */
    private ImageView bulbView;
    /**
     * View id of the target card, compared against the tapped view in onClick.
     */
    private int correctCardId;
    /**
     * Becomes true only after the wrong-answer animation finishes, so a tap during that animation
     * does not jump straight to the failure screen.
     */
    private boolean canContinue;
    /**
     * Set once the cards are blinking; until then, taps on cards are ignored.
     */
    private boolean wheelsRunning;
    /**
     * Start and end alpha for every card's blink, chosen per round in setupRound.
     */
    private float alphaFrom;
    private float alphaTo;
    /**
     * Chooses between property animators and view animations, decided once from the device
     * animation scale.
     */
    private boolean hasAnimatorSupport;

    /**
     * Ends the round as lost: it hides the timer, marks the round ended, shows the correct bulb
     * and the wrong mark, then enables tap-to-continue once the bounce animation ends. A wrong tap
     * calls it directly, and a timeout calls it through the UI-thread runnable.
     */
    private void showWrongFeedback() {
        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            wheelsRunning = false;
            roundEnded = true;

            // Swapping the target card's image shows which bulb the player should have chosen.
            bulbView.setImageResource(R.drawable.ic_bulb_green);
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        // If the fragment lost its activity while animating, canContinue stays
                        // false so later taps cannot open the failure screen.
                        if (BulbMemoryFragment.this.getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        canContinue = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder b = AnimationHelper.with(AnimationType.DropDown);
                        b.duration(1500L);
                        b.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level75Fragment");
        }
    }

    /**
     * Blink used when hasAnimatorSupport is false; like createAlphaAnimator, it repeats forever
     * and reverses, so the card fades back and forth with each half cycle lasting the given
     * duration.
     */
    private AlphaAnimation createAlphaAnimation(long duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        return alphaAnimation;
    }

    /**
     * Looks up the views once per inflated layout and wires every card plus the root view to
     * onClick; the root listener lets a tap anywhere continue after a loss.
     */
    private void initViews() {
        hasAnimatorSupport = AnimationFactory.isAnimationScaleNormal();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        usedIndices = new HashSet<>();
        delays = new ArrayList<>(9);
        cards = new ArrayList<>(9);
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

        for (ImageView imageView : cards) {
            imageView.setOnClickListener(this);
        }
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        rootView.setOnClickListener(this);
    }

    /**
     * Advances currentRound and loads that round's texts, alpha range, tick limit and blink
     * periods, clearing the per-round flags first so no state from the previous round carries
     * over. It does not start animations or the timer; nextRound does that.
     */
    private void setupRound() {
        // Stops the previous round's blinking before its periods are replaced.
        clearAnimations();

        currentRound++;
        timedOut = false;
        canContinue = false;
        roundEnded = false;
        usedIndices.clear();
        delays.clear();
        // The first delay is the shortest in its list in rounds 1, 3 and 5, which use rule_1, and
        // the longest in rounds 2 and 4, which use rule_2; in round 1 the target blinks every 700
        // ms against 1500 ms and up for the others.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level75_rule_1);
            alphaFrom = -1;
            alphaTo = 1;
            maxTime = round1Duration;

            delays.add(700L);
            delays.add(1500L);
            delays.add(1600L);
            delays.add(1700L);
            delays.add(1800L);
            delays.add(1900L);
            delays.add(2000L);
            delays.add(2200L);
            delays.add(2300L);
            delays.add(2350L);
            delays.add(2400L);
            delays.add(2450L);
        } else if (currentRound == 2) {
            alphaFrom = -1;
            alphaTo = 2;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            maxTime = round2Duration;

            delays.add(2200L);
            delays.add(1300L);
            delays.add(1350L);
            delays.add(1500L);
            delays.add(1500L);
            delays.add(1450L);
            delays.add(1400L);
            delays.add(1300L);
            delays.add(1200L);
            delays.add(1100L);
            delays.add(1000L);
            delays.add(900L);
            delays.add(950L);
        } else if (currentRound == 3) {
            alphaFrom = -2;
            alphaTo = 2;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_1);
            maxTime = round3Duration;

            delays.add(300L);
            delays.add(470L);
            delays.add(430L);
            delays.add(450L);
            delays.add(420L);
            delays.add(430L);
            delays.add(450L);
            delays.add(540L);
            delays.add(650L);
            delays.add(760L);
            delays.add(870L);
            delays.add(805L);
            delays.add(905L);
        } else if (currentRound == 4) {
            alphaFrom = -2.5f;
            alphaTo = 2.5f;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            maxTime = round4Duration;

            delays.add(800L);
            delays.add(680L);
            delays.add(660L);
            delays.add(690L);
            delays.add(695L);
            delays.add(690L);
            delays.add(660L);
            delays.add(620L);
            delays.add(600L);
            delays.add(590L);
            delays.add(580L);
            delays.add(550L);
        } else {
            alphaFrom = -2;
            alphaTo = 2;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_1);
            maxTime = round5Duration;

            delays.add(250L);
            delays.add(360L);
            delays.add(355L);
            delays.add(340L);
            delays.add(320L);
            delays.add(330L);
            delays.add(400L);
            delays.add(420L);
            delays.add(450L);
            delays.add(480L);
            delays.add(500L);
            delays.add(525L);
            delays.add(555L);
        }

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText("");

        // tapToContinueText and roundText are built here because startRound passes them straight
        // to callback.showMessage.
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Builds the failure screen text, picking the timeout or wrong-card message from timedOut, and
     * hands it to the callback; onClick calls it once the wrong-answer animation has allowed
     * continuing.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level75_failed);
            }

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment setFailedScreen");
        }
    }

    /**
     * Deals the round's blink periods to the cards at random. It shuffles the indices 0 up to
     * cards.size() minus one, and card i takes the period at shuffled index i, so exactly one card
     * draws index 0 and becomes the target. For example, if card 7 draws 0 in round 1, it blinks
     * every 700 ms and its id becomes correctCardId.
     */
    private void startWheelAnimation() {

        try {
            if (!isAdded()) return;
            clearAnimations();

            // Shuffle the delay indices over the cards
            List<Integer> integers = new ArrayList<>();
            for (int i = 0; i < cards.size(); i++) {
                integers.add(i);
            }
            Collections.shuffle(integers);

            for (int i = 0; i < cards.size(); i++) {
                long delay = integers.get(i);

                SquareImageView imageView = cards.get(i);
                imageView.setVisibility(View.INVISIBLE);
                if (delay == 0) { // the card, we want to find
                    correctCardId = imageView.getId();
                    bulbView = imageView;
                }
                imageView.setVisibility(View.VISIBLE);

                // Property animators are stored for later cancellation, while view animations stay
                // attached to the card and are stopped through clearAnimation.
                if (hasAnimatorSupport) {
                    ObjectAnimator alphaAnimator = createAlphaAnimator(delays.get((int) delay), imageView);
                    animators.add(alphaAnimator);
                    alphaAnimator.start();
                } else {
                    AlphaAnimation alphaAnimation = createAlphaAnimation(delays.get((int) delay));
                    imageView.startAnimation(alphaAnimation);
                }
                imageView.setImageResource(R.drawable.bulb_on);
            }
            // Cards accept taps as answers from this point.
            wheelsRunning = true;
            usedIndices.clear();
        } catch (Throwable t) {
            Logger.logException(t, "Level75Fragment startAnimatingWheels");
        }
    }

    /**
     * Restarts the round clock at startTime ticks and adds one tick every tickInterval ms on a
     * Timer thread, updating the progress bar. When elapsedTicks reaches maxTime, it empties the
     * bar and posts the timeout to the UI thread.
     */
    private void startProgressTimer(int startTime) {
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        // Cancelling the earlier timer keeps two tasks from advancing elapsedTicks at once.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // The captured round number lets the posted runnable tell that play has already moved on,
        // so it skips a stale timeout.
        final int round = currentRound;
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once the round ends or the level is stopped, so ending a
                // round only needs the flag.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }
                    // Setting max to 1 and then progress to 1 and 0 leaves the bar empty.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Checking again on the UI thread covers a tap that ended the
                                // round between the timer thread's check and this runnable.
                                if (!roundEnded && round == currentRound) {
                                    timedOut = true;
                                    showWrongFeedback();
                                }
                            }
                        });
                    }
                }

            }
        }, 0, tickInterval);
    }

    /**
     * Pausing this level counts as a loss and shows the cannot-be-paused failure message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Each score is the number of ticks taken to find the target, so a lower sum earns more stars.
     * For example, if the five limits summed to 1170 ticks, a total under 666.9 gives 5 stars,
     * under 807.3 gives 4, under 900.9 gives 3, under 1041.3 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int total = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        int playerScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3)
                + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (playerScore < total * .57) {
            starCount = 5;
        } else if (playerScore < total * .69) {
            starCount = 4;
        } else if (playerScore < total * .77) {
            starCount = 3;
        } else if (playerScore < total * .89)
            starCount = 2;
    }

    /**
     * tryAgain steps currentRound back one so that setupRound's increment replays the same round;
     * otherwise currentRound is reset to 0 and play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the next round and asks the callback to show its intro message; blinking and timing
     * begin only when nextRound runs.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts the round's blinking and its clock from zero ticks.
     */
    @Override
    public void nextRound() {
        startWheelAnimation();
        startProgressTimer(0);
    }

    /**
     * Records the current round as passed with 56% of its tick limit, truncated; for example, a
     * 200-tick limit stores 112. Since 56% lies under the 57% five-star cut, if all five rounds
     * are passed this way, calculateStars gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Duration * .56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Duration * .56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Duration * .56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (round4Duration * .56));
                } else {
                    roundScores.put(currentRound, (int) (round5Duration * .56));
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

    /**
     * Detaches from the callback and stops the timer and the animations; setting roundEnded also
     * makes any timer tick still running cancel itself.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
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

    /**
     * Stops the blinking and the clock when the level stops.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearAnimations();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Handles taps on cards and on the root view in three states: after a loss it opens the
     * failure screen once, while cards blink it judges the tapped card, and otherwise it ignores
     * the tap.
     */
    @Override
    public void onClick(View v) {

        // canContinue is cleared first so repeated taps open the failure screen only once.
        if (roundEnded) {
            if (canContinue) {
                canContinue = false;
                showFailedScreen();
            }
            return;
        }

        // Taps on the root view are only for continuing after a loss, so they never count as an
        // answer.
        if (!wheelsRunning || v == rootView) {
            return;
        }

        // Both steps run on the UI thread, so a timeout runnable that is already posted sees
        // roundEnded, or the next round, and does nothing.
        progressTimer.cancel();
        roundEnded = true;
        // The stored score is elapsedTicks at the moment of the tap, so a faster find gives a
        // lower score.
        if (v.getId() == correctCardId) {
            roundScores.put(currentRound, elapsedTicks);
            // After the last round, stars are computed; otherwise startRound moves straight to the
            // next round's intro.
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);

            } else {
                startRound();
            }
        } else { // wrong card clicked
            showWrongFeedback();
        }
    }

    /**
     * The layout is inflated and set up only the first time; later calls reuse the root view and
     * only reset the progress bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 164;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level164, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Stops both kinds of blink: clearAnimation ends the view animations on each card, and every
     * stored ObjectAnimator is cancelled and dropped, so the list only ever holds the current
     * round's animators. Errors are logged, not thrown.
     */
    public void clearAnimations() {
        try {
            for (ImageView imageView : cards) {
                imageView.clearAnimation();
            }
            if (animators.size() > 0) {
                for (ObjectAnimator animator : animators) {
                    animator.cancel();
                }
                animators.clear();
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level75Fragment");
        }
    }

    /**
     * Builds a card's blink as an endless, reversing, linear fade of the view's alpha between
     * alphaFrom and alphaTo, with each half cycle taking duration ms.
     */
    ObjectAnimator createAlphaAnimator(long duration, View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", alphaFrom, alphaTo);
        animator.setDuration(duration);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * Both attach overloads take the host as callback only if it implements GameCallback and no
     * callback is set yet, so whichever runs first wins and a second call changes nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            this.callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            this.callback = (GameCallback) context;
        }
    }
}
