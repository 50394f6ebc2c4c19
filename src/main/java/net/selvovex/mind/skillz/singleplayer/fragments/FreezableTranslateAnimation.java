/*
 * Pauses a translate animation in place: each frame the framework passes in the interpolated
 * progress, which is recorded until freeze() is called. After that, every frame reuses that
 * recorded value, so the view stays where it was.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class FreezableTranslateAnimation extends TranslateAnimation {
    private float savedProgress = 0;
    private boolean frozen = false;

    public FreezableTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    public float getSavedProgress() {
        return savedProgress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // There is no way to unfreeze, so once frozen the animation keeps drawing the saved
        // position until it ends. getSavedProgress then reports that fixed fraction.
        if (frozen) {
            interpolatedTime = savedProgress;
        } else {
            savedProgress = interpolatedTime;
        }

        super.applyTransformation(interpolatedTime, t);
    }

    public void freeze() {//freeze the animation, keeping the last computed progress
        frozen = true;
    }

}
