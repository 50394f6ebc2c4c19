/*
 * Runs a five-round timed tapping level on a grid of 77 numbered cards. Odd rounds ask for the
 * five numbers above a random target, and even rounds ask for the five below it. startRound sets
 * the round up through setupRound and hands the texts to the callback. nextRound deals fresh
 * numbers and zooms the cards in, and the end of that animation unlocks input and starts a tick
 * timer. Five correct taps record the elapsed ticks and advance, while a wrong tap or a timeout
 * highlights the missed numbers and waits for one more tap before the failed screen. The flags
 * canTap, inputLocked, answering, roundEnded and timeUp are shared by the timer thread, the
 * animation listeners and onClick to keep these phases apart.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Listens to clicks on every card and on the surrounding layout, so one onClick handles both
 * answers and tap-to-continue.
 */
public class Level166Fragment extends BaseLevelFragment implements View.OnClickListener{

    /**
     * Count of qualifying numbers dealt each round and also the number of correct taps that
     * completes it, since nextRound gives exactly the first tapsNeeded shuffled cells a qualifying
     * value.
     */
    private int tapsNeeded;
    private int correctTaps;
    /**
     * targetNumber splits the dealt numbers, and lowRange and highRange are the inclusive outer
     * bounds passed to randomInRange.
     */
    private int targetNumber;
    private int lowRange;
    private int highRange;

    private CardAnimator cellAnimator;

    private ArrayList<TextView> cells;
    private ArrayList<CardView> cards;

    /**
     * Replaced on every startTimer call; its task runs on the Timer's own background thread, not
     * the UI thread.
     */
    private Timer progressTimer;

    /**
     * True only once the wrong-answer bounce has finished, meaning the next click should move on
     * to the failed screen.
     */
    private boolean canTap = false;
    /**
     * Blocks card taps while a round is being prepared, animated in, or closed.
     */
    private boolean inputLocked = false;
    private boolean answering;
    private boolean timeUp;

    /**
     * onRoundEndListener follows the zoom-out after a lost round, onRoundStartListener follows the
     * zoom-in, and onFailListener follows the zoom-out after five correct taps and advances the
     * level.
     */
    private Animation.AnimationListener onRoundEndListener;
    private Animation.AnimationListener onRoundStartListener;
    private Animation.AnimationListener onFailListener;

    /**
     * Round time limits in milliseconds converted to timer ticks with integer division;
     * calculateStars also sums them as the reference total.
     */
    private final int roundTicks1 = 22000 / tickInterval;
    private final int roundTicks2 = 22500 / tickInterval;
    private final int roundTicks3 = 22500 / tickInterval;
    private final int roundTicks4 = 27000 / tickInterval;
    private final int roundTicks5 = 27000 / tickInterval;

    /**
     * Opacity applied to every number in nextRound; it drops from 0.65 in round 1 to 0.32 in round
     * 5 so later numbers are harder to read.
     */
    private float cellAlpha = 1f;
    /**
     * Dark green used by showWrongAnimation to mark the numbers the player still had to tap.
     */
    private final int correctColor = Color.parseColor("#1B5E20");

    public Level166Fragment(){}

