/*
 * Keeps an image resource id and a face, and redraws whenever either changes, so a flip only has
 * to call toggleFace(). The animating and second flags are only stored here for the level to read
 * and set.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import net.selvovex.mind.skillz.R;

/**
 * A memory card: FRONT shows its image, BACK a plain card back. The level flips it with an
 * animation and calls toggleFace() half-way; isAnimating() guards taps during the flip.
 */
public class CardImageView extends AppCompatImageView {

    public enum CardFace {FRONT, BACK}

    private CardFace face = CardFace.FRONT;
    private int imageRes;
    private boolean animating;
    private boolean second;

    public CardImageView(Context context) {
        super(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The argument is unboxed, so passing null throws a NullPointerException.
     */
    public void setImageRes(Integer imageRes) {
        this.imageRes = imageRes;
        showFace();
    }

    public int getImageResource() {
        return imageRes;
    }

    public void setFace(CardFace face) {
        this.face = face;
        showFace();
    }

    public CardFace getFace() {
        return face;
    }

    /**
     * Only the face changes. imageRes is kept, so turning back to FRONT shows the same image
     * again.
     */
    public void toggleFace() {
        setFace(face == CardFace.FRONT ? CardFace.BACK : CardFace.FRONT);
    }

    /**
     * Every change to the face or the image comes through here, so the drawable always matches the
     * state.
     */
    private void showFace() {
        if (face == CardFace.FRONT) {
            setImageResource(imageRes);
        } else {
            // The back is a plain colour drawable, so it takes the view's size and shows nothing
            // of the card's image.
            setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.deep_purple_bg)));
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public boolean isSecond() {
        return second;
    }

    public void setIsSecond(boolean second) {
        this.second = second;
    }
}
