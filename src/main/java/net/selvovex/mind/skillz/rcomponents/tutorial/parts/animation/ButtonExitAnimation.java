/*
 * Alpha goes from 1 to 0 over 300 ms; dismiss() starts it on the button.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation;

import android.view.animation.AlphaAnimation;

/**
 * Fades the tutorial's button out.
 */
public class ButtonExitAnimation extends AlphaAnimation {

    public ButtonExitAnimation() {
        super(1f, 0f);
        setDuration(300);
    }
}
