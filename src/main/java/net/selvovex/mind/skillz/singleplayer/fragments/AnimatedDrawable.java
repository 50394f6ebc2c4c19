/*
 * Draws a wrapped drawable through an optional view Animation. Each draw samples the animation at
 * the current animation clock, applies the resulting matrix to the canvas, draws the wrapped
 * drawable and then restores the canvas. cancelAnimation stops the animation and detaches its
 * listener, but draw keeps sampling it afterwards.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class AnimatedDrawable extends WrappedDrawable {
    private Animation animation;
    /**
     * Reused on every draw so that sampling the animation does not allocate a new Transformation
     * each frame.
     */
    private Transformation transformation = new Transformation();
    public AnimatedDrawable(Drawable wrappedDrawable, Animation animation) {
        super(wrappedDrawable);
        this.animation = animation;
    }

    public void cancelAnimation() {
        if (animation != null) {
            animation.cancel();
            animation.setAnimationListener(null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable wrappedDrawable = getWrapped();
        if (wrappedDrawable != null) {
            // Saving and then restoring to this count keeps the animation matrix from carrying
            // over to whatever the canvas draws next.
            final int sc = canvas.save();
            if (animation != null) {
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                canvas.concat(transformation.getMatrix());
            }
            wrappedDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }
}
