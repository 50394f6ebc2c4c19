/*
 * Runs a four-round counting level: a grid of 36 cells shows a random mix of two look-alike
 * characters in random colors, sizes and alignments, and the player counts the one named in the
 * round's rule, sets that number with plus and minus buttons, and confirms with OK. startRound
 * calls prepareRound, which advances the round, sets its time limit and rule symbol, and shows the
 * rule through the callback; nextRound then builds the grid, tallies correctCount and starts the
 * tick timer. onClick checks the answer: a right answer stores the ticks used as the round score
 * and moves on or finishes with stars. A wrong answer or a timeout plays the cross animation and
 * slides in the failed panel, and the next tap opens the failed screen.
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
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level76Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Shows the player's running count; onClick and showFailedScreen parse its text as the
     * submitted answer.
     */
    private TextView countsTextView;
    private View bottomLayout;
    private View bottomFailedLayout;
    private TextView failedTextView;
    private TextView tapToContinueTextView;
    /**
     * How many cells in the current grid show ruleSymbol; shuffleTexts builds it and onClick
     * compares the answer against it.
     */
    private int correctCount;
    /**
     * The character to count this round, one of the two look-alikes that nextRound places in the
     * grid.
     */
    private String ruleSymbol;
    /**
     * Base text size in dp, scaled per cell by shuffleTexts.
     */
    private int roundTextSizeDp;

    /**
     * A new Timer is created on every startTimer call; the methods that end or pause a round
     * cancel it.
     */
    private Timer timer;
    /**
     * Set once the cross animation has finished, so the next tap opens the failed screen; it also
     * stops onPauseBlocked from restarting the timer.
     */
    private boolean resultReady;
    /**
     * Makes OK count once per round; nextRound clears it.
     */
    private boolean answered;
    /**
     * Set only by the timer when the limit is reached, so showFailedScreen reports "time is up"
     * rather than comparing the player's answer.
     */
    private boolean timedOut;
    /**
     * Shared by the hold-to-repeat listener and nextRound; the pending repeat runnables stop as
     * soon as it is false.
     */
    private boolean holdingButton;
    
    /**
     * Round limits in ticks: milliseconds divided by tickInterval, which startTimer also uses as
     * the timer period in ms. Each round allows more time than the one before, from 25 s up to 45
     * s.
     */
    private final int roundOneTime = 25000 / tickInterval;
    private final int roundTwoTime = 30000 / tickInterval;
    private final int roundThreeTime = 35000 / tickInterval;
    private final int roundFourTime = 45000 / tickInterval;

    /**
     * Cell order is shuffled in place each round, so the first N entries, which receive symbols,
     * end up at random places in the layout.
     */
    private List<TextView> textViews;
    /**
     * Symbols to place this round, cleared and refilled by nextRound; its size is below 36 in
     * every round, so some cells stay empty.
     */
    private List<String> symbolList = new ArrayList<>();
    private List<Integer> textColors;
    private List<Integer> textGravities;

    /**
     * Runs once from onCreateView. It collects the 36 grid cells, the color and gravity pools
     * shuffleTexts picks from, and the panels, and wires the plus, minus, OK and tap-anywhere
     * handlers.
     */
    private void initViews() {
        textGravities = new ArrayList<>();
        textGravities.add(Gravity.TOP);
        textGravities.add(Gravity.BOTTOM);
        textGravities.add(Gravity.CENTER);
        textGravities.add(Gravity.LEFT);
        textGravities.add(Gravity.RIGHT);
        textGravities.add(Gravity.TOP | Gravity.LEFT);
        textGravities.add(Gravity.BOTTOM | Gravity.LEFT);
        textGravities.add(Gravity.TOP | Gravity.RIGHT);
        textGravities.add(Gravity.BOTTOM | Gravity.RIGHT);

        // getDimension returns pixels; dividing by density gives dp, which shuffleTexts later
        // applies as sp.
        roundTextSizeDp = (int) (getResources().getDimension(R.dimen.success_view_round_text_size)
                / getResources().getDisplayMetrics().density);

        textViews = new ArrayList<>();
        textViews.add((TextView) rootView.findViewById(R.id.textView1));
        textViews.add((TextView) rootView.findViewById(R.id.textView2));
        textViews.add((TextView) rootView.findViewById(R.id.textView3));
        textViews.add((TextView) rootView.findViewById(R.id.textView4));
        textViews.add((TextView) rootView.findViewById(R.id.textView5));
        textViews.add((TextView) rootView.findViewById(R.id.textView6));
        textViews.add((TextView) rootView.findViewById(R.id.textView7));
        textViews.add((TextView) rootView.findViewById(R.id.textView8));
        textViews.add((TextView) rootView.findViewById(R.id.textView9));
        textViews.add((TextView) rootView.findViewById(R.id.textView10));
        textViews.add((TextView) rootView.findViewById(R.id.textView11));
        textViews.add((TextView) rootView.findViewById(R.id.textView12));
        textViews.add((TextView) rootView.findViewById(R.id.textView13));
        textViews.add((TextView) rootView.findViewById(R.id.textView14));
        textViews.add((TextView) rootView.findViewById(R.id.textView15));
        textViews.add((TextView) rootView.findViewById(R.id.textView16));
        textViews.add((TextView) rootView.findViewById(R.id.textView17));
        textViews.add((TextView) rootView.findViewById(R.id.textView18));
        textViews.add((TextView) rootView.findViewById(R.id.textView19));
        textViews.add((TextView) rootView.findViewById(R.id.textView20));
        textViews.add((TextView) rootView.findViewById(R.id.textView21));
        textViews.add((TextView) rootView.findViewById(R.id.textView22));
        textViews.add((TextView) rootView.findViewById(R.id.textView23));
        textViews.add((TextView) rootView.findViewById(R.id.textView24));
        textViews.add((TextView) rootView.findViewById(R.id.textView25));
        textViews.add((TextView) rootView.findViewById(R.id.textView26));
        textViews.add((TextView) rootView.findViewById(R.id.textView27));
        textViews.add((TextView) rootView.findViewById(R.id.textView28));
        textViews.add((TextView) rootView.findViewById(R.id.textView29));
        textViews.add((TextView) rootView.findViewById(R.id.textView30));
        textViews.add((TextView) rootView.findViewById(R.id.textView31));
        textViews.add((TextView) rootView.findViewById(R.id.textView32));
        textViews.add((TextView) rootView.findViewById(R.id.textView33));
        textViews.add((TextView) rootView.findViewById(R.id.textView34));
        textViews.add((TextView) rootView.findViewById(R.id.textView35));
        textViews.add((TextView) rootView.findViewById(R.id.textView36));

        for (TextView textView : textViews) {
            AppUtils.TextViewUtils.applyAppTypeface(textView);
        }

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
        bottomFailedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        countsTextView = (TextView) rootView.findViewById(R.id.counts_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(countsTextView);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);

        // Press and hold: one step fires on ACTION_DOWN, repeats start after 700 ms, then come
        // every 100 ms until ACTION_UP or ACTION_CANCEL.
        View.OnTouchListener holdToRepeatTouchListener = new View.OnTouchListener() {

            // Kept so ACTION_UP or ACTION_CANCEL can remove the 700 ms starter runnable if it has
            // not run yet.
            private Runnable repeatRunnable;

            // Calls onClick, then posts itself again 100 ms later, so a held button keeps stepping
            // until holdingButton turns false.
            private void repeatClick(final View view) {
                                if (!holdingButton) return;

                onClick(view);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        repeatClick(view);
                    }
                }, 100); //repeat every 100 ms
            }

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holdingButton = true;
                        onClick(view);
                        view.postDelayed(repeatRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!holdingButton) return;
                                repeatClick(view);
                            }
                        }, 700); //delay 700 ms before repeating
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        holdingButton = false;
                        // Only the starter runnable is removed here; any 100 ms repeat already
                        // posted returns at its holdingButton check.
                        view.removeCallbacks(repeatRunnable);
                    }
                } catch (Throwable t) {
                }
                // Returning false leaves the event to the view's own touch handling as well.
                return false;
            }
        };
        rootView.findViewById(R.id.plus_button).setOnTouchListener(holdToRepeatTouchListener);
        rootView.findViewById(R.id.minus_button).setOnTouchListener(holdToRepeatTouchListener);
        // The background and root views also route to onClick, so after a wrong answer a tap
        // anywhere can open the failed screen; during play these taps match no button and do
        // nothing.
        rootView.findViewById(R.id.background_layout).setOnClickListener(this);
        rootView.setOnClickListener(this);
    }

    /**
     * Must run before nextRound, because nextRound builds the grid from the currentRound value and
     * ruleSymbol set here. Rounds 4 and above take the last branch.
     */
    private void prepareRound() {
        roundEnded = false;
        timedOut = false;
        resultReady = false;
        currentRound++;

        if (currentRound == 1) {
            maxTime = roundOneTime;
            headerText = getLevelTitle();
            // A coin flip picks which look-alike is counted, so the same round can ask for either
            // character.
            if (random.nextBoolean()) {
                ruleSymbol = "S";
                ruleText = getString(R.string.level76_rule_s);
            } else {
                ruleSymbol = "5";
                ruleText = getString(R.string.level76_rule_5);
            }
        } else if (currentRound == 2) {
            maxTime = roundTwoTime;
            headerText = getString(R.string.success_congrats);
            if (random.nextBoolean()) {
                ruleSymbol = "B";
                ruleText = getString(R.string.level76_rule_b);
            } else {
                ruleSymbol = "8";
                ruleText = getString(R.string.level76_rule_8);
            }
        } else if (currentRound == 3) {
            maxTime = roundThreeTime;
            headerText = getString(R.string.success_congrats);
            if (random.nextBoolean()) {
                ruleSymbol = "W";
                ruleText = getString(R.string.level76_rule_w);
            } else {
                ruleSymbol = "M";
                ruleText = getString(R.string.level76_rule_m);
            }
        } else {
            maxTime = roundFourTime;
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

        wrongView.setVisibility(View.INVISIBLE);

        showBottomLayout();
    }

    /**
     * Ends the round and passes header and detail text to the callback's failed screen. It is
     * reached by a tap after the cross animation or from onClick's error fallback.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            roundEnded = true;
            // Timer.cancel has no effect on a timer that is already cancelled, so calling it again
            // here is harmless.
            timer.cancel();

            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctCount);
            } else {
                headerText = getString(R.string.you_failed_upper);
                // Reads the answer back from the counter, which still shows the value the player
                // submitted.
                int answer = Integer.parseInt(countsTextView.getText().toString());
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctCount, answer);
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());

        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    /**
     * Slides the plus/minus panel out to the left; only when that animation ends does it hide the
     * panel and slide in the failed panel showing the correct count.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) return;

            // The panel is made visible first so the slide-out has something to animate even if it
            // was hidden.
            bottomLayout.setVisibility(View.VISIBLE);
            Animation slideLeftOutAnimation = AnimationFactory.slideOutToLeft();
            slideLeftOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctCount));
                    bottomFailedLayout.startAnimation(AnimationFactory.slideInFromRight());
                }
            });
            bottomLayout.startAnimation(slideLeftOutAnimation);
        } catch (Throwable pr) {
            Logger.logException(pr, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Counts ticks every tickInterval ms on the Timer thread, starting from previousElapsedTicks.
     * That is 0 for a fresh round or the saved count when onPauseBlocked resumes, so paused time
     * is not counted.
     */
    private void startTimer(int previousElapsedTicks) {
        try {
            elapsedTicks = previousElapsedTicks;
            progressBar.setMax(maxTime);
            // Captured so a tick from an older round's timer cannot end the round that has
            // replaced it.
            final int timerRound = currentRound;
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                                          @Override
                                          public void run() {

                                              // roundEnded or isStopped cancels the task on its
                                              // next tick; this is how answering or stopping the
                                              // level stops the count.
                                              if (roundEnded || isStopped) {
                                                  cancel();
                                                  return;
                                              }

                                              elapsedTicks++;
                                              progressBar.setProgress(elapsedTicks);

                                              // Example: with tickInterval 100, round one allows
                                              // 250 ticks and the 250th tick lands here.
                                              if (elapsedTicks >= maxTime) {
                                                  cancel();

                                                  if (roundEnded) return;

                                                  // Setting max to 1, then progress 1 and 0, returns
                                                  // the bar to empty once time runs out.
                                                  progressBar.setMax(1);
                                                  progressBar.setProgress(1);
                                                  progressBar.setProgress(0);

                                                  Activity a = getActivity();
                                                  if (a == null) {
                                                      cancel();
                                                      return;
                                                  }
                                                  a.runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {

                                                          // Checked again on the UI thread, because the player
                                                          // may have answered, or a new round may have
                                                          // started, between the tick and this run.
                                                          if (roundEnded || currentRound != timerRound) return;

                                                          timedOut = true;
                                                          showWrongAnimation();
                                                          showFailedLayout();
                                                      }
                                                  });
                                              }
                                          }
                                      }
                    , 0, tickInterval);
        } catch (Throwable e) {
            Logger.logException(e, "Exception while starting timer in Level16Fragment");
        }
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Marks the round ended and plays the bounce animation of the cross. When it finishes, it
     * posts the tap-to-continue prompt and sets resultReady if the fragment still has an activity.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            // Setting roundEnded first stops the timer task on its next tick and makes onClick
            // ignore the buttons while the animation runs.
            roundEnded = true;
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            resultReady = false;
                            return;
                        }
                        resultReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level76Fragment");
        }
    }


    /**
     * Shuffles the cell order, then gives symbolList entry i to the i-th cell with a random size,
     * color and gravity, and blanks the cells left over.
     */
    private void shuffleTexts() {
        Collections.shuffle(textViews);

        int index = 0;
        for (int i = 0; i < textViews.size(); i++) {

            TextView tV = textViews.get(i);

            if (index < symbolList.size()) {
                // nextInt(40) gives 0..39, so each cell is 1.00 to 1.39 times the base size; with
                // a 20 dp base the text is 20 to 27.8 sp.
                float scale = (float) (100 + random.nextInt(40)) / 100f;
                float textSize = scale * roundTextSizeDp;
                int color = textColors.get(random.nextInt(textColors.size()));
                String newText = symbolList.get(index++);
                // correctCount is built here, so it must be reset before this runs, as nextRound
                // does.
                if (newText.equals(ruleSymbol)) {
                    correctCount++;
                }
                tV.setText(newText);
                tV.setTextColor(color);
                tV.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                tV.setGravity(textGravities.get(random.nextInt(textGravities.size())));
            } else {
                // Cleared so text left over from the previous round does not stay in the unused
                // cells.
                tV.setText("");
            }
        }
    }

    /**
     * Restores the play panel that showFailedLayout swapped out.
     */
    private void showBottomLayout() {
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resumes counting from the saved elapsedTicks only while a round is actually running. Nothing
     * is restarted once the round has ended, the result is waiting for a tap, or onRelease has set
     * timer to null.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer == null || roundEnded || resultReady) {
            return;
        }
        startTimer(elapsedTicks);
    }

    /**
     * Inclusive on both ends: min 3 and max 9 gives nextInt(7) + 3, so 3..9.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Fewer ticks earn more stars. The ticks used in rounds one to three are compared against
     * their combined limit, which is 95 s of ticks. Under 65% gives 5 stars, under 82% gives 4,
     * under 88% gives 3, under 93% gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int maxValue = roundOneTime + roundTwoTime + roundThreeTime;
        int trueScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (trueScore < 0.65 * maxValue) {
            starCount = 5;
        } else if (trueScore < 0.82 * maxValue) {
            starCount = 4;
        } else if (trueScore < 0.88 * maxValue) {
            starCount = 3;
        } else if (trueScore < 0.93 * maxValue) {
            starCount = 2;
        }
    }


    /**
     * prepareRound adds one to currentRound, so decrementing here replays the same round. Example:
     * failing round 3 with tryAgain sets it to 2, and prepareRound brings it back to 3. Without
     * tryAgain it resets to 0, so play starts from round 1.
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

    /**
     * Sets up the round and shows its rule message; the grid itself is built later in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds the grid for the round prepareRound already selected, shows a random starting count,
     * starts the timer from zero, and reopens the round for input.
     */
    @Override
    public void nextRound() {
        // Resets the tally before shuffleTexts counts the new grid.
        correctCount = 0;
        symbolList.clear();
        if (currentRound == 1) {
            // Both look-alikes are added once first, so the counted symbol appears at least once.
            // Round one then adds 28 coin-flip entries, for 30 symbols and 6 empty cells, and the
            // answer lies between 1 and 29.
            symbolList.add("S");
            symbolList.add("5");
            for (int i = 0; i < 36 - 8; i++) {
                if (random.nextBoolean()) {
                    symbolList.add("S");
                } else {
                    symbolList.add("5");
                }
            }
        } else if (currentRound == 2) {
            // Round two: 2 fixed plus 30 random entries, so 32 symbols and 4 empty cells.
            symbolList.add("B");
            symbolList.add("8");
            for (int i = 0; i < 36 - 6; i++) {
                if (random.nextBoolean()) {
                    symbolList.add("B");
                } else {
                    symbolList.add("8");
                }
            }
        } else if (currentRound == 3) {
            // Round three: 2 fixed plus 31 random entries, so 33 symbols and 3 empty cells.
            symbolList.add("W");
            symbolList.add("M");
            for (int i = 0; i < 36 - 5; i++) {
                if (random.nextBoolean()) {
                    symbolList.add("W");
                } else {
                    symbolList.add("M");
                }
            }
        } else {
            // Round four and any later round: 2 fixed plus 32 random entries, so 34 symbols and 2
            // empty cells.
            symbolList.add("O");
            symbolList.add("Q");
            for (int i = 0; i < 36 - 4; i++) {
                if (random.nextBoolean()) {
                    symbolList.add("O");
                } else {
                    symbolList.add("Q");
                }
            }
        }

        shuffleTexts();

        // The starting value grows with the round: 3..9 in round one and 12..36 in round four.
        countsTextView.setText("" + randomInRange(3 * currentRound, 9 * currentRound));

        startTimer(0);

        answered = false;
        // Clears any hold left over from the last round so its repeats stop.
        holdingButton =  false;
    }

    /**
     * Records 69% of the current round's limit as its score. That value sits between the 0.65 and
     * 0.82 thresholds used by calculateStars, so rounds passed this way count toward four stars.
     * Only rounds 1 to 4 are handled.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundOneTime * 0.69));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTwoTime * 0.69));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundThreeTime * 0.69));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundFourTime * 0.69));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level76Fragment");
        }
    }

    /**
     * Tears the level down. Clearing callback and setting roundEnded makes any pending tick or UI
     * runnable return, and the null timer keeps onPauseBlocked from restarting it.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable th) {
            //ignored
        }
        timer = null;
    }

    /**
     * Cancels the running timer without marking the round ended, so onPauseBlocked can resume it
     * later from elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The callback is assigned only if still null, so whichever attach overload runs first sets it
     * and the other leaves it as is.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Handles the minus, plus and OK buttons while a round runs. Once the round has ended, any tap
     * opens the failed screen, but only after resultReady is set.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;

            if (roundEnded) {
                if (resultReady) {
                    showFailedScreen();
                }
                return;
            }

            if (view.getId() == R.id.minus_button) {
                String currentValueText = countsTextView.getText().toString();
                try {
                    int currentValue = Integer.parseInt(currentValueText);
                    currentValue--;
                    // The counter stops at zero and never goes negative; plus has no upper bound.
                    if (currentValue >= 0) {
                        countsTextView.setText(String.valueOf(currentValue));
                    }
                } catch (Throwable t) {
                    // If the counter text does not parse as a number, it is reset to 0 rather than
                    // failing.
                    countsTextView.setText(String.valueOf(0));
                }
                return;
            }

            if (view.getId() == R.id.plus_button) {
                String currentValueText = countsTextView.getText().toString();
                try {
                    int currentValue = Integer.parseInt(currentValueText);
                    currentValue++;
                    countsTextView.setText(String.valueOf(currentValue));
                } catch (Throwable t) {
                    countsTextView.setText(String.valueOf(0));
                }
                return;
            }

            if (view.getId() == R.id.ok_card_view) {

                //Ignore repeated clicks
                if (answered) return;
                answered = true;

                // Stays false when the counter text does not parse, so unreadable input counts as
                // a wrong answer.
                boolean result = false;
                try {
                    int answer = Integer.parseInt(countsTextView.getText().toString());
                    result = answer == correctCount;
                } catch (Throwable t) {
                }
                if (result) {
                    roundEnded = true;
                    timer.cancel();

                    // The ticks used become this round's score; calculateStars sums them, and
                    // lower is better.
                    roundScores.put(currentRound, elapsedTicks);

                    // totalRounds is 4, set in onCreateView.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Moves straight to the next round's rule message; nextRound then builds
                        // that round's grid.
                        startRound();
                    }
                } else {
                    // Cancelled here because the timer task checks roundEnded only on its next
                    // tick; showWrongAnimation then sets roundEnded.
                    timer.cancel();
                    showWrongAnimation();
                    showFailedLayout();
                }
            }
        } catch (Throwable e) {
            // Any unexpected error during a click is reported and ends the round on the failed
            // screen.
            Logger.reportException(e, "Level43Fragment onClick", true);
            showFailedScreen();
        }
    }


    /**
     * Keeps rootView across calls, so scores and views are set up only the first time; later calls
     * only reset the progress bar and reapply the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();

            levelNumber = 192;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level76, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Same rule as the Context overload: an existing callback is never replaced.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
