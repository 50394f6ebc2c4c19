/*
 * A five-round memory level: each round shows one picture, then slides it away and shows a 3×2
 * grid of cards, and the player must tap the card with that picture before a tick timer reaches
 * the round's limit. startRound runs setUpLevelRules, which picks the target and leaves the other
 * pictures in pictureResIds, and then hands the round texts to the callback. nextRound builds and
 * fills the grid, shows the picture, and posts a delayed switch to the cards that also starts the
 * timer. onClick skips the memorize phase early, records elapsed ticks as the round score, and
 * then advances, finishes with stars or starts the wrong-answer failure path. The flags
 * roundEnded, failureReady and timeExpired are shared by the UI thread, posted runnables and the
 * Timer thread, and stop stale work from acting.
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

public class MemoryPictureFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Picture pool for the current round; after setUpLevelRules removes the target it holds only
     * distractors, and shuffleCards reads them in list order.
     */
    private final List<Integer> pictureResIds = new ArrayList<>();

    /**
     * Round time limits in timer ticks, fixed when the object is built from the inherited
     * tickInterval; for example a 100 ms interval would give 120, 225, 255 and 280 ticks, and
     * round 5 reuses limitRound4.
     */
    private final int limitRound1 = 12000 / tickInterval;
    private final int limitRound2 = 22500 / tickInterval;
    private final int limitRound3 = 25500 / tickInterval;
    private final int limitRound4 = 28000 / tickInterval;

    private RImageView pictureView;
    private TextView instructionText;
    private LinearLayout memorizeLayout;
    private LinearLayout gridLayout;

    /**
     * Milliseconds the target picture stays up before the automatic switch to the cards, from 1200
     * in round 1 down to 600 in round 5.
     */
    private long roundDelay;
    private int targetImageRes;

    private int rowCount;
    private int columnCount;

    /**
     * Card views of the current grid; after shuffleCards, index 0 holds the target picture.
     */
    private ArrayList<SquareImageView> imageViews;
    private ArrayList<CardView> cardViews;

    private Timer timer;

    /**
     * Set only once the wrong-answer animation has ended, so that the next tap on an ended round
     * opens the failure screen.
     */
    private boolean failureReady;
    /**
     * Chooses between the time-up text and the wrong-image text in showFailedScreen.
     */
    private boolean timeExpired;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so scores and views are set up once, while the
        // progress bar and arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 286;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level91, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);
        // Scores are keyed by round number 1 to 5 and hold elapsed ticks, so lower is better.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        // Passed as the display time to callback.showMessage in startRound.
        delay = 10000;
        random = new Random();
        // Taps on this container reach onClick and end the memorize phase early.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        memorizeLayout = rootView.findViewById(R.id.first_layout);
        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);
        instructionText = rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(instructionText);
    }


    /**
     * Adds the ticks of all five rounds and compares them with the total limit, which counts
     * limitRound4 twice because round 5 uses it. With 100 ms ticks the total is 1160, so under 406
     * ticks gives 5 stars, under 522 gives 4, under 870 gives 3, under 1067 gives 2, and anything
     * else gives 1.
     */
    @Override
    public void calculateStars() {
        int sum = limitRound1 + limitRound2 + limitRound3;

        int round4Limit = limitRound4;

        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;

        double maxTime = sum + round4Limit + round4Limit;

        if (score < maxTime * 0.35)
            starCount = 5;
        else if (score < maxTime * 0.45)
            starCount = 4;
        else if (score < maxTime * 0.75)
            starCount = 3;
        else if (score < maxTime * 0.92)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.you_have_good_eye);
        else
            return getBeFasterMessage();
    }

    /**
     * setUpLevelRules always adds one to currentRound, so replaying steps back one round and a
     * full restart goes to 0, which becomes round 1. Old scores are not cleared and are
     * overwritten as rounds are played again.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) { //Replay the current round
                currentRound--;
            } else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Rules must be set first so the header, rule and round texts passed to the callback belong to
     * the new round.
     */
    @Override
    public void startRound() {
        setUpLevelRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * The grid must exist before shuffleCards fills it. The posted runnable may fire after a stop,
     * after a tap has already switched views, or after the round ended, so it checks all of these
     * first.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            createCardGrid();
            shuffleCards();
            showMemorizeView();

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                        switchToCardsView();
                        startTimer(0);
                    }
                }
            }, roundDelay);
        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level91Fragment", true);
        }

    }

    /**
     * Stores 35% of the round's limit, truncated, as the score; round 5 uses limitRound4 as in
     * setUpLevelRules. With 100 ms ticks the five parts are 42, 78, 89, 98 and 98, so 405 ticks,
     * just under the 406 five-star bound in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (limitRound1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (limitRound2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (limitRound3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (limitRound4 * 0.35));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (limitRound4 * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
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

    /**
     * Cancelling the timer and all posted runnables keeps the delayed switch to the cards from
     * firing after the level stops.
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
     * There are three cases. An ended round only reacts when a failure is ready to show. During
     * the memorize phase any tap cancels the pending automatic switch and switches at once. A card
     * tap stops the timer and judges the answer.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (failureReady) {
                    showFailedScreen();
                }
                return;
            }

            if (memorizeLayout.getVisibility() == View.VISIBLE) {
                UiHandler.cancelAll();
                if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                    switchToCardsView();
                    startTimer(0);
                }
            } else if (v instanceof SquareImageView) {
                if (timer != null) {
                    timer.cancel();
                }

                SquareImageView clickedImage = (SquareImageView) v;
                // The elapsed ticks are stored before the answer is checked, so a wrong tap also
                // leaves a score, which a replay of the round overwrites.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;
                if (clickedImage.getBackgroundImageRes() == targetImageRes) {
                    // Marking the round ended makes the running timer task cancel itself and
                    // blocks further card taps.
                    roundEnded = true;
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    // A wrong card is dimmed, and showWrongAnimation ends the round and later arms
                    // failureReady.
                    clickedImage.setAlpha(0.6f);
                    showWrongAnimation();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level91Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Moves to the next round and loads its picture pool, limit and delay, then draws the target
     * at random from the pool. Any exception is logged, and the round's fields keep whatever
     * values were set before it.
     */
    private void setUpLevelRules() {
        try {
            currentRound++;
            timeExpired = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            pictureResIds.clear();

            // Round 1 has 7 pictures; after the target is removed 6 remain, and the 6-card grid
            // uses 5 of them.
            if (currentRound == 1) {
                pictureResIds.add(R.drawable.ic_level_264_1);
                pictureResIds.add(R.drawable.ic_level_264_10);
                pictureResIds.add(R.drawable.ic_level_264_11);
                pictureResIds.add(R.drawable.ic_level_264_12);

                pictureResIds.add(R.drawable.ic_level_264_6);
                pictureResIds.add(R.drawable.ic_level_264_7);
                pictureResIds.add(R.drawable.ic_level_264_8);

                rowCount = 3;
                columnCount = 2;

                headerText = getLevelTitle();
                roundDelay = 1200;
                maxTime = limitRound1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = limitRound2;

                pictureResIds.add(R.drawable.ic_level_264_1);
                pictureResIds.add(R.drawable.ic_level_264_2);
                pictureResIds.add(R.drawable.ic_level_264_3);
                pictureResIds.add(R.drawable.ic_level_264_4);
                pictureResIds.add(R.drawable.ic_level_264_5);

                pictureResIds.add(R.drawable.ic_level_264_6);
                pictureResIds.add(R.drawable.ic_level_264_7);
                pictureResIds.add(R.drawable.ic_level_264_8);
                pictureResIds.add(R.drawable.ic_level_264_9);

                rowCount = 3;
                columnCount = 2;

                roundDelay = 1000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = limitRound3;

                pictureResIds.add(R.drawable.ic_level_264_1);
                pictureResIds.add(R.drawable.ic_level_264_2);
                pictureResIds.add(R.drawable.ic_level_264_3);
                pictureResIds.add(R.drawable.ic_level_264_4);
                pictureResIds.add(R.drawable.ic_level_264_5);

                pictureResIds.add(R.drawable.ic_level_264_6);
                pictureResIds.add(R.drawable.ic_level_264_7);
                pictureResIds.add(R.drawable.ic_level_264_8);
                pictureResIds.add(R.drawable.ic_level_264_9);
                pictureResIds.add(R.drawable.ic_level_264_10);
                pictureResIds.add(R.drawable.ic_level_264_11);
                pictureResIds.add(R.drawable.ic_level_264_12);

                rowCount = 3;
                columnCount = 2;

                roundDelay = 800;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = limitRound4;

                pictureResIds.add(R.drawable.ic_level_264_1);
                pictureResIds.add(R.drawable.ic_level_264_2);
                pictureResIds.add(R.drawable.ic_level_264_3);
                pictureResIds.add(R.drawable.ic_level_264_4);
                pictureResIds.add(R.drawable.ic_level_264_5);

                pictureResIds.add(R.drawable.ic_level_264_6);
                pictureResIds.add(R.drawable.ic_level_264_7);
                pictureResIds.add(R.drawable.ic_level_264_8);
                pictureResIds.add(R.drawable.ic_level_264_9);
                pictureResIds.add(R.drawable.ic_level_264_10);
                pictureResIds.add(R.drawable.ic_level_264_11);
                pictureResIds.add(R.drawable.ic_level_264_12);

                rowCount = 3;
                columnCount = 2;

                roundDelay = 700;
            } else if (currentRound == 5) {
                headerText = getString(R.string.success_congrats);
                maxTime = limitRound4;

                pictureResIds.add(R.drawable.ic_level_264_1);
                pictureResIds.add(R.drawable.ic_level_264_2);
                pictureResIds.add(R.drawable.ic_level_264_3);
                pictureResIds.add(R.drawable.ic_level_264_4);
                pictureResIds.add(R.drawable.ic_level_264_5);

                pictureResIds.add(R.drawable.ic_level_264_6);
                pictureResIds.add(R.drawable.ic_level_264_7);
                pictureResIds.add(R.drawable.ic_level_264_8);
                pictureResIds.add(R.drawable.ic_level_264_9);
                pictureResIds.add(R.drawable.ic_level_264_10);
                pictureResIds.add(R.drawable.ic_level_264_11);
                pictureResIds.add(R.drawable.ic_level_264_12);

                rowCount = 3;
                columnCount = 2;

                roundDelay = 600;
            }

            // Pick the picture to memorize; the rest fill the other cards
            int random = randomInRange(0, pictureResIds.size() - 1);
            targetImageRes = pictureResIds.get(random);
            // Because the argument is an int, this removes by index, taking the target out of the
            // distractor pool.
            pictureResIds.remove(random);

            roundText = getRoundText();
            failureReady = false;
            // Hides the wrong-answer marker left from an earlier failed attempt.
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }

    /**
     * Builds the failure texts from timeExpired and sends them to the callback, but only while the
     * fragment is still attached.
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
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level91Fragment setFailedScreen");
        }
    }

    /**
     * Shows the target picture full-size and hides the card grid.
     */
    private void showMemorizeView() {
        memorizeLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);
        pictureView.setImageResource(targetImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Slides the picture and the instruction out to the left. When that slide ends it hides the
     * picture, shows the grid, changes the instruction, and slides both in from the right. The
     * memorize layout stays VISIBLE until the slide ends, so a tap during those 200 ms can start
     * this again.
     */
    private void switchToCardsView() {
        Animation anim = createSlideOutAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                memorizeLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);

                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());

                Animation gridSlideIn = createEnterAnimation();
                gridSlideIn.setAnimationListener(new Animation.AnimationListener() {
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

                gridLayout.startAnimation(gridSlideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        memorizeLayout.startAnimation(anim);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Any earlier timer is cancelled before a new one starts, so only one task counts ticks. The
     * task runs on the Timer's background thread once at once and then every tickInterval ms, and
     * it moves to the UI thread only to change views.
     */
    private void startTimer(int initialTicks) {
        elapsedTicks = initialTicks;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // For example, with maxTime at 120 the 120th tick ends the count. If the
                    // picture is still shown it switches to the cards; otherwise the round fails
                    // as timed out.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (roundEnded)
                            return;
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        if (isMemorizeVisible())
                                            switchToCardsView();
                                        else {
                                            timeExpired = true;
                                            showFailedScreen();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level91Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ending the round here stops the timer task and ignores further card taps. The correct card
     * is rotated to show where it was, and once the bounce ends failureReady allows the next tap
     * to open the failure screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded())
                return;
            roundEnded = true;
            wrongView.bringToFront();
            for (SquareImageView image : imageViews) {
                if (image.getBackgroundImageRes() == targetImageRes)
                    image.startAnimation(createRotateAnimation());
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            failureReady = false;
                            return;
                        }
                        failureReady = true;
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
     * Each row, and each card within a row, has weight 1, so the 3 rows and 2 columns share the
     * grid space equally. Each card's clicks go to onClick.
     */
    private void createCardGrid() {
        gridLayout.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            imageViews.clear();
        }

        imageViews = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        LinearLayout currentRow;
        SquareImageView imageView;
        LinearLayout.LayoutParams rowParams;
        LinearLayout.LayoutParams cardParams;

        Activity activity = getActivity();
        for (int r = 0; r < rowCount; r++) {

            currentRow = new LinearLayout(activity);
            currentRow.setClickable(false);
            currentRow.setOrientation(LinearLayout.HORIZONTAL);
            rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            currentRow.setLayoutParams(rowParams);

            for (int c = 0; c < columnCount; c++) {
                imageView = new SquareImageView(activity);
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;

                imageView.setLayoutParams(cardParams);
                imageViews.add(imageView);
                currentRow.addView(imageView);
            }

            gridLayout.addView(currentRow);
        }
    }

    /**
     * Shuffling the views rather than the pool puts the target at a random place in the grid. The
     * pool must hold at least one picture fewer than there are cards.
     */
    private void shuffleCards() {
        Collections.shuffle(imageViews);

        imageViews.get(0).setImageResource(targetImageRes);

        for (int i = 1; i < imageViews.size(); i++)
            imageViews.get(i).setImageResource(pictureResIds.get(i - 1));
    }

    private boolean isMemorizeVisible() {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Moves the view left by its own width over 200 ms, and fill-after keeps it off-screen once
     * done.
     */
    private Animation createSlideOutAnimation() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Moves the view in from one own width to the right over 250 ms, ending at its layout
     * position.
     */
    private Animation createEnterAnimation() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Both ends are included: (0, 6) calls nextInt(7), giving 0 to 6. If max is below min, nextInt
     * gets a bound of zero or less and throws.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }
}
