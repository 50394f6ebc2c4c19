/*
 * Fades a view out from fully opaque to fully transparent over 300 milliseconds, reversing the
 * enter fade.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.overlay;

import android.view.animation.AlphaAnimation;

/**
 * Fades the tutorial overlay out.
 */
public class TutorialExitAnimation extends AlphaAnimation {

    public TutorialExitAnimation() {
        super(1f, 0f);
        setDuration(300);
    }
}
