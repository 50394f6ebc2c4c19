/*
 * Runs a three-round timed level in which the player taps, among four cards, the one that matches
 * a target image, with three items per round. startRound calls nextRules to set the round's item
 * count, time limit and texts, and asks the callback to show them. nextRound then starts the timer
 * and the first item. onClick compares the tapped card with correctCardRes and either advances the
 * item, finishes the round or fails. A background Timer and the UI thread share roundEnded,
 * elapsedTicks and timedOut. A wrong tap or a timeout ends in animateWrongAnswer, and a later tap
 * leads to the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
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
 * Level 278
 */

public class CardMatchFragment5 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are milliseconds divided by tickInterval, so they count timer ticks rather than
     * time; integer division drops any remainder.
     */
    private final int firstRoundTime = 26000 / tickInterval;
    private final int secondRoundTime = 40000 / tickInterval;
    private final int thirdRoundTime = 50000 / tickInterval;
    private Timer timer;
    private RImageView targetImage;
    private List<RImageView> cards;
    private int correctCardRes;
    /**
     * The 1-based position of the shown item within the round; nextRules and nextRound reset it to
     * 0 and nextItem increments it before choosing images.
     */
    private int itemIndex;
    private int itemCount;
    /**
     * Set by the first card tap so later taps are ignored until nextItem, nextRules or startTimer
     * clears it.
     */
    private boolean inputLocked;


    private TextView currentItemText;
    private View contentLayout;
    /**
     * Set only by the timeout path so that showFailedScreen picks the time-is-up message instead
     * of the wrong-answer one.
     */
    private boolean timedOut;

    /**
     * Becomes true only after the wrong-answer bounce finishes, so taps during the animation
     * cannot skip straight to the failed screen.
     */
    private boolean canContinue;
    private TextView tapToContinueTextView;


    public CardMatchFragment5() {
    }

    /**
     * Marks the round as lost: it rotates the card whose background resource equals
     * correctCardRes, then bounces wrongView in. Once that ends, it posts the tap-to-continue
     * prompt and enables continuing if an activity is still attached.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;

            for (RImageView card : cards) {
                if (card.getBackgroundImageRes() == correctCardRes)
                    card.startAnimation(createRotateAnimation());
            }

            // Set before the animation so the timer task cancels on its next tick and onClick
            // routes further taps to the continue branch.
            roundEnded = true;
            // Raises the wrong marker above the cards so the bounce is not hidden behind them.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);

                        if (getActivity() == null) canContinue = false;
                        else canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level64Fragment");
        }
    }

    /**
     * Called once, from onCreateView, when the root view is first inflated. The order of the cards
     * list matters because nextItem fills cards by index from the shuffled image list.
     */
    private void initViews() {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemText);
        contentLayout = rootView.findViewById(R.id.linearLayout);

        targetImage = (RImageView) rootView.findViewById(R.id.squareImageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


        cards = new ArrayList<>();
        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));

        // The root view also uses this listener, which is why onClick checks for RImageView before
        // treating a tap as an answer.
        for (RImageView card : cards) card.setOnClickListener(this);

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Advances to the next item and picks its image set from currentRound and itemIndex. Any round
     * past 2 uses the third-round set, and any index past 2 uses the third item's set. For
     * example, round 2 with itemIndex 3 loads the level106_r2_i3 drawables.
     */
    private void nextItem() {
        try {
            if (!isAdded()) return;

            List<Integer> items = new ArrayList<>();

            itemIndex++;
            inputLocked = false;
            int itemResId = 0;

            if (currentRound == 1) {
                if (itemIndex == 1) {
                    itemResId = R.drawable.ic_level278_r1_i1_correct;
                    items.add(R.drawable.ic_level278_r1_i1_1);
                    items.add(R.drawable.ic_level278_r1_i1_2);
                    items.add(R.drawable.ic_level278_r1_i1_3);
                    items.add(R.drawable.ic_level278_r1_i1_4);
                } else if (itemIndex == 2) {
                    itemResId = R.drawable.level106_r1_i2_correct;
                    items.add(R.drawable.level106_r1_i2_1);
                    items.add(R.drawable.level106_r1_i2_2);
                    items.add(R.drawable.level106_r1_i2_3);
                    items.add(R.drawable.level106_r1_i2_4);
                } else {
                    itemResId = R.drawable.level209_r1_i3_correct;
                    items.add(R.drawable.level209_r1_i3_1);
                    items.add(R.drawable.level209_r1_i3_2);
                    items.add(R.drawable.level209_r1_i3_3);
                    items.add(R.drawable.level209_r1_i3_4);
                }
            } else if (currentRound == 2) {
                if (itemIndex == 1) {
                    itemResId = R.drawable.ic_level278_r2_i1_correct;
                    items.add(R.drawable.ic_level278_r2_i1_1);
                    items.add(R.drawable.ic_level278_r2_i1_2);
                    items.add(R.drawable.ic_level278_r2_i1_3);
                    items.add(R.drawable.ic_level278_r2_i1_4);
                } else if (itemIndex == 2) {
                    itemResId = R.drawable.level209_r2_i2_correct;
                    items.add(R.drawable.level209_r2_i2_1);
                    items.add(R.drawable.level209_r2_i2_2);
                    items.add(R.drawable.level209_r2_i2_3);
                    items.add(R.drawable.level209_r2_i2_4);
                } else {
                    itemResId = R.drawable.level106_r2_i3_correct;
                    items.add(R.drawable.level106_r2_i3_1);
                    items.add(R.drawable.level106_r2_i3_2);
                    items.add(R.drawable.level106_r2_i3_3);
                    items.add(R.drawable.level106_r2_i3_4);
                }
            } else {
                if (itemIndex == 1) {
                    itemResId = R.drawable.ic_level278_r3_i1_correct;
                    items.add(R.drawable.ic_level278_r3_i1_1);
                    items.add(R.drawable.ic_level278_r3_i1_2);
                    items.add(R.drawable.ic_level278_r3_i1_3);
                    items.add(R.drawable.ic_level278_r3_i1_4);
                } else if (itemIndex == 2) {
                    itemResId = R.drawable.level106_r3_i2_correct;
                    items.add(R.drawable.level106_r3_i2_1);
                    items.add(R.drawable.level106_r3_i2_2);
                    items.add(R.drawable.level106_r3_i2_3);
                    items.add(R.drawable.level106_r3_i2_4);
                } else {
                    itemResId = R.drawable.level209_r3_i3_correct;
                    items.add(R.drawable.level209_r3_i3_1);
                    items.add(R.drawable.level209_r3_i3_2);
                    items.add(R.drawable.level209_r3_i3_3);
                    items.add(R.drawable.level209_r3_i3_4);
                }
            }


            // The image list is already built, but nothing is applied to the views if the fragment
            // has lost its activity.
            if (getActivity() == null) return;
            // the first card added is the matching one; remember it before shuffling
            correctCardRes = items.get(0);
            Collections.shuffle(items);

            targetImage.setImageResource(itemResId);

            // Fills the cards by position from the shuffled list, which holds four images, one for
            // each card.
            for (int i = 0; i < items.size(); i++) {
                RImageView card = cards.get(i);
                // Clears any rotation left on a card from an earlier wrong answer before it shows
                // new images.
                card.clearAnimation();
                card.setImageResource(items.get(i));
            }
            // The escaped backslash gives text such as "2 \ 3" for itemIndex 2 of itemCount 3.
            currentItemText.setText(itemIndex + " \\ " + itemCount);

        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves currentRound forward and sets that round's item count, time limit and header. Round 1
     * shows the level title, and later rounds show a congratulation. It also hides the continue
     * prompt and the wrong marker left from a failed attempt.
     */
    private void nextRules() {
        try {
            itemIndex = 0;
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level106_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            if (currentRound == 1) {
                itemCount = 3;
                headerText = getLevelTitle();
                maxTime = firstRoundTime;
            } else if (currentRound == 2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = secondRoundTime;
            } else {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = thirdRoundTime;
            }

            // Computed after the increment, so the text names the round about to be played.
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);

            inputLocked = false;
            canContinue = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level64Framgent nextRules()");
        }
    }

    /**
     * Chooses the time-up or wrong-answer message from timedOut, then clears the flag so a later
     * wrong tap in a retried round is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut)
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            else
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());

            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level64Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks on a java.util.Timer thread at a fixed rate of one tick per tickInterval ms.
     * When elapsedTicks reaches maxTime, it empties the progress bar and posts the wrong-answer
     * animation to the UI thread.
     */
    private void startTimer(int startTime) {
        inputLocked = false;
        roundEnded = false;
        // startTime lets the count begin partway through the round, and nextRound passes 0.
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);

        // Cancelling any earlier timer keeps a single task counting ticks after a retry or the
        // next round.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once a tap has ended the round or the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        // Max 1 followed by progress 0 leaves the bar shown as empty when time
                        // runs out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) cancel();
                        else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread because a correct or wrong tap
                                    // may have ended the round between the tick and this runnable
                                    // running.
                                    if (!roundEnded) {
                                        animateWrongAnswer();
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

    /**
     * Pausing is not allowed in this level, so a blocked pause is reported as a failure with its
     * own message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Both totals are in ticks, and a faster finish means fewer ticks and more stars. With a
        // tickInterval of 100 ms, max is 260 + 400 + 500 = 1160, so at most 580 gives 5 stars, under
        // 754 gives 4, under 870 gives 3, under 1020.8 gives 2, and anything else gives 1.
        int max = (firstRoundTime + secondRoundTime + thirdRoundTime);
        // Round scores are the elapsedTicks stored by onClick when each round finished.
        int actual = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        if (actual <= max * 0.5) starCount = 5;
        else if (actual < max * 0.65) starCount = 4;
        else if (actual < max * 0.75) starCount = 3;
        else if (actual < max * 0.88) starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // nextRules increments currentRound, so it is stepped back here to replay the same
            // round, or set to 0 so the replay starts at round 1.
            if (tryAgain) currentRound--;
            else currentRound = 0;
            // startTimer clears this flag too, but clearing it here also stops onClick from
            // treating taps before the timer starts as continue taps.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Shows the rules for the next round only; the timer does not run until nextRound.
     */
    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts the timer at tick 0 before showing the first item, so the round's score counts from
     * when its first cards appear.
     */
    @Override
    public void nextRound() {
        try {
            itemIndex = 0;
            canContinue = false;
            startTimer(0);
            nextItem();
            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Stores half of the current round's tick limit as its score. If every round is passed this
     * way, the sum is at most half the total maximum, because integer truncation can only lower
     * it, and calculateStars gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            SparseArray<Integer> roundScores = this.roundScores;
            if (roundScores == null) return;

            if (currentRound == 1) roundScores.put(currentRound, (int) (firstRoundTime * 0.5));
            else if (currentRound == 2) roundScores.put(currentRound, (int) (secondRoundTime * 0.5));
            else if (currentRound == 3) roundScores.put(currentRound, (int) (thirdRoundTime * 0.5));
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable throwable) {
                Logger.logException(throwable, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }
    }

    /**
     * Drops the views and callback, and sets roundEnded so a timer task already scheduled cancels
     * itself; the timer is then cancelled too.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * The host is used as the callback only when none was set and it implements GameCallback; the
     * Activity overload below does the same for older platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    /**
     * A tap after the round ended shows the failed screen, but only once canContinue is set. A
     * card tap while play is open is checked against correctCardRes, and any exception also counts
     * as a failure.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            if (roundEnded) {
                if (canContinue) showFailedScreen();

            } else if (v instanceof RImageView) {
                if (inputLocked) return;
                inputLocked = true;

                // The match compares the card's background image resource with correctCardRes,
                // which nextItem takes from the unshuffled list.
                boolean correctAnswerPressed = ((RImageView) v).getBackgroundImageRes() == correctCardRes;
                if (correctAnswerPressed) {
                    // On the last item of the round, the timer stops first so elapsedTicks is
                    // frozen before being stored as the round's score.
                    if (itemIndex == itemCount) {
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);

                        // The final round computes stars and shows success, and any earlier round
                        // moves on to the next round's rules.
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else startRound();
                    } else nextItem();
                } else {
                    // The timer is cancelled before the animation so it cannot also fire the
                    // timeout path for the same round.
                    timer.cancel();
                    animateWrongAnswer();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level64Fragment onClick", true);
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Level state and views are set up only on the first inflation, so a view requested again
        // reuses the existing root and game state.
        if (rootView == null) {
            initScores();
            levelNumber = 278;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level106, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }

        // The progress bar is reset and shown on every call, including when the existing root view
        // is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

}
