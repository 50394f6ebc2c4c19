/*
 * Image view that stays square by measuring both sides from whichever spec has the smaller size.
 * It records its height as currentSize whenever its size changes, and setCurrentSize can replace
 * that value until the next change.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import net.selvovex.mind.skillz.utils.Logger;

public class Level61Ball extends AppCompatImageView {
    private int currentSize;
    public Level61Ball(Context context) {
        super(context);
    }

    public Level61Ball(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Level61Ball(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Using one spec for both axes keeps the ball square. The spec with the smaller size is
        // used, whatever its mode.
        int smallestDimen = MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec) ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(smallestDimen, smallestDimen);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Overwrites any value from setCurrentSize, so a later layout with a new size resets it to
        // the height.
        currentSize = h;
        Logger.logTrace("currentSize: " + currentSize);
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    public int getCurrentSize(){
        return currentSize;
    }
}
