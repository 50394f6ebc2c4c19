/*
 * Runs a five-round level in which four wheel images spin and the player must tap the one chosen
 * as correct before the tick timer runs out. Each round, startRound sets the texts, time limit and
 * spin periods and shows a message; nextRound then shuffles the wheels, starts their rotations and
 * starts the timer. A correct tap records the elapsed ticks as the round score and moves on, while
 * a wrong tap or a timeout reveals the correct wheel, shows a wrong mark, and waits for one more
 * tap to open the failed screen. The roundEnded, spinning and failureReady flags decide what a tap
 * does, and pausing always ends in failure.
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

public class WheelLevelFragment extends BaseLevelFragment implements View.OnClickListener {
    private List<ImageView> cards;
    private List<Long> delays;
    private TextView tapToContinueTextView;
    private boolean timeUp;
    private boolean spinning;
    /**
     * Id of the wheel that is first after the shuffle in the current round; onClick compares the
     * tapped view's id with it.
     */
    private int correctCardId;
    /**
     * Becomes true once the wrong mark has been shown long enough; only then does a tap open the
     * failed screen.
     */
    private boolean failureReady;
    private Timer timer;
    /**
     * Round time limits are in timer ticks, computed from milliseconds with tickInterval; for
     * example, a tickInterval of 50 makes round 1 last 140 ticks.
     */
    private final int durationRound1;
    private final int durationRound2;
    private final int durationRound3;
    private final int durationRound4;
    private final int durationRound5;
    /**
     * ObjectAnimators started for the wheels, kept so that clearAnimations can cancel them.
     */
    private final List<ObjectAnimator> runningAnimators = new ArrayList<>();
    /**
     * Chooses between property animators and view animations for the spins; it is decided once in
     * initViews.
     */
    private boolean useObjectAnimator;
    private ImageView correctCard;

    {
        durationRound1 = 7000 / tickInterval;
        durationRound2 = 9000 / tickInterval;
        durationRound3 = 18000 / tickInterval;
        durationRound4 = 21000 / tickInterval;
        durationRound5 = 26000 / tickInterval;

    }

    private void startTimer(int initialTicks) {

        // Setting spinning here lets onClick accept taps from the moment the timer starts.
        spinning = true;
        // The round number is captured so that a timeout posted from an older round's timer is
        // ignored once the round has changed.
        final int round = currentRound;

        elapsedTicks = initialTicks;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task cancels itself after a tap or a stop sets roundEnded or isStopped, so
                // only one outcome ends the round.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks += 1;
                progressBar.setProgress(elapsedTicks);
                // The task ends on the tick where the count reaches maxTime, for example tick 140
                // in round 1 with 140-tick rounds.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        // The bar is drawn empty by setting max to 1 and progress to 1 and then 0.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked on the UI thread because a tap may have ended the
                                    // round, or a new round may have started, after this was
                                    // posted.
                                    if (!roundEnded && round == currentRound) {
                                        timeUp = true;
                                        showCorrectCardResult();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void showCorrectCardResult() {
        try {
            // It returns early when the fragment is not attached, because the view and resources
            // may not be usable then.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            spinning = false;
            // From here on, taps follow the roundEnded branch of onClick, and the timer task
            // cancels itself on its next tick.
            roundEnded = true;

            // The correct wheel switches from the black image to the plain one, so the player can
            // see which wheel was right.
            correctCard.setImageResource(R.drawable.ic_wheel);

            // failureReady is also set after 1.5 seconds, so the player can go on even if the
            // bounce end callback never runs.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    failureReady = true;
                }
            }, 1500);

            // bringToFront puts the wrong mark above the wheels before it bounces in.
            wrongView.bringToFront();
            AnimationHelper.AnimationEndListener animationEndListener = new AnimationHelper.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()){
                            return;
                        }
                        // Once the bounce ends, the tap-to-continue prompt is posted and
                        // failureReady is set only if an activity is still attached.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failureReady = false;
                        } else {
                            failureReady = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };
            showWithBounce(null, animationEndListener);
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }

    }

    /**
     * Builds an endless, constant-speed turn of one full circle counter-clockwise about the view's
     * centre, with the given period in milliseconds.
     */
    private RotateAnimation createCounterClockwiseAnimation(long duration) {
        RotateAnimation animation = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());

        return animation;
    }


    private RotateAnimation createClockwiseAnimation(long duration) {

        RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());

        return animation;
    }


    private void initViews() {
        // The animation style is read once here and used for every round.
        useObjectAnimator = AnimationFactory.isAnimationScaleNormal();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        delays = new ArrayList<>(9);

        cards = new ArrayList<>(9);
        cards.add((ImageView) rootView.findViewById(R.id.card1));
        cards.add((ImageView) rootView.findViewById(R.id.card2));
        cards.add((ImageView) rootView.findViewById(R.id.card3));
        cards.add((ImageView) rootView.findViewById(R.id.card4));

        // The four wheels are found by their own ids, so each has a distinct id that onClick can
        // match.
        for (ImageView card : cards) {
            card.setOnClickListener(this);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    private void startNextRound() {
        clearAnimations();
        currentRound++;
        timeUp = false;
        failureReady = false;
        roundEnded = false;
        delays.clear();
        // Each branch sets the round's time limit and four spin periods in milliseconds, one per
        // position after the shuffle; round 4 turns fastest at about one second per circle.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level24_rule_1);
            maxTime = durationRound1;
            delays.add(2500L);
            delays.add(3000L);
            delays.add(2900L);
            delays.add(2950L);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = durationRound2;
            delays.add(1800L);
            delays.add(2050L);
            delays.add(2100L);
            delays.add(2250L);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = durationRound3;
            delays.add(8000L);
            delays.add(10900L);
            delays.add(11600L);
            delays.add(10500L);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = durationRound4;
            delays.add(990L);
            delays.add(1190L);
            delays.add(1250L);
            delays.add(1160L);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_2);
            maxTime = durationRound5;
            delays.add(17400L);
            delays.add(14500L);
            delays.add(13205L);
            delays.add(13100L);
        }

        // The wrong mark and prompt from a failed attempt are hidden before the round is shown
        // again.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueTextView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        failureReady = false;
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            // timeUp picks the time-out message over the wrong-tap message, and it is reset so the
            // next failure starts clean.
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

    private void startAnimatingWheels() {
        try {
            if(!isAdded()){
                return;
            }

            clearAnimations();

            // Shuffling changes both which wheel is correct and which spin period each wheel gets,
            // since both come from list position.
            Collections.shuffle(cards);
            for (int i = 0; i < cards.size(); i++) {
                final ImageView card = cards.get(i);
                // Position 0 after the shuffle is the correct wheel, and it gets the first spin
                // period in delays.
                if (i == 0L) {
                    correctCardId = card.getId();
                    correctCard = card;
                }

                // In round 1 every wheel turns clockwise; from round 2 on, wheels at positions 0
                // and 2 turn the other way.
                if (i % 2 == 0 && currentRound > 1) {
                    if (useObjectAnimator) {
                        ObjectAnimator rotateAnimator = createCounterRotationAnimator(delays.get(i), card);
                        runningAnimators.add(rotateAnimator);
                        rotateAnimator.start();
                    } else {
                        card.startAnimation(createCounterClockwiseAnimation(delays.get(i)));
                    }
                } else {
                    if (useObjectAnimator) {
                        ObjectAnimator rotateAnimator = createClockwiseRotationAnimator(delays.get(i), card);
                        runningAnimators.add(rotateAnimator);
                        rotateAnimator.start();
                    } else {
                        card.startAnimation(createClockwiseAnimation(delays.get(i)));
                    }

                }

                // All wheels show the black image while spinning, so the correct one looks the
                // same as the rest until it is revealed.
                card.setImageResource(R.drawable.ic_wheel_black);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level152Fragment startAnimatingWheels");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // The level cannot be paused, so a blocked pause goes straight to the failed screen for
        // the current round.
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    @Override
    public void calculateStars() {
        // Compares the sum of all five round scores with the sum of all five time limits, both in
        // ticks.
        int totalDuration = durationRound1 + durationRound2 + durationRound3 + durationRound4 + durationRound5;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        // With a tickInterval of 50 the limits total 1620 ticks, so a total below 923.4 gives 5
        // stars and one of 1441.8 or more keeps 1 star.
        if (totalScore < 0.57d * totalDuration) {
            starCount = 5;
        } else if (totalScore < 0.69d * totalDuration) {
            starCount = 4;
        } else if (totalScore < 0.77d * totalDuration) {
            starCount = 3;
        } else if ((totalScore < 0.89d * totalDuration)) {
            starCount = 2;
        }

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain steps back one round so that startNextRound's increment replays it.
            // Otherwise play restarts from round 1.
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

    @Override
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        startAnimatingWheels();
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Each skipped round is scored at 56 percent of its limit, just under the 0.57
                    // threshold, so skipping every round still totals below the 5-star line.
                    roundScores.put(currentRound, (int) (0.56 * durationRound1));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (0.56 * durationRound2));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (0.56 * durationRound3));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (0.56 * durationRound4));
                } else {
                    roundScores.put(currentRound, (int) (0.56 * durationRound5));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t1) {
                Logger.logException(t1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // The timer is cancelled and dropped on release, so no task keeps running after the views
        // are gone.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            // Cancelling the timer and dropping the reference ensures no task keeps posting to the
            // released fragment.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable t) {
        }

        clearAnimations();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearAnimations();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is taken from the host only when it implements GameCallback and none is set
        // yet, so whichever onAttach runs first sets it.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onClick(View v) {
        // After the round has ended, only a tap made once failureReady is set does anything, and
        // then it opens the failed screen.
        if (roundEnded) {
            if (failureReady) {
                // The flag is cleared first, so a second tap cannot open the failed screen again.
                failureReady = false;
                showFailedScreen();
            }
        } else if (spinning) {
            // The tap ends the round at once, so the timer cannot also report a timeout.
            timer.cancel();
            roundEnded = true;

            if (v.getId() == correctCardId) {
                // The score is the number of ticks that passed before the tap, so a faster tap
                // gives a lower and better score.
                roundScores.put(currentRound, elapsedTicks);
                // Stars are counted only after the last round, when all five scores have been
                // stored.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showCorrectCardResult();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 341;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level341, container, false);
            initViews();
        }

        // The view is reused across calls, but the progress bar is reset and shown again on every
        // call.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Stops both animation styles, because the style in use depends on useObjectAnimator.
     */
    public void clearAnimations() {
        try {
            for (ImageView card : cards) {
                card.clearAnimation();
            }

            if (runningAnimators.size() > 0) {
                for (ObjectAnimator objectAnimator : runningAnimators) {
                    objectAnimator.cancel();
                }
                runningAnimators.clear();
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level152Fragment");
        }
    }

    ObjectAnimator createCounterRotationAnimator(long duration, View view) {
        // Animates the view's rotation property from 0 to -360 degrees; the Animation constants
        // used for repeat have the same values as the ValueAnimator ones.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, -360f);
        animator.setDuration(duration);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(new LinearInterpolator());

        return animator;
    }

    ObjectAnimator createClockwiseRotationAnimator(long duration, View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        animator.setDuration(duration);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(new LinearInterpolator());

        return animator;
    }
}
