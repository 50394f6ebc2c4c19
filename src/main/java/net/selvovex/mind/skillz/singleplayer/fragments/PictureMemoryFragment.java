/*
 * Runs a five-round picture memory level in which each round briefly shows one target picture,
 * then a grid of pictures from which the player must tap that target before a tick timer runs out.
 * startRound configures the round (picture pool, grid size, display time, tick limit and a random
 * target) and asks the host callback to show the round message. nextRound, which relies on that
 * configuration, builds and fills the grid, shows the target, and after the display time or an
 * earlier tap slides to the grid and starts the timer. A correct tap advances to the next round,
 * or after the last one computes stars from the stored per-round tick counts; a wrong tap or a
 * timeout leads to the failure screen. The timer thread, the delayed switch and the tap handler
 * share state and check roundEnded and isStopped before acting.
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

public class PictureMemoryFragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView instructionText;
    private LinearLayout memorizeLayout, gridLayout;
    private RImageView pictureView;
    /**
     * Time in milliseconds that the target picture stays on screen before the grid replaces it; it
     * drops from 1000 in round 1 to 50 in round 5.
     */
    private long showDuration;
    /**
     * targetImage is the drawable resource id the player must find; it is removed from imagePool
     * so it appears in exactly one grid cell.
     */
    private int rowCount, columnCount, targetImage;
    private ArrayList<SquareImageView> imageCells;
    private ArrayList<CardView> cardViews;
    /**
     * resultReady becomes true only once the wrong-answer animation has finished, so the next tap
     * opens the failure screen; timeUp tells showFailedScreen whether the round failed by timeout
     * rather than by a wrong tap.
     */
    private boolean resultReady, timeUp;
    private Timer timer;

    /**
     * Per-round limits expressed in timer ticks rather than milliseconds (12 s, 22.5 s, 25.5 s and
     * 28 s divided by tickInterval, truncated); round 5 reuses the round 4 limit.
     */
    private final int timeLimitRound1 = 12000 / tickInterval;
    private final int timeLimitRound2 = 22500 / tickInterval;
    private final int timeLimitRound3 = 25500 / tickInterval;
    private final int timeLimitRound4 = 28000 / tickInterval;

    /**
     * Candidate pictures for the current round; once the target is removed, the entries left are
     * the distractors, used in list order.
     */
    private final List<Integer> imagePool = new ArrayList<>();

    /**
     * Slides a view in from one parent width to the right to its normal place over 250 ms, slowing
     * down at the end; fillAfter keeps it at the final position once the animation stops.
     */
    private Animation createEnterAnimation() {
        Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
        );
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);
        return slide;
    }

    /**
     * Looks up the views and sets up shared state once per inflated layout; the click listener on
     * the outer layout lets taps outside the grid reach onClick as well.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);
        // One score slot per round, keyed by round number from 1 to 5.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 5;
        delay = 10000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        memorizeLayout = rootView.findViewById(R.id.first_layout);
        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);
        instructionText = rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(instructionText);
    }

    private boolean isMemorizeVisible() {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Advances currentRound and loads that round's settings, so each call moves one round forward;
     * restartRound relies on this by lowering currentRound before calling it.
     */
    private void configureRound() {
        try {
            currentRound++;
            timeUp = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Clearing first means each round starts with only its own pictures and no distractors
            // left over from the previous round.
            imagePool.clear();


            // Each pool must hold at least rowCount * columnCount pictures, since assignGridImages
            // fills every cell but one from the pool after the target is removed; round 1 has 15
            // pictures for 12 cells.
            if (currentRound == 1) {
                imagePool.add(R.drawable.ic_figura_04);
                imagePool.add(R.drawable.ic_figura_05);
                imagePool.add(R.drawable.ic_figura_06);
                imagePool.add(R.drawable.ic_figura_07);
                imagePool.add(R.drawable.ic_figura_08);
                imagePool.add(R.drawable.ic_figura_09);
                imagePool.add(R.drawable.ic_figura_10);
                imagePool.add(R.drawable.ic_figura_11);
                imagePool.add(R.drawable.ic_figura_12);
                imagePool.add(R.drawable.ic_figura_13);
                imagePool.add(R.drawable.ic_figura_14);
                imagePool.add(R.drawable.ic_figura_15);
                imagePool.add(R.drawable.ic_figura_16);
                imagePool.add(R.drawable.ic_figura_17);
                imagePool.add(R.drawable.ic_figura_18);

                // Rows by columns: 4 x 3 gives 12 cells, so 11 distractors are needed and 14
                // remain after the target is taken out.
                rowCount = 4;
                columnCount = 3;
                // Only round 1 opens with the level title; later rounds open with a congratulation
                // for the round just passed.
                headerText = getLevelTitle();
                showDuration = 1000;
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
                imagePool.add(R.drawable.ic_figura_19);
                imagePool.add(R.drawable.ic_figura_20);
                imagePool.add(R.drawable.ic_figura_21);
                imagePool.add(R.drawable.ic_figura_22);
                imagePool.add(R.drawable.ic_figura_23);
                imagePool.add(R.drawable.ic_figura_24);
                imagePool.add(R.drawable.ic_figura_25);
                imagePool.add(R.drawable.ic_figura_26);
                imagePool.add(R.drawable.ic_figura_27);
                imagePool.add(R.drawable.ic_figura_28);
                imagePool.add(R.drawable.ic_figura_29);
                imagePool.add(R.drawable.ic_figura_30);
                imagePool.add(R.drawable.ic_figura_31);
                imagePool.add(R.drawable.ic_figura_32);
                imagePool.add(R.drawable.ic_figura_33);
                imagePool.add(R.drawable.ic_figura_34);
                imagePool.add(R.drawable.ic_figura_35);
                imagePool.add(R.drawable.ic_figura_36);

                // 5 x 3 gives 15 cells against 18 pictures in the pool.
                rowCount = 5;
                columnCount = 3;
                showDuration = 600;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
                imagePool.add(R.drawable.ic_figura_01);
                imagePool.add(R.drawable.ic_figura_02);
                imagePool.add(R.drawable.ic_figura_03);
                imagePool.add(R.drawable.ic_figura_04);
                imagePool.add(R.drawable.ic_figura_05);
                imagePool.add(R.drawable.ic_figura_06);
                imagePool.add(R.drawable.ic_figura_07);
                imagePool.add(R.drawable.ic_figura_08);
                imagePool.add(R.drawable.ic_figura_09);
                imagePool.add(R.drawable.ic_figura_10);
                imagePool.add(R.drawable.ic_figura_11);
                imagePool.add(R.drawable.ic_figura_12);
                imagePool.add(R.drawable.ic_figura_13);
                imagePool.add(R.drawable.ic_figura_14);
                imagePool.add(R.drawable.ic_figura_15);
                imagePool.add(R.drawable.ic_figura_16);
                imagePool.add(R.drawable.ic_figura_17);
                imagePool.add(R.drawable.ic_figura_18);
                imagePool.add(R.drawable.ic_figura_19);
                imagePool.add(R.drawable.ic_figura_20);
                imagePool.add(R.drawable.ic_figura_21);
                imagePool.add(R.drawable.ic_figura_22);
                imagePool.add(R.drawable.ic_figura_23);
                imagePool.add(R.drawable.ic_figura_24);
                imagePool.add(R.drawable.ic_figura_25);
                imagePool.add(R.drawable.ic_figura_26);
                imagePool.add(R.drawable.ic_figura_27);

                // 6 x 4 gives 24 cells against 27 pictures in the pool.
                rowCount = 6;
                columnCount = 4;
                showDuration = 400;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound4;
                imagePool.add(R.drawable.ic_figura_25);
                imagePool.add(R.drawable.ic_figura_26);
                imagePool.add(R.drawable.ic_figura_27);
                imagePool.add(R.drawable.ic_figura_28);
                imagePool.add(R.drawable.ic_figura_29);
                imagePool.add(R.drawable.ic_figura_30);
                imagePool.add(R.drawable.ic_figura_31);
                imagePool.add(R.drawable.ic_figura_32);
                imagePool.add(R.drawable.ic_figura_33);
                imagePool.add(R.drawable.ic_figura_34);
                imagePool.add(R.drawable.ic_figura_35);
                imagePool.add(R.drawable.ic_figura_36);
                imagePool.add(R.drawable.ic_figura_37);
                imagePool.add(R.drawable.ic_figura_38);
                imagePool.add(R.drawable.ic_figura_39);
                imagePool.add(R.drawable.ic_figura_40);
                imagePool.add(R.drawable.ic_figura_41);
                imagePool.add(R.drawable.ic_figura_42);
                imagePool.add(R.drawable.ic_figura_43);
                imagePool.add(R.drawable.ic_figura_44);
                imagePool.add(R.drawable.ic_figura_45);
                imagePool.add(R.drawable.ic_figura_46);
                imagePool.add(R.drawable.ic_figura_47);
                imagePool.add(R.drawable.ic_figura_48);

                // 6 x 4 gives 24 cells and the pool holds exactly 24 pictures, so after the target
                // is removed every remaining picture is used and none is left over.
                rowCount = 6;
                columnCount = 4;
                showDuration = 200;
            } else {
                headerText = getString(R.string.success_congrats);
                // The last round has no limit of its own and reuses the round 4 tick limit,
                // matching how calculateStars and passRoundWithMaximum count it.
                maxTime = timeLimitRound4;
                imagePool.add(R.drawable.ic_figura_25);
                imagePool.add(R.drawable.ic_figura_26);
                imagePool.add(R.drawable.ic_figura_27);
                imagePool.add(R.drawable.ic_figura_28);
                imagePool.add(R.drawable.ic_figura_29);
                imagePool.add(R.drawable.ic_figura_30);
                imagePool.add(R.drawable.ic_figura_31);
                imagePool.add(R.drawable.ic_figura_32);
                imagePool.add(R.drawable.ic_figura_33);
                imagePool.add(R.drawable.ic_figura_34);
                imagePool.add(R.drawable.ic_figura_35);
                imagePool.add(R.drawable.ic_figura_36);
                imagePool.add(R.drawable.ic_figura_37);
                imagePool.add(R.drawable.ic_figura_38);
                imagePool.add(R.drawable.ic_figura_39);
                imagePool.add(R.drawable.ic_figura_40);
                imagePool.add(R.drawable.ic_figura_41);
                imagePool.add(R.drawable.ic_figura_42);
                imagePool.add(R.drawable.ic_figura_43);
                imagePool.add(R.drawable.ic_figura_44);
                imagePool.add(R.drawable.ic_figura_45);
                imagePool.add(R.drawable.ic_figura_46);
                imagePool.add(R.drawable.ic_figura_47);
                imagePool.add(R.drawable.ic_figura_48);
                imagePool.add(R.drawable.ic_figura_49);
                imagePool.add(R.drawable.ic_figura_01);
                imagePool.add(R.drawable.ic_figura_02);
                imagePool.add(R.drawable.ic_figura_03);
                imagePool.add(R.drawable.ic_figura_04);
                imagePool.add(R.drawable.ic_figura_05);
                imagePool.add(R.drawable.ic_figura_06);
                imagePool.add(R.drawable.ic_figura_07);
                imagePool.add(R.drawable.ic_figura_08);
                imagePool.add(R.drawable.ic_figura_09);
                imagePool.add(R.drawable.ic_figura_10);
                imagePool.add(R.drawable.ic_figura_11);
                imagePool.add(R.drawable.ic_figura_12);
                imagePool.add(R.drawable.ic_figura_13);
                imagePool.add(R.drawable.ic_figura_14);
                imagePool.add(R.drawable.ic_figura_15);
                imagePool.add(R.drawable.ic_figura_16);
                imagePool.add(R.drawable.ic_figura_17);
                imagePool.add(R.drawable.ic_figura_18);
                imagePool.add(R.drawable.ic_figura_19);
                imagePool.add(R.drawable.ic_figura_20);
                imagePool.add(R.drawable.ic_figura_21);
                imagePool.add(R.drawable.ic_figura_22);
                imagePool.add(R.drawable.ic_figura_23);
                imagePool.add(R.drawable.ic_figura_24);

                // 8 x 6 gives 48 cells against 49 pictures, so 47 of the 48 remaining distractors
                // are used.
                rowCount = 8;
                columnCount = 6;

                showDuration = 50;
            }
            // the target is taken out of the pool so the remaining images serve as distractors
            int imageIndex = randomInRange(0, imagePool.size() - 1);
            // randomInRange is inclusive at both ends; with a 15-picture pool it picks an index
            // from 0 to 14, so any entry can become the target.
            targetImage = imagePool.get(imageIndex);
            imagePool.remove(imageIndex);

            roundText = getRoundText();
            resultReady = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Slides a view from its place one parent width to the left over 200 ms, speeding up as it
     * goes; fillAfter leaves it off screen until another animation or a visibility change takes
     * over.
     */
    private Animation createSlideOutAnimation() {
        Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
        );
        slide.setRepeatCount(0);
        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    /**
     * Tells the host which failure screen to show; the guard skips it when the fragment is no
     * longer attached, because getString needs an attached context.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() == null || !isAdded()) return;
            if (timeUp) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.you_failed_upper);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            // No tap-to-continue text on the failure screen.
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level91Fragment setFailedScreen");
        }
    }

    /**
     * Resets the layout to the memorize phase, with the target visible and the grid hidden, before
     * the display time starts.
     */
    private void showMemorizePhase() {
        memorizeLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);
        pictureView.setImageResource(targetImage);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Chains the phase change: the target and instruction slide out together, and only when the
     * target's slide ends do the layouts swap, the instruction text change and both the
     * instruction and the grid slide in.
     */
    private void hideMemorizeAndShowGrid() {
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The memorize layout becomes GONE only here, so isMemorizeVisible stays true for
                // the 200 ms of the slide-out.
                memorizeLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());
                Animation slideIn = createEnterAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                gridLayout.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        memorizeLayout.startAnimation(slideOut);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Starts a fresh tick count from startTicks; any running timer is cancelled first, so at most
     * one task advances elapsedTicks at a time.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Runs on the Timer's background thread once per tickInterval; anything that touches
        // layouts is posted to the UI thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops ticking once the round has ended by a tap or failure, or the level has
                    // been stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    ++elapsedTicks;
                    progressBar.setProgress(elapsedTicks);
                    // Reaching the limit ends the timer; for example, with maxTime of 120 ticks
                    // the 120th tick triggers the timeout.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is checked again on the UI thread because a tap
                                    // may have ended the round between the tick and this post
                                    // running.
                                    if (!roundEnded) {
                                        // If the target is still showing, the timeout only moves
                                        // on to the grid; the round fails only when the grid is
                                        // already visible.
                                        if (isMemorizeVisible()) {
                                            hideMemorizeAndShowGrid();
                                        } else {
                                            timeUp = true;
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
        };
        // Delay 0 means the first tick runs at once, so the progress bar reaches 1 immediately.
        timer.scheduleAtFixedRate(task, 0, tickInterval);
    }

    /**
     * Ends the round after a wrong tap: marks the correct cell green with a rotation, bounces the
     * wrong-answer view, and only after that animation lets the next tap open the failure screen.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;
            // Set first so that the timer, the delayed switch and further cell taps stop acting on
            // this round.
            roundEnded = true;
            wrongView.bringToFront();
            for (SquareImageView imageView : imageCells) {
                if (imageView.getBackgroundImageRes() == targetImage) {
                    imageView.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                    imageView.startAnimation(createRotateAnimation());
                }
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        // Without an activity, resultReady stays false, so later taps do not try
                        // to open the failure screen.
                        if (getActivity() == null) {
                            resultReady = false;
                            return;
                        }
                        resultReady = true;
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
     * Rebuilds the grid as rowCount horizontal rows inside the vertical grid layout; weight 1 on
     * each row and each cell splits height and width evenly, so 6 x 4 gives 24 cells of equal
     * size.
     */
    private void buildGrid() {
        gridLayout.removeAllViews();
        // Clears the previous round's lists before new ones replace them, so the old cells are not
        // kept in those lists.
        if (cardViews != null) {
            cardViews.clear();
            imageCells.clear();
        }
        imageCells = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int row = 0; row < rowCount; row++) {
            LinearLayout lineLayout = new LinearLayout(activity);
            lineLayout.setClickable(false);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lineLayoutParams.weight = 1.0f;
            lineLayout.setLayoutParams(lineLayoutParams);

            for (int column = 0; column < columnCount; column++) {
                ImageView cell = new SquareImageView(activity);
                cell.setOnClickListener(this);
                cell.setClickable(true);
                cell.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                cellParams.weight = 1.0f;
                cellParams.setMargins(margin, margin, margin, margin);
                cellParams.gravity = Gravity.CENTER;
                cell.setLayoutParams(cellParams);
                // Cells are stored in row-major order here; assignGridImages shuffles this list,
                // so the target's position is random.
                imageCells.add((SquareImageView) cell);
                lineLayout.addView(cell);
            }
            gridLayout.addView(lineLayout);
        }
    }

    /**
     * Requires buildGrid to have run for this round and imagePool to hold at least one entry fewer
     * than there are cells; otherwise imagePool.get fails.
     */
    private void assignGridImages() {
        // after shuffling, the first cell holds the target and the rest get distractors
        Collections.shuffle(imageCells);
        SquareImageView targetImageView = imageCells.get(0);
        targetImageView.setImageResource(targetImage);
        for (int i = 1; i < imageCells.size(); ++i) {
            // Cell i takes pool entry i - 1, so the distractors are the first pool entries in pool
            // order, and their screen positions come from the shuffle alone.
            int imageRes = imagePool.get(i - 1);
            SquareImageView imageView = imageCells.get(i);
            imageView.setImageResource(imageRes);

        }

    }


    /**
     * A level that cannot be paused counts as failed: the host is asked to show the failure screen
     * with the pause message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value from min to max inclusive; for example, randomInRange(0, 14) calls
     * nextInt(15) and adds 0.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Sums the tick counts stored for rounds 1 to 5 and compares them with the sum of all five
     * limits (round 4's limit counted twice); below 35% earns 5 stars, below 45% 4, below 75% 3,
     * below 92% 2, otherwise 1.
     */
    @Override
    public void calculateStars() {
        final int maxTotalTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4 + timeLimitRound4;
        // Every round 1 to 5 needs a stored score first: SparseArray.get returns null for a
        // missing key, and unboxing that null throws.
        int totalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (totalTime < 0.35 * maxTotalTime) {
            starCount = 5;
        } else if (totalTime < 0.45 * maxTotalTime) {
            starCount = 4;
        } else if (totalTime < 0.75 * maxTotalTime) {
            starCount = 3;
        } else if (totalTime < 0.92 * maxTotalTime) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    /**
     * tryAgain lowers currentRound so that configureRound's increment repeats the same round;
     * otherwise it resets to 0 so play restarts at round 1.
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
     * Configures the next round and hands its texts to the host, which shows them for delay
     * milliseconds (10000, set in initViews).
     */
    @Override
    public void startRound() {
        configureRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for a round configured by startRound; the delayed task switches to the grid and
     * starts the timer unless the level was stopped, detached or the round already ended.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();
            assignGridImages();
            showMemorizePhase();

            // This pending post is what onClick and onLevelStop drop with UiHandler.cancelAll.
            UiHandler.postDelayed(() -> {
                    if (!isAdded() || isStopped || getActivity() == null || roundEnded) return;
                    hideMemorizeAndShowGrid();
                    startTimer(0);
            }, showDuration);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Stores 35% of the current round's limit as its score, truncated to int, which puts that
     * round at or just below the five-star boundary used by calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeLimitRound4 * 0.35));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (timeLimitRound4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level146Fragment");
        }
    }

    /**
     * Setting roundEnded makes any pending timer tick and the delayed switch in nextRound bail
     * out; the callback is dropped and the timer cancelled.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (imageCells != null) {
            imageCells.clear();
            imageCells = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Cancels the timer and every pending UiHandler post, including the delayed switch to the
     * grid.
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
     * Handles taps on the outer layout and on grid cells; which branch runs depends on whether the
     * round has ended, whether the target is still shown, and whether the tapped view is a cell.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                // After a wrong answer, taps open the failure screen only once the bounce
                // animation has finished; earlier taps are ignored.
                if (resultReady) {
                    showFailedScreen();
                }
                return;
            }

            // A tap while the picture is still shown skips the remaining display time. cancelAll
            // drops the delayed switch posted in nextRound, so the grid is not shown and the
            // timer is not started a second time.
            if (memorizeLayout.getVisibility() == View.VISIBLE) {
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null || roundEnded) return;
                hideMemorizeAndShowGrid();
                startTimer(0);
                return;
            }

            // Taps on the outer layout while the grid is showing are ignored.
            if (!(v instanceof SquareImageView)) return;
            if (timer != null) {
                timer.cancel();
            }
            SquareImageView selectedImage = (SquareImageView) v;
            selectedImage.setBackgroundColor(AppUtils.ColorUtils.redBg);
            // The tick count when the cell was tapped becomes the round's score, even for a wrong
            // cell; a correct tap at 40 ticks stores 40 under the current round.
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;

            if (selectedImage.getBackgroundImageRes() == targetImage) {
                roundEnded = true;
                // After the fifth correct round the stars are computed and the success screen is
                // shown; otherwise startRound moves straight to the next round's message.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                animateWrongAnswer();
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level91Fragment");
        }

    }

    /**
     * The inflated view is kept across calls, so the score setup, the level number and initViews
     * run only the first time; the progress bar reset and argument handling run every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 386;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level148, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
