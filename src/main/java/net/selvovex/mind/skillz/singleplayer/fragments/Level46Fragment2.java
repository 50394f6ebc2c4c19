/*
 * Plays a ball-timing level where Level46BallView reports each attempt's score through the
 * BallCallback methods, and the fragment decides pass or fail against the target set for the
 * current round. The order is as follows: onCreateView binds the ball view and sets up scores,
 * startRound runs setupNextRules and shows the round message, and nextRound sets roundActive so
 * isAnimating lets taps through. A score below target, or the ball popping (onConfettiFinished),
 * leads to showFailedScreen. A passing score either starts the next round or, after the last one,
 * rates the run from the average of all seven stored scores.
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

/**
 * Each round hands a score to onPowerChanged, which checks it against a per-round target; a run has
 * seven rounds, set in onCreateView.
 */
public class Level46Fragment2 extends BaseLevelFragment implements Level46BallView.BallCallback {

    /**
     * Round lengths in milliseconds converted to tick counts by dividing by the inherited
     * tickInterval; rounds 6 and 7 reuse fifthRoundTime.
     */
    private final int firstRoundTime = 30000 / tickInterval;
    private final int secondRoundTime = 30500 / tickInterval;
    private final int thirdRoundTime = 30500 / tickInterval;
    private final int fourthRoundTime = 30500 / tickInterval;
    private final int fifthRoundTime = 30500 / tickInterval;

    private Level46BallView ballView;
    /**
     * Score of the latest attempt, shown in the next round's rule text and refreshed by
     * restartRound before a replay.
     */
    private float lastScore;
    /**
     * Kept false from the start of setupNextRules until nextRound, so taps are refused while the
     * rule message is up.
     */
    private boolean roundActive;
    /**
     * Minimum score needed to pass the current round; a score equal to it passes.
     */
    private float targetScore;

    /**
     * Scores keyed by round number 1 to 7, holding failed attempts as well as passing ones.
     */
    protected SparseArray<Float> scores = new SparseArray<>();

