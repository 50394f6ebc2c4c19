/*
 * Runs a four-round picture memory level: each round shows one target picture, then a shuffled
 * grid of pictures in which the player must tap the target before a tick-based timer runs out.
 * startRound picks the round's picture pool and target through nextRules and asks the callback to
 * show the round message; nextRound then builds and fills the grid, shows the target and posts a
 * delayed switch to the grid that also starts the timer. Tapping the target records the elapsed
 * ticks as the round's score and starts the next round, or computes stars after round four; a
 * wrong tap or a timeout leads to the failed screen. The roundEnded flag is shared by the timer
 * thread, posted runnables and click handling, and each checks it before acting.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * The fragment is the click listener for both the full-screen root layout and every grid cell, so
 * onClick must tell a skip or dismiss tap apart from a cell tap.
 */
public class Level91Fragment4 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Grid cells in the order they were added, reshuffled by fillGrid so list index 0 holds the
     * target cell.
     */
    private ArrayList<SquareImageView> squareImageViews;
    private ArrayList<CardView> cardViews;
    private Timer timer;
    /**
     * Set only when the timer expires on the grid, so showFailedScreen can choose the timeout
     * texts over the wrong-tap texts.
     */
    private boolean timeUp;
    private TextView instructionText;
    private LinearLayout memorizeLayout;
    private LinearLayout gridLayout;
    private RImageView pictureView;
    private int targetImageRes;
    private int columns;
    private int rows;
    /**
     * Becomes true once the wrong-tap bounce finishes; until then taps while roundEnded is set do
     * nothing, so the failed screen cannot open mid-animation.
     */
    private boolean failureReady;
    /**
     * How long the target picture stays on screen before nextRound's posted runnable switches to
     * the grid.
     */
    private long roundTimeMillis;
    /**
     * Round limits are in timer ticks, not milliseconds: with integer division, a tickInterval of
     * 50 would make this 240 ticks. Each also serves as maxTime for the progress bar and feeds
     * calculateStars.
     */
    private final int roundOneLimit = 12000/tickInterval;
    private final int roundTwoLimit = 22500/tickInterval;
    private final int roundThreeLimit = 25500/tickInterval;
    private final int roundFourLimit = 28000/tickInterval;
    /**
     * Picture pool for the current round; nextRules removes the target from it, and fillGrid takes
     * the decoys from its front.
     */
    private final List<Integer> pendingImageResIds = new ArrayList<>();

    /**
     * Slides a view in from the right: the X offset starts at one full view width and ends at
     * zero, decelerating over 250 ms.
     */
    private Animation createEnterAnimation() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );

        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        // Keeps the view at its final position after the animation instead of snapping back.
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Binds views and sets the base-class state the level depends on; onCreateView calls it only
     * on first inflation.
     */
    private void findViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);
        // Capacity 5 leaves room for keys 1 to 4, since scores are stored under the round number
        // rather than a zero-based index.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        delay = 10000;
        random = new Random();

        View rootLayout = rootView.findViewById(R.id.relativeLayout);
        // Taps anywhere on the screen reach onClick, which lets the player skip the memorize wait
        // or dismiss a failed round without hitting a cell.
        rootLayout.setOnClickListener(this);

        memorizeLayout = rootView.findViewById(R.id.first_layout);
        gridLayout = rootView.findViewById(R.id.second_layout);

        gridLayout.setOrientation(LinearLayout.VERTICAL);
        // The grid container itself must not consume taps; only the cells added by buildGrid are
        // clickable.
        gridLayout.setClickable(false);

        instructionText = rootView.findViewById(R.id.text_view_up);

        TextViewUtils.applyAppTypeface(instructionText);
    }

    /**
     * The timer uses this to tell whether a timeout happened during the memorize phase or the
     * search phase.
     */
    private boolean isMemorizeLayoutVisible() {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }


    /**
     * Prepares the next round: advances currentRound, fills the picture pool and grid size for
     * that round and draws the target. restartRound relies on the increment here, lowering
     * currentRound first when a round is repeated.
     */
    private void nextRules() {
        try {
            currentRound++;
            timeUp = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            // Cleared first so the pools of earlier rounds never mix into this one.
            pendingImageResIds.clear();

            if (currentRound == 1) {
                pendingImageResIds.add(R.drawable.ic_l78_1);
                pendingImageResIds.add(R.drawable.ic_l78_2);
                pendingImageResIds.add(R.drawable.ic_l78_3);
                pendingImageResIds.add(R.drawable.ic_l78_4);
                pendingImageResIds.add(R.drawable.ic_l78_5);
                pendingImageResIds.add(R.drawable.ic_l78_6);
                pendingImageResIds.add(R.drawable.ic_l78_7);
                pendingImageResIds.add(R.drawable.ic_l78_8);
                pendingImageResIds.add(R.drawable.ic_l78_9);
                pendingImageResIds.add(R.drawable.ic_l78_10);
                pendingImageResIds.add(R.drawable.ic_l78_11);
                pendingImageResIds.add(R.drawable.ic_l78_12);
                pendingImageResIds.add(R.drawable.ic_l78_13);
                pendingImageResIds.add(R.drawable.ic_l78_14);
                pendingImageResIds.add(R.drawable.ic_l78_15);


                // Each pool holds at least rows times columns pictures, so after the target is
                // removed enough decoys remain: round 1 has 15 pictures, 14 left after the target,
                // and 11 decoys are needed for a 4 by 3 grid.
                rows=4; columns=3;
                headerText = getLevelTitle();
                roundTimeMillis = 5_000L;
                // Only round 1 uses the level title as header; rounds 2 to 4 open with the
                // congratulation text because reaching them means the previous round was passed.
                maxTime = roundOneLimit;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoLimit;
                pendingImageResIds.add(R.drawable.ic_l78_1);
                pendingImageResIds.add(R.drawable.ic_l78_2);
                pendingImageResIds.add(R.drawable.ic_l78_3);
                pendingImageResIds.add(R.drawable.ic_l78_4);
                pendingImageResIds.add(R.drawable.ic_l78_5);
                pendingImageResIds.add(R.drawable.ic_l78_6);
                pendingImageResIds.add(R.drawable.ic_l78_7);
                pendingImageResIds.add(R.drawable.ic_l78_8);
                pendingImageResIds.add(R.drawable.ic_l78_9);
                pendingImageResIds.add(R.drawable.ic_l78_10);
                pendingImageResIds.add(R.drawable.ic_l78_14);
                pendingImageResIds.add(R.drawable.ic_l78_15);
                pendingImageResIds.add(R.drawable.ic_l78_16);
                pendingImageResIds.add(R.drawable.ic_l78_17);
                pendingImageResIds.add(R.drawable.ic_l78_18);
                pendingImageResIds.add(R.drawable.ic_l78_19);
                pendingImageResIds.add(R.drawable.ic_l78_20);

                // Round 2 keeps 16 pictures after the target and needs 14 decoys for its 15 cells,
                // so two pool pictures go unused.
                rows=5; columns=3;
                roundTimeMillis = 5_000L;
            }else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundThreeLimit;

                pendingImageResIds.add(R.drawable.ic_l91_r2_1);
                pendingImageResIds.add(R.drawable.ic_l91_r2_2);
                pendingImageResIds.add(R.drawable.ic_l91_r2_3);
                pendingImageResIds.add(R.drawable.ic_l91_r2_4);
                pendingImageResIds.add(R.drawable.ic_l91_r2_5);
                pendingImageResIds.add(R.drawable.ic_l91_r2_6);
                pendingImageResIds.add(R.drawable.ic_l91_r2_7);
                pendingImageResIds.add(R.drawable.ic_l91_r2_8);
                pendingImageResIds.add(R.drawable.ic_l91_r2_9);
                pendingImageResIds.add(R.drawable.ic_l91_r2_10);
                pendingImageResIds.add(R.drawable.ic_l91_r2_11);
                pendingImageResIds.add(R.drawable.ic_l91_r2_12);
                pendingImageResIds.add(R.drawable.ic_l91_r2_13);
                pendingImageResIds.add(R.drawable.ic_l91_r2_14);
                pendingImageResIds.add(R.drawable.ic_l91_r2_15);
                pendingImageResIds.add(R.drawable.ic_l91_r2_16);
                pendingImageResIds.add(R.drawable.ic_l91_r2_17);
                pendingImageResIds.add(R.drawable.ic_l91_r2_18);
                pendingImageResIds.add(R.drawable.ic_l91_r2_19);
                pendingImageResIds.add(R.drawable.ic_l91_r2_20);
                pendingImageResIds.add(R.drawable.ic_l91_r2_21);
                pendingImageResIds.add(R.drawable.ic_l91_r2_22);
                pendingImageResIds.add(R.drawable.ic_l91_r2_23);
                pendingImageResIds.add(R.drawable.ic_l91_r2_24);

                rows=5; columns=3;
                roundTimeMillis = 6_500L;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundFourLimit;
                pendingImageResIds.add(R.drawable.ic_l91_r2_1);
                pendingImageResIds.add(R.drawable.ic_l91_r2_2);
                pendingImageResIds.add(R.drawable.ic_l91_r2_3);
                pendingImageResIds.add(R.drawable.ic_l91_r2_4);
                pendingImageResIds.add(R.drawable.ic_l91_r2_5);
                pendingImageResIds.add(R.drawable.ic_l91_r2_6);
                pendingImageResIds.add(R.drawable.ic_l91_r2_7);
                pendingImageResIds.add(R.drawable.ic_l91_r2_8);
                pendingImageResIds.add(R.drawable.ic_l91_r2_9);
                pendingImageResIds.add(R.drawable.ic_l91_r2_10);
                pendingImageResIds.add(R.drawable.ic_l91_r2_11);
                pendingImageResIds.add(R.drawable.ic_l91_r2_12);
                pendingImageResIds.add(R.drawable.ic_l91_r2_13);
                pendingImageResIds.add(R.drawable.ic_l91_r2_14);
                pendingImageResIds.add(R.drawable.ic_l91_r2_15);
                pendingImageResIds.add(R.drawable.ic_l91_r2_16);
                pendingImageResIds.add(R.drawable.ic_l91_r2_17);
                pendingImageResIds.add(R.drawable.ic_l91_r2_18);
                pendingImageResIds.add(R.drawable.ic_l91_r2_19);
                pendingImageResIds.add(R.drawable.ic_l91_r2_20);
                pendingImageResIds.add(R.drawable.ic_l91_r2_21);
                pendingImageResIds.add(R.drawable.ic_l91_r2_22);
                pendingImageResIds.add(R.drawable.ic_l91_r2_23);
                pendingImageResIds.add(R.drawable.ic_l91_r2_24);

                // Round 4 has 24 pictures and 24 cells: 23 remain after removing the target,
                // exactly the number of decoys fillGrid reads.
                rows=6; columns=4;
                roundTimeMillis = 6_500L;
            }

            // Both bounds are inclusive, so every pool position can be picked; for round 1 this is
            // nextInt(15), giving 0 to 14.
            int targetPositionInList = randomInRange(0, pendingImageResIds.size() - 1);
            targetImageRes = pendingImageResIds.get(targetPositionInList);
            // Removing the target keeps it from also showing up as a decoy in fillGrid.
            pendingImageResIds.remove(targetPositionInList);

            roundText = getRoundText();
            // Resets the failure state from a previous attempt, so a tap does not reopen an old
            // failed screen.
            failureReady = false;
            wrongView.setVisibility(View.INVISIBLE);


        } catch (Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }

    /**
     * Slides a view out to the left by one full width over 200 ms, accelerating; fillAfter keeps
     * it off screen until the layout is hidden.
     */
    private Animation createSlideOutAnimation() {
        Animation anim = null;
        anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );

        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());

        return anim;
    }

    /**
     * Builds the failure texts from timeUp and hands them to the callback; it only runs while the
     * fragment is attached because getString needs a context.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() != null && isAdded()) {
                if (timeUp) {
                    headerText = getString(R.string.time_is_up);
                    ruleText = getString(R.string.you_failed_upper);
                } else {
                    headerText = getString(R.string.you_failed_upper);
                    ruleText = getString(R.string.you_tapped_wrong_image);
                }
                // No tap-to-continue prompt is passed, unlike the round message built in
                // nextRules.
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level91Fragment setFailedScreen");
        }
    }

    /**
     * Starts the memorize phase: the target picture is shown and the grid, already filled by
     * nextRound, stays hidden.
     */
    private void showMemorizePicture() {
        memorizeLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);
        pictureView.setImageResource(targetImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Moves from the memorize phase to the grid: the picture and instruction slide out, and only
     * when the picture's slide ends are the layouts swapped, the text changed and both slid back
     * in from the right.
     */
    private void switchToGrid() {
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                memorizeLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);

                instructionText.setText(getString(R.string.level11_press_picture_memorized));

                // Separate enter animations are created for the text and the grid so each view
                // runs its own instance.
                Animation slideInAnimation = createEnterAnimation();
                instructionText.startAnimation(slideInAnimation);

                slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                gridLayout.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Both outgoing animations start together, but only the picture layout's animation carries
        // the listener that performs the swap.
        memorizeLayout.startAnimation(animation);
        instructionText.startAnimation(createSlideOutAnimation());
    }


    /**
     * Runs the round clock on a background Timer, counting ticks from startTicks up to maxTime and
     * updating the progress bar each tick.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Any earlier timer is cancelled first so two clocks never increment elapsedTicks
        // together.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // roundEnded or isStopped stop the clock on the next tick; this is how a tap,
                    // a release or a level stop halts a running timer.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // With an initial delay of 0 the first tick runs at once, so elapsedTicks is
                    // already startTicks plus 1 immediately after scheduling.
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // roundEnded is checked again on the UI thread because a
                                        // tap can end the round between the tick and this
                                        // runnable.
                                        if (!roundEnded) {
                                            // If the memorize layout is still showing, the timeout
                                            // only moves on to the grid; otherwise the search time
                                            // is over and the round fails.
                                            if (isMemorizeLayoutVisible()) {
                                                switchToGrid();
                                            } else {
                                                timeUp = true;
                                                showFailedScreen();
                                            }
                                        }
                                    }
                                });
                            } else {
                                cancel();
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level91Fragment");
                }
            }
        }, 0, tickInterval);
    }


    /**
     * Handles a wrong tap: it ends the round, marks the target cell green so the player sees where
     * it was, bounces the wrong marker, and when the bounce finishes arms failureReady so the next
     * tap opens the failed screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded())
                return;

            roundEnded = true;

            // Brought to the front so the wrong marker draws above the grid cells.
            wrongView.bringToFront();

            // Every cell is checked, so any cell reporting the target resource is highlighted.
            for (SquareImageView imageView : squareImageViews) {
                if (imageView.getBackgroundImageRes() == targetImageRes) {
                    imageView.setBackgroundColor(ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;

                        postTapToContinue(0);

                        // failureReady stays false without an activity, so a later tap cannot try
                        // to show the failed screen.
                        if (getActivity() == null) {
                            failureReady = false;
                        } else {
                            failureReady = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }


    /**
     * Rebuilds the grid as rows of horizontal LinearLayouts, each holding columns cells; weight 1
     * on rows and cells splits height and width evenly.
     */
    private void buildGrid() {
        gridLayout.removeAllViews();

        // Old lists are emptied before new ones replace them; on the first build cardViews is null
        // and there is nothing to clear.
        if (cardViews != null) {
            cardViews.clear();
            squareImageViews.clear();
        }

        squareImageViews = new ArrayList<>(rows * columns);
        cardViews = new ArrayList<>(rows * columns);

        // The same margin is applied on all four sides of each cell, so gaps between neighbouring
        // cells are twice this value.
        final int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        for (int i = 0; i < rows; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setClickable(false);

            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            linearLayout.setLayoutParams(layoutParams);


            for (int j = 0; j < columns; j++) {
                SquareImageView imageView = new SquareImageView(activity);
                // Every cell shares the fragment's onClick, which compares the cell's resource
                // with targetImageRes.
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                layoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;

                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.gravity = Gravity.CENTER;


                imageView.setLayoutParams(layoutParams);

                squareImageViews.add(imageView);
                linearLayout.addView(imageView);
            }

            gridLayout.addView(linearLayout);
        }
    }

    /**
     * Places pictures after a shuffle of the cell list: the cell now at index 0 gets the target
     * and cell i gets pool entry i minus 1. With 12 cells in round 1, pool entries 0 to 10 are
     * used.
     */
    private void fillGrid() {
        Collections.shuffle(squareImageViews);

        squareImageViews.get(0).setImageResource(targetImageRes);

        for (int i = 1; i < squareImageViews.size(); i++) {
            squareImageViews.get(i).setImageResource(pendingImageResIds.get(i - 1));
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level counts as failing it, so the failure message is shown with the
        // current round text.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value in min to max inclusive; for min 0 and max 14 the range passed to nextInt is
     * 15.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Stars compare the total ticks used over all four rounds with the sum of the four limits:
     * under 35 percent gives 5 stars, under 45 gives 4, under 75 gives 3, under 92 gives 2,
     * otherwise 1. With limits summing to 1760 ticks, a total of 700 ticks is 39.8 percent and
     * gives 4 stars.
     */
    @Override
    public void calculateStars() {
        int maxScore = roundOneLimit + roundTwoLimit + roundThreeLimit + roundFourLimit;
        int minusScore = (roundScores.get(1) + roundScores.get(2)) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (minusScore < maxScore * 0.35)
            starCount = 5;
        else if (minusScore < maxScore * 0.45)
            starCount = 4;
        else if (minusScore < maxScore * 0.75)
            starCount = 3;
        else if (minusScore < maxScore * 0.92)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        return starCount == 5 ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    /**
     * tryAgain lowers currentRound by one so nextRules' increment repeats the same round;
     * otherwise it restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            // Cleared before starting so timer ticks and posted runnables of the new round are not
            // blocked.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * nextRules must run before the message so header, rule and round texts belong to the new
     * round.
     */
    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds and fills a fresh grid while the memorize layout hides it, then schedules the switch
     * to the grid roundTimeMillis later.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();
            fillGrid();
            showMemorizePicture();

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The posted switch is skipped if the fragment was detached, stopped or the
                    // round ended during the wait.
                    if (!isAdded() || isStopped  || getActivity() == null || roundEnded)
                        return;

                    switchToGrid();
                    startTimer(0);
                }
            }, roundTimeMillis);


        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Records a score of 35 percent of the current round's limit, truncated to an int; for a limit
     * of 240 ticks this stores 84.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneLimit * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoLimit * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeLimit * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourLimit * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Cuts the fragment loose: without a callback no more screens are requested, and roundEnded
     * makes any pending tick cancel itself.
     */
    @Override
    public void onRelease() {

        releaseViews();

        this.callback = null;
        this.roundEnded = true;
        if (this.squareImageViews != null) {
            this.squareImageViews.clear();
            this.squareImageViews = null;
        }
        if (this.timer != null)
            this.timer.cancel();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null)
            timer.cancel();
        // Also drops delayed runnables such as nextRound's pending switch to the grid.
        net.selvovex.mind.skillz.utils.UiHandler.cancelAll();
    }

    @Override
    public void onClick(View v) {
        try {
            // After a round ended only the failed-screen tap is handled; cell taps are ignored so
            // one round cannot be scored twice.
            if (roundEnded) {
                if (failureReady) {
                    showFailedScreen();
                }
                return;
            } else {
                // Tapping during the memorize phase skips the rest of the wait. cancelAll drops
                // the delayed switch posted in nextRound, so switchToGrid and startTimer run only
                // once.
                if (memorizeLayout.getVisibility() == View.VISIBLE) {
                    net.selvovex.mind.skillz.utils.UiHandler.cancelAll();

                    if (!isAdded() || isStopped || getActivity() == null || roundEnded)
                        return;

                    switchToGrid();

                    startTimer(0);

                    return;
                }
            }

            // Taps on the root layout during the grid phase fall through to here and are ignored.
            if (!(v instanceof SquareImageView))
                return;

            // The clock stops before the score is taken, so elapsedTicks no longer changes while
            // it is read.
            if (timer != null)
                timer.cancel();

            SquareImageView clickedView = (SquareImageView) v;
            clickedView.setBackgroundColor(ColorUtils.redBg);
            // The score is the ticks spent searching; elapsedTicks is then reset to 0 for the next
            // round.
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;

            // Success is decided by comparing the resource the cell reports through
            // getBackgroundImageRes with targetImageRes.
            if (clickedView.getBackgroundImageRes() == targetImageRes) {
                roundEnded = true;
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showWrongAnimation();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level91Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        if (rootView == null) {
            // The score and level setup runs only on first inflation; a later call reuses the
            // existing rootView and keeps its state.
            initScores();
            levelNumber = 91;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level91, container, false);

            findViews();
        }
        // The progress bar is reset and shown on every call, including when rootView is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
