/*
 * An image view that is always square, with its size taken from the width, and that remembers the
 * resource id last passed to setImageResource so callers can read it back.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class Level68View extends AppCompatImageView {

    private int backgroundImageRes;

    public Level68View(Context context) {
        super(context);
    }

    public Level68View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Level68View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height always matches the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setImageResource(int resId) {
        // This stays 0 until this method is first called.
        backgroundImageRes = resId;
        super.setImageResource(resId);
    }

    public int getBackgroundImageRes() {
        return backgroundImageRes;
    }
}
