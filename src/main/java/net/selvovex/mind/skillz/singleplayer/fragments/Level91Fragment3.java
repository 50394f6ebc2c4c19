/*
 * Runs a four-round picture memory level. Each round shows one arrow image to memorize, then,
 * after a delay or a tap, slides it away and shows a grid of arrow cards in which the player must
 * tap that image while a tick timer fills the progress bar. setupRules picks the target and
 * distractors, nextRound builds and fills the grid, startTimer counts ticks, and onClick records
 * the tick count of a correct tap as the round score or starts the failure flow. After round four,
 * calculateStars turns the summed ticks into a star rating.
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level91Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    private LinearLayout firstLayout, secondLayout;
    private TextView textViewUp;
    private RImageView imageView;

    /**
     * Cards of the current grid in row-major build order until shuffleCards reorders the list;
     * rebuilt by buildGrid every round and set to null by onRelease.
     */
    private ArrayList<SquareImageView> cardImages;
    private ArrayList<CardView> cardViews;

    /**
     * Drawable of the image to memorize, drawn from arrowResIds by setupRules and removed from it,
     * so no distractor can repeat it.
     */
    private int correctImageRes;
    private int rowCount, columnCount;

    /**
     * Set only when the timer runs out during the picking phase, so showFailedScreen picks the
     * time-up texts instead of the wrong-tap texts.
     */
    private boolean timeUp;
    /**
     * Becomes true once the wrong-tap animation finishes, so the next tap opens the failed screen
     * instead of being ignored.
     */
    private boolean failReady;
    /**
     * Milliseconds the memorize view stays up before nextRound switches to the picking phase on
     * its own.
     */
    private long roundDelay;

    /**
     * Round limits in timer ticks: milliseconds divided by tickInterval, so each one is the number
     * of timer ticks before time runs out.
     */
    private final int roundTime1 = 12000 / tickInterval;
    private final int roundTime2 = 22500 / tickInterval;
    private final int roundTime3 = 25500 / tickInterval;
    private final int roundTime4 = 28000 / tickInterval;

    /**
     * Distractor pool. setupRules refills it with twelve arrows and removes the target, leaving
     * eleven, which exactly covers the 4x3 grid's eleven other cards.
     */
    private final List<Integer> arrowResIds = new ArrayList<>();

    private Timer timer;

    /**
     * Advances to the next round's settings first, so the message shown already carries the new
     * header and round text.
     */
    @Override
    public void startRound() {
        setupRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Stores 35% of the current round's tick limit as its score, the same ticks-based measure
     * onClick records; any round number outside 1 to 4 stores nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundTime1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTime2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundTime3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundTime4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    /**
     * Increments currentRound and loads that round's grid size, time limit and texts; restartRound
     * relies on this increment by lowering currentRound first.
     */
    private void setupRules() {
        try {
            currentRound++;
            timeUp = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            arrowResIds.clear();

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

            // The list is cleared above and refilled here every round, so a target removed in an
            // earlier round is available again.
            arrowResIds.add(R.drawable.ic_arrow_1);
            arrowResIds.add(R.drawable.ic_arrow_2);
            arrowResIds.add(R.drawable.ic_arrow_3);
            arrowResIds.add(R.drawable.ic_arrow_4);
            arrowResIds.add(R.drawable.ic_arrow_5);
            arrowResIds.add(R.drawable.ic_arrow_6);
            arrowResIds.add(R.drawable.ic_arrow_7);
            arrowResIds.add(R.drawable.ic_arrow_8);
            arrowResIds.add(R.drawable.ic_arrow_9);
            arrowResIds.add(R.drawable.ic_arrow_10);
            arrowResIds.add(R.drawable.ic_arrow_11);
            arrowResIds.add(R.drawable.ic_arrow_12);

            // Pick the image to memorize; the remaining ones become distractors
            int index = randomInt(0, arrowResIds.size() - 1);
            correctImageRes = arrowResIds.get(index);
            arrowResIds.remove(index);

            roundText = getRoundText();
            failReady = false;
            wrongView.setVisibility(View.INVISIBLE);

        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Both bounds are inclusive: randomInt(0, 11) passes 12 to nextInt and can return any value
     * from 0 to 11.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * The level cannot be paused, so a blocked pause is reported as a failure of the current
     * round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Slides the view in from one full own-width to the right, easing out over 250 ms; fillAfter
     * keeps it at its final position.
     */
    private Animation createShowAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Slides the view one full own-width to the left over 200 ms with an accelerating curve, and
     * holds it there afterwards.
     */
    private Animation createHideAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }


    private boolean isFirstLayoutVisible() {
        return firstLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns early when the fragment is detached, since getString needs an attached context.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (timeUp) {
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

    /**
     * Caches the layout's views and sets the level constants; the root layout's click listener is
     * what lets a tap anywhere skip the memorize phase or dismiss a failure.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        imageView = rootView.findViewById(R.id.imageView);
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        delay = 10000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        firstLayout = rootView.findViewById(R.id.first_layout);
        secondLayout = rootView.findViewById(R.id.second_layout);
        secondLayout.setOrientation(LinearLayout.VERTICAL);
        secondLayout.setClickable(false);

        textViewUp = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(textViewUp);
    }


    /**
     * Restarts counting from startTime against the current round's maxTime, replacing any running
     * timer.
     */
    private void startTimer(int startTime) {
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        // Fires immediately, then every tickInterval ms, on the Timer's own thread. Each call
        // creates a new Timer, so an earlier one is cancelled first.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A tap or stop can end the round between ticks, so the task cancels itself
                    // instead of advancing progress.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);

                    // Reaching maxTime ends this task; the UI change is posted to the main thread
                    // because views must not be touched from the Timer thread.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            final Activity activityLocal = getActivity();
                            if (activityLocal == null) {
                                cancel();
                                return;
                            }
                            activityLocal.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap may have ended
                                    // the round after the post was queued.
                                    if (!roundEnded) {
                                        if (isFirstLayoutVisible()) {
                                            showPickingPhase();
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
        }, 0, tickInterval);
    }

    /**
     * Marks the round ended so later taps go to the roundEnded branch of onClick, and tints the
     * card reporting correctImageRes green to reveal the answer.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();
            for (SquareImageView cardImage : cardImages) {
                if (cardImage.getBackgroundImageRes() == correctImageRes) {
                    cardImage.setBackgroundColor(ColorUtils.greenBg);
                }
            }
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        // failReady stays false when no activity is attached, so a later tap
                        // cannot try to open the failed screen.
                        if (getActivity() == null) {
                            failReady = false;
                        } else {
                            failReady = true;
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
     * Builds rowCount horizontal rows of columnCount square cards inside the vertical
     * secondLayout; weight 1 on every row and card splits the height and width evenly, e.g. 3x2
     * gives three equal rows of two cards.
     */
    private void buildGrid() {
        secondLayout.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            cardImages.clear();
        }
        cardImages = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int row = 0; row < rowCount; row++) {

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setClickable(false);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            linearLayout.setLayoutParams(rowParams);

            for (int col = 0; col < columnCount; col++) {
                ImageView imageView = new SquareImageView(activity);
                imageView.setOnClickListener(this);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                imageViewParams.weight = 1;
                imageViewParams.setMargins(margin, margin, margin, margin);
                imageViewParams.gravity = Gravity.CENTER;

                imageView.setLayoutParams(imageViewParams);
                cardImages.add((SquareImageView) imageView);
                linearLayout.addView(imageView);
            }
            secondLayout.addView(linearLayout);
        }
    }

    /**
     * Shuffling the list before assigning images places the target on a random card; round 1 uses
     * five of the eleven distractors, later rounds all eleven.
     */
    private void shuffleCards() {
        Collections.shuffle(cardImages);

        // After shuffling, the first card holds the memorized image and the others get distractors
        cardImages.get(0).setImageResource(correctImageRes);

        for (int i = 1; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(arrowResIds.get(i - 1));
        }
    }

    /**
     * Shows the memorize view, then after roundDelay switches to the picking phase and starts the
     * timer from zero unless the round already ended or the fragment was stopped or detached.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();
            shuffleCards();
            showMemorizeView();
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                        showPickingPhase();
                        startTimer(0);
                    }
                }
            }, roundDelay);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level91Fragment", true);
        }
    }

    private void showMemorizeView() {
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
        imageView.setImageResource(correctImageRes);
        textViewUp.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Slides out the memorize layout and header; only when the hide finishes are the layouts
     * swapped and the prompt and grid slid in, so the grid never appears beside the image.
     */
    private void showPickingPhase() {
        Animation hideAnimation = createHideAnimation();
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);

                textViewUp.setText(getString(R.string.level11_press_picture_memorized));
                textViewUp.startAnimation(createShowAnimation());

                Animation showAnimation = createShowAnimation();
                showAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                secondLayout.startAnimation(showAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        firstLayout.startAnimation(hideAnimation);
        textViewUp.startAnimation(createHideAnimation());
    }


    /**
     * Compares the summed tick scores against the summed limits: with limits totalling 1000 ticks,
     * 300 gives 5 stars, 400 gives 4, 700 gives 3, 900 gives 2, and 950 gives 1.
     */
    @Override
    public void calculateStars() {
        int maxTime = roundTime1 +
                roundTime2 +
                roundTime3 +
                roundTime4;

        int elapsedTime = roundScores.get(1) +
                roundScores.get(2) +
                roundScores.get(3) +
                roundScores.get(4);

        starCount = 1;

        if (elapsedTime < maxTime * 0.35) {
            starCount = 5;
        } else if (elapsedTime < maxTime * 0.45) {
            starCount = 4;
        } else if (elapsedTime < maxTime * 0.75) {
            starCount = 3;
        } else if (elapsedTime < maxTime * 0.92) {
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
     * startRound increments currentRound, so lowering it by one replays the same round, while zero
     * restarts from round 1.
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Drops the callback and card references and marks the round ended, so a queued timer tick or
     * tap does nothing further.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (cardImages != null) {
            cardImages.clear();
            cardImages = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Cancels the timer and every pending UiHandler post, including the delayed switch to the
     * picking phase.
     */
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
            // After a wrong tap, taps are ignored until the wrong animation finishes and sets
            // failReady, then the next tap shows the failed screen.
            if (roundEnded) {
                if (failReady) {
                    showFailedScreen();
                }
                return;
            }

            // A tap during the memorize phase skips the remaining delay; cancelling the pending
            // post keeps nextRound from switching phases a second time.
            if (firstLayout.getVisibility() == View.VISIBLE) {
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null || roundEnded) {
                    return;
                }
                showPickingPhase();
                startTimer(0);
            } else if (v instanceof SquareImageView) {
                if (timer != null) {
                    timer.cancel();
                }

                SquareImageView imageView = (SquareImageView) v;
                // Every tapped card is tinted red before the check, and its elapsed ticks become
                // the round score, lower being better.
                imageView.setBackgroundColor(ColorUtils.redBg);
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;

                // Compares the resource reported by the tapped card with the target; a match on
                // the last round computes stars, otherwise the next round starts.
                if (imageView.getBackgroundImageRes() == correctImageRes) {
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
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level91Fragment");
        }
    }

    /**
     * The inflated view is kept across calls, so views and scores are set up only once, while the
     * progress bar is reset every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 369;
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
