/*
 * Runs a three-round picture-matching level: each item shows an original image in the square view
 * and four shuffled candidate cards, and the player must tap the matching card three times per
 * round before a tick counter reaches the round's limit. startRound calls nextRules to set the
 * round's limit and texts and hands them to the callback's message screen, nextRound starts the
 * timer and loads the first item, and onClick grades each tap. A correct last item stores the
 * elapsed ticks as the round score, and after the final round calculateStars turns the total into
 * stars. A wrong tap or a timeout goes through animateWrong, which arms the next tap to open the
 * failed screen. roundEnded, answerLocked and elapsedTicks are shared between the UI thread and
 * the java.util.Timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Serves as the click listener for the four cards and for the root view, so taps outside the cards
 * also reach onClick.
 */
public class Level64Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * One timer per round: startTimer cancels the previous one before replacing it, and onRelease
     * cancels and clears it.
     */
    private Timer timer;
    /**
     * Becomes true only when the wrong-answer bounce has finished, and only then does a tap on an
     * ended round open the failed screen.
     */
    private boolean readyForNext;
    /**
     * Set when the tick limit is reached and read by showFailedScreen to pick the "time is up"
     * message, then reset.
     */
    private boolean timedOut;

    /**
     * Limits are in ticks: milliseconds divided by tickInterval with integer division, so any
     * remainder of a tick is dropped.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;

    /**
     * itemIndex is 1-based once nextItem has run, and nextRules and nextRound reset it to 0.
     */
    private int itemCount;
    private int itemIndex;
    /**
     * Set on the first card tap so further taps are ignored until nextItem loads a new item and
     * clears it.
     */
    private boolean answerLocked;

    private View contentLayout;
    private RImageView squareImage;
    private TextView currentItemText;
    private TextView tapToContinueTextView;

    // The first drawable of each set is the one matching the original image.
    private int correctResId;
    /**
     * Filled in card1 to card4 order; nextItem puts shuffled drawable i on card i, so it needs as
     * many cards as options.
     */
    private List<RImageView> cards;

    public Level64Fragment2() {
        round1Time = 30000 / tickInterval;
        round2Time = 36000 / tickInterval;
        round3Time = 42000 / tickInterval;
    }

    /**
     * Spins the card whose resource equals correctResId to reveal the answer, ends the round and
     * bounces in the wrong marker. Both a wrong tap and the timer's timeout call this.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }


            for (RImageView card : cards) {
                if (card.getBackgroundImageRes() == correctResId) {
                    card.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }

            // Setting roundEnded here stops the timer task at its next tick and sends later taps
            // in onClick to the failure path.
            roundEnded = true;
            wrongView.bringToFront();

            AnimationHelper.AnimationEndListener animatorListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        // With no activity readyForNext stays false, so a detached fragment never
                        // opens the failed screen.
                        if (getActivity() == null) {
                            readyForNext = false;
                            return;
                        }

                        readyForNext = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };

            showWithBounce(null, animatorListener);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level64Fragment");
        }
    }

    /**
     * Looks up views once; onCreateView calls it only while rootView is still null.
     */
    private void bindViews() {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemText);

        contentLayout = rootView.findViewById(R.id.linearLayout);
        squareImage = (RImageView) rootView.findViewById(R.id.squareImageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cards = new ArrayList<>();
        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));

        for (RImageView card : cards) {
            card.setOnClickListener(this);
        }

        random = new Random();


        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);


        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Advances to the next item and loads its original image and four options. Any round other
     * than 1 or 2 uses the round 3 sets, and any item past 2 uses the item 3 set.
     */
    private void nextItem() {
        try {
            if (!isAdded()) {
                return;
            }

            List<Integer> drawables = new ArrayList<>();

            int originalDrawable;
            // Incremented before choosing, so the first call after a reset to 0 loads item 1.
            itemIndex++;
            answerLocked = false;


            if (currentRound == 1) {

                if (itemIndex == 1) {
                    originalDrawable = R.drawable.ic_level213_r1_i1_original;
                    drawables.add(R.drawable.ic_level213_r1_i1_1);
                    drawables.add(R.drawable.ic_level213_r1_i1_2);
                    drawables.add(R.drawable.ic_level213_r1_i1_3);
                    drawables.add(R.drawable.ic_level213_r1_i1_4);
                } else if (itemIndex == 2) {
                    originalDrawable = R.drawable.ic_level213_r1_i2_original;
                    drawables.add(R.drawable.ic_level213_r1_i2_1);
                    drawables.add(R.drawable.ic_level213_r1_i2_2);
                    drawables.add(R.drawable.ic_level213_r1_i2_3);
                    drawables.add(R.drawable.ic_level213_r1_i2_4);
                } else {
                    originalDrawable = R.drawable.ic_level213_r1_i3_original;
                    drawables.add(R.drawable.ic_level213_r1_i3_1);
                    drawables.add(R.drawable.ic_level213_r1_i3_2);
                    drawables.add(R.drawable.ic_level213_r1_i3_4);
                    drawables.add(R.drawable.ic_level213_r1_i3_4);
                }


            } else if (currentRound == 2) {
                if (itemIndex == 1) {
                    originalDrawable = R.drawable.ic_level213_r2_i1_original;
                    drawables.add(R.drawable.ic_level213_r2_i1_1);
                    drawables.add(R.drawable.ic_level213_r2_i1_2);
                    drawables.add(R.drawable.ic_level213_r2_i1_3);
                    drawables.add(R.drawable.ic_level213_r2_i1_4);
                } else if (itemIndex == 2) {
                    originalDrawable = R.drawable.ic_level213_r2_i2_original;
                    drawables.add(R.drawable.ic_level213_r2_i2_1);
                    drawables.add(R.drawable.ic_level213_r2_i2_2);
                    drawables.add(R.drawable.ic_level213_r2_i2_3);
                    drawables.add(R.drawable.ic_level213_r2_i2_4);
                } else {
                    originalDrawable = R.drawable.ic_level213_r2_i3_original;
                    drawables.add(R.drawable.ic_level213_r2_i3_1);
                    drawables.add(R.drawable.ic_level213_r2_i3_2);
                    drawables.add(R.drawable.ic_level213_r2_i3_3);
                    drawables.add(R.drawable.ic_level213_r2_i3_4);
                }
            } else {

                if (itemIndex == 1) {
                    originalDrawable = R.drawable.ic_level213_r3_i1_original;
                    drawables.add(R.drawable.ic_level213_r3_i1_1);
                    drawables.add(R.drawable.ic_level213_r3_i1_2);
                    drawables.add(R.drawable.ic_level213_r3_i1_3);
                    drawables.add(R.drawable.ic_level213_r3_i1_4);
                } else if (itemIndex == 2) {
                    originalDrawable = R.drawable.ic_level213_r3_i2_original;
                    drawables.add(R.drawable.ic_level213_r3_i2_1);
                    drawables.add(R.drawable.ic_level213_r3_i2_2);
                    drawables.add(R.drawable.ic_level213_r3_i2_3);
                    drawables.add(R.drawable.ic_level213_r3_i2_4);
                } else {
                    originalDrawable = R.drawable.ic_level213_r3_i3_original;
                    drawables.add(R.drawable.ic_level213_r3_i3_1);
                    drawables.add(R.drawable.ic_level213_r3_i3_2);
                    drawables.add(R.drawable.ic_level213_r3_i3_3);
                    drawables.add(R.drawable.ic_level213_r3_i3_4);
                }
            }

            if (getActivity() == null) {
                return;
            }

            // The correct resource is taken before shuffling, because the shuffle scrambles the
            // order: from [a, b, c, d] the answer stays a wherever it lands.
            correctResId = drawables.get(0);
            Collections.shuffle(drawables);

            squareImage.setImageResource(originalDrawable);

            for (int i = 0; i < drawables.size(); i++) {
                RImageView card = cards.get(i);
                // Clears the reveal spin that animateWrong may have left on a card.
                card.clearAnimation();
                card.setImageResource(drawables.get(i));
            }

            // The Java literal " \\ " produces a single backslash, so the second item shows as "2
            // \ 3".
            currentItemText.setText(itemIndex + " \\ " + itemCount);

        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Advances currentRound and sets its item count, header, rule texts and tick limit. It
     * increments before choosing, which is why restartRound steps the round back first.
     */
    private void nextRules() {
        try {
            itemIndex = 0;
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level64_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            // Round 1 shows the level title as header; later rounds show a congratulation, since
            // reaching them means the previous round was passed.
            if (currentRound == 1) {
                itemCount = 3;
                headerText = getLevelTitle();
                maxTime = round1Time;
            } else if (currentRound == 2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = round2Time;
            } else {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = round3Time;
            }
            roundText = getRoundText();

            // Hides the wrong marker and clears flags left by a failed attempt.
            wrongView.setVisibility(View.INVISIBLE);
            answerLocked = false;
            readyForNext = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level64Framgent nextRules()");
        }
    }

    /**
     * Reports the failure to the callback, choosing the timeout or wrong-answer message from
     * timedOut.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level64Fragment setFailedScreen");
        }
    }


    /**
     * Each tick adds one to elapsedTicks and the progress bar; reaching maxTime resets the bar and
     * posts animateWrong to the UI thread. nextRound passes 0 as the starting count.
     */
    private void startTimer(int initialProgress) {
        answerLocked = false;
        roundEnded = false;
        elapsedTicks = initialProgress;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Checked on every tick, so setting roundEnded from the UI thread stops the task
                // within one tick.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks = elapsedTicks + 1;
                progressBar.setProgress(elapsedTicks);

                // With a limit of 300 the 300th tick triggers the timeout.
                if (elapsedTicks >= maxTime) {
                    this.cancel();

                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        final Activity thisActivity = getActivity();
                        if (thisActivity == null) {
                            this.cancel();
                        } else {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread because a correct last tap may
                                    // end the round between the tick and this run. timedOut is set
                                    // before readyForNext can become true, since that waits for
                                    // the animation to end.
                                    if (!roundEnded) {
                                        animateWrong();
                                        timedOut = true;
                                    }
                                }
                            });
                        }

                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }


    /**
     * The score of a round is the ticks it took, so a lower total earns more stars. With limits of
     * 300, 360 and 420 the sum is 1080: up to 540 gives 5 stars, under 702 gives 4, under 810
     * gives 3, under 950.4 gives 2, otherwise 1.
     */
    @Override
    public void calculateStars() {
        // Scores are summed and compared with fractions of the summed limits, and the first
        // matching band wins: a total of 600 against 1080 exceeds 540 but is under 702, giving 4
        // stars.
        int totalTime = round1Time + round2Time + round3Time;
        double total = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (total <= (0.5) * totalTime) {
            starCount = 5;
        } else if (total < (0.65) * totalTime) {
            starCount = 4;
        } else if (total < (0.75) * totalTime) {
            starCount = 3;
        } else if (total < (0.88) * totalTime) {
            starCount = 2;
        }
    }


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

    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    @Override
    public void nextRound() {
        try {
            itemIndex = 0;


            readyForNext = false;

            startTimer(0);
            nextItem();
            answerLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {

            if (roundScores != null) {

                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Time * 0.5));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.5));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time * 0.5));
                }

            }


        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable t3) {
                Logger.logException(t3, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }


    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }


    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }

            // After the round ends, any tap, root view included, opens the failed screen once
            // readyForNext is set.
            if (roundEnded) {
                if (readyForNext) {
                    showFailedScreen();
                }

                return;
            }

            if (!(v instanceof RImageView)) {
                return;
            }

            if (answerLocked) {
                return;
            }

            // Locked before grading so a double tap cannot grade the same item twice.
            answerLocked = true;

            boolean correct = ((RImageView) v).getBackgroundImageRes() == correctResId;


            if (correct) {


                // On the last item the timer stops and elapsedTicks becomes the round score, so a
                // faster round gives a lower score.
                if (itemIndex == itemCount) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);

                    // The final round ends in stars and the success screen; any other round goes
                    // on to the next round's rules.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }

                } else {
                    nextItem();
                }


            } else {
                // The timer is cancelled first so it cannot fire a timeout during the wrong
                // animation.
                timer.cancel();
                animateWrong();
            }
        } catch (Throwable t) {
            // Any exception while grading ends the attempt as a failure.
            Logger.reportException(t, "Level64Fragment onClick", true);
            showFailedScreen();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        if (rootView == null) {

            initScores();

            levelNumber = 213;

            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level64, container, false);

            rootView.setOnClickListener(this);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());


        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
