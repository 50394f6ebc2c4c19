/*
 * Runs a five-round counting level: in each round a FlakeView shows a random number of flakes, and
 * the player then types on an on-screen numpad the count that FlakeView reports, before a
 * countdown runs out. startRound calls prepareRound to advance currentRound, set the intro texts
 * and clear the last round, then asks the GameCallback to show the intro. nextRound configures and
 * starts the flakes, and FlakeView's onFlakesDone callback starts the timer and swaps in the
 * answer layout. The Timer thread and the UI thread share elapsedTicks, roundEnded and
 * currentRound, and a time-out is handed back to the UI thread. A correct answer stores the
 * elapsed ticks as the round score and moves on, or computes stars after the last round; a wrong,
 * unreadable or late answer shows the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class FlakeCountFragment3 extends BaseLevelFragment implements FlakeView.FlakeCallback {
    /**
     * Ten seconds expressed in timer ticks, because tickInterval is used as the Timer period in
     * milliseconds; rounds 4 and 5 reuse roundTime3.
     */
    private final int roundTime1 = 10000 / tickInterval;
    private final int roundTime2 = 10000 / tickInterval;
    private final int roundTime3 = 10000 / tickInterval;

    private View backgroundLayout;
    private View answerLayout;
    private FlakeView flakeView;
    private EditText answerEditText;
    /**
     * True from the moment nextRound starts the flakes until onFlakesDone or prepareRound resets
     * it; it decides whether a restart is allowed and whether onLevelStop clears flakes.
     */
    private boolean flakesActive;
    /**
     * Set only by the timer's time-out path, and read by showFailedScreen to choose the time-up
     * message over the wrong-answer message.
     */
    private boolean timedOut;

    private Timer timer;

    public FlakeCountFragment3() {
    }

    /**
     * The flake view is hidden and the answer layout faded in only when the fade-out ends, so the
     * two are never visible together.
     */
    private void showAnswerLayout() {
        Animation animation = AnimationFactory.createFadeOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flakeView.setVisibility(View.GONE);
                answerLayout.setVisibility(View.VISIBLE);
                answerLayout.startAnimation(AnimationFactory.createFadeInAnimation());
                backgroundLayout.setBackgroundResource(R.drawable.back_wood_2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        flakeView.startAnimation(animation);
    }


    /**
     * Switches back to the flake view at once, with no animation, and clears the wooden background
     * that showAnswerLayout set.
     */
    private void showFlakeView() {
        flakeView.setVisibility(View.VISIBLE);
        answerLayout.setVisibility(View.GONE);
        backgroundLayout.setBackgroundResource(0);
    }


    /**
     * Counts answer time on a background Timer, advancing elapsedTicks and the progress bar once
     * per tickInterval until the round ends, the level stops or maxTime is reached.
     */
    private void startTimer(int elapsedTicks) {
        try {

            this.elapsedTicks = elapsedTicks;
            progressBar.setMax(maxTime);

            // Captures the round this timer belongs to, so a late time-out from an earlier round
            // cannot fail a round that has already moved on.
            final int timerRound = currentRound;
            timer = new Timer();
            // With an initial delay of 0 the first tick runs at once, so elapsedTicks reaches
            // maxTime after maxTime - 1 periods; for example, with maxTime 100 the time-out comes
            // after 99 periods.
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    // stops the timer if round is ended or if level is stopped
                    if (roundEnded || isStopped) {
                        // cancel() only stops later runs, so this tick returns at once.
                        cancel();
                        return;
                    }

                    FlakeCountFragment3.this.elapsedTicks++;
                    progressBar.setProgress(FlakeCountFragment3.this.elapsedTicks);

                    if (FlakeCountFragment3.this.elapsedTicks >= maxTime) {
                        cancel();

                        if (!roundEnded) {

                            // Switches the bar to a one-step scale, then sets it full and then
                            // empty, so after a time-out the bar shows as empty.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if (activity != null) {
                                // The failed screen updates views and calls the callback, so it is
                                // posted to the UI thread rather than run on the Timer thread.
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because the player may
                                        // have answered, or a new round may have begun, after the
                                        // time-out was posted.
                                        if (!roundEnded && currentRound == timerRound) {
                                            timedOut = true;
                                            showFailedScreen(0);
                                        }
                                    }
                                });
                            } else {
                                cancel();
                            }
                        }
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable th) {
            Logger.logException(th, "Exception while starting timer in Level16Fragment");
        }
    }

    /**
     * Builds the views once per inflated layout: it creates the FlakeView with this fragment as
     * its FlakeCallback, adds it to the frame, and wires every numpad key to onNumpadClick.
     */
    private void initViews() {
        random = new Random();
        answerEditText = (EditText) rootView.findViewById(R.id.editText);
        backgroundLayout = rootView.findViewById(R.id.background_layout);
        answerLayout = rootView.findViewById(R.id.answerLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        flakeView = new FlakeView(getActivity(), this);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        frameLayout.addView(flakeView);

        AppUtils.TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.title_textView));

        LinearLayout numpadLayout = (LinearLayout) rootView.findViewById(R.id.numpad);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumpadClick(view);
            }
        };
        // The numpad is read as rows of keys; only LinearLayout children count as rows, and any
        // other child is skipped.
        for (int i = 0; i < numpadLayout.getChildCount(); i++) {
            View child = numpadLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) child;
                for (int j = 0; j < rowLayout.getChildCount(); j++) {
                    View key = rowLayout.getChildAt(j);
                    key.setOnClickListener(clickListener);

                    // long press on the first key of the fourth row clears the answer
                    if (i == 3 && j == 0) {
                        key.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                answerEditText.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Only CardView keys act; the OK card submits the answer, the Del card removes the last digit,
     * and any other card appends its label.
     */
    private void onNumpadClick(View cardView) {
        if (cardView instanceof CardView) {
            // The label is read from the card's first child before the id is checked, so every
            // card, OK and Del included, must have a TextView as its first child.
            String number = "" + ((TextView)((ViewGroup) cardView).getChildAt(0)).getText();
            String curAnswer = "" + answerEditText.getText();

            try {
                if (cardView.getId() == R.id.cardOK) {
                    checkAnswer();
                } else if (cardView.getId() == R.id.cardDel) {
                    if (curAnswer.length() > 0) {
                        answerEditText.setText(curAnswer.substring(0, curAnswer.length() - 1));
                    }
                } else {
                    answerEditText.setText(curAnswer + number);
                }
            } catch (Throwable th) {
                Logger.logException(th, "Exception in clickedNum Level4Fragment");
            }
        }
    }


    /**
     * Resets the round flags, advances currentRound and picks that round's time limit and rule
     * text, then clears the old timer and flakes before the intro is shown.
     */
    private void prepareRound() {
        flakesActive = false;
        roundEnded = false;
        timedOut = false;

        // restartRound lowers or zeroes currentRound beforehand, so this increment repeats the
        // same round or starts again at round 1.
        currentRound++;

        if (currentRound == 1) {
            maxTime = roundTime1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level175_count_all_red);
        } else if (currentRound == 2) {
            maxTime = roundTime2;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_blue);
        } else if (currentRound == 3) {
            maxTime = roundTime3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_green);
        } else if (currentRound == 4) {
            maxTime = roundTime3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_red);
        } else {
            maxTime = roundTime3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_blue);
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        answerEditText.setText(null);
        // The field is cleared again in a posted runnable, so it also ends up empty after any UI
        // work already queued.
        answerEditText.post(new Runnable() {
            @Override
            public void run() {
                answerEditText.setText(null);
                answerEditText.postInvalidate();
            }
        });

        stopTimer();

        flakeView.setRound(currentRound);
    }


    /**
     * Besides cancelling the timer, this clears the flakes; timer is null until the first round's
     * flakes have finished.
     */
    private void stopTimer() {
        flakeView.clearFlakes();

        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Ends the round and reports failure through the callback, quoting the correct count from
     * FlakeView and, for a wrong answer, the player's value; answer is ignored on time-out.
     */
    private void showFailedScreen(int answer) {
        try {
            if (!isAdded()) {
                return;
            }

            roundEnded = true;
            timer.cancel();

            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), flakeView.getFlakeCount());
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), flakeView.getFlakeCount(), answer);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in setFailedScreen in Level16Fragment");
        }
    }


    @Override
    public void onPauseBlocked() {
        // When a pause is blocked, the level is treated as failed.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Only rounds 1 to 3 are scored; if each round time were 100 ticks, the best total is 300,
        // so 190 ticks gives 5 stars (under 195) and 250 gives 3 stars (under 264).
        int bestAnswerTime = roundTime1 + roundTime2 + roundTime3;
        int playerTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (playerTime < bestAnswerTime * 0.65) {
            starCount = 5;
        } else if (playerTime < bestAnswerTime * 0.82) {
            starCount = 4;
        } else if (playerTime < bestAnswerTime * 0.88) {
            starCount = 3;
        } else if (playerTime < bestAnswerTime * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Lowering currentRound lets prepareRound's increment replay the failed round; for
            // example, a failure in round 3 sets it to 2, and prepareRound brings it back to 3.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();

        // The round intro uses the texts that prepareRound has just set, so prepareRound must run first.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    @Override
    public void nextRound() {
        answerEditText.post(new Runnable() {
            @Override
            public void run() {
                answerEditText.setText(null);
            }
        });

        // Runs after the intro for the round that prepareRound set up; flakesActive becomes true
        // only once the flakes have started.
        showFlakeView();

        flakeView.setRound(currentRound);

        // nextInt(15) adds 0 to 14, so counts range from 35–49 in round 1 up to 120–134 in round
        // 5, while the duration and delay limits change the pace.
        if (currentRound == 1) {
            flakeView.setFlakeCount(random.nextInt(15) + 35);
            flakeView.setMaxDuration(11500);
            flakeView.setMaxDelay(400);
        } else if (currentRound == 2) {
            flakeView.setFlakeCount(random.nextInt(15) + 55);
            flakeView.setMaxDuration(5000);
            flakeView.setMaxDelay(400);
        } else if (currentRound == 3) {
            flakeView.setFlakeCount(random.nextInt(15) + 60);
            flakeView.setMaxDuration(5600);
            flakeView.setMaxDelay(200);
        } else if (currentRound == 4) {
            flakeView.setFlakeCount(random.nextInt(15) + 70);
            flakeView.setMaxDuration(3000);
            flakeView.setMaxDelay(220);
        } else {
            flakeView.setFlakeCount(random.nextInt(15) + 120);
            flakeView.setMaxDuration(3600);
            flakeView.setMaxDelay(350);
        }

        flakeView.startFlakes();
        flakesActive = true;
    }


    @Override
    public void onFlakesDone() {
        flakesActive = false;

        // The countdown starts only after the flakes finish, so the score measures answer time,
        // not watching time.
        startTimer(0);

        showAnswerLayout();
    }


    @Override
    public boolean canRestart() {
        // A restart is allowed only while flakes are still being shown, before the countdown has
        // begun.
        return flakesActive;
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 69% of the round time; if all three scored rounds were passed this
                    // way, for example 69 of 100 ticks each, the total of 207 out of 300 lies
                    // between the 0.65 and 0.82 thresholds and gives 4 stars.
                    roundScores.put(currentRound, (int) (roundTime1 * 0.69));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTime2 * 0.69));
                } else {
                    roundScores.put(currentRound, (int) (roundTime3 * 0.69));
                }
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        // Marking the round as ended makes any timer task still scheduled cancel itself on its
        // next tick; errors from cancel are ignored here.
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable th) {

        }

        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        // Flakes are cleared only while they are still being shown; once the answer layout is up
        // there is nothing to clear.
        if (flakesActive) {
            flakeView.clearFlakes();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The callback is assigned only if none is set yet and the host implements GameCallback;
        // the second onAttach overload follows the same rule.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so the scores, level settings and
        // view wiring are set up only once, while the progress bar is reset on every call.
        if (rootView == null) {
            initScores();

            levelNumber = 293;
            totalRounds = 5;

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_level175, container, false);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    public void checkAnswer() {
        try {

            // Taps that arrive after the fragment is detached, or after the round has ended (for
            // example, OK pressed after a time-out), are ignored.
            if (!isAdded())
                return;

            if (!roundEnded) {
                // An empty or non-numeric entry throws here; the catch below then reports it and
                // shows the failed screen with 0 as the answer.
                int answer = Integer.parseInt(answerEditText.getText().toString());
                if (flakeView.getFlakeCount() == answer) {
                    roundEnded = true;
                    timer.cancel();
                    // The round score is the number of ticks used to answer, so fewer ticks earn
                    // more stars in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);

                    // After the last round, stars are computed and success is shown; otherwise
                    // startRound moves on to the next round's intro.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    timer.cancel();
                    showFailedScreen(answer);
                }
            }

        } catch (Throwable e) {
            Logger.reportException(e, "Level43Fragment onClick", true);
            showFailedScreen(0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
