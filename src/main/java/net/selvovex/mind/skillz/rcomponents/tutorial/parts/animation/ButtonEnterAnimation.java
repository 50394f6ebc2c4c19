/*
 * Alpha goes from 0 to 1 over 300 ms; show() starts it on the button.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation;

import android.view.animation.AlphaAnimation;

/**
 * Fades the tutorial's button in.
 */
public class ButtonEnterAnimation extends AlphaAnimation {

    public ButtonEnterAnimation() {
        super(0f, 1f);
        setDuration(300);
    }
}
