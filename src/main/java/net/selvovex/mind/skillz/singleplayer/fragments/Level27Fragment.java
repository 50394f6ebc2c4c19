/*
 * Runs a three-round level in which the player keeps one finger on the screen and moves it over a
 * frame of 154 blue cells before a time limit runs out. initViews builds the cell views once. A
 * one-shot layout listener then wraps each view in a ClickableCell whose hit rectangle is in
 * background-layout coordinates. nextRound gives each cell status 1 or 2 by index and starts a
 * java.util.Timer, and onTouch passes each move point to the cells, which call back
 * onStatusChanged or onCellTapped. A round is won when no cell is clickable; it is lost on lifting
 * the finger, on a second finger, through onCellTapped, or when the timer reaches maxTime. The
 * timer thread and the UI thread share roundEnded, timerRunning and elapsedTicks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Listens to every cell through ClickableCell.StatusListener and to touches on the background
 * layout through View.OnTouchListener.
 */
public class Level27Fragment extends BaseLevelFragment implements ClickableCell.StatusListener, View.OnTouchListener
{
    /**
     * Cell views in creation order; an index here is the same index in cells and the one nextRound
     * tests with its modulo.
     */
    private ArrayList<View> gridViews;
    /**
     * Built by the layout listener in initViews in gridViews order; stays null until the first
     * layout pass, which nextRound checks for.
     */
    private ArrayList<ClickableCell> cells;

    /**
     * Per-round limits in timer ticks: the millisecond budget divided by the tick period, so 38000
     * ms becomes 38000 / tickInterval ticks. Their sum is also the total that calculateStars
     * compares against.
     */
    private final int roundOneTime = 38000 / tickInterval;
    private final int roundTwoTime = 41000 / tickInterval;
    private final int roundThreeTime = 48000 / tickInterval;

    /**
     * Set by nextRound in round 1; while false, the layout listener knows nextRound ran before any
     * cells existed.
     */
    private boolean patternShown;
    /**
     * Half of this value widens each side of every hit rectangle.
     */
    private int strokeInset;
    /**
     * True from startTimer until the round is won or failed. onTouch ignores all input while it is
     * false, and onPauseBlocked uses it to decide whether to resume counting.
     */
    private boolean timerRunning;
    private boolean timedOut;
    /**
     * Replaced on every startTimer call, since a cancelled java.util.Timer accepts no new tasks.
     */
    private Timer timer;

