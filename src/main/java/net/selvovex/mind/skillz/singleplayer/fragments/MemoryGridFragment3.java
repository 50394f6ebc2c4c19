/*
 * Runs a four-round picture-memory level: each round shows one picture, then a grid of tiles, and
 * the player must tap the tile with that picture before a tick counter reaches the round's limit.
 * A round starts with startRound, where nextRules picks the image pool, grid size, display time
 * and limit and the callback shows the round message. nextRound then builds and fills the grid,
 * shows the picture and posts the switch to the answer phase and the timer. A tile tap records the
 * elapsed ticks as the round score and then starts the next round, shows the success screen after
 * round four, or fails the round. The timer thread, the posted runnables and click handling all
 * check the shared roundEnded flag before acting.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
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

/**
 * Memory grid game.
 * First the image is displayed, and then after a certain amount of time, you must
 * find the picture from a given set of different pictures.
 */
public class MemoryGridFragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, not milliseconds: each is a duration divided by
     * tickInterval, so with a 100 ms tick round one allows 12000 / 100 = 120 ticks. The same
     * values are the progress bar maximum, the timeout point and the basis of the star bands.
     */
    private final int timeLimitRound1 = 12000 / tickInterval;
    private final int timeLimitRound2 = 22500 / tickInterval;
    private final int timeLimitRound3 = 25500 / tickInterval;
    private final int timeLimitRound4 = 28000 / tickInterval;

    /**
     * nextRules draws this id from the pool and removes it there, so it lands on exactly one tile.
     */
    private int correctImageRes;
    /**
     * Milliseconds the picture stays up before nextRound switches to the answer phase by itself.
     */
    private long displayDuration;
    /**
     * buildGrid creates rowCount rows of columnCount tiles each.
     */
    private int columnCount, rowCount;

    /**
     * Distractors for the current round. Once nextRules has removed the correct image, it must
     * still hold at least one entry fewer than there are tiles, because assignImages reads it by
     * tile index.
     */
    private final List<Integer> imageResIds = new ArrayList<>();

    /**
     * Which of the two layouts is visible tells the rest of the class which phase is on; see
     * isMemorizeVisible.
     */
    private LinearLayout memorizeLayout, answerLayout;
    private RImageView pictureView;
    private TextView instructionText;
    /**
     * Holds every tile of the current grid, but in shuffled order after assignImages, not in row
     * order.
     */
    private ArrayList<SquareImageView> tileViews;
    private ArrayList<CardView> cardViews;
    /**
     * Set once the wrong-answer animation has finished, so only the next tap opens the failed
     * screen. nextRules resets it.
     */
    private boolean failedScreenReady;
    /**
     * Chooses the time-is-up wording in showFailedScreen; nextRules clears it each round.
     */
    private boolean timedOut;

    /**
     * At most one timer runs at a time: startTimer cancels the old one before it schedules a new
     * one.
     */
    private Timer timer;

    /**
     * Fades between 85% and 5% opacity and back, forever, at a steady rate. The caller supplies
     * the period so that tiles can blink out of step.
     */
    private AlphaAnimation createBlinkAnimation(long duration) {
        AlphaAnimation animation = new AlphaAnimation(0.85f, 0.05f);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /**
     * Rebuilds the answer grid from scratch for the current rowCount and columnCount. Every tile
     * gets this fragment as its click listener, so a tap reaches onClick.
     */
    private void buildGrid() {
        answerLayout.removeAllViews();
        // The lists are null on the first call only; later calls empty the old ones before
        // replacing them.
        if (cardViews != null) {
            cardViews.clear();
            tileViews.clear();
        }
        tileViews = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int row = 0; row < rowCount; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row has weight 1 in the vertical answerLayout, so the rows share its height
            // equally; the tiles below share each row's width the same way.
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            for (int col = 0; col < columnCount; col++) {
                SquareImageView imageView = new SquareImageView(activity);
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                params.setMargins(margin, margin, margin, margin);
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);

                tileViews.add(imageView);
                rowLayout.addView(imageView);
            }

            answerLayout.addView(rowLayout);
        }
    }

    /**
     * Fills the tiles after buildGrid. For round one there are 12 tiles and 11 distractors, so
     * tile i takes entry i - 1 and every distractor is used. Later rounds have bigger pools than
     * grids, so the last pool entries are left out.
     */
    private void assignImages() {
        // After shuffling, the first tile shows the memorized image and the rest get the distractors
        Collections.shuffle(tileViews);
        tileViews.get(0).setImageResource(correctImageRes);
        for (int i = 1; i < tileViews.size(); i++) {
            tileViews.get(i).setImageResource(imageResIds.get(i - 1));
        }
    }

    /**
     * Slides a view in from one own-width to the right over 250 ms, decelerating. fillAfter keeps
     * it at its final position.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.00f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.00f
        );
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(250);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Looks up the views and sets the base-class game values. It must run before nextRules or
     * nextRound, which both use these fields.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        this.pictureView = rootView.findViewById(R.id.imageView);
        roundScores = new SparseArray<>(5);
        super.progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        // Ten seconds, passed to callback.showMessage in startRound.
        delay = 10 * 1000;
        random = new Random();
        // The whole screen is clickable, so a tap anywhere reaches onClick. onClick uses that to
        // skip the memorize wait or to open the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        memorizeLayout = (LinearLayout) rootView.findViewById(R.id.first_layout);
        answerLayout = (LinearLayout) rootView.findViewById(R.id.second_layout);
        answerLayout.setOrientation(LinearLayout.VERTICAL);
        answerLayout.setClickable(false);
        instructionText = (TextView) rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(instructionText);
    }

    private boolean isMemorizeVisible() {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Sets up the next round. Because it increments currentRound first, restartRound steps the
     * counter back to replay a round. Rounds two to four add earlier rounds' images as extra
     * distractors. Failures are logged, not thrown.
     */
    private void nextRules() {
        try {
            currentRound++;
            timedOut = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            imageResIds.clear();
            if (currentRound == 1) {
                imageResIds.add(R.drawable.ic_level155_r1_i1);
                imageResIds.add(R.drawable.ic_level155_r1_i2);
                imageResIds.add(R.drawable.ic_level155_r1_i3);
                imageResIds.add(R.drawable.ic_level155_r1_i4);
                imageResIds.add(R.drawable.ic_level155_r1_i5);
                imageResIds.add(R.drawable.ic_level155_r1_i6);
                imageResIds.add(R.drawable.ic_level155_r1_i7);
                imageResIds.add(R.drawable.ic_level155_r1_i8);
                imageResIds.add(R.drawable.ic_level155_r1_i9);
                imageResIds.add(R.drawable.ic_level155_r1_i10);
                imageResIds.add(R.drawable.ic_level155_r1_i11);
                imageResIds.add(R.drawable.ic_level155_r1_i12);

                // A 4 × 3 grid is 12 tiles, matching the 12-image pool: 1 correct plus 11
                // distractors.
                rowCount = 4;
                columnCount = 3;
                headerText = getLevelTitle();
                displayDuration = 5 * 1000;
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
                imageResIds.add(R.drawable.ic_level155_r2_i1);
                imageResIds.add(R.drawable.ic_level155_r2_i2);
                imageResIds.add(R.drawable.ic_level155_r2_i3);
                imageResIds.add(R.drawable.ic_level155_r2_i4);
                imageResIds.add(R.drawable.ic_level155_r2_i5);
                imageResIds.add(R.drawable.ic_level155_r2_i6);
                imageResIds.add(R.drawable.ic_level155_r2_i7);
                imageResIds.add(R.drawable.ic_level155_r2_i8);
                imageResIds.add(R.drawable.ic_level155_r2_i9);
                imageResIds.add(R.drawable.ic_level155_r2_i10);
                imageResIds.add(R.drawable.ic_level155_r2_i11);
                imageResIds.add(R.drawable.ic_level155_r2_i12);

                // Round two's pool is 17 images; after the draw, 16 remain for 14 distractor tiles
                // in a 5 × 3 grid.
                imageResIds.add(R.drawable.ic_level155_r1_i1);
                imageResIds.add(R.drawable.ic_level155_r1_i2);
                imageResIds.add(R.drawable.ic_level155_r1_i3);
                imageResIds.add(R.drawable.ic_level155_r1_i4);
                imageResIds.add(R.drawable.ic_level155_r1_i5);

                rowCount = 5;
                columnCount = 3;
                displayDuration = 5 * 1000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
                imageResIds.add(R.drawable.ic_level155_r3_i1);
                imageResIds.add(R.drawable.ic_level155_r3_i2);
                imageResIds.add(R.drawable.ic_level155_r3_i3);
                imageResIds.add(R.drawable.ic_level155_r3_i4);
                imageResIds.add(R.drawable.ic_level155_r3_i5);
                imageResIds.add(R.drawable.ic_level155_r3_i6);
                imageResIds.add(R.drawable.ic_level155_r3_i7);
                imageResIds.add(R.drawable.ic_level155_r3_i8);
                imageResIds.add(R.drawable.ic_level155_r3_i9);
                imageResIds.add(R.drawable.ic_level155_r3_i10);
                imageResIds.add(R.drawable.ic_level155_r3_i11);
                imageResIds.add(R.drawable.ic_level155_r3_i12);

                imageResIds.add(R.drawable.ic_level155_r2_i1);
                imageResIds.add(R.drawable.ic_level155_r2_i2);
                imageResIds.add(R.drawable.ic_level155_r2_i3);
                imageResIds.add(R.drawable.ic_level155_r2_i4);
                imageResIds.add(R.drawable.ic_level155_r2_i5);
                imageResIds.add(R.drawable.ic_level155_r2_i6);
                imageResIds.add(R.drawable.ic_level155_r2_i7);
                imageResIds.add(R.drawable.ic_level155_r2_i8);
                imageResIds.add(R.drawable.ic_level155_r2_i9);
                imageResIds.add(R.drawable.ic_level155_r2_i10);
                imageResIds.add(R.drawable.ic_level155_r2_i11);
                imageResIds.add(R.drawable.ic_level155_r2_i12);

                rowCount = 5;
                columnCount = 3;
                // (5 + 1.5) × 1000 gives 6500 ms of display time.
                displayDuration = (long) ((5 + 1.5) * 1000);
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound4;
                imageResIds.add(R.drawable.ic_level155_r3_i1);
                imageResIds.add(R.drawable.ic_level155_r3_i2);
                imageResIds.add(R.drawable.ic_level155_r3_i3);
                imageResIds.add(R.drawable.ic_level155_r3_i4);
                imageResIds.add(R.drawable.ic_level155_r3_i5);
                imageResIds.add(R.drawable.ic_level155_r3_i6);
                imageResIds.add(R.drawable.ic_level155_r3_i7);
                imageResIds.add(R.drawable.ic_level155_r3_i8);
                imageResIds.add(R.drawable.ic_level155_r3_i9);
                imageResIds.add(R.drawable.ic_level155_r3_i10);
                imageResIds.add(R.drawable.ic_level155_r3_i11);
                imageResIds.add(R.drawable.ic_level155_r3_i12);

                imageResIds.add(R.drawable.ic_level155_r2_i1);
                imageResIds.add(R.drawable.ic_level155_r2_i2);
                imageResIds.add(R.drawable.ic_level155_r2_i3);
                imageResIds.add(R.drawable.ic_level155_r2_i4);
                imageResIds.add(R.drawable.ic_level155_r2_i5);
                imageResIds.add(R.drawable.ic_level155_r2_i6);
                imageResIds.add(R.drawable.ic_level155_r2_i7);
                imageResIds.add(R.drawable.ic_level155_r2_i8);
                imageResIds.add(R.drawable.ic_level155_r2_i9);
                imageResIds.add(R.drawable.ic_level155_r2_i10);
                imageResIds.add(R.drawable.ic_level155_r2_i11);
                imageResIds.add(R.drawable.ic_level155_r2_i12);

                imageResIds.add(R.drawable.ic_level155_r1_i1);
                imageResIds.add(R.drawable.ic_level155_r1_i2);
                imageResIds.add(R.drawable.ic_level155_r1_i3);
                imageResIds.add(R.drawable.ic_level155_r1_i4);
                imageResIds.add(R.drawable.ic_level155_r1_i5);
                imageResIds.add(R.drawable.ic_level155_r1_i6);
                imageResIds.add(R.drawable.ic_level155_r1_i7);
                imageResIds.add(R.drawable.ic_level155_r1_i8);
                imageResIds.add(R.drawable.ic_level155_r1_i9);

                // A 6 × 4 grid is 24 tiles, drawn from a 33-image pool.
                rowCount = 6;
                columnCount = 4;
                displayDuration = (long) ((5 + 1.5) * 1000);
            }

            // randomInt includes both ends, so for round one this picks an index from 0 to 11.
            // Removing it keeps the correct image out of the distractors.
            int index = randomInt(0, imageResIds.size() - 1);
            correctImageRes = imageResIds.get(index);
            imageResIds.remove(index);
            roundText = getRoundText();
            failedScreenReady = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable ex) {
            Logger.logException(ex, "Level91 nextRules()");
        }
    }

    /**
     * Slides a view one own-width to the left over 200 ms, accelerating. fillAfter keeps it off
     * screen until the listener hides it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, -1.00f,
                Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.00f
        );
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }


    /**
     * Reports the failure to the callback. A timeout gives "time is up" / "you failed"; a wrong
     * tap gives "you failed" / "tapped wrong image". It is skipped when the fragment has no
     * activity, since a timer or a late tap can reach here after detach.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() != null && isAdded()) {
                headerText = timedOut ? getString(R.string.time_is_up) : getString(R.string.you_failed_upper);
                ruleText = timedOut ? getString(R.string.you_failed_upper) : getString(R.string.you_tapped_wrong_image);
                tapToContinueText = null;
                roundText = getRoundText();

                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Level91Fragment setFailedScreen");
        }

    }

    /**
     * Shows the picture to memorize and hides the grid. The grid is already built and filled by
     * then.
     */
    private void showMemorizePhase() {
        memorizeLayout.setVisibility(View.VISIBLE);
        answerLayout.setVisibility(View.GONE);
        pictureView.setImageResource(correctImageRes);

        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Slides the picture and the instruction out together. When the picture has left, the layouts
     * swap, the new instruction and the grid slide in, and only once the grid is in place do the
     * tiles start blinking.
     */
    private void showAnswerPhase() {
        Animation answerSlideOut = createSlideOutAnimation();
        answerSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap happens here, not at once, so the picture stays on screen for its
                // slide-out.
                memorizeLayout.setVisibility(View.GONE);
                answerLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createSlideInAnimation());

                Animation answerSlideIn = createSlideInAnimation();
                answerSlideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        for (SquareImageView tileView : tileViews) {
                            // randomInt(3, 15) × 200 gives periods from 600 to 3000 ms, in 200 ms
                            // steps.
                            int duration = randomInt(3, 15) * 200;
                            tileView.startAnimation(createBlinkAnimation(duration));
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                answerLayout.startAnimation(answerSlideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        memorizeLayout.startAnimation(answerSlideOut);

        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Counts ticks from elapsedTime on a background Timer and moves the progress bar with them.
     * Once the count reaches maxTime, it either leaves the memorize phase or, in the answer phase,
     * fails the round as timed out.
     */
    private void startTimer(final int elapsedTime) {
        super.elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Initial delay 0 means the first tick runs at once, so elapsedTicks becomes 1 right away.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A finished round or a stopped level ends the task at its next tick, with no
                    // other call needed.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (roundEnded) return;
                        Activity activity = getActivity();
                        // Without an activity there is no UI thread to post to, so the task just
                        // stops.
                        if (activity == null) {
                            this.cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Checked again on the UI thread, because the player may have
                                // tapped between the tick and this runnable.
                                if (roundEnded) return;

                                // If the picture is still up, time running out only moves on to
                                // the grid. Otherwise the round is failed.
                                if (isMemorizeVisible()) {
                                    showAnswerPhase();
                                } else {
                                    timedOut = true;
                                    showFailedScreen();
                                }

                            }
                        });
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level91Fragment");
                }

            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round after a wrong tap and marks the tile with the correct image in green. After
     * the base-class bounce of the wrong view, a tap can open the failed screen.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            // Set first, so any further tap goes to onClick's roundEnded branch instead of
            // counting as an answer.
            roundEnded = true;

            wrongView.bringToFront();

            for (SquareImageView tileView : tileViews) {
                if (tileView.getBackgroundImageRes() == correctImageRes) {
                    tileView.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        if (getActivity() != null) {
                            // failedScreenReady is set only while an activity is present; onClick
                            // reads it before calling showFailedScreen.
                            failedScreenReady = true;
                        } else {
                            failedScreenReady = false;
                        }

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
     * Pausing is not allowed in this level, so a blocked pause is reported as a failure of the
     * current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value from min to max, both included; for (3, 15) the range is 13, giving 3 to 15.
     * max must not be below min.
     */
    public int randomInt(int min, int max) {
        int range = (max - min) + 1;
        return random.nextInt(range) + min;
    }


    /**
     * Lower scores are better, because a score is the ticks taken to answer. The sum of all four
     * round scores is compared with fractions of the summed limits: under 35% gives 5 stars, under
     * 45% gives 4, under 75% gives 3, under 92% gives 2, else 1. All four rounds need an entry,
     * because get returns null for a missing key.
     */
    @Override
    public void calculateStars() {
        int totalMaxScore = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4;

        int calculatedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (calculatedScore < totalMaxScore * 0.35) {
            starCount = 5;
        } else if (calculatedScore < totalMaxScore * 0.45) {
            starCount = 4;
        } else if (calculatedScore < totalMaxScore * 0.75) {
            starCount = 3;
        } else if (calculatedScore < totalMaxScore * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        return (starCount == 5) ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    /**
     * tryAgain steps currentRound back one, so nextRules's increment replays the same round: a
     * failure in round 3 sets it to 2, and startRound makes it 3 again. Otherwise the level starts
     * from round one.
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
     * Prepares the next round's rules and shows its message, using the ten-second delay from
     * initViews.
     */
    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the round nextRules prepared: build and fill the grid, show the picture,
     * then after displayDuration switch to the grid and start the timer from zero.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();
            assignImages();

            showMemorizePhase();

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed switch can fire after the level stopped, the fragment detached
                    // or the round ended; each case drops it.
                    if (isAdded() && !isStopped && getActivity() != null) {
                        if (roundEnded) return;
                        showAnswerPhase();
                        startTimer(0);
                    }
                }
            }, displayDuration);

        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Records 35% of the current round's limit as its score, the bottom of the 4-star band and the
     * line below which 5 stars are given.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;

            if (currentRound == 1) {
                roundScores.put(1, (int) (timeLimitRound1 * 0.35));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (timeLimitRound2 * 0.35));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (timeLimitRound3 * 0.35));
            } else if (currentRound == 4) {
                roundScores.put(4, (int) (timeLimitRound4 * 0.35));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    /**
     * Clears roundEnded's opposite state so a running timer task ends at its next tick, then
     * cancels the timer outright. The callback is dropped here, so later callback calls would
     * fail.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (tileViews != null) {
            tileViews.clear();
            tileViews = null;
        }
        if (this.timer != null) {
            timer.cancel();
        }
    }

    /**
     * Stops the tick timer and any pending UiHandler posts, including nextRound's delayed switch.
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
     * Handles every tap, on the screen and on the tiles. An ended round only opens the failed
     * screen, once it is ready. During the memorize phase any tap skips ahead to the grid. In the
     * answer phase a tile tap is scored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (failedScreenReady) {
                    showFailedScreen();
                }
                return;
            }

            if (memorizeLayout.getVisibility() == View.VISIBLE) {
                // nextRound queued the same switch on UiHandler, so it is cancelled before the
                // switch is done here by hand.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null) {
                    return;
                }
                if (roundEnded) return;
                showAnswerPhase();
                startTimer(0);
                return;
            }

            // Taps on the background during the answer phase are not tiles and are ignored.
            if (v instanceof SquareImageView) {
                if (timer != null) {
                    timer.cancel();
                }
                SquareImageView clickedTile = (SquareImageView) v;
                // Each tapped tile turns red first; for a correct tap the round moves on at once.
                clickedTile.setBackgroundColor(AppUtils.ColorUtils.redBg);

                // The score is the number of answer-phase ticks before the tap. It is stored for
                // wrong taps too, so a retried round overwrites it.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;
                if (clickedTile.getBackgroundImageRes() == correctImageRes) {
                    roundEnded = true;
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    showWrongAnswer();
                }
            }

        } catch (Throwable ex) {
            Logger.logException(ex, "onClick Level91Fragment");
        }

    }


    /**
     * The view is inflated and set up only once and then reused when the fragment's view is
     * recreated. The progress bar is reset and the arguments are read again on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 204;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level174, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

}
