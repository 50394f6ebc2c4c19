/*
 * Runs a four-round picture memory level: each round shows one target picture for a short time,
 * then slides to a 4 by 3 grid where the player must tap that picture among eleven others before a
 * tick timer runs out. startRound uses setupNextRules to pick the round's picture set, target and
 * timing, then hands a message to the callback. nextRound builds and fills the grid, shows the
 * target and posts the switch to the grid, and that switch also starts the timer. onClick drives
 * the rest: a tap on the target records the ticks used and moves on, or after the last round
 * computes stars, while a wrong tap or a timeout leads to the failed screen. currentRound,
 * elapsedTicks and roundEnded come from the base class and are read on both the timer thread and
 * the UI thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Acts as the click listener for the root layout and for every grid cell, so one onClick handles
 * skipping the memorize phase, answering, and continuing after a wrong answer.
 */
public class Level91Fragment5 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Per-round limits in timer ticks, not milliseconds: each is a millisecond budget divided by
     * tickInterval, so with a 100 ms tick round one allows 120 ticks.
     */
    private final int roundOneTime, roundTwoTime, roundThreeTime, roundFourTime;
    /**
     * Candidate pictures for the current round; after setupNextRules removes the target it holds
     * only the eleven distractors, in listed order, which shuffleAndAssignImages puts into grid
     * cells 1 onward.
     */
    private final List<Integer> imageResPool = new ArrayList<>();

    /**
     * Ticks on its own background thread; replaced on every startTimer call.
     */
    private Timer timer;
    private int rowCount, columnCount;

    /**
     * Milliseconds the target stays on screen before the runnable posted by nextRound switches to
     * the grid; shrinks from 3000 in round one to 1000 in round four.
     */
    private long roundDelay;

    //Variables for levels
    private ArrayList<CardView> cardViews;
    /**
     * Grid cells in creation order until shuffleAndAssignImages shuffles them; after that, the
     * cell at index 0 holds the target.
     */
    private ArrayList<SquareImageView> imageViews;

    /**
     * Drawable id the player must find this round; compared with each cell's
     * getBackgroundImageRes() on a tap and when highlighting after a wrong answer.
     */
    private int correctImageRes;

    private LinearLayout firstLayout, secondLayout;
    private RImageView imageView;
    private TextView instructionText;

    /**
     * timedOut picks the failure text in showFailedScreen; canContinue turns true only when the
     * wrong-answer animation ends, and until then taps after the round ended do nothing.
     */
    private boolean timedOut, canContinue;

    public Level91Fragment5() {
        // Integer division truncates, so if tickInterval does not divide the budget evenly the
        // limit is slightly shorter than the milliseconds suggest.
        roundOneTime = 12000 / tickInterval;
        roundTwoTime = 22500 / tickInterval;
        roundThreeTime = 25500 / tickInterval;
        roundFourTime = 28000 / tickInterval;
    }

    /**
     * Moves a view in from one of its own widths to the right over 250 ms, slowing at the end;
     * fillAfter holds it at its final place.
     */
    private Animation createEnterAnimation() {
        // slide in right
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    /**
     * Used to init all UI components and variables in the fragment
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        imageView = rootView.findViewById(R.id.imageView);

        // Capacity 5 fits keys 1 to 4, the round numbers used as score keys.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        // Passed to callback.showMessage in startRound.
        delay = 10000;
        random = new Random();

        // Taps anywhere on the root layout reach onClick as non-grid views; that is how the player
        // skips the memorize phase or continues after a wrong answer.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        firstLayout = rootView.findViewById(R.id.first_layout);
        secondLayout = rootView.findViewById(R.id.second_layout);
        // Vertical so the rows that createGrid adds stack top to bottom.
        secondLayout.setOrientation(LinearLayout.VERTICAL);
        secondLayout.setClickable(false);

        instructionText = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(instructionText);
    }

    /**
     * Used on timeout to tell whether the round is still in the memorize phase.
     */
    private boolean isFirstLayoutVisible() {
        return firstLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Advances currentRound and prepares that round's texts, picture pool, grid size, memorize
     * delay and time limit. Apart from hiding the wrong marker it changes no views; nextRound
     * builds the grid later.
     */
    private void setupNextRules() {
        try {
            // Incremented first, so restartRound can replay a round by decrementing beforehand.
            currentRound++;
            timedOut = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Cleared so pictures from the previous round never mix into this one.
            imageResPool.clear();

            // Rounds 1 and 3 share one picture set and rounds 2 and 4 the other; later rounds get
            // less memorize time but a longer time limit.
            if (currentRound == 1) {
                //Images are added without any order. The order will be shuffled later.
                imageResPool.add(R.drawable.ic_die_5_1);
                imageResPool.add(R.drawable.ic_die_5_2);
                imageResPool.add(R.drawable.ic_die_5_3);
                imageResPool.add(R.drawable.ic_die_5_4);
                imageResPool.add(R.drawable.ic_die_5_5);
                imageResPool.add(R.drawable.ic_die_5_6);
                imageResPool.add(R.drawable.ic_die_5_7);
                imageResPool.add(R.drawable.ic_die_5_8);
                imageResPool.add(R.drawable.ic_die_5_9);
                imageResPool.add(R.drawable.ic_die_5_10);
                imageResPool.add(R.drawable.ic_die_5_11);
                imageResPool.add(R.drawable.ic_die_5_12);

                // 4 rows by 3 columns gives 12 cells: one target plus the 11 pictures left after
                // the target is removed, a match shuffleAndAssignImages depends on.
                rowCount = 4;
                columnCount = 3;

                // Round one's header is the level title; later rounds show a congratulation for
                // the round just passed.
                headerText = getLevelTitle();
                roundDelay = 3000;
                maxTime = roundOneTime;

            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoTime;

                imageResPool.add(R.drawable.ic_die_6_1);
                imageResPool.add(R.drawable.ic_die_6_2);
                imageResPool.add(R.drawable.ic_die_6_3);
                imageResPool.add(R.drawable.ic_die_6_4);
                imageResPool.add(R.drawable.ic_die_6_5);
                imageResPool.add(R.drawable.ic_die_6_6);
                imageResPool.add(R.drawable.ic_die_6_7);
                imageResPool.add(R.drawable.ic_die_6_8);
                imageResPool.add(R.drawable.ic_die_6_9);
                imageResPool.add(R.drawable.ic_die_6_10);
                imageResPool.add(R.drawable.ic_die_6_11);
                imageResPool.add(R.drawable.ic_die_6_12);

                rowCount = 4;
                columnCount = 3;

                roundDelay = 2000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundThreeTime;
                imageResPool.add(R.drawable.ic_die_5_1);
                imageResPool.add(R.drawable.ic_die_5_2);
                imageResPool.add(R.drawable.ic_die_5_3);
                imageResPool.add(R.drawable.ic_die_5_4);
                imageResPool.add(R.drawable.ic_die_5_5);
                imageResPool.add(R.drawable.ic_die_5_6);
                imageResPool.add(R.drawable.ic_die_5_7);
                imageResPool.add(R.drawable.ic_die_5_8);
                imageResPool.add(R.drawable.ic_die_5_9);
                imageResPool.add(R.drawable.ic_die_5_10);
                imageResPool.add(R.drawable.ic_die_5_11);
                imageResPool.add(R.drawable.ic_die_5_12);

                rowCount = 4;
                columnCount = 3;

                roundDelay = 1500;

            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundFourTime;

                imageResPool.add(R.drawable.ic_die_6_1);
                imageResPool.add(R.drawable.ic_die_6_2);
                imageResPool.add(R.drawable.ic_die_6_3);
                imageResPool.add(R.drawable.ic_die_6_4);
                imageResPool.add(R.drawable.ic_die_6_5);
                imageResPool.add(R.drawable.ic_die_6_6);
                imageResPool.add(R.drawable.ic_die_6_7);
                imageResPool.add(R.drawable.ic_die_6_8);
                imageResPool.add(R.drawable.ic_die_6_9);
                imageResPool.add(R.drawable.ic_die_6_10);
                imageResPool.add(R.drawable.ic_die_6_11);
                imageResPool.add(R.drawable.ic_die_6_12);

                rowCount = 4;
                columnCount = 3;

                roundDelay = 1000;
            }

            // randomInt includes both ends, so randomInt(0, 11) calls nextInt(12) and may return
            // any index from 0 to 11.
            int correctImageIndex = randomInt(0, imageResPool.size() - 1);
            correctImageRes = imageResPool.get(correctImageIndex);
            // Removing the target keeps it from appearing twice in the grid.
            imageResPool.remove(correctImageIndex);

            roundText = getRoundText();
            // Reset so a tap cannot open the failed screen before this round's wrong-answer
            // animation has ended.
            canContinue = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Moves a view one of its own widths to the left over 200 ms, speeding up; fillAfter holds it
     * off-screen until visibility or another animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    /**
     * Chooses the failure texts from timedOut: a timeout gives a time-is-up header, a wrong tap
     * gives a failed header with the wrong-image reason. The attached check matters because
     * getString throws on a fragment not attached to an activity.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() != null && isAdded()) {
                if (timedOut) {
                    headerText = getString(R.string.time_is_up);
                    ruleText = getString(R.string.you_failed_upper);
                } else {
                    headerText = getString(R.string.you_failed_upper);
                    ruleText = getString(R.string.you_tapped_wrong_image);
                }
                // The failed screen gets no tap-to-continue text.
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level91Fragment setFailedScreen");
        }
    }

    /**
     * Enters the memorize phase: only the first layout shows, holding the target picture.
     */
    private void showMemorizeView() {
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);

        imageView.setImageResource(correctImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Switches from the target to the grid. The first layout and the instruction slide out
     * together. Only when the layout's slide-out ends is it hidden, the grid shown, and the new
     * instruction and the grid slid in, so the grid never appears while the target is still
     * visible.
     */
    private void showGridAfterMemorize() {
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding here rather than before the animation keeps isFirstLayoutVisible true
                // during the 200 ms slide-out.
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());
                Animation slideIn = createEnterAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                secondLayout.startAnimation(slideIn);
            }
        });
        firstLayout.startAnimation(slideOut);

        // fillAfter keeps the instruction off-screen until the enter animation started in the
        // layout's end callback replaces it.
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Counts ticks from startTick toward maxTime on a java.util.Timer and moves the progress bar
     * each tick. Each call cancels the previous timer, so two tick streams never add to
     * elapsedTicks at once.
     */
    private void startTimer(int startTick) {
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops once the round has ended (answer, wrong tap, release) or the level is
                    // stopped; cancel() ends only this task.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // onClick stores this count as the round's score, so it measures ticks used
                    // until the tap.
                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // The tick runs on the timer thread, so view changes are posted to the
                            // UI thread; with no activity there is nowhere to post them.
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because a tap may end the
                                        // round between the tick and this runnable.
                                        if (!roundEnded) {
                                            // If time runs out while the target is still shown,
                                            // the grid is forced in instead of failing; otherwise
                                            // the timeout fails the round.
                                            if (isFirstLayoutVisible()) {
                                                showGridAfterMemorize();
                                            } else {
                                                timedOut = true;
                                                showFailedScreen();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level91Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round after a wrong tap: marks the target cell green so the player sees the right
     * answer, brings the wrong marker to the front and runs showWithBounce. Only when that ends
     * does canContinue let the next tap open the failed screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            // Set before the animation so the timer task stops and grid taps are ignored while it
            // plays.
            roundEnded = true;
            wrongView.bringToFront();
            for (SquareImageView imageView : imageViews) {
                if (imageView.getBackgroundImageRes() == correctImageRes) {
                    imageView.setBackgroundColor(ColorUtils.greenBg);
                }
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        // Without an activity the failed screen cannot be shown, so taps stay
                        // blocked.
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        canContinue = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Rebuilds the grid each round: rowCount horizontal rows of columnCount cells, all with weight
     * 1 so cells share the space evenly, each using this fragment as click listener. Pictures are
     * assigned afterwards by shuffleAndAssignImages.
     */
    private void createGrid() {
        // Drops the previous round's rows so cells never pile up across rounds.
        secondLayout.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            imageViews.clear();
        }
        imageViews = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for (int y = 0; y < rowCount; y++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setClickable(false);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            linearLayout.setLayoutParams(params);
            for (int x = 0; x < columnCount; x++) {
                SquareImageView imageView = new SquareImageView(activity);
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                innerParams.weight = 1;
                innerParams.setMargins(margin, margin, margin, margin);
                innerParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(innerParams);
                imageViews.add(imageView);
                linearLayout.addView(imageView);
            }
            secondLayout.addView(linearLayout);
        }
    }

    /**
     * Shuffles the cells rather than the pictures: whichever cell lands at index 0 gets the
     * target, and cells 1 to 11 get the pool pictures in pool order, so the target's position is
     * random. Expects exactly one more cell than pool entries; extra cells would read past the end
     * of the pool.
     */
    private void shuffleAndAssignImages() {
        Collections.shuffle(imageViews);
        SquareImageView imageView = imageViews.get(0);
        imageView.setImageResource(correctImageRes);
        for (int i = 1; i < imageViews.size(); i++) {
            imageView = imageViews.get(i);
            imageView.setImageResource(imageResPool.get(i - 1));
        }
    }

    /**
     * This level cannot be paused, so a blocked pause fails the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value from min to max with both ends included; max - min + 1 is the size of that
     * range.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Rates speed over all four rounds by comparing the summed ticks used with the summed limits;
     * every round 1 to 4 needs a score entry first. With 100 ms ticks the limits total 120 + 225 +
     * 255 + 280 = 880, so under 308 ticks gives 5 stars, under 396 gives 4, under 660 gives 3,
     * under 809.6 gives 2, and anything else 1.
     */
    @Override
    public void calculateStars() {
        //This level has stars
        int totalTime = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime;
        int myTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (myTime < 0.35 * totalTime) {
            starCount = 5;
        } else if (myTime < 0.45 * totalTime) {
            starCount = 4;
        } else if (myTime < 0.75 * totalTime) {
            starCount = 3;
        } else if (myTime < 0.92 * totalTime) {
            starCount = 2;
        }
    }

    /**
     * Five stars earns the good-eye message; any other rating gets the base class hint to be
     * faster.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * tryAgain replays the current round: currentRound steps back because setupNextRules steps it
     * forward again. Otherwise the level restarts at round 1. roundEnded is cleared so the ended
     * round's state does not carry over.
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Sets the next round's rules and shows its message through the callback; the grid is built
     * only in nextRound.
     */
    @Override
    public void startRound() {
        setupNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts the memorize phase: builds and fills the grid while it is hidden, shows the target,
     * then after roundDelay switches to the grid and starts the timer from zero. The posted
     * runnable returns early if the fragment was detached or stopped, or if the round already
     * ended; onClick drops it when the player skips ahead.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            createGrid();
            shuffleAndAssignImages();
            showMemorizeView();

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || isStopped || getActivity() == null) {
                        return;
                    }
                    if (!roundEnded) {
                        showGridAfterMemorize();
                        startTimer(0);
                    }
                }
            }, roundDelay);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Stores 35% of the current round's limit as its score, the same ratio as the five-star
     * threshold in calculateStars; the (int) cast drops any fraction.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTime * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourTime * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * roundEnded makes any tick still scheduled cancel itself, and the timer is also cancelled
     * directly.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (imageViews != null) {
            imageViews.clear();
            imageViews = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Cancels the tick timer and calls UiHandler.cancelAll, dropping the pending grid switch
     * posted by nextRound.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    /**
     * Handles every tap, checked in order. After the round has ended, a tap only acts once
     * canContinue allows it, and then it opens the failed screen. During the memorize phase any
     * tap skips to the grid and starts the timer. Otherwise a tap on a grid cell answers the
     * round.
     */
    @Override
    public void onClick(View view) {
        try {
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
                return;
            } else if (firstLayout.getVisibility() == View.VISIBLE) {
                // Drops the switch posted by nextRound so it cannot run showGridAfterMemorize and
                // restart the timer a second time.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null) {
                    return;
                }
                if (!roundEnded) {
                    showGridAfterMemorize();
                    startTimer(0);
                }
                return;
            }
            // Root-layout taps during the grid phase fall through here and do nothing.
            if (view instanceof SquareImageView) {
                if (timer != null) {
                    timer.cancel();
                }
                SquareImageView imageView = (SquareImageView) view;
                // Every tapped cell turns red, a correct one included, before the round moves on.
                imageView.setBackgroundColor(ColorUtils.redBg);
                // The ticks used become this round's score whether the answer is right or wrong.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;

                if (imageView.getBackgroundImageRes() == correctImageRes) {
                    roundEnded = true;
                    // After the last round, stars come from all four scores; before that, the next
                    // round's rules and message start.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    showWrongAnimation();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level91Fragment");
        }
    }

    /**
     * Views and scores are set up only on the first call, and later calls return the same
     * rootView. The progress bar is reset and the arguments are handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 315;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level91, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
