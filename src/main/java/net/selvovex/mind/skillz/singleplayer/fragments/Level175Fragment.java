/*
 * Runs a five-round counting level: each round a SnowfallView drops a random number of flakes,
 * then slides away to reveal a numpad answer panel while a Timer fills a progress bar. startRound
 * prepares the round and asks the host GameCallback to show the rule message. nextRound configures
 * and starts the snowfall, and the view's onFlakesFinished callback starts the timer and reveals
 * the panel. checkAnswer compares the typed number with flakesView.getFlakeCount() and either
 * stores the elapsed ticks as the round score or shows the failed screen, while the timer thread
 * fails the round once maxTime ticks pass. The roundEnded flag is shared by the UI and timer
 * threads so that whichever path finishes second stops.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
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

public class Level175Fragment extends BaseLevelFragment implements SnowfallView.FlakeCallback {


    private Timer timer;
    /**
     * Round time limits in timer ticks rather than milliseconds; all three are equal. For example,
     * a tickInterval of 100 would give 100 ticks, and one of these values becomes maxTime in
     * prepareRound.
     */
    private final int roundOneLimit = 10_000 / tickInterval;
    private final int roundTwoLimit = 10_000 / tickInterval;
    private final int roundLaterLimit = 10_000 / tickInterval;

    // set once the timer ran out before an answer was given
    private boolean roundActive;
    /**
     * Created in initViews with this fragment as its FlakeCallback, so it calls back into
     * onFlakesFinished when a snowfall ends.
     */
    private SnowfallView flakesView;
    private View backgroundLayout, answerLayout;
    /**
     * True only from startSnowing in nextRound until onFlakesFinished or prepareRound. isActive
     * reports it, and onLevelStop uses it to decide whether flakes must be cleared.
     */
    private boolean roundRunning;
    private EditText answerField;

    public Level175Fragment() {

    }

    /**
     * Slides the snowfall view out and, only when that animation ends, hides it, slides in the
     * answer panel and sets the wood background. showFlakes undoes these steps.
     */
    private void revealAnswer() {
        Animation slideOut = AnimationFactory.slideOutToLeft();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flakesView.setVisibility(View.GONE);
                answerLayout.setVisibility(View.VISIBLE);
                answerLayout.startAnimation(AnimationFactory.slideInFromRight());
                backgroundLayout.setBackgroundResource(R.drawable.back_wood_2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        flakesView.startAnimation(slideOut);
    }

    private void showFlakes() {
        flakesView.setVisibility(View.VISIBLE);
        answerLayout.setVisibility(View.GONE);
        backgroundLayout.setBackgroundResource(0);
    }

    /**
     * Restarts counting from startValue on a fresh Timer, cancelling any earlier one so two tasks
     * never tick the same bar. The task runs every tickInterval with no initial delay on the
     * Timer's own thread, not the UI thread.
     */
    private void startTimer(int startValue) {
        try {
            elapsedTicks = startValue;
            progressBar.setMax(maxTime);

            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // roundEnded is set by a correct answer, a failure or onRelease. Checking it
                    // here lets the task stop itself without anyone holding a reference to it.
                    if (Level175Fragment.this.roundEnded || Level175Fragment.this.isStopped) {
                        this.cancel();
                        return;
                    }
                    Level175Fragment.this.progressBar.setProgress(++Level175Fragment.this.elapsedTicks);
                    if (Level175Fragment.this.elapsedTicks >= Level175Fragment.this.maxTime) {
                        this.cancel();
                        // The UI-thread block checks roundEnded again because checkAnswer may end
                        // the round between this check and the moment the runnable runs.
                        if (!Level175Fragment.this.roundEnded) {
                            Level175Fragment.this.progressBar.setMax(1);
                            Level175Fragment.this.progressBar.setProgress(1);
                            Level175Fragment.this.progressBar.setProgress(0);
                            final Activity myContext = getActivity();
                            // With no activity the fragment is detached, so the timeout screen is
                            // skipped and the task only stops.
                            if (myContext == null) {
                                this.cancel();
                            } else {
                                myContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!Level175Fragment.this.roundEnded) {
                                            // Marks the failure as a timeout, so showFailedScreen
                                            // shows only the correct count instead of the
                                            // wrong-answer text.
                                            Level175Fragment.this.roundActive = true;

                                            Level175Fragment.this.showFailedScreen(0);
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

    /**
     * Only CardView keys count. The key's label is read from its first child TextView, OK submits
     * the answer, Del drops one character (and does nothing on an empty field), and any other key
     * appends its label.
     */
    private void onNumberPressed(View view) {
        if (view instanceof CardView) {
            String value = "" +  ((TextView) ((ViewGroup)view).getChildAt(0)).getText();
            Editable textField = answerField.getText();
            String text = "" + textField;

            try {
                if (view.getId() == R.id.cardOK) {
                    Level175Fragment.this.checkAnswer();
                } else if (view.getId() == R.id.cardDel) {
                    if (text.length() > 0) {
                        answerField.setText(text.substring(0, text.length() - 1));
                    }
                } else {
                    answerField.setText(text + value);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level4Fragment");
            }
        }
    }

    private void initViews() {
        random = new Random();
        answerField = (EditText) rootView.findViewById(R.id.editText);
        backgroundLayout = rootView.findViewById(R.id.background_layout);
        answerLayout = rootView.findViewById(R.id.answerLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Added to the layout in code, not inflated. It must exist before prepareRound or
        // nextRound touches flakesView.
        flakesView = new SnowfallView(getActivity(), this);

        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        frameLayout.addView(flakesView);

        AppUtils.TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.title_textView));

        LinearLayout numpad = (LinearLayout) rootView.findViewById(R.id.numpad);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberPressed(v);
            }
        };
        // Walks the numpad row by row and gives every key in each LinearLayout row the same click
        // listener.
        for (int i=0; i<numpad.getChildCount(); i++) {
            View view = numpad.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout lyt = (LinearLayout) view;
                for (int j=0; j<lyt.getChildCount(); j++) {
                    View v = lyt.getChildAt(j);
                    v.setOnClickListener(clickListener);
                    // The first key of the fourth row also clears the whole field on long press.
                    // Returning true consumes the press, so no click follows it.
                    if (i==3 && j == 0) {
                        v.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                answerField.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Advances currentRound and picks that round's time limit and texts. Round 1 uses the level
     * title as header, rounds 2 to 5 a congratulations header, and each round has its own rule
     * string; round 5 and any later round take the last branch.
     */
    private void prepareRound() {
        roundRunning = false;
        roundActive = false;

        currentRound++;

        if (currentRound == 1) {
            maxTime = roundOneLimit;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level175_count_all_red);
        } else if (currentRound == 2) {
            maxTime = roundTwoLimit;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_blue);
        } else if (currentRound == 3) {
            maxTime = roundLaterLimit;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_black);
        } else if (currentRound == 4) {
            maxTime = roundLaterLimit;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_orange);
        } else {
            maxTime = roundLaterLimit;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level175_count_all_green);
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // The field is cleared at once and again through post, so it is also empty after UI work
        // already queued on the view.
        answerField.setText(null);
        answerField.post(new Runnable() {
            @Override
            public void run() {
                answerField.setText(null);
                answerField.postInvalidate();
            }
        });
        // Also cancels the timer, so a timer left from the previous round cannot fail the new one.
        stopFlakes();
        flakesView.setRound(currentRound);
    }

    private void stopFlakes() {
        flakesView.clearFlakes();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Ends the round and reports failure to the host. When roundActive is set the timeout text is
     * used; otherwise the message shows both the correct count and failureAnswer. Timeouts and
     * parse errors pass 0 as that answer. timer must already exist, which holds once
     * onFlakesFinished has run.
     */
    private void showFailedScreen(int failureAnswer) {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            timer.cancel();
            if (roundActive) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was),  flakesView.getFlakeCount());
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format),  flakesView.getFlakeCount(), failureAnswer);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    /**
     * Pausing is not allowed in this level, so a blocked pause is reported as a failed level.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        String title = getString(R.string.you_failed_upper);
        String message = getString(R.string.failed_level_cannot_be_paused);
        callback.showFailed(title, message, "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int maximumTicks = roundOneLimit + roundTwoLimit + roundLaterLimit;
        int elapsedTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (elapsedTicks < maximumTicks * 0.65) {
            starCount =5;
        } else if (elapsedTicks < maximumTicks * 0.82) {
            starCount = 4;
        } else if (elapsedTicks < maximumTicks * 0.88) {
            starCount = 3;
        } else if (elapsedTicks < maximumTicks * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Because prepareRound always increments currentRound, decrementing here replays the
            // same round, while 0 restarts from round 1.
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
        prepareRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText,
                delay);
    }

    @Override
    public void nextRound() {
        answerField.post(new Runnable() {
            @Override
            public void run() {
                answerField.setText(null);
            }
        });
        // Shows the snowfall view and hides the answer panel. The flake count is 15, 45, 50, 60 or
        // 80 plus a random 0 to 14, so round 1 has 15 to 29 flakes and round 5 has 80 to 94. Later
        // rounds also use shorter durations and delays.
        showFlakes();
        flakesView.setRound(currentRound);
        if (currentRound==1) {
            flakesView.setFlakeCount(15 + random.nextInt(15));
            flakesView.setMaxDuration(9500);
            flakesView.setMaxDelay(400);
        } else if (currentRound==2) {
            flakesView.setFlakeCount(45 + random.nextInt(15));
            flakesView.setMaxDuration(3500);
            flakesView.setMaxDelay(400);
        } else if (currentRound==3) {
            flakesView.setFlakeCount(50 + random.nextInt(15));
            flakesView.setMaxDuration(5600);
            flakesView.setMaxDelay(200);
        } else if (currentRound==4) {
            flakesView.setFlakeCount(60 + random.nextInt(15));
            flakesView.setMaxDuration(3200);
            flakesView.setMaxDelay(220);
        } else {
            flakesView.setFlakeCount(80 + random.nextInt(15));
            flakesView.setMaxDuration(2600);
            flakesView.setMaxDelay(180);
        }

        flakesView.startSnowing();
        roundRunning = true;
    }

    /**
     * roundEnded is cleared before startTimer so the new task does not cancel itself on its first
     * tick. Timing starts only once snowing ends, so the score measures the time spent answering.
     */
    @Override
    public void onFlakesFinished() {
        roundRunning = false;
        roundEnded = false;
        startTimer(0);
        revealAnswer();
    }

    @Override
    public boolean isActive() {
        return roundRunning;
    }

    /**
     * Records 69% of the round's limit as its score, truncated to int. With 100-tick limits, each
     * such round stores 69, and three such rounds total 207, which calculateStars rates at 4
     * stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (0.69 * roundOneLimit));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (0.69 * roundTwoLimit));
                } else {
                    roundScores.put(currentRound, (int) (0.69 * roundLaterLimit));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes a task that is still scheduled cancel itself on its next tick,
        // in addition to the explicit cancel below.
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable e) {

        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        // Flakes are cleared only while snowing; a stopped level in the answer phase keeps its
        // count for checking.
        if (roundRunning) {
            flakesView.clearFlakes();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads set callback only when it is still null, so the second one is a
        // no-op when both run.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Level setup and view lookups happen only on the first inflate, because rootView is
            // kept and reused when the view is recreated. The progress bar is reset on every call.
            initScores();
            levelNumber = 175;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level175, container,
                    false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * The roundEnded guard ignores answers after a timeout or after the round was already won. An
     * empty or non-numeric field makes parseInt throw, and the catch then shows the failed screen
     * with 0 as the given answer.
     */
    public void checkAnswer() {
        try {
            //checking if fragment is added to an activity
            if (!isAdded()) return;

            if (!roundEnded) {
                int answer = Integer.parseInt(answerField.getText().toString());
                int correctAnswer = flakesView.getFlakeCount();
                if (correctAnswer == answer) {
                    roundEnded = true;
                    timer.cancel();
                    // The tick count at the moment of the correct answer becomes this round's
                    // score for calculateStars. The final round shows the success screen, and any
                    // other round starts the next one.
                    roundScores.put(currentRound, elapsedTicks);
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
}
