/*
 * Runs a three-round memory level. A grid of images is shown with order numbers, then reshuffled
 * without them, and the player must tap the images in the remembered order. startRound advances
 * the round and loads its images and times; nextRound builds the grid and starts the memorize
 * timer. When that timer ends or the player taps, startAnswerPhase slides the grid out, reshuffles
 * it and starts the answer timer. A background Timer counts ticks and hands expiry to the UI
 * thread, while onClick checks each tap against imageResources, whose shuffled order is the target
 * sequence. The flags roundEnded, showingPrompt and inputEnabled decide which of these steps may
 * run.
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

/**
 * Level where the player memorizes the numbered order of images and then taps them in that order.
 */
public class LevelMemoryFragment extends BaseLevelFragment implements View.OnClickListener {

    private LinearLayout gridContainer;
    private TextView promptView;
    /**
     * Parallel lists indexed by card position in row-major order: index i in each list refers to
     * the same card, as built by buildGrid.
     */
    private ArrayList<FrameLayout> cardLayouts;
    private ArrayList<SquareImageView> cardImages;
    private ArrayList<TextView> cardLabels;
    /**
     * Holds the round's images. After shuffleAndLabelCards, its order is the order the player must
     * tap, and shuffleImagesOnly shuffles only a copy of it. Ids must be distinct within a round,
     * because matching and indexOf stop at the first equal id.
     */
    private final List<Integer> imageResources;
    private Timer timer;
    private int rowCount;
    private int columnCount;
    /**
     * True only while a tap may act. It blocks a second phase change during the slide-out and
     * blocks card taps before the answer grid is ready.
     */
    private boolean inputEnabled;
    /**
     * True from nextRound until the answer grid has started sliding back in. The timer and onClick
     * use it to tell the memorize phase from the answer phase.
     */
    private boolean showingPrompt;
    /**
     * Set when the answer timer runs out, so showFailedScreen picks the time-up message instead of
     * the wrong-tap one.
     */
    private boolean timeUp;
    /**
     * Memorize duration in milliseconds for the current round; setupRules turns it into maxTime
     * ticks.
     */
    private long timeLimit;
    /**
     * Count of correct taps so far, which is also the index in imageResources of the next expected
     * image.
     */
    private int matchedCount;
    /**
     * Set once the wrong-tap animation ends, so that the next tap while roundEnded opens the
     * failure screen.
     */
    private boolean failureReady;
    /**
     * Answer-phase limits in ticks, from integer division of milliseconds by tickInterval;
     * calculateStars also uses them as its scale.
     */
    private final int timeLimitLevel1 = 13000 / tickInterval;
    private final int timeLimitLevel2 = 14500 / tickInterval;
    private final int timeLimitLevel3 = 16500 / tickInterval;

    public LevelMemoryFragment() {
        imageResources = new ArrayList<>();
    }

    private boolean isShowingPrompt() {
        return showingPrompt;
    }

