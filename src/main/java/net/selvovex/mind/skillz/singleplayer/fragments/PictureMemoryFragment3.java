/*
 * Runs a four-round picture memory level: each round shows one picture, then hides it in a grid of
 * similar cards where the player must tap it before a tick-based timer runs out. startRound calls
 * setupNextLevel to pick the round's picture and card pool, then shows the round message through
 * the callback. nextRound builds and fills the grid, shows the picture, and after displayDelay
 * slides to the grid and starts the timer. onClick ends the round and records the elapsed ticks as
 * the round score; calculateStars turns the four scores into stars. The roundEnded, resultReady
 * and timedOut flags are shared by the timer thread, the delayed switch and tap handling.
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

/**
 * Tapping anywhere on the root layout and tapping a card both go to onClick. Which action a tap
 * takes is decided by the round state, not by the view tapped, except for the card check.
 */
public class PictureMemoryFragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Every grid card, in row-major order until shuffleCards reorders it. Index 0 holds the
     * correct picture after a shuffle; showWrongAnimation scans this list.
     */
    private ArrayList<SquareImageView> imageViews;
    private ArrayList<CardView> cardViews;
    private RImageView pictureView;
    private LinearLayout firstLayout;
    private LinearLayout gridLayout;
    private TextView instructionText;

    /**
     * True only once the wrong-answer bounce has finished, so the next tap opens the failed screen
     * and earlier taps are ignored.
     */
    private boolean resultReady;
    /**
     * Set by the timer on expiry so showFailedScreen can pick the time-up text over the
     * wrong-image text.
     */
    private boolean timedOut;

    /**
     * Per-round time limits in timer ticks: milliseconds divided by the inherited tickInterval.
     * Round 1 allows 12000 ms, and the limit grows to 28000 ms by round 4. They also set maxValue
     * in calculateStars.
     */
    private final int timeLimitLevel1 = 12000 / tickInterval;
    private final int timeLimitLevel2 = 22500 / tickInterval;
    private final int timeLimitLevel3 = 25500 / tickInterval;
    private final int timeLimitLevel4 = 28000 / tickInterval;

    /**
     * Pool of distractor drawables for the current round. It is rebuilt by setupNextLevel and
     * loses the correct picture before shuffleCards reads it.
     */
    private final List<Integer> cardResIds = new ArrayList<>();

    private int columns;
    private int rows;
    /**
     * Drawable of the picture to memorize, compared against each card's background image on a tap.
     */
    private int correctImageRes;
    /**
     * Milliseconds the picture stays on screen before the automatic switch to the grid: 3000,
     * 2000, 1500 and 1000 for rounds 1 to 4.
     */
    private long displayDelay;

    /**
     * At most one Timer is live at a time, because startTimer cancels the previous one before
     * creating a new one.
     */
    private Timer timer;

    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);

        // Scores are keyed by round number 1 to 4, which is what calculateStars reads back.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        totalRounds = 4;
        // Delay handed to callback.showMessage in startRound.
        delay = 10000;
        random = new Random();

        // A tap on the background reaches onClick too. That lets the player skip the viewing time
        // or dismiss a wrong answer without hitting a card.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        firstLayout = rootView.findViewById(R.id.first_layout);
        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);

        instructionText = rootView.findViewById(R.id.text_view_up);

        AppUtils.TextViewUtils.applyAppTypeface(instructionText);
    }

    /**
     * Used on timeout to tell whether the picture screen is still showing.
     */
    private boolean isFirstLayoutVisible() {
        return firstLayout.getVisibility() == View.VISIBLE;
    }


    /**
     * Advances currentRound and sets up that round: rules text, card pool, grid size, viewing time
     * and time limit. It then draws the correct picture at random. Any round number outside 1 to 4
     * leaves the pool empty, so randomInt(0, -1) throws inside Random.nextInt; the catch logs it.
     */
    private void setupNextLevel() {
        try {
            currentRound++;
            timedOut = false;

            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            // Cleared first because each branch adds its full list again rather than extending the
            // previous round's pool.
            cardResIds.clear();

            // Round 1 uses 14 cards on a 4 by 3 grid. Rounds 2 to 4 use 20 cards on 5 by 3 and
            // differ only in viewing time and time limit.
            if (currentRound == 1) {
                cardResIds.add(R.drawable.ic_level262_card_01);
                cardResIds.add(R.drawable.ic_level262_card_02);
                cardResIds.add(R.drawable.ic_level262_card_03);
                cardResIds.add(R.drawable.ic_level262_card_04);
                cardResIds.add(R.drawable.ic_level262_card_05);
                cardResIds.add(R.drawable.ic_level262_card_06);
                cardResIds.add(R.drawable.ic_level262_card_07);
                cardResIds.add(R.drawable.ic_level262_card_08);
                cardResIds.add(R.drawable.ic_level262_card_09);
                cardResIds.add(R.drawable.ic_level262_card_10);
                cardResIds.add(R.drawable.ic_level262_card_11);
                cardResIds.add(R.drawable.ic_level262_card_12);
                cardResIds.add(R.drawable.ic_level262_card_13);
                cardResIds.add(R.drawable.ic_level262_card_14);

                rows = 4;
                columns = 3;

                headerText = getLevelTitle();
                displayDelay = 3000;
                maxTime = timeLimitLevel1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitLevel2;
                cardResIds.add(R.drawable.ic_level262_card_01);
                cardResIds.add(R.drawable.ic_level262_card_02);
                cardResIds.add(R.drawable.ic_level262_card_03);
                cardResIds.add(R.drawable.ic_level262_card_04);
                cardResIds.add(R.drawable.ic_level262_card_05);
                cardResIds.add(R.drawable.ic_level262_card_06);
                cardResIds.add(R.drawable.ic_level262_card_07);
                cardResIds.add(R.drawable.ic_level262_card_08);
                cardResIds.add(R.drawable.ic_level262_card_09);
                cardResIds.add(R.drawable.ic_level262_card_10);
                cardResIds.add(R.drawable.ic_level262_card_11);
                cardResIds.add(R.drawable.ic_level262_card_12);
                cardResIds.add(R.drawable.ic_level262_card_13);
                cardResIds.add(R.drawable.ic_level262_card_14);

                cardResIds.add(R.drawable.ic_level262_card_15);
                cardResIds.add(R.drawable.ic_level262_card_16);
                cardResIds.add(R.drawable.ic_level262_card_17);
                cardResIds.add(R.drawable.ic_level262_card_18);
                cardResIds.add(R.drawable.ic_level262_card_19);
                cardResIds.add(R.drawable.ic_level262_card_20);

                rows = 5;
                columns = 3;
                displayDelay = 2000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitLevel3;
                cardResIds.add(R.drawable.ic_level262_card_01);
                cardResIds.add(R.drawable.ic_level262_card_02);
                cardResIds.add(R.drawable.ic_level262_card_03);
                cardResIds.add(R.drawable.ic_level262_card_04);
                cardResIds.add(R.drawable.ic_level262_card_05);
                cardResIds.add(R.drawable.ic_level262_card_06);
                cardResIds.add(R.drawable.ic_level262_card_07);
                cardResIds.add(R.drawable.ic_level262_card_08);
                cardResIds.add(R.drawable.ic_level262_card_09);
                cardResIds.add(R.drawable.ic_level262_card_10);
                cardResIds.add(R.drawable.ic_level262_card_11);
                cardResIds.add(R.drawable.ic_level262_card_12);
                cardResIds.add(R.drawable.ic_level262_card_13);
                cardResIds.add(R.drawable.ic_level262_card_14);

                cardResIds.add(R.drawable.ic_level262_card_15);
                cardResIds.add(R.drawable.ic_level262_card_16);
                cardResIds.add(R.drawable.ic_level262_card_17);
                cardResIds.add(R.drawable.ic_level262_card_18);
                cardResIds.add(R.drawable.ic_level262_card_19);
                cardResIds.add(R.drawable.ic_level262_card_20);

                rows = 5;
                columns = 3;
                displayDelay = 1500;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitLevel4;
                cardResIds.add(R.drawable.ic_level262_card_01);
                cardResIds.add(R.drawable.ic_level262_card_02);
                cardResIds.add(R.drawable.ic_level262_card_03);
                cardResIds.add(R.drawable.ic_level262_card_04);
                cardResIds.add(R.drawable.ic_level262_card_05);
                cardResIds.add(R.drawable.ic_level262_card_06);
                cardResIds.add(R.drawable.ic_level262_card_07);
                cardResIds.add(R.drawable.ic_level262_card_08);
                cardResIds.add(R.drawable.ic_level262_card_09);
                cardResIds.add(R.drawable.ic_level262_card_10);
                cardResIds.add(R.drawable.ic_level262_card_11);
                cardResIds.add(R.drawable.ic_level262_card_12);
                cardResIds.add(R.drawable.ic_level262_card_13);
                cardResIds.add(R.drawable.ic_level262_card_14);

                cardResIds.add(R.drawable.ic_level262_card_15);
                cardResIds.add(R.drawable.ic_level262_card_16);
                cardResIds.add(R.drawable.ic_level262_card_17);
                cardResIds.add(R.drawable.ic_level262_card_18);
                cardResIds.add(R.drawable.ic_level262_card_19);
                cardResIds.add(R.drawable.ic_level262_card_20);

                rows = 5;
                columns = 3;
                displayDelay = 1000;
            }

            // randomInt is inclusive at both ends. For round 1, randomInt(0, 13) calls
            // nextInt(14), so any of the 14 entries can become the target.
            int correctCard = randomInt(0, cardResIds.size() - 1);
            correctImageRes = cardResIds.get(correctCard);
            // The chosen picture is taken out of the pool. shuffleCards then fills every other
            // cell from what remains, so the pool must still hold at least rows * columns - 1
            // entries. Round 1 leaves 13 for 11 cells; rounds 2 to 4 leave 19 for 14 cells.
            cardResIds.remove(correctCard);
            roundText = getRoundText();

            resultReady = false;
            wrongView.setVisibility(View.INVISIBLE);

        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Slides a view left by one full parent width over 200 ms. fillAfter keeps it off screen after
     * the animation instead of snapping back.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Mirror of the slide-out: the view enters from one parent width to the right and decelerates
     * into place over 250 ms.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Builds the failed-screen text from timedOut and hands it to the callback. It returns early
     * when the fragment is detached, since getString needs a context.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.you_failed_upper);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }

            // A null continue text goes to showFailed, unlike the empty string used by
            // onPauseBlocked.
            tapToContinueText = null;

            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (Throwable e) {
            Logger.logException(e, "Level91Fragment setFailedScreen");
        }
    }

    /**
     * Shows only the picture screen with the target image and the memorize prompt. It hides the
     * grid, which buildCardGrid has already filled.
     */
    private void showPicture() {
        firstLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);

        pictureView.setImageResource(correctImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * The grid is revealed only when the picture's slide-out ends. The layout visibility swap, the
     * new prompt text and the slide-in of both text and grid all happen in that end callback, so
     * the two screens never show together.
     */
    private void animateToCards() {
        Animation first = createSlideOutAnimation();
        first.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                firstLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);

                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());

                Animation second = createEnterAnimation();
                second.setAnimationListener(new Animation.AnimationListener() {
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
                gridLayout.startAnimation(second);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The instruction text slides out alongside the picture but has no listener; the picture
        // animation alone drives the switch.
        firstLayout.startAnimation(first);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Counts ticks from initialTicks at a fixed rate of tickInterval ms and mirrors them on the
     * progress bar. When the count reaches maxTime, it posts the timeout handling to the UI
     * thread. The first tick runs at once, so the count reads 1 right after starting from 0.
     */
    private void startTimer(int initialTicks) {
        this.elapsedTicks = initialTicks;
        progressBar.setMax(maxTime);
        // Cancelling here keeps two tasks from both advancing elapsedTicks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Lets onRelease, onLevelStop or a tap end the task on its next tick by
                    // setting the flags, without holding a reference to it.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    // Runs on the Timer thread. elapsedTicks is later read by onClick on the UI
                    // thread as the round's score.
                    progressBar.setProgress(++elapsedTicks);
                    // For example, with a limit of 40 ticks, the 40th tick cancels the task and
                    // triggers the timeout exactly once.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }

                            // View changes must run on the UI thread. A detached fragment has no
                            // activity, so the timeout is dropped in that case.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a card tap may end
                                    // the round between the tick and this runnable.
                                    if (!roundEnded) {
                                        if (isFirstLayoutVisible()) {
                                            animateToCards();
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
     * Ends the round on a wrong tap. It marks the correct card green so the player sees where it
     * was, then runs the base-class bounce. When the bounce ends, it shows the tap-to-continue
     * prompt and arms resultReady.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }

            // Set first so the timer task stops on its next tick and further card taps are
            // ignored.
            roundEnded = true;

            wrongView.bringToFront();

            for (SquareImageView imageView : imageViews) {
                if (imageView.getBackgroundImageRes() == correctImageRes) {
                    imageView.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        // resultReady is armed only after this, so a tap during the bounce does
                        // nothing.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            resultReady = false;
                        } else {
                            resultReady = true;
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
     * Rebuilds the grid from scratch for the current rows and columns. Each row is a horizontal
     * LinearLayout with weight 1, and each card has weight 1 within its row, so the cells share
     * space equally. For example, round 2 gives 5 rows of 3, or 15 cards.
     */
    private void buildCardGrid() {
        gridLayout.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            imageViews.clear();
        }

        // New lists are made after clearing, so imageViews matches the fresh views. cardViews is
        // only cleared and reallocated here.
        imageViews = new ArrayList<>(rows * columns);
        cardViews = new ArrayList<>(rows * columns);

        int padding = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for (int i = 0; i < rows; i++) {
            LinearLayout containerLayout = new LinearLayout(activity);
            containerLayout.setClickable(false);
            containerLayout.setOrientation(LinearLayout.HORIZONTAL);

            // MATCH_PARENT with weight 1 splits the vertical space evenly across the rows.
            LinearLayout.LayoutParams contParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contParams.weight = 1;
            containerLayout.setLayoutParams(contParams);

            for (int j = 0; j < columns; j++) {

                SquareImageView card = new SquareImageView(activity);
                card.setOnClickListener(this);
                card.setClickable(true);
                card.setScaleType(ImageView.ScaleType.FIT_XY);

                // Same equal-weight sizing along the row, with the card margin on every side and
                // each card centered in its share.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                lp.setMargins(padding, padding, padding, padding);
                lp.gravity = Gravity.CENTER;
                card.setLayoutParams(lp);

                imageViews.add(card);
                containerLayout.addView(card);
            }
            gridLayout.addView(containerLayout);
        }
    }

    /**
     * Randomizes the cell that gets the correct picture by shuffling the views, not the pool. The
     * other cells take the first rows * columns - 1 pool entries in list order. For example, in
     * round 1 with card_05 drawn, the distractors are cards 01 to 04 and 06 to 12, while 13 and 14
     * stay unused.
     */
    private void shuffleCards() {
        Collections.shuffle(imageViews);
        imageViews.get(0).setImageResource(correctImageRes);
        // Pool index i - 1 pairs with view i, because view 0 already holds the correct picture.
        for (int i = 1; i < imageViews.size(); i++) {
            imageViews.get(i).setImageResource(cardResIds.get(i - 1));
        }
    }

    /**
     * Pausing fails the level: after the base handling, the failed screen is shown with the
     * cannot-be-paused text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value in [min, max], both inclusive. max must be at least min, or nextInt gets a
     * non-positive bound and throws.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Fewer total ticks earn more stars. The sum of the four round scores is compared with
     * fractions of the sum of the four limits. For example, a total at 40% of maxValue is not
     * under 35% but is under 45%, so it gets 4 stars. A total at or above 92% keeps the default of
     * 1.
     */
    @Override
    public void calculateStars() {
        int maxValue = timeLimitLevel1 + timeLimitLevel2 + timeLimitLevel3 + timeLimitLevel4;

        // Each round's entry is the elapsedTicks stored by onClick or the value set by
        // passRoundWithMaximum.
        int actualValue = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (actualValue < 0.35 * maxValue) {
            starCount = 5;
        } else if (actualValue < 0.45 * maxValue) {
            starCount = 4;
        } else if (actualValue < 0.75 * maxValue) {
            starCount = 3;
        } else if (actualValue < 0.92 * maxValue) {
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

    @Override
    public void restartRound(boolean tryAgain){
        // tryAgain replays the current round; otherwise the level starts over from round 1.
        try {
            // Decrementing works because startRound calls setupNextLevel, which increments again.
            // For example, a failure in round 3 goes to 2 and then back to 3. Setting 0 gives
            // round 1.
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
     * Prepares the round's state and text, then lets the callback show the round message. The grid
     * and timer are set up later by nextRound.
     */
    @Override
    public void startRound() {
        setupNextLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds and fills a fresh grid while it is still hidden, shows the picture, and schedules the
     * switch to the grid after displayDelay.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildCardGrid();
            shuffleCards();
            showPicture();

            // Rechecks fragment and round state when the switch fires, since the level may have
            // stopped or the player may have tapped through in the meantime.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || isStopped || getActivity() == null || roundEnded)
                        return;
                    animateToCards();
                    startTimer(0);
                }
            }, displayDelay);

        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Stores 35% of the current round's limit as its score, truncated to int. That is the 5-star
     * boundary used by calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitLevel1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitLevel2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitLevel3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeLimitLevel4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Tears down level state. Setting roundEnded makes any tick that is still running stop, and
     * callback is nulled, so this must come last in the fragment's life.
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
     * Stops the timer so no timeout fires while the level is stopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        // Also drops the pending delayed switch from nextRound.
        UiHandler.cancelAll();
    }

    /**
     * Handles taps in three states. After a round ends, it opens the failed screen once the
     * wrong-answer bounce is done. On the picture screen, it skips the remaining viewing time. On
     * the grid, a card tap is judged against the correct picture.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (resultReady) {
                    showFailedScreen();
                }
                return;
            }

            if (firstLayout.getVisibility() == View.VISIBLE) {
                // Cancels the delayed switch posted in nextRound, so a tap that skips the viewing
                // time does not animate or start a timer twice.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null || roundEnded)
                    return;
                animateToCards();
                startTimer(0);
                return;
            }

            // Only card taps are judged; background taps during the grid phase fall through and do
            // nothing.
            if (v instanceof SquareImageView) {
                if (timer != null) {
                    timer.cancel();
                }

                SquareImageView view = (SquareImageView) v;

                view.setBackgroundColor(AppUtils.ColorUtils.redBg);
                // The ticks at the moment of the tap become this round's score, whether the answer
                // is right or wrong; elapsedTicks is then reset for the next round.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;

                // The check compares the card's background image resource with the target drawable
                // chosen in setupNextLevel.
                if (view.getBackgroundImageRes() == correctImageRes) {
                    roundEnded = true;
                    // After the last round, stars are computed from all four scores. Otherwise
                    // startRound moves straight to the next round's message.
                    if (currentRound == totalRounds) { // success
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
     * The inflated view and its setup are kept across calls, so scores and view lookups are
     * initialized only once. The progress bar reset and the argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 299;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level91, container, false);
            initViews();
        }
        // Clears any progress left from an earlier run before the view is shown again.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
