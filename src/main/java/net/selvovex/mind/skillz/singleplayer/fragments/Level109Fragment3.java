/*
 * Runs a three-round memory level: each round fills a grid with flag cards numbered 1..n in a
 * random order, gives the player a timed study phase, then reshuffles the same cards without
 * numbers and asks for them to be tapped in the studied order. startRound picks the round's cards,
 * grid size and study time and shows the rule message; nextRound builds the grid and starts the
 * study timer. Study time running out, or a tap, moves to the answer phase through a
 * slide-out/slide-in animation. A java.util.Timer counts ticks off the UI thread and hands each
 * expiry back to the UI thread. Answer-phase tick counts are stored per round and turned into
 * stars after round three.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class Level109Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    private LinearLayout gridLayout;
    private TextView questionText;
    /**
     * Card drawables in the order shown during the study phase; the answer phase must reproduce
     * this order, so only shuffleAndAssignCards may reorder it.
     */
    private List<Integer> cardValues;
    private ArrayList<FrameLayout> cardLayouts;
    private ArrayList<SquareImageView> cardImages;
    private ArrayList<TextView> cardLabels;
    private int rows;
    private int columns;
    /**
     * Index into cardValues of the next card the player must tap; it also equals the number of
     * cards matched so far.
     */
    private int matchIndex;
    /**
     * True while the numbered cards are being studied; onClick and the timer use it to choose
     * between ending the study phase and judging a tap.
     */
    private boolean questionPhase;
    /**
     * Set only once the wrong-tap animation has finished, so the next tap opens the failed screen.
     */
    private boolean failReady;
    private Timer timer;
    /**
     * Tells showFailedScreen whether failure came from the answer timer running out rather than
     * from a wrong tap.
     */
    private boolean timeUp;
    /**
     * Blocks taps during the phase-change animation and guards transitionToSecondPhase against
     * running twice, such as a tap and a timer expiry together.
     */
    private boolean inputEnabled;

    /**
     * Study-phase length for the current round in milliseconds, converted to ticks in
     * prepareNextRules.
     */
    private long roundTimeMs;

    /**
     * Answer-phase time limits in ticks for rounds 1 to 3; they are also the reference totals for
     * calculateStars.
     */
    private final int level1Time = 13000 / tickInterval ;
    private final int level2Time = 14500 / tickInterval ;
    private final int level3Time = 16500 / tickInterval ;


    public Level109Fragment3() {
        cardValues = new ArrayList<>();
    }

    /**
     * Rebuilds the rows x columns grid from scratch: one horizontal row per row, and in each row
     * one weighted FrameLayout per card holding an image first and a number label second. onClick
     * reads getChildAt(0) and getChildAt(1), so that child order must be kept. cardImages,
     * cardLayouts and cardLabels end up index-aligned in row-major order, which the shuffle and
     * reveal loops depend on.
     */
    private void buildGrid() {
        gridLayout.removeAllViews();
        if (cardLayouts != null) {
            cardLayouts.clear();
            cardImages.clear();
            cardLabels.clear();
        }
        // cardImages and cardLayouts are replaced each round, while cardLabels keeps its list from
        // findViews and is only cleared above.
        cardImages = new ArrayList<>(rows * columns);
        cardLayouts = new ArrayList<>(rows * columns);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        final Activity context = getActivity();
        for (int i = 0; i < rows; i++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Equal weights share the height among rows and the width among the cards in a row.
            rowParams.weight = 1.0f;
            rowLayout.setLayoutParams(rowParams);

            for (int j = 0; j < columns; j++) {
                FrameLayout frameLayout = new FrameLayout(context);
                ImageView imageView = new SquareImageView(context);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                frameParams.weight = 1.0f;
                frameParams.setMargins(margin, margin, margin, margin);
                frameParams.gravity = Gravity.CENTER;
                frameLayout.setLayoutParams(frameParams);
                frameLayout.addView(imageView);
                // The card frame, not the image, receives clicks; the image and row are made
                // non-clickable so taps reach it.
                frameLayout.setOnClickListener(this);

                AppCompatTextView textView = new AppCompatTextView(context);
                textView.setTypeface(AppPreferences.font);
                textView.setTextColor(ColorUtils.black);
                // A white shadow keeps the black number readable on top of the flag image.
                textView.setShadowLayer(3, 3, 3, ColorUtils.white);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dpToPx(30));
                textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                textLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                textView.setLayoutParams(textLayoutParams);

                frameLayout.addView(textView);

                cardLabels.add(textView);
                cardImages.add((SquareImageView) imageView);
                rowLayout.addView(frameLayout);
                cardLayouts.add(frameLayout);
            }
            gridLayout.addView(rowLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Initialize Views
        if (rootView == null) {
            initScores();
            this.levelNumber = 176;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level176, container, false);
            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        //Get arguments if exist
        handleExtra(getArguments());
        return rootView;//returning the root view
    }

    /**
     * Looks up the views and resets per-level state; the root layout also gets this click listener
     * so a tap anywhere can end the study phase or continue after a failure.
     */
    private void findViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        cardLabels = new ArrayList<>();
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        gridLayout = (LinearLayout) rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);
        questionText = (TextView) rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(questionText);
    }

    private boolean isQuestionPhase() {
        return questionPhase;
    }

    /**
     * Advances to the next round and loads its data: round 1 uses 4 flags in a 2x2 grid, round 2
     * uses 6 in 3x2 and round 3 uses 9 in 3x3, so each list size matches rows * columns, as the
     * assignment loops index cardValues by grid position. restartRound lowers currentRound first,
     * so a retry reloads the same round.
     */
    private void prepareNextRules() {
        try {
            currentRound++;
            timeUp = false;
            inputEnabled = false;

            ruleText = getString(R.string.level109_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            cardValues.clear();

            if (currentRound == 1) {
                cardValues.add(R.drawable.ic_portugal);
                cardValues.add(R.drawable.ic_brazil);

                cardValues.add(R.drawable.ic_spain);
                cardValues.add(R.drawable.ic_germany);
                rows = 2;
                columns = 2;

                headerText = getLevelTitle();
                roundTimeMs = 5000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                cardValues.add(R.drawable.ic_peru);
                cardValues.add(R.drawable.ic_philippines);

                cardValues.add(R.drawable.ic_netherlands);
                cardValues.add(R.drawable.ic_norway);

                cardValues.add(R.drawable.ic_poland);
                cardValues.add(R.drawable.ic_romania);

                rows = 3;
                columns = 2;
                roundTimeMs = 13000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                cardValues.add(R.drawable.ic_russia);
                cardValues.add(R.drawable.ic_turkey);

                cardValues.add(R.drawable.ic_usa);
                cardValues.add(R.drawable.ic_argentina);

                cardValues.add(R.drawable.ic_mexico);
                cardValues.add(R.drawable.ic_belgium);

                cardValues.add(R.drawable.ic_france);
                cardValues.add(R.drawable.ic_italy);

                cardValues.add(R.drawable.ic_canada);

                rows = 3;
                columns = 3;
                roundTimeMs = 19000;
            }

            roundText = getRoundText();

            failReady = false;

            wrongView.setVisibility(View.INVISIBLE);

            //round time in milliseconds converted into timer ticks
            maxTime = (int) roundTimeMs /tickInterval;

        } catch (Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }

    /**
     * Shuffles cardValues itself, fixing the order the player must remember, and numbers each grid
     * position 1..n in that order.
     */
    private void shuffleAndAssignCards() {
        Collections.shuffle(cardValues);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(cardValues.get(i));
            cardLabels.get(i).setText("" + (i + 1));
        }
    }

    /**
     * Shuffles a copy so the studied order in cardValues stays intact while the cards appear in
     * new positions with empty labels.
     */
    private void shuffleCardsBlank() {
        List<Integer> tempCards = new ArrayList<>();
        tempCards.addAll(cardValues);
        Collections.shuffle(tempCards);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(tempCards.get(i));
            cardLabels.get(i).setText("");
        }
    }

    private void showFailedScreen() {
        try {
            // May run after the fragment has detached, such as from a late timer callback, so it
            // returns without touching resources.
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

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Leaving the level mid-game counts as a failure with a message that it cannot be paused.
        callback.showFailed(getString(R.string.you_failed_upper)
                , getString(R.string.failed_level_cannot_be_paused)
                , ""
                , getRoundText());
    }

    /**
     * Compares total answer ticks over the three rounds with the sum of the three limits: under
     * 60% gives 5 stars, under 70% 4, under 80% 3, under 92% 2, otherwise 1. For example with a
     * 100 ms tick the limits are 130+145+165 = 440 ticks, so finishing in 250 ticks (below 264)
     * earns 5 stars.
     */
    @Override
    public void calculateStars() {
        int maximumTimes = level1Time + level2Time + level3Time;
        int timeTaken = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (timeTaken < 0.6 * maximumTimes) {
            starCount = 5;
        } else if (timeTaken < 0.7 *  maximumTimes) {
            starCount = 4;
        } else if (timeTaken < 0.8 * maximumTimes) {
            starCount = 3;
        } else if (timeTaken < 0.92 * maximumTimes) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * Retrying lowers currentRound by one so prepareNextRules brings it back to the same round;
     * otherwise it restarts from round 1.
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

    @Override
    public void startRound() {
        // Round data must be loaded first because the message shown uses the header, rule and
        // round text it sets.
        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Starts the study phase of the prepared round: resets the match position, rebuilds the
        // grid for this round's size and lays out the numbered cards.
        try {
            questionPhase = true;
            roundEnded = false;
            matchIndex = 0;
            buildGrid();
            shuffleAndAssignCards();
            startQuestionPhase();
        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level109Fragment", true);
        }
    }

    private void startQuestionPhase() {
        inputEnabled = true;
        questionPhase = true;
        gridLayout.setVisibility(View.VISIBLE);
        questionText.setText(getString(R.string.level109_ask_first));
        // The timer counts up to the study-phase maxTime set in prepareNextRules.
        startTimer(0);
    }

    /**
     * Ends the study phase: stops the timer, switches maxTime to the round's answer limit, slides
     * the grid and question out, then reshuffles the cards unnumbered, slides them back in and
     * starts the answer timer from zero.
     */
    private void transitionToSecondPhase() {
        if (!inputEnabled) {
            return;
        }
        inputEnabled = false;

        // The timer is non-null here because the study phase always starts one.
        timer.cancel();

        if(currentRound == 1) {
            maxTime = level1Time;
        } else if(currentRound == 2) {
            maxTime = level2Time;
        } else {
            maxTime = level3Time;
        }

        Animation slideOutAnimation = createSlideOutAnimation();

        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                shuffleCardsBlank();

                questionText.setText(getString(R.string.level109_ask_second));
                questionText.startAnimation(createEnterAnimation());

                Animation gridSlideIn = createEnterAnimation();
                gridSlideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                gridLayout.startAnimation(gridSlideIn);

                // questionPhase must be false before the new timer starts, or its expiry would
                // call this method again instead of failing the round.
                questionPhase = false;
                startTimer(0);
                inputEnabled = true;
            }

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        gridLayout.startAnimation(slideOutAnimation);
        questionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Restarts the tick counter with progressBar.max set to the current maxTime, so callers must
     * set maxTime first. Ticks run on the Timer's own thread at tickInterval, with the first one
     * at once; expiry is posted to the UI thread, where roundEnded is checked again because a tap
     * may have ended the round in between.
     */
    private void startTimer(int initialValue) {
        elapsedTicks = initialValue;
        progressBar.setMax(maxTime);


        // Cancelling the old timer keeps two timers from both counting into elapsedTicks.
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
                                            if (isQuestionPhase()) {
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
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level109Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Records 59% of the answer limit for the current round; if every round is recorded this way
     * the total stays below the 60% threshold in calculateStars and earns 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (level1Time * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (level2Time * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (level3Time * 0.59));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level109Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        this.callback = null;
        // Setting roundEnded makes any running timer task cancel itself on its next tick.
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

    /**
     * Routes taps by state: after a round has ended only the failure prompt responds; during study
     * any tap skips to the answer phase; during answering only card frames count, and only while
     * inputEnabled.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (failReady) {
                    showFailedScreen();
                }
            } else if (questionPhase) {
                UiHandler.cancelAll();

                if (!isAdded() || isStopped || getActivity() == null || roundEnded) {
                    return;
                }

                transitionToSecondPhase();
            } else if (v instanceof FrameLayout && inputEnabled) {
                FrameLayout tappedFrame = (FrameLayout) v;
                SquareImageView tappedImageView = (SquareImageView) tappedFrame.getChildAt(0);

                // cards must be tapped in the order they were shown
                if (tappedImageView.getBackgroundImageRes() == cardValues.get(matchIndex)) {
                    TextView orderTextView = (TextView) tappedFrame.getChildAt(1);
                    matchIndex++;
                    orderTextView.setText(String.valueOf(matchIndex));
                    if (matchIndex == cardImages.size()) {
                        roundEnded = true;
                        timer.cancel();
                        // The stored score is the answer-phase tick count, since the answer timer
                        // started at zero.
                        roundScores.put(currentRound, elapsedTicks);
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
            }
        } catch (Throwable th) {
            Logger.logException(th, "onClick Level109Fragment");
        }
    }

    /**
     * Ends the round, puts the wrong-answer view on top and labels every card with its studied
     * position so the player sees the correct order; failReady turns on only after the bounce
     * animation, so taps before then do nothing.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;

            wrongView.bringToFront();
            for (int i = 0; i < cardImages.size(); i++) {
                SquareImageView tappedImageView = cardImages.get(i);
                TextView orderTextView = cardLabels.get(i);
                // indexOf gives the card's 0-based place in the studied order, shown 1-based to
                // match the study labels.
                orderTextView.setText("" + (cardValues.indexOf(tappedImageView.getBackgroundImageRes()) + 1));
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        if (getActivity() == null) {
                            failReady = false;
                        } else {
                            failReady = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception animating Wrong in Level1Fragment");
        }
    }
    
    /**
     * Slides a view in from one full width to the right of its place to its place over 250 ms,
     * slowing down at the end; fillAfter keeps it at its final position.
     */
    private Animation createEnterAnimation() {
        Animation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(true);
        return slideInAnimation;
    }

    /**
     * Slides a view one full width to the left over 200 ms, speeding up; fillAfter keeps it off to
     * the left until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
        slideOutAnimation.setRepeatCount(0);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setInterpolator(new AccelerateInterpolator());
        return slideOutAnimation;
    }
}