    /**
     * Runs once per inflated root view. cardLabels is created here and only cleared later, while
     * buildGrid recreates the other card lists. The root-area click listener lets a tap anywhere
     * end the memorize phase.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        cardLabels = new ArrayList<>();
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        gridContainer = rootView.findViewById(R.id.second_layout);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setClickable(false);
        promptView = rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(promptView);
    }

    /**
     * Advances currentRound and loads that round's image set, grid size and memorize time;
     * restartRound relies on this increment. Each image list has exactly rowCount × columnCount
     * entries (4 for 2×2, 6 for 3×2), which the index loops over cardImages require.
     */
    private void setupRules() {
        try {
            currentRound++;
            timeUp = false;
            inputEnabled = false;
            ruleText = getString(R.string.level109_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            imageResources.clear();
            if (currentRound == 1) {
                imageResources.add(R.drawable.ic_level364_r3_i3_1);
                imageResources.add(R.drawable.ic_level364_r1_i1_2);
                imageResources.add(R.drawable.ic_level364_r2_i2_3);
                imageResources.add(R.drawable.ic_level364_r2_i3_3);
                rowCount = 2;
                columnCount = 2;
                // Round 1 shows the level title; later rounds open with a congratulation, since
                // onClick calls startRound right after a round is solved.
                headerText = getLevelTitle();
                timeLimit = 5000L;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                imageResources.add(R.drawable.ic_level364_r1_i1_1);
                imageResources.add(R.drawable.ic_level364_r1_i2_1);
                imageResources.add(R.drawable.ic_level364_r1_i3_1);
                imageResources.add(R.drawable.ic_level364_r2_i1_1);
                imageResources.add(R.drawable.ic_level364_r2_i2_1);
                imageResources.add(R.drawable.ic_level364_r2_i3_1);
                rowCount = 3;
                columnCount = 2;
                timeLimit = 13000L;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                imageResources.add(R.drawable.ic_level364_r3_i1_1);
                imageResources.add(R.drawable.ic_level364_r3_i2_1);
                imageResources.add(R.drawable.ic_level364_r3_i3_1);
                imageResources.add(R.drawable.ic_level364_r1_i1_2);
                imageResources.add(R.drawable.ic_level364_r2_i2_3);
                imageResources.add(R.drawable.ic_level364_r2_i3_3);
                rowCount = 3;
                columnCount = 2;
                timeLimit = 19000L;
            }
            roundText = getRoundText();
            // Cleared so that a tap made between a solved round and the next nextRound does not
            // open the failure screen.
            failureReady = false;
            wrongView.setVisibility(View.INVISIBLE);
            // The cast applies to timeLimit before the division, so 5000 ms becomes 5000 /
            // tickInterval whole ticks of memorize time.
            maxTime = (int) timeLimit / tickInterval;
        } catch (Throwable tr) {
            Logger.logException(tr, "Level91 nextRules()");
        }
    }

    /**
     * Rebuilds the grid from scratch. Each row and each card has weight 1, so rows share the
     * height and cards share a row's width equally. Each card is a FrameLayout whose child 0 is
     * the image and child 1 the number label, and onClick depends on that child order.
     */
    private void buildGrid() {
        gridContainer.removeAllViews();
        if (cardLayouts != null) {
            cardLayouts.clear();
            cardImages.clear();
            cardLabels.clear();
        }
        cardImages = new ArrayList<>(rowCount * columnCount);
        cardLayouts = new ArrayList<>(rowCount * columnCount);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        // Cards are appended row by row. With 3 rows and 2 columns, the card at row 1, column 0
        // gets index 2 and is later labelled 3.
        for (int row = 0; row < rowCount; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1.0F;
            rowLayout.setLayoutParams(rowParams);
            for (int column = 0; column < columnCount; column++) {
                FrameLayout cardLayout = new FrameLayout(activity);
                SquareImageView imageView = new SquareImageView(activity);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                imageParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(imageParams);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1.0F;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
                cardLayout.setLayoutParams(cardParams);
                cardLayout.addView(imageView);
                // The card container, not the image, receives clicks, which is why onClick checks
                // for a FrameLayout.
                cardLayout.setOnClickListener(this);
                AppCompatTextView number = new AppCompatTextView(activity);
                number.setTypeface(AppPreferences.font);
                number.setTextColor(AppUtils.ColorUtils.white);
                number.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
                number.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.ViewUtils.dpToPx(40));
                number.setGravity(Gravity.CENTER);

                FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                numberParams.gravity = Gravity.CENTER;
                number.setLayoutParams(numberParams);

                cardLayout.addView(number);
                cardLabels.add(number);
                cardImages.add(imageView);
                rowLayout.addView(cardLayout);
                cardLayouts.add(cardLayout);
            }
            gridContainer.addView(rowLayout);
        }
    }

