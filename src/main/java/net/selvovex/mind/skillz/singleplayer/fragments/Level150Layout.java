/*
 * A horizontal fill gauge: its first child takes a given fraction of this layout's width at full
 * height. The size is recomputed whenever the layout's size changes and again on each draw.
 * setPercentage only records the fraction, so it shows on the next size change or draw.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.selvovex.mind.skillz.utils.Logger;

public class Level150Layout extends LinearLayout {

    /**
     * Fraction of the width, where 1.0 fills it; e.g. 0.5 on a 600 px wide layout gives the child
     * 300 px.
     */
    private float percentage;

    public Level150Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Requires a first child, since getChildAt(0) returns null when there is none.
        View view = getChildAt(0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        params.width = (int) (percentage * getWidth());
        view.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        View view = getChildAt(0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        // The cast truncates, e.g. 0.333 of 300 px gives 99 px.
        params.width = (int) (percentage * getWidth());
        view.setLayoutParams(params);
        Logger.logTrace("params.height: " + params.height);

        invalidate();
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }


}
