/*
 * An image view base that is always measured as a square, passing the smaller of the two incoming
 * measure specs as both width and height to the parent class's measurement.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

public class SquareImageView extends RImageView {


    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int minMeasureSpec = Math.min(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(minMeasureSpec, minMeasureSpec);
    }
}
