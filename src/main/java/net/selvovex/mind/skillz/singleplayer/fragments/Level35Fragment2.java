/*
 * Runs a four-round timed visual search on an 84-cell grid of triangle glyphs. In rounds 1 and 3
 * the player must tap the one glyph drawn at full size, and in rounds 2 and 4 the one drawn at
 * half size, among randomly sized distractors. setupViews builds the grid once, startRound sets
 * the round texts and shows the rule message, and nextRound resizes the glyphs, picks a target and
 * starts a Timer whose ticks fill the progress bar. onClick ends each round: a right tap stores
 * the tick count as that round's score, while a wrong tap or a timeout plays the wrong animation
 * and waits for one more tap before the failed screen. After round 4, calculateStars turns the
 * summed tick counts into one to five stars, and fewer ticks earn more stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level35Fragment2 extends BaseLevelFragment implements View.OnClickListener{

    //views
    private ArrayList<TextView> cellViews;
    /**
     * cellViews and cardViews are filled in the same order, so index k in both lists is the same
     * cell; with 7 columns, row r and column c is index r*7+c, for example row 2, column 3 is 17.
     */
    private ArrayList<CardView> cardViews;
    private TextView tapToContinueTextView;
    /**
     * Set true only after the wrong animation ends with an activity attached; the next tap
     * consumes it, so the failed screen opens once.
     */
    private boolean canContinue = false;


    /**
     * Turned on by advanceRound and off when a wrong answer or a timeout ends the round.
     */
    private boolean canAnswer;
    /**
     * Target index in 0..83, chosen in nextRound and used again after the round to highlight and
     * reset the target.
     */
    private int selectedIndex;
    /**
     * Base glyph size in sp; every glyph size is a fraction of it.
     */
    private float cardTextSize;

    private ObjectAnimator rotationAnimator;
    /**
     * Blocks card taps while set, from a tap until the next round starts or the wrong animation
     * finishes.
     */
    private boolean inputLocked = false;
    //timer
    private Timer timer;
    /**
     * Set only on the timer's timeout path, then read and cleared by showFailedScreen to pick its
     * message.
     */
    private boolean timeIsUp;

    //TIMES

    private final int round1Duration = 12000/tickInterval;
    /**
     * Round limits are in ticks: milliseconds divided by tickInterval with integer division. For a
     * hypothetical tickInterval of 100, round 1 gets 120 ticks and this round gets 115.
     */
    private final int round2Duration = 11500/tickInterval;
    private final int round3Duration = 12500/tickInterval;
    private final int round4Duration = 11000/tickInterval;


    

    /**
     * Cancels any earlier Timer first so two tasks never tick the same counter. The first run
     * happens at once (delay 0), so elapsedTicks is 1 right after starting from 0; with maxTime
     * 120 the timeout fires on the 120th run, about 119 periods later.
     */
    private void startTimer(final int startTime) {
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread; ending the round anywhere else (a tap,
                // onRelease) makes the next tick cancel the task.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;

                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded){
                        Activity activity = getActivity();
                        if (activity == null){
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // roundEnded is checked again on the UI thread because a tap
                                    // can end the round between posting and running this runnable;
                                    // without the check, the wrong animation would play over a
                                    // correct answer.
                                    if (!roundEnded) {
                                        timeIsUp = true;
                                        playWrongAnimation();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /*
     * ANIMATIONS
     */

    private void playWrongAnimation() {
        // Setting roundEnded stops both the timer task and onClick's answer path, and the target
        // turns green and spins so the player sees where it was. The end listener, run by
        // showWithBounce, unlocks input and posts the tap prompt, and only then does canContinue
        // let the next tap open the failed screen.
        try{
            if (!isAdded()) return;
            canAnswer = false;
            roundEnded = true;

            wrongView.bringToFront();
            cellViews.get(selectedIndex).setTextColor(AppUtils.ColorUtils.greenBg);
            cellViews.get(selectedIndex).startAnimation(createRotateAnimation());
            AnimationHelper.AnimationEndListener endListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try{
                        if (!isAdded()) return;
                        inputLocked = false;
                        Level35Fragment2.this.postTapToContinue(0);
                        Activity activity = getActivity();
                        if (activity == null){
                            // Without an activity no continue tap can be handled, so continuing
                            // stays off.
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };
            showWithBounce(null, endListener);
        } catch (Throwable t){
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }




    /**
     * Resets every glyph to the primary color, which also clears the green and red marks left by
     * the last round. Each glyph then gets a random size of min..max percent of cardTextSize, both
     * ends inclusive; styleCells(65, 88) with a draw of 70 gives multiplier 0.70.
     */
    private void styleCells(int min, int max) {
        for (TextView textView : cellViews) {
            float multiplier = ((float) (randomInRange(min, max))) / 100;
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * multiplier);
        }
    }

    /*
     * INITIALIZATIONS
     */

    private void setupViews() {
        // The dimension in pixels divided by density gives a dp value, which is truncated to int
        // and then used as an sp size.
        cardTextSize = (int) (getResources().getDimension(R.dimen.level35_card_text_size) / getResources().getDisplayMetrics().density);
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        totalRounds = 4;
        // delay is passed to callback.showMessage together with each round's rule text.
        delay = 10000;

        LinearLayout container = rootView.findViewById(R.id.linearLayout1);
        container.setOrientation(LinearLayout.VERTICAL);

        // Capacity matches the 12 x 7 = 84 cells built below.
        cellViews = new ArrayList<>(82 + 2);
        cardViews = new ArrayList<>(82 + 2);
        int bgColor = AppUtils.ColorUtils.white;

        Context context = getActivity();

        //Adjust layout
        final int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        // Each row and each card gets weight 1 in its parent, so the 12 rows split the height
        // evenly and the 7 cards split each row's width evenly.
        int rows = 12, columns = 7;
        for (int i = 0; i < rows; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1.f;
            row.setLayoutParams(rowParams);
            for (int j = 0; j < columns; j++) {
                CardView cardView = new CardView(context);
                cardView.setRadius(10);
                cardView.setCardBackgroundColor(bgColor);
                TextView textView = new TextView(context);
                textView.setText("▲");
                textView.setTypeface(AppPreferences.font);
                LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardViewParams.weight = 1.f;
                cardViewParams.setMargins(margin, margin, margin, margin);
                cardViewParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(cardViewParams);
                textView.setTextColor(AppUtils.ColorUtils.colorAccent);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);
                cardView.addView(textView);
                // Every card routes taps to onClick, which compares the card's first child
                // TextView with the target.
                cardView.setOnClickListener(this);

                cellViews.add(textView);
                row.addView(cardView);
                cardViews.add(cardView);
            }
            container.addView(row);
        }

        random = new Random();

        View rootLayout = rootView.findViewById(R.id.relativeLayout);
        // The root layout also listens so that, once a round has ended, a tap anywhere reaches
        // onClick as the continue tap; before that, its taps are ignored.
        rootLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Once the round has ended, a tap only matters as the continue tap.
        if (roundEnded) {
            if (canContinue) {
                canContinue = false;
                showFailedScreen();
            }
            return;
        }
        if (view.getId() == R.id.relativeLayout) {
            return;
        }
        if (!canAnswer || inputLocked) {
            return;
        }

        // Locking input, stopping the timer and setting roundEnded before judging keeps a second
        // quick tap from being judged for the same round.
        inputLocked = true;
        timer.cancel();
        roundEnded = true;
        TextView correctCellTextView = cellViews.get(selectedIndex);
        // The target is marked green before judging; on a right answer handleCorrectAnswer turns
        // it back, so the green stays only when the player missed.
        correctCellTextView.setTextColor(AppUtils.ColorUtils.greenBg);

        boolean correct = false;

        if (view instanceof CardView) {
            TextView selectedTextView = (TextView) ((ViewGroup) view).getChildAt(0);
            if (correctCellTextView == selectedTextView) {
                correct = true;
            } else {
                selectedTextView.setTextColor(AppUtils.ColorUtils.redBg);
            }
        }

        if (correct) {
            // The score is the tick count at the tap, so a faster answer stores a smaller number;
            // tapping at tick 40 stores 40 for this round.
            roundScores.put(currentRound, elapsedTicks);
            handleCorrectAnswer();
        } else {
            canAnswer = false;
            playWrongAnimation();
        }
    }

    /**
     * After the last round, stars are computed from all four scores and the success screen is
     * shown; otherwise startRound moves on to the next round's message.
     */
    private void handleCorrectAnswer() {
        cellViews.get(selectedIndex).setTextColor(AppUtils.ColorUtils.textColorPrimary);
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            inputLocked = false;
            startRound();
        }
    }

    /**
     * Rounds 1 and 3 share one rule text and rounds 2 and 4 share the other, matching the sizing
     * in nextRound. Input stays locked until nextRound starts the timer.
     */
    private void advanceRound() {
        currentRound++;

        wrongView.setVisibility(View.INVISIBLE);
        inputLocked = true;
        canAnswer = true;

        // Round 1's header is the level title, and later rounds open with a congratulation;
        // maxTime sets the timeout startTimer will use.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level35_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level35_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level35_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level35_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Duration;
        }

        roundText = getRoundText();
        tapToContinueTextView.setText("");
        // Clearing canContinue keeps a stale continue tap from carrying into the new round.
        canContinue = false;
    }

    /**
     * Puts the previous target back to the primary color and rotation 0 by starting a
     * zero-duration animator to 0 and then cancelling it. Does nothing when no rotation animator
     * exists, and errors are logged, not thrown.
     */
    private void restoreSelection() {
        if (rotationAnimator != null) {
            try {
                TextView animatedView = cellViews.get(selectedIndex);
                animatedView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                rotationAnimator.cancel();
                rotationAnimator = ObjectAnimator.ofFloat(animatedView, "rotation", 0f);
                rotationAnimator.setDuration(0);
                rotationAnimator.start();
                rotationAnimator.cancel();
            } catch (Throwable t) {
                Logger.logException(t, "Exception in restoreSelectedAnimation:");
            }
        }
    }

    /**
     * Both bounds are inclusive because nextInt(max - min + 1) returns 0..max-min;
     * randomInRange(0, 83) gives one of 84 values, one per grid cell.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt(((max - min) + 1)) + min;
    }

    private void setCellsVisibility(int visibility) {
        for (TextView textView : cellViews) {
            textView.setVisibility(visibility);
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            tapToContinueTextView.setText("");

            // Clearing timeIsUp here means a later failure by a wrong tap shows the wrong-answer
            // message instead.
            if (timeIsUp) {
                ruleText = getString(R.string.time_is_up);;
                timeIsUp = false;
            } else {
                ruleText = getString(R.string.level35_failed);
            }

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level35Fragment setFailedScreen");
        }
    }

    /*
     * OVERRIDDEN METHODS
     */

    @Override
    public void onPauseBlocked() {
        // Pausing counts as failing, so the failed screen is shown with the cannot-be-paused
        // message.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores and limits are both in ticks, and a lower sum is better. With hypothetical limits
        // of 120, 115, 125 and 110 the maximum is 470: a total of 250 is below 0.55 x 470 = 258.5
        // and gets five stars, while 430 is not below 0.90 x 470 = 423 and keeps one star. Scores
        // for rounds 1 to 4 are expected to be stored.
        final int maxPossibleScore = round1Duration + round2Duration + round3Duration + round4Duration;
        final int yourScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (yourScore < 0.55 * maxPossibleScore) {
            starCount = 5;
        } else if (yourScore < 0.65 * maxPossibleScore) {
            starCount = 4;
        } else if (yourScore < 0.75 * maxPossibleScore) {
            starCount = 3;
        } else if (yourScore < 0.90 * maxPossibleScore) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // advanceRound increments currentRound, so stepping back by one replays the same
                // round: failing round 3 gives 2, then 3 again. Resetting to 0 starts over at
                // round 1.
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
        advanceRound();
        // Shows the header, rule and round texts that advanceRound has just set.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        restoreSelection();

        // The target is picked before sizing but sized last in every branch, so a distractor drawn
        // on the same index can't overwrite it.
        selectedIndex = randomInRange(0, 83);
        if (currentRound == 1) {
            // In rounds 1 and 3 the target is the only glyph at full size: random glyphs reach at
            // most 88% or 91%, and the near-miss distractors sit at 89% to 91%.
            styleCells(65, 88);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.90f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.89f);
            cellViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize);
        } else if (currentRound == 2) {
            // In rounds 2 and 4 the target at 50% is the smallest glyph: random glyphs start at
            // 62% or 57%, and the distractors sit at 59% to 60%.
            styleCells(62, 90);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.59f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.60f);
            cellViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.50f);
        } else if (currentRound == 3) {
            styleCells(75, 91);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.91f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.90f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.91f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.90f);
            cellViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize);
        } else {
            styleCells(57, 85);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.59f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.60f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.60f);
            cellViews.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.59f);
            cellViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize * 0.50f);
        }
        setCellsVisibility(View.VISIBLE);

        // roundEnded must be false before startTimer runs, or the task cancels itself on its first
        // tick.
        roundEnded = false;
        startTimer(0);

        // Input unlocks only once the timer is running.
        inputLocked = false;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 56% of the round's limit; for 120 ticks that is 67 (67.2 truncated).
                    // With the hypothetical limits above, the four stored values sum to 262, which
                    // falls in the four-star band from 258.5 up to 305.5.
                    roundScores.put(1, (int) (round1Duration * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Duration * 0.56));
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
        // Setting roundEnded makes a running timer task cancel itself on its next tick.
        roundEnded = true;
        wrongView = null;

        if (cellViews != null) {
            cellViews.clear();
            cellViews = null;
        }

        try {
            if (rotationAnimator != null) {
                rotationAnimator.cancel();
                rotationAnimator = null;
            }
        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stops the ticks so no timeout fires while the level is stopped.
        if (timer != null)
            timer.cancel();
    }

    /*
     * LIFE-CYCLE METHODS
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept when the view is re-created, so scores and the grid are built only
        // once, while the progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 35;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level35, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
