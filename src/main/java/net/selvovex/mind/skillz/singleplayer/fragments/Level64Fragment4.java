/*
 * Runs a three-round picture-matching level. Each item shows a reference picture in the square
 * image and four shuffled candidate cards, and the player must tap the card holding the resource
 * that was first in the list built for that item. startRound calls nextRules to advance the round
 * and set its limits, then asks the callback to show the rules, while nextRound starts a
 * java.util.Timer and loads the first item. onClick checks each tap, advances with nextItem, and
 * after the last item stores the elapsed tick count as the round score, then either starts the
 * next round or computes stars. A wrong tap or the timer reaching maxTime runs animateWrong, and a
 * later tap on the ended round opens the failure screen.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Card taps and taps on the root view both go through the one onClick. Round state such as
 * currentRound, roundEnded, elapsedTicks, maxTime and roundScores is inherited from
 * BaseLevelFragment.
 */
public class Level64Fragment4 extends BaseLevelFragment implements View.OnClickListener {

    private RImageView squareImage;
    private TextView currentItemText;
    private List<RImageView> cardViews;
    private View linearLayout;
    /**
     * Set on the first tap of an item so that further taps are ignored until nextItem, nextRules
     * or startTimer clears it.
     */
    private boolean clickLocked;

    /**
     * Becomes true only after the wrong-answer bounce finishes while an activity is present. While
     * the round is ended, a tap opens the failure screen only when this is set.
     */
    private boolean readyForTap;
    /**
     * Set by the timer path so that setFailedScreen picks the time-up message, and reset after
     * each failure screen.
     */
    private boolean failedByTimeout;
    private TextView tapToContinueTextView;

    /**
     * Counts from 1 once nextItem has run, and is 0 between rounds.
     */
    private int currentItemIndex;
    private int correctResource;
    private int totalItems;

    /**
     * Limits are counted in timer ticks. The Timer period is tickInterval milliseconds, so 30000 /
     * tickInterval is the number of ticks in 30 seconds, and integer division rounds the result
     * down.
     */
    private final int timeLimitRound1 = 30000 / tickInterval;
    private final int timeLimitRound2 = 36000 / tickInterval;
    private final int timeLimitRound3 = 42000 / tickInterval;

    private Timer timer;

    /**
     * Highlights the right answer by rotating whichever card holds correctResource, marks the
     * round ended, and bounces the wrong marker in. readyForTap is set only in the bounce's end
     * listener, so a tap during the animation does nothing.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }

            for (RImageView view : cardViews) {
                if (view.getBackgroundImageRes() == correctResource) {
                    view.startAnimation(createRotateAnimation());
                }
            }

            // Set before the animation so that timer ticks and further taps stop acting on this
            // round while the animation plays.
            roundEnded = true;
            // Brings the wrong marker in front of the cards so they cannot cover it.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        // With no activity the flag stays false, so taps cannot open a failure
                        // screen that has no host.
                        if(getActivity() == null){
                            readyForTap = false;
                        }else {
                            readyForTap = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level64Fragment");
        }
    }

    /**
     * Looks up the views once for each inflated root. The order card1 to card4 in cardViews
     * matches the index i that nextItem uses to place the four images.
     */
    private void initViews() {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);

        linearLayout = rootView.findViewById(R.id.linearLayout);

