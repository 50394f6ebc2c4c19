/*
 * Runs a four-round memory level: each round shows one picture from a pool of twelve drawables,
 * then a grid in which the player must tap that picture among the others. startRound sets the
 * round's grid size, tick budget and target and shows the intro message; nextRound builds and
 * fills the grid, shows the picture, and after roundDelay (or on a tap) slides the grid in and
 * starts a tick timer. A correct tap stores the elapsed ticks as the round score and moves on,
 * ending in a star rating where fewer ticks earn more stars. A wrong tap or running out of ticks
 * leads to the failed screen. The flags roundEnded, timedOut and failedScreenReady decide what a
 * later tap or timer tick does, and roundEnded is also read on the timer thread to stop ticking.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.res.Resources;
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level91Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Grid cells in the order populateGrid leaves them after shuffling; showWrongAnimation scans
     * all of them to find the target.
     */
    private ArrayList<SquareImageView> gridViews;
    private ArrayList<CardView> cardViews;

    /**
     * Ticker for the current round; startTimer cancels any previous one so only one task advances
     * elapsedTicks.
     */
    private Timer timer;

    /**
     * Set only when the ticks run out with the grid showing, so showFailedScreen picks the time-up
     * message instead of the wrong-tap one.
     */
    private boolean timedOut;
    private LinearLayout memorizeLayout, gridLayout;
    private RImageView pictureView;
    /**
     * Becomes true once the wrong-tap bounce has finished; before that, taps after a wrong answer
     * do nothing, and afterwards the next tap opens the failed screen.
     */
    private boolean failedScreenReady;
    private TextView instructionText;

    /**
     * Per-round time budgets in timer ticks, each a millisecond limit divided by tickInterval;
     * they cap the progress bar and sum to the maximum score in calculateStars.
     */
    private final int roundTime1 = 12000 / tickInterval;
    private final int roundTime2 = 22500 / tickInterval;
    private final int roundTime3 = 25500 / tickInterval;
    private final int roundTime4 = 28000 / tickInterval;
    /**
     * How long, in milliseconds, the picture stays up before nextRound's delayed task switches to
     * the grid.
     */
    private long roundDelay;

    private int rowCount, columnCount;

    /**
     * Drawable id of the picture to find this round; it is removed from remainingImages so it
     * appears in the grid exactly once.
     */
    private int targetImage;
    private final List<Integer> remainingImages = new ArrayList<>();


    /**
     * Slides a view in from one full own-width to the right to its place in 250 ms; fill-after
     * keeps it at the end position.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Run from onCreateView only when the root view is first inflated; the relativeLayout click
     * listener lets a tap outside the cells skip the memorize phase.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);

        roundScores = new SparseArray<Integer>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        delay = 10 * 1000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        memorizeLayout = rootView.findViewById(R.id.first_layout);
        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);
        instructionText = rootView.findViewById(R.id.text_view_up);

        AppUtils.TextViewUtils.applyAppTypeface(instructionText);
    }

    /**
     * Called at the start of each round via startRound and advances currentRound, so restartRound
     * lowers the counter first to replay a round. Round 1 uses a 3 by 2 grid, rounds 2 to 4 a 4 by
     * 3 grid with growing tick budgets; a round number above 4 keeps the previous grid, budget and
     * delay.
     */
    private void configureLevel() {
        try {
            currentRound++;
            timedOut = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // The pool is rebuilt from scratch each round because the previous round removed its
            // target from it.
            remainingImages.clear();

            if (currentRound == 1) {
                rowCount = 3;
                columnCount = 2;
                headerText = getLevelTitle();
                roundDelay = 4000;
                maxTime = roundTime1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime2;
                rowCount = 4;
                columnCount = 3;
                roundDelay = 4000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime3;
                rowCount = 4;
                columnCount = 3;
                roundDelay = 4000;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime4;
                rowCount = 4;
                columnCount = 3;
                roundDelay = 4000;
            }

            remainingImages.add(R.drawable.ic_grey_square_1);
            remainingImages.add(R.drawable.ic_grey_square_2);
            remainingImages.add(R.drawable.ic_grey_square_3);
            remainingImages.add(R.drawable.ic_grey_square_4);
            remainingImages.add(R.drawable.ic_grey_square_5);
            remainingImages.add(R.drawable.ic_grey_square_6);
            remainingImages.add(R.drawable.ic_grey_square_7);
            remainingImages.add(R.drawable.ic_grey_square_8);
            remainingImages.add(R.drawable.ic_grey_square_9);
            remainingImages.add(R.drawable.ic_grey_square_10);
            remainingImages.add(R.drawable.ic_grey_square_11);
            remainingImages.add(R.drawable.ic_grey_square_12);

            // randomInt is inclusive at both ends, so with twelve entries this picks an index from
            // 0 to 11; the chosen drawable becomes the target and the other eleven stay for the
            // grid.
            int random = randomInt(0, remainingImages.size() - 1);
            targetImage = remainingImages.get(random);
            remainingImages.remove(random);

            roundText = getRoundText();
            failedScreenReady = false;
            // Hides the wrong marker left from a failed attempt.
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Slides a view left by its own width in 200 ms and keeps it there, pushing the picture and
     * instruction text off screen.
     */
    private Animation createExitAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private boolean isMemorizeVisible() {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Chooses the failure texts from timedOut: time-up versus wrong tap. Returns without doing
     * anything when the fragment is detached, since the string lookups need an attached fragment.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() == null || !isAdded()) return;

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
        } catch (Throwable e) {
            Logger.logException(e, "Level91Fragment setFailedScreen");
        }
    }

    /**
     * Memorize phase: only the picture is visible, and the grid stays GONE until
     * showGridAfterMemorize.
     */
    private void showMemorizePicture() {
        memorizeLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);
        pictureView.setImageResource(targetImage);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Two-stage transition: the picture and instruction text slide out left, and only when the
     * picture's slide ends are the layouts swapped and the new text and grid slid in from the
     * right. Both callers start the timer right after this call, so ticks already count during the
     * 200 ms slide.
     */
    private void showGridAfterMemorize() {
        Animation animation = createExitAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                memorizeLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());
                Animation gridAnimation = createEnterAnimation();
                gridAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                gridLayout.startAnimation(gridAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        memorizeLayout.startAnimation(animation);
        instructionText.startAnimation(createExitAnimation());
    }

    /**
     * Counts ticks from lastElapsedTicks on a background Timer every tickInterval ms, starting at
     * once, and mirrors them on the progress bar. Reaching maxTime ends the count, and the outcome
     * is decided on the UI thread.
     */
    private void startTimer(int lastElapsedTicks) {
        elapsedTicks = lastElapsedTicks;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // A round finished by a tap or a release, or a stopped level, makes the task
                    // cancel itself on its next tick.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    progressBar.setProgress(++elapsedTicks);

                    // Example: with maxTime of 100 the 100th tick enters this branch once, since
                    // cancel stops further runs.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) cancel();
                            else activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is checked again because a tap may end the round
                                    // between posting and running. If the picture is still up, the
                                    // grid is shown instead of failing; otherwise the round fails
                                    // as timed out.
                                    if (!roundEnded) {
                                        if (isMemorizeVisible()) {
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

                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level91Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Handles a wrong tap: ending the round blocks further cell taps, the cell holding the target
     * is tinted green by scanning every cell, and the wrong marker bounces in.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            roundEnded = true;
            wrongView.bringToFront();
            for (SquareImageView view : gridViews) {
                if (view.getBackgroundImageRes() == targetImage) {
                    view.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        // After the bounce, the tap-to-continue hint is posted and
                        // failedScreenReady lets the next onClick open the failed screen; without
                        // an activity the flag stays false, so taps stay ignored.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failedScreenReady = false;
                            return;
                        }
                        failedScreenReady = true;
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
     * Rebuilds the grid as rowCount rows of columnCount cells; each row and cell has weight 1, so
     * space is split evenly, e.g. 3 rows of 2 in round 1 give six equal cells. Each cell uses this
     * fragment as its click listener.
     */
    private void buildGrid() {
        gridLayout.removeAllViews();
        // Old lists are emptied before being replaced, dropping references to views already
        // removed from gridLayout.
        if (cardViews != null) {
            cardViews.clear();
            gridViews.clear();
        }
        gridViews = new ArrayList<SquareImageView>(rowCount * columnCount);
        cardViews = new ArrayList<CardView>(rowCount * columnCount);

        Resources resources = getResources();
        int margin = resources.getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);

            for (int j = 0; j < columnCount; j++) {
                final SquareImageView cell = new SquareImageView(activity);
                cell.setOnClickListener(this);
                cell.setClickable(true);
                cell.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(margin, margin, margin, margin);
                params.gravity = Gravity.CENTER;
                cell.setLayoutParams(params);

                gridViews.add(cell);
                rowLayout.addView(cell);
            }
            gridLayout.addView(rowLayout);
        }
    }

    /**
     * Shuffling the list does not move views on screen; it only changes which displayed cell
     * receives the target. Round 1 has 6 cells, so the target and the first 5 of the 11 remaining
     * drawables are shown; rounds 2 to 4 have 12 cells and use all 12, which is the most the pool
     * allows.
     */
    private void populateGrid() {
        // After shuffling, the first cell holds the target and the others get the remaining images
        Collections.shuffle(gridViews);
        gridViews.get(0).setImageResource(targetImage);
        for (int j = 1; j < gridViews.size(); j++) {
            gridViews.get(j).setImageResource(remainingImages.get(j - 1));
        }
    }

    /**
     * This level cannot be paused, so a blocked pause shows the failed screen at once.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value from min to max inclusive; max must be at least min, or nextInt throws for a
     * non-positive bound.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Scores are elapsed ticks, so lower is better. Stars come from the share of the summed
     * budgets used: under 35% gives 5, under 45% gives 4, under 75% gives 3, under 92% gives 2,
     * otherwise 1; e.g. using 40% of the total earns 4. Expects a stored score for each of rounds
     * 1 to 4.
     */
    @Override
    public void calculateStars() {
        int maxScore = roundTime1 + roundTime2 + roundTime3 + roundTime4;
        int achieved = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (achieved < 0.35 * maxScore) {
            starCount = 5;
        } else if (achieved < 0.45 * maxScore) {
            starCount = 4;
        } else if (achieved < 0.75 * maxScore) {
            starCount = 3;
        } else if (achieved < 0.92 * maxScore) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * tryAgain replays the same round by undoing the increment configureLevel is about to make;
     * otherwise the count resets so round 1 comes next.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the next round's settings and shows its intro message with delay; the grid itself
     * is built in nextRound.
     */
    @Override
    public void startRound() {
        configureLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds and fills the grid, shows the picture, and schedules the switch to the grid after
     * roundDelay. The delayed task rechecks attachment, stop state and roundEnded, because the
     * player may have skipped ahead by tapping or the level may have stopped in the meantime.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();
            populateGrid();
            showMemorizePicture();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || isStopped || getActivity() == null || roundEnded) return;
                    showGridAfterMemorize();
                    startTimer(0);
                }
            };
            UiHandler.postDelayed(runnable, roundDelay);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Stores 35% of the current round's tick budget as its score, the edge of the five-star band
     * in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.35 * roundTime1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.35 * roundTime2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.35 * roundTime3));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (0.35 * roundTime4));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Marks the round ended so a running timer task and the pending switch in nextRound stop,
     * drops the callback and cell list, and cancels the timer.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (gridViews != null) {
            gridViews.clear();
            gridViews = null;
        }
        if (timer != null) timer.cancel();
    }

    /**
     * Cancels the ticker and also calls UiHandler.cancelAll, the same call onClick uses before
     * skipping to the grid.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
        UiHandler.cancelAll();
    }

    /**
     * Tap handling in priority order: after the round ends only the failed screen can follow;
     * while the picture shows, any tap skips to the grid; otherwise a grid cell tap is judged.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (failedScreenReady) showFailedScreen();
                return;
            }

            if (memorizeLayout.getVisibility() == View.VISIBLE) {
                // Cancels pending UiHandler work before switching to the grid here; nextRound's
                // delayed task would otherwise also switch to the grid and start the timer.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null || roundEnded) return;
                showGridAfterMemorize();
                startTimer(0);
                return;
            }

            if (v instanceof SquareImageView) {

                if (timer != null) timer.cancel();
                SquareImageView cell = (SquareImageView) v;
                cell.setBackgroundColor(AppUtils.ColorUtils.redBg);
                // The score is stored before judging, so a wrong tap also writes its ticks; a
                // later successful attempt at the same round overwrites them.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;

                if (cell.getBackgroundImageRes() == targetImage) {
                    roundEnded = true;
                    // Only the final round computes stars; earlier rounds go straight to the next
                    // round's intro.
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
     * The inflated view is kept across calls, so views, scores and listeners are set up only the
     * first time; the progress bar is reset and the arguments handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 319;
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
