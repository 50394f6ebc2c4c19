/*
 * A picture-memory level of five rounds. Each round shows one picture for a shrinking time (1500
 * down to 650 ms), then slides it away and reveals a 5 by 3 grid where the player must tap that
 * same picture before a tick timer runs out. startRound picks the target and the round settings
 * through prepareNextRules and shows the round message. nextRound builds and fills the grid, shows
 * the picture and schedules the reveal and the timer. A Timer thread counts ticks into the
 * progress bar and hands timeouts to the UI thread, while onClick ends the round on a card tap.
 * Each round's tick count is stored and summed into a star rating, where fewer ticks give more
 * stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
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
 * Round settings (rowCount, columnCount, targetImageRes, cardResources, displayDuration) are
 * written by prepareNextRules and read by buildGrid, placeCards and nextRound, so prepareNextRules
 * must run before a round's grid is built.
 */
public class PictureFindFragment extends BaseLevelFragment implements View.OnClickListener {

    private RImageView pictureView;
    private LinearLayout picturePanel;
    private LinearLayout gridPanel;
    private TextView hintText;

    private int rowCount;
    private int columnCount;
    private int targetImageRes;
    /**
     * Candidate cards for the current round with the target already removed, so every entry is a
     * distractor; it is cleared and refilled on each prepareNextRules.
     */
    private final List<Integer> cardResources = new ArrayList<>();

    /**
     * Milliseconds the picture stays up before nextRound reveals the grid on its own; it drops
     * from 1500 in round 1 to 650 in round 5.
     */
    private long displayDuration;
    private Timer timer;
    /**
     * Grid cells in shuffled order after placeCards, not layout order; showWrongAnimation scans it
     * to find the target card.
     */
    private ArrayList<SquareImageView> imageViews;
    private ArrayList<CardView> cardViews;

    /**
     * Set only on the timer's timeout path and cleared in prepareNextRules; it makes
     * showFailedScreen choose the time-is-up texts.
     */
    private boolean timeExpired;
    /**
     * Holds back the failed screen after a wrong tap until the bounce animation has finished;
     * onClick reads it once roundEnded is true.
     */
    private boolean wrongAnimationDone;

