/*
 * Provides a level fragment whose round hooks do almost nothing. Creation sets the scores, level
 * number and round count once, and startRound only asks the callback to show the stored header,
 * rule, prompt and round texts. The restart, next-round and maximum-pass hooks are empty, and
 * release drops the views and callback and marks the round ended.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Level fragment with default, mostly empty, round handling.
 */
public class BasicLevelFragment extends BaseLevelFragment  {

    //region Fragment implementation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scores, level number and round count are set only the first time, while rootView is
        // still null.
        if (rootView == null) {
            initScores();
            levelNumber = 15;
            totalRounds = 3;
        }
        handleExtra(getArguments());
        return rootView;
    }
    //endregion

    public void onPauseBlocked() {
        super.onPauseBlocked();
    }

    //region BaseLevel implementation
    public void calculateStars() {
        // Sums the three round scores and scales them by tickInterval; starCount starts at 1 and
        // only the branches below raise it.
        int finalScore = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3)) * tickInterval;
        starCount = 1;
        if (finalScore < 57D * 0)
            starCount = 5;
        else if (finalScore < 69D * 0)
            starCount = 4;
        else if (finalScore < 77D * 0)
            starCount = 3;
        else if (finalScore < 89D * 0)
            starCount = 2;

    }

    @Override
    public void restartRound(boolean tryAgain) {

    }

    public void startRound() {
        callback.showMessage(headerText, ruleText,tapToContinueText, roundText, delay);
    }

    public void nextRound() {

    }

    public void passRoundWithMaximum() {
    }


    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }
    //endregion
}
