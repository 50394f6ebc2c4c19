/*
 * Runs a nine-round counting level: each round plays a fixed vibration pattern, then the player
 * types the count on an on-screen numpad and confirms. startRound and setUpRound lock input,
 * advance currentRound and choose the pattern, expected answer and time limit. nextRound plays the
 * pattern, and once the pattern's total duration has passed, input unlocks and a Timer counts
 * ticks toward maxTime. checkAnswer stores the elapsed ticks as the round's score, then moves on,
 * fails the round, or after round nine grades stars from rounds one to three. The roundEnded,
 * timeUp and inputLocked flags are shared by the timer thread, posted UI runnables and click
 * handlers, so a late tick or tap does not act on a finished round.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class VibrationCountFragment2 extends BaseLevelFragment
{

    private EditText answerInput;
    private LinearLayout numpad;

    private Random random;
    private Timer timer;
    /**
     * Vibration timings keyed 1 to 9 by round number, in the Vibrator off/on millisecond layout
     * that starts with a delay, so the sum of an array is the pattern's full length.
     */
    private SparseArray<long[]> vibrationPatterns;
    private Vibrator vibrator;
    /**
     * Set from the pattern index in setUpRound and compared with the typed number in checkAnswer.
     */
    private int expectedAnswer = 0;
    private int patternIndex;
    private TextView promptView;
    /**
     * True from setUpRound until the pattern has finished playing, so taps during the vibration
     * are ignored; onLevelStop also reads it to tell whether a pattern may still be vibrating.
     */
    private boolean inputLocked = false;
    /**
     * Set only on the timer-expiry path and read once by showFailedScreen to choose the header,
     * which clears it again.
     */
    private boolean timeUp;

    private final int levelTime = 9000;


    /**
     * Per-round limits in timer ticks: 9000 ms divided by the inherited tick interval. All three
     * are equal, and rounds past three reuse roundTimeThree.
     */
    private int roundTimeOne = (levelTime / tickInterval);
    private int roundTimeTwo = (levelTime / tickInterval);
    private int roundTimeThree = (levelTime / tickInterval);

    /**
     * Ends the level through the success screen with a rule text explaining that a vibrator is
     * needed; the second argument is 5 only while this level has no stars recorded, otherwise 0.
     */
    private void showVibratorWarning()
    {
        int coinsPenalty = StarsData.getLevelStars(levelNumber) == 0 ? 5 : 0;
        ruleText = getString(R.string.level40_for_this_level_you_need_vibrator);
        callback.showSuccessScreen(ruleText, coinsPenalty);
    }

    /**
     * Starts or resumes the countdown from startProgress ticks; any earlier Timer is cancelled
     * first, so only one task increments elapsedTicks at a time.
     */
    private void startCountdown(final int startProgress)
    {
        promptView.setText(getString(R.string.level40_set_the_counts_press_ok));

        elapsedTicks = startProgress;
        progressBar.setProgress(startProgress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(maxTime);
        if (timer != null)
        {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs on the Timer's own thread after initialDelay and then every tickInterval
        // ms; at a fixed rate, late ticks are caught up rather than dropped.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                progressBar.setProgress(++elapsedTicks);
                // Expiry is tested after the increment, so with maxTime 90 the failure fires on
                // the tick that brings elapsedTicks to 91.
                if (elapsedTicks > maxTime)
                {
                    // roundEnded is set by an answer and on release, so a late tick after that
                    // shows nothing.
                    if (!roundEnded)
                    {
                        // The failure screen has to run on the UI thread, and getActivity() is
                        // null once the fragment is detached, in which case nothing is shown.
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // An answer given after this was posted has ended the round.
                                    if (roundEnded) return;
                                    timeUp = true;
                                    showFailedScreen();
                                }
                            });
                        }
                    }
                    // Cancels only this task; the Timer itself stays until startCountdown,
                    // onLevelStop or onRelease cancels it.
                    this.cancel();
                }
            }

        }, initialDelay, tickInterval);
    }

    /**
     * Plays the current pattern once (repeat index -1) and schedules the unlock and countdown for
     * when it ends, so the time spent feeling the vibration is not scored.
     */
    private void playPattern()
    {
        try
        {
            // A key with no pattern returns null and the loop throws; the catch below handles it
            // before anything is posted.
            long[] pattern = vibrationPatterns.get(patternIndex);
            // The sum gives the wait before unlocking; for pattern 4 the entries add up to 7570
            // ms.
            long patternDuration = 0;
            for (long duration : pattern)
            {
                patternDuration += duration;
            }

            // The overload taking AudioAttributes exists only from API 21, so older devices use
            // the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Use the new AudioAttributes API for Android Lollipop+
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                builder.setUsage(AudioAttributes.USAGE_GAME);
                vibrator.vibrate(pattern, -1, builder.build());
            }
            else
            {
                // Use deprecated method for older versions
                vibrator.vibrate(pattern, -1);
            }

            // Posting for patternDuration ms lines the unlock up with the end of the vibration,
            // and the countdown starts at zero from there.
            UiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    inputLocked = false;
                    startCountdown(0);
                }
            }, patternDuration);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Edits the answer from a numpad card: OK submits, Del drops the last character, and any other
     * card appends the text of its first child.
     */
    private void onNumpadClicked(View v)
    {
        if (inputLocked) return;

        // Precondition: each card's first child is a TextView; the cast below is outside the try,
        // so a different child throws to the caller.
        if (!(v instanceof CardView)) return;
        String keyText = "" + (((TextView) ((ViewGroup) v).getChildAt(0)).getText());
        String userText = "" + answerInput.getText();
        try
        {
            if ((v).getId() == R.id.cardOK)
            {
                checkAnswer();
            }
            else if ((v).getId() == R.id.cardDel)
            {
                if (userText.length() > 0)
                {
                    answerInput.setText(userText.substring(0, userText.length() - 1));
                }
            }
            else
            {
                answerInput.setText(userText + keyText);
            }
        }
        catch (Throwable e)
        {
            Logger.logException(e, "Exception in clickedNum Level4Fragment");
        }
    }

    /**
     * Builds views, patterns and listeners only on the first call, while rootView is null, and
     * reuses them afterwards. Every call resets the prompt and progress bar, then either shows the
     * vibrator warning or passes the arguments to handleExtra.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        if (rootView == null)
        {
            initScores();
            levelNumber = 156;
            totalRounds = 9;
            rootView = inflater.inflate(R.layout.fragment_level156, container, false);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            vibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
            promptView = rootView.findViewById(R.id.text_view_up);
            numpad = rootView.findViewById(R.id.numpad);
            answerInput = rootView.findViewById(R.id.editText);
            random = new Random();

            // Keys 1 to 9 match the round numbers that setUpRound uses as patternIndex.
            vibrationPatterns = new SparseArray<>(9);
            vibrationPatterns.put(1, new long[]{0, 150, 400, 100, 300, 850, 300, 650, 300, 250, 300, 150, 300, 100, 300, 80, 300, 70, 300, 1150, 300, 700, 300, 1000});
            vibrationPatterns.put(2, new long[]{0, 150, 400, 100, 300, 850, 300, 650, 300, 250, 300, 150, 300, 100, 300, 80, 300, 70, 300, 1150, 300, 700, 300, 600, 300, 1000, 300, 600});
            vibrationPatterns.put(3, new long[]{0, 150, 400, 100, 300, 850, 300, 650, 300, 250, 300, 150, 300, 100, 300, 80, 300, 70, 300, 1150, 300, 700, 300, 1000, 300, 1000});
            vibrationPatterns.put(4, new long[]{0, 600, 300, 100, 100, 100, 1000, 100, 1100, 100, 1200, 1000, 100, 1100, 100, 90, 90, 100, 90, 200});
            vibrationPatterns.put(5, new long[]{0, 600, 300, 100, 100, 100, 1000, 100, 1100, 100, 1200, 1000, 100, 1100, 100, 90, 90, 100, 90, 200, 100, 200, 100, 100});
            vibrationPatterns.put(6, new long[]{0, 600, 300, 100, 100, 100, 1000, 100, 1100, 100, 1200, 1000, 100, 1100, 100, 90, 90, 100, 90, 200, 100, 100, 100, 100, 100, 100});
            vibrationPatterns.put(7, new long[]{0, 80, 180, 80, 180, 80, 180, 90, 100, 80, 780, 80, 150, 900, 1000, 200, 600, 100, 1200, 1000, 180, 600, 180, 1000, 180, 80, 180, 100, 200, 100, 180, 100, 100, 100, 100, 100, 100, 100});
            vibrationPatterns.put(8, new long[]{0, 80, 180, 80, 180, 80, 180, 90, 100, 80, 780, 80, 150, 900, 1000, 200, 600, 100, 1200, 1300, 180, 600, 180, 1300, 180, 80, 180, 100, 200, 100, 180, 400, 1000, 100, 100, 100, 100, 100, 100, 300});
            vibrationPatterns.put(9, new long[]{0, 80, 180, 80, 180, 80, 180, 90, 100, 80, 780, 80, 150, 900, 1000, 200, 600, 100, 1200, 1000, 180, 600, 180, 1000, 180, 80, 180, 100, 200, 100, 180, 100, 1000, 100, 500, 1100, 100, 100, 100, 100, 100, 100, 100, 100});

            // Holds one tick count per round, keyed by round number; all nine rounds write here,
            // though calculateStars reads only keys 1 to 3.
            roundScores = new SparseArray<>(3);

            View.OnClickListener numListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!inputLocked)
                    {
                        onNumpadClicked(v);
                    }
                }
            };

            // Every child of each row LinearLayout gets the shared listener; the first key of the
            // fourth row (indices 3, 0) also clears the whole answer on long press.
            for (int i = 0; i < numpad.getChildCount(); i++)
            {
                View rowView = numpad.getChildAt(i);
                if (!(rowView instanceof LinearLayout)) continue;
                LinearLayout rowLayout = (LinearLayout) rowView;
                for (int j = 0; j < rowLayout.getChildCount(); j++)
                {
                    View childView = rowLayout.getChildAt(j);
                    childView.setOnClickListener(numListener);
                    if (i == 3 && j == 0)
                    {
                        childView.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View v)
                            {
                                answerInput.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }

        promptView.setText(getString(R.string.level40_feel_and_count));
        progressBar.setVisibility(View.INVISIBLE);
        // ProgressBar skips a set to its current value, so passing through 1 makes the reset to 0
        // take effect even if the bar already showed 0.
        progressBar.setProgress(1);
        progressBar.setProgress(0);

        // hasVibrator covers devices where the service exists but has no vibration hardware.
        if (vibrator == null || !vibrator.hasVibrator())
        {
            showVibratorWarning();
        }
        else
        {
            handleExtra(getArguments());
        }

        return rootView;
    }

    @Override
    public void calculateStars()
    {
        // If each limit were 90 ticks, the total would be 270: 60 ticks spent is under 67.5 and
        // gives 5 stars, 100 is under 135 and gives 3, and 170 is over 162 and gives 1. A round
        // key with no stored score unboxes null and throws.
        int totalMaxTime = roundTimeOne + roundTimeTwo + roundTimeThree;
        int totalTimeSpent = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        if (totalTimeSpent < 0.25 * totalMaxTime)
        {
            starCount = 5;
        }
        else if (totalTimeSpent < 0.30 * totalMaxTime)
        {
            starCount = 4;
        }
        else if (totalTimeSpent < 0.50 * totalMaxTime)
        {
            starCount = 3;
        }
        else if (totalTimeSpent < 0.60 * totalMaxTime)
        {
            starCount = 2;
        }
        else
        {
            starCount = 1;
        }
    }

    /**
     * With tryAgain, currentRound steps back one so the increment in setUpRound replays the same
     * round; otherwise it goes to 0 and play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {
        try
        {
            if (tryAgain)
            {
                currentRound--;
            }
            else
            {
                currentRound = 0;
            }
            // Cleared so that the next countdown can report a timeout again.
            roundEnded = false;
            answerInput.setText(" ");
            answerInput.setText("");
            startRound();
        }
        catch (Throwable e)
        {
            Logger.logException(e, "initForTryAgain: Level4Fragment");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // answerInput is null before the first onCreateView and after onRelease.
        if (answerInput != null)
        {
            answerInput.setText("");
        }
    }

    @Override
    public void startRound()
    {
        // Prepares the next round and shows its intro screen; the pattern itself is played by
        // nextRound.
        answerInput.setText("");
        setUpRound();
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
    }

    private void setUpRound()
    {
        // Input stays locked from here until the pattern's end callback in playPattern unlocks it.
        inputLocked = true;
        this.currentRound = this.currentRound + 1;
        answerInput.setText("");
        progressBar.setProgress(0);

        roundText = getRoundText();

        // Round 1 and round 2 each have their own texts, while rounds 3 to 9 share the last
        // branch's texts and roundTimeThree.
        if (currentRound == 1)
        {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level40_count_how_many_times_vibrate);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            patternIndex = randomInRange(1, 3);
            maxTime = roundTimeOne;
        }
        else if (currentRound == 2)
        {
            patternIndex = randomInRange(4, 6);
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.it_gets_harder_lets_see_win_again);
            tapToContinueText = getString(R.string.level40_count_how_many_times_vibrate);
            maxTime = roundTimeTwo;
        }
        else
        {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level40_prove_me_it_wasnt_luck_one_more_round_to_pass);
            tapToContinueText = getString(R.string.level40_you_can_do_it_come_on);
            patternIndex = randomInRange(7, 9);
            maxTime = roundTimeThree;
        }

        // The pattern played is the round number itself, so round 5 uses pattern 5 and expects 12.
        // Indices outside 1 to 9 leave expectedAnswer at its previous value.
        patternIndex = currentRound;

        switch (patternIndex)
        {
            case 1:
                expectedAnswer = 12;
                break;
            case 2:
                expectedAnswer = 14;
                break;
            case 3:
                expectedAnswer = 13;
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
                expectedAnswer = 19;
                break;
            case 8:
                expectedAnswer = 20;
                break;
            case 9:
                expectedAnswer = 22;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a pseudo-random number between min and max, inclusive.
     *
     * @param min Minimum value
     * @param max Maximum value.
     * @return Integer between min and max, inclusive.
     * @see java.util.Random#nextInt(int)
     */
    private int randomInRange(int min, int max)
    {

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void nextRound()
    {
        // Clears per-round state and starts the pattern 250 ms later.
        roundEnded = false;
        answerInput.setText(null);
        elapsedTicks = 0;

        UiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                playPattern();
            }
        }, 250);
    }

    @Override
    public void passRoundWithMaximum()
    {
        try
        {
            if (roundScores != null)
            {
                if (currentRound == 1)
                {
                    // Stores 20% of the round's limit, under the 25% five-star cut-off; with a
                    // 90-tick limit that is 18 ticks. Round numbers above 2 all write key 3.
                    roundScores.put(1, (int) (roundTimeOne * 0.2));
                }
                else if (currentRound == 2)
                {
                    roundScores.put(2, (int) (roundTimeTwo * 0.2));
                }
                else
                {
                    roundScores.put(3, (int) (roundTimeThree * 0.2));
                }
            }
        }
        catch (Throwable th)
        {
            Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    private void checkAnswer()
    {
        try
        {
            // Ends the round before anything else: roundEnded and the timer cancel stop any
            // pending timeout, and elapsedTicks is kept as this round's score whether or not the
            // answer is right.
            roundEnded = true;
            if (timer != null)
            {
                timer.cancel();
            }
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;
            progressBar.setVisibility(View.INVISIBLE);
            // Empty or non-numeric input throws NumberFormatException, and the catch below turns
            // it into a failed round.
            int result = Integer.parseInt(answerInput.getText().toString());
            if (result == expectedAnswer)
            {
                // currentRound above 8 means round 9 of totalRounds was just answered; earlier
                // correct answers go straight to the next round's setup.
                if (currentRound > 8)
                {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                }
                else
                {
                    startRound();
                }
            }
            else
            {
                showFailedScreen();
            }
        }
        catch (Throwable th)
        {
            Logger.logException(th, "Error in okClicked");
            showFailedScreen();
        }
    }

    private void showFailedScreen()
    {
        try
        {
            final Activity activity = getActivity();
            // Returns early once the fragment is detached, so getString and getResources below are
            // never reached without an activity.
            if (activity == null || !isAdded()) return;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    answerInput.setText("");
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            // The header reads time-up only for a timer expiry; clearing timeUp makes the next
            // failure read as a wrong answer.
            if (timeUp)
            {
                headerText = getString(R.string.time_is_up);
                timeUp = false;
            }
            else
            {
                headerText = getString(R.string.you_failed_upper);
            }
            ruleText = String.format(getResources().getString(R.string.correct_answer_was), expectedAnswer);
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        }
        catch (Throwable th)
        {
            Logger.logException(th, "Level40Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        // Resumes after a blocked pause: unlocks input and restarts the countdown from the saved
        // elapsedTicks instead of from zero.
        inputLocked = false;
        startCountdown(elapsedTicks);
    }

    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
        UiHandler.cancelAll();
        try
        {
            // Vibration is stopped only while inputLocked, the span in which a pattern may still
            // be playing.
            if (vibrator != null && inputLocked)
            {
                vibrator.cancel();
            }
        }
        catch (Throwable th)
        {
            Logger.logException(th, "Exception in pauseGame Level4Fragment while canceling vibrate");
        }
        try
        {
            if (timer != null)
            {
                timer.cancel();
            }
        }
        catch (Throwable th)
        {
            Logger.logException(th, "Exception in pauseGame Level4Fragment while canceling timer");
        }
    }

    @Override
    public void onRelease()
    {
        releaseViews();
        this.callback = null;
        // roundEnded is set so that a timer tick or posted failure arriving after release returns
        // without touching the cleared views and callback.
        this.roundEnded = true;
        vibrationPatterns = null;
        answerInput = null;
        random = null;
        numpad = null;
        promptView = null;
        try
        {
            if (vibrator != null)
            {
                vibrator.cancel();
            }
        }
        catch (Throwable th)
        {
            Logger.logException(th, "Exception in Release Level4Fragment while canceling vibrate");
        }
        try
        {
            if (timer != null)
            {
                timer.cancel();
            }
        }
        catch (Throwable th)
        {
            Logger.logException(th, "Exception in Release Level4Fragment while canceling timer");
        }
        timer = null;
        vibrator = null;
    }

}
