/*
 * Runs a seven-round level in which a ball view reports a score for each round, and that score
 * must reach the round's pass mark. startRound calls setupNextRules, which advances currentRound,
 * sets the time, ball speed and pass mark, and resets the ball; the message is then shown, and
 * nextRound marks the round as running. The ball callbacks store the score and then fail the
 * level, start the next round, or finish with stars computed from all seven scores. restartRound
 * either replays the current round or goes back to round 1, and both paths end in startRound.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

public class Level46Fragment extends BaseLevelFragment implements Level167BallView.BallCallback {

    /**
     * Round limits are in ticks: milliseconds divided by tickInterval, using integer division.
     */
    private final int firstRoundTime = 30000 / tickInterval;
    private final int secondRoundTime = 30500 / tickInterval;
    private final int thirdRoundTime = 30500 / tickInterval;
    private final int fourthRoundTime = 30500 / tickInterval;
    private final int laterRoundTime = 30500 / tickInterval;

    private Level167BallView ballView;

    private boolean roundRunning;

    private float passScore;
    private float lastScore;

    /**
     * Score for each round, keyed by round number 1 to 7.
     */
    protected SparseArray<Float> scores = new SparseArray<>();


    private void bindBallView(){
        ballView = rootView.findViewById(R.id.ballView);
        ballView.setCallBack(this);
    }

    private void setupNextRules() {
        try {
            roundRunning = false;

            // Rounds are numbered from 1, so callers must first set currentRound to one less than
            // the round to play.
            currentRound ++;


            if(currentRound  == 1){

                headerText = getLevelTitle();
                maxTime = firstRoundTime;
                // Speed grows with screen width, e.g. a width of 1080 gives 1080/223 ≈ 4.84 in
                // round 1 and 1080/106 ≈ 10.19 in round 2.
                ballView.setSpeed(AppPreferences.getScreenWidth()/223f);
                passScore = 85;

            }else if(currentRound == 2){

                headerText = getString(R.string.success_congrats);
                maxTime = secondRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth()/106f);
                passScore = 90;

            }else if(currentRound == 3){

                headerText = getString(R.string.success_congrats);
                maxTime = thirdRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth()/70f);
                passScore = 93;

            }else if(currentRound == 4){

                headerText = getString(R.string.success_congrats);
                maxTime = fourthRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth()/60f);
                passScore = 94;

            }else if(currentRound == 5){

                headerText = getString(R.string.success_congrats);
                maxTime = laterRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth()/50f);
                passScore = 95;

            }else if(currentRound == 6){

                headerText = getString(R.string.success_congrats);
                maxTime = laterRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth()/270f);
                passScore = 96;

            }else{

                // Covers round 7, the last round when totalRounds is 7.
                headerText = getString(R.string.success_congrats);
                maxTime = laterRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth()/28f);
                passScore = 92;

            }


            roundText = getRoundText();

            if(currentRound == 1){
                ruleText = getString(R.string.level46_rule);
                // The pass mark is shown with two decimals, e.g. 85 becomes "85.00".
                tapToContinueText = String.format(getString(R.string.level46_rule_down),String.format("%.2f",passScore));
            }else{
                ruleText = String.format(getString(R.string.level46_you_obtained),String.format("%.2f",lastScore));
                tapToContinueText = String.format(getString(R.string.level46_rule_down_now),String.format("%.2f",passScore));
            }

            roundEnded = false;

            // The ball goes back to its start state before the round message appears.
            ballView.reset();

        } catch (Throwable t) {
            Logger.reportException(t, "nextRules() Level46Fragment", true);
        }
    }

    private void showFailedScreen(float score) {
        try {

            roundRunning = false;

            // getString needs an attached fragment, so a detached fragment shows nothing.
            if (!isAdded()) return;

            // A negative score means the ball popped rather than being released too low;
            // onBallFinished passes -1.
            if(score < 0){
                ruleText = getString(R.string.level46_failed_you_popped);
            }else{
                ruleText = String.format(getString(R.string.level46_failed_not_enough), String.format("%.2f",score), String.format("%.2f",passScore));
            }
            tapToContinueText = "";

            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);


        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    @Override
    public void calculateStars() {

        // Strict thresholds: seven scores of 93 average 93, which passes 90 but not 94, giving 3
        // stars. Scores of 95, 96, 97, 98, 99, 99 and 99 average about 97.57, giving 5.
        float averageScore = (scores.get(1) + scores.get(2) + scores.get(3) + scores.get(4) + scores.get(5) + scores.get(6) + scores.get(7)) / 7f;

        if (averageScore > 97.0f) {
            starCount = 5;
        }
        else if (averageScore > 94.0f) {
            starCount = 4;
        }else if (averageScore > 90.0f) {
            starCount = 3;
        } else if (averageScore > 85.0f) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public String getExtraMessage() {
        try {

            float averageScore;

            // With one round still to play, round 7 is counted as a perfect 100.
            if(currentRound == totalRounds-1){
                averageScore = (scores.get(1) + scores.get(2) + scores.get(3) + scores.get(4) + scores.get(5) + scores.get(6) + 100) / 7f;
                return String.format(getString(R.string.level46_you_obtained),String.format("%.2f",averageScore));
            }else{
                averageScore = (scores.get(1) + scores.get(2) + scores.get(3) + scores.get(4) + scores.get(5) + scores.get(6) + scores.get(7)) / 7f;
                return String.format(getString(R.string.level46_you_obtained),String.format("%.2f",averageScore));
            }



        } catch (Throwable e) {
            // On any failure, null is returned in place of a message.
            return null;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            // With tryAgain set, the same round is replayed, because setupNextRules adds one back.
            // Otherwise play starts over from round 1.
            if(tryAgain){
                currentRound--;
            }else{
                currentRound = 0;
            }

            try {
                // This is the previous round's score, shown as "you obtained" in the rules. For
                // round 0 the lookup finds nothing and unboxing throws, so lastScore keeps its old
                // value.
                lastScore = scores.get(currentRound);
            } catch (Throwable ignored) {
                // no score stored for this round
            }

            roundEnded = false;
            startRound();

        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // The round does not count as running until nextRound is called after the message.
        roundRunning = false;
        setupNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundRunning = true;
            ballView.invalidate();
            ballView.postInvalidate();

        } catch (Throwable t) {
            Logger.logException(t, "nextRound Level46Fragment");

        }
    }

    @Override
    public boolean isDone() {
        // True only while a round is running, the level is not stopped and onRelease has not ended
        // it.
        return roundRunning && !isStopped && !roundEnded;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(scores != null){
                lastScore = 100;
                // Records a perfect score for the current round, which calculateStars later
                // averages in.
                scores.put(currentRound, 100f);
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            }catch (Throwable f){
                Logger.logException(f, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onBallFinished() {
        showFailedScreen(-1);
    }

    @Override
    public void onBallReleased(float score) {
        lastScore = score;
        scores.put(currentRound, score);
        // A score equal to passScore passes.
        if(score < passScore){
            showFailedScreen(score);
        }else{
            // After the last round the stars are computed; earlier rounds go straight on to the
            // next round's setup.
            if(currentRound == totalRounds){
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }else{
                startRound();
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended makes isDone false after release.
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        roundRunning = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An existing callback is kept; the context is used only if it implements GameCallback.
        if(callback == null){
            if(context instanceof GameCallback){
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and scores are built once per fragment instance, while handleExtra runs on
        // every call.
        if (rootView == null) {

            initScores();

            levelNumber = 167;
            totalRounds = 7;

            rootView = inflater.inflate(R.layout.fragment_level167, container, false);

            bindBallView();

        }

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is the Activity-based attach, handled the same way as the Context version above.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
