/*
 * Runs multiplayer level 26. onCreate fixes three rounds, and onCreateView builds the 40-tile grid
 * once per root view. startRound advances the round through setupRound and shows the rule screen
 * through the callback. nextRound then deals the shuffled colour states. Every tile reports
 * changes to onColorChanged, which ends the round once all tiles match targetColor and then either
 * starts the next round or sends the result. restartRound replays the current round or restarts
 * from round one. onRelease stops further input from counting.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.CircleColorTextView;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level 26 against others: 40 circles, each tap turns a circle to its next colour; a round ends
 * when every circle shows the round's colour (black, then green, then orange). After the third
 * round the elapsed ticks are sent as this player's result; the shared timer fails the round.
 */
public class Level26Fragment extends MultiplayerLevelFragment implements CircleColorTextView.OnColorChangedListener {

    /**
     * Holds the tiles in row order, five per row, so the index-for-index dealing in nextRound
     * covers all 40 tiles.
     */
    private ArrayList<CircleColorTextView> tiles;
    /**
     * Holds the colour state that every tile must reach in the current round, equal to
     * currentRound minus 1.
     */
    private int targetColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        levelNumber = 26;
        totalRounds = 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view survives view re-creation, so the grid is built only once. The progress
        // reset and the argument handling still run on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level26, container, false);
            initScores();
            buildGrid();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void buildGrid() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Holds the elapsed ticks recorded for each passed round, keyed by round number (1 to 3).
        roundScores = new SparseArray<>(3);

        LinearLayout verticalLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);

        tiles = new ArrayList<>(40);
        float textSize = getResources().getDimensionPixelSize(R.dimen.level15_card_text_size);
        int backgroundColor = ColorUtils.getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        // Eight rows of five tiles, as in the single-player level.
        for (int i = 0; i < 8; i++) {
            LinearLayout horizontalLayout = new LinearLayout(activity);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            horizontalParams.weight = 1;
            horizontalLayout.setLayoutParams(horizontalParams);

            for (int j = 0; j < 5; j++) {
                CircleColorTextView tile = new CircleColorTextView(activity);
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                tileParams.weight = 1;
                tileParams.setMargins(margin, margin, margin, margin);
                tile.setClickable(true);
                tile.setLayoutParams(tileParams);
                tile.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tile.setBackgroundColor(backgroundColor);
                tile.setGravity(Gravity.CENTER);
                tile.setIncludeFontPadding(false);
                tile.setListener(this);
                tiles.add(tile);
                horizontalLayout.addView(tile);
            }
            verticalLayout.addView(horizontalLayout);
        }
    }

    private void setupRound() {
        currentRound++;
        // Round 1 shows the level title; later rounds follow a passed round and show the
        // congratulation text.
        headerText = currentRound == 1 ? getLevelTitle() : getString(R.string.success_congrats);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        // Colour states 0, 1 and 2 go with the black, green and orange rule texts of rounds 1 to 3.
        targetColor = currentRound - 1;
        int colorName = currentRound == 1 ? R.string.level26_black_circles
                : currentRound == 2 ? R.string.level26_green_circles : R.string.level26_orange_circles;
        // For example, round 2 fills the rule with the green-circles text and sets targetColor to
        // 1.
        ruleText = String.format(getString(R.string.level26_rule_1), getString(colorName));
        roundText = getRoundText();
    }

    @Override
    public void startRound() {
        super.startRound();
        setupRound();
        // nextRound, which deals the tiles, is not called here. The rule screen comes first.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        // Cleared so that colour changes count again for the new round.
        roundEnded = false;
        List<Integer> generated = new ArrayList<>();
        // The target state never appears in the mix, so every tile has to be changed.
        if (targetColor == 0) {
            // Round 1 deals 20 tiles of state 1 and 20 of state 2, which is 40 in total.
            for (int i = 0; i < 20; i++) {
                generated.add(1);
                generated.add(2);
            }
        } else if (targetColor == 1) {
            // Round 2 deals 25 tiles of state 2 and 15 of state 0, which is 40 in total.
            for (int i = 0; i < 25; i++) generated.add(2);
            for (int i = 0; i < 15; i++) generated.add(0);
        } else {
            // Round 3 deals 30 tiles of state 0 and 10 of state 1, which is 40 in total. Each mix
            // must stay at exactly 40, because the loop below reads one value per tile.
            for (int i = 0; i < 30; i++) generated.add(0);
            for (int i = 0; i < 10; i++) generated.add(1);
        }
        Collections.shuffle(generated);
        for (int i = 0; i < 40; i++)
            tiles.get(i).setColorState(generated.get(i), false);
    }

    @Override
    public void onColorChanged(int newColor) {
        // Ignores changes after the round has ended or after onRelease.
        if (roundEnded)
            return;
        // Returns on the first tile that is not yet on target, so only the tap that completes the
        // set goes further.
        for (CircleColorTextView tile : tiles)
            if (tile.getColor() != targetColor)
                return;

        // Stores the tick count at the moment the round was solved.
        roundScores.put(currentRound, elapsedTicks);
        if (currentRound == totalRounds) {
            roundEnded = true;
            // The result sent on a win is the number of ticks elapsed.
            saveMeCount = elapsedTicks;
            sendSaveMeCount();
            showWaitingWon();
        } else {
            roundEnded = true;
            // For rounds 1 and 2, this moves to the next round's rule screen. setupRound raises
            // currentRound and targetColor.
            startRound();
        }
    }

    @Override
    public void restartRound(boolean isTryAgain) {
        try {
            super.restartRound(isTryAgain);
            // setupRound increments currentRound, so stepping back one replays the same round.
            if (isTryAgain)
                currentRound--;
            else
                currentRound = 0;
            // Reset before startRound so the replayed round accepts taps.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            // Errors are logged and not rethrown, so a failed restart leaves the screen as it was.
            Logger.logException(e, "Exception in restartRound in Level26Fragment");
        }
    }

    @Override
    public void calculateStars() {
    }

    @Override
    public void passRoundWithMaximum() {
    }

    @Override
    public void onRelease() {
        // roundEnded is set so that any colour change arriving after release is dropped.
        releaseViews();
        callback = null;
        roundEnded = true;
        if (tiles != null) {
            tiles.clear();
            tiles = null;
        }
    }
}
