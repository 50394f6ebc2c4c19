/*
 * Fades a view in from fully transparent to fully opaque over 300 milliseconds once started.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.overlay;

import android.view.animation.AlphaAnimation;

/**
 * Fades the tutorial overlay in.
 */
public class TutorialEnterAnimation extends AlphaAnimation {

    public TutorialEnterAnimation() {
        super(0f, 1f);
        setDuration(300);
    }
}
