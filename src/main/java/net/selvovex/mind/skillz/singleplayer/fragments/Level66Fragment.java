/*
 * Runs a five-round tap-the-face level on a 12 by 7 grid of image cards. startRound fills in the
 * round's texts, time limit and face lists, then asks the callback to show the rule message.
 * nextRound puts a random decoy face on every card and the round's target faces on the first cards
 * of a freshly shuffled list, queueing those targets. Only when the zoom-in animation ends does
 * the tick timer start and input unlock. A correct tap stores the elapsed ticks as the round
 * score, and clearing the queue moves on; a wrong tap or the timer running out shows failure
 * feedback, and a later tap leads to the failed screen.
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

public class Level66Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Target cards of the current round that are not yet tapped. nextRound fills it, correct taps
     * shrink it and showWrongFeedback drains it, so it being empty after a correct tap marks the
     * round as cleared.
     */
    private Queue<View> pendingCards;

    /**
     * All 84 grid cells (12 rows of 7). The list is reshuffled each round so its first entries
     * become the targets, while the views themselves keep their places in the layout.
     */
    private ArrayList<AppCompatImageView> cards;
    private CardAnimator cardAnimator;

    /**
     * Set by the timer just before the failure feedback so showFailedScreen picks the time-up
     * text. It is cleared there so a later wrong-tap failure shows the other text.
     */
    private boolean timeUp;

    private Animation.AnimationListener failedListener;
    private Animation.AnimationListener startTimerListener;
    private Animation.AnimationListener roundEndListener;

    /**
     * canTap turns false after a wrong tap or time-up. inputLocked covers the animation gaps: from
     * prepareRound until the zoom-in ends and the timer starts, and from the last correct tap
     * onward.
     */
    private boolean canTap;
    /**
     * True only after the failure feedback animation has finished. The next tap then starts the
     * failing zoom-out, and onPauseBlocked skips its penalty while this is set.
     */
    private boolean resultReady = false;
    private boolean inputLocked = false;

    /**
     * Limits are in timer ticks, that is milliseconds divided by tickInterval with integer
     * truncation, so round 1 allows 26 seconds' worth of ticks. The same values set the progress
     * bar maximum and feed calculateStars and passRoundWithMaximum.
     */
    private final int timeLimitRound1 = 26000 / tickInterval;
    private final int timeLimitRound2 = 33000 / tickInterval;
    private final int timeLimitRound3 = 27000 / tickInterval;
    private final int timeLimitRound4 = 35000 / tickInterval;
    private final int timeLimitRound5 = 35000 / tickInterval;

    /**
     * Drawable ids for the current round. Each targetIcons entry, duplicates included, becomes its
     * own card to tap, while a repeated decoy only raises the chance that face is drawn.
     */
    private final List<Integer> targetIcons = new ArrayList<>();
    private final List<Integer> decoyIcons = new ArrayList<>();

    private TextView tapToContinueTextView;

    private Timer timer;

    private ArrayList<Integer> cardIds;

    /**
     * Builds the failure texts and hands them to the callback. The isAdded check keeps getString
     * from running on a detached fragment.
     */
    private void showFailedScreen() {
        if (!isAdded()) return;

        try {
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level20_tapped_wrong_face);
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
     * Counts ticks from timeOffset toward maxTime on a background fixed-rate timer and mirrors
     * them on the progress bar. Any earlier timer is cancelled first so two never count at once.
     * With an initial delay of 0 the first tick runs at once, so elapsedTicks is timeOffset + 1
     * straight away.
     */
    private void startTimer(int timeOffset) {

        elapsedTicks = timeOffset;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {
                    // The task stops itself once the round has ended or the level has stopped,
                    // because the wrong-tap path sets roundEnded without cancelling this timer.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        this.cancel();

                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            // Time-up handling touches views, so it is posted to the UI thread;
                            // with no activity there is nowhere to post it and the tick simply
                            // ends.
                            Activity activity = getActivity();
                            if (activity == null) {
                                this.cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again on the UI thread because a last correct
                                        // tap can end the round between the timer posting this and
                                        // it running; without the check, a cleared round would
                                        // still be reported as timed out.
                                        if (!roundEnded) {
                                            roundEnded = true;
                                            timeUp = true;
                                            showWrongFeedback();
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
     * A blocked pause fails the level once a round timer exists (timer stays null until the first
     * round starts counting), unless the failure feedback has already finished and only the
     * continue tap is awaited.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer == null || resultReady) return;
        callback.showFailed(getLevelTitle(),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Shared failure feedback for wrong taps and time-up: it hides the progress bar, blocks taps,
     * spins each target card still queued and bounces in the wrong view. Only when that bounce
     * ends does resultReady let a tap continue.
     */
    private void showWrongFeedback() {

        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            canTap = false;
            roundEnded = true;
            wrongView.bringToFront();

            // The size is read once before polling because each poll shrinks the queue; the loop
            // therefore empties it.
            int size = pendingCards.size();
            for (int i = 0; i < size; i++) {
                View card = pendingCards.poll();
                card.startAnimation(createRotateAnimation());
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        // resultReady stays false when detached, so no tap can start the
                        // failed-screen animation.
                        if (getActivity() == null)
                            resultReady = false;
                        else
                            resultReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Builds the grid in code: 12 rows of equal weight in the vertical layout, each holding 7
     * cards of equal weight with the same margins, so every cell gets an equal share. onCreateView
     * calls it only once, while rootView is still null.
     */
    private void initViews() {

        cardIds = new ArrayList<>();
        pendingCards = new ArrayDeque<>();

        createListeners();

        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Passed to callback.showMessage together with each round's rule message.
        delay = 10000;

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        cards = new ArrayList<>(12 * 7);

        int backgroundColor = getResources().getColor(R.color.level1_card_background);
        int dimensionMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        for (int i = 0; i < 12; i++) {
            LinearLayout horizontalLayout = new LinearLayout(activity);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;
            horizontalLayout.setLayoutParams(layoutParams);

            for (int j = 0; j < 7; j++) {
                ImageView card = new AppCompatImageView(activity);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1f;
                layoutParams.setMargins(dimensionMargin, dimensionMargin, dimensionMargin, dimensionMargin);
                // Every card shares one id, so onClick tells cards apart by identity through
                // pendingCards; only the background's distinct relativeLayout id is filtered out
                // by id.
                card.setId(R.id.card0);
                card.setLayoutParams(layoutParams);
                card.setBackgroundColor(backgroundColor);
                card.setOnClickListener(this);
                cards.add((AppCompatImageView) card);
                horizontalLayout.addView(card);
            }
            linearLayout.addView(horizontalLayout);
        }

        random = new Random();

        cardAnimator = new CardAnimator(12, 7, cards);
        cardAnimator.setDuration(400);
        cardAnimator.setDelay(400);

        // The background also routes its clicks here, so after a failure a tap anywhere can
        // continue.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }

    /**
     * Three listeners chain the round's steps: failedListener runs after the failing zoom-out,
     * startTimerListener after the zoom-in, and roundEndListener after the zoom-out of a cleared
     * round.
     */
    private void createListeners() {

        failedListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    try {
                        setCardsVisibility(View.INVISIBLE);
                        showFailedScreen();
                    } catch (Throwable t) {
                        Logger.logException(t, "onAnimationEnd Level20Fragment");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        startTimerListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Input opens only here, after the zoom-in, so taps made during the animation
                    // are ignored and the timer measures from the moment all cards are shown.
                    roundEnded = false;
                    startTimer(0);
                    inputLocked = false;
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd2 Level20Fragment");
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

                    // After the last round the scores become stars and the success screen is
                    // shown; otherwise the next round's message starts.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        inputLocked = false;
                        startRound();
                    }

                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd3 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    /**
     * Advances currentRound and resets the per-round state. It must run before nextRound, which
     * reads the face lists filled here. Any round after 4 takes the default branch, which is round
     * 5 since totalRounds is 5.
     */
    private void prepareRound() {
        currentRound++;
        inputLocked = true;
        canTap = true;
        // Discards targets left over from a failed round before new ones are queued.
        pendingCards.clear();
        targetIcons.clear();
        decoyIcons.clear();

        final int cryingBoy = R.drawable.ic_l66_crying_boy;
        final int cryingBoy2 = R.drawable.ic_l66_crying_boy_2;
        final int cryingBoy3 = R.drawable.ic_l66_crying_boy_3;
        final int scaredBoy = R.drawable.ic_l66_scared_boy;
        final int scaredBoy2 = R.drawable.ic_l66_scared_boy_2;
        final int scaredBoy3 = R.drawable.ic_l66_scared_boy_3;
        final int happyBoy = R.drawable.ic_l66_happy_boy;
        final int happyBoy2 = R.drawable.ic_l66_happy_boy_2;
        final int happyBoy3 = R.drawable.ic_l66_happy_boy_3;

        switch (currentRound) {

            case 1:
                headerText = getLevelTitle();
                ruleText = getString(R.string.level66_rule_3);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound1;

                // Round 1 has 8 targets and draws its decoys from 6 faces, so 76 of the 84 cards
                // show a random decoy.
                targetIcons.add(cryingBoy);
                targetIcons.add(cryingBoy);
                targetIcons.add(cryingBoy2);
                targetIcons.add(cryingBoy2);
                targetIcons.add(cryingBoy3);
                targetIcons.add(cryingBoy3);
                targetIcons.add(R.drawable.ic_l66_crying_boy_4);
                targetIcons.add(R.drawable.ic_l66_crying_boy_4);

                decoyIcons.add(scaredBoy);
                decoyIcons.add(scaredBoy2);
                decoyIcons.add(scaredBoy3);
                decoyIcons.add(happyBoy);
                decoyIcons.add(happyBoy3);
                decoyIcons.add(happyBoy2);

                break;

            case 2:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level20_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound2;

                // 12 targets this round; happyBoy appears twice among the decoys, so it fills
                // about a third of the decoy cards.
                targetIcons.add(R.drawable.ic_l66_sad_boy);
                targetIcons.add(R.drawable.ic_l66_sad_boy);
                targetIcons.add(R.drawable.ic_l66_sad_boy);
                targetIcons.add(R.drawable.ic_l66_sad_boy_2);
                targetIcons.add(R.drawable.ic_l66_sad_boy_2);
                targetIcons.add(R.drawable.ic_l66_sad_boy_2);
                targetIcons.add(R.drawable.ic_l66_sad_boy_3);
                targetIcons.add(R.drawable.ic_l66_sad_boy_3);
                targetIcons.add(R.drawable.ic_l66_sad_boy_3);
                targetIcons.add(R.drawable.ic_l66_sad_girl);
                targetIcons.add(R.drawable.ic_l66_sad_girl);
                targetIcons.add(R.drawable.ic_l66_sad_girl);

                decoyIcons.add(happyBoy);
                decoyIcons.add(happyBoy2);
                decoyIcons.add(happyBoy3);
                decoyIcons.add(happyBoy);
                decoyIcons.add(R.drawable.ic_l66_happy_girl);
                decoyIcons.add(R.drawable.ic_l66_surprised_girl);

                break;

            case 3:

                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level66_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound3;

                // 15 targets this round.
                targetIcons.add(R.drawable.ic_l66_surprised_boy);
                targetIcons.add(R.drawable.ic_l66_surprised_boy);
                targetIcons.add(R.drawable.ic_l66_surprised_boy);
                targetIcons.add(R.drawable.ic_l66_surprised_boy);
                targetIcons.add(R.drawable.ic_l66_surprised_boy);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_2);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_2);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_2);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_2);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_2);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_3);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_3);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_3);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_3);
                targetIcons.add(R.drawable.ic_l66_surprised_boy_3);

                decoyIcons.add(happyBoy);
                decoyIcons.add(happyBoy2);
                decoyIcons.add(happyBoy3);
                decoyIcons.add(cryingBoy);
                decoyIcons.add(cryingBoy2);
                decoyIcons.add(cryingBoy3);

                break;

            case 4:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level20_rule_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound4;

                // 9 targets this round.
                targetIcons.add(happyBoy);
                targetIcons.add(happyBoy);
                targetIcons.add(happyBoy);
                targetIcons.add(happyBoy2);
                targetIcons.add(happyBoy2);
                targetIcons.add(happyBoy2);
                targetIcons.add(happyBoy3);
                targetIcons.add(happyBoy3);
                targetIcons.add(happyBoy3);

                decoyIcons.add(scaredBoy);
                decoyIcons.add(scaredBoy2);
                decoyIcons.add(scaredBoy3);
                decoyIcons.add(cryingBoy);
                decoyIcons.add(R.drawable.ic_l66_sad_boy);
                decoyIcons.add(R.drawable.ic_l66_sad_girl);
                decoyIcons.add(R.drawable.ic_l66_sad_girl);

                break;

            default:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level66_rule_4);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound5;

                // 17 targets this round, the most of any round.
                targetIcons.add(scaredBoy);
                targetIcons.add(scaredBoy);
                targetIcons.add(scaredBoy);
                targetIcons.add(scaredBoy);
                targetIcons.add(scaredBoy2);
                targetIcons.add(scaredBoy2);
                targetIcons.add(scaredBoy2);
                targetIcons.add(scaredBoy2);
                targetIcons.add(scaredBoy3);
                targetIcons.add(scaredBoy3);
                targetIcons.add(scaredBoy3);
                targetIcons.add(scaredBoy3);
                targetIcons.add(R.drawable.ic_l66_scared_girl);
                targetIcons.add(R.drawable.ic_l66_scared_girl);
                targetIcons.add(R.drawable.ic_l66_scared_girl);
                targetIcons.add(R.drawable.ic_l66_scared_girl);
                targetIcons.add(R.drawable.ic_l66_scared_girl);

                decoyIcons.add(happyBoy);
                decoyIcons.add(happyBoy2);
                decoyIcons.add(happyBoy3);
                decoyIcons.add(R.drawable.ic_l66_sad_boy);
                decoyIcons.add(R.drawable.ic_l66_sad_girl);
                decoyIcons.add(R.drawable.ic_l66_happy_girl);

                break;
        }

        roundText = getRoundText();
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Reset so that a tap on a fresh round is never taken as the continue tap of an earlier
        // failure.
        resultReady = false;

    }

    private void setCardsVisibility(int visibility) {
        for (ImageView card : cards) {
            card.setVisibility(visibility);
        }
    }

    /**
     * A lower total is better, since each score is the number of ticks used to clear a round. The
     * five limits add up to 156000 ms of ticks, so a combined clear time under about 109.2 s (70%)
     * gives 5 stars, under 117 s gives 4, under 132.6 s gives 3, under 143.5 s gives 2, and
     * anything else gives 1. A score is expected for each of rounds 1 to 5.
     */
    @Override
    public void calculateStars() {
        final int totalMaxTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4 + timeLimitRound5;
        final int totalScores = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (totalScores < totalMaxTime * 0.7) {
            starCount = 5;
        } else if (totalScores < totalMaxTime * 0.75) {
            starCount = 4;
        } else if (totalScores < totalMaxTime * 0.85) {
            starCount = 3;
        } else if (totalScores < totalMaxTime * 0.92) {
            starCount = 2;
        }
    }

    /**
     * With tryAgain, currentRound steps back so that prepareRound's increment replays the same
     * round; otherwise it resets to 0 and play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Lays out the round that prepareRound set up and zooms the cards in; the timer starts only
     * when that animation ends, through startTimerListener.
     */
    @Override
    public void nextRound() {

        try {
            setCardsVisibility(View.VISIBLE);
            cardIds.clear();
            for (ImageView imageView : cards) {
                if (imageView != null) {
                    // Clears any spin left from failure feedback, and replaces the initial card
                    // colour with a transparent background.
                    imageView.clearAnimation();
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.setImageResource(decoyIcons.get(random.nextInt(decoyIcons.size())));
                }
            }

            // The shuffle decides where the targets land: the first targetIcons.size() cards of
            // the new order get them, so round 5, for example, queues 17 of the 84 cards.
            Collections.shuffle(cards);
            for (int i = 0; i < targetIcons.size(); i++) {
                View card = cards.get(i);
                ((ImageView) card).setImageResource(targetIcons.get(i));
                pendingCards.add(card);
            }

            cardAnimator.animate(startTimerListener,
                    CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable t) {
            Logger.logException(t, "nextRound Level66");
        }
    }

    /**
     * Credits the current round with 70% of its limit, truncated, which matches the five-star
     * boundary fraction in calculateStars; for example, 26000 ms of ticks yields 18200 ms' worth.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (timeLimitRound1 * 0.7));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (timeLimitRound2 * 0.7));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (timeLimitRound3 * 0.7));
                else if (currentRound == 4)
                    roundScores.put(4, (int) (timeLimitRound4 * 0.7));
                else if (currentRound == 5)
                    roundScores.put(5, (int) (timeLimitRound5 * 0.7));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Stops the timer and drops view and listener references. roundEnded is set so a tick already
     * under way cancels itself.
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

        cardAnimator = null;
        failedListener = null;
        startTimerListener = null;
        roundEndListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }

    }

    /**
     * Cancels the timer so no tick keeps counting while the level is stopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Level setup and the grid build run only on the first call, while rootView is null. Later
     * calls reuse the views and only reset the progress bar and read the arguments again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 66;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level66, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // After a round ends, a tap matters only once the failure feedback is done. resultReady is
        // cleared first, so repeated taps start the failing zoom-out just once.
        if (roundEnded) {
            if (resultReady) {
                resultReady = false;
                cardAnimator.animate(failedListener,
                        CardAnimator.ZoomMode.OUT,
                        CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
            return;
        }

        // Ignores taps on the background, after a wrong tap, and while cards are still animating.
        if (v.getId() == R.id.relativeLayout || !canTap || inputLocked) return;

        // A tapped target leaves the queue, so tapping the same card a second time falls to the
        // else branch and fails the round.
        if (pendingCards.contains(v)) {

            // Overwritten on every correct tap, so the stored score ends up as the tick count at
            // the last target, which is the time taken to clear the round.
            roundScores.put(currentRound, elapsedTicks);

            v.setTag(null);
            ((ImageView) v).setImageResource(0);
            pendingCards.remove(v);
            // The last target ends the round: the timer is cancelled here directly, and input
            // stays locked through the zoom-out.
            if (pendingCards.size() == 0) {
                inputLocked = true;
                roundEnded = true;
                timer.cancel();
                cardAnimator.animate(roundEndListener,
                        CardAnimator.ZoomMode.OUT,
                        CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else {
            roundEnded = true;
            canTap = false;
            showWrongFeedback();
        }
    }
}
