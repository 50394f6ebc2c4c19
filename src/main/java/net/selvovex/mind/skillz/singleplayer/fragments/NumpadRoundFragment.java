/*
 * Runs a five-round estimation level: each round picks a random number from 6 to 96, shows it as
 * the fill of a disabled bar, and the player types an estimate on an on-screen numpad. onClick
 * builds the input from the card labels, and the OK card calls checkAnswer, which stores the
 * absolute error as the round's score and fails the level if the error exceeds 3. A passed round
 * shows a message and prepareRound draws the next target; nextRound then shows it on the bar and
 * clears the input. After the last round, calculateStars rates the total error across all five
 * rounds.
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
import net.selvovex.mind.skillz.utils.Logger;

public class NumpadRoundFragment extends BaseLevelFragment implements View.OnClickListener {

    private ProgressBar seekProgress;
    private EditText answerInput;
    private int targetAnswer;
    private TextView roundLabel;
    private Random randomGenerator;

    private void initViews() {
        roundLabel = (TextView) rootView.findViewById(R.id.text_view_round);
        final TextView levelTitle = (TextView) rootView.findViewById(R.id.textViewUp);
        levelTitle.setText(getLevelTitle());
        // Holds the absolute error for each round, keyed by round number.
        roundScores = new SparseArray<>(3);
        answerInput = rootView.findViewById(R.id.edit_text_input);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        seekProgress = (ProgressBar) rootView.findViewById(R.id.seekBar);
        // The bar only displays the target and is disabled so the player cannot move it.
        seekProgress.setEnabled(false);
        randomGenerator = new Random();


        final LinearLayout numpadLayout = rootView.findViewById(R.id.numpad);
        // Treats each LinearLayout child of the numpad as a row and wires every key in it to
        // onClick.
        final int rowCount = numpadLayout.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            View rowView = numpadLayout.getChildAt(i);
            if (rowView instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) rowView;
                int keyCount = rowLayout.getChildCount();
                for (int j = 0; j < keyCount; j++) {
                    final View keyView = rowLayout.getChildAt(j);
                    keyView.setOnClickListener(this);
                    // Long press on the first key of the fourth row clears the input
                    if (i == 3 && j == 0) {
                        keyView.setOnLongClickListener(new View.OnLongClickListener() {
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

    /**
     * Moves to the next round and draws a new target, or does nothing once stopped. The bar and
     * the input are refreshed only by nextRound.
     */
    private void prepareRound() {
        if (isStopped) {
            return;
        }

        currentRound++;
        roundLabel.setText(getRoundText());
        // Inclusive range, so the target is any whole number from 6 to 96.
        targetAnswer = randomInt(6, 96);
    }

    private void checkAnswer() {
        if (roundEnded) {
            return;
        }

        try {
            // An empty or non-numeric input throws here and is handled in the catch block as a
            // failed round that reveals the target.
            final int answer = Integer.parseInt(answerInput.getText().toString());
            int diff = targetAnswer - answer;
            if (diff < 0) {
                diff = -1 * diff;
            }

            // The error is stored before the range check, so a failed round still has a score
            // entry.
            roundScores.put(currentRound, diff);
            // Accepts answers within 3 of the target; for example, target 50 accepts 47 to 53 and
            // fails 54.
            if (answer < (targetAnswer - 3) || answer > (targetAnswer + 3)) {
                String failureOne = getString(R.string.you_failed_upper);
                String failureTwo = String.format(getString(R.string.level7_you_wrote_but_the_correct_format), answer, targetAnswer);
                String failureThree = getString(R.string.level7_failed_difference_cannot_be_bigger_than);
                String failureFour = String.format(getString(R.string.round_of_format), currentRound, totalRounds);
                callback.showFailedScreen(failureOne, failureTwo, failureThree, failureFour, currentRound);
            } else {
                //Successful round
                if (currentRound == totalRounds) {
                    finishLevel();
                } else {
                    showSuccess(answer);
                }
            }
        } catch (Throwable e) {
            String failureOne = getString(R.string.you_failed_upper);
            String failureTwo = String.format(getString(R.string.level7_answer_was_format), targetAnswer);
            String failureThree = getString(R.string.level7_failed_difference_cannot_be_bigger_than);
            String failureFour = String.format(getString(R.string.round_of_format), currentRound, totalRounds);
            callback.showFailedScreen(failureOne, failureTwo, failureThree, failureFour, currentRound);

            Logger.logException(e, "Exception in okClicked Level7Fragment");
        }
    }

    private int randomInt(int min, int max) {
        // nextInt's bound excludes its argument, so adding 1 makes max reachable; 6 and 96 give
        // nextInt(91) + 6.
        return randomGenerator.nextInt((max - min) + 1) + min;
    }

    private void showSuccess(int answer) {
        // The texts are built before prepareRound advances the round, so the message describes the
        // round just passed.
        headerText = getString(R.string.success_congrats);
        tapToContinueText = getString(R.string.level7_good_you_passed_round);
        ruleText = String.format(getString(R.string.level7_perfect_answer_format), targetAnswer, answer);
        roundText = getRoundText();

        prepareRound();
        callback.showMessageScreen(headerText, ruleText, tapToContinueText, roundText);
    }

    private void finishLevel() {
        calculateStars();
        callback.showSuccessScreen(getExtraMessage(), starCount);
    }

    @Override
    public void calculateStars() {
        // Sums the five rounds' absolute errors.
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        // Thresholds on total error: under 7 gives 5 stars, under 9 gives 4, under 11 gives 3,
        // under 13 gives 2; for example, errors 1, 2, 0, 3, 1 total 7 and give 4 stars.
        if (score < 6 + 1) {
            starCount = 5;
        } else if (score < 6 + 3){
            starCount = 4;
        } else if (score < 6 + 5){
            starCount = 3;
        } else if (score < 6 + 7){
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.your_accuracy_is_great);
        }
        return "";
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back one lets prepareRound's increment replay the same round; 0
                // restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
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
        // Shows the target drawn by prepareRound as both primary and secondary fill, and clears
        // any earlier answer.
        seekProgress.setProgress(targetAnswer);
        seekProgress.setSecondaryProgress(targetAnswer);
        answerInput.setText("");
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Records a perfect round, with an error of 0.
                roundScores.put(currentRound, 0);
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

        seekProgress = null;
        answerInput = null;
        randomGenerator = null;
    }

    @Override
    public void onClick(View v) {
        try {
            if (!(v instanceof CardView)) {
                return;
            }

            final CardView card = (CardView) v;
            // The label is read before the id checks, so every card, including OK and delete,
            // needs a TextView as its first child; otherwise the exception is logged and the click
            // is ignored.
            final TextView textView = (TextView) card.getChildAt(0);

            final String keyLabel = textView.getText().toString().toLowerCase();
            final String oldText = answerInput.getText().toString();

            if (v.getId() == R.id.cardOK) {
                checkAnswer();
            } else if (v.getId() == R.id.cardDel) {
                // Delete removes one character and does nothing on an empty input.
                if (oldText.length() > 0) {
                    answerInput.setText(oldText.substring(0, oldText.length() - 1));
                }
            } else {
                // Digit keys append their lowercased label to the current input.
                final String newString = oldText + keyLabel;
                answerInput.setText(newString);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in onClick:");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scores and views are built only once; later calls reuse rootView and only reset the time
        // bar.
        if (rootView == null) {
            initScores();

            levelNumber = 205;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level205, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any leftover input each time the fragment starts, before the arguments are
        // handled.
        answerInput.setText(null);
        handleExtra(getArguments());
    }
}
