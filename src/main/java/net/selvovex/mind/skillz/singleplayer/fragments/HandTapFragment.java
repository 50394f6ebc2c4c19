/*
 * Runs a four-round tap game on an 18-card grid: each round shows a set of target images among
 * random decoys, and the player must tap every target before a tick counter reaches the round's
 * limit. startRound fills the round's texts, time limit and image lists through setupRound and
 * passes the texts to the callback. nextRound deals the images, and when the deal-in animation
 * ends the timer starts and input unlocks. Taps remove targets from pendingCards, and emptying it
 * ends the round with a zoom-out that leads to the next round or the star screen. A decoy tap, or
 * the timer running out, reveals the missed targets and waits for a tap before showing the failure
 * screen; the timer runs on its own thread and hands its time-up check to the UI thread.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment listens to every card and to the background layout, so a tap anywhere on screen can
 * take the player past the fail reveal.
 */
public class HandTapFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * All 18 grid cards. nextRound shuffles this list in place, so its order changes every round
     * and says nothing about grid position.
     */
    private ArrayList<AppCompatImageView> cards;
    /**
     * Target cards not yet tapped in the current round. The round is won when it empties;
     * revealWrongCards drains it to animate the misses.
     */
    private Queue<View> pendingCards;
    private ArrayList<Integer> tappedCards;

    /**
     * timeUp tells showFailedScreen which failure text to use. roundActive is cleared when a round
     * is lost and gates card taps in onClick.
     */
    private boolean timeUp, roundActive;

    private TextView tapToContinueTextView;

    /**
     * Advances elapsedTicks on a background thread. It is set to null after a round is won, and
     * onPauseBlocked uses that to decide whether a pause counts as a failure.
     */
    private Timer timer;

    private CardAnimator cardAnimator;

    /**
     * True only after the fail reveal animation has finished, so the tap that opens the failure
     * screen can't arrive mid-animation. onClick resets it before acting, so a second tap is
     * ignored.
     */
    private boolean canContinue = false;
    /**
     * Blocks card taps from setupRound until the deal-in animation ends, and again while a won
     * round zooms out.
     */
    private boolean inputLocked = false;

    /**
     * failListener opens the failure screen, timerStartListener starts the timer once the cards
     * have dealt in, and roundEndListener moves on after a won round zooms out.
     */
    private Animation.AnimationListener failListener,
            timerStartListener,
            roundEndListener;

    // durations in ticks
    private final int round1Duration = 26000 / tickInterval;
    /**
     * Integer division drops any remainder. With a tickInterval of 100, for example, the four
     * limits come to 260, 330, 270 and 350 ticks.
     */
    private final int round2Duration = 33000 / tickInterval;
    private final int round3Duration = 27000 / tickInterval;
    private final int round4Duration = 35000 / tickInterval;

    /**
     * Images for the current round, refilled by setupRound. Every entry of targetImages goes on
     * its own card, while decoyImages is a pool drawn from at random, so decoys can repeat.
     */
    private final List<Integer> targetImages = new ArrayList<>();
    private final List<Integer> decoyImages = new ArrayList<>();

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            // timeUp is cleared here so a later failure by wrong tap is not reported as running
            // out of time.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level20Fragment setFailedScreen");
        }

    }

    /**
     * Restarts the tick counter at localElapsedTime and schedules a fixed-rate task with no
     * initial delay and a period of tickInterval. Any earlier Timer is cancelled first, so two
     * tasks never advance elapsedTicks at once.
     */
    private void startTimer(final int localElapsedTime) {
        this.elapsedTicks = localElapsedTime;
        progressBar.setMax(maxTime);
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {

                    // cancel() only stops later runs, so this run returns at once.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    // Each tick adds one, so the progress bar runs from 0 to maxTime over the
                    // round's limit.
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    // Time is up: the task stops itself and the bar is reset to empty.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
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
                                        try {
                                            // Checked again on the UI thread because the last
                                            // target may have been tapped between this tick and
                                            // the posted run. With pendingCards empty the round is
                                            // already being won and must not be turned into a
                                            // failure.
                                            if (!roundEnded && !pendingCards.isEmpty()) {
                                                roundEnded = true;
                                                timeUp = true;
                                                revealWrongCards();
                                            }
                                        } catch (Throwable t) {
                                            Logger.reportException(t, "runOnUiThread Level20Fragment", true);
                                        }
                                    }
                                });
                            }

                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level20Fragment");
                }

            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as a failure, whether from a wrong tap or from the timer. Each untapped
     * target card gets a rotate animation and the wrong view bounces in. When that ends, the
     * tap-to-continue prompt is posted and canContinue opens the way to the failure screen.
     */
    private void revealWrongCards() {
        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            roundActive = false;
            roundEnded = true;

            wrongView.bringToFront();

            // The size is read once because poll shrinks the queue. The loop drains it, so
            // pendingCards is empty afterwards.
            for (int i = 0, l = pendingCards.size(); i < l; i++) {
                View startingWith = pendingCards.poll();
                startingWith.startAnimation(createRotateAnimation());
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {

                        if (!isAdded()) return;
                        postTapToContinue(0);

                        // If the fragment has lost its activity, continuing stays blocked.
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }

                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }

    }

    /**
     * Builds the grid once per root view: six weighted rows of three weighted cards fill
     * linearLayout1 evenly, giving 18 cards, and the CardAnimator is given the same 6 by 3 shape.
     */
    private void initViews() {

        tappedCards = new ArrayList<>();
        pendingCards = new ArrayDeque<>();

        createAnimationListeners();

        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);


        // Passed to callback.showMessage with each round's intro message.
        delay = 10000;

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        cards = new ArrayList<>(18);

        int backgroundColor = getResources().getColor(R.color.level1_card_background);
        LinearLayout currentLayout;
        AppCompatImageView button;

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        for (int i = 0, l = 6; i < l; i++) {
            currentLayout = new LinearLayout(activity);
            currentLayout.setOrientation(LinearLayout.HORIZONTAL);
            currentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ((LinearLayout.LayoutParams) currentLayout.getLayoutParams()).weight = 1;
            for (int j = 0, k = 3; j < k; j++) {
                button = new AppCompatImageView(activity);
                button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ((LinearLayout.LayoutParams) button.getLayoutParams()).weight = 1;
                ((LinearLayout.LayoutParams) button.getLayoutParams()).setMargins(margin, margin, margin, margin);
                button.setId(R.id.card0);
                button.setBackgroundColor(backgroundColor);
                button.setOnClickListener(this);
                cards.add(button);

                currentLayout.addView(button);
            }
            linearLayout.addView(currentLayout);
        }

        random = new Random();

        cardAnimator = new CardAnimator(6, 3, cards);
        cardAnimator.setDelay(400);
        cardAnimator.setDuration(400);

        // Taps on the background also reach onClick. There they can only trigger the continue step
        // after a failure, and during play they are ignored.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Builds the three animation listeners once. Apart from clearing the prompt when the fail
     * zoom-out starts, only their onAnimationEnd methods act.
     */
    private void createAnimationListeners() {
        failListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    try {
                        // Cards are hidden before the failure screen so they don't show behind it.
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

        timerStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The timer starts at tick 0 only now, after the cards are fully dealt in, so
                    // the deal animation costs the player no time.
                    startTimer(0);
                    inputLocked = false;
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

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);
                    // After the last round, stars are computed from roundScores; otherwise the
                    // next round is set up and its intro message shown.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        inputLocked = false;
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
     * Advances currentRound and fills the texts, maxTime and both image lists for it; any round
     * number past 3 gets the fourth round's setup. Input stays locked until nextRound's deal-in
     * animation ends.
     */
    private void setupRound() {
        currentRound++;
        inputLocked = true;
        roundActive = true;
        // The round starts with no queued targets; nextRound adds them.
        pendingCards.clear();

        targetImages.clear();
        decoyImages.clear();

        // Rounds 1 and 3 use the left_hand drawables as targets and the right_hand ones as decoys,
        // and rounds 2 and 4 swap the two sets.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level209_rule_left);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round1Duration;

            targetImages.add(R.drawable.left_hand_r1_1);
            targetImages.add(R.drawable.left_hand_r1_2);
            targetImages.add(R.drawable.left_hand_r1_3);
            targetImages.add(R.drawable.left_hand_r1_4);
            targetImages.add(R.drawable.left_hand_r1_5);
            targetImages.add(R.drawable.left_hand_r1_6);

            decoyImages.add(R.drawable.right_hand_r1_1);
            decoyImages.add(R.drawable.right_hand_r1_2);
            decoyImages.add(R.drawable.right_hand_r1_3);
            decoyImages.add(R.drawable.right_hand_r1_4);
            decoyImages.add(R.drawable.right_hand_r1_5);
            decoyImages.add(R.drawable.right_hand_r1_6);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level209_rule_right);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round2Duration;

            decoyImages.add(R.drawable.left_hand_r2_1);
            decoyImages.add(R.drawable.left_hand_r2_2);
            decoyImages.add(R.drawable.left_hand_r2_3);
            decoyImages.add(R.drawable.left_hand_r2_4);
            decoyImages.add(R.drawable.left_hand_r2_5);
            decoyImages.add(R.drawable.left_hand_r2_6);

            targetImages.add(R.drawable.right_hand_r2_1);
            targetImages.add(R.drawable.right_hand_r2_2);
            targetImages.add(R.drawable.right_hand_r2_3);
            targetImages.add(R.drawable.right_hand_r2_4);
            targetImages.add(R.drawable.right_hand_r2_5);
            targetImages.add(R.drawable.right_hand_r2_6);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level209_rule_left);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round3Duration;

            // Round 3 has 5 targets. Round 4 has 17, which leaves one decoy card. Each round needs
            // no more targets than the 18 cards and at least one decoy, because nextRound picks
            // decoys with nextInt(size).
            targetImages.add(R.drawable.left_hand_r3_1);
            targetImages.add(R.drawable.left_hand_r3_2);
            targetImages.add(R.drawable.left_hand_r3_4);
            targetImages.add(R.drawable.left_hand_r3_5);
            targetImages.add(R.drawable.left_hand_r3_6);

            decoyImages.add(R.drawable.right_hand_r3_1);
            decoyImages.add(R.drawable.right_hand_r3_3);
            decoyImages.add(R.drawable.right_hand_r3_4);
            decoyImages.add(R.drawable.right_hand_r3_5);
            decoyImages.add(R.drawable.right_hand_r3_6);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level209_rule_right);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round4Duration;

            decoyImages.add(R.drawable.left_hand_r3_1);
            decoyImages.add(R.drawable.left_hand_r3_4);
            decoyImages.add(R.drawable.left_hand_r3_6);

            decoyImages.add(R.drawable.left_hand_r2_1);
            decoyImages.add(R.drawable.left_hand_r2_5);

            decoyImages.add(R.drawable.left_hand_r1_1);
            decoyImages.add(R.drawable.left_hand_r1_6);

            targetImages.add(R.drawable.right_hand_r1_1);
            targetImages.add(R.drawable.right_hand_r1_2);
            targetImages.add(R.drawable.right_hand_r1_3);
            targetImages.add(R.drawable.right_hand_r1_4);
            targetImages.add(R.drawable.right_hand_r1_5);
            targetImages.add(R.drawable.right_hand_r1_6);
            targetImages.add(R.drawable.right_hand_r2_1);
            targetImages.add(R.drawable.right_hand_r2_2);
            targetImages.add(R.drawable.right_hand_r2_3);
            targetImages.add(R.drawable.right_hand_r2_4);
            targetImages.add(R.drawable.right_hand_r2_5);
            targetImages.add(R.drawable.right_hand_r2_6);
            targetImages.add(R.drawable.right_hand_r3_1);
            targetImages.add(R.drawable.right_hand_r3_3);
            targetImages.add(R.drawable.right_hand_r3_4);
            targetImages.add(R.drawable.right_hand_r3_5);
            targetImages.add(R.drawable.right_hand_r3_6);
        }

        roundText = getRoundText();
        tapToContinueTextView.setText("");

        wrongView.setVisibility(View.INVISIBLE);

        // The continue prompt stays closed until a fail reveal finishes.
        canContinue = false;

    }

    private void setCardsVisibility(int visibility) {
        for (ImageView child : cards) {
            child.setVisibility(visibility);
        }
    }

    /**
     * A pause counts as failing the level while a Timer exists and the fail reveal hasn't
     * finished. The timer starts null and a won round sets it back to null, so a pause between
     * rounds is not penalised.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !canContinue) {
            callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
        }
    }

    /**
     * Adds up each round's stored score, which is the tick of its last correct tap, and compares
     * the sum with the sum of all four limits. With a tickInterval of 100 the total is 1210 ticks,
     * so a sum under 847 gives five stars, under 907.5 four, under 1028.5 three, under 1113.2 two,
     * and anything else one. A sum of 950, for example, gives three stars.
     */
    @Override
    public void calculateStars() {
        int total = round1Duration + round2Duration + round3Duration + round4Duration;

        int responseTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (responseTime < total * 0.7)
            starCount = 5;
        else if (responseTime < total * 0.75)
            starCount = 4;
        else if (responseTime < total * 0.85)
            starCount = 3;
        else if (responseTime < total * 0.92)
            starCount = 2;
    }

    /**
     * With tryAgain, currentRound is stepped back so setupRound's increment replays the same
     * round; without it the level starts again from round 1. roundEnded is cleared so taps and the
     * timer act again.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals a round: every card gets a random decoy image and the list is shuffled. The first
     * targetImages.size() cards then get the targets in order and are queued as pending, so
     * targets land on random grid positions.
     */
    @Override
    public void nextRound() {
        try {
            setCardsVisibility(View.VISIBLE);

            tappedCards.clear();
            for (ImageView child : cards) {
                if (child != null) {
                    // Stops the rotate animation that a failed round leaves on missed targets.
                    child.clearAnimation();
                    child.setBackgroundColor(Color.TRANSPARENT);
                    child.setImageResource(decoyImages.get(random.nextInt(decoyImages.size())));
                }
            }
            Collections.shuffle(cards);

            for (int i = 0; i < targetImages.size(); i++) {
                View child = cards.get(i);
                ((ImageView) child).setImageResource(targetImages.get(i));
                pendingCards.add(child);
            }

            // When the deal-in animation ends, timerStartListener starts the timer and unlocks
            // input.
            cardAnimator.animate(timerStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable t) {
            Logger.logException(t, "nextRound Level66");
        }
    }

    /**
     * Stores about 70% of the current round's limit as its score, truncated by the int cast; for a
     * 350-tick round that is 245. This is the level of the five-star threshold in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (round1Duration * 0.7));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (round2Duration * 0.7));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (round3Duration * 0.7));
                else if (currentRound == 4)
                    roundScores.put(4, (int) (round4Duration * 0.7));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * roundEnded is set so any timer task still scheduled cancels itself on its next tick instead
     * of using the released views.
     */
    @Override
    public void onRelease() {

        releaseViews();

        callback = null;
        roundEnded = true;
        wrongView = null;
        cardAnimator = null;

        failListener = null;
        timerStartListener = null;
        roundEndListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null)
            timer.cancel();
    }

    /**
     * Once a round has ended, a tap only matters when canContinue is set, and then it plays the
     * zoom-out whose end opens the failure screen. During play, background taps and taps while
     * locked or inactive are ignored. A pending target is cleared, and a tap on any other card,
     * including a target already tapped, fails the round.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            if (canContinue) {
                canContinue = false;
                cardAnimator.animate(failListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else {
            if (v.getId() == R.id.relativeLayout || !roundActive || inputLocked) {
                return;
            }

            if (pendingCards.contains(v)) {
                // Overwritten on every correct tap, so the round's score ends as the tick at which
                // the last target was tapped.
                roundScores.put(currentRound, elapsedTicks);

                v.setTag(null);
                ((ImageView) v).setImageResource(0);
                pendingCards.remove(v);
                // On the last target the timer is stopped before the zoom-out, so the time-up path
                // can't fire during it; roundEndListener then moves on.
                if (pendingCards.size() == 0) {
                    inputLocked = true;
                    timer.cancel();
                    timer = null;
                    cardAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                roundEnded = true;
                roundActive = false;
                revealWrongCards();
            }
        }
    }


    /**
     * The root view and grid are built only on the first call. Later calls reuse them and only
     * reset the progress bar and reread the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 216;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level66, container, false);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
