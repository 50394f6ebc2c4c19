/*
 * Alpha goes from 0 to 1 over 300 ms; show() starts it on the text view.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation;

import android.view.animation.AlphaAnimation;

/**
 * Fades the tutorial's text in.
 */
public class TargetEnterAnimation extends AlphaAnimation {

    public TargetEnterAnimation() {
        super(0f, 1f);
        setDuration(300);
    }
}
