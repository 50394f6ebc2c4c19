/*
 * Runs a three-round estimation level in which a vertical progress bar shows a random target from
 * 6 to 96 and the player types a number on an on-screen keypad. Pressing OK compares the typed
 * value with the target: within 3 either way the round passes. The absolute difference is stored
 * as the round score, so lower is better. startRound calls prepareRound, which advances
 * currentRound and draws the target, then nextRound, which displays it and clears the input. After
 * round three the summed differences decide the stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.VerticalProgressBar;
import net.selvovex.mind.skillz.utils.Logger;

public class NumberEstimateFragment extends BaseLevelFragment implements View.OnClickListener {

    private VerticalProgressBar verticalProgress;
    private EditText inputField;
    private Random randomGenerator;
    private TextView roundView;
    private int targetValue;

    /**
     * Sets onClick on every child of each row inside the numpad. The first key of the numpad's
     * fourth child row also clears the whole input on a long press.
     */
    private void bindViews() {
        roundView = (TextView) rootView.findViewById(R.id.text_view_round);
        TextView headerTop = (TextView) rootView.findViewById(R.id.textViewUp);
        headerTop.setText(getLevelTitle());

        // Keyed by round number, so it is sized for the three rounds.
        roundScores = new SparseArray<>(3);
        inputField = (EditText) rootView.findViewById(R.id.edit_text_input);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        verticalProgress = (VerticalProgressBar) rootView.findViewById(R.id.seekBar);
        verticalProgress.setEnabled(false);
        randomGenerator = new Random();
        LinearLayout numpad = (LinearLayout) rootView.findViewById(R.id.numpad);
        for (int i = 0; i < numpad.getChildCount(); i++) {
            View child = numpad.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View number = row.getChildAt(j);
                    number.setOnClickListener(this);
                    if (i == 3 && j == 0) number.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            inputField.setText("");
                            return true;
                        }
                    });
                }
            }
        }
    }

    private void prepareRound() {
        // Once the level is stopped, neither the round counter nor the target changes.
        if (isStopped) return;
        currentRound++;
        roundView.setText(getRoundText());
        // Inclusive on both ends: nextInt(91) yields 0 to 90, and adding 6 gives 6 to 96.
        targetValue = randomInRange(6, 96);
    }

    /**
     * Stores the absolute difference as this round's score even if the round then fails. A target
     * of 50 passes answers 47 through 53 and fails 46. Round 3 finishes the level, and earlier
     * rounds show a success message after setting up the next round.
     */
    private void checkAnswer() {
        if (roundEnded) return;

        try {
            // Empty or non-numeric input throws here and is reported through the catch as a
            // failure that shows the target.
            int answer = Integer.parseInt(inputField.getText().toString());
            int difference = targetValue - answer;
            if (difference < 0) {
                difference *= -1;
            }
            roundScores.put(currentRound, difference);

            if (answer >= targetValue - 3 && answer <= targetValue + 3) {
                if (currentRound == 3) {
                    finishLevel();
                }  else showSuccess(answer);
            } else {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        String.format(getString(R.string.level7_you_wrote_but_the_correct_format), answer, targetValue),
                        getString(R.string.level7_failed_difference_cannot_be_bigger_than),
                        String.format(getString(R.string.round_of_format), currentRound, totalRounds), currentRound);
            }
        } catch (Throwable t) {
            callback.showFailedScreen(getString(R.string.you_failed_upper),
                    String.format(getString(R.string.level7_answer_was_format), targetValue),
                    getString(R.string.level7_failed_difference_cannot_be_bigger_than),
                    String.format(getString(R.string.round_of_format), currentRound, totalRounds), currentRound);
            Logger.logException(t, "Exception in okClicked Level7Fragment");
        }


    }

    private int randomInRange(int min, int max) {
        return randomGenerator.nextInt((max - min) + 1) + min;
    }

    private void showSuccess(int answer) {
        headerText = getString(R.string.success_congrats);
        tapToContinueText = getString(R.string.level7_good_you_passed_round);
        // This text uses the current target and round, so it must be built before prepareRound
        // replaces them.
        ruleText = String.format(getString(R.string.level7_perfect_answer_format), targetValue, answer);
        // Also built before prepareRound, so the message names the round just passed.
        roundText = getRoundText();
        prepareRound();
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
    }

    private void finishLevel() {
        // Must run first, because getExtraMessage reads starCount when the success screen is
        // requested.
        calculateStars();
        callback.showSuccessScreen(getExtraMessage(), starCount);
    }

    /**
     * Each passing round differs by at most 3, so totals range from 0 to 9. A total of 0 to 3
     * gives 5 stars, 4 gives 4, 5 gives 3, 6 gives 2, and 7 or more gives 1. For example,
     * differences of 1, 2 and 2 sum to 5 for 3 stars.
     */
    @Override
    public void calculateStars() {
        int totalDifference = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        if (totalDifference < 4)
            starCount = 5;
        else if (totalDifference < 5)
            starCount = 4;
        else if (totalDifference < 6)
            starCount = 3;
        else if (totalDifference < 7)
            starCount = 2;
        else
            starCount = 1;
    }

    @Override
    public String getExtraMessage() {
        String extraMessage = "";
        if (starCount == 5)
            extraMessage = getString(R.string.your_accuracy_is_great);

        return extraMessage;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            // prepareRound in startRound increments the round, so stepping back replays it.
            if (tryAgain)
                --currentRound;
            else
                currentRound = 0;

            roundEnded = false;
            startRound();

        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        nextRound();
    }

    @Override
    public void nextRound() {
        // Shows the target as both the primary and the secondary progress, then empties the input
        // for the new answer.
        verticalProgress.setProgress(targetValue);
        verticalProgress.setSecondaryProgress(targetValue);
        inputField.setText("");
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null)
                roundScores.put(currentRound, 0);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }

    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes checkAnswer ignore any further OK presses.
        roundEnded = true;
        roundScores = null;
        verticalProgress = null;
        inputField = null;
        randomGenerator = null;
    }

    /**
     * Keys are CardViews whose first child is a TextView holding the label. OK runs checkAnswer,
     * Del removes the last character, and any other key appends its lowercased label.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!(view instanceof CardView)) return;
            String viewLabel = ((TextView) ((CardView) view).getChildAt(0)).getText().toString().toLowerCase();
            String currentText = inputField.getText().toString();
            if (view.getId() == R.id.cardOK) checkAnswer();
            else if (view.getId() == R.id.cardDel) {
                if (currentText.length() > 0) inputField.setText(currentText.substring(0, currentText.length() - 1));
            } else
                inputField.setText(currentText + viewLabel);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in onClick:");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and bound once and then reused; the level number and the three-round count are
        // fixed here.
        if (rootView == null) {
            initScores();
            levelNumber = 7;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level7, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears leftover input each time the fragment starts.
        inputField.setText(null);
        handleExtra(getArguments());
    }
}
