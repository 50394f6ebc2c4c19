/*
 * Runs a five-round counting level: a grid of up to 37 number cells shows every value of a round's
 * range except one, and the player steps a counter with plus and minus buttons to that missing
 * value, then confirms with OK. advanceRound sets the round's time limit and texts, and nextRound
 * fills the grid, resets the counter and starts a background Timer that counts ticks toward that
 * limit. A correct OK stores the elapsed ticks as the round score and moves on or, after round
 * five, turns the summed ticks into stars. A wrong OK or a timeout plays the wrong animation and
 * slides in a failed panel, after which a tap opens the failed screen. The flags roundEnded,
 * answered, holding, failedScreenReady and timedOut are shared between the UI thread and the timer
 * thread and decide which taps and ticks still count.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class NumberCountFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Per-round time limits in ticks rather than milliseconds, so they compare directly with
     * elapsedTicks and the progress bar maximum; integer division truncates any remainder.
     */
    private final int timeLimit1 = 15000 / tickInterval;
    private final int timeLimit2 = 30000 / tickInterval;
    private final int timeLimit3 = 48000 / tickInterval;
    private final int timeLimit4 = 70000 / tickInterval;
    private final int timeLimit5 = 85000 / tickInterval;

    /**
     * The 37 grid TextViews; populateGrid shuffles this list in place every round, so an index
     * never maps to a fixed layout position.
     */
    private List<TextView> cells;
    private View bottomLayout;
    private View bottomFailed;
    /**
     * Set only once the wrong animation has finished, so taps during the animation do not jump
     * early to the failed screen.
     */
    private boolean failedScreenReady;
    private TextView failedText;
    private List<Integer> colors;
    /**
     * Blocks a repeated OK tap within one round; nextRound clears it.
     */
    private boolean answered;
    /**
     * True while a finger is down on plus or minus; the pending repeat callbacks check it to stop
     * themselves.
     */
    private boolean holding;
    /**
     * Base text size in dp, from a pixel dimension divided by screen density; populateGrid scales
     * it and applies it as sp.
     */
    private int textSizeUnit;
    private List<Integer> gravities;
    private TextView countText;
    /**
     * The value left out of the grid, compared with the counter on OK and quoted in the failure
     * texts.
     */
    private int correctAnswer;
    private TextView tapToContinueTextView;
    private Timer timer;
    /**
     * Distinguishes a timeout from a wrong answer when showFailedScreen builds its message.
     */
    private boolean timedOut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and round state are built only on the first call; later calls reuse rootView
        // but still reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 268;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level268, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Either attach overload may run first, so each one sets the callback only if it has not
        // been set yet.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    private void initViews() {
        gravities = new ArrayList<>();
        gravities.add(Gravity.TOP);
        gravities.add(Gravity.BOTTOM);
        gravities.add(Gravity.CENTER);
        gravities.add(Gravity.LEFT);
        gravities.add(Gravity.RIGHT);
        gravities.add(Gravity.TOP | Gravity.LEFT);
        gravities.add(Gravity.BOTTOM | Gravity.LEFT);
        gravities.add(Gravity.TOP | Gravity.RIGHT);
        gravities.add(Gravity.BOTTOM | Gravity.RIGHT);

        // Example: a 24 px dimension at density 1.5 gives a textSizeUnit of 16.
        textSizeUnit = (int) (getResources().getDimension(R.dimen.success_view_round_text_size) / getResources().getDisplayMetrics().density);
        cells = new ArrayList<>();

        cells.add((TextView) rootView.findViewById(R.id.textView1));
        cells.add((TextView) rootView.findViewById(R.id.textView2));
        cells.add((TextView) rootView.findViewById(R.id.textView3));
        cells.add((TextView) rootView.findViewById(R.id.textView4));
        cells.add((TextView) rootView.findViewById(R.id.textView5));
        cells.add((TextView) rootView.findViewById(R.id.textView6));
        cells.add((TextView) rootView.findViewById(R.id.textView7));
        cells.add((TextView) rootView.findViewById(R.id.textView8));
        cells.add((TextView) rootView.findViewById(R.id.textView9));
        cells.add((TextView) rootView.findViewById(R.id.textView10));
        cells.add((TextView) rootView.findViewById(R.id.textView11));
        cells.add((TextView) rootView.findViewById(R.id.textView12));
        cells.add((TextView) rootView.findViewById(R.id.textView13));
        cells.add((TextView) rootView.findViewById(R.id.textView14));
        cells.add((TextView) rootView.findViewById(R.id.textView15));
        cells.add((TextView) rootView.findViewById(R.id.textView16));
        cells.add((TextView) rootView.findViewById(R.id.textView17));
        cells.add((TextView) rootView.findViewById(R.id.textView18));
        cells.add((TextView) rootView.findViewById(R.id.textView19));
        cells.add((TextView) rootView.findViewById(R.id.textView20));
        cells.add((TextView) rootView.findViewById(R.id.textView21));
        cells.add((TextView) rootView.findViewById(R.id.textView22));
        cells.add((TextView) rootView.findViewById(R.id.textView23));
        cells.add((TextView) rootView.findViewById(R.id.textView24));
        cells.add((TextView) rootView.findViewById(R.id.textView25));
        cells.add((TextView) rootView.findViewById(R.id.textView26));
        cells.add((TextView) rootView.findViewById(R.id.textView27));
        cells.add((TextView) rootView.findViewById(R.id.textView28));
        cells.add((TextView) rootView.findViewById(R.id.textView29));
        cells.add((TextView) rootView.findViewById(R.id.textView30));
        cells.add((TextView) rootView.findViewById(R.id.textView31));
        cells.add((TextView) rootView.findViewById(R.id.textView32));
        cells.add((TextView) rootView.findViewById(R.id.textView33));
        cells.add((TextView) rootView.findViewById(R.id.textView34));
        cells.add((TextView) rootView.findViewById(R.id.textView35));
        cells.add((TextView) rootView.findViewById(R.id.textView36));
        cells.add((TextView) rootView.findViewById(R.id.textView37));

        for (TextView textView : cells) {
            AppUtils.TextViewUtils.applyAppTypeface(textView);
        }

        colors = new ArrayList<>();
        colors.add(AppUtils.ColorUtils.deepOrangeBg);
        colors.add(AppUtils.ColorUtils.greyDark);
        colors.add(AppUtils.ColorUtils.deepPurpleDark);
        colors.add(AppUtils.ColorUtils.greenBg);
        colors.add(AppUtils.ColorUtils.deepPurpleBg);
        colors.add(AppUtils.ColorUtils.redBg);
        colors.add(AppUtils.ColorUtils.tealBg);
        random = new Random();

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailed = rootView.findViewById(R.id.bottom_failed);
        failedText = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedText);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        countText = (TextView) rootView.findViewById(R.id.counts_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(countText);

        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);

        // Holding plus/minus repeats the click: first after 700 ms, then every 100 ms until release.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            // Holds only the first 700 ms runnable so that release can cancel it; the 100 ms
            // repeats are never removed and stop through the holding check.
            private Runnable holdCallback;

            // Each call performs one tap and then schedules itself again, so a held button keeps
            // stepping every 100 ms until holding becomes false.
            private void repeatTap(final View v) {
                if(!holding) return;
                onClick(v);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        repeatTap(v);
                    }
                }, 100);
            }

            // Press fires onClick at once and arms the delayed repeat; release or cancel clears
            // holding and removes the pending first repeat. Plus and minus share this one listener
            // and the single holding flag.
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holding = true;
                        onClick(view);
                        view.postDelayed(holdCallback = new Runnable() {
                            @Override
                            public void run() {
                                if(!holding) return;
                                repeatTap(view);
                            }
                        }, 700);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        holding = false;
                        view.removeCallbacks(holdCallback);
                    }
                } catch (Throwable ignored) {
                }
                return false;
            }
        };
        rootView.findViewById(R.id.plus_button).setOnTouchListener(onTouchListener);
        rootView.findViewById(R.id.minus_button).setOnTouchListener(onTouchListener);

        // Background and root taps go to onClick as well, so once a round has ended a tap anywhere
        // can open the failed screen.
        rootView.findViewById(R.id.background_layout).setOnClickListener(this);
        rootView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            // After a round ends, every tap is ignored except one that arrives after
            // failedScreenReady is set, which opens the failed screen.
            if (roundEnded) {
                if (failedScreenReady) {
                    showFailedScreen();
                }
            } else {
                // Minus stops at zero: from 0 the decremented value -1 fails the check and the
                // text stays unchanged. Text that does not parse is reset to 0.
                if (v.getId() == R.id.minus_button) {
                    String text = countText.getText().toString();
                    try {
                        int i = Integer.parseInt(text);
                        i--;
                        if(i >= 0)
                            countText.setText(String.valueOf(i));
                    } catch (Throwable t) {
                        countText.setText(String.valueOf(0));
                    }
                    return;
                } else if (v.getId() == R.id.plus_button) {
                    String text = countText.getText().toString();
                    try {
                        int i = Integer.parseInt(text);
                        i++;
                        countText.setText(String.valueOf(i));
                    } catch (Throwable t) {
                        countText.setText(String.valueOf(0));
                    }
                    return;
                }else if (v.getId() != R.id.ok_card_view) {
                    return;
                }
                // Guards against a second OK tap before the next round resets answered in
                // nextRound.
                if (answered) return;
                answered = true;
                boolean correct = false;
                // A counter text that cannot be parsed counts as a wrong answer rather than an
                // error.
                try {
                    int number = Integer.parseInt(countText.getText().toString());
                    correct = number == correctAnswer;
                } catch (Throwable t) {
                    correct = false;
                }

                // Setting roundEnded before cancelling the timer also makes any tick already
                // running stop on its next check.
                if (correct) {
                    roundEnded = true;
                    timer.cancel();
                    // The round score is elapsed ticks, so a smaller score means a faster answer.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    timer.cancel();
                    showWrongAnimation();
                    showFailedLayout();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level59Fragment onClick", true);
            showFailedScreen();
        }
    }


    @Override
    public void calculateStars() {
        // Stars go up as the total of elapsed ticks goes down, relative to the sum of all five
        // limits. In milliseconds the limits add up to 248000, so a total under about 161 s (65%)
        // earns five stars, under about 203 s (82%) four, under about 218 s (88%) three, under
        // about 231 s (93%) two, and one star otherwise.
        long totalAvailableTime = timeLimit1 + timeLimit2 + timeLimit3 +
                timeLimit4 + timeLimit5;
        long totalRemainingTime = roundScores.get(1) + roundScores.get(2) +
                roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (totalRemainingTime < totalAvailableTime * 0.65)
            starCount = 5;
        else if (totalRemainingTime < totalAvailableTime * 0.82)
            starCount = 4;
        else if (totalRemainingTime < totalAvailableTime * 0.88)
            starCount = 3;
        else if (totalRemainingTime < totalAvailableTime * 0.93)
            starCount = 2;
    }


    @Override
    public void passRoundWithMaximum() {
        // Records 69% of the current round's limit as its score. If every round is passed this
        // way, the total lands between the 65% and 82% thresholds in calculateStars, which gives
        // four stars. Any round number other than 1 to 4 is treated as round five.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (timeLimit1 * 0.69));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (timeLimit2 * 0.69));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (timeLimit3 * 0.69));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (timeLimit4 * 0.69));
                } else {
                    roundScores.put(currentRound, (int) (timeLimit5 * 0.69));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level59Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended also makes a timer task that is still running cancel itself on
        // its next tick.
        roundEnded = true;
        try {
            if(timer != null)
                timer.cancel();
        } catch (Throwable t) {
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null)
            timer.cancel();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes the countdown from the ticks already used, but only if a timer exists and the
        // round is still in play.
        if (timer != null && !roundEnded && !failedScreenReady)
            startTimer(elapsedTicks);
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            timer.cancel();
            // A timeout quotes only the correct answer. A wrong answer also quotes the counter
            // value, which is parsed again here; if that parse throws, the exception is logged and
            // no failed screen is shown.
            if(timedOut){
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was),correctAnswer);
            }else{
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format),correctAnswer,Integer.parseInt(countText.getText().toString()));
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    private void advanceRound() {
        roundEnded = false;
        timedOut = false;
        // The two numbers in each rule text must match the ranges in nextRound, or the rule shown
        // will disagree with the grid.
        ++currentRound;
        // Any round number other than 1 to 4 falls into the round-five settings, which mirrors the
        // branches in nextRound.
        if(currentRound == 1) {
            maxTime = timeLimit1;
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level59_rule),10,20);
        }
        else if(currentRound == 2) {
            maxTime = timeLimit2;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level59_rule),20,35);
        }
        else if(currentRound == 3) {
            maxTime = timeLimit3;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level59_rule),26,46);
        }
        else if(currentRound == 4) {
            maxTime = timeLimit4;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level59_rule),46,71);
        } else {
            maxTime = timeLimit5;
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level59_rule),68,98);
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);
        showBottomLayout();

        failedScreenReady = false;
    }

    private void startTimer(int elapsedTicksAlready) {
        try {
            // A fresh start passes 0, while resuming after a pause passes the ticks already
            // counted, so the bar and the limit pick up where they stopped.
            elapsedTicks = elapsedTicksAlready;
            progressBar.setMax(maxTime);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Captured so that a timeout posted late from an earlier round is ignored once
            // currentRound has changed.
            final int round = currentRound;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. Once the round has ended or the level has stopped,
                    // the task ends itself here instead of counting further.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    ++elapsedTicks;
                    progressBar.setProgress(elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            // Jumping to max 1 and progress 1, then back to 0, empties the bar as
                            // soon as time runs out.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if(activity == null)
                                this.cancel();
                            else
                                activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because an OK tap may have
                                    // ended the round after the timer posted this runnable.
                                    if (!roundEnded && round == currentRound) {
                                        timedOut = true;
                                        showWrongAnimation();
                                        showFailedLayout();
                                    }
                                }
                            });
                        }
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable t) {
            Logger.logException(t, "Exception while starting timer in Level16Fragment");
        }
    }

    private void applyTypeface(TextView t) {
        t.setTypeface(AppPreferences.font);
    }

    private void showWrongAnimation() {
        try {

            if(!isAdded())  return;
            roundEnded = true;

            // Raises the wrong mark above the grid cells so the bounce animation is not hidden
            // behind them.
            wrongView.bringToFront();

            showWithBounce(null, new net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if(!isAdded()) return;

                        // The tap-to-continue prompt and failedScreenReady are set only after the
                        // bounce ends, which opens the window in which a tap reaches
                        // showFailedScreen.
                        postTapToContinue(0);
                        Activity activity = getActivity();

                        if(activity == null)
                            failedScreenReady = false;
                        else
                            failedScreenReady = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level59Fragment");
        }
    }

    private void populateGrid(int rangeStart, int rangeEnd, int maximumExclusive) {
        // Makes the range inclusive. Example for round one: 10..20 becomes the bound 21, giving
        // the 11 values 10 to 20.
        ++rangeEnd;
        List<Integer> allValues = new ArrayList<>();
        for (int i = rangeStart; i < rangeEnd; ++i) {
            allValues.add(i);
        }
        // The answer is drawn from maximumExclusive up to the top of the range, both inclusive; in
        // round one that is 14 to 20.
        correctAnswer = randomInRange(maximumExclusive, rangeEnd - 1);
        // Boxing makes this remove by value; passing the plain int would call remove(int) and
        // delete by index.
        allValues.remove(new Integer(correctAnswer));

        Collections.shuffle(allValues);
        // Shuffling the cells as well as the values scatters the numbers across the layout; values
        // fill the first cells of the shuffled list and the rest are left blank. Round five shows
        // 30 values, which still fits in 37 cells.
        Collections.shuffle(cells);

        int position = 0;
        for (int i = 0; i < cells.size(); ++i) {
            TextView currentCell = cells.get(i);
            if (position < allValues.size()) {
                // The scale factor runs from 1.00 to 1.39; with a textSizeUnit of 16 that gives
                // sizes from 16 sp to 22.24 sp.
                float size = (random.nextInt(40) + 100) / 100.0F * textSizeUnit;

                int colorIndex = random.nextInt(colors.size());
                int color = colors.get(colorIndex);
                currentCell.setText(String.valueOf(allValues.get(position)));
                currentCell.setTextColor(color);
                currentCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                currentCell.setGravity(gravities.get(random.nextInt(gravities.size())));
                ++position;
            } else {
                currentCell.setText("");
            }
        }
    }

    /**
     * The ranges here must match the rule text built in advanceRound.
     */
    @Override
    public void nextRound() {

        int minimumRange = 0;
        int maximumRange = 0;
        int maximumExclusive = 0;
        int counterStart = 0;
        // Each round sets the shown range, the lowest possible answer and the counter's starting
        // value, which may sit below or above the range (5 in round one, 85 in round five).
        if(currentRound == 1) {
            minimumRange = 10;
            maximumRange = 20;
            maximumExclusive = 14;
            counterStart = 5;
        } else if(currentRound == 2) {
            minimumRange = 20;
            maximumRange = 35;
            maximumExclusive = 26;
            counterStart = 17;
        }
        else if(currentRound == 3) {
            minimumRange = 26;
            maximumRange = 46;
            maximumExclusive = 30;
            counterStart = 35;
        } else if(currentRound == 4) {
            minimumRange = 46;
            maximumRange = 71;
            maximumExclusive = 52;
            counterStart = 60;
        } else {
            minimumRange = 68;
            maximumRange = 98;
            maximumExclusive = 77;
            counterStart = 85;
        }
        populateGrid(minimumRange, maximumRange, maximumExclusive);

        // The counter is reset to the round's start value so an answer left from an earlier round
        // is not carried over.
        countText.setText(String.valueOf(counterStart));
        startTimer(0);

        // answered and holding are cleared only after the grid and timer are ready, which reopens
        // OK for the new round and stops any leftover hold repeat.
        answered = false;
        holding = false;
    }

    private void showBottomLayout() {
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void showFailedLayout(){
        try{
            if(!isAdded()) return;
            // Made visible before the slide starts, so the failed panel slides in from a known
            // state.
            bottomLayout.setVisibility(View.VISIBLE);
            Animation slideOut = AnimationFactory.slideOutToLeft();
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Swaps panels at the end of the slide-out and fills in the correct answer
                    // before the panel slides in.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailed.setVisibility(View.VISIBLE);
                    failedText.setText(String.format(getString(R.string.correct_answer_was),correctAnswer));
                    bottomFailed.startAnimation(AnimationFactory.slideInFromRight());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(slideOut);
        }catch (Throwable t){
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

    public int randomInRange(int min, int max) {
        // Both ends are inclusive: min 14 and max 20 give nextInt(7) + 14, which is 14 to 20. max
        // must be at least min, or nextInt throws.
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Try again steps currentRound back by one so that advanceRound's increment replays
            // the same round; otherwise it resets to 0 so play restarts at round one.
            if (tryAgain) {
                currentRound--;
            } else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // advanceRound must run first, because it sets the header, rule and round texts that
        // showMessage displays.
        advanceRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText,
                delay);
    }
}