    /**
     * Both onAttach overloads take the host as the GameCallback only if none is set yet and the
     * host implements that interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across calls, so the 154 cell views and the layout listener are
        // set up only once; only the progress reset below runs every time.
        if (rootView == null) {
            initScores();
            levelNumber = 27;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level27, container, false);
            initViews();
        }

        // Cleanup
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        final RelativeLayout backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.background_layout);
        backgroundLayout.setOnTouchListener(this);

        ViewGroup topLayout = (ViewGroup) rootView.findViewById(R.id.top_layout);
        ViewGroup bottomLayout = (ViewGroup) rootView.findViewById(R.id.bottom_layout);
        ViewGroup leftLayout = (ViewGroup) rootView.findViewById(R.id.left_layout);
        ViewGroup leftInsideLayout = (ViewGroup) rootView.findViewById(R.id.left_inside_layout);
        ViewGroup rightLayout = (ViewGroup) rootView.findViewById(R.id.right_layout);
        ViewGroup rightInsideLayout = (ViewGroup) rootView.findViewById(R.id.right_inside_layout);
        ViewGroup centerLayout = (ViewGroup) rootView.findViewById(R.id.center_layout);
        ViewGroup centerTopLayout = (ViewGroup) rootView.findViewById(R.id.center_top_layout);
        ViewGroup centerBottomLayout = (ViewGroup) rootView.findViewById(R.id.center_bottom_layout);
        // The order of the loops below fixes each view's index in gridViews, and nextRound picks
        // cells by index. That gives 15+15+15+12+16+13+24+24+20 = 154 cells. Reordering or
        // resizing a loop changes which cells get status 2.
        gridViews = new ArrayList<>();

        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        horizontalParams.weight = 1;
        horizontalParams.leftMargin = horizontalParams.rightMargin = 5;

        LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        verticalParams.weight = 1;
        verticalParams.topMargin = verticalParams.bottomMargin = 5;

        for (int i = 0; i < 15; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            topLayout.addView(view, horizontalParams);
            gridViews.add(view);
        }

        for (int i = 0; i < 15; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            bottomLayout.addView(view, horizontalParams);
            gridViews.add(view);
        }


        for (int i = 0; i < 15; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            centerLayout.addView(view, horizontalParams);
            gridViews.add(view);
        }


        for (int i = 0; i < 12; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            centerTopLayout.addView(view, horizontalParams);
            gridViews.add(view);
        }


        for (int i = 0; i < 16; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            centerBottomLayout.addView(view, horizontalParams);
            gridViews.add(view);
        }


        for (int i = 0; i < 13; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            leftLayout.addView(view, verticalParams);
            gridViews.add(view);
        }

        for (int i = 0; i < 24; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            rightLayout.addView(view, verticalParams);
            gridViews.add(view);
        }


        for (int i = 0; i < 24; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            rightInsideLayout.addView(view, verticalParams);
            gridViews.add(view);
        }


        for (int i = 0; i < 20; i++) {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.BLUE);
            leftInsideLayout.addView(view, verticalParams);
            gridViews.add(view);
        }

        // getDimension returns pixels, so dividing by density gives the size back in dp units. For
        // example, 4dp at density 2 is 8 px / 2 = 4, which widens each rect by 2 px on every side.
        strokeInset = (int) (getResources().getDimension(R.dimen.level27_stroke_width) / getResources().getDisplayMetrics().density);

        // Cell rectangles can only be measured after layout, so the cells are built in the first
        // global layout callback.
        backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cells = new ArrayList<>(gridViews.size());
                // Removed at once so later layout passes don't rebuild the cells and lose their
                // status.
                backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] layoutOrigin = new int[2];
                // Touch coordinates in onTouch are relative to backgroundLayout, so each view's
                // visible rect is shifted by the layout's origin to match them.
                backgroundLayout.getLocationInWindow(layoutOrigin);
                for (View view : gridViews) {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    rect.offset(-layoutOrigin[0], -layoutOrigin[1]);
                    // Growing each side by strokeInset / 2 lets a touch just outside a cell's edge
                    // still count, which means neighbouring rects may overlap.
                    rect.right += (strokeInset / 2);
                    rect.left -= (strokeInset / 2);
                    rect.bottom += (strokeInset / 2);
                    rect.top -= (strokeInset / 2);
                    ClickableCell cell = new ClickableCell(view, rect, Level27Fragment.this);
                    cells.add(cell);

                }

                // If nextRound ran before layout, it returned early with no cells. The pattern is
                // applied here instead.
                if (!patternShown) {
                    nextRound();
                }
            }
        });
    }


    @Override
    public void onCellTapped() {
        // This means the player tapped the red cell
        timerRunning = false;
        ruleText = getString(R.string.level27_failed_pressed_red);
        tapToContinueText = "";
        showFailedScreen();
    }

    @Override
    public void onStatusChanged() {
        for (ClickableCell cell : cells) {
            if (cell.isClickable()) {
                return;
            }
        }

        // The score is the tick count at the moment the last cell stopped being clickable; lower
        // counts are better in calculateStars.
        roundScores.put(currentRound, elapsedTicks);
        // roundEnded is set before the timer is cancelled, so a tick already running and a pending
        // time-up runnable both see it and do nothing.
        roundEnded = true;
        timerRunning = false;
        timer.cancel();

        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);

        } else {
            // Not the last round yet, so startRound moves on and shows the next round's message.
            startRound();
        }
    }

    /**
     * Moves to the next round, restarts elapsedTicks from zero, and sets that round's texts and
     * time limit. Any round above 3 keeps the previous round's texts and maxTime.
     */
    private void advanceRound() {
        currentRound++;
        elapsedTicks = 0;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level27_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneTime;

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level27_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoTime;

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level27_rule);
            tapToContinueText = getString(R.string.last_round_to_pass_the_level);
            maxTime = roundThreeTime;
        }

        roundText = getRoundText();
    }

    @Override
    public void calculateStars() {
        int totalTime = roundOneTime + roundTwoTime + roundThreeTime;
        int elapsedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        if (elapsedTime < totalTime * 0.77) {
            starCount = 5;

        } else if (elapsedTime < totalTime * 0.86) {
            starCount = 4;

        } else if (elapsedTime < totalTime * 0.91) {
            starCount = 3;

        } else if (elapsedTime < totalTime * 0.95) {
            starCount = 2;

        } else {
            starCount = 1;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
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
        advanceRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        if (cells == null) {
            patternShown = false;
            return;
        }

        // Each round gives status 2 to every cell whose index is a multiple of the divisor and
        // status 1 to the rest. Over 154 cells that is 11 cells in round 1 (0, 15, …, 150), 16 in
        // round 2 (step 10) and 26 in round 3 (step 6).
        if (currentRound == 1) {
            patternShown = true;
            int totalSize = cells.size();
            for (int i = 0; i < totalSize; i++) {
                if (i % 15 == 0) {
                    cells.get(i).applyStatus(2, false);
                } else {
                    cells.get(i).applyStatus(1, false);
                }
            }

        } else if (currentRound == 2) {
            int totalSize = cells.size();
            for (int i = 0; i < totalSize; i++) {
                if (i % 10 == 0) {
                    cells.get(i).applyStatus(2, false);
                } else {
                    cells.get(i).applyStatus(1, false);
                }
            }

        } else {
                // Any round value other than 1 or 2 uses the divisor 6.
                int totalSize = cells.size();
                for (int i = 0; i < totalSize; i++) {
                    if (i % 6 == 0) {
                        cells.get(i).applyStatus(2, false);
                    } else {
                        cells.get(i).applyStatus(1, false);
                    }
                }
        }

        // roundEnded is cleared before the timer starts; otherwise the first tick would cancel the
        // task at once.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }

            if (currentRound == 1) {
                roundScores.put(1, (int) (roundOneTime * 0.79));

            } else if (currentRound == 2) {
                roundScores.put(2, (int) (roundTwoTime * 0.79));

            } else if (currentRound == 3) {
                roundScores.put(3, (int) (roundThreeTime * 0.79));
            }

        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level27Fragment");
        }
    }

    /**
     * Shared by every failure path, so callers must set ruleText and tapToContinueText first. It
     * stops the timer and hands the texts to the host.
     */
    private void showFailedScreen() {
        try {
            // Shows nothing once the fragment is detached, because getString needs an attached
            // fragment.
            if (!isAdded()) {
                return;
            }
            timerRunning = false;
            timer.cancel();

            headerText = getString(R.string.you_failed_upper);
            callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "Level27Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks upward from time at a fixed rate of tickInterval ms with no initial delay, so
     * the first tick comes at once; for example, startTimer(0) shows a progress of 1 right away.
     * The task runs on the Timer's own thread, so the time-up UI work goes through runOnUiThread.
     */
    private void startTimer(int time) {
        timerRunning = true;
        elapsedTicks = time;
        progressBar.setMax(maxTime);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Cancels only this task. It is checked first so that a round ended by
                    // success, failure or release stops counting.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    // With a maxTime of N, the N-th tick ends the round, about N × tickInterval ms
                    // after the start.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Setting the max to 1, then the progress to 1 and then to 0, leaves
                            // the bar empty.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Checked again on the UI thread, since the round may
                                            // have been won between the tick and this runnable.
                                            if (!roundEnded) {
                                                timedOut = true;
                                                ruleText = getString(R.string.time_is_up);
                                                tapToContinueText = "";
                                                showFailedScreen();
                                            }

                                        } catch (Throwable t) {
                                            Logger.reportException(t, "runOnUiThread Level27Fragment", true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level27Fragment");
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;

        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches count only while a round's timer runs. timerRunning is set only after nextRound
        // has found cells, so cells is non-null below.
        if (!timerRunning || isStopped) {
            return true;
        }

        int totalSize = cells.size();
        int action = event.getAction();

        // Lifting the finger at any point fails the round, so the player must stay down until no
        // cell is clickable.
        if (action == MotionEvent.ACTION_UP) {
            ruleText = getString(R.string.level27_failed_lift_up_finger);
            tapToContinueText = "";
            showFailedScreen();
            return false;

        } else if (event.getPointerCount() > 1) {
            ruleText = getString(R.string.level27_failed_pressed_two_fingers);
            tapToContinueText = "";
            showFailedScreen();
            return false;

        } else {
            int currentX = (int) event.getX();
            int currentY = (int) event.getY();

            // For down and move events, every cell whose widened rect holds the point gets
            // handleTap. The loop does not stop at the first match, because rects can overlap.
            for (int i = 0; i < totalSize; i++) {
                ClickableCell cell = cells.get(i);
                if (cell.containsPoint(currentX, currentY)) {
                    cell.handleTap();
                }
            }
        }
        return true;
    }
}
