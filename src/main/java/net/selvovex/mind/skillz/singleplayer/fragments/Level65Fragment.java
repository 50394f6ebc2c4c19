/*
 * Runs a timed three-round drag-and-sort level: the player drags randomly scattered tiles into the
 * one of four corner images that matches each tile. startRound calls setupRound, which picks the
 * round's tile count, drawables, time limit and texts, then asks the callback to show the round
 * message. nextRound builds the tiles and starts a Timer that counts ticks until every tile sits
 * in its corner or the time runs out. The inner DraggableImageView moves a tile with the finger
 * and, on release, calls checkTilesPlaced, which ends the round through finishRound. Each round
 * stores its tick count, and calculateStars turns the three counts into a rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level65Fragment extends BaseLevelFragment {

    /**
     * Created anew by each startTimer call; finishRound, showFailure and onLevelStop cancel
     * whichever instance is current.
     */
    private Timer timer;
    /**
     * Read once in the constructor and used to place tiles, while tileSize and the drag bounds
     * read AppPreferences again at the time of use.
     */
    final int screenWidth, screenHeight;
    /**
     * Margin in pixels that keeps dragged tiles clear of the screen edges: half of it on the left
     * and right, all of it at the top and bottom.
     */
    private int progressBarHeight;

    private AppCompatImageView leftTopView, rightTopView, leftBottomView, rightBottomView;
    private FrameLayout gameLayout;
    private int tileSize, tileCount;
    /**
     * Maps a corner index (0 left top, 1 right top, 2 right bottom, 3 left bottom) to the drawable
     * shown in that corner view.
     */
    private SparseArray<Integer> cornerDrawables;
    /**
     * Maps the same corner index to the drawables a tile for that corner may show; nextRound picks
     * one at random.
     */
    private SparseArray<Integer[]> tileDrawables;

    /**
     * Limits are in timer ticks, not milliseconds: with a tickInterval of 100 this is 450 ticks,
     * and rounds two and three get 560 and 750.
     */
    private final int round1Duration = 45000 / tickInterval;
    private final int round2Duration = 56000 / tickInterval;
    private final int round3Duration = 75000 / tickInterval;

    public Level65Fragment() {
        super();
        cornerDrawables = new SparseArray<>();
        tileDrawables = new SparseArray<>();
        screenWidth = AppPreferences.getScreenWidth();
        screenHeight = AppPreferences.getScreenHeight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so the level number, round count and view
        // lookups are set up only on the first call, while the progress bar is reset on every
        // call.
        if (rootView == null) {
            initScores();
            levelNumber = 65;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level65, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        gameLayout = rootView.findViewById(R.id.frameLayout);
        leftTopView = rootView.findViewById(R.id.left_top_layout);
        rightTopView = rootView.findViewById(R.id.right_top_layout);
        leftBottomView = rootView.findViewById(R.id.left_bottom_layout);
        rightBottomView = rootView.findViewById(R.id.right_bottom_layout);
        progressBarHeight = getResources().getDimensionPixelSize(R.dimen.progress_bar_height);
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void setupRound() {
        // Incrementing first means restartRound only has to lower currentRound to choose which
        // round is built next.
        currentRound++;
        cornerDrawables.clear();
        tileDrawables.clear();
        // Round one sorts tiles by colour, because each corner's tile list holds all four shapes
        // in that corner's colour; rounds two and three sort by shape, each list holding one shape
        // in all four colours. The three rounds use 24, 32 and 48 tiles, i.e. 6, 8 and 12 per
        // corner.
        if (currentRound == 1) {
            // One eighth of the width, so a 1080-pixel screen gives 135-pixel tiles.
            tileSize = AppPreferences.getScreenWidth() / 8;
            tileCount = 24;
            cornerDrawables.put(0, R.drawable.ic_level63_corner_orange_rect);
            cornerDrawables.put(1, R.drawable.ic_level63_corner_black_rect);
            cornerDrawables.put(2, R.drawable.ic_level63_corner_green_rect);
            cornerDrawables.put(3, R.drawable.ic_level63_corner_blue_rect);
            tileDrawables.put(0, new Integer[] {R.drawable.ic_level63_circle_orange, R.drawable.ic_level63_rect_orange, R.drawable.ic_level63_romb_orange, R.drawable.ic_level63_square_orange});
            tileDrawables.put(1, new Integer[] {R.drawable.ic_level63_circle_black, R.drawable.ic_level63_rect_black, R.drawable.ic_level63_romb_black, R.drawable.ic_level63_square_black});
            tileDrawables.put(2, new Integer[] {R.drawable.ic_level63_circle_green, R.drawable.ic_level63_rect_green, R.drawable.ic_level63_romb_green, R.drawable.ic_level63_square_green});
            tileDrawables.put(3, new Integer[] {R.drawable.ic_level63_circle_blue, R.drawable.ic_level63_rect_blue, R.drawable.ic_level63_romb_blue, R.drawable.ic_level63_square_blue});
            maxTime = round1Duration;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level65_rule);
        } else if (currentRound == 2) {
            tileSize = AppPreferences.getScreenWidth() / 8;
            tileCount = 32;
            cornerDrawables.put(0, R.drawable.ic_level63_circle_corner);
            cornerDrawables.put(1, R.drawable.ic_level63_rect_corner);
            cornerDrawables.put(2, R.drawable.ic_level63_square_corner);
            cornerDrawables.put(3, R.drawable.ic_level63_romb_corner);
            tileDrawables.put(0, new Integer[] {R.drawable.ic_level63_circle_orange, R.drawable.ic_level63_circle_black, R.drawable.ic_level63_circle_green, R.drawable.ic_level63_circle_blue});
            tileDrawables.put(1, new Integer[] {R.drawable.ic_level63_rect_orange, R.drawable.ic_level63_rect_black, R.drawable.ic_level63_rect_green, R.drawable.ic_level63_rect_blue});
            tileDrawables.put(2, new Integer[] {R.drawable.ic_level63_square_orange, R.drawable.ic_level63_square_black, R.drawable.ic_level63_square_green, R.drawable.ic_level63_square_blue});
            tileDrawables.put(3, new Integer[] {R.drawable.ic_level63_romb_orange, R.drawable.ic_level63_romb_black, R.drawable.ic_level63_romb_green, R.drawable.ic_level63_romb_blue});
            maxTime = round2Duration;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level65_rule_2);
        } else {
            tileSize = AppPreferences.getScreenWidth() / 8;
            tileCount = 48;
            cornerDrawables.put(0, R.drawable.ic_level63_circle_corner);
            cornerDrawables.put(1, R.drawable.ic_level63_rect_corner);
            cornerDrawables.put(2, R.drawable.ic_level63_square_corner);
            cornerDrawables.put(3, R.drawable.ic_level63_romb_corner);
            tileDrawables.put(0, new Integer[] {R.drawable.ic_level63_circle_orange, R.drawable.ic_level63_circle_black, R.drawable.ic_level63_circle_green, R.drawable.ic_level63_circle_blue});
            tileDrawables.put(1, new Integer[] {R.drawable.ic_level63_rect_orange, R.drawable.ic_level63_rect_black, R.drawable.ic_level63_rect_green, R.drawable.ic_level63_rect_blue});
            tileDrawables.put(2, new Integer[] {R.drawable.ic_level63_square_orange, R.drawable.ic_level63_square_black, R.drawable.ic_level63_square_green, R.drawable.ic_level63_square_blue});
            tileDrawables.put(3, new Integer[] {R.drawable.ic_level63_romb_orange, R.drawable.ic_level63_romb_black, R.drawable.ic_level63_romb_green, R.drawable.ic_level63_romb_blue});
            maxTime = round3Duration;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level65_rule_2);
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
    }

    @Override
    public void nextRound() {
        try{
            // Clears the previous round's tiles so that checkTilesPlaced only counts the tiles
            // created below.
            gameLayout.removeAllViews();
            for (int i = 0 ; i < tileCount; i++) {
                DraggableImageView imageView = new DraggableImageView(getActivity());
                imageView.setClickable(true);
                // Tiles are assigned to corners in rotation by i % 4, so each corner gets an equal
                // share, and cornerIndex records which corner view the tile must end up inside.
                Integer[] imagesForTile = tileDrawables.get(i % 4);
                Integer drawableRes = imagesForTile[random.nextInt(imagesForTile.length)];
                imageView.setImageResource(drawableRes);
                imageView.cornerIndex = i % 4;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tileSize, tileSize);
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                imageView.setLayoutParams(lp);
                gameLayout.addView(imageView);

                // random position, pulled back towards the centre if it lands too close to the edge
                int ranX, ranY;
                // With a width of 1080 and tileSize 135, nextInt(675) + 135 gives 135 to 809, so
                // the whole tile starts at least one tile width from both edges; the bound needs
                // the width and height to exceed three tiles, or nextInt throws and the catch
                // below swallows it.
                ranX = random.nextInt(screenWidth - tileSize*3) + tileSize;
                ranY = random.nextInt(screenHeight - tileSize*3) + tileSize;

                if(ranX > screenWidth - tileSize) {
                    ranX = (screenWidth/2) + random.nextInt(tileSize);
                }
                if(ranY > screenHeight - tileSize) {
                    ranY = (screenHeight/2) + random.nextInt(tileSize);
                }
                // A zero-length animation moves the tile to its spot at once, since the layout
                // params only pin it to the top left.
                imageView.animate().x(ranX).y(ranY).setDuration(0).start();
                imageView.offsetX = ranX;
                imageView.offsetY = ranY;
            }
            leftTopView.setImageResource(cornerDrawables.get(0));
            rightTopView.setImageResource(cornerDrawables.get(1));
            rightBottomView.setImageResource(cornerDrawables.get(2));
            leftBottomView.setImageResource(cornerDrawables.get(3));
            // Must be cleared before the timer starts, because the timer task cancels itself as
            // soon as it sees roundEnded set.
            roundEnded = false;
            startTimer(0);
        } catch (Throwable t) {
        }
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better. With 100-millisecond ticks the limit is
        // 1760, and a total under 1003.2 earns five stars, under 1214.4 four, under 1355.2 three,
        // under 1566.4 two, and anything else one.
        int totalLimit = round1Duration + round2Duration + round3Duration;
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if(actualScore < 0.57*totalLimit) {
            starCount = 5;
        } else if(actualScore < 0.69*totalLimit) {
            starCount = 4;
        } else if(actualScore < 0.77*totalLimit) {
            starCount = 3;
        } else if(actualScore < 0.89*totalLimit) {
            starCount = 2;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores !=null){
                if (currentRound == 1) {
                    // 56 percent sits just under the five-star threshold: 252 + 313 + 420 = 985
                    // ticks with the example limits, below 1003.2, so skipping all three rounds
                    // this way still rates five stars.
                    roundScores.put(1, (int)(round1Duration * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(round2Duration * 0.56));
                } else {
                    roundScores.put(3, (int)(round3Duration * 0.56));
                }
            }
        } catch (Throwable t){
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable tt){
                Logger.logException(tt, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                // setupRound increments currentRound, so stepping back one replays the same round,
                // while zero starts over at round one.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    private void showFailure(){
        try{
            // The task posts this to the UI thread later, so the fragment may have been detached
            // by then and getString would fail.
            if(!isAdded()) return;
            timer.cancel();
            headerText = getString(R.string.you_failed_upper);
            ruleText = getString(R.string.time_is_up);
            tapToContinueText = getString(R.string.level65_failed);
            callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
        } catch (Throwable t){}
    }

    private void finishRound(){
        roundEnded = true;
        timer.cancel();
        // The round's score is how many ticks it took; on the last round the three scores are
        // rated, otherwise the next round is prepared right away.
        roundScores.put(currentRound, elapsedTicks);
        if(currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            startRound();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Continues counting from the stored tick rather than zero, so the time limit is not reset
        // by the pause; a count of zero means no round has ticked yet.
        if (timer != null && elapsedTicks > 0) { // resume the timer from the elapsed ticks
            startTimer(elapsedTicks);
        }
    }

    private void startTimer(final int startFromTick){
        elapsedTicks = startFromTick;
        progressBar.setMax(maxTime);
        timer = new Timer();
        // Ticks start at once and repeat every tickInterval milliseconds on the Timer's own
        // thread, so the task reads flags that UI-thread code sets.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread.
                if(roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks ++;
                progressBar.setProgress(elapsedTicks);
                // The bar is reset to empty before the failure is posted, and the UI-thread
                // runnable checks roundEnded again because the player may finish the round between
                // this tick and the posted run.
                if(elapsedTicks >= maxTime){
                    this.cancel();
                    if(!roundEnded){
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity mainActivity = getActivity();
                        if(mainActivity != null){
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!roundEnded)
                                        showFailure();
                                }
                            });
                        } else this.cancel();
                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes a still-scheduled timer task cancel itself on its next tick.
        roundEnded = true;
    }

    /**
     * A tile that follows the finger and remembers which corner it belongs to; cornerIndex is set
     * by nextRound, and the offsets it stores are overwritten on each touch down.
     */
    public class DraggableImageView extends AppCompatImageView {
        private int cornerIndex;
        private float offsetX, offsetY;

        public DraggableImageView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stores the gap between the tile's position and the finger's raw screen
                    // point, so that a move keeps the tile in the same spot under the finger
                    // instead of jumping its corner to the touch point.
                    offsetX = this.getX() - event.getRawX();
                    offsetY = this.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float tileX = event.getRawX() + offsetX;
                    float tileY = event.getRawY() + offsetY;
                    // A move that would push the tile past the inset bounds is dropped entirely,
                    // leaving the tile at its last accepted position instead of clamping it to the
                    // edge.
                    if ( tileX > progressBarHeight/2 && tileX < AppPreferences.getScreenWidth() - this.getWidth() - progressBarHeight/2
                            && tileY > progressBarHeight && tileY < AppPreferences.getScreenHeight() - this.getHeight() - progressBarHeight) {
                        this.animate().x(event.getRawX() + offsetX).y(event.getRawY() + offsetY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    checkTilesPlaced();
                    break;
            }
            // setClickable(true) in nextRound lets the base class consume ACTION_DOWN, which is
            // what keeps the move and up events coming to this view.
            return super.onTouchEvent(event);
        }
    }

    public void checkTilesPlaced() {
        boolean allPlaced = true;
        int tilesCount = gameLayout.getChildCount();
        // With no tiles, for example before the first nextRound, the round is not finished.
        if(tilesCount == 0) return;

        for(int i=0; i<tilesCount; i++) {
            // The cast relies on nextRound filling gameLayout only with DraggableImageView
            // children.
            DraggableImageView view = (DraggableImageView) gameLayout.getChildAt(i);
            // A tile counts as placed when AppUtils.ViewUtils.isViewInside reports it inside the
            // corner view for its cornerIndex; the loop stops at the first tile that is not, and
            // only a pass over every tile ends the round.
            switch (view.cornerIndex) {
                case 0:
                    if(!AppUtils.ViewUtils.isViewInside(view, leftTopView)) {
                        allPlaced = false;
                        break;
                    }
                    break;
                case 1:
                    if(!AppUtils.ViewUtils.isViewInside(view, rightTopView)) {
                        allPlaced = false;
                    }
                    break;
                case 2:
                    if(!AppUtils.ViewUtils.isViewInside(view, rightBottomView)) {
                        allPlaced = false;
                    }
                    break;
                case 3:
                    if(!AppUtils.ViewUtils.isViewInside(view, leftBottomView)) {
                        allPlaced = false;
                    }
                    break;
            }
            if(!allPlaced) break;
        }
        if(allPlaced) {
            finishRound();
        }
    }
}
