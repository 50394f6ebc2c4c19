/*
 * Runs a timed picture-memory level across five rounds: each round shows one picture, then a grid
 * of 18 cells, and the player must tap the cell holding that picture. setupNextRules picks the
 * target picture and its distractors, and startRound hands the rule screen to the callback.
 * nextRound builds and fills the grid, shows the memorize layout, then switches to the grid after
 * roundDelay or on a tap. startTimer counts elapsed ticks that become the round score. onClick
 * ends the round as a success, the next round or a failure, and the shared roundEnded flag stops
 * the timer and any pending callbacks once a round is over.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MemorizeImageFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Large view on the memorize layout that shows correctImageRes before the grid appears.
     */
    private RImageView pictureView;
    /**
     * Cells in row-major order as buildGrid creates them; shuffleGrid reorders this list, so after
     * it runs index 0 is no longer the top-left cell.
     */
    private ArrayList<SquareImageView> gridImageViews;
    private ArrayList<CardView> gridCardViews;

    /**
     * Distractor pool for the current round: setupNextRules refills it with 22 ids each round and
     * then removes the target, leaving 21.
     */
    private final List<Integer> pictureResIds = new ArrayList<>();
    private int correctImageRes;
    private int rowCount;
    private int columnCount;

    private LinearLayout memorizeLayout;
    private LinearLayout gridLayout;
    private TextView instructionText;

    /**
     * Limits are measured in timer ticks, not milliseconds, and the division truncates; they are
     * both the per-round maxTime and the terms of the star-score maximum.
     */
    private final int roundOneTimeLimit = 12000 / tickInterval; //12sec
    private final int roundTwoTimeLimit = 22500 / tickInterval; //22.5sec
    private final int roundThreeTimeLimit = 25500 / tickInterval; //25.5sec
    private final int roundFourTimeLimit = 28000 / tickInterval; //28sec

    /**
     * Milliseconds the memorize layout stays up before nextRound's posted task switches to the
     * grid.
     */
    private long roundDelay;

    private Timer roundTimer;

    /**
     * Set only once the wrong-answer bounce has finished, so a tap after a wrong pick opens the
     * failed screen only after that animation.
     */
    private boolean failedScreenReady;

    /**
     * Chooses which failure texts showFailedScreen uses: time ran out versus a wrong cell was
     * tapped.
     */
    private boolean timedOut;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        String string = getString(R.string.failed_level_cannot_be_paused);
        callback.showFailed(getString(R.string.you_failed_upper), string, "", getRoundText());
    }

    /**
     * Both bounds are inclusive: randomInt(0, 21) calls nextInt(22) and returns 0 to 21.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void calculateStars() {
        int maxScore = roundOneTimeLimit + roundTwoTimeLimit + roundThreeTimeLimit + roundFourTimeLimit + roundFourTimeLimit;
        int currentScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        if (currentScore < maxScore * 0.35) starCount = 5;
        else if (currentScore < maxScore * 0.45) starCount = 4;
        else if (currentScore < maxScore * 0.75) starCount = 3;
        else if (currentScore < maxScore * 0.92) starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        if(starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared so the grid switch and timer checks in the new round are not skipped as if
            // the round had already ended.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();
            shuffleGrid();
            showMemorizeLayout();

            // The posted switch checks again that the fragment is attached, not stopped and the
            // round still open, because a tap, a stop or a release may have happened during the
            // delay.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                        switchToGridLayout();
                        startTimer(0);
                    }
                }
            }, roundDelay);
        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level91Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTimeLimit * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTimeLimit * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTimeLimit * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourTimeLimit * 0.35));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (roundFourTimeLimit * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Restarts counting from elapsedTime; any earlier Timer is cancelled first, so only one tick
     * task runs at a time.
     */
    private void startTimer(final int elapsedTime) {
        elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // The TimerTask runs on the Timer's own thread. It adds one tick every tickInterval ms and
        // moves to the UI thread only when the limit is reached.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Ending the round or stopping the level cancels this task on its next tick,
                    // so onClick and onRelease do not need to wait for it.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if(activity == null) {
                                this.cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // roundEnded is checked again on the UI thread because a
                                        // tap may have ended the round after the tick posted this
                                        // runnable.
                                        if (!roundEnded) {
                                            // If the memorize view is still up at the limit, the
                                            // grid is shown instead of failing; otherwise the
                                            // round fails as a timeout.
                                            if(isFirstLayoutVisible()) {
                                                switchToGridLayout();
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
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level91Fragment");
                }

            }
        }, 0, tickInterval);
    }

    private void showFailedScreen() {
        // Does nothing when the fragment is detached, because getString and the callback need a
        // live activity.
        try {
            if(getActivity() == null || !isAdded()) {
                return;
            }

            if(timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.you_failed_upper);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            // A null tap-to-continue text is passed with the failed screen, in place of the text
            // set in setupNextRules.
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level91Fragment setFailedScreen");
        }
    }

    private void setupNextRules() {
        // Called once per round through startRound. It advances currentRound, sets the texts and
        // limits for that round, refills the picture pool and picks the target.
        try {
            currentRound++;
            timedOut = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            pictureResIds.clear();
            // Round 1 uses the level title as its header; later rounds use the congratulation
            // text, since reaching them means the previous round was passed.
            if (currentRound == 1) {
                rowCount = 6;
                columnCount = 3;
                headerText = getLevelTitle();
                roundDelay = 4000L;
                maxTime = roundOneTimeLimit;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoTimeLimit;
                rowCount = 6;
                columnCount = 3;
                roundDelay = 4000L;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundThreeTimeLimit;
                rowCount = 6;
                columnCount = 3;
                roundDelay = 4000L;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundFourTimeLimit;
                rowCount = 6;
                columnCount = 3;
                roundDelay = 4000L;
            }

            // The pool is rebuilt from scratch each round (cleared above), so removing the target
            // below never shrinks it across rounds.
            pictureResIds.add(R.drawable.ic_level364_r1_i1_1);
            pictureResIds.add(R.drawable.ic_level364_r1_i1_2);
            pictureResIds.add(R.drawable.ic_level364_r1_i2_1);
            pictureResIds.add(R.drawable.ic_level364_r1_i2_2);
            pictureResIds.add(R.drawable.ic_level364_r1_i3_1);
            pictureResIds.add(R.drawable.ic_level364_r1_i3_2);

            pictureResIds.add(R.drawable.ic_level364_r2_i1_1);
            pictureResIds.add(R.drawable.ic_level364_r2_i1_2);
            pictureResIds.add(R.drawable.ic_level364_r2_i2_1);
            pictureResIds.add(R.drawable.ic_level364_r2_i2_2);
            pictureResIds.add(R.drawable.ic_level364_r2_i3_1);
            pictureResIds.add(R.drawable.ic_level364_r2_i3_2);

            pictureResIds.add(R.drawable.ic_level364_r3_i1_1);
            pictureResIds.add(R.drawable.ic_level364_r3_i1_2);
            pictureResIds.add(R.drawable.ic_level364_r3_i2_1);
            pictureResIds.add(R.drawable.ic_level364_r3_i2_2);
            pictureResIds.add(R.drawable.ic_level364_r3_i3_1);
            pictureResIds.add(R.drawable.ic_level364_r3_i3_2);

            pictureResIds.add(R.drawable.ic_level333_r1_i1_1);
            pictureResIds.add(R.drawable.ic_level333_r1_i1_2);
            pictureResIds.add(R.drawable.ic_level333_r1_i2_1);
            pictureResIds.add(R.drawable.ic_level333_r1_i2_2);

            // Any of the 22 pool entries can become the target. Removing it leaves 21 distractors,
            // so the grid can never show the target twice.
            int correctImageIndex = randomInt(0, pictureResIds.size() - 1);
            correctImageRes = pictureResIds.get(correctImageIndex);
            pictureResIds.remove(correctImageIndex);

            roundText = getRoundText();

            failedScreenReady = false;
            // Hides the wrong-answer marker left over from a failed attempt before the round is
            // shown again.
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }

    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        pictureView = (RImageView) rootView.findViewById(R.id.imageView);
        // Holds one score per round, keyed by round number 1 to 5.
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed to callback.showMessage in startRound with the rule screen.
        delay = 10000;
        random = new Random();
        // Taps on the background also reach onClick, which is how a tap skips the memorize delay
        // or opens the failed screen after a wrong pick.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        memorizeLayout= (LinearLayout) rootView.findViewById(R.id.first_layout);
        gridLayout = (LinearLayout) rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);
        instructionText = (TextView) rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(instructionText);
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        if(gridImageViews != null) {
            gridImageViews.clear();
            gridImageViews = null;
        }

        if(roundTimer != null) {
            roundTimer.cancel();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        if (roundTimer != null) {
            roundTimer.cancel();
        }

        // This also drops the delayed memorize-to-grid switch posted by nextRound.
        UiHandler.cancelAll();
    }

    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if(failedScreenReady)
                    showFailedScreen();
                return;
            }

            if (isFirstLayoutVisible()) {
                // Drops the pending timed switch from nextRound so the grid is not switched to a
                // second time when the delay ends.
                UiHandler.cancelAll();
                if(!isAdded() || isStopped || getActivity() == null || roundEnded) {
                    return;
                }
                switchToGridLayout();
                startTimer(0);
            } else {
                if(v instanceof SquareImageView) {
                    // The timer is stopped before scoring so elapsedTicks cannot advance between
                    // the tap and the save.
                    if (roundTimer != null) {
                        roundTimer.cancel();
                    }

                    SquareImageView imageView = (SquareImageView) v;
                    imageView.setBackgroundColor(AppUtils.ColorUtils.redBg);
                    // The round's score is the number of ticks taken to tap, even when the wrong
                    // cell is tapped.
                    roundScores.put(currentRound, elapsedTicks);
                    elapsedTicks = 0;

                    // Compares the tapped cell's getBackgroundImageRes() with correctImageRes; a
                    // match ends the round, and after the last round stars are counted and the
                    // success screen is shown.
                    if(imageView.getBackgroundImageRes() == correctImageRes) {
                        roundEnded = true;
                        if(currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            // startRound advances currentRound through setupNextRules and shows
                            // the next rule message.
                            startRound();
                        }
                    } else {
                        showWrongAnimation();
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level91Fragment");
        }

    }

    private boolean isFirstLayoutVisible() {
        // The memorize layout is visible exactly while the grid is not: showMemorizeLayout and the
        // end of the slide-out animation always change both together.
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    private void showMemorizeLayout() {
        memorizeLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);
        pictureView.setImageResource(correctImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    private void switchToGridLayout() {
        // The layouts only trade visibility when the slide-out ends, so isFirstLayoutVisible stays
        // true during the 200 ms slide and taps in that time still take the memorize branch.
        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                memorizeLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());

                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {}
                });

                gridLayout.startAnimation(slideInAnimation);
            }
        });
        memorizeLayout.startAnimation(slideOutAnimation);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    private Animation createSlideOutAnimation() {
        // Moves the view left by one parent width over 200 ms; fillAfter keeps it off screen until
        // the view's visibility is changed.
        Animation slideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slideAnimation.setRepeatCount(0);
        slideAnimation.setDuration(200);
        slideAnimation.setFillAfter(true);
        slideAnimation.setInterpolator(new AccelerateInterpolator());
        return slideAnimation;
    }

    private Animation createEnterAnimation() {
        // Starts one parent width to the right and slides into place over 250 ms, easing out.
        Animation slideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slideAnimation.setDuration(250);
        slideAnimation.setInterpolator(new DecelerateInterpolator());
        slideAnimation.setFillAfter(true);
        return slideAnimation;
    }

    private void showWrongAnimation() {
        try {
            if(!isAdded()) {
                return;
            }
            // Ending the round here stops the timer task and routes later taps to the
            // failed-screen branch of onClick.
            roundEnded = true;
            wrongView.bringToFront();

            // The correct cell is painted green next to the tapped cell's red so the player sees
            // what they should have picked.
            for(SquareImageView imageView : gridImageViews) {
                if(imageView.getBackgroundImageRes() == correctImageRes) {
                    imageView.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) {
                            return;
                        }

                        // failedScreenReady is set only when the activity still exists, so a tap
                        // after detaching does not try to show the failed screen.
                        postTapToContinue(0L);

                        if(getActivity() == null) {
                            failedScreenReady = false;
                        } else {
                            failedScreenReady = true;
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

    private void buildGrid() {
        // The grid is rebuilt every round; the old rows are removed and the lists cleared before
        // new cells are made.
        gridLayout.removeAllViews();
        if(gridCardViews != null) {
            gridCardViews.clear();
            gridImageViews.clear();
        }
        gridImageViews = new ArrayList<>(rowCount * columnCount);
        gridCardViews = new ArrayList<>(rowCount * columnCount);
        LinearLayout.LayoutParams layoutParams;
        Activity activity = getActivity();
        // Each cell gets three times the card-margin dimension on every side.
        int margin = 3 * getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Weight 1 on both rows and cells splits the grid layout evenly: rowCount equal rows,
            // each with columnCount equal cells.
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            rowLayout.setLayoutParams(layoutParams);

            for (int j = 0; j < columnCount; j++) {
                SquareImageView imageView = new SquareImageView(activity);
                // Each cell sends its clicks to this fragment's onClick, which recognises cells by
                // their SquareImageView type.
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layoutParams);

                gridImageViews.add(imageView);

                rowLayout.addView(imageView);
            }

            gridLayout.addView(rowLayout);
        }
    }

    private void shuffleGrid() {
        // Shuffling the view list, not the pool, puts the target in a random spot on screen. The
        // distractors keep their pool order, so with 18 cells the first 17 of the 21 remaining ids
        // are shown. The pool must hold at least rowCount * columnCount - 1 ids, or get(i-1)
        // fails.
        Collections.shuffle(gridImageViews);

        // after shuffling, the first cell gets the memorized picture, the rest get distractors
        gridImageViews.get(0).setImageResource(correctImageRes);
        for(int i=1; i<gridImageViews.size(); i++) {
            gridImageViews.get(i).setImageResource(pictureResIds.get(i-1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so scores, level number, round count and views
        // are set up only on the first call.
        if (rootView == null) {
            initScores();
            levelNumber = 383;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level91, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
