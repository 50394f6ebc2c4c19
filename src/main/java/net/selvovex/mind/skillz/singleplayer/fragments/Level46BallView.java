/*
 * Balloon that grows while the finger is held and either pops into confetti or reports how big it
 * got. A touch down starts grow, which adds speed pixels to size every 10 ms while touching is
 * true and callback.isAnimating() returns true. onDraw draws the balloon bitmap into a centred
 * square of side size and redraws every frame. If size passes the view width, the balloon pops
 * into 40 dots and onConfettiFinished follows. A release before that reports size as a percentage
 * of the width after 500 ms. reset must run first to give size its starting value and accept
 * touches again, and setCallBack is needed before any touch.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.MainHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class Level46BallView extends FrameLayout {
    
    private BallCallback callback;

    /**
     * Side of the drawn balloon in pixels; it is 0 until reset sets it to 100 dp.
     */
    float size;

    private int viewWidth;
    private int viewHeight;

    /**
     * touching keeps the grow loop alive, popped stops drawing and growth, and released makes
     * later touches bypass the balloon logic until reset.
     */
    boolean touching;
    boolean popped;
    boolean released;
    
    /**
     * Pixels added per 10 ms tick, so the default 3.5 gives 350 px per second.
     */
    float speed = 3.5f;

    private Bitmap ballBitmap;

    public Level46BallView(Context context) {
        super(context);
    }

    public Level46BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Level46BallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The bitmap is rescaled to width by width on each size change, which matches the square
        // shape enforced by onMeasure.
        ballBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.balloon_orange_big);
        ballBitmap = Bitmap.createScaledBitmap(ballBitmap, viewWidth, viewWidth, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (popped) {
            return;
        }

        Paint p = new Paint();
        int width = getWidth();
        int height = getHeight();
        p.setColor(Color.RED);
        // The width is used as the centre for both axes because the view is square. For example,
        // with width 600 and size 300 the rectangle runs from 150 to 450 on both axes.
        RectF rectF = new RectF(width /2 - size / 2, width / 2 - size / 2, width / 2 + size / 2, width / 2 + size / 2);
        canvas.drawBitmap(ballBitmap, null, rectF, null);

        // Invalidating from onDraw asks for the next frame at once, so the growing size shows
        // without any other trigger.
        invalidate();
    }

    // Holding the finger down grows the ball; releasing reports its size once.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Logger.logTrace("dispatchTouchEvent " + event.getAction());
        if (released) {
            // After a release, touches go only to the frame's own onTouchEvent until reset clears
            // the flag.
            return super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            grow();
            // Returning true on the down event keeps the rest of the gesture, including the up
            // event, coming here.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            released = true;
            touching = false;
            Logger.logTrace("dispatchTouchEvent ACTION_UP");

            // popped is read at release time; the delayed report itself does not check it again.
            if (!popped) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Worked example: size 450 on a 600 px view gives 75. Because the pop
                        // check runs before each step, size can pass the width by less than one
                        // step, for example 599 + 3.5 = 602.5, which gives 100.4; that value is
                        // capped at 100.
                        float ratio = size * 100 / getWidth();
                        if (ratio > 100) {
                            ratio = 100;
                        }
                        callback.onPowerChanged(ratio);
                    }
                }, 500);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture ends the hold without reporting a release.
            touching = false;
        }
        return super.onTouchEvent(event);
    }

    private void grow() {
        // The check comes before the increment, so the pop happens on the tick after size passes
        // the width.
        if (size > getWidth()) {
            touching = false;
            popped = true;
            animateConfetti();
        } else {
            size += speed;
            // The loop reschedules itself every 10 ms. A release or cancel clears touching, and
            // the loop then ends at its next tick.
            MainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback.isAnimating() && touching) {
                        grow();
                    }
                }
            }, 10);
        }
    }

    public void setCallBack(BallCallback callback) {
        this.callback = callback;
    }

    public void reset() {
        // touching is not cleared here; only the size and the two end flags start over.
        size = ViewUtils.dpToPx(100);
        popped = false;
        released = false;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * onPowerChanged receives a value capped at 100, isAnimating gates every grow tick, and
     * onConfettiFinished fires after the dots finish.
     */
    interface BallCallback{
        void onPowerChanged(float ratio);
        boolean isAnimating();

        void onConfettiFinished();
    }

    public void animateConfetti(){
        Logger.logTrace("animateConfetti");
        Context context = getContext();
        Random random = new Random();
        int width = getWidth();
        int height = getHeight();
        int size =  ViewUtils.dpToPx(5);
        LayoutParams layoutParams = new LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;

        for (int i = 0; i < 40; i++) {
            View dot = new View(context);
            dot.setLayoutParams(layoutParams);
            dot.setBackgroundColor(ColorUtils.randomColor());

            addView(dot, layoutParams);

            // nextInt needs a width and height above 0. Each dot moves by up to half the view size
            // from the centre, in absolute pixels; for example, width 600 and randomX 450 give a
            // move of 150 px to the right.
            int randomX = random.nextInt(width);
            int randomY = random.nextInt(height);
            int xOffset = randomX - width/2;
            int yOffset = randomY - height/2;
            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, xOffset, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, yOffset);

            AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
            animation.setInterpolator(interpolator);
            animation.setDuration(300);
            // All dots start together with the same duration, so the last dot's end clears the
            // dots and notifies the callback.
            if (i == 39) {
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void  onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        removeAllViews();
                        callback.onConfettiFinished();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            dot.startAnimation(animation);
        }
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both axes keeps the view square, which the drawing code
        // relies on.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