    /**
     * Each limit is a duration in milliseconds divided by the tick interval, which gives the
     * number of ticks the round allows; integer division drops any remainder. Round 5 reuses
     * fourthRoundTime.
     */
    private final int firstRoundTime = 12000 / tickInterval;
    private final int secondRoundTime = 22500 / tickInterval;
    private final int thirdRoundTime = 25500 / tickInterval;
    private final int fourthRoundTime = 28000 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and bound only on the first call. A later call reuses rootView and
        // the round state, while the progress bar reset and handleExtra run every time.
        if (rootView == null) {
            initScores();
            levelNumber = 274;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level91, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private boolean isPictureVisible() {
        return picturePanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Advances currentRound before anything else, and restartRound relies on this by stepping back
     * first. Any exception is logged and swallowed, which can leave the round only partly set up.
     */
    private void prepareNextRules() {
        try {
            currentRound++;
            timeExpired = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            cardResources.clear();
            // All five rounds offer the same 20 cards on a 5 by 3 grid and differ only in header,
            // time limit and display time. A round number outside 1 to 5 leaves the list empty,
            // and randomBetween(0, -1) then throws inside the try, so the catch logs it.
            switch (currentRound) {
                case 1:
                    cardResources.add(R.drawable.ic_level262_card_01);
                    cardResources.add(R.drawable.ic_level262_card_02);
                    cardResources.add(R.drawable.ic_level262_card_03);
                    cardResources.add(R.drawable.ic_level262_card_04);
                    cardResources.add(R.drawable.ic_level262_card_05);
                    cardResources.add(R.drawable.ic_level262_card_06);
                    cardResources.add(R.drawable.ic_level262_card_07);
                    cardResources.add(R.drawable.ic_level262_card_08);
                    cardResources.add(R.drawable.ic_level262_card_09);
                    cardResources.add(R.drawable.ic_level262_card_10);
                    cardResources.add(R.drawable.ic_level262_card_11);
                    cardResources.add(R.drawable.ic_level262_card_12);
                    cardResources.add(R.drawable.ic_level262_card_13);
                    cardResources.add(R.drawable.ic_level262_card_14);
                    cardResources.add(R.drawable.ic_level262_card_15);
                    cardResources.add(R.drawable.ic_level262_card_16);
                    cardResources.add(R.drawable.ic_level262_card_17);
                    cardResources.add(R.drawable.ic_level262_card_18);
                    cardResources.add(R.drawable.ic_level262_card_19);
                    cardResources.add(R.drawable.ic_level262_card_20);
                    rowCount = 5;
                    columnCount = 3;
                    // Only round 1 uses the level title as its header; the later rounds use the
                    // congratulation text.
                    headerText = getLevelTitle();
                    displayDuration = 1500;
                    maxTime = firstRoundTime;
                    break;
                case 2:
                    headerText = getString(R.string.success_congrats);
                    maxTime = secondRoundTime;
                    cardResources.add(R.drawable.ic_level262_card_01);
                    cardResources.add(R.drawable.ic_level262_card_02);
                    cardResources.add(R.drawable.ic_level262_card_03);
                    cardResources.add(R.drawable.ic_level262_card_04);
                    cardResources.add(R.drawable.ic_level262_card_05);
                    cardResources.add(R.drawable.ic_level262_card_06);
                    cardResources.add(R.drawable.ic_level262_card_07);
                    cardResources.add(R.drawable.ic_level262_card_08);
                    cardResources.add(R.drawable.ic_level262_card_09);
                    cardResources.add(R.drawable.ic_level262_card_10);
                    cardResources.add(R.drawable.ic_level262_card_11);
                    cardResources.add(R.drawable.ic_level262_card_12);
                    cardResources.add(R.drawable.ic_level262_card_13);
                    cardResources.add(R.drawable.ic_level262_card_14);
                    cardResources.add(R.drawable.ic_level262_card_15);
                    cardResources.add(R.drawable.ic_level262_card_16);
                    cardResources.add(R.drawable.ic_level262_card_17);
                    cardResources.add(R.drawable.ic_level262_card_18);
                    cardResources.add(R.drawable.ic_level262_card_19);
                    cardResources.add(R.drawable.ic_level262_card_20);
                    rowCount = 5;
                    columnCount = 3;
                    displayDuration = 1000;
                    break;
                case 3:
                    headerText = getString(R.string.success_congrats);
                    maxTime = thirdRoundTime;
                    cardResources.add(R.drawable.ic_level262_card_01);
                    cardResources.add(R.drawable.ic_level262_card_02);
                    cardResources.add(R.drawable.ic_level262_card_03);
                    cardResources.add(R.drawable.ic_level262_card_04);
                    cardResources.add(R.drawable.ic_level262_card_05);
                    cardResources.add(R.drawable.ic_level262_card_06);
                    cardResources.add(R.drawable.ic_level262_card_07);
                    cardResources.add(R.drawable.ic_level262_card_08);
                    cardResources.add(R.drawable.ic_level262_card_09);
                    cardResources.add(R.drawable.ic_level262_card_10);
                    cardResources.add(R.drawable.ic_level262_card_11);
                    cardResources.add(R.drawable.ic_level262_card_12);
                    cardResources.add(R.drawable.ic_level262_card_13);
                    cardResources.add(R.drawable.ic_level262_card_14);
                    cardResources.add(R.drawable.ic_level262_card_15);
                    cardResources.add(R.drawable.ic_level262_card_16);
                    cardResources.add(R.drawable.ic_level262_card_17);
                    cardResources.add(R.drawable.ic_level262_card_18);
                    cardResources.add(R.drawable.ic_level262_card_19);
                    cardResources.add(R.drawable.ic_level262_card_20);
                    rowCount = 5;
                    columnCount = 3;
                    displayDuration = 800;
                    break;
                case 4:
                    headerText = getString(R.string.success_congrats);
                    maxTime = fourthRoundTime;
                    cardResources.add(R.drawable.ic_level262_card_01);
                    cardResources.add(R.drawable.ic_level262_card_02);
                    cardResources.add(R.drawable.ic_level262_card_03);
                    cardResources.add(R.drawable.ic_level262_card_04);
                    cardResources.add(R.drawable.ic_level262_card_05);
                    cardResources.add(R.drawable.ic_level262_card_06);
                    cardResources.add(R.drawable.ic_level262_card_07);
                    cardResources.add(R.drawable.ic_level262_card_08);
                    cardResources.add(R.drawable.ic_level262_card_09);
                    cardResources.add(R.drawable.ic_level262_card_10);
                    cardResources.add(R.drawable.ic_level262_card_11);
                    cardResources.add(R.drawable.ic_level262_card_12);
                    cardResources.add(R.drawable.ic_level262_card_13);
                    cardResources.add(R.drawable.ic_level262_card_14);
                    cardResources.add(R.drawable.ic_level262_card_15);
                    cardResources.add(R.drawable.ic_level262_card_16);
                    cardResources.add(R.drawable.ic_level262_card_17);
                    cardResources.add(R.drawable.ic_level262_card_18);
                    cardResources.add(R.drawable.ic_level262_card_19);
                    cardResources.add(R.drawable.ic_level262_card_20);
                    rowCount = 5;
                    columnCount = 3;
                    displayDuration = 700;
                    break;
                case 5:
                    headerText = getString(R.string.success_congrats);
                    // Round 5 takes the fourth round's limit again, which is why calculateStars
                    // counts fourthRoundTime twice.
                    maxTime = fourthRoundTime;
                    cardResources.add(R.drawable.ic_level262_card_01);
                    cardResources.add(R.drawable.ic_level262_card_02);
                    cardResources.add(R.drawable.ic_level262_card_03);
                    cardResources.add(R.drawable.ic_level262_card_04);
                    cardResources.add(R.drawable.ic_level262_card_05);
                    cardResources.add(R.drawable.ic_level262_card_06);
                    cardResources.add(R.drawable.ic_level262_card_07);
                    cardResources.add(R.drawable.ic_level262_card_08);
                    cardResources.add(R.drawable.ic_level262_card_09);
                    cardResources.add(R.drawable.ic_level262_card_10);
                    cardResources.add(R.drawable.ic_level262_card_11);
                    cardResources.add(R.drawable.ic_level262_card_12);
                    cardResources.add(R.drawable.ic_level262_card_13);
                    cardResources.add(R.drawable.ic_level262_card_14);
                    cardResources.add(R.drawable.ic_level262_card_15);
                    cardResources.add(R.drawable.ic_level262_card_16);
                    cardResources.add(R.drawable.ic_level262_card_17);
                    cardResources.add(R.drawable.ic_level262_card_18);
                    cardResources.add(R.drawable.ic_level262_card_19);
                    cardResources.add(R.drawable.ic_level262_card_20);
                    rowCount = 5;
                    columnCount = 3;
                    displayDuration = 650;
                    break;
            }
            // The range is inclusive, so with 20 cards any index from 0 to 19 can become the
            // target.
            int imagePosition = randomBetween(0, cardResources.size() - 1);
            targetImageRes = cardResources.get(imagePosition);
            // imagePosition is a primitive int, so this call resolves to List.remove(int index)
            // and drops the target by position, not by value. Nineteen distractors remain for
            // placeCards.
            cardResources.remove(imagePosition);
            roundText = getRoundText();
            // Clears the wrong-tap state of the previous round and hides its overlay, so a tap in
            // the new round is not handled as a continue tap.
            wrongAnimationDone = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    private void showFailedScreen() {
        try {
            // This is also reached from a runnable posted by the timer, which can arrive after the
            // fragment is detached, so getString would not be usable without this guard.
            if (getActivity() == null || !isAdded()) return;
            // timeExpired is true only on the timeout path; a tap after the wrong-card animation
            // leaves it false and gets the wrong-image texts.
            if (timeExpired) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.you_failed_upper);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level91Fragment setFailedScreen");
        }
    }

    private Animation createEnterAnimation() {
        // Starts one parent width to the right and ends in place over 250 ms while decelerating;
        // fillAfter keeps the end position. A new instance is created per call, so each view runs
        // its own animation.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setDuration(250);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }

    private Animation createSlideOutAnimation() {
        // Moves the view one parent width to the left over 200 ms while accelerating, and
        // fillAfter keeps it off screen until its visibility changes.
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }

    /**
     * Runs once per rootView. random is created here, so randomBetween and therefore
     * prepareNextRules depend on onCreateView having run first.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();
        // The root layout sends taps to onClick as well, so a tap anywhere can skip the picture or
        // continue after a wrong tap, not only a tap on a card.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        picturePanel = rootView.findViewById(R.id.first_layout);
        gridPanel = rootView.findViewById(R.id.second_layout);
        // Vertical, so the rows added by buildGrid stack from top to bottom.
        gridPanel.setOrientation(LinearLayout.VERTICAL);
        gridPanel.setClickable(false);
        hintText = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(hintText);
    }

    private void showPicture() {
        // onClick and isPictureVisible use picturePanel's visibility as the phase flag, so this
        // puts the round into the picture phase.
        picturePanel.setVisibility(View.VISIBLE);
        gridPanel.setVisibility(View.GONE);
        pictureView.setImageResource(targetImageRes);
        hintText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Counts ticks on a java.util.Timer background thread every tickInterval, starting from
     * initial. Any running timer is cancelled first so only one counts. With a delay of 0 the
     * first tick runs at once, so elapsedTicks reaches 1 right away. onClick stores the count at
     * the tap as the round's score.
     */
    private void startTimer(int initial) {
        elapsedTicks = initial;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // roundEnded or isStopped, set elsewhere, stop the count at the next tick.
                    // this.cancel ends only this TimerTask, not the Timer it runs on.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // For round 1, maxTime equals 12000 / tickInterval, so the limit is reached
                    // after 12 seconds of ticks. The task stops, and the outcome moves to the UI
                    // thread because views are changed there.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                this.cancel();
                            } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a card tap can end
                                    // the round between the last tick and this runnable. If the
                                    // picture is still showing, the timeout reveals the cards
                                    // instead of failing the round.
                                    if (!roundEnded) {
                                        if (isPictureVisible()) {
                                            revealCards();
                                        } else {
                                            timeExpired = true;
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
     * Works in two stages. The picture panel and the hint slide out to the left together, and when
     * the picture's slide ends the panels swap, the hint text changes and the hint and the grid
     * slide in from the right, for about 450 ms in all. Only the picture's animation has a
     * listener, so the swap follows its timing.
     */
    private void revealCards() {
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // isPictureVisible and onClick treat the round as in the picture phase until this
                // line runs, which is after the 200 ms slide-out.
                picturePanel.setVisibility(View.GONE);
                gridPanel.setVisibility(View.VISIBLE);
                hintText.setText(getString(R.string.level11_press_picture_memorized));
                hintText.startAnimation(createEnterAnimation());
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
                gridPanel.startAnimation(gridAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        picturePanel.startAnimation(slideOut);
        hintText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Ends the round and shows the right answer. Every cell whose getBackgroundImageRes equals
     * targetImageRes is tinted green, and wrongView is brought in front of the grid and shown by
     * showWithBounce. When the bounce ends, the tap-to-continue prompt is posted and
     * wrongAnimationDone is set, which lets the next onClick open the failed screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            for (SquareImageView imageView : imageViews) {
                if (imageView.getBackgroundImageRes() == targetImageRes) {
                    imageView.setColorFilter(ColorUtils.greenBg);
                }
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        // If the activity is gone the flag stays false, so a later tap does
                        // nothing instead of opening the failed screen.
                        if (getActivity() == null) {
                            wrongAnimationDone = false;
                        } else {
                            wrongAnimationDone = true;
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
     * Rebuilds rowCount rows of columnCount SquareImageViews each round, which is 15 cells for 5
     * by 3. Rows and cells each use MATCH_PARENT with weight 1, so the rows share the panel height
     * equally and the cells share a row's width equally. Cells go into imageViews in row-major
     * order, and each sends its clicks to onClick.
     */
    private void buildGrid() {
        // Removing the old rows first keeps repeated rounds from stacking grids.
        gridPanel.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            imageViews.clear();
        }
        imageViews = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        final Activity activity = getActivity();
        for (int r = 0; r < rowCount; r++) {
            LinearLayout row = new LinearLayout(activity);
            row.setClickable(false);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1f;
            row.setLayoutParams(rowParams);
            for (int c = 0; c < columnCount; c++) {
                SquareImageView imageView = new SquareImageView(activity);
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1f;
                params.setMargins(margin, margin, margin, margin);
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);
                imageViews.add(imageView);
                row.addView(imageView);
            }
            gridPanel.addView(row);
        }
    }

    /**
     * Needs rowCount * columnCount - 1 to be at most cardResources.size(), which is 14 against 19
     * here. The shuffle reorders only the list, not the layout, so index 0 is a random cell on
     * screen.
     */
    private void placeCards() {
        // After shuffling, the first slot holds the memorized picture and the rest get other cards
        Collections.shuffle(imageViews);
        imageViews.get(0).setImageResource(targetImageRes);
        for (int i = 1; i < imageViews.size(); i++) {
            // Distractors are taken in list order. With card_04 as the target, cells 1 to 14 get
            // cards 01 to 03 and 05 to 15, and cards 16 to 20 are not shown that round.
            imageViews.get(i).setImageResource(cardResources.get(i - 1));
        }
    }

    public int randomBetween(int min, int max) {
        // Both ends are inclusive: randomBetween(0, 19) calls nextInt(20) and adds 0, giving 0 to
        // 19. max must be at least min, or nextInt gets a bound of zero or less and throws.
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause ends on the failed screen; the tap text here is an empty string, while
        // showFailedScreen passes null.
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Lower sums mean faster taps and more stars. In milliseconds the limits add up to 12000 +
        // 22500 + 25500 + 2 * 28000 = 116000. Five stars need a sum below 35% of that (40600 ms
        // worth of ticks), four below 52200, three below 87000 and two below 106720; anything else
        // keeps one star.
        int totalMax = firstRoundTime + secondRoundTime + thirdRoundTime + 2 * fourthRoundTime;
        // Each of rounds 1 to 5 needs a stored score. SparseArray.get returns null for a missing
        // key, and unboxing that null throws.
        int scoreSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (scoreSum < totalMax * 0.35) {
            starCount = 5;
        } else if (scoreSum < totalMax * 0.45) {
            starCount = 4;
        } else if (scoreSum < totalMax * 0.75) {
            starCount = 3;
        } else if (scoreSum < totalMax * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        // Any rating below five stars gets the shared be-faster message.
        return getBeFasterMessage();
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();
            placeCards();
            showPicture();
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                        revealCards();
                        startTimer(0);
                    }
                }
            }, displayDuration);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level91Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundTime * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (thirdRoundTime * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (fourthRoundTime * 0.35));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (fourthRoundTime * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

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

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (wrongAnimationDone) {
                    showFailedScreen();
                }
            } else if (picturePanel.getVisibility() == View.VISIBLE) {
                // A tap on the picture skips the wait. The delayed reveal from nextRound is
                // cancelled so that revealCards and startTimer run only once.
                UiHandler.cancelAll();
                // These are the same checks as in nextRound's delayed runnable, so a skip does
                // nothing that the automatic reveal would not do.
                if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                    revealCards();
                    startTimer(0);
                }
            } else {
                if (v instanceof SquareImageView) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    SquareImageView iView = (SquareImageView) v;
                    // The tick count at the tap is stored as the round's score whether the card is
                    // right or wrong, and the counter is reset.
                    roundScores.put(currentRound, elapsedTicks);
                    elapsedTicks = 0;
                    // A correct tap ends the round. The last round computes the stars and shows
                    // the success screen; any earlier round goes to startRound, which moves to the
                    // next round.
                    if (iView.getBackgroundImageRes() == targetImageRes) {
                        roundEnded = true;
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        // The wrongly tapped card turns red first, then showWrongAnimation tints
                        // the correct card green.
                        iView.setColorFilter(Color.parseColor("#D50000"));
                        showWrongAnimation();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level91Fragment");
        }
    }
}
