/*
 * Runs a four-round search level on a 12-by-7 grid of number cards. In each round every card shows
 * a number from a shuffled pool with the target removed, and one random card is then given the
 * target, so it appears exactly once. startRound runs setupRound, which advances currentRound,
 * picks the target and sets the time limit, and then shows the rule message. nextRound fills the
 * grid and starts a background Timer that counts ticks and posts a time-out to the UI thread.
 * onClick either stores the elapsed ticks in roundScores and advances, or plays the wrong-answer
 * animation, after which one more tap shows the failed screen. Stars come from the total ticks
 * used against the sum of the round limits; fewer ticks rate higher.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level67Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Time limits in milliseconds converted to tick counts with the inherited tickInterval;
     * calculateStars also adds them up as the rating scale.
     */
    private final int firstRoundTime = 14000 / tickInterval;
    private final int secondRoundTime = 15500 / tickInterval;
    private final int thirdRoundTime = 16500 / tickInterval;
    private final int fourthRoundTime = 15000 / tickInterval;

    /**
     * One timer per round; startTimer cancels any previous one, and a tap, onLevelStop and
     * onRelease also cancel it.
     */
    private Timer roundTimer;
    private TextView tapToContinueTextView;
    private ArrayList<CardView> cardViews;
    private ArrayList<TextView> cells;
    /**
     * Distractor numbers for the current round, with the target already removed.
     */
    private List<String> numberPool;
    private String targetNumber;
    /**
     * Blocks card taps while a round is being set up or a tap is being handled; nextRound and the
     * end of the wrong animation clear it.
     */
    private boolean animationRunning = false;
    /**
     * Cleared as soon as a wrong answer or time-out is being shown.
     */
    private boolean inputEnabled;
    /**
     * Index into cells (0 to 83) of the card holding the target; clearSelection uses it to undo
     * the previous round's highlight.
     */
    private int selectedIndex;

    /**
     * True only once the wrong-answer animation has finished with an activity present. onClick
     * needs it to show the failed screen, and onPauseBlocked uses it to skip restarting the timer.
     */
    private boolean animationDone = false;
    /**
     * Set by the timer on time-out so showFailedScreen picks the time-up message; it is reset once
     * used.
     */
    private boolean timedOut;

    /**
     * Paints the real target green and spins it, bounces the wrong marker in, and afterwards asks
     * for a tap to continue.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            inputEnabled = false;
            roundEnded = true;
            wrongView.bringToFront();
            cells.get(selectedIndex).setTextColor(AppUtils.ColorUtils.greenBg);
            cells.get(selectedIndex).startAnimation(createRotateAnimation());
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if (!isAdded()) {
                            return;
                        }

                        animationRunning = false;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            animationDone = false;
                        } else {
                            animationDone = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level67Fragment");
        }

    }

    /**
     * Binds all the views
     */
    private void initViews() {

        numberPool = new ArrayList<>();

        // Holds the elapsed ticks of each passed round, keyed 1 to 4.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        totalRounds = 4;
        delay = 10000;
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        layout.setOrientation(LinearLayout.VERTICAL);

        // 12 rows of 7 cards give 84 entries; cells and cardViews share the index row * 7 +
        // column, e.g. row 2, column 3 is index 17.
        cells = new ArrayList<>(84);
        cardViews = new ArrayList<>(84);

        // Converts the pixel dimension back to a density-independent number and applies it as SP,
        // e.g. 48 px at density 3 gives 16.
        float textSize = (int) (getResources().getDimension(R.dimen.level15_card_text_size) / getResources().getDisplayMetrics().density);

        int textColor = AppUtils.ColorUtils.white;
        int marginFourDp = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for (int i = 0; i < 12; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;

            linearLayout.setLayoutParams(layoutParams);
            for (int o = 0; o < 7; o++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10);

                // Checkerboard colouring by row and column parity: (0,0) is greyDark, and (0,1)
                // and (1,0) are deepOrangeBg.
                if (o % 2 == 0) {
                    if (i % 2 == 0) {
                        cardView.setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
                    } else {
                        cardView.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
                    }
                } else {
                    if (i % 2 == 0) {
                        cardView.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
                    } else {
                        cardView.setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
                    }
                }

                TextView textView = new TextView(activity);
                LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                layoutParamsText.weight = 1f;

                layoutParamsText.setMargins(marginFourDp, marginFourDp, marginFourDp, marginFourDp);
                layoutParamsText.gravity = Gravity.CENTER;
                cardView.setLayoutParams(layoutParamsText);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textView.setTextColor(AppUtils.ColorUtils.white);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);

                cardView.addView(textView);

                // Every card reports to onClick, where the tapped card's first child is read as
                // its text.
                cardView.setOnClickListener(this);

                cells.add(textView);

                linearLayout.addView(cardView);

                cardViews.add(cardView);
            }
            layout.addView(linearLayout);
        }

        random = new Random();

        View relativeLayout = rootView.findViewById(R.id.relativeLayout);
        // The background also reports to onClick, so after a wrong answer a tap anywhere can open
        // the failed screen; during play such taps are ignored.
        relativeLayout.setOnClickListener(this);
    }

    /**
     * Restores the target's colour, then either finishes the level with stars or starts the next
     * round.
     */
    private void onCorrectTap() {
        cells.get(selectedIndex).setTextColor(AppUtils.ColorUtils.white);

        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            animationRunning = false;
            startRound();
        }
    }

    /**
     * Rounds use the pools 0 to 9, 10 to 29, 50 to 59 and 0 to 9 again; any other round number
     * leaves the pool empty.
     */
    private void setupRound() {
        currentRound++;

        wrongView.setVisibility(View.INVISIBLE);
        animationRunning = true;
        inputEnabled = true;

        numberPool.clear();

        if (currentRound == 1) {

            for (int i = 0; i <= 9; i++) {
                numberPool.add(String.valueOf(i));
            }

            Collections.shuffle(numberPool);

            // After shuffling, the first entry becomes the target and is removed, so round 1 keeps
            // 9 distractors and round 2 keeps 19.
            targetNumber = numberPool.get(0);
            numberPool.remove(0);

            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level1_find_and_tap_the_number_format), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = firstRoundTime;
        } else if (currentRound == 2) {

            for (int i = 10; i <= 29; i++) {
                numberPool.add(String.valueOf(i));
            }

            Collections.shuffle(numberPool);

            targetNumber = numberPool.get(0);
            numberPool.remove(0);

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = secondRoundTime;
        } else if (currentRound == 3) {

            for (int i = 50; i <= 59; i++) {
                numberPool.add(String.valueOf(i));
            }

            Collections.shuffle(numberPool);

            targetNumber = numberPool.get(0);
            numberPool.remove(0);

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = thirdRoundTime;
        } else if (currentRound == 4) {
            for (int i = 0; i <= 9; i++) {
                numberPool.add(String.valueOf(i));
            }

            Collections.shuffle(numberPool);

            targetNumber = numberPool.get(0);
            numberPool.remove(0);

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), targetNumber);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = fourthRoundTime;
        }

        roundText = getRoundText();

        tapToContinueTextView.setText("");

        wrongView.setVisibility(View.INVISIBLE);

        animationDone = false;
    }

    /**
     * Undoes the green colour and the spin from the previous round's target; an invalid index is
     * logged rather than thrown.
     */
    private void clearSelection() {
        try {
            TextView textView = cells.get(selectedIndex);
            textView.setTextColor(AppUtils.ColorUtils.white);
            textView.clearAnimation();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in restoreSelectedAnimation:");
        }
    }

    /**
     * Sets the visibility of all cells
     *
     * @param visibility
     */
    private void setCellsVisibility(int visibility) {
        for (TextView cardView : cells) {
            cardView.setVisibility(visibility);
        }
    }

    /**
     * Shows the fail screen
     */
    private void showFailedScreen() {
        try {

            if (!isAdded()) {
                return;
            }

            tapToContinueTextView.setText("");

            // timedOut is reset here so a later wrong tap gets the wrong-number message.
            if (timedOut) {
                ruleText = getString(R.string.level1_time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level1Fragment setFailedScreen");
        }
    }

    /**
     * Starts a timer that updates the time counter
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);

        // Cancelling first keeps only one timer counting ticks.
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // On reaching the limit, the timer stops and the time-out is handed to the UI
                // thread, which checks roundEnded again because a tap may end the round before the
                // runnable runs.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (roundEnded) {
                        return;
                    }

                    // use runOnUiThread(Runnable action)
                    final Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!roundEnded) {
                                    timedOut = true;
                                    showWrongAnswer();
                                }
                            }
                        });
                    }


                }
            }
        }, 0, tickInterval);
    }

    /**
     * After the base pause handling, restarts counting from the current tick unless the wrong
     * animation has already finished; no timer is started before the first round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundTimer != null) {
            if (!animationDone) {
                startTimer(elapsedTicks);
            }
        }
    }

    @Override
    public void calculateStars() {
        // Sum of all four round limits in ticks; the star bands are 35%, 45%, 75% and 92% of it.
        int thirdStar = firstRoundTime + secondRoundTime + thirdRoundTime + fourthRoundTime;

        int totalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        double starFourMax = thirdStar * 0.35;
        double starThreeMax = thirdStar * 0.45;
        double starTwoMax = thirdStar * 0.75;
        double starOneMax = thirdStar * 0.92;

        // Strict comparisons: if the limits summed to 1000 ticks, a total of 400 is under 450 and
        // gives 4 stars, and 920 or more gives 1.
        if (totalTime < starFourMax) {
            starCount = 5;
        } else if (totalTime < starThreeMax) {
            starCount = 4;
        } else if (totalTime < starTwoMax) {
            starCount = 3;
        } else if (totalTime < starOneMax) {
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
     * Try-again lowers currentRound so setupRound's increment replays the same round; otherwise
     * the level restarts at round 1.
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

        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Fills each card with a random distractor and resets its look, gives every card a fade in
     * round 3 or a spin in round 4, then writes the target and starts the timer.
     */
    @Override
    public void nextRound() {
        try {

            clearSelection();

            // Both bounds are inclusive, so the index runs from 0 to 83.
            selectedIndex = randomInt(0, 83);

            for (TextView cell : cells) {
                // The pool is never empty for rounds 1 to 4, so nextInt always gets a positive
                // bound.
                cell.setText(numberPool.get(random.nextInt(numberPool.size())));
                cell.setTextColor(AppUtils.ColorUtils.white);
                cell.clearAnimation();
                cell.setRotation(0);
                if (currentRound == 3) {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);

                    animation.setInterpolator(new AccelerateInterpolator());
                    // Random durations of 700 to 999 ms keep the cards out of step.
                    animation.setDuration(random.nextInt(300) + 700);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);

                    cell.startAnimation(animation);
                } else if (currentRound == 4) {
                    Animation animation = new RotateAnimation(0, -360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(random.nextInt(300) + 700);
                    // Spin starts are staggered by 200 to 699 ms.
                    animation.setStartOffset(random.nextInt(500) + 200);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.RESTART);
                    animation.setInterpolator(new LinearInterpolator());
                    cell.startAnimation(animation);
                }
            }

            // Writing the target after the loop overwrites the distractor placed there, leaving
            // exactly one card with the target.
            TextView textView = cells.get(selectedIndex);
            textView.setText(targetNumber);

            setCellsVisibility(View.VISIBLE);
            roundEnded = false;
            startTimer(0);

            animationRunning = false;

        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level67Fragment", true);
        }
    }

    /**
     * Passes the round with maximum score.
     */
    @Override
    public void passRoundWithMaximum() {
        // Records 35% of the round's limit, truncated, the same fraction calculateStars uses as
        // its five-star bound.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundTime * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (thirdRoundTime * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (fourthRoundTime * 0.35));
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
        if (roundTimer != null) {
            roundTimer.cancel();
        }

        // Views are dropped so the fragment no longer holds the grid after release.
        wrongView = null;

        if (cells != null) {
            cells.clear();
            cells = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

        // After the round ends, only the first tap after the wrong animation finishes does
        // anything; clearing animationDone stops repeat taps from reopening the failed screen.
        if (roundEnded) {
            if (animationDone) {
                animationDone = false;
                showFailedScreen();
            }
        } else {

            if (v.getId() == R.id.relativeLayout) {
                return;
            }

            if (!inputEnabled || animationRunning) {
                return;
            }
            // The tap is locked in, the timer stopped and the round ended before judging, so a
            // late time-out or a second tap cannot also be handled.
            animationRunning = true;

            roundTimer.cancel();
            roundEnded = true;

            cells.get(selectedIndex).setTextColor(AppUtils.ColorUtils.greenBg);

            // A tapped card whose text matches the target records elapsedTicks as the round score;
            // a wrong card is coloured red, and any other view falls through to the wrong answer.
            if (v instanceof CardView) {
                ViewGroup cardView = (ViewGroup) v;
                TextView textView = (TextView) cardView.getChildAt(0);

                if (targetNumber.equals(textView.getText().toString())) {
                    roundScores.put(currentRound, elapsedTicks);
                    onCorrectTap();
                    return;
                }
                textView.setTextColor(AppUtils.ColorUtils.redBg);
            }
            inputEnabled = false;
            showWrongAnswer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 67;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level67, container, false);


            initViews();
        }
        // The progress bar is reset each time the view is requested, including when rootView is
        // reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * nextInt(max - min + 1) + min covers both ends, e.g. (5, 7) becomes nextInt(3) + 5, giving 5,
     * 6 or 7. It needs initViews to have created random first.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }
}
