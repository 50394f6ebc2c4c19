/*
 * Runs a self-scheduling frame loop: start() places the balls at random, then the frame Runnable
 * moves them, redraws and reposts itself until running is cleared. move() bounces each ball off
 * the view's edges and, when the target ball bounces off side1 or side2, opens a tap window by
 * setting windowEnd, which onTouchEvent reads and consumes. setBalls, setTarget, setSpeeds and
 * setSides belong before start(): without setSpeeds every velocity is zero, and without setBalls
 * nothing is drawn and sizes count as 0. start() also needs the view laid out, since it reads
 * getWidth and getHeight.
 */
package net.selvovex.mind.skillz.singleplayer.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * Three balls bouncing inside the view (level 25). Each time the target ball hits one of the two
 * chosen sides, the player has a short window to tap; a tap outside a window fails, and the
 * target number of good taps completes the round.
 */
public class AnimatedView extends View {

    public interface AnimationListener {
        void onFailed(int tapsCount);

        void checkCompletion();

        void showTapCount(int tapsCount);
    }

    /**
     * About 60 frames per second; speeds are per frame, so a speed of 5 moves roughly 310 px per
     * second.
     */
    private static final long FRAME_MILLIS = 16;
    private static final long TAP_WINDOW_MILLIS = 700;

    private final Random random = new Random();
    private final float[] x = new float[3];
    private final float[] y = new float[3];
    private final float[] dx = new float[3];
    private final float[] dy = new float[3];
    /**
     * Empty until setBalls is called, so onDraw draws nothing and ballSize returns 0.
     */
    private Bitmap[] balls = new Bitmap[0];
    private AnimationListener listener;
    private int targetCount;
    private int targetBall;
    private int side1;
    private int side2;
    private int taps;
    /**
     * Wall-clock end of the current tap window in milliseconds; 0 means no window is open, since
     * every current time is past it.
     */
    private long windowEnd;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // stop() clears running, so a frame that still runs after it ends here without
            // reposting.
            if (!running) return;
            move();
            invalidate();
            // The delay is counted from after the move and redraw, so the real spacing between
            // frames is a little over 16 ms.
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public AnimatedView(Context context) {
        super(context);
    }

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void setBalls(BitmapDrawable first, BitmapDrawable second, BitmapDrawable third) {
        balls = new Bitmap[]{first.getBitmap(), second.getBitmap(), third.getBitmap()};
    }

    /** A random number in [0, bound). */
    public int randomInt(int bound) {
        // bound must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(bound);
    }

    public void setTarget(int targetCount, int ballIndex) {
        this.targetCount = targetCount;
        this.targetBall = ballIndex;
    }

    /** Speed ranges, in pixels per frame, of the three balls: min and max for each. */
    public void setSpeeds(int min1, int max1, int min2, int max2, int min3, int max3) {
        int[] ranges = {min1, max1, min2, max2, min3, max3};
        for (int i = 0; i < 3; i++) {
            int min = ranges[2 * i];
            int max = ranges[2 * i + 1];
            // Each axis gets an integer speed in [min, max] with a random sign, so min 3 and max 5
            // give ±3, ±4 or ±5. max below min makes the bound less than 1, and nextInt throws.
            dx[i] = (min + random.nextInt(max - min + 1)) * (random.nextBoolean() ? 1 : -1);
            dy[i] = (min + random.nextInt(max - min + 1)) * (random.nextBoolean() ? 1 : -1);
        }
    }

    /** The two sides (0 left, 1 top, 2 right, 3 bottom) whose hits open a tap window. */
    public void setSides(int side1, int side2) {
        this.side1 = side1;
        this.side2 = side2;
    }

    public void start() {
        taps = 0;
        windowEnd = 0;
        for (int i = 0; i < 3; i++) {
            // max(1, …) keeps the bound positive when the view is narrower than a ball or not yet
            // laid out; the ball is then placed at 0.
            x[i] = random.nextInt(Math.max(1, getWidth() - ballSize(i)));
            y[i] = random.nextInt(Math.max(1, getHeight() - ballSize(i)));
        }
        running = true;
        // Removing a pending frame first keeps a repeated start() from running two loops at double
        // speed.
        removeCallbacks(frame);
        post(frame);
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
    }

    private int ballSize(int i) {
        // The width stands for both dimensions, so the images are clamped as if square.
        return i < balls.length ? balls[i].getWidth() : 0;
    }

    private void move() {
        for (int i = 0; i < 3; i++) {
            x[i] += dx[i];
            y[i] += dy[i];
            int hit = -1;
            if (x[i] < 0) { x[i] = 0; dx[i] = -dx[i]; hit = 0; }
            if (y[i] < 0) { y[i] = 0; dy[i] = -dy[i]; hit = 1; }
            if (x[i] > getWidth() - ballSize(i)) { x[i] = getWidth() - ballSize(i); dx[i] = -dx[i]; hit = 2; }
            if (y[i] > getHeight() - ballSize(i)) { y[i] = getHeight() - ballSize(i); dy[i] = -dy[i]; hit = 3; }
            // hit keeps only the last edge checked, so a ball that reaches the top-left corner in
            // one frame reports 1 (top), not 0. Each qualifying hit restarts the window at now +
            // 700 ms, even while one is still open.
            if (i == targetBall && (hit == side1 || hit == side2)) {
                windowEnd = System.currentTimeMillis() + TAP_WINDOW_MILLIS;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts as a tap, so a single press is never counted twice by its move
        // or lift events.
        if (!running || event.getAction() != MotionEvent.ACTION_DOWN) return super.onTouchEvent(event);
        // With no window open (windowEnd 0) or the window expired, the round ends at once and
        // reports the good taps so far.
        if (System.currentTimeMillis() > windowEnd) {
            stop();
            if (listener != null) listener.onFailed(taps);
            return true;
        }
        // Closing the window makes each bounce worth one tap; a second tap before the next bounce
        // fails.
        windowEnd = 0;
        taps++;
        if (listener != null) listener.showTapCount(taps);
        // With targetCount 3, the third good tap stops the loop and calls checkCompletion.
        if (taps >= targetCount) {
            stop();
            if (listener != null) listener.checkCompletion();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // x and y are the bitmaps' top-left corners, the same points that move() clamps against
        // the edges.
        for (int i = 0; i < balls.length; i++) {
            canvas.drawBitmap(balls[i], x[i], y[i], null);
        }
    }
}
