/*
 * Runs a three-round timed level on a board of plain tile views: initViews builds the tiles, and
 * once layout finishes each one is wrapped in a ClickableCell with a hit frame. Touches on the
 * background are turned into window coordinates and passed to every cell whose frame holds the
 * point, while lifting the finger or adding a second finger fails the round. Cells report back
 * through onStatusChanged, which ends the round once no cell is clickable, and through
 * onCellTapped, which fails it. startRound shows the round message, and nextRound sets the tile
 * statuses and starts a java.util.Timer that counts ticks against the round's limit. The ticks
 * each round takes become its score, and calculateStars turns the three scores into stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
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
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

public class TileTapFragment extends BaseLevelFragment implements ClickableCell.StatusListener, View.OnTouchListener {

    /**
     * Round limits are tick counts, not milliseconds: each millisecond figure is divided by
     * tickInterval, the same period startTimer passes to scheduleAtFixedRate. Integer division
     * rounds down, and maxTime and the progress bar both use these counts.
     */
    private final int roundOneLimit = 44000 / tickInterval;
    private final int roundTwoLimit = 47000 / tickInterval;
    private final int roundThreeLimit = 57000 / tickInterval;
    
    /**
     * Filled once by initViews in insertion order; that order fixes each tile's index, and
     * nextRound picks tiles by index.
     */
    private ArrayList<View> tileViews;
    private int strokeWidth;
    /**
     * Set while a round's timer is counting. onTouch ignores input when it is false, and the
     * timeout runnable checks it so a round that has already stopped is not failed a second time.
     */
    private boolean timerRunning;
    /**
     * Stays null until the first global layout pass, because the hit frames need on-screen
     * positions; nextRound checks for null to detect this.
     */
    private ArrayList<ClickableCell> tiles;
    private boolean timedOut;
    /**
     * Becomes false only when nextRound is called before the tiles exist, so the layout listener
     * knows it must start the postponed round.
     */
    private boolean tilesReady = true;

    private Timer timer;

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

        // The view and tiles are built only once; if the view is requested again, the cached
        // rootView is returned with only the progress bar reset.
        if(rootView == null) {
            initScores();
            levelNumber = 133;
            totalRounds = 3;


            rootView = inflater.inflate(R.layout.fragment_level133, container, false);
        
        initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;

    }

    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        final RelativeLayout backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.background_layout);
        backgroundLayout.setOnTouchListener(this);
        final int margin = 5;
        final ViewGroup topLayout = (ViewGroup) rootView.findViewById(R.id.top_layout);
        final ViewGroup bottomLayout = (ViewGroup) rootView.findViewById(R.id.bottom_layout);
        final ViewGroup leftLayout = (ViewGroup) rootView.findViewById(R.id.left_layout);
        final ViewGroup leftInsideLayout = (ViewGroup) rootView.findViewById(R.id.left_inside_layout);
        final ViewGroup rightLayout = (ViewGroup) rootView.findViewById(R.id.right_layout);
        final ViewGroup rightInsideLayout = (ViewGroup) rootView.findViewById(R.id.right_inside_layout);
        final ViewGroup centerLayout = (ViewGroup) rootView.findViewById(R.id.center_layout);
        final ViewGroup centerTopLayout = (ViewGroup) rootView.findViewById(R.id.center_top_layout);
        final ViewGroup centerBottomLayout = (ViewGroup) rootView.findViewById(R.id.center_bottom_layout);
        final ViewGroup rightInsideInsideLayout = (ViewGroup) rootView.findViewById(R.id.right_inside_inside_layout);
        final ViewGroup leftInsideInsideLayout = (ViewGroup) rootView.findViewById(R.id.left_inside_inside_layout);

                tileViews = new ArrayList<>();


                // Every tile gets weight 1 with zero size along the row, so tiles in one container
                // split its length equally, with a five-pixel gap on each side.
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                llParams.weight = 1.0f;
                llParams.leftMargin = margin;
                llParams.rightMargin = margin;

                llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                llParams.weight = 1.0f;
                llParams.leftMargin = margin;
                llParams.rightMargin = margin;

                // Tiles join tileViews in this order: top 13, center-bottom 16, right 14,
                // right-inside 16, right-inside-inside 17, bottom 12, left 15, left-inside 17,
                // center 14, left-inside-inside 16, center-top 15.
                for (int i = 0; i < 13; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    topLayout.addView(view, llParams);
                    tileViews.add(view);
                }

                for (int i = 0; i < 16; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    centerBottomLayout.addView(view, llParams);
                    tileViews.add(view);
                }

                // The right row and the left-inside row are built only when
                // AppPreferences.isSwDefault() is false. That gives 165 tiles with both rows and
                // 134 without, and it shifts the index of every tile added later.
                if (!AppPreferences.isSwDefault()) {
                for (int i = 0; i < 14; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    rightLayout.addView(view, llParams);
                    tileViews.add(view);
                }
                }

                for (int i = 0; i < 16; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    rightInsideLayout.addView(view, llParams);
                    tileViews.add(view);
                }

                for (int i = 0; i < 17; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    rightInsideInsideLayout.addView(view, llParams);
                    tileViews.add(view);
                }

                for (int i = 0; i < 12; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    bottomLayout.addView(view, llParams);
                    tileViews.add(view);
                }

                for (int i = 0; i < 15; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    leftLayout.addView(view, llParams);
                    tileViews.add(view);
                }

                if (!AppPreferences.isSwDefault()) {

                for (int i = 0; i < 17; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    leftInsideLayout.addView(view, llParams);
                    tileViews.add(view);
                }
                }

                for (int i = 0; i < 14; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    centerLayout.addView(view, llParams);
                    tileViews.add(view);
                }

                for (int i = 0; i < 16; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    leftInsideInsideLayout.addView(view, llParams);
                    tileViews.add(view);
                }


                for (int i = 0; i < 15; i++) {
                    final View view = new View(getActivity());
                    view.setBackgroundColor(Color.BLUE);
                    centerTopLayout.addView(view, llParams);
                    tileViews.add(view);
                }

        // The dimension comes back in pixels and is divided by density. For example, 6px at
        // density 2 gives 3, so each frame edge moves out by 3/2 = 1 in integer division.
        float strokeWidthPx = getResources().getDimension(R.dimen.level27_stroke_width);
        strokeWidth = (int) (strokeWidthPx / getResources().getDisplayMetrics().density);
        backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                tiles = new ArrayList<>(tileViews.size());
                // The listener removes itself on its first call, so cells are built for the first
                // layout only and later layouts do not rebuild them.
                backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                for (View view : tileViews) {

                    // hit area of each tile is widened by half the stroke width on every side
                    Rect frame = new Rect();
                    // getGlobalVisibleRect fills the frame in screen coordinates; a tile that is
                    // not visible leaves the frame empty before it is widened.
                    view.getGlobalVisibleRect(frame);
                    frame.right += strokeWidth/2;
                    frame.left -= strokeWidth/2;
                    frame.bottom += strokeWidth/2;
                    frame.top -= strokeWidth/2;
                    ClickableCell cell = new ClickableCell(view, frame, TileTapFragment.this);
                    tiles.add(cell);
                }

                // If a round was requested before the tiles existed, nextRound returned early, so
                // it is started here instead.
                if(!tilesReady){
                    nextRound();
                }

            }
        });



    }

    private void prepareRound() {
    
        // currentRound starts at zero before the first call, so this step moves to the round about
        // to be played. restartRound lowers it first when a round has to be repeated.
        currentRound++;
        elapsedTicks = 0;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level27_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            
            // Rounds past 3 match no branch and keep the previous maxTime and texts.
            maxTime = roundOneLimit;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level27_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoLimit;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level27_rule);
            tapToContinueText = getString(R.string.last_round_to_pass_the_level);
            maxTime = roundThreeLimit;
        }
        roundText = getRoundText();
    }
    
    private void showFailedScreen() {
        // The isAdded check avoids calling getString on a fragment that is no longer attached. Any
        // exception is logged rather than thrown.
        try {
            if (!isAdded()) {
                return;
            }
            timerRunning = false;
            timer.cancel();
            headerText = getString(R.string.you_failed_upper);
            callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
        } catch (Throwable t) {
            Logger.logException(t,"Level27Fragment setFailedScreen");
        }
       
    }

    /**
     * startTicks lets a paused round resume where it stopped instead of restarting at zero.
     */
    private void startTimer(int startTicks) {

        // startTicks is written before the new timer starts so the first tick continues from that
        // count.
        timerRunning = true;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // A cancelled java.util.Timer cannot schedule again, so each start cancels the old timer
        // and creates a new one, which also keeps two timers from counting at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The task checks the flags on every tick, so setting roundEnded or isStopped
                    // elsewhere stops the counting at the next tick without a reference to the
                    // task.
                    if(roundEnded || isStopped){
                        cancel();
                        return;
                    }
                    elapsedTicks += 1;
                    progressBar.setProgress(elapsedTicks);

                    // With delay 0 the first tick runs at once, so a round with maxTime N times
                    // out on the Nth increment, about (N - 1) tick intervals after start.
                    if (elapsedTicks >= maxTime) {
                        cancel();

                        if(!roundEnded) {

                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            final Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            // The failure screen is shown on the UI thread. Between the tick and
                            // this runnable, the round may have been won or stopped, so the flags
                            // are checked again there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        if(roundEnded || !timerRunning) return;
                                        timedOut = true;
                                        ruleText = getString(R.string.time_is_up);
                                        tapToContinueText = "";
                                        showFailedScreen();
                                    } catch (Throwable t) {
                                        Logger.reportException(t, "runOnUiThread Level27Fragment", true);
                                    }
                                }
                            });
                        }

                    }
                } catch (Throwable t) {
                    Logger.logException(t,"startTimer Level27Fragment");
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Restarts counting from the saved elapsedTicks rather than zero, and only if a round was
        // counting.
        if (timer != null && timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void onStatusChanged() {

        // The round goes on while any tile is still clickable; an empty tile list ends it at once.
        for(ClickableCell tile: tiles){
            if(tile.isClickable()){
                return;
            }
        }
        roundEnded = true;
        // The score is the tick count when the last tile changed, so a lower score is better; it
        // is stored under the round number that calculateStars reads.
        roundScores.put(currentRound, elapsedTicks);
        timerRunning = false;
        timer.cancel();

        // After the last round, stars are computed and success is shown. Earlier rounds go
        // straight to the next round's message through startRound.
        if(currentRound == totalRounds){
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else  {
            startRound();
        }

    }

    @Override
    public void calculateStars() {
        // Stars compare the sum of the three round scores with the sum of the three limits. If the
        // scores add up to 80 percent of the limits, that fails the 0.77 test and passes the 0.86
        // test, giving 4 stars; 95 percent or more gives 1.
        int totalTime = roundOneLimit + roundTwoLimit + roundThreeLimit;
        int actualTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        int stars = 1;
        if(actualTime < totalTime * 0.77) {
            stars = 5;
        } else if(actualTime < totalTime * 0.86) {
            stars = 4;
        } else if(actualTime < totalTime * 0.91) {
            stars = 3;
        } else if(actualTime < totalTime * 0.95) {
            stars = 2;
        }

        starCount = stars;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Stepping back one round makes prepareRound re-enter the same round. Otherwise play
            // restarts from round 1.
            if (tryAgain) {
                // prepareRound increments first, so lowering currentRound here makes it land on
                // the same round again, and zero makes it land on round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared before the new round so a timer started later is not cancelled on its first
            // tick.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
        
    }

    @Override
    public void nextRound() {
        // Called before layout has built the cells: the request is remembered through tilesReady
        // and replayed by the layout listener.
        if(tiles == null) {
            tilesReady = false;
            return;
        }
        // status 2 marks a tile to be tapped, status 1 a plain visible tile
        if(currentRound == 1){
            tilesReady = true;
            int count = tiles.size();
            for (int i = 0; i < count; i++) {
                if (i % 12 == 0) {
                    tiles.get(i).applyStatus(2, false);
                } else {
                    tiles.get(i).applyStatus(1, false);
                }
            }
        } else  if (currentRound == 2) {
            int count = tiles.size();
            for (int i = 0; i < count; i++) {
                if (i % 8 == 0) {
                    tiles.get(i).applyStatus(2, false);
                } else {
                    tiles.get(i).applyStatus(1, false);
                }
            }
        } else {
            int count = tiles.size();
            for (int i = 0; i < count; i++) {
                if (i % 4 == 0) {
                    tiles.get(i).applyStatus(2, false);
                } else {
                    tiles.get(i).applyStatus(1, false);
                }
            }
        }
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
                // Each round scores 79 percent of its limit, rounded down. If all three rounds
                // pass this way, the sum is about 79 percent of the total limit, which falls
                // between the 0.77 and 0.86 thresholds.
                roundScores.put(1, (int) (0.79 * roundOneLimit));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (0.79 * roundTwoLimit));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (0.79 * roundThreeLimit));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level27Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any timer task still scheduled cancel itself on its next tick,
        // even if cancelling the timer here fails.
        roundEnded = true;
        try {
            if(timer!=null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {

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
    public void onCellTapped() {
        // timerRunning is cleared first, so any touch events that follow are ignored by onTouch.
        timerRunning = false;
        ruleText = getString(R.string.level27_failed_pressed_red);
        tapToContinueText = "";
        showFailedScreen();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true while idle still consumes the gesture, so touches on a stopped board
        // trigger nothing else.
        if(!timerRunning || isStopped){
            return true;
        }

        int count = tiles.size();

        // Lifting the finger while the timer runs fails the round, so the whole round must be
        // played in one continuous touch.
        if (event.getAction() == MotionEvent.ACTION_UP ) {
            ruleText = getString(R.string.level27_failed_lift_up_finger);
            tapToContinueText = "";
            showFailedScreen();
            return false;
        } else if(event.getPointerCount() > 1) {
            ruleText = getString(R.string.level27_failed_pressed_two_fingers);
            tapToContinueText = "";
            showFailedScreen();
            return false;

        } else {
            // event coordinates are relative to the background view, so the view's window position
            // is added before they are compared with the cell frames.
            final int[] location = new int[2];
            v.getLocationInWindow(location);
            final int x = (int) event.getX() + location[0];
            final int y = (int) event.getY() + location[1];

            // Every cell containing the point is tapped, not only the first. Because the frames
            // are widened, a point near a shared edge can fall inside two frames and tap both.
            for (int i = 0; i < count; i++) {
                ClickableCell cell = tiles.get(i);
                if (cell.containsPoint(x, y)) {
                    cell.handleTap();
                }
            }
        }
        // Returning true for the down event means this view gets the move events that follow in
        // the same gesture, and those moves drive the tile checks.
        return true;
    }
}
