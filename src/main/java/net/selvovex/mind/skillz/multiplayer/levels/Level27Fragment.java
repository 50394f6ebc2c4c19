/*
 * Runs multiplayer level 27. The 154 cell views are built once, and after the first layout each is
 * measured into a ClickableCell with a hit rectangle relative to the touch layout. startRound
 * shows the rule screen. nextRound marks cells and enables play, or waits until measuring is done
 * if it comes first. onTouch maps each move to the cells under the finger and calls their
 * handleTap. The cells report back through onCellTapped, which always fails the match, and
 * onStatusChanged, which passes the round once no cell is clickable. The playing flag gates all
 * input between these steps.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.ClickableCell;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level 27 against others: keep one finger down and drag over every green cell, never over a red
 * one. Lifting the finger, a second finger or a red cell ends this player's match as failed; after
 * the third round the elapsed ticks are sent as this player's result.
 */
public class Level27Fragment extends MultiplayerLevelFragment implements ClickableCell.StatusListener, View.OnTouchListener {

    /**
     * Holds the views in creation order: all rows first, then all columns. cells is built from
     * this list index for index, so the marked positions in nextRound follow the same order.
     */
    private ArrayList<View> gridViews;
    private ArrayList<ClickableCell> cells;
    /**
     * This flag records whether nextRound has already run for the current round after the cells
     * were measured.
     */
    private boolean patternShown;
    /**
     * True only while a marked pattern is live. Touches are ignored otherwise.
     */
    private boolean playing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        levelNumber = 27;
        totalRounds = 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level27, container, false);
            initScores();
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        roundScores = new SparseArray<>(3);

        final ViewGroup touchLayout = (ViewGroup) rootView.findViewById(R.id.touch_layout);
        touchLayout.setOnTouchListener(this);

        // The same frame of cells as the single-player level: 15+15+15+12+16 across, 13+24+24+20
        // down, 154 cells in this order.
        int[] rowIds = {R.id.top_layout, R.id.bottom_layout, R.id.center_layout, R.id.center_top_layout, R.id.center_bottom_layout};
        int[] rowSizes = {15, 15, 15, 12, 16};
        int[] columnIds = {R.id.left_layout, R.id.right_layout, R.id.right_inside_layout, R.id.left_inside_layout};
        int[] columnSizes = {13, 24, 24, 20};
        gridViews = new ArrayList<>();

        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        horizontalParams.weight = 1;
        horizontalParams.leftMargin = horizontalParams.rightMargin = 5;
        LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        verticalParams.weight = 1;
        verticalParams.topMargin = verticalParams.bottomMargin = 5;

        for (int r = 0; r < rowIds.length; r++)
            addCells((ViewGroup) rootView.findViewById(rowIds[r]), rowSizes[r], horizontalParams);
        for (int c = 0; c < columnIds.length; c++)
            addCells((ViewGroup) rootView.findViewById(columnIds[c]), columnSizes[c], verticalParams);

        // Converts the stroke width from pixels back into a dp count. For example, 6 px at density
        // 3 gives 2, and each rectangle then grows by 1 px on every side.
        final int inset = (int) (getResources().getDimension(R.dimen.level27_stroke_width) / getResources().getDisplayMetrics().density);

        // Cell rectangles can only be measured after layout.
        touchLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the cells are measured a single time. Later layout passes do
                // not rebuild them.
                touchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] origin = new int[2];
                touchLayout.getLocationOnScreen(origin);
                cells = new ArrayList<>(gridViews.size());
                for (View view : gridViews) {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    // Touch coordinates are relative to touchLayout.
                    rect.offset(-origin[0], -origin[1]);
                    // A negative inset enlarges the rectangle, so a touch on the stroke next to a
                    // cell still hits that cell.
                    rect.inset(-inset / 2, -inset / 2);
                    cells.add(new ClickableCell(view, rect, Level27Fragment.this));
                }
                // If a round was started before the layout finished, nextRound found no cells and
                // returned. It is run now that they exist.
                if (!patternShown && currentRound > 0)
                    nextRound();
            }
        });
    }

    private void addCells(ViewGroup parent, int count, LinearLayout.LayoutParams params) {
        for (int i = 0; i < count; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            parent.addView(view, params);
            gridViews.add(view);
        }
    }

    private void setupRound() {
        currentRound++;
        headerText = currentRound == 1 ? getLevelTitle() : getString(R.string.success_congrats);
        ruleText = getString(R.string.level27_rule);
        tapToContinueText = currentRound == totalRounds ? getString(R.string.last_round_to_pass_the_level) : getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
    }

    @Override
    public void startRound() {
        super.startRound();
        // Play is off while the rule screen is showing, so touches on the grid are ignored.
        playing = false;
        setupRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        // The cells are not measured yet, so the pattern is left for the layout listener to apply.
        if (cells == null) {
            patternShown = false;
            return;
        }
        patternShown = true;
        // Every 15th, 10th, then 6th cell is red.
        int every = currentRound == 1 ? 15 : currentRound == 2 ? 10 : 6;
        for (int i = 0; i < cells.size(); i++)
            cells.get(i).applyStatus(i % every == 0 ? 2 : 1, false);
        playing = true;
    }

    private void fail() {
        // Stops input before the result is sent, so later touches cannot pass or fail the match
        // again.
        playing = false;
        roundEnded = true;
        finishRoundAndSend();
        showWaitingFailed();
    }

    @Override
    public void onCellTapped() {
        fail();
    }

    @Override
    public void onStatusChanged() {
        // Returns while any cell still reports itself clickable. Only when none does is the round
        // passed.
        for (ClickableCell cell : cells)
            if (cell.isClickable())
                return;

        // Cleared before the next rule screen, so the finger still on the grid does not count.
        playing = false;
        roundScores.put(currentRound, elapsedTicks);
        if (currentRound == totalRounds) {
            roundEnded = true;
            // The result sent on a win is the number of ticks elapsed.
            saveMeCount = elapsedTicks;
            sendSaveMeCount();
            showWaitingWon();
        } else {
            startRound();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events are consumed but ignored while not playing or while the level is stopped.
        if (!playing || isStopped)
            return true;
        // Lifting the finger or adding a second pointer fails the match at once.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getPointerCount() > 1) {
            fail();
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        for (ClickableCell cell : new ArrayList<>(cells)) {
            // A tap can end play by failing or passing the round. The remaining cells under the
            // same point are then skipped.
            if (!playing)
                break;
            if (cell.containsPoint(x, y))
                cell.handleTap();
        }
        return true;
    }

    @Override
    public void restartRound(boolean isTryAgain) {
        try {
            super.restartRound(isTryAgain);
            // setupRound raises currentRound, so stepping back one replays the same round, and
            // zero restarts from round one.
            if (isTryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restartRound in Level27Fragment");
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
        releaseViews();
        callback = null;
        roundEnded = true;
        // Clearing playing and cells means any touch arriving after release is ignored.
        playing = false;
        cells = null;
        if (gridViews != null) {
            gridViews.clear();
            gridViews = null;
        }
    }
}
