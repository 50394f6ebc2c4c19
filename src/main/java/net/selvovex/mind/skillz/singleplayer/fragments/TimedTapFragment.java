/*
 * A five-round reaction level: an 18-card grid fills with black circles that pop in one after
 * another, and each round one card, picked by its place in that reveal order, is the target to
 * tap. startRound has prepareNextRound load the round's texts and time limit and passes them to
 * callback.showMessage. nextRound shuffles the cards, starts a tick timer and reveals the cards
 * after a random delay. onClick judges each tap. A correct tap stores the elapsed ticks in
 * roundScores and advances through checkLevelComplete. A wrong tap or the timer running out leads
 * to showWrongAnimation, after which one more tap opens the failed screen. The roundEnded, canTap
 * and failReady flags are shared by the timer thread, the posted runnables and the click handler;
 * stars come from the total ticks used against the total allowed.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on every card and on the background layout, so one onClick handles both the
 * taps during a round and the tap that continues after a failure.
 */
public class TimedTapFragment extends BaseLevelFragment implements OnClickListener {

    /**
     * Replaced on each startProgressTimer call; cancelled by a tap, by onLevelStop, or by its own
     * task reaching maxTime.
     */
    private Timer progressTimer;
    private TextView tapToContinueView;

    private ObjectAnimator selectionAnimator;
    /**
     * The current round's target, chosen inside nextRound's delayed reveal runnable; onClick
     * compares taps with it by reference and showWrongAnimation pulses it.
     */
    private ImageView selectedCard;
    /**
     * All 18 grid cards. The list is reshuffled each round while the cards keep their places in
     * the layout, so a list index gives the reveal order, not a screen position.
     */
    private ArrayList<ImageView> cards;
    /**
     * True only once the wrong animation has finished; the next tap then opens the failed screen
     * and clears it, so that happens once per failure.
     */
    private boolean failReady = false;

    // Round durations, measured in timer ticks
    private final int round1Time = 12000 / tickInterval;
    /**
     * For example, a tickInterval of 100 ms gives 125, 125, 120 and 140 ticks here, after round
     * 1's 120; integer division drops any remainder.
     */
    private final int round2Time = 12500 / tickInterval;
    private final int round3Time = 12500 / tickInterval;
    private final int round4Time = 12000 / tickInterval;
    private final int round5Time = 14000 / tickInterval;

    /**
     * canTap opens when a card's pop-in animation starts and closes at round end; timeUp records
     * that the timer, not a wrong tap, ended the round, so showFailedScreen can pick its message.
     */
    private boolean canTap, timeUp;


    /**
     * Counts ticks from startTicks up to maxTime, mirroring them on the progress bar, and turns an
     * expired limit into a failure.
     */
    private void startProgressTimer(final int startTicks) {
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancelling the previous Timer stops an older round's task from still advancing
        // elapsedTicks.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();

        TimerTask addTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread; returning once the round is over or the
                // level is stopped keeps a late tick from overriding a tap's result.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Example: with maxTime 120 the task cancels itself on the 120th tick, then hands
                // the failure to the UI thread, where the views can be animated.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because a tap may have ended the round between
                                    // the tick and this runnable running.
                                    if (!roundEnded) {
                                        timeUp = true;
                                        showWrongAnimation();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };

        // A delay of 0 fires the first tick immediately, so elapsedTicks is already 1 right after
        // the timer starts.
        progressTimer.scheduleAtFixedRate(addTimerTask, 0, tickInterval);
    }


