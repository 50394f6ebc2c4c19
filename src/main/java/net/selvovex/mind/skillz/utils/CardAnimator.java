/*
 * Runs a staggered zoom-in or zoom-out over a grid of views, so that cards on the same
 * anti-diagonal start together in waves running from one corner to the other. The constructor
 * builds one reusable ScaleAnimation per view for each mode. animateZoom then assigns start
 * offsets per diagonal, puts the end listener on whichever corner cell starts last, and starts
 * every view. Views are indexed column by column (index = column * rows + row), so the list given
 * to the constructor must follow that order. setDuration and setDelay store defaults that later
 * animate calls pick up.
 */
package net.selvovex.mind.skillz.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;
import java.util.List;

public class CardAnimator {

    /**
     * One animation per view, at the same index as the view, reused by every call; offsets and
     * listeners from an earlier call stay until they are overwritten.
     */
    private ScaleAnimation[] zoomIns;
    private ScaleAnimation[] zoomOuts;

    private ArrayList<View> views;
    private int rows;
    private int columns;
    /**
     * End listener kept from the last call that passed one; calls that pass none put it back on
     * the final cell.
     */
    private AnimationListener lastListener;
    /**
     * -1 means unset.
     */
    private int duration = -1;
    /**
     * -1 means unset. With this default and more than one diagonal, integer division makes the
     * step 0 (-1 / 4 is 0), so all cards start together.
     */
    private int delay = -1;
    private int diagonals;
    private int count;

