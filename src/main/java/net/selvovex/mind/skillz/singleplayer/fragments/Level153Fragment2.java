/*
 * Runs a timed four-round level on a 12 by 7 grid of 84 card cells, each showing a dot, where the
 * player must tap the card whose dot has the target size before a progress bar fills. setupViews
 * builds the grid once. startRound advances the round through setupRound and shows its intro
 * through the callback, and nextRound then resizes every dot, picks the target and starts a Timer
 * that ticks on a background thread. A correct tap stores the tick count in roundScores and either
 * starts the next round or, after round 4, turns the tick total into stars. A wrong tap or a
 * timeout reveals the target and waits for one more tap before showing the failure screen. The
 * flags roundEnded, answering, inputEnabled and canContinue pass this state between onClick, the
 * timer task and the animation callbacks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level153Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    private ArrayList<TextView> cellTexts;
    private ArrayList<CardView> cardViews;
    /**
     * Index into cellTexts and cardViews of the current round's target cell, from 0 to 83.
     */
    private int selectedIndex;
    private ObjectAnimator selectedAnimator;
    private TextView tapToContinueTextView;
    private Timer timer;
    /**
     * Becomes true only once the reveal animation has finished; the next tap then opens the
     * failure screen.
     */
    private boolean canContinue = false;
    /**
     * Blocks taps while true: from setupRound until nextRound finishes, and again from the first
     * tap onward.
     */
    private boolean answering = false;
    /**
     * Set by the timer's timeout so that showFailedScreen shows the time-is-up text;
     * showFailedScreen clears it.
     */
    private boolean timeUp;
    /**
     * Dot size in sp that every round's multipliers scale from.
     */
    private float baseTextSize;
    private boolean inputEnabled;
    /**
     * Round limits in timer ticks, using integer division by tickInterval; for example, a
     * tickInterval of 100 would give 120, 115, 125 and 110 ticks.
     */
    private final int round1Duration = 12000/ tickInterval, round2Duration = 11500/ tickInterval,
            round3Duration = 12500/ tickInterval, round4Duration = 11000/ tickInterval;

    /**
     * Starts counting at timerVal. The first tick runs at once because the initial delay is 0, so
     * the bar shows timerVal + 1 straight away.
     */
    private void startTimer(final int timerVal) {
        elapsedTicks = timerVal;
        progressBar.setMax(maxTime);

        // A cancelled Timer cannot be scheduled again, so each round gets a new one, and
        // cancelling the old one stops a previous round's ticks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                // This check comes before the increment, so once a tap has ended the round or the
                // level has stopped, the task cancels itself without advancing elapsedTicks.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Timeout. With 120 ticks in round 1, the 120th tick cancels the task and posts
                // the reveal to the UI thread, because views may only be touched there.
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {

                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap can end the
                                    // round between the post and this run, and a timeout must not
                                    // then replay the reveal.
                                    if (roundEnded) return;
                                    timeUp = true;
                                    playSelectionAnimation();
                                }
                            });
                        }
                    }
                }
            }

        }, 0, tickInterval);
    }

    /**
     * Shared end of a failed round, whether from a wrong tap or a timeout. It locks input, marks
     * the target card green, spins its dot and bounces wrongView in. When the bounce ends it posts
     * the continue prompt and sets canContinue, which lets onClick's roundEnded branch open the
     * failure screen.
     */
    private void playSelectionAnimation() {
        try {
            if (!isAdded()) return;
            inputEnabled = false;
            roundEnded = true;
            // Brings wrongView forward so it is drawn above the grid.
            wrongView.bringToFront();
            // This cast holds because setupViews adds each TextView as the only child of its own
            // CardView.
            CardView cardView = (CardView) cellTexts.get(selectedIndex).getParent();
            cardView.setCardBackgroundColor(ColorUtils.greenBg);
            cellTexts.get(selectedIndex).startAnimation(BaseLevelFragment.createRotateAnimation());

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        answering = false;
                        postTapToContinue(0);
                        canContinue = getActivity() != null;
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
     * Takes the multipliers as inclusive percentages: for example, (65, 88) gives each dot between
     * 0.65 and 0.88 of baseTextSize. It also resets the text color, which removes the green given
     * to the previous target.
     */
    private void randomizeTextSizes(int minMultiplied, int maxMultiplied) {
        for (TextView tv : cellTexts) {
            float scale = randomInRange(minMultiplied, maxMultiplied) / 100f;
            tv.setTextColor(ColorUtils.textColorPrimary);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * scale);
        }
    }

    private void setupViews() {
        // Converts the dimension from pixels back to dp and uses that number as sp, with the cast
        // dropping the fraction; for example, 48 px at density 2.0 gives 24.
        baseTextSize = (int) (getResources().getDimension(R.dimen.level35_card_text_size) / getResources().getDisplayMetrics().density);
        // Keyed by round number from 1 to 4; each value is the tick count at the correct tap, so
        // lower is better.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        totalRounds = 4;
        delay = 10000;

        LinearLayout holder = rootView.findViewById(R.id.linearLayout1);
        holder.setOrientation(LinearLayout.VERTICAL);
        // 84 cells, which is 12 rows of 7; the cell at row r and column c has index r * 7 + c.
        cellTexts = new ArrayList<>(84);
        cardViews = new ArrayList<>(84);
        int cardColor = ColorUtils.white;
        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        final Activity activity = getActivity();

        for (int i = 0; i < 12; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 on every row, and on every card within a row, splits the space evenly
            // across the grid.
            params.weight = 1f;
            linearLayout.setLayoutParams(params);

            for (int j = 0; j < 7; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10f);
                cardView.setCardBackgroundColor(cardColor);

                TextView textView = new TextView(activity);
                textView.setText("⚫");
                textView.setTypeface(AppPreferences.font);

                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardLayoutParams.weight = 1f;
                cardLayoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                cardLayoutParams.gravity = Gravity.CENTER;

                cardView.setLayoutParams(cardLayoutParams);

                textView.setTextColor(ColorUtils.colorAccent);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);

                cardView.addView(textView);
                // Every card shares this fragment as its click listener, and onClick identifies
                // the target by comparing a card's child with the target TextView.
                cardView.setOnClickListener(this);
                cellTexts.add(textView);
                linearLayout.addView(cardView);
                cardViews.add(cardView);
            }
            holder.addView(linearLayout);
        }

        random = new Random();
        // Taps on the background also reach onClick, which acts on them only after a round has
        // ended, as the continue tap.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    private void handleCorrectTap() {
        // Undoes the green that onClick gave the target just before calling this method.
        cellTexts.get(selectedIndex).setTextColor(ColorUtils.textColorPrimary);
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            answering = false;
            // Clearing answering here is only for continuity, because setupRound inside startRound
            // sets it to true again until nextRound runs.
            startRound();
        }
    }

    /**
     * Increments currentRound before choosing the texts, so after a reset to 0 it sets up round 1.
     * Rounds 1 and 3 share one rule string and rounds 2 and 4 the other, matching nextRound, where
     * the target is the largest dot in odd rounds and the smallest in even rounds.
     */
    private void setupRound() {
        currentRound++;
        wrongView.setVisibility(View.INVISIBLE);
        answering = true;
        inputEnabled = true;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level153_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level153_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level153_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level153_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Duration;
        }

        roundText = getRoundText();
        tapToContinueTextView.setText("");
        canContinue = false;
    }

    private void restoreSelectedCell() {
        if (selectedAnimator != null) {
            try {
                final TextView selectedView = cellTexts.get(selectedIndex);
                selectedView.setTextColor(ColorUtils.textColorPrimary);
                selectedAnimator.cancel();
                selectedAnimator = ObjectAnimator.ofFloat(selectedView, "rotation", 0);
                selectedAnimator.setDuration(0);
                selectedAnimator.start();
                selectedAnimator.cancel();
            } catch (Throwable t) {
                Logger.logException(t, "Exception in restoreSelectedAnimation:");
            }
        }
    }

    /**
     * Besides changing visibility, this resets every card to white, clearing the green and red
     * marks left by a failed round.
     */
    private void setCellsVisibility(int visibility) {
        for (TextView tv : cellTexts) {
            tv.setVisibility(visibility);
            CardView parent = (CardView) tv.getParent();
            parent.setCardBackgroundColor(ColorUtils.white);
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            tapToContinueTextView.setText("");

            // Consumes timeUp, so a later failure from a wrong tap shows the ordinary failure
            // text.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level153_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (final Throwable t) {
            Logger.logException(t, "Level35Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level counts as failing the current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares the summed tick counts with the summed limits. For example, with limits totalling
     * 470, a total under 258.5 gives 5 stars, under 305.5 gives 4, under 352.5 gives 3, under 423
     * gives 2, and anything else gives 1. It needs entries for all four rounds in roundScores.
     */
    @Override
    public void calculateStars() {

        int maxGameTime = round1Duration + round2Duration + round3Duration + round4Duration;

        int userTotalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (userTotalTime < (maxGameTime * 0.55)) {
            starCount = 5;
        } else if (userTotalTime < (maxGameTime * 0.65)) {
            starCount = 4;
        } else if (userTotalTime < (maxGameTime * 0.75)) {
            starCount = 3;
        } else if (userTotalTime < (maxGameTime * 0.9)) {
            starCount = 2;
        }
    }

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
        } catch (final Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        restoreSelectedCell();
        // randomInRange includes both ends, so the target index is drawn from 0..83.
        selectedIndex = randomInRange(0, 83);
        if (currentRound == 1) {
            randomizeTextSizes(65, 88);
            // The extra random cells are decoys sized just short of the target. They may land on
            // the same cell, and the target is sized last so a decoy never overwrites it.
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.9f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.89f * baseTextSize);
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
        } else if (currentRound == 2) {
            randomizeTextSizes(62, 90);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.59f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.6f * baseTextSize);
            // In even rounds the target is at 0.5, below every other dot, whose smallest size is
            // 0.59 in round 4 and 0.59 in round 2.
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.5f * baseTextSize);
        } else if (currentRound == 3) {
            randomizeTextSizes(75, 91);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.91f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.90f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.91f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.90f * baseTextSize);
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
        } else {
            randomizeTextSizes(57, 85);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.59f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.60f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.60f * baseTextSize);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.59f * baseTextSize);
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.50f * baseTextSize);
        }
        // Shows the grid and clears the card colors before the clock starts.
        setCellsVisibility(View.VISIBLE);
        roundEnded = false;
        startTimer(0);
        // Only from here on are taps on cards accepted.
        answering = false;
    }

    /**
     * Stores 56% of the round's limit, truncated. With limits of 120, 115, 125 and 110, the four
     * values are 67, 64, 70 and 61, which sum to 262 of 470 ticks, just above the 258.5 five-star
     * cut, so the result is 4 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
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


    public int randomInRange(int min, int max) {
        // Both bounds are included, so (0, 83) calls nextInt(84).
        int range = max - min + 1;
        // nextInt throws IllegalArgumentException when max is less than min, and random is only
        // set once setupViews has run.
        return random.nextInt(range) + min;
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // Setting roundEnded makes a still-running timer task cancel itself on its next tick.
        roundEnded = true;
        wrongView = null;
        if (cellTexts != null) {
            cellTexts.clear();
            cellTexts = null;
        }
        try {
            if (selectedAnimator != null) {
                selectedAnimator.cancel();
                selectedAnimator = null;
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The running task also stops itself through isStopped, but cancelling here drops any
        // pending ticks at once.
        if (timer != null) timer.cancel();
    }


    @Override
    public void onClick(View v) {

        if (roundEnded) {                 //Wrong animation is playing
            if (canContinue) {
                canContinue = false;
                showFailedScreen();
            }
        } else if (v.getId() != R.id.relativeLayout) {
            // Taps are ignored while a round intro runs (answering is true from setupRound until
            // nextRound finishes) and after one tap has been taken.
            if (!inputEnabled || answering) return;
            answering = true;
            // Stopping the clock freezes elapsedTicks so it can be recorded as the round's score.
            timer.cancel();

            TextView selectedView = cellTexts.get(selectedIndex);
            // The target turns green whichever card was tapped, so a wrong tap also reveals where
            // the target was.
            selectedView.setTextColor(ColorUtils.greenBg);

            if (v instanceof CardView) {
                // A card is correct only if its child is the target's TextView.
                if (selectedView == (TextView) ((ViewGroup) v).getChildAt(0)) {
                    roundEnded = true;
                    roundScores.put(currentRound, (Integer) elapsedTicks);
                    handleCorrectTap();
                    return;
                } else {
                    CardView card = (CardView) v;
                    card.setCardBackgroundColor(ColorUtils.redBg);
                }
            }
            // A non-matching card, and any other view besides the background, ends the round as a
            // failure.
            roundEnded = true;
            inputEnabled = false;

            playSelectionAnimation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view and grid are built only once and kept across view recreation, while the
        // progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 153;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level153, container, false);
            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

}
