/*
 * Text view that is sized square by passing one measure spec for both dimensions.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that measures as a square.
 */
public class SquareTextView extends AppCompatTextView {

    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With equal modes the smaller size is used both ways, so wide space still gives a square
        // sized by the height.
        int minMeasureSpec = Math.min(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(minMeasureSpec, minMeasureSpec);
    }
}
