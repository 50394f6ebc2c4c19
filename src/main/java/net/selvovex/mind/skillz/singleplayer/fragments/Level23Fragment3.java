/*
 * Runs a three-round counting level: the fragment fills an 8×5 grid of 40 cells with random
 * shapes, and the player sets a counter to the number of cells showing the requested kind before a
 * tick timer runs out. startRound advances currentRound and picks the target kind, then asks the
 * callback to show the rule message. nextRound paints the grid, counts the matches into
 * correctCount and starts the timer. onClick checks the answer and either records the elapsed
 * ticks as the round score or shows the failed panel. The fields roundEnded, animationDone and
 * timeUp are shared between the timer thread, the animations and the click handler.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Listens for its own root view and for the minus, plus and OK controls, so every tap in the level
 * goes through onClick.
 */
public class Level23Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    private final Random randomGenerator = new Random();
    private Timer timer;
    /**
     * Holds the 40 grid cells in row order, as built by initViews; nextRound repaints every one of
     * them each round.
     */
    private ArrayList<TextView> cells;
    /**
     * The true number of target cells in the current grid; it is reset in setupRound and filled in
     * nextRound.
     */
    private int correctCount;
    private TextView countText;
    /**
     * Index of the target kind for this round, matching the values drawn in nextRound: 0 to 2 in
     * round 1, and 0 or 1 in rounds 2 and 3.
     */
    private int correctIndex;
    private final int roundDuration1;
    private final int roundDuration2;
    private final int roundDuration3;
    /**
     * Set once the wrong-answer bounce finishes; onClick only moves on to the failed screen after
     * this is true.
     */
    private boolean animationDone;
    private View bottomLayout, failedLayout;
    private TextView tapToContinueTextView, failedText;
    private boolean timeUp;

    /**
     * Round limits are in ticks, not milliseconds, using integer division. With a 100 ms tick
     * interval, round 1 is 12500/100 = 125 ticks and rounds 2 and 3 are 185 ticks each.
     */
    public Level23Fragment3() {
        roundDuration1 = 12500/tickInterval;
        roundDuration2 = 18500/tickInterval;
        roundDuration3 = 18500/tickInterval;
    }

    /**
     * Restarts the countdown from the given tick count; any earlier timer is cancelled first so
     * two timers never advance elapsedTicks together.
     */
    private void startTimer(final int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if(this.timer != null) this.timer.cancel();
        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once an answer has ended the round or the level is stopped, so a
                // late tick cannot trigger the time-up path.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // Runs on the Timer thread: the pre-increment makes the first tick show progress
                // 1, and the bar's maximum is maxTime.
                Level23Fragment3.this.progressBar.setProgress(++Level23Fragment3.this.elapsedTicks);
                if (Level23Fragment3.this.elapsedTicks >= Level23Fragment3.this.maxTime) {
                    cancel();
                    if (roundEnded) return;

                    // Resets the bar to a 0-of-1 scale, leaving it drawn empty once time is up.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    final Activity activity = Level23Fragment3.this.getActivity();
                    if (activity == null) {
                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because the player may have
                                // answered between this tick and the posted runnable running.
                                if (roundEnded) return;
                                // Marks the failure as a timeout, so showFailedScreen shows the
                                // time-up text instead of the count comparison.
                                timeUp = true;
                                showFailedLayout();
                            }
                        });
                    }
                }
            }

        }, 0, Level23Fragment3.this.tickInterval);
    }

    /**
     * Scores are elapsed ticks, so lower is better. With 100 ms ticks, maxScore is 125 + 185 + 185
     * = 495. A total below 0.77 × 495 ≈ 381.15 gives 5 stars, and a total of 466 or more (not
     * below 0.94 × 495) keeps the default of 1 star.
     */
    @Override
    public void calculateStars() {
        int maxScore = roundDuration1 + roundDuration2 + roundDuration3;
        int resultScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        if(resultScore < maxScore * 0.77) starCount = 5;
        else if(resultScore < maxScore * 0.82) starCount = 4;
        else if(resultScore < maxScore * 0.88) starCount = 3;
        else if(resultScore < maxScore * 0.94) starCount = 2;

        String scoreInfo = "score: " + starCount + " " + maxScore + " " + resultScore;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Lowering the round here cancels the increment in setupRound, so the same round is
            // replayed. Setting it to 0 restarts from round 1.
            if(tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Marks the round as ended and bounces the wrong marker into view. animationDone stays false
     * until the bounce finishes, so taps during it are ignored.
     */
    private void animateIn() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        Activity activity = getActivity();
                        // Without an activity the flag stays false, which keeps onClick from
                        // opening the failed screen.
                        if(activity == null) {
                            animationDone = false;
                            return;
                        }
                        animationDone = true;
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
     * Brings back the counter controls hidden by a previous failure.
     */
    private void resetBottomLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only prepares the round and shows its rule message; the grid is filled and the timer started
     * later, in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Must run before nextRound: it sets maxTime and correctIndex, which nextRound and the timer
     * read. A currentRound above 3 matches no branch, leaving the previous limits and rule.
     */
    private void setupRound() {
       animationDone = false;
       timeUp = false;

        this.currentRound++;
        correctCount = 0;
        resetBottomLayout();
        if(this.currentRound == 1) {
            headerText = getLevelTitle();
            this.maxTime = roundDuration1;
            // Round 1 offers three colours, so the target is drawn from 0 to 2. Rounds 2 and 3
            // draw from two kinds.
            correctIndex = randomGenerator.nextInt(3);
            if(correctIndex == 0) {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else if(correctIndex == 1) {
                ruleText = getString(R.string.level23_count_brown_rounds);
            } else {
                ruleText = getString(R.string.level23_count_pink_rounds);
            }
        } else if(this.currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            this.maxTime = roundDuration2;
            correctIndex = randomGenerator.nextInt(2);
            if(correctIndex == 0) {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else {
                ruleText = getString(R.string.level23_count_brown_rounds);
            }
        } else if(this.currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            this.maxTime = roundDuration3;
            correctIndex = randomGenerator.nextInt(2);
            if(correctIndex == 0) {
                ruleText = getString(R.string.level23_count_u);
            } else {
                ruleText = getString(R.string.level23_count_v);
            }
        }

        tapToContinueText = this.getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        // Hides the wrong marker left over from a failed attempt.
        wrongView.setVisibility(View.INVISIBLE);
    }

    /**
     * Each cell draws a kind independently with the same range as correctIndex, and correctCount
     * counts the draws equal to the target. For example, if 13 of the 40 cells get blue while blue
     * is the target, correctCount is 13.
     */
    @Override
    public void nextRound() {
        if(this.currentRound == 1) {
            for (TextView cell : cells) {
                int selected = randomGenerator.nextInt(3);
                if(correctIndex == selected) correctCount++;
                if(selected == 0) {
                    cell.setBackgroundResource(R.drawable.level23_blue_round);
                } else if(selected == 1) {
                    cell.setBackgroundResource(R.drawable.level23_brown_round);
                } else {
                    cell.setBackgroundResource(R.drawable.level23_pink_round);
                }
            }
        } else if(this.currentRound == 2) {
            for (TextView cell : cells) {
                int selected = randomGenerator.nextInt(2);
                if(correctIndex == selected) correctCount++;
                if(selected == 0) {
                    cell.setBackgroundResource(R.drawable.level23_blue_round);
                } else if(selected == 1) {
                    cell.setBackgroundResource(R.drawable.level23_brown_round);
                }
            }
        } else if(this.currentRound == 3) {
            for (TextView cell : cells) {
                int selected = randomGenerator.nextInt(2);
                if(correctIndex == selected) correctCount++;
                if(selected == 0) {
                    cell.setBackgroundResource(R.drawable.level23_text_u);
                } else if(selected == 1) {
                    cell.setBackgroundResource(R.drawable.level23_text_v);
                }
            }
        }
        // The counter starts at a random value from 5 to 9, because nextInt(5) gives 0 to 4. This
        // forces the player to adjust it rather than start from zero.
        countText.setText(""+(randomGenerator.nextInt(5)+5));
        // Reopens input and the timer, both of which stay blocked while roundEnded is true.
        roundEnded = false;
        startTimer(0);
    }

    /**
     * Builds the failure text: either the time-up message, or the true count next to the player's
     * count. If the counter text cannot be parsed, the player's count is shown as 0.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if(timeUp) {
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = String.format(getString(R.string.level23_perfect_answer_format), correctCount,
                        Integer.parseInt(countText.getText().toString()));
            }
        } catch (Throwable e) {
            try{
                ruleText = String.format(getString(R.string.level23_perfect_answer_format), correctCount, 0);
            } catch (Throwable t1) {
            }
            Logger.logException(e, "Level23Fragment setFailedScreen");
        }
        callback.showFailedScreen(getString(R.string.you_failed_upper), ruleText, "", getRoundText(), currentRound);

    }

    /**
     * Stores 76% of the round's tick limit, for example (int)(125 × 0.76) = 95. This sits just
     * under the 0.77 five-star threshold used by calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                if(currentRound == 1) roundScores.put(currentRound, (int)(roundDuration1 * 0.76));
                else if(currentRound == 2) roundScores.put(currentRound, (int)(roundDuration2 * 0.76));
                else if(currentRound == 3) roundScores.put(currentRound, (int)(roundDuration3 * 0.76));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level23Fragment");
        }
    }

    /**
     * Drops the views, the callback and the timer; after this, onCreateView must rebuild the views
     * before the level can run again.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if(timer != null) timer.cancel();
            timer = null;
        } catch (Throwable t) { }
        if(cells != null)cells.clear();
        cells = null;
        countText = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) timer.cancel();
    }

    /**
     * Both onAttach overloads take the host as the callback only when none is set yet and the host
     * implements GameCallback.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if(callback == null) {
            if (activity instanceof GameCallback) callback = (GameCallback) activity;
        }
    }

    /**
     * After a round has ended, a tap anywhere goes to the failed screen once the bounce has
     * finished; until then, taps are ignored.
     */
    @Override
    public void onClick(View v) {
        if(roundEnded) {
            if(animationDone) showFailedScreen();
            return;
        }
        if(v.getId() == R.id.minus_button) {
            String countString = countText.getText().toString();
            try{
                int count = Integer.parseInt(countString);
                count--;
                // Keeps the counter at zero or above; text that cannot be parsed resets it to 0.
                if(count >=0 )
                    countText.setText(""+count);
            }catch(Throwable e) {
                countText.setText(String.valueOf(0));
            }
        } else if(v.getId() == R.id.plus_button) {
            String countString = countText.getText().toString();
            try{
                int count = Integer.parseInt(countString);
                count++;
                countText.setText(""+count);
            }catch(Throwable e) {
                countText.setText(String.valueOf(0));
            }
        } else if(v.getId() == R.id.ok_card_view) {
            // Stops the clock before checking, so a tick cannot fire a timeout while the answer is
            // being judged.
            timer.cancel();
            boolean correct = false;
            try {
                // If the counter text cannot be parsed, correct stays false and the answer counts
                // as wrong.
                correct = Integer.parseInt(countText.getText().toString()) == correctCount;
            } catch (Throwable e) {}
            if(correct) {
                roundEnded = true;
                // The round's score is the number of ticks it took; a faster answer gives a lower
                // score and more stars.
                this.roundScores.put(this.currentRound, this.elapsedTicks);
                if (this.currentRound == this.totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                }
                else startRound();
            } else {
                showFailedLayout();
            }
        }
    }

    /**
     * Used both for wrong answers and for timeouts. animateIn ends the round, then the counter
     * panel slides out left and the panel showing the true count slides in from the right.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) return;
            animateIn();

            bottomLayout.setVisibility(View.VISIBLE);
            Animation leaveAnimation = AnimationFactory.slideOutToLeft();
            leaveAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    failedLayout.setVisibility(View.VISIBLE);
                    failedText.setText(String.format(getString(R.string.correct_answer_was), correctCount));
                    failedLayout.startAnimation(AnimationFactory.slideInFromRight());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomLayout.startAnimation(leaveAnimation);

        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and scores are built only on the first call; later calls reuse rootView
        // and only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            this.levelNumber = 23;
            this.totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level23, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Wires the root and the three buttons to onClick, then builds the grid in code: 8 rows of 5
     * cells, each with weight 1, so the rows share the height and the cells share each row's width
     * equally.
     */
    private void initViews() {
        rootView.setOnClickListener(this);

        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);

        failedText = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(tapToContinueTextView);
        AppUtils.TextViewUtils.applyAppTypeface(failedText);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        final LinearLayout linearLayout1 = (LinearLayout)rootView.findViewById(R.id.linearLayout1);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);

        cells = new ArrayList<>(40);
        // The size is a pixel dimension, so it is applied with COMPLEX_UNIT_PX to avoid scaling it
        // a second time.
        float textSize = getResources().getDimensionPixelSize(R.dimen.level15_card_text_size);
        int cellTextColor = AppUtils.ColorUtils.getColor(R.color.level1_card_background);

        int cellMargins = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for(int m = 0; m < 8; m++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1f;
            rowLayout.setLayoutParams(rowParams);
            for(int n = 0; n < 5; n++) {
                TextView cellView = new TextView(activity);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cellParams.weight = 1f;
                cellParams.setMargins(cellMargins, cellMargins, cellMargins, cellMargins);
                cellView.setLayoutParams(cellParams);
                cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                cellView.setBackgroundColor(cellTextColor);
                cellView.setGravity(Gravity.CENTER);
                cellView.setIncludeFontPadding(false);

                cells.add(cellView);
                rowLayout.addView(cellView);
            }
            linearLayout1.addView(rowLayout);
        }

        countText = (TextView) rootView.findViewById(R.id.counts_text_view);
        countText.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null) {
            if (activity instanceof GameCallback) callback = (GameCallback) activity;
        }
    }

    /**
     * Resumes the countdown from the saved tick count, but only if a round has already started a
     * timer.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(timer != null) startTimer(elapsedTicks);
    }
}
