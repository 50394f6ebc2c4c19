/*
 * A press-and-hold balloon game view. While the finger is down, moveBall grows the balloon by
 * speed pixels about every 10 ms, and onDraw draws a scaled balloon bitmap centred in the square
 * view at that size. Lifting the finger reports the balloon's size as a percentage of the width,
 * capped at 100, through onBallReleased half a second later. If the balloon outgrows the width
 * first, 40 confetti squares burst out and onBallFinished fires when the last animation ends.
 * reset must be called before a round, and setCallBack before any touch, because the callback is
 * used without a null check.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level167BallView extends FrameLayout {

    private Bitmap bitmap;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the delayed step in moveBall checks
     * it, so growth stops once the finger lifts.
     */
    boolean touching;
    /**
     * Set when the balloon outgrows the width; it stops onDraw from drawing and skips the release
     * report.
     */
    boolean finished;
    /**
     * Current balloon side length in pixels, starting at 100 dp after reset and growing by speed
     * on each step.
     */
    float travelled;
    /**
     * Pixels added per step; at 3.5 px every 10 ms that is roughly 350 px per second, before
     * handler delays.
     */
    float speed = 3.5f;
    /**
     * Set by ACTION_UP; later touches go straight to onTouchEvent and no longer grow the balloon
     * until reset clears it.
     */
    boolean released;
    private BallCallback callback;
    private int size;

    public Level167BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void moveBall() {
        // The burst starts on the first step after travelled passes the width, e.g. on a 700 px
        // wide view the size must exceed 700.
        if (travelled > getWidth()) {
            touching = false;
            finished = true;
            showConfetti();
        } else {
            travelled = travelled + speed;
            // Each step schedules the next, so a single ACTION_DOWN starts a chain that lasts
            // while touching stays true and callback.isDone returns true.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Level167BallView.this.callback.isDone()) {
                        if (touching) {
                            moveBall();
                        }
                    }
                }
            }, 10);
        }
    }

    public void showConfetti() {
        Logger.logTrace("animateConfetti");
        Context context = getContext();
        Random random = new Random();
        int width = getWidth();
        int height = getHeight();
        int size = AppUtils.ViewUtils.dpToPx(5);
        final LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        int count = 40;
        for (int i = 0; i < count; i++) {
            View view = new View(context);
            view.setLayoutParams(params);
            view.setBackgroundColor(AppUtils.ColorUtils.randomColor());
            addView(view, params);
            // Each offset falls between -width/2 and width/2-1, e.g. -200..199 for a 400 px view,
            // and likewise vertically; nextInt needs a laid-out view with a positive size.
            int leftRight = random.nextInt(width) - width/2;
            int upDown = random.nextInt(height) - height/2;
            TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, leftRight, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, upDown);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(300);
            // Only the last of the 40 animations gets a listener. All of them run 300 ms, so its
            // end serves as the end of the whole burst, which removes the squares and notifies the
            // callback.
            if (i == count-1) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        removeAllViews();
                        callback.onBallFinished();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            view.startAnimation(animation);
        }
    }
    public void reset() {
        // Restarts the balloon at 100 dp; touching is left as it is.
        travelled = AppUtils.ViewUtils.dpToPx(100);
        released = false;
        finished = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Logger.logTrace("dispatchTouchEvent " +event.getAction());
        // After a release, touches only get the default handling and the balloon keeps its size.
        if (released) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            moveBall();
            // Returning true claims the gesture, so the matching ACTION_UP is delivered here.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            released = true;
            touching = false;
            Logger.logTrace("dispatchTouchEvent ACTION_UP");
            if (!finished) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Size as a percentage of width, e.g. travelled 350 on a 700 px view gives
                        // 50; anything past the width is clamped to 100.
                        float v = travelled * 100 / getWidth();
                        if (v > 100) {
                            v = 100;
                        }
                        callback.onBallReleased(v);
                    }
                }, 500);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture ends the hold without reporting a release.
            touching = false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Once the confetti has started, the balloon is no longer drawn.
        if (finished) return;
        Paint circlePaint = new Paint();
        int width = getWidth();
        int height = getHeight();

        circlePaint.setColor(Color.RED);

        // the view is square, so the width's center is used on both axes
        RectF rect = new RectF(width/2 - travelled/2, width/2 - travelled/2, width/2 + travelled/2, width/2 + travelled/2);

        // The bitmap is created in onSizeChanged, so drawing needs a size change to have happened
        // first.
        canvas.drawBitmap(bitmap, null, rect, null);
        // Requests the next frame at once, so the balloon is redrawn as travelled grows.
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the view square: height follows the width spec
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Decodes the balloon and rescales it to a w by w square each time the size changes.
        size = w;
        Bitmap origin = BitmapFactory.decodeResource(getResources(), R.drawable.balloon_big_black);
        bitmap = Bitmap.createScaledBitmap(origin, size, size, true);
    }

    public void setCallBack(BallCallback callback) {
        this.callback = callback;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * isDone gates each growth step: moveBall continues only while it returns true.
     */
    interface BallCallback {
        void onBallFinished();

        void onBallReleased(float percentage);

        boolean isDone();
    }
}