    /**
     * Increments currentRound before choosing settings, so every call moves one round on;
     * restartRound lowers currentRound first to replay a round.
     */
    private void setupNextRules() {
        try {
            roundActive = false;
            currentRound++;

            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = firstRoundTime;
                // Ball speed scales with screen width and grows each round as the divisor shrinks,
                // e.g. on a 1080 px wide screen round 1 gets 1080/213 ≈ 5.07 and round 7 gets
                // 1080/30 = 36.
                ballView.setSpeed(AppPreferences.getScreenWidth() / 213f);
                targetScore = 80f;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = secondRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth() / 106f);
                targetScore = 85f;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = thirdRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth() / 80f);
                targetScore = 90f;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = fourthRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth() / 60f);
                targetScore = 90f;
            } else if (currentRound == 5) {
                headerText = getString(R.string.success_congrats);
                maxTime = fifthRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth() / 50f);
                targetScore = 90f;
            } else if (currentRound == 6) {
                headerText = getString(R.string.success_congrats);
                maxTime = fifthRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth() / 40f);
                targetScore = 90f;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = fifthRoundTime;
                ballView.setSpeed(AppPreferences.getScreenWidth() / 30f);
                targetScore = 95f;
            }
            roundText = getRoundText();

            // Scores are shown with two decimals, so a lastScore of 87.456 appears as 87.46.
            if (currentRound == 1) {
                ruleText = getString(R.string.level46_rule);
                tapToContinueText = String.format(getString(R.string.level46_rule_down), String.format("%.2f", targetScore));
            } else {
                ruleText = String.format(getString(R.string.level46_you_obtained), String.format("%.2f", lastScore));
                tapToContinueText = String.format(getString(R.string.level46_rule_down_now), String.format("%.2f", targetScore));
            }
            roundEnded = false;
            // Reset runs after the new speed is set, so the ball starts the round with that
            // round's speed.
            ballView.reset();
        } catch (Throwable e) {
            Logger.reportException(e, "nextRules() Level46Fragment", true);
        }
    }

    private void showFailedScreen(float score) {
        try {
            roundActive = false;

            // getString needs an attached fragment, so a detached fragment shows nothing.
            if (!isAdded()) {
                return;
            }

            // onConfettiFinished (the ball popped) passes -1, so a negative score selects the other message instead of a score
            // comparison.
            if (score < 0) {
                ruleText = getString(R.string.level46_failed_you_popped);
            } else {
                ruleText = String.format(getString(R.string.level46_failed_not_enough), String.format("%.2f", score), String.format("%.2f", targetScore));
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment setFailedScreen");
        }
    }

    /**
     * Pausing this level is treated as a loss and shows the failed screen with the level title.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());

    }

    /**
     * Averages the seven stored scores with strict thresholds, e.g. an average of 94.5 gives 4
     * stars and exactly 97 also gives 4. Every round 1 to 7 must have a score, since
     * SparseArray.get returns null for a missing key and unboxing it would throw.
     */
    @Override
    public void calculateStars() {
        float rating = (scores.get(1) + scores.get(2) + scores.get(3) + scores.get(4) + scores.get(5) + scores.get(6) + scores.get(7)) / 7f;

        if (rating > 97) {
            starCount = 5;
        } else if (rating > 94) {
            starCount = 4;
        } else if (rating > 90) {
            starCount = 3;
        } else if (rating > 85) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public String getExtraMessage() {
        try {
            // When currentRound is one less than totalRounds, round 7 has no stored score, so 100
            // is counted in its place. Any exception is swallowed and null is returned.
            if (currentRound == totalRounds - 1) {
                float rating = (scores.get(1) + scores.get(2) + scores.get(3) + scores.get(4) + scores.get(5) + scores.get(6) + 100f) / 7f;
                return String.format(getString(R.string.level46_you_obtained), String.format("%.2f", rating));
            } else {
                float rating = (scores.get(1) + scores.get(2) + scores.get(3) + scores.get(4) + scores.get(5) + scores.get(6) + scores.get(7)) / 7f;
                return String.format(getString(R.string.level46_you_obtained), String.format("%.2f", rating));
            }
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * On try-again, currentRound is lowered so the increment in setupNextRules replays the same
     * round, e.g. failing round 3 gives 2, then 3 again. Otherwise it restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            try {
                // Loads the previous round's score for the "you obtained" text. For round 0 no
                // entry exists, so the unboxing exception is caught and lastScore keeps its old
                // value.
                lastScore = scores.get(currentRound);
            } catch (Throwable t) {

            }
            roundEnded = false;
            startRound();

        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares and announces the round; taps stay blocked until nextRound runs.
     */
    @Override
    public void startRound() {
        roundActive = false;
        setupNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Activates the current round and redraws the ball
     */
    @Override
    public void nextRound() {
        try {
            roundActive = true;
            ballView.invalidate();
            ballView.postInvalidate();
        } catch (Throwable e) {
            Logger.logException(e, "nextRound Level46Fragment");
        }
    }

    /**
     * Returns true, if the user should be allowed to tap
     */
    @Override
    public boolean isAnimating() {
        // Taps count only after nextRound has activated the round.
        return roundActive && !isStopped && !roundEnded;
    }

    /**
     * Passes the round with maximum score.
     */
    @Override
    public void passRoundWithMaximum() {
        // Records a perfect 100 for the current round without advancing it.
        try {
            if (scores != null) {
                lastScore = 100f;
                scores.put(currentRound, lastScore);
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onConfettiFinished() {
        showFailedScreen(-1);
    }

    /**
     * Stores the score before checking it, so a failed attempt's score is kept. Equal to target
     * passes: in round 2, 85.0 passes and 84.99 fails.
     */
    @Override
    public void onPowerChanged(float score) {
        lastScore = score;
        scores.put(currentRound, score);

        if (score < targetScore) {
            showFailedScreen(score);
        } else {
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            } else {
                startRound();
            }
        }
    }

    /**
     * Setting roundEnded keeps isAnimating false after the views and callback are dropped.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        roundActive = false;
    }

    /**
     * Takes the host as callback only when it implements GameCallback and no callback is set yet;
     * the Activity overload below does the same for older platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Creates the layout and generates the level
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused across view recreations, so scores, levelNumber, totalRounds and view
        // binding are set up once, while handleExtra runs on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 46;
            totalRounds = 7;

            rootView = inflater.inflate(R.layout.fragment_level46, container, false);
            bindViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Registering this fragment on the ball view is what routes onPowerChanged and
     * onConfettiFinished here.
     */
    private void bindViews() {
        ballView = (Level46BallView) rootView.findViewById(R.id.ballView);
        ballView.setCallBack(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
