/*
 * Wraps the platform circular reveal and switches the view to the requested layer type while the
 * reveal runs.
 */
package net.selvovex.mind.skillz.rcomponents.circularreveal.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Circular reveal of a view, drawn on the given layer type while it runs.
 */
public class CircularRevealAnimator {

    public static Animator createCircularReveal(final View view, int centerX, int centerY, float startRadius, float endRadius, final int layerType) {
        Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        // Read when the animator is made, not when it starts, so that is the type restored
        // afterwards.
        final int previousLayerType = view.getLayerType();
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setLayerType(layerType, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel also ends the animation, so the layer type is put back after a
                // cancel too.
                view.setLayerType(previousLayerType, null);
            }
        });
        return animator;
    }
}
