/*
 * Card view that is sized square by passing one measure spec for both dimensions.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * CardView that measures as a square.
 */
public class SquareCardView extends CardView {

    public SquareCardView(Context context) {
        super(context);
    }

    public SquareCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When both specs have the same mode, the smaller size wins: EXACTLY 400 and 300 px give a
        // 300 by 300 card.
        int minMeasureSpec = Math.min(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(minMeasureSpec, minMeasureSpec);
    }
}