    /**
     * Marks the round as failed, bounces the wrong marker in and pulses the card that was the
     * target so the player sees it.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;
            // Ending the round first makes onClick treat later taps as continue taps and makes the
            // timer task and any pending reveal return.
            canTap = false;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failReady = false;
                            return;
                        }
                        // failReady turns true only after the bounce ends, so taps during the
                        // animation are ignored rather than jumping to the failed screen.
                        failReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
            // Scales the target between half and full size around its centre, 500 ms each way with
            // reversing repeats, until another animation is started on that card.
            Animation scaleAnimation = new ScaleAnimation(0.5F, 1.0F, 0.5F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            scaleAnimation.setDuration(500L);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            scaleAnimation.setInterpolator(new LinearInterpolator());
            selectedCard.startAnimation(scaleAnimation);
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level54Fragment");
        }
    }


    /**
     * Builds the card grid and looks up the shared views; onCreateView calls it once, when
     * rootView is first inflated.
     */
    private void initViews() {
        getResources().getDimension(R.dimen.level35_card_text_size);
        float scale = getResources().getDisplayMetrics().density;
        roundScores = new SparseArray<Integer>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        // Handed to callback.showMessage as its delay argument in startRound.
        delay = 10000;

        // 6 rows of 3 give 18 cards; rows and cards each take weight 1, so the grid divides the
        // space evenly.
        int numberHorizontal = 6;
        int singleLayoutNumber = 3;
        final LinearLayout mainLinear = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        mainLinear.setGravity(Gravity.CENTER);
        mainLinear.setOrientation(LinearLayout.VERTICAL);
        cards = new ArrayList<ImageView>(84);
        final int imagePadding = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        ImageView cardView;
        LinearLayout rowLayout;
        LayoutParams layoutParams;
        Activity activity = getActivity();

        for (int i = 0; i < numberHorizontal; i++) {
            rowLayout = new LinearLayout(activity);
            rowLayout.setGravity(Gravity.CENTER);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            rowLayout.setLayoutParams(layoutParams);
            for (int j = 0; j < singleLayoutNumber; j++) {
                cardView = new ImageView(activity);
                // Every card reports to onClick, which tells the target apart by reference.
                cardView.setOnClickListener(this);
                layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(imagePadding, imagePadding, imagePadding, imagePadding);
                cardView.setLayoutParams(layoutParams);
                cards.add(cardView);
                rowLayout.addView(cardView);
            }
            mainLinear.addView(rowLayout);
        }

        random = new Random();
        // Background taps reach onClick too: during a round they fail its ImageView check, and
        // after a failure they can open the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }


    /**
     * Called after a correct tap; after the last round it scores the level, otherwise it starts
     * the next round.
     */
    private void checkLevelComplete() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            startRound();
        }
    }


    /**
     * Moves to the next round and loads its texts and time limit. The cards stay blank until
     * nextRound reveals them.
     */
    private void prepareNextRound() {
        // Incremented before the texts are chosen, which is why restartRound sets currentRound one
        // below the round it wants played.
        currentRound++;
        wrongView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            headerText = getBeFasterMessage();
            ruleText = getString(R.string.level54_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_3);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_4);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Time;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_5);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round5Time;
        }
        roundText = getRoundText();

        tapToContinueView.setText("");
        // Clearing failReady keeps a continue tap left over from an earlier failure from reaching
        // showFailedScreen.
        failReady = false;
        for (ImageView view : cards) view.setImageResource(0);
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain)
                this.currentRound--;
            else this.currentRound = 0;
            // Reopens the round so onClick judges taps again instead of treating them as continue
            // taps.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Clears the view animation on the current target, but only when selectionAnimator has been
     * set.
     */
    private void clearSelectedAnimation() {
        if (selectionAnimator == null) return;
        try {
            selectedCard.clearAnimation();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }


    private void setCardsVisibility(int visibility) {
        for (ImageView view : cards)
            view.setVisibility(visibility);
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        clearSelectedAnimation();
        // Shuffling the list, not the layout, changes which physical card sits at each index, and
        // so which card becomes the target and the order the cards pop in.
        Collections.shuffle(cards);
        if (currentRound == 1) {
            // Round 1 waits 300 to 799 ms before the reveal.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The delay may outlast the round or the fragment, so the reveal is
                        // dropped if either has ended.
                        if (isStopped || roundEnded || getActivity() == null) return;
                        for (int i = 0; i < cards.size(); i++) {
                            final ImageView card = cards.get(i);
                            card.setVisibility(View.VISIBLE);
                            card.setImageResource(0);
                            card.setImageResource(R.drawable.circle_black);
                            // Index 0 starts its pop-in first, so round 1's target is the first
                            // card to appear.
                            if (i == 0) selectedCard = card;
                            Animation scaleAnimation = new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setInterpolator(new LinearInterpolator());
                            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Set by any card's animation start, so taps count from the
                                    // first pop-in; tapping before the target appears counts as a
                                    // wrong tap.
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) return;
                                    card.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            // Staggers pop-ins 60 ms apart; index 17, the last card, starts 1020
                            // ms after the first.
                            scaleAnimation.setStartOffset(i * 60);
                            card.startAnimation(scaleAnimation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(500) + 300);
        } else if (currentRound == 2) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) return;
                        for (int i = 0; i < cards.size(); i++) {
                            final ImageView card = cards.get(i);
                            card.setVisibility(View.VISIBLE);
                            card.setImageResource(0);
                            card.setImageResource(R.drawable.circle_black);
                            // The second card to appear, starting 60 ms after the first, is round
                            // 2's target.
                            if (i == 1) selectedCard = card;
                            Animation scaleAnimation = new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setInterpolator(new LinearInterpolator());
                            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) return;
                                    card.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            scaleAnimation.setStartOffset(i * 60);
                            card.startAnimation(scaleAnimation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2000) + 1000);
        } else if (currentRound == 3) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) return;
                        for (int i = 0; i < cards.size(); i++) {
                            final ImageView card = cards.get(i);
                            card.setVisibility(View.VISIBLE);
                            card.setImageResource(0);
                            card.setImageResource(R.drawable.circle_black);
                            // Round 3's target is the third card, starting at 2 × 110 = 220 ms
                            // with this round's wider spacing.
                            if (i == 2) selectedCard = card;
                            Animation scaleAnimation = new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setInterpolator(new LinearInterpolator());
                            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) return;
                                    card.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            scaleAnimation.setStartOffset(i * 110);
                            card.startAnimation(scaleAnimation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2500) + 1000);
        } else if (currentRound == 4) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) return;
                        for (int i = 0; i < cards.size(); i++) {
                            final ImageView card = cards.get(i);
                            card.setVisibility(View.VISIBLE);
                            card.setImageResource(0);
                            card.setImageResource(R.drawable.circle_black);
                            // Round 4's target is the fourth card, starting at 3 × 150 = 450 ms.
                            if (i == 3) selectedCard = card;
                            Animation scaleAnimation = new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setInterpolator(new LinearInterpolator());
                            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) return;
                                    card.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            scaleAnimation.setStartOffset(i * 150);
                            card.startAnimation(scaleAnimation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(3000) + 1000);
        } else {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) return;
                        for (int i = 0; i < cards.size(); i++) {
                            final ImageView card = cards.get(i);
                            card.setVisibility(View.VISIBLE);
                            card.setImageResource(0);
                            card.setImageResource(R.drawable.circle_black);
                            // Round 5's target is the last card to appear, index 17, starting at
                            // 17 × 80 = 1360 ms.
                            if (i == cards.size() - 1) selectedCard = card;
                            Animation scaleAnimation = new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setInterpolator(new LinearInterpolator());
                            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) return;
                                    card.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            scaleAnimation.setStartOffset(i * 80);
                            card.startAnimation(scaleAnimation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2100) + 2000);
        }
        // The cards become visible now, but their images were cleared in prepareNextRound, so they
        // show nothing until the reveal runs.
        setCardsVisibility(View.VISIBLE);
        // The timer starts before the random reveal delay has passed, so that wait counts toward
        // the ticks recorded for the round.
        startProgressTimer(0);
    }


    /**
     * Reached from onClick once failReady is set; builds the failure texts and hands them to
     * callback.showFailed.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            tapToContinueView.setText("");
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                // Reset here so a later wrong tap is not reported as time running out.
                timeUp = false;
            } else ruleText = getString(R.string.level54_failed);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level35Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time + round4Time + round5Time;
        // Needs a score for each of rounds 1 to 5, each being the elapsedTicks at the correct tap
        // or a value from passRoundWithMaximum.
        int ticksUsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (ticksUsed < 0.3 * totalTime) {
            starCount = 5;
        } else if (ticksUsed < 0.4 * totalTime) {
            starCount = 4;
        } else if (ticksUsed < 0.55 * totalTime) {
            starCount = 3;
        } else if (ticksUsed < 0.7 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;
            if (currentRound == 1) roundScores.put(1, (int) (round1Time * 0.3));
            else if (currentRound == 2) roundScores.put(2, (int) (round2Time * 0.3));
            else if (currentRound == 3) roundScores.put(3, (int) (round3Time * 0.3));
            else if (currentRound == 4) roundScores.put(4, (int) (round4Time * 0.3));
            else roundScores.put(5, (int) (round5Time * 0.3));
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Set so that a timer task or delayed reveal still pending treats the round as over and
        // returns.
        roundEnded = true;
        wrongView = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
        try {
            if (selectionAnimator != null) {
                selectionAnimator.cancel();
                selectionAnimator = null;
            }
        } catch (Throwable e) {
        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (progressTimer != null) progressTimer.cancel();
    }


    @Override
    public void onClick(View view) {
        try {
            if (roundEnded) {
                if (failReady) {
                    failReady = false;
                    showFailedScreen();
                }
            } else {
                // Ignores the background layout, taps before any card has started its pop-in, and
                // the case where no target has been chosen yet.
                if (!(view instanceof ImageView) || !canTap || selectedCard == null) return;
                // Stopping the timer first freezes elapsedTicks, which becomes this round's score
                // on a correct tap.
                progressTimer.cancel();
                roundEnded = true;
                canTap = false;
                if (view == selectedCard) {
                    // Stores the ticks used for this round under its number; calculateStars later
                    // adds the five scores together.
                    roundScores.put(currentRound, elapsedTicks);
                    checkLevelComplete();
                } else {
                    showWrongAnimation();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level54Frament");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            // Level 54 has 5 rounds, which checkLevelComplete compares with currentRound to decide
            // when to score.
            levelNumber = 54;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level54, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }


}
