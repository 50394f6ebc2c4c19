/*
 * Runs a three-round picture memory level in which each round shows a grid of distinct pictures
 * numbered 1 to n, then reshuffles them without numbers and expects the player to tap them in
 * numbered order. setupNextRound picks the picture set, grid size and reveal time, and nextRound
 * builds the grid, numbers the pictures by shuffling imageIds in place and starts the reveal
 * timer. A tap or the expiring timer moves to recall through transitionToAnswer, which slides the
 * grid out, reshuffles only the displayed pictures and restarts the timer with the recall limit.
 * Recall taps are checked against imageIds, which stays in numbered order as the answer key. A
 * wrong tap or a timeout fails the round, and finishing the grid stores the elapsed recall ticks,
 * which calculateStars weighs after round 3.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

/**
 *
 * This level displays a grid of numbered pictures for [time]; the user should remember the number shown on top of each picture.
 *
 * So basically 2 screens:
 * First screen is showing the pictures with their numbers for [time] (or until tapped).
 *
 * Second Screen shows the same pictures re-shuffled and with their numbers removed,
 * Basically user should tap the images in the order of the numbers they had on the First Screen.
 */
public class PictureMemoryFragment5 extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Recall-phase limits in timer ticks, one per round. They are derived from milliseconds
     * divided by tickInterval, and they also serve as the reference totals for star scoring.
     */
    private final int roundOneTime;
    private final int roundTwoTime;
    private final int roundThreeTime;

    /**
     * Parallel lists filled in row-major order, so index i is row i / columnCount and column i %
     * columnCount, and the same index addresses the cell, its picture and its number label.
     */
    private ArrayList<FrameLayout> cardCells;
    private ArrayList<SquareImageView> cardImages;
    private ArrayList<TextView> numberLabels;

    // Grid dimensions for current round
    private int rowCount, columnCount;

    // Grid container
    private LinearLayout gridLayout;

    /**
     * Only one Timer is live at a time; startTimer cancels the previous one before scheduling a
     * new one.
     */
    private Timer timer;
    private long roundDuration;
    /**
     * Set once the wrong-tap animation has finished; until then a tap after a wrong answer does
     * nothing, so the failed screen cannot appear mid-animation.
     */
    private boolean resultReady;

    /**
     * inputEnabled blocks taps during the slide animation and prevents transitionToAnswer from
     * running twice. nextExpectedIndex is the zero-based position in imageIds of the picture the
     * player must tap next.
     */
    private boolean inputEnabled;
    private int nextExpectedIndex;

    // Randomly-shuffled image IDs for the current round
    private final List<Integer> imageIds = new ArrayList<>();

    // Phase tracking
    private boolean questionPhase;

    private TextView promptView;

    /**
     * Chooses between the time-up and wrong-image texts in showFailedResult.
     */
    private boolean timedOut;

    /**
     * tickInterval comes from the base class, so these tick counts depend on it. For example,
     * 13000 ms becomes 13000 / tickInterval ticks, truncated by integer division.
     */
    public PictureMemoryFragment5() {
        roundOneTime = 13000 / tickInterval;
        roundTwoTime = 14500 / tickInterval;
        roundThreeTime = 16500 / tickInterval;
    }

    /**
     * Rebuilds the whole grid for the current rowCount and columnCount. Each row and each cell
     * gets weight 1, so the space is split evenly. numberLabels is only cleared and reused, not
     * recreated, so initViews must have created it first.
     */
    private void buildGrid() {
        gridLayout.removeAllViews();
        if (cardCells != null) {
            cardCells.clear();
            cardImages.clear();
            numberLabels.clear();
        }

        cardImages = new ArrayList<>(rowCount * columnCount);
        cardCells = new ArrayList<>(rowCount * columnCount);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int r = 0; r < rowCount; r++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);

            for (int c = 0; c < columnCount; c++) {
                FrameLayout cellLayout = new FrameLayout(activity);
                SquareImageView image = new SquareImageView(activity);
                image.setClickable(false);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                imgParams.gravity = Gravity.CENTER;
                image.setLayoutParams(imgParams);

                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                cellParams.weight = 1;
                cellParams.setMargins(margin, margin, margin, margin);
                cellParams.gravity = Gravity.CENTER;
                cellLayout.setLayoutParams(cellParams);
                cellLayout.addView(image);
                // Each cell FrameLayout holds the picture at child 0 and the label at child 1;
                // onClick reads them back by these indices, so the add order must stay the same.
                cellLayout.setOnClickListener(this);

                TextView numLabel = new AppCompatTextView(activity);
                numLabel.setTypeface(AppPreferences.font);
                numLabel.setTextColor(ColorUtils.white);
                numLabel.setShadowLayer(3f, 3f, 3f, ColorUtils.black);
                numLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dpToPx(40f));
                numLabel.setGravity(Gravity.CENTER);

                // Place number label on top of image
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                labelParams.gravity = Gravity.CENTER;
                numLabel.setLayoutParams(labelParams);

                numberLabels.add(numLabel);
                cellLayout.addView(numLabel);

                cardImages.add(image);
                rowLayout.addView(cellLayout);
                cardCells.add(cellLayout);
            }
            gridLayout.addView(rowLayout);
        }
    }

    /**
     * Slides a view in from one of its own widths to the right to its resting place over 250 ms.
     * fillAfter keeps the final position after the animation ends.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * One-time setup on the first view creation. The root layout also forwards taps here, so a tap
     * anywhere can skip the reveal phase.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        numberLabels = new ArrayList<>();
        roundScores = new android.util.SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        // Display time passed to callback.showMessage for the round intro.
        delay = 10000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);
        promptView = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(promptView);
    }

    private boolean isQuestionPhase() {
        return questionPhase;
    }

    /**
     * Advances to the next round and prepares its texts, picture set, grid size and reveal
     * duration without touching the views. The picture count always equals rowCount * columnCount
     * (4 = 2x2, 6 = 3x2, 9 = 3x3), which shuffleCards and the answer check depend on. All pictures
     * within a round are distinct, so indexOf and the tap comparison can identify a card by its
     * drawable id alone.
     */
    private void setupNextRound() {
        try {
            currentRound++;
            timedOut = false;
            inputEnabled = false;
            ruleText = getString(R.string.level109_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            imageIds.clear();
            if (currentRound == 1) {
                imageIds.add(R.drawable.level28_pic_1);
                imageIds.add(R.drawable.level28_pic_3);
                imageIds.add(R.drawable.level28_pic_4);
                imageIds.add(R.drawable.level28_pic_7);
                rowCount = 2;
                columnCount = 2;
                headerText = getLevelTitle();
                roundDuration = 5000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                imageIds.add(R.drawable.level28_pic_1);
                imageIds.add(R.drawable.level28_pic_7);
                imageIds.add(R.drawable.level28_pic_3);
                imageIds.add(R.drawable.level28_pic_8);
                imageIds.add(R.drawable.level28_pic_5);
                imageIds.add(R.drawable.level28_pic_4);
                rowCount = 3;
                columnCount = 2;
                roundDuration = 13000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                imageIds.add(R.drawable.level28_pic_1);
                imageIds.add(R.drawable.level28_pic_2);
                imageIds.add(R.drawable.level28_pic_3);
                imageIds.add(R.drawable.level28_pic_4);
                imageIds.add(R.drawable.level28_pic_5);
                imageIds.add(R.drawable.level28_pic_6);
                imageIds.add(R.drawable.level28_pic_7);
                imageIds.add(R.drawable.level28_pic_8);
                imageIds.add(R.drawable.level28_pic_9);
                rowCount = 3;
                columnCount = 3;
                roundDuration = 19000;
            }

            roundText = getRoundText();
            resultReady = false;
            wrongView.setVisibility(View.INVISIBLE);
            // Reveal-phase tick limit. The cast applies to roundDuration before the division, so
            // for round 1 this is 5000 / tickInterval ticks.
            maxTime = (int) roundDuration / tickInterval;
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Mirror of the slide-in animation: it moves the view one width to the left over 200 ms and
     * stays there (fillAfter) until the slide-in replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Shuffles imageIds in place and shows imageIds[i] with number i + 1 on card i. After this
     * call, imageIds is ordered by number and acts as the answer key. For example, if imageIds
     * becomes [pic_7, pic_1, ...], pic_7 is number 1.
     */
    private void shuffleCards() {
        Collections.shuffle(imageIds);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(imageIds.get(i));
            numberLabels.get(i).setText((i + 1) + "");
        }
    }

    /**
     * Re-shuffle cards for the recall phase and hide all numbers.
     */
    private void shuffleCardsHideNumbers() {
        // Shuffles a copy so the displayed order changes while imageIds keeps the numbered order
        // that onClick and animateWrongTap compare against.
        List<Integer> shuffled = new ArrayList<>();
        shuffled.addAll(imageIds);
        Collections.shuffle(shuffled);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(shuffled.get(i));
            numberLabels.get(i).setText("");
        }
    }

    /**
     * Sends the failed screen only while the fragment is attached. timedOut selects the time-up
     * header with an empty rule; otherwise the wrong-image texts are used.
     */
    private void showFailedResult() {
        try {
            if (getActivity() != null && isAdded()) {
                if (timedOut) {
                    headerText = getString(R.string.time_is_up);
                    ruleText = "";
                } else {
                    headerText = getString(R.string.you_failed_upper);
                    ruleText = getString(R.string.you_tapped_wrong_image);
                }
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level109Fragment setFailedScreen");
        }
    }

    /**
     * Phase 1: show all cards face-up with numbers for the reveal duration.
     */
    private void beginQuestion() {
        inputEnabled = true;
        questionPhase = true;
        gridLayout.setVisibility(View.VISIBLE);
        promptView.setText(getString(R.string.level109_ask_first));
        // maxTime still holds the reveal limit set in setupNextRound, so this timer ends the
        // reveal phase.
        startTimer(0);
    }

    /**
     * Transition from reveal (phase 1) to recall (phase 2).
     * Cancel the reveal timer, set the recall time, and animate.
     */
    private void transitionToAnswer() {
        if (!inputEnabled) {
            return;
        }
        inputEnabled = false;
        // Both the timer callback and a tap can reach this point; the inputEnabled guard above
        // lets only the first caller through, and cancelling stops the reveal countdown.
        timer.cancel();

        // Set the recall timer based on current round
        if (currentRound == 1) {
            maxTime = roundOneTime;
        } else if (currentRound == 2) {
            maxTime = roundTwoTime;
        } else {
            maxTime = roundThreeTime;
        }

        Animation slideOut = createSlideOutAnimation();
        // The reshuffle happens only after the grid has slid out, so the player never sees the
        // cards swap places. The recall timer starts and input is re-enabled only after that, so
        // taps made during the animation are ignored.
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Re-shuffle and hide numbers for recall
                shuffleCardsHideNumbers();
                promptView.setText(getString(R.string.level109_ask_second));
                promptView.startAnimation(createSlideInAnimation());

                Animation slideIn = createSlideInAnimation();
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

                // Clearing questionPhase before startTimer makes the next timer expiry count as a
                // timeout rather than another transition.
                questionPhase = false;
                startTimer(0);
                inputEnabled = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        gridLayout.startAnimation(slideOut);
        promptView.startAnimation(createSlideOutAnimation());
    }

    /**
     * Restarts the countdown from passedTime against the current maxTime and drives the progress
     * bar once per tickInterval on the Timer's thread. The first run happens immediately and
     * already counts one tick, so the limit is reached after maxTime runs.
     */
    private void startTimer(int passedTime) {
        elapsedTicks = passedTime;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // roundEnded or isStopped stops the countdown on the next tick;
                    // animateWrongTap and a completed grid rely on this as well as on explicit
                    // cancels.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    // On expiry the decision is posted to the UI thread and roundEnded is checked
                    // again there, because a tap may have ended the round between the two threads.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) {
                                            // The same expiry means different things by phase: in
                                            // reveal it moves on to recall, and in recall it fails
                                            // the round as timed out.
                                            if (isQuestionPhase()) {
                                                transitionToAnswer();
                                            } else {
                                                timedOut = true;
                                                showFailedResult();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level109Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Reveal the correct number on each card and animate the wrong-answer indicator;
     * the failed screen is shown on the next tap.
     */
    private void animateWrongTap() {
        try {
            if (!isAdded()) return;
            // Setting roundEnded stops the timer task and routes later taps to the failed-result
            // branch of onClick.
            roundEnded = true;

            // Show correct numbers on each card before showing failed screen
            wrongView.bringToFront();
            // Shows each card's true number. It looks up the card's picture in imageIds, which is
            // in numbered order, and adds 1. For example, a card showing imageIds.get(2) is
            // labelled 3. This needs getBackgroundImageRes to return the same drawable id set
            // through setImageResource.
            for (int i = 0; i < cardImages.size(); i++) {
                int imgRes = cardImages.get(i).getBackgroundImageRes();
                int correctNum = imageIds.indexOf(imgRes) + 1;
                numberLabels.get(i).setText(correctNum + "");
            }

            // Only after the bounce ends is tap-to-continue posted and resultReady set, so the
            // next tap in onClick shows the failed screen.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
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



    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Leaving the level while blocked from pausing counts as a failure, reported with the
        // cannot-be-paused text and an empty tap-to-continue text.
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    @Override
    public void calculateStars() {
        // Compares the total recall ticks used in rounds 1 to 3 with the total recall limits. This
        // needs a stored score for every round, which onClick writes on completion and
        // passRoundWithMaximum writes when a round is skipped.
        int expectedTime = roundOneTime + roundTwoTime + roundThreeTime;
        int realTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // Thresholds are fractions of the limit total. For example, using 75% of it fails the 0.60
        // and 0.70 checks but passes 0.80, which gives 3 stars; 92% or more keeps the default 1
        // star.
        if (realTime < 0.60 * expectedTime)
            starCount = 5;
        else if (realTime < 0.70 * expectedTime)
            starCount = 4;
        else if (realTime < 0.80 * expectedTime)
            starCount = 3;
        else if (realTime < 0.92 * expectedTime)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.you_have_good_eye);
        // Five stars get the good-eye message; any lower count gets the base class's be-faster
        // message.
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupNextRound always increments first, so decrementing here replays the same round,
            // while 0 restarts from round 1.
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
        // Round state must be prepared before the message, because the message shows the header,
        // rule and round texts that setupNextRound just set.
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Starts the reveal phase with a fresh grid and answer key. shuffleCards needs
            // buildGrid to have created the card lists for the new size.
            questionPhase = true;
            roundEnded = false;
            nextExpectedIndex = 0;
            buildGrid();
            shuffleCards();
            beginQuestion();
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level109Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 0.59 of the limit, just under the 0.60 five-star threshold. If every
                    // round is passed this way, the truncated sum stays below 0.60 of the total
                    // and calculateStars gives 5 stars.
                    roundScores.put(1, (int) (0.59 * roundOneTime));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.59 * roundTwoTime));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.59 * roundThreeTime));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level109Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // roundEnded stops any running timer task on its next tick, in addition to the explicit
        // cancel below.
        roundEnded = true;
        if (cardImages != null) {
            cardImages.clear();
            cardImages = null;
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
    public void onClick(View view) {
        try {
            // Branches are checked in order: a finished round only shows the failed screen once
            // resultReady is set, any tap during reveal skips to recall, and only cell taps are
            // judged during recall while input is enabled.
            if (roundEnded) {
                if (resultReady)
                    showFailedResult();
            } else if (isQuestionPhase()) {
                // Pending posted UI work is cancelled before skipping the reveal, and the fragment
                // state is checked again because the view may already be detached or stopped.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null || roundEnded) {
                    return;
                }
                transitionToAnswer();
            } else if (view instanceof FrameLayout && inputEnabled) {
                FrameLayout tappedCell = (FrameLayout) view;
                SquareImageView tappedImage = (SquareImageView) tappedCell.getChildAt(0);
                // Identifies the tapped card by its drawable id. Because a round's pictures are
                // distinct, tapping an already numbered card never matches the next expected id
                // and counts as wrong.
                int clickedResId = tappedImage.getBackgroundImageRes();

                if (clickedResId == imageIds.get(nextExpectedIndex)) {
                    TextView numLabel = (TextView) tappedCell.getChildAt(1);
                    nextExpectedIndex++;
                    // Labels the correctly tapped card with its one-based number, which equals the
                    // incremented index.
                    numLabel.setText(nextExpectedIndex + "");

                    // The round is complete when every card has been tapped in order. The timer is
                    // cancelled so elapsedTicks, the recall ticks used, is the stored score.
                    if (nextExpectedIndex == cardImages.size()) {
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        // After the last round the stars are computed and the success screen is
                        // shown; otherwise the next round's intro starts through startRound.
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    }
                } else {
                    animateWrongTap();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level109Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view re-creation, so score, level and view setup run only once,
        // while the progress reset and argument handling below run every time.
        if (rootView == null) {
            initScores();
            levelNumber = 193;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level109, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
