/*
 * Alpha goes from 1 to 0 over 300 ms; dismiss() starts it on the text view.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation;

import android.view.animation.AlphaAnimation;

/**
 * Fades the tutorial's text out.
 */
public class TargetExitAnimation extends AlphaAnimation {

    public TargetExitAnimation() {
        super(1f, 0f);
        setDuration(300);
    }
}
