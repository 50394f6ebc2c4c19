/*
 * An image view measured as a square by passing the larger of the two incoming measure specs as
 * both width and height to the standard image view measurement.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareMaxImageView extends AppCompatImageView {


    public SquareMaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxMeasureSpec = Math.max(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(maxMeasureSpec, maxMeasureSpec);
    }
}
