/*
 * Runs a five-round counting level. In each round a FlakeView animates a random number of flakes,
 * then fades out to a numeric keypad where the player types how many there were. startRound
 * advances the round and shows its message, nextRound starts the flakes, and onFlakesDone starts
 * the countdown and shows the keypad. checkAnswer then starts the next round, shows success with
 * stars after the last round, or shows a failure screen. A java.util.Timer thread and the UI
 * thread share elapsedTicks, roundEnded and currentRound, and roundEnded stops both the timer task
 * and further answer checks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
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

public class FlakeCountFragment2 extends BaseLevelFragment implements FlakeView.FlakeCallback {

    private FlakeView flakeView;
    private EditText answerField;
    private View answerLayout, backgroundLayout;
    /**
     * Per-round countdown lengths in timer ticks, not milliseconds; rounds past the third reuse
     * round3Time.
     */
    private final int round1Time, round2Time, round3Time;
    private Timer countdownTimer;
    /**
     * Set by the timer just before it fails the round, so showFailedScreen picks the time-up
     * wording over the wrong-answer wording.
     */
    private boolean timedOut;
    /**
     * True from startFlakes until onFlakesDone or the next prepareNextRound; canRestart and
     * onLevelStop read it.
     */
    private boolean flakesRunning;

    public FlakeCountFragment2() {
        // Ten seconds divided by the base tick interval, for example 100 ticks when a tick is 100
        // ms.
        round1Time = 10_000 / tickInterval;
        round2Time = 10_000 / tickInterval;
        round3Time = 10_000 / tickInterval;
    }

    /**
     * Fades the flake view out, then swaps in the answer keypad with a fade-in and a wood
     * background. The swap waits for onAnimationEnd so the flakes stay visible for the whole fade.
     */
    private void transitionToAnswer() {
        Animation animation = AnimationFactory.createFadeOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                flakeView.setVisibility(View.GONE);
                answerLayout.setVisibility(View.VISIBLE);
                answerLayout.startAnimation(AnimationFactory.createFadeInAnimation());
                backgroundLayout.setBackgroundResource(R.drawable.back_wood_2);
            }
        });
        flakeView.startAnimation(animation);
    }

    /**
     * Undoes transitionToAnswer without animation: flakes shown, keypad hidden, and the drawable
     * background removed before the flat grey color is set.
     */
    private void showFlakeView() {
        flakeView.setVisibility(View.VISIBLE);
        answerLayout.setVisibility(View.GONE);
        backgroundLayout.setBackgroundResource(0);
        backgroundLayout.setBackgroundColor(AppUtils.ColorUtils.greyDark);
    }

    /**
     * Counts ticks on a Timer thread from startSteps up to maxTime and fails the round on the UI
     * thread when the budget runs out. A fresh Timer is built on each call, since a cancelled
     * Timer cannot schedule again.
     */
    private void startCountdown(int startSteps) {
        try {
            elapsedTicks = startSteps;
            progressBar.setMax(maxTime);
            // Captures the round this timer belongs to, so a late tick from an old timer cannot
            // fail a newer round.
            final int timerRound = currentRound;
            countdownTimer = new Timer();
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Once the round has ended or the level is stopped, the task cancels itself on
                    // its next tick instead of counting on.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    // The first run happens at once because the delay is 0, so with startSteps 0
                    // and maxTime 100 the hundredth run reaches the limit.
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Leaves the progress bar empty once time is up.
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
                                        // Rechecked on the UI thread because an answer may have
                                        // ended the round, or a new round begun, between the tick
                                        // and this post.
                                        if (!roundEnded && currentRound == timerRound) {
                                            timedOut = true;
                                            showFailedScreen(0);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable t) {
            Logger.logException(t, "Exception while starting timer in Level16Fragment");
        }
    }

    /**
     * Every CardView key needs a TextView as its first child, since its label is read before the
     * key is identified. OK and Del are told apart by id, and every other key appends its label.
     * Views that are not CardViews are ignored.
     */
    private void onNumpadClick(View view) {
        if (view instanceof CardView) {
            String valueClicked = "" + ((TextView) ((ViewGroup) view).getChildAt(0)).getText();
            String existing = "" + answerField.getText();
            try {
                if (view.getId() == R.id.cardOK) {
                    checkAnswer();
                } else if (view.getId() == R.id.cardDel) {
                    // Del on an empty answer does nothing.
                    if (existing.length() > 0) {
                        existing = existing.substring(0, existing.length() - 1);
                        answerField.setText(existing);
                    }
                } else {
                    answerField.setText(existing + valueClicked);
                }
            } catch (Throwable t) {
                Logger.logException(t, "Exception in clickedNum Level4Fragment");
            }
        }
    }

    /**
     * Builds the FlakeView in code and adds it to the frame, then gives every child of every
     * LinearLayout row in the numpad the same click listener.
     */
    private void initViews() {
        random = new Random();
        answerField = rootView.findViewById(R.id.editText);
        backgroundLayout = rootView.findViewById(R.id.background_layout);
        answerLayout = rootView.findViewById(R.id.answerLayout);
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        flakeView = new FlakeView(getActivity(), this);
        ((FrameLayout) rootView.findViewById(R.id.frameLayout)).addView(flakeView);

        AppUtils.TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.title_textView));

        LinearLayout numpad = rootView.findViewById(R.id.numpad);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumpadClick(view);
            }
        };
        for (int row = 0; row < numpad.getChildCount(); row++) {
            View currentRow = numpad.getChildAt(row);
            if (currentRow instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) currentRow;
                for (int col = 0; col < rowLayout.getChildCount(); col++) {
                    View key = rowLayout.getChildAt(col);
                    key.setOnClickListener(clickListener);
                    // long press on the first key of the fourth row clears the whole answer
                    if (row == 3 && col == 0) {
                        key.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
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
     * Advances currentRound and sets that round's tick budget and message texts; round 1 shows the
     * level title and later rounds the congratulation string.
     */
    private void prepareNextRound() {
        flakesRunning = false;
        roundEnded = false;
        timedOut = false;
        currentRound++;
        if (currentRound == 1) {
            maxTime = round1Time;
            headerText = getLevelTitle();
        } else if (currentRound == 2) {
            maxTime = round2Time;
            headerText = getString(R.string.success_congrats);
        } else {
            maxTime = round3Time;
            headerText = getString(R.string.success_congrats);
        }
        ruleText = getString(R.string.level50_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        answerField.setText(null);
        // The field is cleared at once and again from the view's message queue.
        answerField.post(new Runnable() {
            @Override
            public void run() {
                answerField.setText(null);
                answerField.postInvalidate();
            }
        });

        // Clears leftover flakes and cancels the previous round's timer before the next round is
        // shown.
        stopRound();
    }

    private void stopRound() {
        flakeView.clearFlakes();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Ends the round and reports failure through the callback. timedOut chooses between showing
     * only the correct count and showing it beside the player's answer. Does nothing once the
     * fragment is no longer added.
     */
    private void showFailedScreen(int answerEntered) {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            countdownTimer.cancel();
            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), flakeView.getFlakeCount());
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), flakeView.getFlakeCount(), answerEntered);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        // Pausing is not allowed in this level, so a blocked pause fails it with its own message.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Ticks used are compared with fractions of the summed budget, and fewer ticks means more
        // stars. With 100 ticks per round the sum is 300: under 195 gives 5 stars, under 246 gives
        // 4, under 264 gives 3, under 279 gives 2, and anything else 1.
        int sumTime = round1Time + round2Time + round3Time;

        // Only the scores stored for rounds 1, 2 and 3 enter the sum.
        int elapsedSum = ((int) roundScores.get(1) + (int) roundScores.get(2) + (int) roundScores.get(3));

        starCount = 1;
        if (elapsedSum < (sumTime * 0.65d)) {
            starCount = 5;
        } else if (elapsedSum < (sumTime * 0.82d)) {
            starCount = 4;
        } else if (elapsedSum < (sumTime * 0.88d)) {
            starCount = 3;
        } else if (elapsedSum < (sumTime * 0.93d)) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Decrementing lets the increment in prepareNextRound replay the same round, so a
            // failure in round 3 goes to 2 and back to 3. Otherwise 0 becomes round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // prepareNextRound has already moved to the new round before its message is shown.
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        answerField.post(new Runnable() {
            @Override
            public void run() {
                answerField.setText(null);
            }
        });

        showFlakeView();

        // Flake counts are 15 to 29, 30 to 44, 50 to 64, 40 to 54 and 50 to 64 for rounds 1 to 5,
        // since nextInt(15) adds 0 to 14.
        if (currentRound == 1) {
            flakeView.setFlakeCount(15 + random.nextInt(15));
            flakeView.setMaxDuration(12500);
            flakeView.setMaxDelay(500);
        } else if (currentRound == 2) {
            flakeView.setFlakeCount(30 + random.nextInt(15));
            flakeView.setMaxDuration(4500);
            flakeView.setMaxDelay(400);
        } else if (currentRound == 3) {
            flakeView.setFlakeCount(50 + random.nextInt(15));
            flakeView.setMaxDuration(10_000);
            flakeView.setMaxDelay(300);
        } else if (currentRound == 4) {
            flakeView.setFlakeCount(40 + random.nextInt(15));
            flakeView.setMaxDuration(3500);
            flakeView.setMaxDelay(400);
        } else {
            flakeView.setFlakeCount(50 + random.nextInt(15));
            flakeView.setMaxDuration(1800);
            flakeView.setMaxDelay(300);
        }
        flakeView.startFlakes();
        this.flakesRunning = true;
    }

    @Override
    public void onFlakesDone() {
        flakesRunning = false;
        startCountdown(0);
        transitionToAnswer();
    }

    @Override
    public boolean canRestart() {
        // Restart is allowed only while flakes are still falling.
        return flakesRunning;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Time * 0.69d));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.69d));
                } else {
                    roundScores.put(currentRound, (int) (round3Time * 0.69d));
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
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        } catch (Throwable ignored) {}
        countdownTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (flakesRunning) {
            flakeView.clearFlakes();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 50;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level50, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * An empty or non-numeric entry makes parseInt throw, which is reported and treated as a
     * failure with 0 as the answer. On a correct count the ticks used become the round's score.
     * The last round then computes stars and shows success, and any other round starts the next
     * one.
     */
    public void checkAnswer() {
        try {
            if (!isAdded() || roundEnded) {
                return;
            }
            int enteredAnswer = Integer.parseInt(answerField.getText().toString());
            if (flakeView.getFlakeCount() == enteredAnswer) {
                roundEnded = true;
                countdownTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                countdownTimer.cancel();
                showFailedScreen(enteredAnswer);
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level43Fragment onClick", true);
            showFailedScreen(0);
        }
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
}
