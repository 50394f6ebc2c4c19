/*
 * Card view that remembers the last colour passed to setCardBackgroundColor.
 */
package net.selvovex.mind.skillz.rcomponents.swipecards;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * CardView that remembers the background colour last set, for getBgColor().
 */
public class RCardView extends CardView {

    /**
     * Stays 0 until the int setCardBackgroundColor is called. Colours set in other ways are not
     * recorded.
     */
    private int bgColor;

    public RCardView(Context context) {
        super(context);
    }

    public RCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCardBackgroundColor(int color) {
        bgColor = color;
        super.setCardBackgroundColor(color);
    }

    public int getBgColor() {
        return bgColor;
    }
}
