/*
 * A square view that draws a balloon bitmap that grows while a finger is held on it. A down touch
 * starts growBall, which adds speed to radius and re-posts itself on the main handler every 10 ms
 * while touching stays true and the Callback allows it; up or cancel clear touching and so end the
 * loop. onDraw invalidates on every frame so each change of radius is drawn, and getFillPercent
 * turns radius into a score against a target size.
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
import android.view.MotionEvent;
import android.widget.FrameLayout;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.MainHandler;

public class Level89BallView extends FrameLayout {

	interface Callback {
		boolean canContinue();
	}

	private Callback callBack;
	private int viewWidth;
	private int viewHeight;
	private Bitmap bitmap;
	/**
	 * Used as the full side of the drawn square, not half of it; it changes only through growBall
	 * and setRadius.
	 */
	float radius;
	float speed = 3.5f;
	boolean touching;

	private boolean enabled = true;

	public Level89BallView(Context context) {
		super(context);
	}

	public Level89BallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Level89BallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// The balloon drawable is scaled to a width-by-width square, matching the square size
		// forced in onMeasure.
		bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.balloon_orange_big), viewWidth, viewWidth, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint myPaint = new Paint();

		int width = getWidth();
		int height = getHeight();

		myPaint.setColor(Color.RED);
		// Square centered horizontally and vertically within the view width
		RectF area = new RectF(width / 2 - radius / 2, width / 2 - radius / 2, width / 2 + radius / 2, width / 2 + radius / 2);
		canvas.drawBitmap(bitmap, null, area, null);
		// Requesting another frame from inside onDraw keeps the view redrawing continuously, which
		// is how radius changes made by growBall reach the screen.
		invalidate(); // Force a redraw

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Logger.logTrace("dispatchTouchEvent "+event.getAction());
		// When disabled, touches are dispatched normally and the ball does not grow.
		if(!enabled) {
			return super.dispatchTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
			growBall();
			// Consuming the down event keeps the later move and up events coming to this view.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			touching = false;
			Logger.logTrace("dispatchTouchEvent ACTION_UP");
		}

		return super.onTouchEvent(event);
	}

	// Keeps growing the ball while the finger is held down
	private void growBall() {
		// Growth stops once radius exceeds the view width; at the default speed of 3.5 on a
		// 700-pixel view that takes about 200 steps, at least two seconds.
		if(radius > getWidth()) {
			touching = false;
			return;
		}

		radius += speed;

		MainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(callBack.canContinue() &&touching) {
					growBall();
				}
			}
		}, 10);
	}

	public void setCallBack(Callback callBack) {
		this.callBack = callBack;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.enabled = enabled;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Passing the width spec for both dimensions makes the view as tall as it is wide.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	/**
	 * With maxRadius 200: radius 150 gives 75; radius 220 gives 110, folded back to 90; radius 450
	 * gives 225, folded to -25 and then set to 0; radius 199 gives 99.5, rounded up to 100.
	 */
	public float getFillPercent(float maxRadius) {
		float percent = (radius * 100) / maxRadius;
		// Overshooting past 100% counts down again
		if(percent > 100 ) {
			percent = 100 - (percent - 100);
		}
		if(percent < 0 || percent > 100) {
			percent = 0;
		}
		// Round up values close to 100
		if(percent > 99.4f) {
			percent = 100;
		}
		return percent;
	}
}
