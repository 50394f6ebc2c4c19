/*
 * Runs a four-round counting level. Each round picks one symbol of a look-alike pair and scatters
 * a random mix of both across a grid of text cells; the player sets a counter with plus and minus
 * buttons and confirms with OK. Control runs through startRound, which advances the round and asks
 * the host callback to show the rule, and then nextRound, which builds the pool, fills the grid,
 * seeds the counter and starts a tick timer. A correct answer stores the elapsed ticks as the
 * round score and then either moves on or computes stars. A wrong answer or a timeout plays the
 * wrong animation and swaps in a failed panel, after which a tap reports the failure to the host.
 * The flags roundEnded, answerReady and timeUp are shared between the timer thread, the click
 * handler and the animation listeners, and they decide what each tap or tick may do.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class SymbolCountFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Symbols of the current round in insertion order. nextRound clears and rebuilds it and
     * fillGrid lays it out, so its size decides how many of the 36 cells get text.
     */
    private List<String> symbolPool = new ArrayList<>();
    /**
     * Fixed-rate tick timer. Every startTimer call replaces it, and it is cancelled when the round
     * ends, the level stops or the fragment is released.
     */
    private Timer timer;
    /**
     * Set only once the wrong animation has finished. While the round is over, this flag is what
     * lets a tap open the failed screen, and it also keeps onPauseBlocked from restarting the
     * timer.
     */
    private boolean answerReady;
    /**
     * Guards OK against a second submission in the same round; nextRound resets it.
     */
    private boolean answered;
    private View failedLayout;
    private View bottomLayout;
    private TextView failedTextView;
    private TextView tapToContinueTextView;
    private TextView countsTextView;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on plus or minus. The delayed repeat
     * runnables check it before each click.
     */
    private boolean buttonHeld;
    private String ruleSymbol;
    /**
     * How many grid cells show ruleSymbol, counted while fillGrid assigns text. An OK answer is
     * compared only against this value.
     */
    private int correctCount;
    /**
     * Base symbol size in scale-independent units, which fillGrid enlarges at random per cell.
     */
    private int textSizeSp;
    /**
     * Round lengths are stored in ticks, not milliseconds. With a tick interval of 100 ms, for
     * instance, the first round would last 250 ticks. prepareRound copies one of these into
     * maxTime.
     */
    private final int firstRoundDuration = 25000 / tickInterval;
    private final int secondRoundDuration = 30000 / tickInterval;
    private final int thirdRoundDuration = 35000 / tickInterval;
    private final int fourthRoundDuration = 45000 / tickInterval;
    private List<TextView> gridTextViews;
    private List<Integer> textColors;
    private List<Integer> gravities;
    /**
     * Set by the timer when maxTime is reached. showFailedScreen then uses the time-up wording
     * instead of showing the player's count.
     */
    private boolean timeUp;

    /**
     * Looks up and styles the views once per inflated layout. It builds the lists of alignments
     * and colours that fillGrid picks from, and it wires clicks and the hold-to-repeat touch
     * listener.
     */
    private void setupViews() {

        // Nine alignments. fillGrid picks one per cell, so each symbol sits at a different spot
        // inside its cell.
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

        // Dividing the pixel dimension by density turns it back into dp, which fillGrid then
        // applies as SP.
        textSizeSp = (int) (getResources().getDimension(R.dimen.success_view_round_text_size) / getResources().getDisplayMetrics().density);

        // Cells are added in layout order here, but fillGrid shuffles this list in place each
        // round, so this order does not survive past the first fill.
        gridTextViews = new ArrayList<>();
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView1));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView2));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView3));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView4));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView5));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView6));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView7));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView8));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView9));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView10));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView11));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView12));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView13));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView14));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView15));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView16));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView17));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView18));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView19));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView20));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView21));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView22));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView23));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView24));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView25));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView26));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView27));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView28));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView29));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView30));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView31));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView32));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView33));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView34));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView35));
        gridTextViews.add((TextView) rootView.findViewById(R.id.textView36));

        for (TextView textView : gridTextViews) {
            AppUtils.TextViewUtils.applyAppTypeface(textView);
        }

        // Seven colours. Each filled cell gets one at random, independent of its symbol.
        textColors = new ArrayList<>();
        textColors.add(AppUtils.ColorUtils.deepOrangeBg);
        textColors.add(AppUtils.ColorUtils.greyDark);
        textColors.add(AppUtils.ColorUtils.deepPurpleDark);
        textColors.add(AppUtils.ColorUtils.greenBg);
        textColors.add(AppUtils.ColorUtils.deepPurpleBg);
        textColors.add(AppUtils.ColorUtils.redBg);
        textColors.add(AppUtils.ColorUtils.tealBg);

        random = new Random();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        countsTextView = rootView.findViewById(R.id.counts_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(countsTextView);

        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);

        // Holding plus/minus repeats the click: first after 700 ms, then every 100 ms
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            private Runnable repeatRunnable;

            // Calls onClick at once on press, so a single tap changes the counter by exactly one,
            // and then schedules the first repeat. Returning false leaves the event unconsumed.
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        buttonHeld = true;
                        onClick(v);
                        v.postDelayed(repeatRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!buttonHeld) return;
                                repeatClick(v);
                            }
                        }, 700);
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        buttonHeld = false;
                        // Only the first delayed runnable is removed here. Later repeats posted by
                        // repeatClick stop because they check buttonHeld.
                        v.removeCallbacks(repeatRunnable);
                    }
                } catch (Throwable e) {
                }
                return false;
            }

            // Clicks and reposts itself every 100 ms while the button stays held. Once buttonHeld
            // is false it neither clicks nor reposts, which ends the chain.
            private void repeatClick(final View v) {
                if (buttonHeld) {
                    SymbolCountFragment.this.onClick(v);

                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            repeatClick(v);
                        }
                    }, 100);
                }
            }
        };

        rootView.findViewById(R.id.plus_button).setOnTouchListener(touchListener);
        rootView.findViewById(R.id.minus_button).setOnTouchListener(touchListener);

        // Background and root taps also reach onClick. They match none of the button ids, so they
        // act only as tap-to-continue once the round is over and answerReady is set.
        rootView.findViewById(R.id.background_layout).setOnClickListener(this);
        rootView.setOnClickListener(this);
    }

    /**
     * Advances currentRound, sets that round's time limit, header and rule symbol, and clears the
     * end-of-round flags. It does not touch the grid; nextRound fills that later.
     */
    private void prepareRound() {
        roundEnded = false;
        timeUp = false;
        answerReady = false;
        // Incremented here, so callers leave currentRound one below the wanted round: restartRound
        // sets 0 for a fresh start and decrements for a retry.
        currentRound++;

        if (currentRound == 1) {
            maxTime = firstRoundDuration;
            headerText = getLevelTitle();
            // Each round asks for one of two look-alike symbols chosen at random. nextRound fills
            // the grid with the same pair.
            if (random.nextBoolean()) {
                ruleSymbol = "S";
                ruleText = getString(R.string.level76_rule_s);
            } else {
                ruleSymbol = "5";
                ruleText = getString(R.string.level76_rule_5);
            }
        } else if (currentRound == 2) {
            maxTime = secondRoundDuration;
            headerText = getString(R.string.success_congrats);
            if (random.nextBoolean()) {
                ruleSymbol = "B";
                ruleText = getString(R.string.level76_rule_b);
            } else {
                ruleSymbol = "8";
                ruleText = getString(R.string.level76_rule_8);
            }
        } else if(currentRound == 3){
            maxTime = thirdRoundDuration;
            headerText = getString(R.string.success_congrats);
            if (random.nextBoolean()) {
                ruleSymbol = "W";
                ruleText = getString(R.string.level76_rule_w);
            } else {
                ruleSymbol = "M";
                ruleText = getString(R.string.level76_rule_m);
            }
        } else{
            // Any round above 3 takes this branch: the O and Q pair with the longest limit.
            maxTime = fourthRoundDuration;
            headerText = getString(R.string.success_congrats);
            if (random.nextBoolean()) {
                ruleSymbol = "O";
                ruleText = getString(R.string.level76_rule_o);
            } else {
                ruleSymbol = "Q";
                ruleText = getString(R.string.level76_rule_q);
            }
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Hides the cross from a previous failure and restores the answer controls in place of the
        // failed panel.
        wrongView.setVisibility(View.INVISIBLE);
        showBottomLayout();
    }

    /**
     * Ends the round and hands the failure to the host. On timeout only the correct count is
     * shown; otherwise the player's counter is parsed and shown next to it.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            roundEnded = true;
            timer.cancel();

            if (timeUp) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctCount);
            } else {
                headerText = getString(R.string.you_failed_upper);
                // If the counter text does not parse, the exception is caught and logged, and no
                // failed screen is requested.
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctCount, Integer.parseInt(countsTextView.getText().toString()));
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    /**
     * Fades the answer controls out. When the fade ends, it replaces them with the failed panel,
     * which states the correct count, and fades that panel in.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) {
                return;
            }

            bottomLayout.setVisibility(View.VISIBLE);

            Animation fadeOutAnimation = AnimationFactory.createFadeOutAnimation();

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    failedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctCount));
                    failedLayout.startAnimation(AnimationFactory.createFadeInAnimation());
                }
            });

            bottomLayout.startAnimation(fadeOutAnimation);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Runs the round clock from startTicks: a fresh round passes 0, and onPauseBlocked passes the
     * saved elapsedTicks to resume. Ticks run on the Timer thread. Each tick advances the progress
     * bar, and reaching maxTime fails the round on the UI thread.
     */
    private void startTimer( int startTicks) {
        try {
            elapsedTicks = startTicks;
            // Captured so that a late timeout cannot fail a round that has since been restarted or
            // advanced.
            final int round = currentRound;
            progressBar.setMax(maxTime);
            // Cancelling the old timer first keeps two tasks from counting elapsedTicks at the
            // same time.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Lets a timer still running after the round ended or the level stopped remove
                    // itself on its next tick.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        cancel();

                        if (!roundEnded) {
                            // Switching max to 1 and then setting progress to 1 and back to 0
                            // leaves the bar empty when time runs out.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked on the UI thread because an OK answer may have
                                        // ended the round between the tick and this runnable.
                                        if (!roundEnded && round == currentRound) {
                                            timeUp = true;
                                            showWrongAnimation();
                                            showFailedLayout();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.logException(e, "Exception while starting timer in Level16Fragment");
        }
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(net.selvovex.mind.skillz.fonts.AppPreferences.font);
    }

    /**
     * Restarts the clock from the saved tick count, since onLevelStop cancels it. Skipped once the
     * round is over or waiting for a tap.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !roundEnded && !answerReady) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Marks the round over at once, so ticks and button taps stop acting, and then bounces the
     * cross in. The tap hint is posted and answerReady is set only when the animation ends, so
     * taps before that are ignored.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }

            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        // Without an activity, answerReady stays false, so no failed screen can be
                        // requested.
                        if (getActivity() == null) {
                            answerReady = false;
                        } else {
                            answerReady = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level76Fragment");
        }
    }

    /**
     * Shuffles the cells and writes pool symbols into them in order, so the layout is random even
     * though the pool list is not shuffled; cells past the pool size are blanked. Each filled cell
     * gets a random colour, a random alignment and a size 0 to 39 percent above textSizeSp; for
     * example, chaos 0.25 with a base of 20 gives 25. correctCount is only incremented here, so it
     * must be zeroed beforehand, as nextRound does.
     */
    private void fillGrid() {
        Collections.shuffle(gridTextViews);

        int index = 0;
        for (int i = 0; i < gridTextViews.size(); i++) {
            TextView textView = gridTextViews.get(i);

            if (index < symbolPool.size()) {
                float chaos = random.nextInt(40) / 100f;
                float textSize = textSizeSp * (1 + chaos);
                int textColor = textColors.get(random.nextInt(textColors.size()));

                String text = symbolPool.get(index++);
                if (text.equals(ruleSymbol)) {
                    correctCount++;
                }

                textView.setText(text);
                textView.setTextColor(textColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textView.setGravity(gravities.get(random.nextInt(gravities.size())));
            } else {
                textView.setText("");
            }
        }
    }

    private void showBottomLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inclusive at both ends: randomInRange(3, 9) gives a range of 7, so nextInt yields 0 to 6 and
     * the result is 3 to 9.
     */
    public int randomInRange(int min, int max) {
        int range = (max - min) + 1;
        return random.nextInt(range) + min;
    }

    @Override
    public void calculateStars() {
        double totalTime = firstRoundDuration + secondRoundDuration + thirdRoundDuration;
        double myScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (myScore < totalTime * 0.65) {
            starCount = 5;
        } else if (myScore < totalTime * 0.82) {
            starCount = 4;
        } else if (myScore < totalTime * 0.88) {
            starCount = 3;
        } else if (myScore < totalTime * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // prepareRound increments currentRound again, so a tryAgain stays on the same round.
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
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        correctCount = 0;
        symbolPool.clear();

        if (currentRound == 1) {
            symbolPool.add("S");
            symbolPool.add("5");
            for (int i = 0; i < 28; i++) {
                if (random.nextBoolean()) {
                    symbolPool.add("S");
                } else {
                    symbolPool.add("5");
                }
            }
        } else if (currentRound == 2) {
            symbolPool.add("B");
            symbolPool.add("8");
            for (int i = 0; i < 30; i++) {
                if (random.nextBoolean()) {
                    symbolPool.add("B");
                } else {
                    symbolPool.add("8");
                }
            }
        } else if (currentRound == 3) {
            symbolPool.add("W");
            symbolPool.add("M");
            for (int i = 0; i < 31; i++) {
                if (random.nextBoolean()) {
                    symbolPool.add("W");
                } else {
                    symbolPool.add("M");
                }
            }
        } else {
            symbolPool.add("O");
            symbolPool.add("Q");
            for (int i = 0; i < 32; i++) {
                if (random.nextBoolean()) {
                    symbolPool.add("O");
                } else {
                    symbolPool.add("Q");
                }
            }
        }

        fillGrid();

        // Starts the counter at a random value between 3 and 9 times the round number, for example
        // 6 to 18 in round 2 and 12 to 36 in round 4.
        countsTextView.setText("" + randomInRange(currentRound * 3, currentRound * 9));

        startTimer(0);
        // The clock is already running when these are cleared, so the player can answer or adjust
        // the counter at once.
        answered = false;
        buttonHeld = false;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (firstRoundDuration * 0.69));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (secondRoundDuration * 0.69));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (thirdRoundDuration * 0.69));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (fourthRoundDuration * 0.69));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level76Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            //ignore
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = ((GameCallback) context);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }

            if (roundEnded) {
                if (answerReady) {
                    showFailedScreen();
                }
            } else {
                if (v.getId() == R.id.minus_button) {
                    String countString = countsTextView.getText().toString();
                    try {
                        int value = Integer.parseInt(countString);
                        if (value - 1 >= 0) {
                            countsTextView.setText(String.valueOf(value - 1));
                        }
                    } catch (Throwable ignore) {
                        countsTextView.setText(String.valueOf(0));
                    }
                } else if (v.getId() == R.id.plus_button) {
                    String countString = countsTextView.getText().toString();
                    try {
                        int value = Integer.parseInt(countString);
                        countsTextView.setText(String.valueOf(value + 1));
                    } catch (Throwable ignore) {
                        countsTextView.setText(String.valueOf(0));
                    }
                } else if (v.getId() == R.id.ok_card_view) {
                    if (answered) {
                        return;
                    }

                    answered = true;

                    boolean answer = false;
                    try {
                        int answerInt = Integer.parseInt(countsTextView.getText().toString());
                        // A counter that fails to parse leaves answer false and is judged wrong.
                        answer = answerInt == correctCount;
                    } catch (Throwable e) {
                        //ignore
                    }

                    if (answer) {
                        roundEnded = true;
                        timer.cancel();
                        // The score is the number of ticks used, so a faster answer scores lower.
                        roundScores.put(currentRound, elapsedTicks);

                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            // startRound advances currentRound and shows the next rule.
                            startRound();
                        }
                    } else {
                        // Wrong answer: the clock stops, the cross shows and the failed panel
                        // swaps in, while the failed screen waits for a later tap.
                        timer.cancel();
                        showWrongAnimation();
                        showFailedLayout();
                    }
                }
            }
        } catch (Throwable e) {
            // Any exception while handling a tap is reported and ends the round as failed.
            Logger.reportException(e, "Level43Fragment onClick", true);
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            initScores();
            levelNumber = 76;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level76, container, false);
            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = ((GameCallback) activity);
        }
    }
}