    /**
     * Shuffles imageResources in place, which fixes this round's target order, then numbers the
     * cards 1..n so that card i shows the i-th image of that order.
     */
    private void shuffleAndLabelCards() {
        Collections.shuffle(imageResources);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(imageResources.get(i));
            cardLabels.get(i).setText(i + 1 + "");
        }
    }

    /**
     * Shuffles a copy so images land in new positions while imageResources keeps the memorized
     * order. Labels are cleared here and refilled as the player taps correctly.
     */
    private void shuffleImagesOnly() {
        List<Integer> pool = new ArrayList<>();
        pool.addAll(imageResources);
        Collections.shuffle(pool);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(pool.get(i));
            cardLabels.get(i).setText("");
        }
    }

    /**
     * Moves the view from one parent width to the right into place over 250 ms, decelerating;
     * fillAfter keeps the final position.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT, 0.0F,
                Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
        slideIn.setDuration(250L);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    /**
     * Moves the view one parent width to the left over 200 ms, accelerating. fillAfter keeps it
     * off screen until a slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, -1.0F,
                Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200L);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    /**
     * Chooses the failure texts from timeUp: time up gives an empty rule, while a wrong tap states
     * the reason. Nothing happens once the fragment is detached.
     */
    private void showFailedScreen() {
        try {
            final Activity activity = getActivity();
            if (activity == null || !isAdded()) return;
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
        } catch (final Throwable tr) {
            Logger.logException(tr, "Level109Fragment setFailedScreen");
        }
    }

    /**
     * Records 0.59 of each round's answer limit, just under the 0.6 threshold in calculateStars.
     * For example, a limit of 130 ticks stores 76 (76.7 truncated). With all three rounds stored
     * this way, the total stays below 0.6 of the combined limit, which gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.59 * timeLimitLevel1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.59 * timeLimitLevel2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.59 * timeLimitLevel3));
                }
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in passRoundWithMaximum in Level109Fragment");
        }
    }

    /**
     * Only prepares the texts and shows the intro message with the delay set in initViews;
     * nextRound builds the grid.
     */
    @Override
    public void startRound() {
        setupRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Drops the callback and marks the round ended, so any pending timer tick or queued UI
     * runnable stops without acting.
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

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A level that cannot be paused ends as a failure with its own message and an empty
        // continue text.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Starts the round that startRound prepared: a fresh grid, numbered shuffled cards, then the
     * memorize timer. matchedCount resets so that matching starts from the first image.
     */
    @Override
    public void nextRound() {
        try {
            showingPrompt = true;
            roundEnded = false;
            matchedCount = 0;
            buildGrid();
            shuffleAndLabelCards();
            startMemorizePhase();
        } catch (Throwable tr) {
            Logger.reportException(tr, "nextRound Level109Fragment", true);
        }
    }

    /**
     * Compares the summed answer ticks of rounds 1 to 3 with the summed limits, so all three
     * entries must exist. For example, with a combined limit of 1000 ticks, a total of 650 is
     * under 700 but not under 600, giving 4 stars. A total of 920 or more keeps the default of 1.
     */
    @Override
    public void calculateStars() {
        int timeLimitTotal = timeLimitLevel1 + timeLimitLevel2 + timeLimitLevel3;
        int userTotalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (userTotalTime < 0.6 * timeLimitTotal) {
            starCount = 5;
        } else if (userTotalTime < 0.7 * timeLimitTotal) {
            starCount = 4;
        } else if (userTotalTime < 0.8 * timeLimitTotal) {
            starCount = 3;
        } else if (userTotalTime < 0.92 * timeLimitTotal) {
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
     * With tryAgain, the round number steps back so that the increment in setupRules replays the
     * same round. Otherwise it returns to 0 and play restarts at round 1.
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
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in initForTryAgain:");
        }
    }

    /**
     * Memorize phase: the timer runs for the maxTime set by setupRules, and either its expiry or a
     * tap moves on to startAnswerPhase.
     */
    private void startMemorizePhase() {
        inputEnabled = true;
        showingPrompt = true;
        gridContainer.setVisibility(View.VISIBLE);
        promptView.setText(getString(R.string.level109_ask_first));
        startTimer(0);
    }

    /**
     * The inputEnabled guard makes the change happen once when a tap and the timer expiry both
     * arrive, and ignores taps during the slide-out. maxTime switches to the answer limit, but the
     * new timer starts only after the grid has slid out and been reshuffled.
     */
    private void startAnswerPhase() {
        if (!inputEnabled) {
            return;
        }
        inputEnabled = false;
        timer.cancel();
        if (currentRound == 1) {
            maxTime = timeLimitLevel1;
        } else if (currentRound == 2) {
            maxTime = timeLimitLevel2;
        } else {
            maxTime = timeLimitLevel3;
        }
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Images are reshuffled while fillAfter still holds the grid off screen.
                shuffleImagesOnly();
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
                gridContainer.startAnimation(slideIn);
                showingPrompt = false;
                // The answer timer starts together with the 250 ms slide-in, so the slide-in
                // counts toward the answer time.
                startTimer(0);
                inputEnabled = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        gridContainer.startAnimation(slideOut);
        promptView.startAnimation(createSlideOutAnimation());
    }

    /**
     * Replaces any running timer with one that fires every tickInterval, the first time at once,
     * so the first tick sets elapsedTicks to startTicks + 1. The task runs on the Timer thread,
     * and on reaching maxTime it posts the phase change to the UI thread.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops quietly once the round has ended or the level has stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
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
                                        // Checked again on the UI thread because the round may end
                                        // between posting and running.
                                        if (!roundEnded) {
                                            // Memorize time over moves on to answering; answer time over fails the round
                                            if (isShowingPrompt()) {
                                                startAnswerPhase();
                                            } else {
                                                timeUp = true;
                                                showFailedScreen();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable tr) {
                    Logger.logException(tr, "startTimer Level109Fragment");
                }
            }
        }, 0L, tickInterval);
    }

    /**
     * During memorize, any tap skips ahead. In the answer phase, a card tap counts only if its
     * image equals the next one in imageResources, which relies on getBackgroundImageRes reporting
     * the id given to setImageResource.
     */
    @Override
    public void onClick(View view) {
        try {
            if (roundEnded) {
                // After a wrong tap, this is the tap that opens the failure screen; while
                // failureReady is false the tap is ignored.
                if (failureReady) showFailedScreen();
                return;
            }
            if (showingPrompt) {
                UiHandler.cancelAll();
                if (isAdded() && !isStopped) {
                    Activity activity = getActivity();
                    if (activity != null && !roundEnded) {
                        startAnswerPhase();
                    }
                }
            } else if (view instanceof FrameLayout && inputEnabled) {
                FrameLayout cardLayout = (FrameLayout) view;
                SquareImageView imageView = (SquareImageView) cardLayout.getChildAt(0);
                // Example: in a 2×2 round with matchedCount 2, only the card now showing
                // imageResources.get(2) counts, and it gets label 3.
                if (imageView.getBackgroundImageRes() == imageResources.get(matchedCount)) {
                    matchedCount++;
                    TextView label = (TextView) cardLayout.getChildAt(1);
                    label.setText(String.valueOf(matchedCount));
                    if (matchedCount == cardImages.size()) {
                        roundEnded = true;
                        timer.cancel();
                        // The round score is the number of answer ticks used; calculateStars
                        // treats lower scores as better.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            // Goes straight to the next round's intro message, and roundEnded
                            // stays true until nextRound resets it.
                            startRound();
                        }
                    }
                } else {
                    showWrongTapAnimation();
                }
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "onClick Level109Fragment");
        }
    }

    /**
     * Ends the round and labels each card with the 1-based position of its image in
     * imageResources, so the whole memorized sequence is shown after a mistake.
     */
    private void showWrongTapAnimation() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            // Reveal the correct order number on every card
            for (int i = 0; i < cardImages.size(); i++) {
                SquareImageView imageView = cardImages.get(i);
                TextView numberView = cardLabels.get(i);
                int number = imageResources.indexOf(imageView.getBackgroundImageRes());
                numberView.setText(number + 1 + "");
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        // failureReady becomes true only while an activity is attached, so a later
                        // tap can show the failure screen.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            failureReady = false;
                        } else {
                            failureReady = true;
                        }
                    } catch (Throwable tr) {
                        Logger.logException(tr, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * The view is inflated and set up only on the first call. Later calls reuse rootView and just
     * reset the progress bar and reread the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 380;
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
