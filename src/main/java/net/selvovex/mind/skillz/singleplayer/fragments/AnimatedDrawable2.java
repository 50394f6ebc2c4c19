/*
 * Draws a wrapped drawable through an Animation. Each draw samples the animation at the current
 * animation clock, applies the resulting transformation matrix to the canvas, draws the wrapped
 * drawable, and then restores the canvas.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class AnimatedDrawable2 extends WrappedDrawable {

    private Animation animation;
    private Transformation transformation = new Transformation();

    public AnimatedDrawable2(Drawable wrappedDrawable, Animation animation) {
        super(wrappedDrawable);
        this.animation = animation;
    }

    /**
     * Stops the animation and detaches its listener. Later draws keep applying whatever
     * transformation the animation yields after cancel.
     */
    public void cancelAnimation(){
        if(animation!=null) {
            animation.cancel();
            animation.setAnimationListener(null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable wrapped = getWrapped();
        if (wrapped == null) {
            return;
        }

        int saved = canvas.save();
        if(animation!=null) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            canvas.concat(transformation.getMatrix());
        }
        wrapped.draw(canvas);
        // Restoring to the saved count undoes the concatenated matrix, so later drawing on the
        // same canvas is not transformed.
        canvas.restoreToCount(saved);
    }
}
