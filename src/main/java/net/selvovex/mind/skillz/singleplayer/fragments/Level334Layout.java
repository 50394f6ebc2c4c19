/*
 * Draws a circle outline and fills only a horizontal band of it, whose height is percentage times
 * the diameter, starting at the circle's top or bottom edge. Each setter stores its value and
 * invalidates, so the next onDraw uses it.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A ball filled to a percentage of its height: from its top by default, from its bottom once
 * setIsTop(false).
 */
public class Level334Layout extends LinearLayout {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float percentage;
    private boolean isTop = true;

    public Level334Layout(Context context) {
        this(context, null);
    }

    public Level334Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so drawing must be switched on here.
        setWillNotDraw(false);
        fillPaint.setColor(Color.rgb(33, 150, 243));
        outlinePaint.setColor(Color.DKGRAY);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(4);
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
        invalidate();
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shrinks the radius by the stroke width so the outline fits inside the view; a 200x100
        // view gives radius 50 - 4 = 46.
        float radius = Math.min(getWidth(), getHeight()) / 2f - outlinePaint.getStrokeWidth();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // With radius 46, a percentage of 0.25 fills a band 23 px tall.
        float level = 2 * radius * percentage;
        // Saving and restoring the canvas keeps the clip on the fill only, so the outline is drawn
        // whole.
        canvas.save();
        if (isTop) {
            canvas.clipRect(0, centerY - radius, getWidth(), centerY - radius + level);
        } else {
            canvas.clipRect(0, centerY + radius - level, getWidth(), centerY + radius);
        }
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        canvas.restore();
        canvas.drawCircle(centerX, centerY, radius, outlinePaint);
    }
}
