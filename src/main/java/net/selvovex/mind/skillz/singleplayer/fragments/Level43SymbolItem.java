/*
 * Image view that stays square by measuring both sides from the width spec, and that stores a
 * drawable resource id through setBackgroundImage for getBackgroundImageRes to read; the id is
 * only held and is not drawn by this class.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class Level43SymbolItem extends AppCompatImageView {

    /**
     * Stays 0 until setBackgroundImage is called.
     */
    private int backgroundImage;

    public Level43SymbolItem(Context context) {
        super(context);
    }

    public Level43SymbolItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Level43SymbolItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackgroundImage(int resId){
        this.backgroundImage = resId;
    }

    // Keeps the item square by using the width spec for both dimensions.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /** The colour given by setBackgroundColor, or transparent. */
    public int getBackgroundColor() {
        return getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.TRANSPARENT;
    }

    public int getBackgroundImageRes(){
        return backgroundImage;
    }
}
