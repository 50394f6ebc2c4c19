/*
 * Runs a three-round memory level: each round lays out a grid of numbered pictures (2×2, then 3×2,
 * then 3×3), gives the player time to study them, then reshuffles the pictures without numbers and
 * asks for them to be tapped in their numbered order. startRound loads the round's pictures and
 * timings through prepareLevel and asks the callback to show the intro message; nextRound then
 * builds the grid, numbers it and starts the study timer. The study timer running out, or any tap
 * during study, leads to transitionToSecondPhase, which swaps in the answer time limit, slides the
 * cards out, reshuffles them and restarts the timer. onClick checks each tap against the numbered
 * order held in imageResIds. A complete sequence records the elapsed answer ticks as the round
 * score, while a wrong tap or the answer timer running out leads to the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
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
import android.widget.ProgressBar;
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level109Fragment4 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Picture ids for the current round. shuffleCards shuffles this list in place, so afterwards
     * index k holds the picture labelled k+1. onClick and showWrongAnimation read that order from
     * here, which is why the answer-phase reshuffle works on a copy.
     */
    private final List<Integer> imageResIds = new ArrayList<>();
    private ArrayList<FrameLayout> cardLayouts;
    private ArrayList<SquareImageView> cardImages;
    private ArrayList<TextView> cardLabels;
    private LinearLayout cardContainer;
    private TextView questionText;
    /**
     * Number of cards tapped correctly in the answer phase, which is also the index in imageResIds
     * of the picture expected next; nextRound resets it to 0.
     */
    private int tapIndex;
    /**
     * True during the study phase; the timer and onClick read it to decide whether a time-out or a
     * tap starts the answer phase, or instead counts as failure or a card check.
     */
    private boolean questionPending;
    /**
     * Cleared while the cards slide out and back in, so card taps are ignored then and a second
     * call to transitionToSecondPhase returns early.
     */
    private boolean inputEnabled;
    private boolean timeUp;
    /**
     * Set once the wrong-tap animation has finished; only then does a tap open the failed screen.
     */
    private boolean failedScreenReady;
    private Timer timer;
    /**
     * Answer-phase limits per round, in timer ticks (milliseconds divided by tickInterval).
     * calculateStars and passRoundWithMaximum also score against these.
     */
    private final int timeLimitRound1 = 13000 / tickInterval;
    private final int timeLimitRound2 = 14500 / tickInterval;
    private final int timeLimitRound3 = 16500 / tickInterval;
    private int rowCount;
    private int columnCount;
    /**
     * Study-phase length for the round, set by prepareLevel and converted to ticks there.
     */
    private long roundTimeMillis;

    public Level109Fragment4() {
    }

    private boolean isQuestionPending() {
        return questionPending;
    }

    /**
     * Marks the round as ended, so the timer task cancels itself on its next tick. It writes on
     * each card the number its picture had in the study phase (indexOf + 1), revealing the right
     * order: a card whose picture sits at index 2 of imageResIds shows 3. After the bounce a
     * tap-to-continue prompt is posted, and failedScreenReady lets the next tap open the failed
     * screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            roundEnded = true;
            wrongView.bringToFront();
            for (int i = 0; i < cardImages.size(); i++) {
                SquareImageView squareImageView = cardImages.get(i);
                TextView label = cardLabels.get(i);
                label.setText("" + (imageResIds.indexOf((squareImageView.getBackgroundImageRes())) + 1) + "");
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0);

                        // With no activity the flag stays false, so later taps do nothing.
                        if (getActivity() == null) {
                            failedScreenReady = false;
                            return;
                        }
                        failedScreenReady = true;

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
     * Runs once, from onCreateView, when the root view is first inflated. The root layout's click
     * listener sends taps anywhere on screen to onClick, so a tap can end the study phase early.
     */
    private void bindViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        cardLabels = new ArrayList<>();

        // Round scores are keyed by round number 1 to 3.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        cardContainer = (LinearLayout) rootView.findViewById(R.id.second_layout);
        cardContainer.setOrientation(LinearLayout.VERTICAL);
        cardContainer.setClickable(false);
        questionText = (TextView) rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(questionText);
    }

    /**
     * Advances currentRound first, so restartRound picks the round to load by adjusting
     * currentRound before this runs. Rounds 1, 2 and 3 get 4, 6 and 9 pictures, matching rowCount
     * × columnCount, and 5, 13 and 19 seconds of study time.
     */
    private void prepareLevel() {
        try {
            currentRound++;
            timeUp = false;
            inputEnabled = false;

            ruleText = getString(R.string.level109_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            imageResIds.clear();

            if (currentRound == 1) {
                imageResIds.add(R.drawable.ic_level236_r1_1);
                imageResIds.add(R.drawable.ic_level236_r1_3);
                imageResIds.add(R.drawable.ic_level236_r1_5);
                imageResIds.add(R.drawable.ic_level236_r1_6);
                rowCount = 2;
                columnCount = 2;
                headerText = getLevelTitle();
                roundTimeMillis = 5 * 1000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                imageResIds.add(R.drawable.ic_level236_r1_1);
                imageResIds.add(R.drawable.ic_level236_r1_2);
                imageResIds.add(R.drawable.ic_level236_r1_3);
                imageResIds.add(R.drawable.ic_level236_r1_4);
                imageResIds.add(R.drawable.ic_level236_r1_5);
                imageResIds.add(R.drawable.ic_level236_r1_6);
                rowCount = 3;
                columnCount = 2;
                roundTimeMillis = 13 * 1000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                imageResIds.add(R.drawable.ic_level236_r1_1);
                imageResIds.add(R.drawable.ic_level236_r1_2);
                imageResIds.add(R.drawable.ic_level236_r1_3);
                imageResIds.add(R.drawable.ic_level236_r1_4);
                imageResIds.add(R.drawable.ic_level236_r1_5);
                imageResIds.add(R.drawable.ic_level236_r1_6);
                imageResIds.add(R.drawable.ic_level236_r1_7);
                imageResIds.add(R.drawable.ic_level236_r1_8);
                imageResIds.add(R.drawable.ic_level236_r1_9);
                rowCount = 3;
                columnCount = 3;
                roundTimeMillis = 19 * 1000;
            }

            roundText = getRoundText();

            failedScreenReady = false;

            wrongView.setVisibility(View.INVISIBLE);

            // The cast applies to roundTimeMillis before the integer division; if tickInterval
            // were 50, round 1's 5000 ms would give 100 ticks.
            this.maxTime = (int) roundTimeMillis / tickInterval;
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Rebuilds the grid from scratch each round: rowCount rows of equal weight, each with
     * columnCount equal-weight card frames. Every frame holds the picture as child 0 and the
     * number label as child 1, an order onClick relies on. cardImages, cardLabels and cardLayouts
     * are filled in the same row-major order, so index i is the same card in all three.
     */
    private void buildCardGrid() {
        cardContainer.removeAllViews();
        if (cardLayouts != null) {
            cardLayouts.clear();
            cardImages.clear();
            cardLabels.clear();
        }
        // cardLabels is created once in bindViews and only cleared here, while the other two lists
        // are replaced.
        cardImages = new ArrayList<>(rowCount * columnCount);
        cardLayouts = new ArrayList<>(rowCount * columnCount);

        int spacing = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity context = getActivity();

        for (int row = 0; row < rowCount; row++) {
            LinearLayout cardRow = new LinearLayout(context);
            cardRow.setClickable(false);
            cardRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowLparams.weight = 1.0f;
            cardRow.setLayoutParams(rowLparams);

            for (int col = 0; col < columnCount; col++) {
                FrameLayout cardFrame = new FrameLayout(context);

                SquareImageView cardImage = new SquareImageView(context);
                cardImage.setClickable(false);
                cardImage.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams imgLparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imgLparams.gravity = Gravity.CENTER;
                cardImage.setLayoutParams(imgLparams);

                LinearLayout.LayoutParams cardLparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardLparams.weight = 1.0f;
                cardLparams.setMargins(spacing, spacing, spacing, spacing);
                cardLparams.gravity = Gravity.CENTER;
                cardFrame.setLayoutParams(cardLparams);
                cardFrame.addView(cardImage);
                // Every card frame reports taps to onClick.
                cardFrame.setOnClickListener(this);

                AppCompatTextView countLabel = new AppCompatTextView(context);
                countLabel.setTypeface(AppPreferences.font);
                countLabel.setTextColor(AppUtils.ColorUtils.white);
                countLabel.setShadowLayer(3.0f, 3.0f, 3.0f, AppUtils.ColorUtils.black);
                countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.ViewUtils.dpToPx(40.0f));
                countLabel.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams labelLparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                labelLparams.gravity = Gravity.CENTER;
                countLabel.setLayoutParams(labelLparams);
                cardFrame.addView(countLabel);
                cardLabels.add(countLabel);
                cardImages.add(cardImage);
                cardRow.addView(cardFrame);
                cardLayouts.add(cardFrame);
            }
            cardContainer.addView(cardRow);
        }
    }

    /**
     * Labels card i with i+1 after shuffling imageResIds itself, which fixes the order the player
     * must repeat: the picture at list index k carries number k+1.
     */
    private void shuffleCards() {
        Collections.shuffle(imageResIds);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(imageResIds.get(i));
            cardLabels.get(i).setText("" + (i + 1) + "");
        }
    }

    /**
     * Shuffling a copy keeps imageResIds in the numbered order onClick checks against; labels are
     * blanked so the numbers must be recalled.
     */
    private void shuffleCardsHidden() {
        List<Integer> shuffled = new ArrayList<>();
        shuffled.addAll(imageResIds);
        Collections.shuffle(shuffled);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(shuffled.get(i));
            cardLabels.get(i).setText("");
        }
    }

    /**
     * Starts the study phase; the timer counts up to the maxTime prepareLevel set from
     * roundTimeMillis.
     */
    private void showFirstQuestion() {
        inputEnabled = true;
        questionPending = true;
        cardContainer.setVisibility(View.VISIBLE);
        questionText.setText(getString(R.string.level109_ask_first));
        startTimer(0);
    }

    /**
     * Reached when the study timer expires or a tap comes during study; the inputEnabled check
     * lets it run only once even if both happen. It cancels the study timer and sets maxTime to
     * the round's answer limit (round 3, or any other value, uses the third). Only when the
     * slide-out ends are the cards reshuffled, the second question shown, everything slid back in,
     * the phase flag cleared and the answer timer restarted from 0.
     */
    private void transitionToSecondPhase() {
        if (!inputEnabled) {
            return;
        }
        inputEnabled = false;
        timer.cancel();

        if (currentRound == 1) {
            this.maxTime = timeLimitRound1;
        } else if (currentRound == 2) {
            this.maxTime = timeLimitRound2;
        } else {
            this.maxTime = timeLimitRound3;
        }


        Animation outAnim = createSlideOutAnimation();
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                shuffleCardsHidden();
                questionText.setText(getString(R.string.level109_ask_second));
                questionText.startAnimation(createEnterAnimation());

                Animation inAnim = createEnterAnimation();
                inAnim.setAnimationListener(new Animation.AnimationListener() {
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
                cardContainer.startAnimation(inAnim);

                // Until here, taps still reach transitionToSecondPhase, which returns because
                // inputEnabled is false.
                questionPending = false;
                startTimer(0);
                inputEnabled = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        cardContainer.startAnimation(outAnim);
        questionText.startAnimation(createSlideOutAnimation());
    }

    private Animation createSlideOutAnimation() {
        // The view slides one parent width to the left, and fillAfter keeps it off-screen until the
        // slide-in starts.
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setRepeatCount(0);
        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    /**
     * Slides the view in from one parent width to the right over 250 ms, slowing down; fillAfter
     * keeps it in its final place.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);
        return slide;
    }

    /**
     * Restarts counting from initialTick on a fresh Timer, cancelling any previous one so that
     * only one task ticks. The task runs on the Timer's background thread every tickInterval ms,
     * starting at once; what happens at the limit is posted to the activity's UI thread.
     */
    private void startTimer(int initialTick) {
        this.elapsedTicks = initialTick;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // This is how a finished round, a wrong tap or a stopped level halts the
                    // ticking.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // The task cancels itself at the limit, so the time-out is handled once.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {

                            Activity context = getActivity();

                            if (context == null) {
                                cancel();
                                return;
                            }
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the round may have ended between the
                                    // tick and this posted run.
                                    if (!roundEnded) {
                                        // Time for memorizing ends by moving on; time for answering ends in failure
                                        if (isQuestionPending()) {
                                            transitionToSecondPhase();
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
                    Logger.logException(e, "startTimer Level109Fragment");
                }
            }
        }, 0, tickInterval);
    }

    private void showFailedScreen() {
        try {
            if (getActivity() == null || !isAdded()) return;

            // timeUp selects the time-out texts; otherwise the failure came from a wrong tap.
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
        } catch (Throwable e) {
            Logger.logException(e, "Level109Fragment setFailedScreen");
        }
    }

    /**
     * Pausing this level counts as failing it.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Sums the three recorded answer times in ticks and compares the total with fractions of the
     * summed answer limits: below 60% gives 5 stars, below 70% gives 4, below 80% gives 3, below
     * 92% gives 2, otherwise 1. With a combined limit of 200 ticks, a total of 130 lies between
     * 120 and 140 and earns 4 stars.
     */
    @Override
    public void calculateStars() {

        int timeLimit = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (score < timeLimit * 0.6) {
            starCount = 5;
        } else if (score < timeLimit * 0.7) {
            starCount = 4;
        } else if (score < timeLimit * 0.8) {
            starCount = 3;
        } else if (score < timeLimit * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) return getString(R.string.you_have_good_eye);
        else return getBeFasterMessage();
    }

    /**
     * tryAgain steps currentRound back by one so prepareLevel's increment reloads the same round;
     * otherwise resetting to 0 makes it load round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {


            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Loads the next round's data and shows its intro message; the grid and timer are set up later
     * by nextRound.
     */
    @Override
    public void startRound() {
        prepareLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText,
                roundText, delay);
    }

    /**
     * Resets the per-round tap state, builds and numbers the grid, and begins the study phase.
     * buildCardGrid must run before shuffleCards, which writes into the card lists it fills.
     */
    @Override
    public void nextRound() {
        try {
            questionPending = true;
            roundEnded = false;
            tapIndex = 0;
            buildCardGrid();
            shuffleCards();
            showFirstQuestion();
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level109Fragment", true);
        }
    }

    /**
     * Records 59% of the current round's answer limit as its score, just under the 60% line
     * calculateStars uses for five stars; the cast truncates, so a 130-tick limit stores 76.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.59));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level109Fragment");

        }
    }

    /**
     * Setting roundEnded makes any tick still scheduled cancel itself; the callback and card list
     * are dropped and the timer cancelled.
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
        if (timer != null) timer.cancel();
    }

    /**
     * Cancels the timer and anything still queued through UiHandler when the level stops.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
        UiHandler.cancelAll();
    }

    /**
     * Handles taps from the root layout and every card frame in three states. After the round
     * ends, it only opens the failed screen once the wrong animation allows it. During study, any
     * tap ends study early. While answering, a card tap is checked against imageResIds at
     * tapIndex.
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

            if (questionPending) {
                // Anything still queued through UiHandler is cancelled before leaving the study
                // phase.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null) return;

                if (!roundEnded) {
                    transitionToSecondPhase();
                }

                return;
            }

            // Taps on the root layout, and taps while the cards slide, are dropped here.
            if (!(v instanceof FrameLayout) || !inputEnabled) return;

            FrameLayout tappedFrame = (FrameLayout) v;
            SquareImageView tappedImage = (SquareImageView) tappedFrame.getChildAt(0);

            // Cards must be tapped in the order in which they were numbered before the reshuffle
            if (tappedImage.getBackgroundImageRes() == imageResIds.get(tapIndex)) {
                TextView countLabel = (TextView) tappedFrame.getChildAt(1);
                tapIndex++;
                countLabel.setText(String.valueOf(tapIndex));

                // All cards found: elapsedTicks counts only answer-phase ticks, since the timer
                // restarted from 0 at the phase change, so a lower score is better.
                if (tapIndex == cardImages.size()) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);

                    // After the last round stars are computed; otherwise startRound loads the next
                    // round.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                }
            } else {
                showWrongAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level109Fragment");
        }
    }

    /**
     * The view is inflated and bound only the first time; a recreated view reuses rootView and
     * just resets the progress bar. totalRounds matches the three rounds prepareLevel knows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();

            levelNumber = 273;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level109, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
