/*
 * Runs a five-round memory level in which nine bulb images blink with different periods and the
 * player must tap one particular bulb before the round timer runs out. startRound configures a
 * round's blink periods, alpha range and time limit and hands the texts to the GameCallback;
 * nextRound then starts the blinking and a fixed-rate Timer that counts ticks into the progress
 * bar. onClick ends the round. A correct tap records the elapsed ticks as the round score and
 * either advances or computes stars after the last round. A wrong tap or a timeout highlights the
 * right bulb and waits for one more tap before showing the failure screen.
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

/**
 * Click listener for all nine cards and for the root view; the root view only matters while a
 * failed round is waiting for its continue tap.
 */
public class BulbMemoryFragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Cards in layout order card1..card9, so a card's list index is the position used when delays
     * are assigned.
     */
    private List<SquareImageView> cards;
    /**
     * Blink half-periods in milliseconds for the current round; entry 0 always belongs to the bulb
     * the player must tap.
     */
    private List<Long> animationDelays;
    private HashSet<Integer> selectedCards;
    private ImageView correctCard;

    /**
     * True while bulbs blink and a tap can still decide the round; onClick ignores card taps while
     * it is false.
     */
    private boolean wheelsRunning;


    /**
     * View id of the bulb that received delay index 0, compared against the tapped view's id in
     * onClick.
     */
    private int correctCardId;
    /**
     * Start and end alpha of every blink in the current round, set per round in startNextRound and
     * read when the animations are built.
     */
    private float alphaFrom;
    private float alphaTo;
    /**
     * Chooses between property animators and view AlphaAnimations, fixed once in initViews.
     */
    private boolean usePropertyAnimators;
    /**
     * Running property animators, kept so clearAnimations can cancel them before a new round
     * starts.
     */
    private final List<ObjectAnimator> animators = new ArrayList<>();

    /**
     * Round limits are counted in timer ticks, so each is a time in milliseconds divided by
     * tickInterval; with a 100 ms tick round one would allow 200 ticks.
     */
    private final int roundOneDuration = 20000 / tickInterval;
    private final int roundTwoDuration = 20000 / tickInterval;
    private final int roundThreeDuration = 22000 / tickInterval;
    private final int roundFourDuration = 25000 / tickInterval;
    private final int roundFiveDuration = 30000 / tickInterval;

    /**
     * Set only after the wrong-answer bounce finishes, so taps during that animation are swallowed
     * instead of skipping to the failed screen.
     */
    private boolean awaitingFailTap;
    /**
     * Set by the timer when the limit is reached, so showFailedScreen can pick the time-up text
     * instead of the wrong-tap text.
     */
    private boolean timedOut;

    private Timer timer;

    /**
     * Ends the round as failed: the correct bulb turns green, the wrong marker bounces in, and
     * only when the bounce ends is the tap-to-continue text dropped in and awaitingFailTap armed.
     */
    private void showWrongAnswer() {

        try {
            if(!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);

            wheelsRunning = false;
            // With roundEnded set, the running timer task cancels itself on its next tick and
            // onClick routes taps to the fail branch.
            roundEnded = true;
            correctCard.setImageResource(R.drawable.ic_bulb_green);


            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if(!isAdded()) {
                            return;
                        }
                        if(getActivity() == null) {
                            awaitingFailTap = false;
                            return;
                        }
                        awaitingFailTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder
                                = AnimationHelper.with(AnimationType.DropDown);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);

                    } catch (Throwable x) {
                        Logger.logException(x, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable x) {
            Logger.logException(x, "Exception animating Wrong in Level75Fragment");
        }

    }

    /**
     * View-animation blink used when property animators are off; duration is one half-cycle, so
     * REVERSE mode makes a 700 ms delay blink from alphaFrom to alphaTo and back every 1400 ms.
     */
    private AlphaAnimation createBlinkAnimation(long duration) {

        AlphaAnimation fadeIn = new AlphaAnimation(alphaFrom, alphaTo);
        fadeIn.setDuration(duration);
        fadeIn.setRepeatCount(Animation.INFINITE);
        fadeIn.setRepeatMode(Animation.REVERSE);
        fadeIn.setInterpolator(new LinearInterpolator());
        return fadeIn;

    }


    private void initViews() {
        // Read once per view creation; when it reports a non-normal scale the bulbs blink with
        // AlphaAnimation instead of ObjectAnimator.
        usePropertyAnimators = AnimationFactory.isAnimationScaleNormal();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        random = new Random();

        selectedCards = new HashSet<>();
        animationDelays = new ArrayList<>(9);
        cards = new ArrayList<SquareImageView>(9);
        SquareImageView card = (SquareImageView) rootView.findViewById(R.id.card1);
        cards.add(card);

        card = (SquareImageView) rootView.findViewById(R.id.card2);
        cards.add(card);
        card = (SquareImageView) rootView.findViewById(R.id.card3);
        cards.add(card);
        card = (SquareImageView) rootView.findViewById(R.id.card4);
        cards.add(card);
        card = (SquareImageView) rootView.findViewById(R.id.card5);
        cards.add(card);
        card = (SquareImageView) rootView.findViewById(R.id.card6);
        cards.add(card);
        card = (SquareImageView) rootView.findViewById(R.id.card7);
        cards.add(card);
        card = (SquareImageView) rootView.findViewById(R.id.card8);
        cards.add(card);
        card = (SquareImageView) rootView.findViewById(R.id.card9);
        cards.add(card);


        for(ImageView item: cards) {
            item.setOnClickListener(this);
        }


        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // The root view listens too, so a tap anywhere can dismiss a failed round once
        // awaitingFailTap is set.
        rootView.setOnClickListener(this);
    }


    /**
     * Prepares the next round's state and texts without starting any animation; it increments
     * currentRound, so restartRound lowers or resets the counter before calling it.
     */
    private void startNextRound() {
        // Stops the previous round's blinking so old infinite loops do not keep running into the
        // new round.
        clearAnimations();
        currentRound++;
        timedOut = false;
        awaitingFailTap = false;
        roundEnded = false;
        selectedCards.clear();
        animationDelays.clear();

        long delay1;
        long delay2;
        long delay3;
        long delay4;
        long delay5;
        long delay6;
        long delay7;
        long delay8;
        long delay9;
        long delay10;


        // Default alpha range for rounds one and two; rounds three to five widen it.
        alphaFrom = -1f;
        // Delay index 0 is the fastest blink in rounds one, three and five (700, 300 and 250 ms,
        // the smallest of the nine used) and the slowest in rounds two and four (2200 and 800 ms),
        // and the rule text alternates between two strings in the same pattern.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level75_rule_1);
            alphaTo = 1f;
            maxTime = roundOneDuration;

            delay1 = 700L;
            delay2 = 1500L;
            delay3 = 1600L;
            delay4 = 1700L;
            delay5 = 1800L;
            delay6 = 1900L;
            delay7 = 2000L;
            delay8 = 2200L;
            delay9 = 2300L;
            animationDelays.add(delay1);
            animationDelays.add(delay2);
            animationDelays.add(delay3);
            animationDelays.add(delay4);
            animationDelays.add(delay5);
            animationDelays.add(delay6);
            animationDelays.add(delay7);
            animationDelays.add(delay8);
            animationDelays.add(delay9);

        }  else if (currentRound == 2) {
            alphaTo = 2f;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            maxTime = roundTwoDuration;
            delay1 = 2200L;
            delay2 = 1500L;
            delay3 = 1450L;
            delay4 = 1400L;
            delay5 = 1300L;
            delay6 = 1200L;
            delay7 = 1100L;
            delay8 = 1000L;
            delay9 = 900L;
            delay10 = 950L;
            animationDelays.add(delay1);
            animationDelays.add(delay2);
            animationDelays.add(delay3);
            animationDelays.add(delay4);
            animationDelays.add(delay5);
            animationDelays.add(delay6);
            animationDelays.add(delay7);
            animationDelays.add(delay8);
            animationDelays.add(delay9);
            animationDelays.add(delay10);
        } else if (currentRound == 3) {
            alphaFrom = -2f;
            alphaTo = 2f;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_1);
            maxTime = roundThreeDuration;

            delay1 = 300L;
            delay2 = 370L;
            delay3 = 400L;
            delay4 = 450L;
            delay5 = 540L;
            delay6 = 650L;
            delay7 = 760L;
            delay8 = 870L;
            delay9 = 805L;
            delay10 = 905L;
            animationDelays.add(delay1);
            animationDelays.add(delay2);
            animationDelays.add(delay3);
            animationDelays.add(delay4);
            animationDelays.add(delay5);
            animationDelays.add(delay6);
            animationDelays.add(delay7);
            animationDelays.add(delay8);
            animationDelays.add(delay9);
            animationDelays.add(delay10);

        }   else if (currentRound == 4) {
            alphaFrom = -2.5f;
            alphaTo = 2.5f;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_2);
            maxTime = roundFourDuration;

            delay1 = 800L;
            delay2 = 720L;
            delay3 = 690L;
            delay4 = 660L;
            delay5 = 620L;
            delay6 = 600L;
            delay7 = 590L;
            delay8 = 580L;
            delay9 = 550L;
            animationDelays.add(delay1);
            animationDelays.add(delay2);
            animationDelays.add(delay3);
            animationDelays.add(delay4);
            animationDelays.add(delay5);
            animationDelays.add(delay6);
            animationDelays.add(delay7);
            animationDelays.add(delay8);
            animationDelays.add(delay9);
        }  else {
            alphaFrom = -2f;
            alphaTo = 2f;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level75_rule_1);
            maxTime = roundFiveDuration;
            delay1 = 250L;
            delay2 = 320L;
            delay3 = 350L;
            delay4 = 400L;
            delay5 = 420L;
            delay6 = 450L;
            delay7 = 480L;
            delay8 = 500L;
            delay9 = 525L;
            delay10 = 555L;
            animationDelays.add(delay1);
            animationDelays.add(delay2);
            animationDelays.add(delay3);
            animationDelays.add(delay4);
            animationDelays.add(delay5);
            animationDelays.add(delay6);
            animationDelays.add(delay7);
            animationDelays.add(delay8);
            animationDelays.add(delay9);
            animationDelays.add(delay10);
        }


        // Hides the wrong marker left from a failed attempt before the round is replayed.
        wrongView.setVisibility(View.INVISIBLE);

        tapToContinueView.setText("");

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }


    /**
     * Builds the failure texts and hands them to the callback; timedOut is reset here so a later
     * wrong tap in a retried round shows the wrong-tap text.
     */
    private void showFailedScreen() {
        try {
            if(!isAdded()) {
                return;
            }
            if(timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level75_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch(Throwable x) {
            Logger.logException(x, "Level75Fragment setFailedScreen");
        }
    }

    /**
     * Assigns the round's delays to the nine cards through a random permutation and starts one
     * infinite blink per card, remembering which card got delay index 0.
     */
    private void startBulbAnimations() {

        try {
            if(!isAdded()) {
                return;
            }

            clearAnimations();


            SquareImageView card;
            final int cardCount = cards.size();
            List<Integer> cardList = new ArrayList<>();
            for(int i=0; i < cardCount; i++) {
                cardList.add(i);
            }

            // After shuffling, cardList is a permutation of 0..8, so card i gets delay
            // cardList.get(i) and exactly one card gets index 0.
            Collections.shuffle(cardList);

            int delayIndex;
            for(int i=0; i < cardCount; i++) {
                delayIndex = cardList.get(i);
                card = cards.get(i);
                card.setVisibility(View.INVISIBLE);
                // The card that gets the first delay of the round is the one to tap
                if(delayIndex == 0) {
                   correctCard = card;
                   correctCardId = card.getId();
                }

                card.setVisibility(View.VISIBLE);
                // Either path repeats forever; only clearAnimations stops them.
                if(usePropertyAnimators) {
                    ObjectAnimator objectAnimator = createAlphaAnimator(animationDelays.get(delayIndex), card);
                    animators.add(objectAnimator);
                    objectAnimator.start();
                } else {
                    card.startAnimation(createBlinkAnimation(animationDelays.get(delayIndex)));
                }

                // Resets every card to the lit image, which also undoes the green image a previous
                // failed attempt put on the correct bulb.
                card.setImageResource(R.drawable.bulb_on);
            }
            // Card taps are accepted only from here on, so a tap before the bulbs start blinking
            // does nothing.
            wheelsRunning = true;
            selectedCards.clear();

        } catch (Throwable x) {
            Logger.logException(x, "Level75Fragment startAnimatingWheels");
        }

    }

    /**
     * Counts ticks from startTime on a background Timer thread every tickInterval ms; the progress
     * bar max is the round's tick limit, so the bar fills as time runs out.
     */
    private void startTimer(int startTime) {
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        // Cancels any earlier timer so two tasks never advance elapsedTicks at once.
        if(timer != null) {
            timer.cancel();
        }
        // Captured round number lets the posted timeout ignore itself if the player already moved
        // to another round before it ran.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once the round ended by a tap or the level was stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Reaching the limit fails the round; the failure is posted to the UI thread
                // because showWrongAnswer touches views.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity mainActivity = getActivity();
                        if(mainActivity == null) {
                            cancel();
                            return;
                        }
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!roundEnded && round == currentRound) {
                                    timedOut = true;
                                    showWrongAnswer();
                                }
                            }
                        });

                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Scores are elapsed ticks, so a lower total means a faster player; with a 100 ms tick the
     * maximum is 200+200+220+250+300 = 1170 ticks, and totals under 666.9, 807.3, 900.9 and 1041.3
     * earn five, four, three and two stars, anything else one star.
     */
    @Override
    public void calculateStars() {
        int allAveragesMax = roundOneDuration + roundTwoDuration + roundThreeDuration + roundFourDuration
                + roundFiveDuration;

        int roundAveragesScore = roundScores.get(1) + roundScores.get(2)
                + roundScores.get(3) + roundScores.get(4)
                + roundScores.get(5);


        starCount=1;
        if(roundAveragesScore < allAveragesMax * 0.57) {
            starCount = 5;
        } else if(roundAveragesScore < allAveragesMax * 0.69) {
            starCount = 4;
        } else if(roundAveragesScore < allAveragesMax * 0.77) {
            starCount = 3;
        } else if(roundAveragesScore < allAveragesMax * 0.89) {
            starCount = 2;
        }
    }

    /**
     * startNextRound increments currentRound, so decrementing replays the same round while
     * resetting to 0 starts again at round one.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable x) {
            Logger.logException(x, "Exception in initForTryAgain:");
        }
    }

    /**
     * Sets up the round and asks the callback to show its intro message; the bulbs and timer start
     * only in nextRound.
     */
    @Override
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Older attach variant; both variants keep an existing callback and only fill it when the host
     * implements GameCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }


    /**
     * Starts the blinking before the timer so wheelsRunning is already true when ticks begin
     * counting.
     */
    @Override
    public void nextRound() {
        startBulbAnimations();
        startTimer(0);
    }


    /**
     * Stores 56% of the round's tick limit as its score; if every round is passed this way the
     * total stays below the 0.57 threshold in calculateStars, giving five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundOneDuration* 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTwoDuration* 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundThreeDuration* 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundFourDuration* 0.56));
                } else {
                    roundScores.put(currentRound, (int) (roundFiveDuration* 0.56));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ignored) {
                Logger.logException(ignored, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Drops the views and callback and ends the round, so a timer tick already in flight cancels
     * itself instead of touching released state.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable ignored) {
        }

        clearAnimations();
    }

    /**
     * Stops the blinking and the timer when the level stops; the timer task also checks isStopped
     * on each tick.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearAnimations();
        if(timer != null) {
            timer.cancel();
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }


    /**
     * Taps during a finished round only serve the continue step after a failure; taps outside play
     * or on the root view are ignored; a card tap cancels the timer and settles the round.
     */
    @Override
    public void onClick(View v) {
        if(roundEnded) {
            if(awaitingFailTap) {
                awaitingFailTap = false;
                showFailedScreen();

            }
            return;
        } else if(!wheelsRunning) {
            return;
        }
        if(v == rootView) {
            return;
        }

        // timer is never null here, because wheelsRunning becomes true only in
        // startBulbAnimations, and nextRound starts the timer right after it.
        timer.cancel();
        roundEnded=true;

        int id = v.getId();


        if(id == correctCardId) {
            // The round score is the tick count at the moment of the tap, so faster taps score
            // lower and earn more stars.
            roundScores.put(currentRound, elapsedTicks);

            if(currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }

        } else {
            showWrongAnswer();
        }

    }

    /**
     * The inflated view is kept across calls, so scores and views are set up only once while the
     * progress bar is reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView == null) {
            initScores();
            levelNumber = 75;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level75, container, false);

            initViews();

        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Clears both blink styles, since either may have been used; a failure is logged rather than
     * thrown.
     */
    public void clearAnimations() {

        try {
            for(ImageView card: cards) {
                card.clearAnimation();
            }
            int animatorsCount = animators.size();
            if(animatorsCount > 0) {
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
     * Property-animator blink with the same half-cycle timing as createBlinkAnimation, animating
     * the view's alpha property between the round's alphaFrom and alphaTo.
     */
    ObjectAnimator createAlphaAnimator(long duration, View item) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(item, "alpha", alphaFrom, alphaTo);
        animator.setDuration(duration);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }
}
