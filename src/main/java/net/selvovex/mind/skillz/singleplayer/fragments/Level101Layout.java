/*
 * A vertical fill gauge: its first child is sized to a given fraction of this layout's height at
 * full width. The size is recomputed whenever the layout's size changes and again on each draw.
 * setPercentage only stores the fraction, so the new height takes effect on the next size change
 * or draw.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.selvovex.mind.skillz.utils.Logger;

public class Level101Layout extends LinearLayout {

    /**
     * Fraction of the height, where 1.0 fills it; e.g. 0.25 on a 400 px tall layout gives the
     * child 100 px.
     */
    private float percentage;

    public Level101Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Needs at least one child; getChildAt(0) returns null otherwise.
        View view = getChildAt(0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) (percentage * getHeight());
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        View view = getChildAt(0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The cast truncates, e.g. 0.333 of 300 px gives 99 px, not 100.
        params.height = (int) (percentage * getHeight());
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
        Logger.logTrace("params.height: " + params.height);

        invalidate();
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }
}
