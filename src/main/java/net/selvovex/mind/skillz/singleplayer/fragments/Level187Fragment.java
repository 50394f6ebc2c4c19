/*
 * Runs a five-round game level in which sixteen wheel images spin at per-position speeds and the
 * player must tap the one target card before a tick-based progress timer runs out. startRound
 * prepares the round through setupRound and asks the host callback to show a message; nextRound
 * then shuffles the cards, starts their rotations and starts the timer. A tap on the target
 * records the elapsed ticks as that round's score and moves on, or computes stars after round
 * five. A wrong tap or a time-out goes through showWrongAnswer, reveals the target, and after a
 * further tap reports failure. State such as roundEnded, spinning, timeUp and tapToContinueReady
 * is shared between the UI thread and the Timer thread and gates which taps and timer ticks still
 * act.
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

public class Level187Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Holds the property animators started for the current round, so clearAnimations can cancel
     * them; it stays empty when view animations are used instead.
     */
    private final List<ObjectAnimator> animators = new ArrayList<>();
    /**
     * Round time limits are converted from milliseconds to timer ticks; for example, with a 100 ms
     * tick, round 1 allows 6000 / 100 = 60 ticks.
     */
    private final int round1Duration = 6000 / tickInterval;
    private final int round2Duration = 8000 / tickInterval;
    private final int round3Duration = 16000 / tickInterval;
    private final int round4Duration = 18000 / tickInterval;
    private final int round5Duration = 23000 / tickInterval;
    private Timer timer;
    private ImageView correctCard;
    private List<ImageView> cardViews;
    private List<Long> durations;
    private TextView tapToContinueTextView;
    /**
     * Compared with the clicked view's id to decide whether a tap hit the target; it is set from
     * the card that lands first after shuffling.
     */
    private int correctCardId;
    private boolean timeUp;
    private boolean spinning;
    private boolean useObjectAnimators;
    private boolean tapToContinueReady;

    /**
     * Stopping the level halts both kinds of rotation and cancels the timer, so no further ticks
     * can fire a time-out.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearAnimations();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

        // Once a round has ended, a tap only counts as "tap to continue", and only after
        // showWrongAnswer has set the ready flag; a correct answer leaves this flag false, so such
        // taps do nothing.
        if (roundEnded) {
            if (tapToContinueReady) {
                tapToContinueReady = false;
                showFailedScreen();
            }
            return;
        }

        // Taps before the timer has started are ignored; otherwise the timer is cancelled first,
        // so a tick cannot report a time-out after the tap is handled.
        if (spinning) {
            timer.cancel();
        } else {
            return;
        }

        roundEnded = true;
        boolean isRightView = v.getId() == correctCardId;

        if (!isRightView) {
            showWrongAnswer();
        } else {
            // The score is the number of ticks elapsed when the target was hit, so a lower value
            // means a faster round.
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and all level setup are built only once and reused when the view is recreated;
        // the progress bar is still reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 187;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level187, container, false);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);


        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Starts a new Timer from startingProgress ticks, replacing any earlier one, and marks the
     * wheels as spinning so that taps are accepted.
     */
    private void startProgressTimer(final int startingProgress) {
        spinning = true;
        //start progress timer
        elapsedTicks = startingProgress;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Captures the round this task belongs to, so a time-out posted late cannot fail a round
        // that has already been replaced.
        final int round = currentRound;
        TimerTask progressTask = new TimerTask() {
            @Override
            public void run() {
                // Both flags are checked on every tick, so ending the round or stopping the level
                // stops the task at its next tick.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }

                    // Setting the maximum to 1 and then stepping progress to 1 and back to 0
                    // leaves the bar empty once time runs out.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {
                        this.cancel();
                        return;
                    }

                    // The time-out runs on the UI thread because showWrongAnswer changes views;
                    // roundEnded and the round number are checked again there, because a tap may
                    // have come in before the post ran.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!roundEnded && round == currentRound) {
                                timeUp = true;
                                showWrongAnswer();
                            }
                        }
                    });

                }
            }
        };
        timer.scheduleAtFixedRate(progressTask, 0, tickInterval);
    }

    /**
     * Shared path for a wrong tap and a time-out: it ends the round, changes only the target's
     * image so it stands out from the black wheels, and enables tap to continue.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded())
                return;
            progressBar.setVisibility(View.INVISIBLE);
            spinning = false;
            roundEnded = true;

            correctCard.setImageResource(R.drawable.ic_wheel);
            // Tap to continue becomes possible after 1500 ms, or earlier if the bounce animation
            // ends first; whichever happens first enables it.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tapToContinueReady = true;
                }
            }, 1500);
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;
                        postTapToContinue(0);
                        // If the fragment has lost its activity, taps stay disabled, so no failure
                        // screen is requested without a host.
                        if (getActivity() == null){
                            tapToContinueReady = false;
                            return;
                        }
                        tapToContinueReady = true;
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
     * Stops both kinds of rotation, because a round may have used view animations or property
     * animators; exceptions, such as a call before cardViews exists, are logged and not thrown.
     */
    public void clearAnimations() {
        try {
            for (ImageView imageView : cardViews) {
                imageView.clearAnimation();
            }
            if (animators.size() > 0) {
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
     * Spins a view clockwise around its centre at a constant speed and repeats without end;
     * duration is the time in milliseconds for one full turn, so a smaller value spins faster.
     */
    private RotateAnimation createRotation(long duration) {
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    /**
     * Same as createRotation but turns from 0 to -360 degrees, so the view spins
     * counter-clockwise.
     */
    private RotateAnimation createCounterRotation(long duration) {
        RotateAnimation anim = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    private void bindViews() {
        // Decides once, when views are bound, whether wheels use property animators or view
        // RotateAnimations.
        useObjectAnimators = AnimationFactory.isAnimationScaleNormal();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();

        durations = new ArrayList<>(9);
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

        // All sixteen cards share this fragment as their click listener; onClick tells them apart
        // by view id.
        for (ImageView card : cardViews) {
            card.setOnClickListener(this);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Must run before startWheelAnimations, because it advances currentRound and refills
     * durations, which that method indexes by shuffled position.
     */
    private void setupRound() {
        //Stops animation if its running
        clearAnimations();
        currentRound++;

        timeUp = false;
        tapToContinueReady = false;
        roundEnded = false;

        durations.clear();

        // Each round's durations list must hold at least one entry per card, because
        // startWheelAnimations reads durations.get(i) for every one of the 16 positions.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round1Duration;

            // Position 0, which is always the target, gets 2500 ms per turn here, the smallest
            // value in the list, so in round 1 the target spins fastest.
            durations.add(2500L);
            durations.add(3600L);
            durations.add(8000L);
            durations.add(4250L);
            durations.add(5250L);
            durations.add(6200L);
            durations.add(9000L);
            durations.add(6400L);
            durations.add(4550L);

            durations.add(4950L);
            durations.add(3950L);
            durations.add(3850L);
            durations.add(3750L);
            durations.add(3650L);
            durations.add(3550L);
            durations.add(3450L);
            durations.add(3350L);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round2Duration;

            durations.add(2000L);
            durations.add(2400L);
            durations.add(2600L);
            durations.add(2850L);
            durations.add(3050L);

            durations.add(2300L);
            durations.add(2350L);
            durations.add(4400L);
            durations.add(4550L);

            durations.add(3000L);
            durations.add(3100L);
            durations.add(3080L);
            durations.add(3180L);

            durations.add(2680L);
            durations.add(2780L);
            durations.add(2880L);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round3Duration;

            // In round 3 every wheel is slow, but position 0 at 9700 ms is still the quickest,
            // just ahead of 10050 ms.
            durations.add(9700L);
            durations.add(11800L);
            durations.add(11600L);
            durations.add(11500L);
            durations.add(10050L);

            durations.add(13600L);
            durations.add(12700L);
            durations.add(11800L);
            durations.add(11600L);

            durations.add(10450L);
            durations.add(10950L);
            durations.add(10850L);
            durations.add(10750L);
            durations.add(10650L);

            durations.add(10550L);
            durations.add(10450L);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = round4Duration;

            // Round 4 spins fast, and the values are close together; the target at 1385 ms is
            // faster by at least 215 ms than the next one at 1600 ms.
            durations.add(1385L);
            durations.add(1720L);
            durations.add(1750L);
            durations.add(1860L);
            durations.add(1870L);
            durations.add(1880L);
            durations.add(1890L);
            durations.add(1600L);

            durations.add(1800L);
            durations.add(1700L);
            durations.add(1780L);
            durations.add(1650L);
            durations.add(1670L);
            durations.add(1690L);
            durations.add(1710L);
            durations.add(1725L);

        } else {
            headerText = getString(R.string.success_congrats);
            // The last round uses a different rule text, and its target at 14800 ms per turn is
            // the slowest wheel instead of the fastest.
            ruleText = getString(R.string.level24_rule_2);
            maxTime = round5Duration;

            durations.add(14800L);
            durations.add(12500L);
            durations.add(13205L);
            durations.add(13100L);
            durations.add(11100L);

            durations.add(11300L);
            durations.add(11400L);
            durations.add(11500L);
            durations.add(11600L);
            durations.add(12400L);

            durations.add(12500L);
            durations.add(12600L);
            durations.add(12700L);
            durations.add(12800L);
            durations.add(12900L);

            durations.add(12650L);
        }

        wrongView.setVisibility(View.INVISIBLE);

        tapToContinueTextView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        tapToContinueReady = false;
    }

    /**
     * Pausing is not allowed in this level, so a blocked pause fails it at once through the host
     * callback.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailedScreen(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }


    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;
            // timeUp is set only by the timer's time-out path, so it picks the time's-up message
            // over the wrong-tap message and is then cleared.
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
     * Shuffling the card list randomises which view sits at each position, while the speed pattern
     * stays tied to the positions; the view at index 0 becomes the target.
     */
    private void startWheelAnimations() {
        try {
            if (!isAdded())
                return;
            clearAnimations();
            Collections.shuffle(cardViews);

            for (int i = 0; i < cardViews.size(); i++) {
                ImageView imageView = cardViews.get(i);

                // after shuffling, the first card becomes the one to find
                if (i == 0) {
                    correctCardId = imageView.getId();
                    correctCard = imageView;
                }

                // From round 2 on, wheels at even positions, the target included, spin
                // counter-clockwise and the rest clockwise; in round 1 all of them spin clockwise.
                boolean evenPosition = i % 2 == 0;
                if (evenPosition && currentRound > 1) {
                    if (useObjectAnimators) {
                        ObjectAnimator animator = createCounterSpin(durations.get(i), imageView);
                        animators.add(animator);
                        animator.start();
                    } else {
                        imageView.startAnimation(createCounterRotation(durations.get(i)));
                    }
                } else {
                    if (useObjectAnimators) {
                        ObjectAnimator animator = createSpin(durations.get(i), imageView);
                        animators.add(animator);
                        animator.start();
                    } else {
                        imageView.startAnimation(createRotation(durations.get(i)));
                    }
                }
                // Every card, including the previous target that showWrongAnswer changed, is reset
                // to the black wheel image.
                imageView.setImageResource(R.drawable.ic_wheel_black);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level152Fragment startAnimatingWheels");
        }
    }

    /**
     * Property-animator version of createCounterRotation; it changes the view's rotation property.
     */
    ObjectAnimator createCounterSpin(long duration, View v) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 0f, -360f);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    ObjectAnimator createSpin(long duration, View v) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 0f, 360f);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    /**
     * Compares the sum of the five round scores with the sum of the five tick limits. For example,
     * with total = 710 ticks, a score under 404.7 gives 5 stars, under 489.9 gives 4, under 546.7
     * gives 3, under 631.9 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int totalTime = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        // All five round entries must be present, which holds when this is reached after the
        // round-5 success in onClick.
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        double score = totalScore;
        double total = totalTime;

        if (score < 0.57 * total) {
            starCount = 5;
        } else if (score < 0.69 * total) {
            starCount = 4;
        } else if (score < 0.77 * total) {
            starCount = 3;
        } else if (score < total * 0.89) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound adds one to currentRound, so going back one repeats the same round,
                // and resetting to 0 starts again from round 1.
                currentRound--;
            } else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares the round and shows its message; the wheels and timer start later in
     * nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Wheels start before the timer, so the target is chosen before any time-out can reveal
        // it.
        startWheelAnimations();
        startProgressTimer(0);
    }

    /**
     * Records 56% of the current round's tick limit as its score; truncation keeps the sum just
     * under the 57% five-star limit. For example, with 60 ticks it records (int) 33.6 = 33.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null){
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Duration * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Duration * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Duration * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (round4Duration * 0.56));
                } else {
                    roundScores.put(currentRound, (int) (round5Duration * 0.56));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable th) {
                Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        // Marks the round ended, so any timer task still queued exits at its next check instead of
        // touching released views.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable t) {
        }
        clearAnimations();
    }

    /**
     * Older framework versions pass an Activity here; the host becomes the callback only if none
     * is set and it implements GameCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Newer framework versions pass a Context; the same rule applies, so the callback is set only
     * once even if both overloads run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }
}
