/*
 * Runs a three-round level in which the device plays a vibration pattern and the player types how
 * many pulses they felt on an on-screen numpad. startRound calls prepareRound, which picks a
 * pattern and its expected count and shows a message screen. nextRound then plays the pattern, and
 * a Timer countdown starts once the pattern has finished. checkAnswer stops the timer and stores
 * the elapsed ticks as that round's score, then advances the game or ends it with stars; if the
 * countdown runs out, showFailure is called instead. The UI thread and the timer thread share
 * inputLocked, roundEnded and elapsedTicks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

//Level 40
public class VibrationCountFragment extends BaseLevelFragment {

    private LinearLayout numpad;
    /**
     * Maps pattern keys 1 to 9 to Android vibrate timings: an initial delay, then alternating on
     * and off durations in milliseconds.
     */
    private SparseArray<long[]> vibrationPatterns;
    /**
     * Chosen per round from 1–3, 4–6 or 7–9, and used both to pick the pattern and to set
     * expectedAnswer.
     */
    private int patternId;
    /**
     * Set only when the countdown expires, so that showFailure shows the time-up header;
     * showFailure clears it again.
     */
    private boolean timeUp;
    private Vibrator vibrator;
    private Timer timer;
    private int expectedAnswer = 0;
    private TextView instructionText;
    private EditText answerInput;
    private Random random;
    /**
     * True from prepareRound until the pattern has finished playing, so numpad presses are ignored
     * while the player is still counting.
     */
    private boolean inputLocked = false;
    private int roundOneDuration;
    private int roundTwoDuration;
    private int roundThreeDuration;

    /**
     * Each round allows 9000 ms worth of ticks; with a 100 ms tickInterval that is 90 ticks.
     */
    public VibrationCountFragment(){
        roundOneDuration = 9000 / tickInterval;
        roundTwoDuration = 9000 / tickInterval;
        roundThreeDuration = 9000 / tickInterval;
    }

    /**
     * Ends the level at once with an explanation. It awards 5 only when StarsData reports 0 stars
     * for this level, so the level is not blocked, and awards 0 otherwise.
     */
    private void showVibratorMissing(){
        int score = 0;
        int points = StarsData.getLevelStars(levelNumber);
        if (points == 0){
            score = 5;
        }

        ruleText = getString(R.string.level40_for_this_level_you_need_vibrator);
        callback.showSuccessScreen(ruleText, score);
    }

    /**
     * Counts ticks upward from startTicks, so a paused round can resume where it stopped. The
     * score is the tick count at the moment of answering, so lower means faster.
     */
    private void startCountdown(int startTicks) {
        instructionText.setText(getString(R.string.level40_set_the_counts_press_ok));
        this.elapsedTicks = startTicks;

        progressBar.setProgress(startTicks);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(maxTime);

        // Cancels any earlier timer so that two tasks never increment the same elapsedTicks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs on the Timer's background thread; only the failure handling is moved to
        // the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                progressBar.setProgress(++elapsedTicks);
                // With maxTime 90, expiry happens on tick 91. If an answer has already ended the
                // round, the task just stops itself.
                if (elapsedTicks > maxTime) {
                    if (roundEnded) {
                        cancel();
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An answer given after this was posted has ended the round.
                                    if (roundEnded) return;
                                    timeUp = true;
                                    showFailure();
                                }
                            });
                        }
                        // Cancels only this task, so expiry fires once.
                        cancel();
                    }
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Plays the pattern once (repeat index -1) and only unlocks input and starts the countdown
     * after the pattern's summed duration.
     */
    private void playVibrationPattern() {
        try {
            long[] currentPattern = vibrationPatterns.get(patternId);
            // For pattern 3 the sum is 7×(150+400)+150+800+200 = 5000 ms, so counting time starts
            // 5 s after the first pulse.
            long totalDuration = 0L;
            for(long value: currentPattern) {
                totalDuration += value;
            }

            // The AudioAttributes overload exists from Lollipop on; older devices use the plain
            // two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
                audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                audioAttributes.setUsage(AudioAttributes.USAGE_GAME);

                vibrator.vibrate(currentPattern, -1, audioAttributes.build());
            } else {
                vibrator.vibrate(currentPattern, -1);
            }

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run(){
                    inputLocked = false;
                    startCountdown(0);
                }
            }, totalDuration);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The label is read from the card's first child. OK submits the answer, Del removes the last
     * character and does nothing on empty input, and any other card appends its label.
     */
    private void onKeypadPressed(View v) {
        if (inputLocked) {
            return;
        }

        if (v instanceof CardView) {
            View labelView = ((ViewGroup)v).getChildAt(0);
            String keyText = ""+((TextView)labelView).getText();
            String text = ""+answerInput.getText();
            try {
                if (v.getId() == R.id.cardOK) {
                    checkAnswer();
                } else if (v.getId() == R.id.cardDel) {
                    if (text.length() > 0) {
                        answerInput.setText(text.substring(0, text.length() - 1));
                    }
                } else {
                    answerInput.setText(text + keyText);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level4Fragment");
            }
        }
    }

    /**
     * Increments currentRound and, based on the new value, sets the message texts, the pattern
     * key, maxTime and the expected pulse count.
     */
    private void prepareRound() {
        inputLocked = true;
        currentRound ++;
        answerInput.setText("");
        progressBar.setProgress(0);
        roundText = getRoundText();
        if (currentRound == 1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level40_count_how_many_times_vibrate);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // randomInRange is inclusive, so round one draws one of keys 1, 2 or 3.
            patternId = randomInRange(1, 3);
            maxTime = roundOneDuration;
        } else if (currentRound == 2){
            patternId = randomInRange(4, 6);
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.it_gets_harder_lets_see_win_again);
            tapToContinueText = getString(R.string.level40_count_how_many_times_vibrate);
            maxTime = roundTwoDuration;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level40_prove_me_it_wasnt_luck_one_more_round_to_pass);
            tapToContinueText = getString(R.string.level40_you_can_do_it_come_on);
            patternId = randomInRange(7, 9);
            maxTime = roundThreeDuration;
        }
        // The expected count is the number of on-durations in the pattern. Pattern 1 has 22
        // entries: one delay, then 11 on/off pairs, so 11.
        switch (patternId) {
            case 1:
                expectedAnswer = 11;
                break;
            case 2:
                expectedAnswer = 10;
                break;
            case 3:
                expectedAnswer = 9;
                break;
            case 4:
                expectedAnswer = 10;
                break;
            case 5:
                expectedAnswer = 12;
                break;
            case 6:
                expectedAnswer = 13;
                break;
            case 7:
                expectedAnswer = 16;
                break;
            case 8:
                expectedAnswer = 15;
                break;
            case 9:
                expectedAnswer = 13;
                break;
        }
    }

    /**
     * Any non-matching or unparsable input counts as a failure.
     */
    private void checkAnswer() {
        try {
            // Set before anything else so that a timeout already posted to the UI thread sees the
            // round as over and does nothing.
            roundEnded = true;
            if (timer != null) {
                timer.cancel();
            }
            // Records the tick count reached at the moment OK was pressed; calculateStars sums
            // these per round.
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;
            progressBar.setVisibility(View.INVISIBLE);

            // Empty input throws NumberFormatException, which the catch below turns into a
            // failure.
            int selectedNum = Integer.parseInt(answerInput.getText().toString());
            if (selectedNum == expectedAnswer) {
                // currentRound above 2 means the third round was just answered correctly, which
                // completes the level.
                if (currentRound > 2) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showFailure();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Error in okClicked");
            showFailure();
        }
    }

    /**
     * Maps nextInt(max - min + 1) onto [min, max]; for (4, 6), nextInt(3) yields 0..2, giving
     * 4..6.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Can be reached from the timer's UI post or directly from checkAnswer. Clearing the views is
     * posted to the UI thread, and it runs only while the fragment is attached.
     */
    private void showFailure() {
        try {
            Activity activity = getActivity();
            if (activity != null && isAdded()) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answerInput.setText("");
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

                // Consumes timeUp so that a later wrong answer shows the ordinary failure header.
                if (timeUp) {
                    headerText = getString(R.string.time_is_up);
                    timeUp = false;
                } else {
                    headerText = getString(R.string.you_failed_upper);
                }
                ruleText = String.format(getResources().getString(R.string.correct_answer_was), this.expectedAnswer);
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch(Throwable e){
            Logger.logException(e, "Level40Fragment setFailedScreen");
        }
    }

    /**
     * Resumes the countdown from the stored tick count rather than from zero, and unlocks input.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        inputLocked = false;
        startCountdown(elapsedTicks);
    }

    /**
     * Lower summed ticks give more stars. With 90-tick rounds maxScore is 270: 60 ticks is below
     * 67.5 and gives 5 stars, while 200 is not below 162 and gives 1 star.
     */
    @Override
    public void calculateStars() {
        int maxScore = roundOneDuration + roundTwoDuration + roundThreeDuration;
        int finalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (finalScore < 0.25d * maxScore) {
            starCount = 5;
        } else if (finalScore < 0.3d * maxScore) {
            starCount = 4;
        } else if (finalScore < 0.5d * maxScore) {
            starCount = 3;
        } else if (finalScore < 0.6d * maxScore) {
            starCount = 2;
        }
    }

    /**
     * Because prepareRound increments currentRound, decrementing it here replays the same round;
     * resetting it to 0 starts over at round one.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain){
                currentRound --;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            answerInput.setText(" ");
            answerInput.setText("");
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain: Level4Fragment");
        }
    }

    @Override
    public void startRound() {
        answerInput.setText("");
        prepareRound();
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
    }

    /**
     * The 250 ms delay defers the vibration; input stays locked from prepareRound until the
     * pattern ends.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        answerInput.setText(null);
        elapsedTicks = 0;
        Runnable runVibration = new Runnable() {
            @Override
            public void run() {
                playVibrationPattern();
            }
        };
        UiHandler.postDelayed(runVibration, 250);
    }

    /**
     * Stores 20% of the round's duration as its score, which is below the 25% threshold for 5
     * stars. For example, 90 ticks gives 18.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1){
                    roundScores.put(1, (int)(roundOneDuration * 0.2));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(roundTwoDuration * 0.2));
                } else {
                    roundScores.put(3, (int)(roundThreeDuration * 0.2));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Stops the vibrator and the timer and drops view and helper references; roundEnded is set so
     * a still-running timer task cancels itself.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        vibrationPatterns = null;
        answerInput = null;
        random = null;
        numpad = null;
        instructionText = null;

        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Throwable e){
            Logger.logException(e, "Exception in Release Level4Fragment while canceling vibrate");
        }

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e){
            Logger.logException(e, "Exception in Release Level4Fragment while canceling timer");
        }
        timer = null;
        vibrator = null;
    }

    /**
     * The vibrator is cancelled only while input is locked, which is the window in which a pattern
     * may be playing. The timer is cancelled so onPauseBlocked can restart it from elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        try {
            if (vibrator != null && inputLocked) {
                vibrator.cancel();
            }
        } catch (Throwable e){
            Logger.logException(e, "Exception in pauseGame Level4Fragment while canceling vibrate");
        }
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e){
            Logger.logException(e, "Exception in pauseGame Level4Fragment while canceling timer");
        }
    }

    /**
     * Views, patterns and listeners are built only when rootView is null, so a recreated view
     * reuses them. The per-show reset and the vibrator check run every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null){
            initScores();
            this.levelNumber = 40;
            this.totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level40, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            instructionText = (TextView) rootView.findViewById(R.id.text_view_up);
            numpad = (LinearLayout) rootView.findViewById(R.id.numpad);
            answerInput = (EditText) rootView.findViewById(R.id.editText);
            random =  new Random();

            // Keys 1 to 9 must match the ranges that prepareRound draws from, and each pattern's
            // on-duration count must equal its expectedAnswer.
            vibrationPatterns = new SparseArray<>(9);
            vibrationPatterns.put(1, new long[]{0, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 800, 200});
            vibrationPatterns.put(2, new long[]{0, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 800, 200});
            vibrationPatterns.put(3, new long[]{0, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 400, 150, 800, 200});
            vibrationPatterns.put(4, new long[]{0, 600, 300, 100, 300, 100, 200, 100, 600, 100, 200, 100, 200, 100, 300, 300, 100, 200, 100, 200});
            vibrationPatterns.put(5, new long[]{0, 600, 300, 100, 300, 200, 400, 300, 500, 100, 200, 100, 200, 500, 200, 100, 200, 100, 200, 100, 600, 100, 1200, 100});
            vibrationPatterns.put(6, new long[]{0, 600, 800, 150, 1000, 150, 1200, 150, 1300, 150, 1500, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100});
            vibrationPatterns.put(7, new long[]{0, 80, 180, 80, 180, 80, 180, 100, 600, 80, 180, 80, 250, 900, 600, 200, 600, 200, 1200, 80, 180, 80, 180, 80, 180, 80, 180, 100, 200, 100, 180, 100});
            vibrationPatterns.put(8, new long[]{0, 80, 180, 80, 180, 80, 180, 80, 180, 80, 180, 500, 200, 500, 200, 500, 1000, 80, 180, 1000, 200, 100, 200, 100, 180, 80, 180, 80, 180, 100});
            vibrationPatterns.put(9, new long[]{0, 70, 170, 80, 180, 600, 200, 600, 200, 80, 180, 80, 220, 600, 180, 80, 180, 80, 220, 800, 180, 500, 180, 80, 180, 80});

            // Holds one tick score per round, keyed 1 to 3, as calculateStars reads them.
            roundScores = new SparseArray<>(3);
            View.OnClickListener numpadListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same lock is checked again inside onKeypadPressed.
                    if (!inputLocked) {
                        onKeypadPressed(v);
                    }
                }
            };
            for(int row = 0; row < numpad.getChildCount(); row ++){
                View rowView = numpad.getChildAt(row);
                if (rowView instanceof LinearLayout) {
                    LinearLayout linearRow = (LinearLayout)rowView;
                    for(int column = 0; column < linearRow.getChildCount(); column ++){
                        View childView = linearRow.getChildAt(column);
                        childView.setOnClickListener(numpadListener);

                        // Long-pressing the first card of the fourth row clears the whole answer.
                        if(row == 3 && column == 0){
                            childView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    answerInput.setText("");
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
        }

        instructionText.setText(getString(R.string.level40_feel_and_count));
        progressBar.setVisibility(View.INVISIBLE);

        progressBar.setProgress(1);
        progressBar.setProgress(0);

        // Without a usable vibrator the level cannot be played, so it ends immediately instead of
        // handing the arguments to handleExtra.
        if (vibrator == null || !vibrator.hasVibrator()){
            showVibratorMissing();
        } else {
            handleExtra(getArguments());
        }

        return rootView;
    }

    /**
     * Clears any text left in the answer field when the fragment becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (answerInput != null) {
            answerInput.setText("");
        }
    }
}
