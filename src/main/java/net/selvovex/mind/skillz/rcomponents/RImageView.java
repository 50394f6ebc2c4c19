package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that remembers the drawable resource last set as its image or background, so a level
 * can compare cards by getBackgroundImageRes(), and the colour last set by setBackgroundColor.
 */
public class RImageView extends AppCompatImageView {

    private int backgroundImageRes;
    private int backgroundColor;

    public RImageView(Context context) {
        super(context);
    }

    public RImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundResource(int resId) {
        backgroundImageRes = resId;
        super.setBackgroundResource(resId);
    }

    @Override
    public void setImageResource(int resId) {
        backgroundImageRes = resId;
        super.setImageResource(resId);
    }

    public void setBackgroundImage(Integer resId) {
        setBackgroundResource(resId);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundImageRes() {
        return backgroundImageRes;
    }
}
