/*
 * Runs a five-round picture-memory level: each round shows one target drawable for a set time,
 * then swaps to a grid of shuffled drawables where the player must tap the target before a tick
 * timer runs out. setUpRules advances currentRound and picks the target and the pool of other
 * pictures, nextRound builds and fills the grid and schedules the swap, and startTimer counts
 * ticks on a background Timer. onClick decides the round: a right tap stores the elapsed ticks as
 * the round score and starts the next round or rates the level after the last one, while a wrong
 * tap highlights the target and arms a failure screen. roundEnded is the shared flag that stops
 * timer ticks, delayed swaps and further taps once a round is decided.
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

public class PictureMemoryFragment4 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round time limits in timer ticks, derived from milliseconds divided by the inherited
     * tickInterval; with a tickInterval of 100 this gives 120, 225, 255 and 280 ticks. They are
     * computed during field initialization, after the superclass constructor, so tickInterval must
     * already hold its value by then. Round 5 reuses timeLimitRound4.
     */
    private final int timeLimitRound1 = 12000 / tickInterval;
    private final int timeLimitRound2 = 22500 / tickInterval;
    private final int timeLimitRound3 = 25500 / tickInterval;
    private final int timeLimitRound4 = 28000 / tickInterval;
    private LinearLayout memorizeLayout;
    private LinearLayout gridLayout;
    private TextView instructionText;
    private RImageView pictureView;
    private ArrayList<SquareImageView> cardViews;
    private ArrayList<CardView> cardContainers;
    /**
     * Drawable id of the picture to memorize; it is removed from pictureIds so it appears exactly
     * once in the grid.
     */
    private int pictureResId;
    private int rowCount;
    private int columnCount;
    /**
     * Milliseconds the target picture stays on screen before nextRound's delayed task swaps in the
     * grid; it drops from 1000 in round 1 to 50 in round 5.
     */
    private long displayDelay;

    /**
     * Pool of other pictures for the current round, rebuilt by setUpRules. After the target is
     * removed it must hold at least rowCount * columnCount - 1 entries, because fillGrid reads one
     * per card after the first; round 4 meets this exactly (24 - 1 = 23 for a 6x4 grid).
     */
    private final List<Integer> pictureIds = new ArrayList<>();
    private Timer timer;
    /**
     * Set only when the timer runs out on the grid, so showFailedScreen can tell a timeout from a
     * wrong tap.
     */
    private boolean timeExpired;

    /**
     * Becomes true only after the wrong-answer bounce finishes; onClick then turns the next tap
     * into the failure screen.
     */
    private boolean wrongAnswerReady;

    /**
     * Inflates and sets up the layout only the first time, since rootView is kept between calls;
     * the progress bar is reset and arguments are handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 148;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level148, container, false);
            initViews();
        }
        // Runs on every creation, so a reused view does not show the previous round's progress.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Looks up the fixed views, sets the shared level fields and registers this fragment as the
     * click listener for the background layout, so a tap anywhere can skip the memorize phase.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 5;
        // Passed to callback.showMessage in startRound with each round's intro text.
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

    /**
     * Advances currentRound by one and loads that round's picture pool, grid size, display time
     * and time limit, then draws the target from the pool. Any round number above 4 falls into the
     * last branch, so a round 6 would reuse the round 5 setup. Errors are logged and swallowed,
     * leaving the previous round's values in place.
     */
    private void setUpRules() {

        try {
            // Incremented first; restartRound relies on this by lowering currentRound before
            // calling startRound.
            currentRound++;
            timeExpired = false;

            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            // The pool is rebuilt from scratch each round, so ids left over from the previous
            // round never leak in.
            pictureIds.clear();

            // Round 1: 15 pictures for a 4x3 grid, so 11 of the 14 non-target pictures are used.
            if (currentRound == 1) {
                pictureIds.add(R.drawable.ic_figura_04);
                pictureIds.add(R.drawable.ic_figura_05);
                pictureIds.add(R.drawable.ic_figura_06);
                pictureIds.add(R.drawable.ic_figura_07);
                pictureIds.add(R.drawable.ic_figura_08);
                pictureIds.add(R.drawable.ic_figura_09);
                pictureIds.add(R.drawable.ic_figura_10);
                pictureIds.add(R.drawable.ic_figura_11);
                pictureIds.add(R.drawable.ic_figura_12);
                pictureIds.add(R.drawable.ic_figura_13);
                pictureIds.add(R.drawable.ic_figura_14);
                pictureIds.add(R.drawable.ic_figura_15);
                pictureIds.add(R.drawable.ic_figura_16);
                pictureIds.add(R.drawable.ic_figura_17);
                pictureIds.add(R.drawable.ic_figura_18);

                rowCount = 4;
                columnCount = 3;

                headerText = getLevelTitle();
                // Only round 1 uses the level title as its header; later rounds show a
                // congratulation for the round just passed.
                displayDelay = 1000;
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
                pictureIds.add(R.drawable.ic_figura_19);
                pictureIds.add(R.drawable.ic_figura_20);
                pictureIds.add(R.drawable.ic_figura_21);
                pictureIds.add(R.drawable.ic_figura_22);
                pictureIds.add(R.drawable.ic_figura_23);
                pictureIds.add(R.drawable.ic_figura_24);
                pictureIds.add(R.drawable.ic_figura_25);
                pictureIds.add(R.drawable.ic_figura_26);
                pictureIds.add(R.drawable.ic_figura_27);
                pictureIds.add(R.drawable.ic_figura_28);
                pictureIds.add(R.drawable.ic_figura_29);
                pictureIds.add(R.drawable.ic_figura_30);
                pictureIds.add(R.drawable.ic_figura_31);
                pictureIds.add(R.drawable.ic_figura_32);
                pictureIds.add(R.drawable.ic_figura_33);
                pictureIds.add(R.drawable.ic_figura_34);
                pictureIds.add(R.drawable.ic_figura_35);
                pictureIds.add(R.drawable.ic_figura_36);

                rowCount = 5;
                columnCount = 3;
                displayDelay = 600;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
                pictureIds.add(R.drawable.ic_figura_01);
                pictureIds.add(R.drawable.ic_figura_02);
                pictureIds.add(R.drawable.ic_figura_03);
                pictureIds.add(R.drawable.ic_figura_04);
                pictureIds.add(R.drawable.ic_figura_05);
                pictureIds.add(R.drawable.ic_figura_06);
                pictureIds.add(R.drawable.ic_figura_07);
                pictureIds.add(R.drawable.ic_figura_08);
                pictureIds.add(R.drawable.ic_figura_09);
                pictureIds.add(R.drawable.ic_figura_10);
                pictureIds.add(R.drawable.ic_figura_11);
                pictureIds.add(R.drawable.ic_figura_12);
                pictureIds.add(R.drawable.ic_figura_13);
                pictureIds.add(R.drawable.ic_figura_14);
                pictureIds.add(R.drawable.ic_figura_15);
                pictureIds.add(R.drawable.ic_figura_16);
                pictureIds.add(R.drawable.ic_figura_17);
                pictureIds.add(R.drawable.ic_figura_18);
                pictureIds.add(R.drawable.ic_figura_19);
                pictureIds.add(R.drawable.ic_figura_20);
                pictureIds.add(R.drawable.ic_figura_21);
                pictureIds.add(R.drawable.ic_figura_22);
                pictureIds.add(R.drawable.ic_figura_23);
                pictureIds.add(R.drawable.ic_figura_24);
                pictureIds.add(R.drawable.ic_figura_25);
                pictureIds.add(R.drawable.ic_figura_26);
                pictureIds.add(R.drawable.ic_figura_27);


                rowCount = 6;
                columnCount = 4;
                displayDelay = 400;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound4;
                pictureIds.add(R.drawable.ic_figura_25);
                pictureIds.add(R.drawable.ic_figura_26);
                pictureIds.add(R.drawable.ic_figura_27);
                pictureIds.add(R.drawable.ic_figura_28);
                pictureIds.add(R.drawable.ic_figura_29);
                pictureIds.add(R.drawable.ic_figura_30);
                pictureIds.add(R.drawable.ic_figura_31);
                pictureIds.add(R.drawable.ic_figura_32);
                pictureIds.add(R.drawable.ic_figura_33);
                pictureIds.add(R.drawable.ic_figura_34);
                pictureIds.add(R.drawable.ic_figura_35);
                pictureIds.add(R.drawable.ic_figura_36);
                pictureIds.add(R.drawable.ic_figura_37);
                pictureIds.add(R.drawable.ic_figura_38);
                pictureIds.add(R.drawable.ic_figura_39);
                pictureIds.add(R.drawable.ic_figura_40);
                pictureIds.add(R.drawable.ic_figura_41);
                pictureIds.add(R.drawable.ic_figura_42);
                pictureIds.add(R.drawable.ic_figura_43);
                pictureIds.add(R.drawable.ic_figura_44);
                pictureIds.add(R.drawable.ic_figura_45);
                pictureIds.add(R.drawable.ic_figura_46);
                pictureIds.add(R.drawable.ic_figura_47);
                pictureIds.add(R.drawable.ic_figura_48);

                rowCount = 6;
                columnCount = 4;
                displayDelay = 200;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound4;
                pictureIds.add(R.drawable.ic_figura_25);
                pictureIds.add(R.drawable.ic_figura_26);
                pictureIds.add(R.drawable.ic_figura_27);
                pictureIds.add(R.drawable.ic_figura_28);
                pictureIds.add(R.drawable.ic_figura_29);
                pictureIds.add(R.drawable.ic_figura_30);
                pictureIds.add(R.drawable.ic_figura_31);
                pictureIds.add(R.drawable.ic_figura_32);
                pictureIds.add(R.drawable.ic_figura_33);
                pictureIds.add(R.drawable.ic_figura_34);
                pictureIds.add(R.drawable.ic_figura_35);
                pictureIds.add(R.drawable.ic_figura_36);
                pictureIds.add(R.drawable.ic_figura_37);
                pictureIds.add(R.drawable.ic_figura_38);
                pictureIds.add(R.drawable.ic_figura_39);
                pictureIds.add(R.drawable.ic_figura_40);
                pictureIds.add(R.drawable.ic_figura_41);
                pictureIds.add(R.drawable.ic_figura_42);
                pictureIds.add(R.drawable.ic_figura_43);
                pictureIds.add(R.drawable.ic_figura_44);
                pictureIds.add(R.drawable.ic_figura_45);
                pictureIds.add(R.drawable.ic_figura_46);
                pictureIds.add(R.drawable.ic_figura_47);
                pictureIds.add(R.drawable.ic_figura_48);
                pictureIds.add(R.drawable.ic_figura_49);

                pictureIds.add(R.drawable.ic_figura_01);
                pictureIds.add(R.drawable.ic_figura_02);
                pictureIds.add(R.drawable.ic_figura_03);
                pictureIds.add(R.drawable.ic_figura_04);
                pictureIds.add(R.drawable.ic_figura_05);
                pictureIds.add(R.drawable.ic_figura_06);
                pictureIds.add(R.drawable.ic_figura_07);
                pictureIds.add(R.drawable.ic_figura_08);
                pictureIds.add(R.drawable.ic_figura_09);
                pictureIds.add(R.drawable.ic_figura_10);
                pictureIds.add(R.drawable.ic_figura_11);
                pictureIds.add(R.drawable.ic_figura_12);
                pictureIds.add(R.drawable.ic_figura_13);
                pictureIds.add(R.drawable.ic_figura_14);
                pictureIds.add(R.drawable.ic_figura_15);
                pictureIds.add(R.drawable.ic_figura_16);
                pictureIds.add(R.drawable.ic_figura_17);
                pictureIds.add(R.drawable.ic_figura_18);
                pictureIds.add(R.drawable.ic_figura_19);
                pictureIds.add(R.drawable.ic_figura_20);
                pictureIds.add(R.drawable.ic_figura_21);
                pictureIds.add(R.drawable.ic_figura_22);
                pictureIds.add(R.drawable.ic_figura_23);
                pictureIds.add(R.drawable.ic_figura_24);


                // 48 cards is the largest grid, with the shortest display time of 50 ms.
                rowCount = 8;
                columnCount = 6;
                displayDelay = 50;
            }

            // randomInRange is inclusive at both ends, so with 15 pictures this is nextInt(15), an
            // index from 0 to 14.
            int randomIndex = randomInRange(0, (pictureIds.size() - 1));
            pictureResId = pictureIds.get(randomIndex);
            // Removing the target keeps it out of the pool fillGrid uses for the other cards, so
            // no second copy appears.
            pictureIds.remove(randomIndex);

            roundText = getRoundText();

            // Clears the wrong-answer state so a tap in the new round is not read as a request for
            // the failure screen.
            wrongAnswerReady = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, slowing down at the end;
     * fillAfter keeps it at its final position after the animation.
     */
    private Animation createEnterAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);
        return slide;
    }

    /**
     * Slides a view one parent width to the left over 200 ms, speeding up, and holds it off screen
     * through fillAfter until the next animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    /**
     * Picks the failure texts from timeExpired and hands them to the callback; it does nothing
     * when the fragment is no longer attached to an activity.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() != null && isAdded()) {
                if (timeExpired) {
                    headerText = getString(R.string.time_is_up);
                    ruleText = getString(R.string.you_failed_upper);
                } else {
                    headerText = getString(R.string.you_failed_upper);
                    ruleText = getString(R.string.you_tapped_wrong_image);
                }
                // No tap-to-continue text is shown with the failure screen.
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText,
                        roundText);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level91Fragment setFailedScreen");
        }
    }

    private boolean isMemorizeVisible() {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the memorize layout with the target picture and hides the grid completely, so its
     * cards cannot be tapped during this phase.
     */
    private void showMemorizePicture() {
        memorizeLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);

        pictureView.setImageResource(pictureResId);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Slides the picture and the instruction out to the left; only when the picture's slide ends
     * are the layouts swapped, the instruction changed, and both the text and the grid slid in
     * from the right. Until then memorizeLayout is still VISIBLE, which isMemorizeVisible and
     * onClick read.
     */
    private void switchToGrid() {
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap happens here rather than before the slide so the picture stays visible
                // while it moves out.
                memorizeLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                // Each view gets its own animation object, so the text and the grid run
                // independent slide-ins.
                instructionText.startAnimation(createEnterAnimation());

                Animation slideIn = createEnterAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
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
                gridLayout.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The listener is attached to this animation only; the instruction's slide-out has none.
        memorizeLayout.startAnimation(slideOut);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Starts the play phase of the round set up by setUpRules: builds a fresh grid, places the
     * pictures and shows the target. After displayDelay the grid is swapped in and the timer
     * starts from zero, unless a tap on the memorize screen already did so or the round ended.
     */
    @Override
    public void nextRound() {
        try {
            // Cleared here, so taps and timer ticks count again for the new round.
            roundEnded = false;
            createGrid();
            fillGrid();
            showMemorizePicture();

            // After the memorize delay, hide the picture and show the grid
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task can outlive the fragment, so it checks that the fragment is
                    // still attached and not stopped before touching views.
                    if (!isAdded() || isStopped || getActivity() == null) {
                        return;
                    }
                    // Guards against starting a second timer after onClick has already ended the
                    // round.
                    if (!roundEnded) {
                        switchToGrid();
                        startTimer(0);
                    }
                }
            }, displayDelay);

        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Stores 35% of the round's tick limit as its score, truncated to int. With the limits 120,
     * 225, 255, 280 and 280 this gives 42 + 78 + 89 + 98 + 98 = 405, just under 35% of 1160 (406),
     * so passing every round this way still earns 5 stars.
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
                    // Round 5 has no limit of its own and uses timeLimitRound4, matching
                    // setUpRules.
                    roundScores.put(5, (int) (timeLimitRound4 * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level146Fragment");
        }
    }

    /**
     * Counts ticks from initialElapsed on a background Timer, one tick every tickInterval ms, and
     * mirrors the count on the progress bar. Any earlier timer is cancelled first, so only one
     * counts at a time. When the limit is reached the outcome is decided on the UI thread.
     */
    private void startTimer(final int initialElapsed) {
        elapsedTicks = initialElapsed;
        // Set from the maxTime chosen in setUpRules, so a full bar equals the round's limit.
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first tick runs at once, with no initial delay, so elapsedTicks is already 1 right
        // after the timer starts.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    // Ending the round elsewhere does not always cancel this Timer, so each tick
                    // checks the flags and cancels only this task.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    // elapsedTicks is shared with onClick, which reads it as the round score and
                    // resets it.
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // With a 120-tick limit, the 120th tick ends the round; the task cancels
                    // itself before handing off to the UI thread.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                this.cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (!roundEnded) {
                                            // If the picture is still on screen, which can happen
                                            // while the slide-out runs, the player gets the grid
                                            // instead of failing.
                                            if (isMemorizeVisible()) {
                                                switchToGrid();
                                            } else {
                                                // Set before showFailedScreen so the time-is-up
                                                // texts are chosen.
                                                timeExpired = true;
                                                showFailedScreen();
                                            }
                                        }
                                    }
                                });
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
     * Handles a wrong tap: ends the round, brings the wrong marker to the front, and marks every
     * card whose background image resource equals the target with a green background and a
     * rotation. When the bounce ends the tap-to-continue prompt is posted and wrongAnswerReady is
     * set, so the next tap opens the failure screen.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }
            // Set before the animation so taps made during the bounce are ignored by onClick and
            // do not fail the round twice.
            roundEnded = true;
            wrongView.bringToFront();

            for (SquareImageView card : cardViews) {
                if (card.getBackgroundImageRes() == pictureResId) {
                    card.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                    card.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Posted with no delay once the bounce has finished.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            wrongAnswerReady = false;
                        } else {
                            wrongAnswerReady = true;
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
     * A level that cannot be paused is failed at once, using the round text of the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Rebuilds the grid as rowCount horizontal rows of columnCount square cards. cardViews
     * collects the cards in row-major order, and each card routes its taps to onClick.
     */
    private void createGrid() {

        gridLayout.removeAllViews();
        if (cardContainers != null) {
            cardContainers.clear();
            cardViews.clear();
        }
        // Sized for the full grid, for example 4 * 3 = 12 cards in round 1.
        cardViews = new ArrayList<>(rowCount * columnCount);
        cardContainers = new ArrayList<>(rowCount * columnCount);

        Resources res = getResources();
        int margin = res.getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int i = 0; i < rowCount; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setClickable(false);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // With weight 1 in a vertical parent, the rows share the grid's height equally.
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayoutParams.weight = 1.0f;
            linearLayout.setLayoutParams(linearLayoutParams);


            // Cards also take weight 1 in their row, so each row's width is shared equally, with
            // the same margin on every side.
            for (int j = 0; j < columnCount; j++) {
                SquareImageView cardView = new SquareImageView(activity);
                cardView.setOnClickListener(this);
                cardView.setClickable(true);
                cardView.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1.0f;
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.gravity = Gravity.CENTER;

                cardView.setLayoutParams(layoutParams);

                cardViews.add(cardView);
                linearLayout.addView(cardView);
            }
            gridLayout.addView(linearLayout);
        }
    }

    /**
     * Shuffles the list of card references, not their places in the layout, so whichever card
     * lands at index 0 gets the target and its grid position is random. The other cards take pool
     * entries 0 to size - 2 in order.
     */
    private void fillGrid() {
        Collections.shuffle(cardViews);

        cardViews.get(0).setImageResource(pictureResId);
        // Index 0 is the target, so card index 1 takes pool entry 0; in round 1 the 11 other cards
        // use the first 11 of the 14 remaining pictures.
        for (int index = 1; index < cardViews.size(); index++) {
            cardViews.get(index).setImageResource(pictureIds.get(index - 1));
        }
    }

    /**
     * Returns a uniform integer from low to high inclusive; high must be at least low, because
     * nextInt rejects a bound of zero or less.
     */
    public int randomInRange(int low, int high) {
        return random.nextInt(high - low + 1) + low;
    }

    /**
     * Rates the level by total ticks over all five rounds, where fewer ticks is better. The total
     * is compared with the sum of the round limits: under 35% gives 5 stars, under 45% gives 4,
     * under 75% gives 3, under 92% gives 2, and anything else keeps the floor of 1.
     */
    @Override
    public void calculateStars() {

        // Every round 1 to 5 must have a score, because SparseArray.get returns null for a missing
        // key and unboxing that null throws.
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        double score = totalScore;
        // Round 5 is counted against timeLimitRound4, as in setUpRules; with the limits 120, 225,
        // 255 and 280, maxScore is 1160.
        final double maxScore = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4 + timeLimitRound4;
        // A total of 400 ticks against 1160 is about 34%, so it earns 5 stars.
        if (score < 0.35 * maxScore) {
            starCount = 5;
        } else if (score < 0.45 * maxScore) {
            starCount = 4;
        } else if (score < 0.75 * maxScore) {
            starCount = 3;
        } else if (score < 0.92 * maxScore) {
            starCount = 2;
        }
    }

    /**
     * Only a 5-star result gets the praise message; every other rating gets the shared be-faster
     * message.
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
     * Retrying lowers currentRound by one so the increment in setUpRules replays the same round; a
     * full restart sets it to 0, so setUpRules begins again at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * setUpRules must run first, because it fills in the header, rule and round texts passed to
     * the callback.
     */
    @Override
    public void startRound() {
        setUpRules();
        callback.showMessage(headerText, ruleText, tapToContinueText,
                roundText, delay);
    }

    /**
     * Marks the round as ended so a timer task still running stops on its next tick, and drops the
     * callback and card references.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Cancelling all UiHandler posts stops the pending memorize-to-grid swap from firing after the
     * level stops.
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
     * Handles every tap, on the background and on the cards. Once a round has ended, a tap only
     * opens the failure screen after a wrong answer. During the memorize phase any tap skips
     * straight to the grid. On the grid, a card tap scores and decides the round.
     */
    @Override
    public void onClick(View v) {
        try {
            // A correct answer leaves wrongAnswerReady false, so taps are ignored until nextRound
            // clears roundEnded.
            if (roundEnded) {
                if (wrongAnswerReady) {
                    showFailedScreen();
                }
                return;
            }

            if (memorizeLayout.getVisibility() == View.VISIBLE) {
                // Cancels the delayed swap from nextRound, so switchToGrid and startTimer do not
                // run a second time.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null) {
                    return;
                }
                if (!roundEnded) {
                    switchToGrid();
                    startTimer(0);
                }
                return;
            }

            // Background taps on the grid phase fall through here and are ignored.
            if (v instanceof SquareImageView) {
                if (timer != null) {
                    timer.cancel();
                }
                SquareImageView cardView = (SquareImageView) v;
                // The tapped card is painted red whether it is right or wrong; for a wrong tap
                // animateWrong then marks the target green.
                cardView.setBackgroundColor(AppUtils.ColorUtils.redBg);
                // The score is the tick count at the moment of the tap, so a faster tap means a
                // lower score and more stars; wrong taps store a score too.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;
                // The tap is judged by comparing the card's background image resource with the
                // target id.
                if (cardView.getBackgroundImageRes() == pictureResId) {
                    roundEnded = true;
                    // Only the tap that completes the last round rates the level; earlier rounds
                    // move on through startRound.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {//wrong
                    // No failure screen yet; animateWrong arms it for the next tap.
                    animateWrong();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level91Fragment");
        }
    }
}
