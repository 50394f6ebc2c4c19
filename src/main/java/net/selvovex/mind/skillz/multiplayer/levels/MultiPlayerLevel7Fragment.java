/*
 * Runs a three-round multiplayer estimation level: a disabled vertical bar is filled to a random
 * value from 6 to 96, and the player types a guess on an on-screen numpad and confirms it.
 * startRound advances the round and picks the value, nextRound draws that value on the bar and
 * clears the input, and checkAnswer scores the guess by its distance from the value. After rounds
 * 1 and 2 a message screen shows the real and the typed value. After round 3 the averaged score is
 * sent through sendSaveMeCount and showWaitingWon. Input that cannot be parsed ends the level on
 * the failed screen.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.VerticalProgressBar;
import net.selvovex.mind.skillz.utils.Logger;

public class MultiPlayerLevel7Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    private EditText answerInput;
    private Random randomGenerator;
    /**
     * Disabled in initViews, so the bar only displays targetValue and cannot be dragged.
     */
    private VerticalProgressBar answerSeekBar;
    /**
     * The value drawn on the bar for the current round; prepareRound replaces it.
     */
    private int targetValue;

    private TextView roundTextView;

    /**
     * Views are inflated and wired only on the first call; later calls reuse rootView and only
     * reset the progress bar and reread the arguments.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isLocal = true;

        if(null == rootView) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level7, container, false);
            initScores();
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void initViews() {
        TextView textViewUp = rootView.findViewById(R.id.textViewUp);
        textViewUp.setText(getLevelTitle());

        roundTextView = rootView.findViewById(R.id.text_view_round);

        // Gives each round 60 seconds counted in ticks; with a tickInterval of 100, maxTime would
        // be 600.
        maxTime = 60000 / tickInterval;
        roundScores = new SparseArray<>(3);

        answerInput = rootView.findViewById(R.id.edit_text_input);

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        answerSeekBar = rootView.findViewById(R.id.seekBar);
        answerSeekBar.setEnabled(false);
        randomGenerator = new Random();

        LinearLayout numpad = rootView.findViewById(R.id.numpad);
        // Each numpad row is a LinearLayout of buttons, and children that are not LinearLayouts
        // are skipped.
        for (int i = 0; i < numpad.getChildCount(); i++) {
            View view = numpad.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) view;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View button = row.getChildAt(j);
                    button.setOnClickListener(this);

                    // long press on the first button of the last row clears the input
                    if(i == 3 && j == 0) {
                        button.setOnLongClickListener(new View.OnLongClickListener() {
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

    private void prepareRound() {
        currentRound++;
        roundTextView.setText(getRoundText());
        // The range is inclusive at both ends, so there are 91 possible values.
        targetValue = randomInRange(6, 96);
    }

    /**
     * Does nothing once the round has ended. The distance from targetValue is capped at 33, so one
     * round scores at least 100 - 33*3 = 1.
     */
    private void checkAnswer() {
        if(!super.roundEnded) {
            try{
                String input = answerInput.getText().toString();
                // Empty input, or a number too large for an int, throws NumberFormatException
                // here, and the catch below turns that into a failed level.
                int inputValue = Integer.parseInt(input);
                int difference = inputValue - targetValue;
                if (difference < 0) {
                    difference = -1 * difference;
                }
                if(difference > 33) {
                    difference = 33;
                }
                roundScores.put(currentRound, difference);

                if(currentRound == 3) {

                    // each point of difference costs 3 of a round's 100 points
                    int score1 = (100 - roundScores.get(1)*3);
                    int score2 = (100 - roundScores.get(2)*3);
                    int score3 = (100 - roundScores.get(3)*3);

                    // Integer average of the three rounds: differences of 0, 5 and 40 (capped to
                    // 33) give 100, 85 and 1 points, so the total is 186 / 3 = 62.
                    int total = (score1 + score2 + score3)/3;

                    String temp_total = "total: " + total;

                    saveMeCount = total;
                    sendSaveMeCount();
                    showWaitingWon();
                }
                else {
                    showCorrectResult(inputValue);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in okClicked Level7Fragment");
                waitingForResults = true;
                sendFinishedMessage();
                showWaitingFailed();
            }
        }
    }

    private int randomInRange(int min, int max) {
        return randomGenerator.nextInt((max - min) + 1) + min;
    }

    private void showCorrectResult(int inputValue) {
        headerText = getString(R.string.correct_upper);
        tapToContinueText = "";
        // The texts must be built before prepareRound, which replaces targetValue and advances the
        // round number.
        ruleText = String.format(getString(R.string.level7_perfect_answer_format), targetValue, inputValue);
        roundText = getRoundText();

        prepareRound();
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
    }

    /**
     * Appends a percent sign to the label.
     */
    @Override
    public String getTimeText(String timeLabel) {
        return timeLabel + "%";
    }

    @Override
    public void onStart() {
        super.onStart();
        answerInput.setText(null);

    }

    /**
     * Going back lowers currentRound so that the increment in prepareRound replays the same round;
     * any other restart starts again from round 1.
     */
    @Override
    public void restartRound(boolean isClickedBackButton) {
        try {
            super.restartRound(isClickedBackButton);
            if(isClickedBackButton) {
                currentRound--;
            }
            else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * Runs the round setup in order: the base start, then a new round number and target, then
     * drawing the target.
     */
    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        nextRound();
    }

    @Override
    public void nextRound() {
        super.roundEnded = false;

        // Posted to the bar's message queue, so the update runs on the UI thread after any work
        // already queued there.
        answerSeekBar.post(new Runnable() {
            @Override
            public void run() {
                answerSeekBar.setProgress(targetValue);
                answerSeekBar.setSecondaryProgress(targetValue);
                answerInput.setText("");
            }
        });
    }

    /**
     * Records a difference of 0 for the current round, which the scoring in checkAnswer turns into
     * the full 100 points.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(null != super.roundScores) {
                super.roundScores.put(super.currentRound, 0);
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {

        releaseViews();

        callback = null;
        roundEnded = true;
        roundScores = null;
        answerSeekBar = null;
        answerInput = null;
        randomGenerator = null;
    }

    /**
     * OK and Del are recognised by their ids, and any other button appends its lowercased label to
     * the input. The label is read before the id check, so every button must be a CardView with a
     * TextView as its first child; otherwise the cast throws and the error is only logged.
     */
    @Override
    public void onClick(View v) {
        try{

            TextView buttonTextView = (TextView) ((CardView)v).getChildAt(0);
            String buttonText = buttonTextView.getText().toString();
            buttonText = buttonText.toLowerCase();

            String previousText = answerInput.getText().toString();

            if(v.getId() == R.id.cardOK) {
                checkAnswer();
            }
            else if(v.getId() == R.id.cardDel) {
                // Del on empty input does nothing.
                if(previousText.length() > 0) {
                    answerInput.setText(previousText.substring(0, previousText.length() - 1));
                }
            }
            else {
                answerInput.setText(previousText + buttonText);
            }

        } catch (Throwable e){
            Logger.logException(e,"Exception in onClick:");
        }
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.levelNumber = 7;
        super.totalRounds = 3;
    }


}
