/*
 * Runs a timed five-round level where the player taps the smallest number in a shuffled grid of
 * eighteen cells. startRound sets the intro texts for the host callback, and nextRound fills the
 * grid and starts a Timer whose ticks fill the progress bar and fail the round on the UI thread at
 * maxTime. Tapping the target stores the tick count as the round's score and moves to the next
 * round or to the success screen rated by calculateStars. A wrong number or a timeout highlights
 * the correct cell and waits for one more tap before the failed screen, and the flags answered,
 * acceptingTaps, roundEnded and readyToContinue decide which taps count.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class NumberGridFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Set by the timer thread's UI-thread callback just before animateWrongAnswer, so
     * showFailedScreen can tell a timeout from a wrong tap.
     */
    private boolean timeUp;

    /**
     * The eighteen grid cells, reshuffled each round, so list order is not screen order and index
     * 0 is simply whichever cell receives the target.
     */
    private ArrayList<TextView> numberViews;
    private Timer timer;

    /**
     * True from prepareNewRound until startRoundListener runs, and again once a tap is judged, so
     * taps during the intro or after an answer are ignored.
     */
    private boolean answered = false;
    /**
     * Becomes true only after the wrong-answer bounce ends; the next tap anywhere then opens the
     * failed screen.
     */
    private boolean readyToContinue = false;
    private boolean acceptingTaps;

    /**
     * The number of timer ticks in 26,000 ms, because tickInterval is used as the Timer period in
     * milliseconds; for example a tickInterval of 100 gives 260 ticks per round.
     */
    private final int maxProgress = 26000/tickInterval;
    private final int correctColor = Color.parseColor("#64DD17");

    /**
     * The smallest value on the grid this round, which the player must tap.
     */
    private int targetNumber;

    private Animation.AnimationListener startRoundListener;
    private Animation.AnimationListener correctAnimListener;
    private Animation.AnimationListener failAnimListener;

    public NumberGridFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view hierarchy and grid are built once and reused when the view is recreated; only
        // the progress bar reset and handleExtra run on every call.
        if (rootView == null) {

            initScores();
            levelNumber = 376;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level166, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    private void prepareNewRound() {

        // Runs before the round-specific texts and ranges, so the first call moves currentRound
        // from 0 to 1; restartRound relies on this increment to repeat or reset a round.
        currentRound++;

        // Blocks grid taps while the intro message is shown; startRoundListener clears it when the
        // round actually starts.
        answered = true;
        acceptingTaps = true;

        if(currentRound==1) {
            headerText = getLevelTitle();
        } else {
            headerText = getString(R.string.success_congrats);
        }
        ruleText = getString(R.string.level32_rule_round_2_smallest);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        // Every round gets the same time budget, so scores from different rounds are comparable in
        // calculateStars.
        maxTime = maxProgress;

        roundText = getRoundText();

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);

        readyToContinue = false;

    }


    /**
     * Undoes the wrong-answer highlight: resets text colours and stops the rotate animation
     * started in animateWrongAnswer, so a retried round starts with plain cells.
     */
    private void restoreCells() {
        try {
            for (TextView textView : numberViews) {
                textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                textView.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setCellsVisibility(int visibility) {
        for (TextView textView : numberViews) {
            textView.setVisibility(visibility);
        }
    }

    private void showFailedScreen() {
        try  {
            if(!isAdded()) {
                return;
            }

            tapToContinueView.setText("");
            // timeUp is cleared here so a later wrong tap in a retried round is not reported as a
            // timeout.
            if(timeUp) {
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
     * startFrom lets onPauseBlocked continue from the ticks already counted instead of restarting
     * the bar at 0.
     */
    private void startTimer(int startFrom) {
        elapsedTicks = startFrom;

        progressBar.setMax(maxTime);
        // Cancelling first keeps two timers from counting the same round, which would fill the bar
        // twice as fast.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs on the Timer's own thread with no initial delay, so the first tick is
        // counted at once and then every tickInterval milliseconds.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Ends the task when a tap, a failure or a stop has already closed the round, even
                // if the Timer itself was not cancelled.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();

                    // Only the timeout path touches game state, and it switches to the UI thread
                    // for that because animateWrongAnswer changes views.
                    if (!roundEnded) {
                        Activity act = getActivity();
                        if (act == null) {
                            cancel();
                        } else {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because a correct tap on the UI thread may
                                    // have ended the round between the tick and this runnable
                                    // running.
                                    if (!roundEnded) {
                                        timeUp = true;
                                        animateWrongAnswer();
                                    }
                                }
                            });
                        }
                    }
                }
            }

        }, 0, tickInterval);
    }

    private void initViews() {

        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView)rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        totalRounds = 5;
        // This delay is passed to callback.showMessage in startRound for every round intro.
        delay = 10000;

        LinearLayout mainLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // 6 rows of 3 give 18 cells, the count the number layout in nextRound relies on.
        numberViews = new ArrayList<>(18);
        // Used as a text size of 10 sp for every cell, despite its name.
        float dp = 10.0F;
        int padding = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity act = getActivity();

        // 6 rows of 3 number cells
        for(int i=0; i<6; i++) {
            LinearLayout linearLayout = new LinearLayout(act);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Weight 1 on each row and on each cell splits the layout evenly into a 6 by 3 grid.
            linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
            for(int j=0; j<3; j++) {
                TextView numberView = new TextView(act);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
                params.setMargins(padding, padding, padding, padding);
                params.gravity = Gravity.CENTER;
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp);
                numberView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                numberView.setGravity(Gravity.CENTER);

                numberView.setIncludeFontPadding(false);
                numberView.setOnClickListener(this);

                numberViews.add(numberView);
                linearLayout.addView(numberView, params);
            }

            mainLayout.addView(linearLayout);
        }

        random = new Random();

        // Taps on the surrounding layout reach onClick too; they are ignored during play but serve
        // as the continue tap after a failure.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        createListeners();
    }


    /**
     * The listeners are invoked directly with a null Animation by nextRound, onClick and
     * advanceRound, so they must not use their argument.
     */
    private void createListeners() {
        failAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Activity act = getActivity();
                if(act != null) {
                    try {
                        // Cells are hidden before the failed screen so the old numbers are not
                        // visible behind it.
                        setCellsVisibility(View.INVISIBLE);

                        restoreCells();
                        showFailedScreen();
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd Level82Fragment");
                    }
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

        // Opens the round for tapping and starts the tick count from 0; called directly at the end
        // of nextRound once the grid is filled.
        startRoundListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                try {
                    answered = false;
                    acceptingTaps = true;
                    roundEnded = false;

                    startTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level82Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        // Invoked right after a correct tap, so the next round or the success screen follows
        // immediately.
        correctAnimListener = new Animation.AnimationListener() {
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

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
    }

    /**
     * With five rounds, reaching round 5 means every round was won, so stars are computed from all
     * five stored scores.
     */
    private void advanceRound() {
        setCellsVisibility(View.INVISIBLE);

        if(currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            answered = false;

            startRound();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the ticks already counted, so a pause does not give the player extra time.
        // This is skipped during the round intro and once the round is won or failed.
        if(timer!=null && !answered && !roundEnded) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Both bounds are inclusive: for 20 and 30, nextInt(11) gives 0 to 10, so the result is 20 to
     * 30.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so a lower sum is better; total is the sum if every round ran
        // out the whole bar.
        int total = (maxProgress)*5;
        int sum = roundScores.get(1)+roundScores.get(2)+roundScores.get(3)+roundScores.get(4)+roundScores.get(5);

        // One star is the floor for any sum at or above 90 percent of total. For example, with
        // maxProgress 260, total is 1300 and a sum of 800 is not below 780 but is below 910,
        // giving 4 stars.
        starCount = 1;

        if(sum<total*0.6) {
            starCount = 5;
        } else if(sum<total*0.7) {
            starCount = 4;
        } else if(sum<total*0.8) {
            starCount = 3;
        } else if(sum<total*0.9) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount==5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNewRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        restoreCells();

        Collections.shuffle(numberViews);
        if(currentRound==1) {
            targetNumber = randomInRange(20, 30);
        } else if(currentRound==2) {
            targetNumber = randomInRange(50, 60);
        } else if(currentRound==3) {
            targetNumber = randomInRange(80, 90);
        } else if(currentRound==4) {
            targetNumber = randomInRange(100, 120);
        } else {
            targetNumber = randomInRange(125, 160);
        }
        // every other cell shows a larger number; the first (shuffled) cell holds the smallest
        for(int i=1; i<numberViews.size(); i++) {
            numberViews.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
            String text = ""+(targetNumber+i);
            numberViews.get(i).setText(text);
            Logger.logTrace("text: " + text + ", "+targetNumber);
        }
        numberViews.get(0).setTextColor(AppUtils.ColorUtils.textColorPrimary);
        numberViews.get(0).setText(""+targetNumber);

        setCellsVisibility(View.VISIBLE);

        startRoundListener.onAnimationEnd(null);
    }

    /**
     * Stores 40 percent of the bar as the current round's score; with maxProgress 260 that is 104
     * ticks, and five such rounds sum to 40 percent of total, under the 60 percent needed for 5
     * stars.
     */
    @Override
    public void passRoundWithMaximum() {

        try {
            if(roundScores!=null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (maxProgress*0.4));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (maxProgress*0.4));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (maxProgress*0.4));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (maxProgress*0.4));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (maxProgress*0.4));
                }
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level82Fragment");
        }
    }

    /**
     * Marking the round ended also stops the timer task on its next tick, in case a tick is
     * already running when the Timer is cancelled.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        wrongView = null;
        if(numberViews!=null) {
            numberViews.clear();
            numberViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer!=null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View view) {

        // After a wrong answer, every tap is swallowed; once readyToContinue is set, the first tap
        // runs the fail listener and opens the failed screen.
        if(roundEnded) {
            if(readyToContinue) {
                readyToContinue = false;
                Animation.AnimationListener listener = failAnimListener;
                readyToContinue = false;
                listener.onAnimationEnd(null);
            }
            return;
        }

        // Outside the failure state, taps on the background, taps during the intro and repeat taps
        // after an answer do nothing.
        if(view.getId() ==R.id.relativeLayout || !acceptingTaps || answered) {
            return;
        }
        if(!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView)view;

        if(AppUtils.StringUtils.isBlank(textView.getText())) {
            return;
        }

        boolean isCorrect;
        try{
            // A cell whose text is not a number counts as a wrong answer rather than raising an
            // error.
            int num = Integer.parseInt(textView.getText().toString());
            isCorrect = num==targetNumber;
        } catch (Throwable ignore) {
            isCorrect = false;
        }


        // Clearing the text removes the tapped number from the grid, and roundEnded makes any
        // pending timer tick or timeout runnable exit.
        if (isCorrect) {
            textView.setText("");
            answered = true;
            roundEnded = true;
            timer.cancel();
            // The tick count at the moment of the tap is the round's score; fewer ticks earn more
            // stars.
            roundScores.put(currentRound, elapsedTicks);
            correctAnimListener.onAnimationEnd(null);
        } else {
            answered = true;
            timer.cancel();
            // The wrong cell turns red while animateWrongAnswer marks the correct one green, so
            // both stay visible during the bounce.
            textView.setTextColor(AppUtils.ColorUtils.redBg);

            roundEnded = true;
            acceptingTaps = false;
            animateWrongAnswer();
        }
    }

    /**
     * Shared by wrong taps and timeouts, so it sets acceptingTaps and roundEnded itself; the
     * timeout path arrives here without onClick having set them.
     */
    public void animateWrongAnswer() {
        try {
            if(!isAdded()) {
                return;
            }

            acceptingTaps = false;
            roundEnded = true;
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded()) {
                            return;
                        }

                        // answered is reset here but roundEnded stays true, so onClick still takes
                        // the continue branch instead of judging a new tap.
                        answered = false;
                        Activity act = getActivity();
                        if(act == null) {
                            readyToContinue = false;
                        } else {
                            readyToContinue = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

            // highlight the cell that held the correct number
            for (TextView numberView : numberViews) {
                // Empty cells are skipped so a cleared cell is not parsed; the cell equal to
                // targetNumber turns green and rotates until restoreCells clears it.
                if (numberView.getText() != null && !numberView.getText().toString().isEmpty()) {
                    try{
                        if(Integer.parseInt(numberView.getText().toString()) == targetNumber) {
                            numberView.setTextColor(correctColor);
                            numberView.startAnimation(createRotateAnimation());
                        }
                    } catch (Throwable ignore) {
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level82Fragment");
        }
    }

}
