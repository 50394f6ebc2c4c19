/*
 * Runs a three-round memory level: cards show images labeled with numbers, then the same images
 * are reshuffled without numbers and the player must tap them in the numbered order. startRound
 * configures the round and asks the callback to show its intro message, while nextRound builds the
 * grid, deals the numbered cards and starts the memorize timer. When that timer runs out or the
 * player taps, startAnswerStage slides the grid out, redeals the images unlabeled and restarts the
 * timer with the answer limit. onClick checks each card tap against imageResIds, the shared list
 * holding the answer order, and either advances, records the elapsed ticks as the round score, or
 * plays the wrong-answer animation. A Timer thread and the UI thread share the roundEnded,
 * inputEnabled and showingQuestion flags to decide what a tick or a tap may still do.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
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
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class Level109Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Parallel lists filled in grid order, row by row, so index i in each refers to the same card;
     * the shuffle and wrong-answer code read images and labels by this shared index.
     */
    private ArrayList<SquareImageView> cardImages;
    private ArrayList<FrameLayout> cardLayouts;
    private ArrayList<TextView> cardLabels;

    private Timer timer;

    private LinearLayout gridLayout;
    /**
     * Set only after the wrong-answer animation finishes; while true, a tap after the round has
     * ended opens the failure screen.
     */
    private boolean canShowFailure;
    /**
     * Gates card taps and startAnswerStage; it is false while a round is set up and during the
     * slide-out animation.
     */
    private boolean inputEnabled;
    /**
     * Chooses between the time-is-up texts and the wrong-tap texts in showFailedScreen.
     */
    private boolean timeUp;
    /**
     * Length of the memorize stage for the current round; prepareRound converts it to ticks in
     * maxTime.
     */
    private long roundTimeMillis;
    /**
     * True during the memorize stage and through the slide-out animation; while true, a timer
     * expiry or a tap moves on to the answer stage instead of failing.
     */
    private boolean showingQuestion;

    /**
     * Answer-stage limits in ticks for rounds 1 to 3; calculateStars also sums them as the
     * reference total for its thresholds.
     */
    private final int timeRound1 = 13000 / tickInterval;
    private final int timeRound2 = 14500 / tickInterval;
    private final int timeRound3 = 16500 / tickInterval;

    /**
     * Count of correct taps in the answer stage, which is also the index into imageResIds of the
     * image expected next.
     */
    private int tappedCount;
    private int rows;
    private int columns;
    /**
     * Image resources for the round; after shuffleCards its order is the answer order, with
     * memorize-stage card i showing entry i labeled i+1.
     */
    private final List<Integer> imageResIds = new ArrayList<>();

    private void findViews() {

        wrongView = rootView.findViewById(R.id.viewWrong);

        cardLabels = new ArrayList<>();

        // Keyed by round number 1 to 3, holding each round's answer-stage elapsed ticks.
        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        // Passed to callback.showMessage in startRound with each round's intro.
        delay = 10000;
        random = new Random();

        // Taps outside the cards also go through onClick
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        // Rows are stacked vertically; the grid and its rows are made non-clickable, leaving the
        // card frames and the background layout as tap targets.
        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);

        questionView = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(questionView);
    }

    private boolean isShowingQuestion() {
        return showingQuestion;
    }

    private TextView questionView;

    /**
     * Pausing is not allowed in this level, so a blocked pause ends it with the failure dialog for
     * the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    /**
     * Advances currentRound and loads that round's images, grid size and memorize time; the image
     * count matches rows × columns (4 for 2×2, 6 for 3×2) because shuffleCards reads one id per
     * card.
     */
    private void prepareRound() {
        try {
            // restartRound depends on this increment: it lowers or zeroes currentRound before
            // calling startRound.
            currentRound++;
            timeUp = false;
            inputEnabled = false;
            ruleText = getString(R.string.level109_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Cleared so ids from the previous round are not carried over.
            imageResIds.clear();
            if (currentRound == 1) {
                imageResIds.add(R.drawable.ic_yellow_square_1);
                imageResIds.add(R.drawable.ic_yellow_square_3);
                imageResIds.add(R.drawable.ic_yellow_square_9);
                imageResIds.add(R.drawable.ic_yellow_square_12);
                rows = 2;
                columns = 2;
                // Only round 1 shows the level title; later rounds follow a passed round and show
                // a congratulation header.
                headerText = getLevelTitle();
                roundTimeMillis = 5000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                imageResIds.add(R.drawable.ic_level333_r1_i1_1);
                imageResIds.add(R.drawable.ic_level333_r1_i2_1);
                imageResIds.add(R.drawable.ic_level333_r1_i3_1);
                imageResIds.add(R.drawable.ic_level333_r2_i1_1);
                imageResIds.add(R.drawable.ic_level333_r2_i2_1);
                imageResIds.add(R.drawable.ic_level333_r2_i3_1);
                rows = 3;
                columns = 2;
                roundTimeMillis = 13000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                imageResIds.add(R.drawable.ic_level333_r3_i1_1);
                imageResIds.add(R.drawable.ic_level333_r3_i2_1);
                imageResIds.add(R.drawable.ic_level333_r3_i3_1);
                imageResIds.add(R.drawable.ic_level333_r1_i1_2);
                imageResIds.add(R.drawable.ic_level333_r2_i2_3);
                imageResIds.add(R.drawable.ic_level333_r2_i3_3);
                rows = 3;
                columns = 2;
                roundTimeMillis = 19000;
            }
            roundText = getRoundText();
            // Resets the failure state a wrong answer may have left from the previous attempt.
            canShowFailure = false;
            wrongView.setVisibility(View.INVISIBLE);
            // Example: round 2's 13000 ms becomes 13000 / tickInterval ticks; this is only the
            // memorize limit, and startAnswerStage replaces it for the answer stage.
            maxTime = ((int) roundTimeMillis) / tickInterval;
        } catch (Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }


    /**
     * Only sets up the round and shows its intro; the cards are built later in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // The grid must exist before shuffleCards assigns images and labels, and both must be
            // done before the memorize timer starts.
            showingQuestion = true;
            // Clearing roundEnded lets the new timer run, because its tasks cancel themselves
            // while it is true.
            roundEnded = false;
            tappedCount = 0;
            buildCardGrid();
            shuffleCards();
            showMemorizeStage();

        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level109Fragment", true);
        }
    }

    /**
     * Creates rows × columns card frames, each a FrameLayout with the image as child 0 and the
     * number label as child 1; onClick reads the children by these positions. Rows and cards use
     * weight 1, so they share the grid space equally.
     */
    private void buildCardGrid() {
        gridLayout.removeAllViews();
        // cardLabels is created once in findViews and reused, so it has to be cleared here to keep
        // indices aligned; the other two lists are replaced just below.
        if (cardLayouts != null) {
            cardLayouts.clear();
            cardImages.clear();
            cardLabels.clear();
        }
        cardImages = new ArrayList<>(rows * columns);
        cardLayouts = new ArrayList<>(rows * columns);

        final Resources resources = getResources();
        final int cardMarginPx = resources.getDimensionPixelSize(R.dimen.level15_card_margin);
        //for each card we need matching image and frame layout
        SquareImageView imageView;
        FrameLayout frameLayout;
        LinearLayout rowLayout;
        LinearLayout.LayoutParams rowLayoutLayoutParams;
        LinearLayout.LayoutParams cardLayoutParams;
        FrameLayout.LayoutParams cardLp;
        final Activity activity = getActivity();
        for (int i = 0; i < rows; i++) {
            rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowLayoutLayoutParams.weight = 1;
            rowLayout.setLayoutParams(rowLayoutLayoutParams);

            for (int j = 0; j < columns; j++) {
                //Add the frame
                frameLayout = new FrameLayout(activity);
                imageView = new SquareImageView(activity);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                cardLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                cardLp.gravity = Gravity.CENTER;
                imageView.setLayoutParams(cardLp);

                cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardLayoutParams.weight = 1;
                cardLayoutParams.setMargins(cardMarginPx, cardMarginPx, cardMarginPx, cardMarginPx);

                cardLayoutParams.gravity = Gravity.CENTER;
                frameLayout.setLayoutParams(cardLayoutParams);
                frameLayout.addView(imageView);
                // The frame, not the image or label, takes clicks, so onClick receives the
                // FrameLayout.
                frameLayout.setOnClickListener(this);

                AppCompatTextView labelTV = new AppCompatTextView(activity);
                labelTV.setTypeface(AppPreferences.font);
                labelTV.setTextColor(ColorUtils.white);
                labelTV.setShadowLayer(3, 3, 3, ColorUtils.black);
                // The 40 dp label size is converted to pixels because the size is set in
                // COMPLEX_UNIT_PX.
                labelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dpToPx(40f));
                labelTV.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams lbLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lbLp.gravity = Gravity.CENTER;
                labelTV.setLayoutParams(lbLp);
                frameLayout.addView(labelTV);

                cardLabels.add(labelTV);
                cardImages.add(imageView);
                rowLayout.addView(frameLayout);
                cardLayouts.add(frameLayout);
            }

            gridLayout.addView(rowLayout);
        }
    }

    /**
     * Shuffles imageResIds in place, fixing the answer order: card i gets entry i and label i+1.
     * Example: if the shuffle yields [C, A, D, B] on a 2×2 grid, the card showing C is labeled 1
     * and must be tapped first.
     */
    private void shuffleCards() {
        Collections.shuffle(imageResIds);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(imageResIds.get(i));
            final TextView textView = cardLabels.get(i);
            textView.setText("" + (i + 1));
        }
    }

    /**
     * Shuffles a copy, so the images move to new cards while imageResIds keeps the answer order;
     * the labels are cleared, so the player has to recall that order.
     */
    private void shuffleCardsHideNumbers() {
        List<Integer> imageResIdsTmp = new ArrayList<>();
        imageResIdsTmp.addAll(imageResIds);
        Collections.shuffle(imageResIdsTmp);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(imageResIdsTmp.get(i));
            final TextView textView = cardLabels.get(i);
            textView.setText("");
        }
    }

    private void showFailedScreen() {
        try {
            // Returns without action when the fragment is detached, since getString and the
            // callback need it attached.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (timeUp) {
                headerText = getString(R.string.time_is_up);
                ruleText = "";
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }

            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level109Fragment setFailedScreen");
        }
    }


    /**
     * Enables input so a tap can end memorizing early; the timer runs against the maxTime set in
     * prepareRound.
     */
    private void showMemorizeStage() {
        inputEnabled = true;
        showingQuestion = true;
        gridLayout.setVisibility(View.VISIBLE);
        questionView.setText(getString(R.string.level109_ask_first));
        startTimer(0);
    }

    /**
     * Reached from a tap or from the memorize timer; the inputEnabled check lets only the first of
     * them proceed, since it is cleared at once and set again only after the slide-out ends.
     */
    private void startAnswerStage() {
        if (!inputEnabled) {
            return;
        }
        inputEnabled = false;
        timer.cancel();
        // maxTime is set now but takes effect when startTimer runs after the animation; any round
        // other than 1 or 2 uses the round 3 limit.
        if (currentRound == 1) {
            maxTime = timeRound1;
        } else if (currentRound == 2) {
            maxTime = timeRound2;
        } else {
            maxTime = timeRound3;
        }

        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once the grid is off screen, so the redealt images appear only as the grid
                // slides back in.
                shuffleCardsHideNumbers();
                questionView.setText(getString(R.string.level109_ask_second));
                questionView.startAnimation(createSlideInAnimation());
                Animation slideInAnimation = createSlideInAnimation();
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
                showingQuestion = false;
                // The timer restarts from 0, so the answer-stage ticks later stored as the score
                // exclude memorize time.
                startTimer(0);
                inputEnabled = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        gridLayout.startAnimation(slideOutAnimation);
        questionView.startAnimation(createSlideOutAnimation());
    }

    /**
     * Starts a fresh Timer that adds one tick every tickInterval ms, starting at once.
     */
    private void startTimer(int startTicks) {
        // elapsedTicks and the progress bar are set here on the caller's thread and then updated
        // from the Timer thread.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // The previous timer is cancelled so that only one Timer counts ticks at a time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // With a start delay of 0 the first tick runs at once, so elapsedTicks is 1 right after
        // starting from 0.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A stale or stopped timer stops itself on its next tick once the round has
                    // ended or the level is stopped.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    elapsedTicks += 1;
                    progressBar.setProgress(elapsedTicks);
                    // Example: with maxTime of 5, the fifth run reaches the limit; the task is
                    // cancelled first so the limit is handled only once.
                    if (elapsedTicks >= maxTime) {
                        //Time is up!
                        cancel();
                        if (!roundEnded) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                this.cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Checked again on the UI thread because a last correct
                                        // tap or a wrong tap may end the round between the tick
                                        // and this runnable.
                                        if (roundEnded) return;
                                        // At the limit the memorize stage simply moves on; only in
                                        // the answer stage does it count as a time-out failure.
                                        if (isShowingQuestion()) {
                                            startAnswerStage();
                                        } else {
                                            timeUp = true;
                                            showFailedScreen();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level109Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Slides the view in from one own width to the right over 250 ms, slowing down; fillAfter
     * keeps it at its end position.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setDuration(250L); // animation duration
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Slides the view left by its own width over 200 ms, speeding up; fillAfter keeps it off to
     * the left until a slide-in replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }


    /**
     * Sums the answer-stage ticks of rounds 1 to 3 and compares them with the sum of the three
     * answer limits; fewer ticks give more stars: under 60% five, under 70% four, under 80% three,
     * under 92% two, otherwise one. Example: a total at 75% of the limit gives three stars.
     * Entries 1 to 3 of roundScores must all be present.
     */
    @Override
    public void calculateStars() {
        int maxTicks = timeRound1 + timeRound2 + timeRound3;
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalTicks < maxTicks * 0.6) {
            starCount = 5;
        } else if (totalTicks < maxTicks * 0.7) {
            starCount = 4;
        } else if (totalTicks < maxTicks * 0.8) {
            starCount = 3;
        } else if (totalTicks < maxTicks * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Five stars get the good-eye message, and any lower count gets the be-faster message.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * Decrementing before startRound makes prepareRound's increment replay the same round; setting
     * zero restarts from round 1.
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
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Stores 59% of the current round's answer limit, truncated to int; with all three rounds
     * stored this way the total is at most 59% of the summed limits, below the 60% five-star bound
     * in calculateStars. A round outside 1 to 3 stores nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeRound1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeRound2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeRound3 * 0.59));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level109Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any timer task still scheduled stop on its next run, before the
        // timer itself is cancelled.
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
        // When the level stops, the tick timer and any pending UiHandler tasks are cancelled.
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    /**
     * Handles taps on card frames and on the background layout in three phases: after the round
     * ends only a post-animation tap opens the failure screen, during memorizing any tap skips to
     * the answer stage, and in the answer stage a card tap is checked.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (canShowFailure) {
                    showFailedScreen();
                }
                return;
            }
            if (showingQuestion) {
                // Pending UiHandler tasks are cancelled before switching stages.
                UiHandler.cancelAll();
                if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                    startAnswerStage();
                }
                return;
            }
            if (v instanceof FrameLayout && inputEnabled) {
                FrameLayout frameLayout = (FrameLayout) v;
                SquareImageView imageView = (SquareImageView) frameLayout.getChildAt(0);
                // Compares the tapped card's image, as reported by getBackgroundImageRes, with the
                // id the player should tap next in the answer order.
                if (imageView.getBackgroundImageRes() == imageResIds.get(tappedCount)) {
                    tappedCount++;
                    TextView textView = (TextView) frameLayout.getChildAt(1);
                    // The correct card is labeled with its position in the order: 1 for the first
                    // correct tap, 2 for the second, and so on.
                    textView.setText(String.valueOf(tappedCount));
                    if (tappedCount == cardImages.size()) {
                        // Level completed correctly
                        roundEnded = true;
                        timer.cancel();
                        // The round score is the elapsed answer-stage tick count; in
                        // calculateStars a lower score is better.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            //Last round done
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            // The next round's intro is shown at once; its cards are built later
                            // in nextRound.
                            startRound();
                        }
                    }
                } else {
                    animateWrongAnswer();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level109Fragment");
        }
    }

    /**
     * Ends the round, labels each card with the position its image had in the memorized order, and
     * bounces in the wrong-answer view.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            SquareImageView imageView;
            for (int i = 0; i < cardImages.size(); i++) {
                imageView = cardImages.get(i);
                TextView textView = cardLabels.get(i);
                // Example: if a card now shows the image labeled 3 in the memorize stage, indexOf
                // returns 2 and the label shows 3.
                int correctNumber = imageResIds.indexOf(imageView.getBackgroundImageRes()) + 1;
                textView.setText("" + correctNumber);
            }
            // After the bounce, the tap prompt is posted and canShowFailure set, so the next tap
            // reaches showFailedScreen through onClick.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (isAdded()) {
                            postTapToContinue(0L);
                            if (getActivity() == null) {
                                canShowFailure = false;
                                return;
                            }
                            canShowFailure = true;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and set up only once and kept across calls; the progress bar
        // reset and handleExtra run on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 346;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level109, container, false);
            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