        squareImage = (RImageView) rootView.findViewById(R.id.squareImageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cardViews = new ArrayList<>();

        cardViews.add((RImageView) rootView.findViewById(R.id.card1));
        cardViews.add((RImageView) rootView.findViewById(R.id.card2));
        cardViews.add((RImageView) rootView.findViewById(R.id.card3));
        cardViews.add((RImageView) rootView.findViewById(R.id.card4));

        for (RImageView view : cardViews) {
            // Cards share this listener with the root view, so onClick tells them apart with the
            // RImageView check.
            view.setOnClickListener(this);
        }

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Picks the reference picture and four candidates by currentRound and currentItemIndex,
     * records the correct one, shuffles, and assigns the images to the cards in list order. Any
     * round other than 1 or 2, and any item other than 1 or 2, falls to the final else branch.
     */
    private void nextItem() {
        try {

            if(!isAdded()){
                return;
            }

            List<Integer> images = new ArrayList<>();

            // The index is incremented before the item is chosen, so the first call after a reset
            // to 0 shows item 1.
            currentItemIndex++;
            clickLocked = false;

            int backgroundId = R.drawable.ic_level333_r3_i3_original;
            if (currentRound == 1) {
                if (currentItemIndex == 1) {
                    backgroundId = R.drawable.ic_level333_r1_i1_original;
                    images.add(R.drawable.ic_level333_r1_i1_1);
                    images.add(R.drawable.ic_level333_r1_i1_2);
                    images.add(R.drawable.ic_level333_r1_i1_3);
                    images.add(R.drawable.ic_level333_r1_i1_4);
                } else if (currentItemIndex == 2) {
                    backgroundId = R.drawable.ic_level333_r1_i2_original;
                    images.add(R.drawable.ic_level333_r1_i2_1);
                    images.add(R.drawable.ic_level333_r1_i2_2);
                    images.add(R.drawable.ic_level333_r1_i2_3);
                    images.add(R.drawable.ic_level333_r1_i2_4);
                } else {
                    backgroundId = R.drawable.ic_level333_r1_i3_original;
                    images.add(R.drawable.ic_level333_r1_i3_1);
                    images.add(R.drawable.ic_level333_r1_i3_2);
                    images.add(R.drawable.ic_level333_r1_i3_4);
                    images.add(R.drawable.ic_level333_r1_i3_4);
                }

            } else if (currentRound == 2) {
                if (currentItemIndex == 1) {
                    backgroundId = R.drawable.ic_level333_r2_i1_original;
                    images.add(R.drawable.ic_level333_r2_i1_1);
                    images.add(R.drawable.ic_level333_r2_i1_2);
                    images.add(R.drawable.ic_level333_r2_i1_3);
                    images.add(R.drawable.ic_level333_r2_i1_4);
                } else if (currentItemIndex == 2) {
                    backgroundId = R.drawable.ic_level333_r2_i2_original;
                    images.add(R.drawable.ic_level333_r2_i2_1);
                    images.add(R.drawable.ic_level333_r2_i2_2);
                    images.add(R.drawable.ic_level333_r2_i2_3);
                    images.add(R.drawable.ic_level333_r2_i2_4);
                } else {
                    backgroundId = R.drawable.ic_level333_r2_i3_original;
                    images.add(R.drawable.ic_level333_r2_i3_1);
                    images.add(R.drawable.ic_level333_r2_i3_2);
                    images.add(R.drawable.ic_level333_r2_i3_3);
                    images.add(R.drawable.ic_level333_r2_i3_4);
                }

            } else {
                if (currentItemIndex == 1) {
                    backgroundId = R.drawable.ic_level333_r3_i1_original;
                    images.add(R.drawable.ic_level333_r3_i1_1);
                    images.add(R.drawable.ic_level333_r3_i1_2);
                    images.add(R.drawable.ic_level333_r3_i1_3);
                    images.add(R.drawable.ic_level333_r3_i1_4);
                } else if (currentItemIndex == 2) {
                    images.add(R.drawable.ic_level333_r3_i3_1);
                    images.add(R.drawable.ic_level333_r3_i3_2);
                    images.add(R.drawable.ic_level333_r3_i3_3);
                    images.add(R.drawable.ic_level333_r3_i3_4);
                } else {
                    images.add(R.drawable.ic_level333_r3_i3_1);
                    images.add(R.drawable.ic_level333_r3_i3_2);
                    images.add(R.drawable.ic_level333_r3_i3_3);
                    images.add(R.drawable.ic_level333_r3_i3_4);
                }
            }

            // Returns before any view is touched when the fragment has lost its activity.
            if (getActivity() == null) {
                return;
            }

            // The first image of each set is the matching one
            correctResource = images.get(0);

            // The shuffle comes after correctResource is saved. For example, [A, B, C, D] with A
            // correct might become [C, A, D, B], which puts A on card2.
            Collections.shuffle(images);

            squareImage.setImageResource(backgroundId);

            for (int i = 0; i < images.size(); i++) {
                RImageView view = cardViews.get(i);
                // Removes any rotation left on the card by animateWrong in an earlier item.
                view.clearAnimation();
                view.setImageResource(images.get(i));
            }

            // Shows, for example, "2 \ 3": the Java literal "\\" is a single backslash.
            currentItemText.setText(currentItemIndex + " \\ " + totalItems);
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves to the next round number and fills the inherited header, rule, tap and round texts
     * that startRound passes to callback.showMessage. Round 1 uses the level title as its header
     * and later rounds use a congratulation. Every round has three items, and any round past 2
     * gets the round-3 limit.
     */
    private void nextRules() {
        try {
            // Reset so that the first nextItem of the round shows item 1.
            currentItemIndex = 0;
            currentRound++;

            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level64_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            if (currentRound == 1) {
                totalItems = 3;
                headerText = getLevelTitle();
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
            }else{
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
            }

            roundText = getRoundText();

            // Hides the marker left by a failed attempt, and clears both tap flags, so a retried
            // or new round starts with taps accepted.
            wrongView.setVisibility(View.INVISIBLE);

            clickLocked = false;
            readyForTap = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Framgent nextRules()");
        }
    }

    /**
     * Chooses the time-up or wrong-answer message from failedByTimeout.
     */
    private void setFailedScreen() {
        try {
            if(!isAdded()){
                return;
            }

            if (failedByTimeout) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            }else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }

            // Cleared so that a later wrong tap does not reuse the time-up message.
            failedByTimeout = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Fragment setFailedScreen");
        }
    }

    /**
     * Schedules a task every tickInterval milliseconds on the Timer's background thread, starting
     * at once. Any earlier timer is cancelled first so that it stops adding ticks to this round.
     */
    private void startTimer(int startTicks) {
        clickLocked = false;
        roundEnded = false;

        // The tick count starts at startTicks and climbs toward maxTime. Reaching maxTime ends
        // the round as a timeout.
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // isStopped is inherited. Once the round ends or the level stops, the task cancels
                // itself on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);


                // With maxTime 300, the tick that raises elapsedTicks to 300 triggers the timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        // Setting the maximum to 1 and the progress to 1 then 0 leaves the bar
                        // empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // animateWrong touches views, so it is posted to the UI thread. A null
                        // activity means the fragment is detached, and the timeout is dropped.
                        Activity activity = Level64Fragment4.this.getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a tap may have ended the
                                // round after the task posted this runnable.
                                if (!roundEnded) {
                                    animateWrong();
                                    failedByTimeout = true;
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
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }


    @Override
    public void calculateStars() {
        // A round's score is the number of ticks elapsed when it was finished, so lower is better.
        // With limits of 300, 360 and 420 the total is 1080. A sum up to 540 gives 5 stars, under
        // 702 gives 4, under 810 gives 3, under 950.4 gives 2, and anything else gives 1.
        int totalTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        // Keys 1 to 3 are round numbers, under which onClick stores elapsedTicks or
        // passRoundWithMaximum stores half the limit.
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        // For example, with limits 300, 360 and 420, a sum of 600 is above 540 and below 702,
        // which gives 4 stars.
        if (sum <= 0.5 * totalTime) {
            starCount = 5;
        } else if (sum < 0.65 * totalTime) {
            starCount = 4;
        } else if (sum < 0.75 * totalTime) {
            starCount = 3;
        } else if (sum < 0.88 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back one round here means the increment in nextRules lands on the
                // same round again. Setting it to 0 restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared so that the timer and taps act again once the round restarts.
            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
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
            currentItemIndex = 0;
            readyForTap = false;
            startTimer(0);
            nextItem();
            clickLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (timeLimitRound1 * 0.5));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (timeLimitRound2 * 0.5));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (timeLimitRound3 * 0.5));
                }
            }
        } catch (Throwable e) {

            try {

                Logger.logException(e, "Exception in passRoundWithMaximum in Level64Fragment");

            } catch (Throwable th) {
                Logger.logException(th, "Exception in passRoundWithMaximum in Level64Fragment");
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
        } catch (Throwable e) {
        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }


    @Override
    public void onClick(View v) {

        try {
            if(!isAdded()){
                return;
            }

            // Once the round has ended, any tap, including one on the root, opens the failure
            // screen, but only after readyForTap is set.
            if (roundEnded) {
                if (readyForTap) {
                    setFailedScreen();
                }
                return;
            }

            if (!(v instanceof RImageView)) {
                return;
            }

            if (clickLocked) {
                return;
            }

            // Locked before judging, so a quick double tap is counted once.
            clickLocked = true;

            RImageView imageView = (RImageView) v;
            boolean result = imageView.getBackgroundImageRes() == correctResource;

            if (result) {
                // The last item stops the timer and stores the current elapsedTicks as this
                // round's score, where fewer ticks means a better score.
                if (currentItemIndex == totalItems) {
                    roundEnded = true;
                    timer.cancel();

                    roundScores.put(currentRound, elapsedTicks);

                    // The final round computes stars for the success screen. Any other round shows
                    // the next rules, and the timer restarts later in nextRound.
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
                // Stopping the timer first keeps a timeout from also firing for this round.
                // clickLocked stays set, so the cards stay inert.
                timer.cancel();
                animateWrong();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level64Fragment onClick", true);
            // Any failure while handling a tap ends the attempt on the failure screen.
            setFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 333;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level64, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }


}