    public CardAnimator(int columns, int rows, List<?> views) {
        this.columns = columns;
        this.rows = rows;
        this.views = new ArrayList<>(views.size());
        for (Object view : views) {
            this.views.add((View) view);
        }
        count = views.size();

        zoomIns = new ScaleAnimation[views.size()];
        zoomOuts = new ScaleAnimation[views.size()];
        for (int i = 0; i < views.size(); i++) {

            // Shrinks from full size to nothing around the view's centre; fill-after keeps the
            // card hidden once it ends.
            ScaleAnimation zoomout = new ScaleAnimation(
                    1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomout.setInterpolator(new AccelerateDecelerateInterpolator());
            zoomout.setFillAfter(true);
            zoomOuts[i] = zoomout;

            // Grows from nothing to full size around the centre and stays at full size.
            ScaleAnimation zoomin = new ScaleAnimation(
                    0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomin.setInterpolator(new AccelerateDecelerateInterpolator());
            zoomin.setFillAfter(true);
            zoomIns[i] = zoomin;
        }

        // A 3 by 2 grid has 4 diagonals: the cells whose row plus column equals 0, 1, 2 or 3.
        diagonals = columns + rows - 1;
    }

    public void animate(AnimationListener listener, ZoomMode mode, Direction direction) {
        // Passes the stored delay and -1 for duration, so the durations already on the animations
        // (from setDuration or their own) apply.
        animateWithDelay(listener, delay, -1, mode, direction);
    }

    public void animateWithDelay(AnimationListener listener, int delay, int duration, ZoomMode mode, Direction direction) {
        // Hands the listener to animateZoom as its end listener.
        animateZoom(null, listener, delay, duration, mode, direction);
    }


    public void animateZoom(
            AnimationListener listener,
            AnimationListener endListener,
            int delay,
            int duration,
            ZoomMode mode,
            Direction direction) {
        ScaleAnimation[] animations;
        if (mode == ZoomMode.IN)
            animations = zoomIns;
        else
            animations = zoomOuts;

        // Only BOTTON_RIGHT_TO_TOP_LEFT reverses the wave; any other value, null included, runs
        // forward.
        boolean forward = direction != Direction.BOTTON_RIGHT_TO_TOP_LEFT;

        if (delay < 0)
            delay = this.delay;
        // Per-diagonal step. With delay 400 and 4 diagonals, diagonalDelay is 100, so forward
        // offsets are 0, 100, 200, 300.
        int diagonalDelay = delay / diagonals;
        // Adding rows - 1 to a column-major index moves one column right and one row up, which is
        // the next cell on the same diagonal.
        int diagonalStep = this.rows - 1;
        // index of the row-start cell used by the next diagonal past the first row
        int startColumn = 1;
        // Only the middle diagonals are handled here. Diagonal 0 (index 0) and the last one (index
        // count - 1) are single corner cells, set after the loop.
        for (int i = 1; i < diagonals - 1; i++) {
            try {
                long start;
                if (forward)
                    start = diagonalDelay * i;
                else
                    start = diagonalDelay * (diagonals - 1 - i);

                // While i is below rows, diagonal i starts at column 0, row i. In a 3 by 2 grid,
                // diagonal 1 is index 1 and then index 2.
                if (i < columns) {
                    if (i < rows) {
                        animations[i].setStartOffset(start);
                        int v = i;
                        for (int j = 0; j < i; j++) {
                            v += diagonalStep;
                            animations[v].setStartOffset(start);
                        }

                    } else {
                        // Once i reaches rows, the diagonal starts on the bottom row of a later
                        // column. rows * startColumn - 1 is the bottom cell of column startColumn
                        // - 1, so the first pass gives column 1, and indexes past the end are
                        // skipped.
                        int v = rows * ++startColumn - 1;
                        for (int j = 0; j < i; j++) {
                            if (v < animations.length)
                                animations[v].setStartOffset(start);
                            v = v + diagonalStep;
                        }
                    }
                } else {
                    // Past the last column, the diagonal starts at row min(i, rows - 1) in column
                    // i - row and holds row + columns - i cells.
                    int row = Math.min(i, rows - 1);
                    int v = (i - row) * rows + row;
                    for (int j = 0, m = row + columns - i; j < m; j++) {
                        animations[v].setStartOffset(start);
                        v = v + diagonalStep;
                    }

                }
            } catch (Throwable e) {
                // An index error on one diagonal is logged, and the loop continues with the next
                // diagonal.
                Logger.logException(e, "Exception in animateZoom");
            }
        }


        // Forward, the top-left cell starts at 0 and the bottom-right at (diagonals - 1) * step,
        // so the bottom-right carries the end listener. The top-left's listener is cleared because
        // the same animation may have carried one in a reverse run.
        if (forward) {
            animations[count - 1].setStartOffset((diagonals - 1) * diagonalDelay);
            animations[0].setStartOffset(0);
            animations[0].setAnimationListener(null);

            if (endListener == null) {
                if (lastListener == null)
                    animations[count - 1].setAnimationListener(null);
                else
                    animations[count - 1].setAnimationListener(lastListener);

            } else {
                lastListener = endListener;
                animations[count - 1].setAnimationListener(endListener);
            }

        } else {
            // Reverse mirrors the forward case: the bottom-right starts first and the top-left
            // carries the end listener.
            animations[0].setStartOffset((diagonals - 1) * diagonalDelay);
            animations[count - 1].setStartOffset(0);
            animations[count - 1].setAnimationListener(null);

            if (endListener == null) {
                if (lastListener == null)
                    animations[0].setAnimationListener(null);
                else
                    animations[0].setAnimationListener(lastListener);

            } else {
                lastListener = endListener;
                animations[0].setAnimationListener(endListener);
            }

        }

        // A negative duration keeps each animation's current duration. Otherwise the given
        // duration is set on all of them before starting, and it stays for later calls.
        if (duration < 0) {
            for (int i = 0; i < count; i++) {
                (views.get(i)).startAnimation(animations[i]);
            }
        } else {
            for (int i = 0; i < count; i++) {
                ScaleAnimation scaleAnimation = animations[i];
                scaleAnimation.setDuration(duration);
                (views.get(i)).startAnimation(scaleAnimation);
            }
        }
    }

    public enum ZoomMode {

        IN, OUT
    }

    public enum Direction {

        TOP_LEFT_TO_BOTTOM_RIGHT, BOTTON_RIGHT_TO_TOP_LEFT
    }

    public void setDuration(int duration) {
        // Also pushed onto every animation right away, so it applies to calls that pass no
        // duration.
        this.duration = duration;
        for (ScaleAnimation scaleAnimation : zoomIns) {
            scaleAnimation.setDuration(duration);
        }
        for (ScaleAnimation scaleAnimation : zoomOuts) {
            scaleAnimation.setDuration(duration);
        }
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void reset() {
        // Clears the remembered end listener and the view list; the animation arrays are kept.
        lastListener = null;
        views = null;
    }
}
