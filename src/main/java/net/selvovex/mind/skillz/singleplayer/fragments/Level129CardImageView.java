/*
 * A flippable card that wraps one full-size image view, showing either a fixed card-back drawable
 * or the card's own image resource. flip and setFace choose which of the two is displayed. The
 * animating and second flags are plain state that callers set and read. setBackgroundResource is
 * overridden to change the inner image rather than the frame's own background.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.mind.skillz.R;

public class Level129CardImageView extends FrameLayout {

    private boolean animating;

    public boolean isAnimating() {
        return animating;
    }

    private boolean second;

    /**
     * One-shot read: returns true once after setIsSecond(true) and clears the flag, so the next
     * call returns false.
     */
    public boolean takeSecond() {
        if (second) {
            second = false;
            return true;
        } else {
            return false;
        }
    }

    private final AppCompatImageView imageView;

    public Level129CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new AppCompatImageView(context);
        addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void flip() {
        if (face == CardFace.BACK) {
            setFace(CardFace.FRONT);
        } else {
            setFace(CardFace.BACK);
        }
    }

    private int imageResource;

    /**
     * Starts as BACK; setImageRes displays the image without updating this field.
     */
    private CardFace face = CardFace.BACK;

    public CardFace getFace() {
        return face;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    @Override
    public void setBackgroundResource(int backgroundResource) {
        imageView.setImageResource(backgroundResource);
    }

    public void setFace(CardFace face) {
        this.face = face;
        if (face == CardFace.BACK) {
            setBackgroundResource(R.drawable.ic_smiley_card_empty);
        } else {
            setBackgroundResource(imageResource);
        }
    }

    public void setImageRes(int imageRes) {
        imageResource = imageRes;
        setBackgroundResource(imageResource);
    }

    public void setIsSecond(boolean isSecond) {
        second = isSecond;
    }

    public enum CardFace {
        FRONT,
        BACK
    }
}
