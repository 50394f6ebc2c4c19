/*
 * Runs a three-round level in which an AnimatedView is given a ball colour, two distinct screen
 * sides, speeds and a target count, and reports back through AnimationListener callbacks.
 * startRound calls startNextRound to set the round up, then asks the GameCallback to show the rule
 * message; nextRound then starts the animation. The view reports progress to showTapCount and
 * failure to onFailed, which builds the failed screen. checkCompletion either shows success after
 * the last round or starts the next one. currentRound, targetCount and the inherited header, rule
 * and round texts are rewritten each round before they go to the callback.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.activities.AnimatedView;
import net.selvovex.mind.skillz.utils.Logger;

public class Level25Fragment extends BaseLevelFragment implements AnimatedView.AnimationListener {

    /**
     * Indexed by ballIndex; kept in the same order as the drawables handed to setBalls.
     */
    private final int[] ballNameIds = new int[]
            {R.string.level25_red_ball, R.string.level25_green_ball, R.string.level25_blue_ball};
    /**
     * Indexed by side index: 0 left, 1 top, 2 right, 3 bottom. The border visibility checks in
     * startNextRound use the same mapping.
     */
    private final int[] sideNameIds = new int[]
            {R.string.left, R.string.top, R.string.right, R.string.bottom};


    private TextView tapsTextView;
    private AnimatedView animView;
    /**
     * Set each round and read by the rule text, the failure text and showTapCount.
     */
    private int targetCount;

    private View leftBorder;
    private View rightBorder;
    private View topBorder;
    private View bottomBorder;

    /**
     * Runs only from onCreateView on first creation. The Random made here is needed by
     * startNextRound and pickOtherIndex, so no round can start before it.
     */
    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        tapsTextView = (TextView) rootView.findViewById(R.id.current_taps_text_view);

        animView = (AnimatedView) rootView.findViewById(R.id.anim_view);
        animView.setBalls(
                (BitmapDrawable) getResources().getDrawable(R.drawable.egg),
                (BitmapDrawable) getResources().getDrawable(R.drawable.egg_green),
                (BitmapDrawable) getResources().getDrawable(R.drawable.egg_blue)
        );
        animView.setListener(this);

        leftBorder = rootView.findViewById(R.id.left_border);
        rightBorder = rootView.findViewById(R.id.right_border);
        topBorder = rootView.findViewById(R.id.top_border);
        bottomBorder = rootView.findViewById(R.id.bottom_border);
    }

    private void startNextRound() {
        // Halts the previous round's animation before the view is reconfigured.
        animView.stop();
        // Incremented before the switch, so restartRound steps back by one to replay a round. For
        // example, failing round 2 and trying again sets 1, and this line brings it back to 2.
        currentRound++;

        int side1Index = random.nextInt(4);
        // The second side always differs from the first, so the rule names two distinct sides.
        int side2Index = pickOtherIndex(side1Index, 4);
        int ballIndex = 0;

        switch (currentRound) {
            case 1:
                ballIndex = 0;
                // Target bases grow per round (10, 15, 30), each plus a random offset from the
                // view.
                targetCount = 10 + animView.randomInt(10);

                headerText = getLevelTitle();
                animView.setTarget(targetCount, ballIndex);
                animView.setSpeeds(5, 7, 4, 6, 5, 6);
                break;
            case 2:
                ballIndex = 1;
                targetCount = 15 + animView.randomInt(10);

                headerText = getString(R.string.success_congrats);
                animView.setTarget(targetCount, ballIndex);
                animView.setSpeeds(6, 7, 6, 8, 5, 7);
                break;
            case 3:
                ballIndex = 2;
                targetCount = 30 + animView.randomInt(10);

                headerText = getString(R.string.success_congrats);
                animView.setTarget(targetCount, ballIndex);
                animView.setSpeeds(7, 9, 8, 10, 9, 11);
                break;
        }
        animView.setSides(side1Index, side2Index);

        // the chosen borders are only highlighted in the first round
        leftBorder.setVisibility((currentRound == 1 && (side1Index == 0 || side2Index == 0)) ? View.VISIBLE : View.INVISIBLE);
        rightBorder.setVisibility((currentRound == 1 && (side1Index == 2 || side2Index == 2)) ? View.VISIBLE : View.INVISIBLE);

        topBorder.setVisibility((currentRound == 1 && (side1Index == 1 || side2Index == 1)) ? View.VISIBLE : View.INVISIBLE);
        bottomBorder.setVisibility((currentRound == 1 && (side1Index == 3 || side2Index == 3)) ? View.VISIBLE : View.INVISIBLE);

        // For example, ballIndex 1 with sides 0 and 3 fills in the green ball name, left, bottom
        // and the target count.
        ruleText = String.format(getString(R.string.level25_rule_format),
                getString(ballNameIds[ballIndex]), getString(sideNameIds[side1Index]),
                getString(sideNameIds[side2Index]), targetCount);

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    // picks a random index in [0, maxValue) that differs from myIndex
    private int pickOtherIndex(int myIndex, int maxValue) {
        // Retries recursively until the pick differs. maxValue must be at least 2 or the recursion
        // never ends; with 4 sides each try succeeds with probability 3/4.
        int index = random.nextInt(maxValue);
        return index != myIndex ? index : pickOtherIndex(myIndex, maxValue);
    }

    private void showFailedScreen(int tapsCount) {
        try {
            // getString needs an attached fragment, so a callback arriving after detach is
            // ignored.
            if (!isAdded()) return;

            // A negative count signals that time ran out; otherwise the text reports taps made
            // against the target.
            if (tapsCount < 0) {
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = String.format(getString(R.string.level25_failed_format),
                        tapsCount, targetCount);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Level25Fragment setFailedScreen");
        }
    }

    @Override
    public void onFailed(int tapsCount) {
        showFailedScreen(tapsCount);
    }

    @Override
    public void onPauseBlocked() {
        // A blocked pause counts as a failure of the current round, with no continue text.
        super.onPauseBlocked();

        headerText = getString(R.string.you_failed_upper);
        ruleText = getString(R.string.failed_level_cannot_be_paused);

        roundText = getRoundText();
        tapToContinueText = null;

        callback.showFailedScreen(headerText, ruleText, null, roundText, currentRound);
    }

    @Override
    public void calculateStars() {
        // Finishing all rounds always earns the full five stars.
        starCount = 5;
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // With tryAgain the counter steps back so startNextRound replays the same round;
            // otherwise play restarts from round 1.
            if (tryAgain) {
                currentRound = currentRound - 1;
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
        // startNextRound must run first because it fills the texts that showMessage displays.
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Only starts the animation; the round's parameters were already set by startRound.
        animView.start();
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Drops the GameCallback reference and marks the round ended.
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The level can stop before onCreateView has built the views.
        if (animView != null) {
            animView.stop();
        }
    }

    @Override
    public void checkCompletion() {
        // After the final round the success screen is shown; otherwise the next round is prepared.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(null, starCount);
        } else {
            startRound();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both onAttach overloads set the callback only if none is set yet. The Activity overload
        // covers platform versions that do not call the Context one.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and level state are built once and reused when the view is recreated, while the
        // progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 25;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level25, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void showTapCount(int passedTapCount) {
        tapsTextView.setText("Taps: " + passedTapCount + " of " + targetCount);
    }
}