    /**
     * Increments currentRound before choosing settings, so restartRound must lower or reset the
     * counter before calling startRound.
     */
    private void setupRound() {
        currentRound++;
        inputLocked = true;
        answering = true;
        cellAlpha = 1f;
        correctTaps = 0;

        // Each branch keeps lowRange < targetNumber < highRange, so both ranges dealt in nextRound
        // are non-empty. For example, round 1 with target 5 deals five cells from 6 to 9 and the
        // other 72 from 1 to 4.
        if (currentRound == 1) {
            targetNumber = randomInRange(4, 7);
            lowRange = 1;
            highRange = 9;
            headerText = getLevelTitle();
            // rule_1 is used on odd rounds and rule_2 on even rounds, matching the above/below
            // test that nextRound and onClick switch on currentRound parity.
            ruleText = String.format(getString(R.string.level166_rule_1), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTicks1;
            tapsNeeded = 5;
            cellAlpha = 0.65f;
        } else if (currentRound == 2) {
            targetNumber = randomInRange(14, 17);
            lowRange = 10;
            highRange = 19;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_2), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTicks2;
            tapsNeeded = 5;
            cellAlpha = 0.55f;
        } else if (currentRound == 3) {
            targetNumber = randomInRange(20, 30);
            lowRange = 15;
            highRange = 40;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_1), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTicks3;
            tapsNeeded = 5;
            cellAlpha = 0.45f;
        } else if (currentRound == 4) {
            targetNumber = randomInRange(47, 52);
            lowRange = 40;
            highRange = 60;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_2), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTicks4;
            tapsNeeded = 5;
            cellAlpha = 0.35f;
        } else {
            targetNumber = randomInRange(75, 80);
            lowRange = 70;
            highRange = 90;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level166_rule_1), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTicks5;
            tapsNeeded = 5;
            cellAlpha = 0.32f;
        }

        roundText = getRoundText();
        // Clears the previous round's tap-to-continue prompt and wrong marker before the new
        // round's message is shown.
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        canTap = false;
    }

    /**
     * restores the cells' text color and clears their animations
     */
    private void restoreCells() {

        try {

            // Resets the text color and stops the rotation started by showWrongAnimation.
            for (TextView cell : cells) {
                cell.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                cell.clearAnimation();
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    /**
     * hides or displays the cells
     * @param visibility View.GONE, View.VISIBLE or View.INVISIBLE
     */
    private void setCellsVisibility(final int visibility) {
        for (TextView cell : cells) {
            cell.setVisibility(visibility);
        }
    }

    /**
     * shows the failed screen
     */
    private void showFailedScreen() {

        try {


            // getString needs the fragment attached to an activity, so a detached fragment shows
            // nothing.
            if (!isAdded()) return;

            tapToContinueView.setText("");

            // timeUp is consumed and reset here so the next failure defaults to the wrong-number
            // message unless the timer sets it again.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (Throwable e) {
            Logger.logException(e, "Level82Fragment setFailedScreen");
        }
    }

    /**
     * startTicks lets onPauseBlocked resume from the stored count, while a fresh round passes 0.
     * Any earlier timer is cancelled first so only one task counts ticks.
     */
    private void startTimer(int startTicks) {

        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);

        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        // Runs immediately and then every tickInterval ms, so the first run from startTicks 0
        // already shows progress 1.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Stops counting once a tap has ended the round or the level has been stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);

                // With maxTime of 100 and a start of 0, the hundredth run reaches 100, cancels
                // itself and posts the timeout.
                if (elapsedTicks >= maxTime) {

                    cancel();

                    if (!roundEnded) {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        // The timeout touches views, so it is posted to the main thread.
                        // roundEnded is checked again there because a final tap may end the round
                        // between posting and running.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    timeUp = true;
                                    showWrongAnimation();
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Builds the card grid in code and wires listeners; onCreateView calls it only when rootView
     * is first inflated.
     */
    private void initViews() {

        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        totalRounds = 5;
        delay  = 10000;

        LinearLayout linearLayout1 = rootView.findViewById(R.id.linearLayout1);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);

        // 11 x 7 gives 77 cards. cells and cards are filled in the same order, so index i refers
        // to the same card in both lists until nextRound shuffles cells.
        int row = 11;
        int col = 7;

        cells = new ArrayList<>(84);
        cards = new ArrayList<>(84);

        float textSize = 8;
        int white = AppUtils.ColorUtils.white;
        int spacing = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        for (int i = 0; i < row; i++) {
            LinearLayout newLinearLayout = new LinearLayout(activity);
            newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Each of the 11 rows gets weight 1, so they share the height equally, and each card's
            // weight 1 splits a row's width into 7.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;

            newLinearLayout.setLayoutParams(rowParams);

            for (int j = 0; j < col; j++) {

                CardView cardView = new CardView(activity);
                cardView.setRadius(10f);
                cardView.setCardBackgroundColor(white);

                TextView field = new TextView(activity);

                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                lParams.weight = 1;
                lParams.setMargins(spacing, spacing, spacing, spacing);
                lParams.gravity = Gravity.CENTER;

                cardView.setLayoutParams(lParams);

                field.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                field.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                field.setGravity(Gravity.CENTER);
                field.setIncludeFontPadding(false);

                cardView.addView(field);
                // The listener sits on the card rather than the TextView, so onClick receives a
                // CardView and reads its first child.
                cardView.setOnClickListener(this);

                cells.add(field);
                newLinearLayout.addView(cardView);
                cards.add(cardView);
            }

            linearLayout1.addView(newLinearLayout);
        }

        random = new Random();

        // Clicks on the background layout reach onClick too, which lets tap-to-continue work
        // anywhere on screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        // The animator receives cards in row-major grid order. Only cells is shuffled later, so
        // the zoom direction still follows the grid.
        cellAnimator = new CardAnimator(row, col, cards);
        cellAnimator.setDuration(400);
        cellAnimator.setDelay(400);

        createListeners();
    }

    private void createListeners() {

        // After a lost round the cards zoom out; this listener then hides and resets them before
        // asking the callback for the failed screen.
        this.onRoundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                if (getActivity() == null) return;

                try {
                    setCellsVisibility(View.INVISIBLE);
                    restoreCells();
                    showFailedScreen();
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd Level82Fragment");
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueView.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        };

        // Input opens and the timer starts from 0 only when the zoom-in has finished, so time
        // spent animating is not counted.
        this.onRoundStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {


                try {

                    inputLocked = false;
                    answering = true;
                    roundEnded = false;

                    startTimer(0);

                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level82Fragment");
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Fires after the zoom-out that follows the fifth correct tap and moves the level on
        // through advanceRound.
        this.onFailListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                try {

                    advanceRound();

                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level82Fragment");
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

    }

    /**
     * After the last round, stars are computed from roundScores and the success screen is shown;
     * otherwise input is unlocked and the next round starts.
     */
    private void advanceRound() {
        setCellsVisibility(View.INVISIBLE);

        if (currentRound == totalRounds) {

            calculateStars();

            callback.showSuccessScreen(getExtraMessage(), starCount);

        } else {

            inputLocked = false;

            startRound();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes counting from the stored tick count. It is skipped while canTap is true, because
        // the round is then waiting for a tap to continue, and while input is locked between rounds.
        if (progressTimer != null && !canTap && !inputLocked) startTimer(elapsedTicks);
    }

    /**
     * get a random number within a range
     */
    public int randomInRange(int min, int max) {
        // Both bounds are inclusive: for (4, 7), nextInt(4) yields 0 to 3, giving 4 to 7.
        // Random.nextInt throws if max is below min.
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void calculateStars() {

        int totalTicks = roundTicks1 + roundTicks2 + roundTicks3 + roundTicks4 + roundTicks5;

        int playerRoundTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        if (playerRoundTime < totalTicks * 0.6) {
            starCount = 5;
        } else if (playerRoundTime < totalTicks * 0.7) {
            starCount = 4;
        } else if (playerRoundTime < totalTicks * 0.8) {
            starCount = 3;
        } else if (playerRoundTime < totalTicks * 0.9) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star result gets the good-eye message; every other count gets the speed
        // hint.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {
            // setupRound adds one to currentRound, so decrementing replays the same round while
            // resetting to 0 starts again from round 1.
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
        // The message is shown for the delay of 10000 set in initViews.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

       try {

           restoreCells();

           // Shuffling moves the qualifying numbers to random positions; after this, cells[i] no
           // longer sits in cards[i].
           Collections.shuffle(cells);

           for (int i = 0; i < cells.size(); i++) {

               cells.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
               cells.get(i).setAlpha(cellAlpha);

               // In an even round with target 15, the first five shuffled cells get 10 to 14 and
               // the remaining 72 get 16 to 19. The target itself is never dealt.
               if (currentRound % 2 == 0) {

                   if (i < tapsNeeded) {
                       cells.get(i).setText(String.valueOf(randomInRange(lowRange, targetNumber - 1)));
                   } else {
                       cells.get(i).setText(String.valueOf(randomInRange(targetNumber + 1, highRange)));
                   }

               } else {

                   if (i < tapsNeeded) {
                       cells.get(i).setText(String.valueOf(randomInRange(targetNumber + 1, highRange)));
                   } else {
                       cells.get(i).setText(String.valueOf(randomInRange(lowRange, targetNumber - 1)));
                   }
               }
           }

           setCellsVisibility(View.VISIBLE);

           // When the zoom-in ends, onRoundStartListener unlocks input and starts the timer.
           cellAnimator.animate(onRoundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
       } catch (Throwable ignored){}
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {

                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundTicks1 * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTicks2 * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundTicks3 * 0.4));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundTicks4 * 0.4));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (roundTicks5 * 0.4));
                }
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level82Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Marks the round ended and cancels the timer so a pending tick task stops, then drops
        // view references.
        releaseViews();
        callback = null;
        roundEnded = true;
        if (progressTimer != null) progressTimer.cancel();
        wrongView = null;
        if (cells != null) {
            cells.clear();
            cells = null;
        }
        if (cellAnimator != null) cellAnimator.reset();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // elapsedTicks keeps its value, so onPauseBlocked can later restart the timer from where
        // it stopped.
        if (progressTimer != null) progressTimer.cancel();
    }

    @Override
    public void onClick(View v) {

        // After a round ends, the only click that matters is the first one after the wrong
        // animation. canTap is cleared before animating so further taps do not restart the
        // zoom-out.
        if (roundEnded) {

            if (canTap) {
                canTap = false;
                canTap = false;
                cellAnimator.animate(onRoundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }

        } else {

            // During play, background taps, taps before the zoom-in ends, and any view other than
            // a card are ignored.
            if (v.getId() == R.id.relativeLayout || !answering || inputLocked || !(v instanceof CardView)) return;

            TextView txt = (TextView) ((ViewGroup) v).getChildAt(0);

            // A blank card was already tapped correctly, since its text is cleared below, so
            // tapping it again counts neither way.
            if (AppUtils.StringUtils.isBlank(txt.getText())) return;

            boolean wrong = false;

            try {

                int textNumber = Integer.parseInt(txt.getText().toString());

                // Even rounds accept only numbers below the target and odd rounds only numbers
                // above it; a card holding the target would be wrong in both.
                if (currentRound % 2 == 0)  {
                    if (textNumber >= targetNumber) {
                        wrong = true;
                    }
                } else {
                    if (textNumber <= targetNumber) {
                        wrong = true;
                    }
                }

            } catch (Throwable ignored){
                // Text that does not parse as an integer counts as a wrong tap.
                wrong = true;
            }

            // A wrong tap stops the clock, turns that number red and hands off to
            // showWrongAnimation, which sets up the tap-to-continue state.
            if (wrong) {
                inputLocked = true;
                progressTimer.cancel();

                txt.setTextColor(AppUtils.ColorUtils.redBg);

                roundEnded = true;
                answering = false;

                showWrongAnimation();
            } else {

                correctTaps++;

                // Clearing the text marks the card as used, which both the blank check above and
                // showWrongAnimation rely on.
                txt.setText("");

                if (correctTaps == tapsNeeded) {

                    inputLocked = true;
                    roundEnded = true;
                    progressTimer.cancel();

                    // The round's score is the tick count at the fifth correct tap; lower totals
                    // earn more stars in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);

                    cellAnimator.animate(onFailListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and reused. Later calls only reset the progress bar and process
        // the arguments again.
        if (rootView == null) {

            initScores();

            levelNumber = 166;

            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level166, container, false);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    //showing animations
    public void showWrongAnimation() {

        // Used both for a wrong tap and for a timeout. It ends the round, plays a bounce, and then
        // highlights the numbers the player missed.
        try {

            if (!isAdded()) return;

            answering = false;
            roundEnded = true;

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {

                    try {

                        if (!isAdded()) return;

                        // Once the bounce ends, the prompt is posted and canTap lets the next
                        // click in onClick start the zoom-out to the failed screen.
                        inputLocked = false;

                        postTapToContinue(0);

                        if (getActivity() == null) {
                            canTap = false;
                            return;
                        }

                        canTap = true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

            // Skips blank cards that were already tapped and any number on the wrong side of the
            // target. Each remaining cell gets full opacity, green text and a rotation so it
            // stands out from the faded cells; restoreCells later clears both.
            for (TextView cell : cells) {
                if (cell.getText() == null || cell.getText().toString().isEmpty()) continue;

                try {

                    int textNumber = Integer.parseInt(cell.getText().toString());

                    if (currentRound % 2 == 0)  {
                        if (textNumber >= targetNumber) continue;
                    } else {
                        if (textNumber <= targetNumber) continue;
                    }

                    cell.setAlpha(1f);
                    cell.setTextColor(correctColor);
                    cell.startAnimation(createRotateAnimation());

                } catch (Throwable ignored){}
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level82Fragment");
        }
    }
}
