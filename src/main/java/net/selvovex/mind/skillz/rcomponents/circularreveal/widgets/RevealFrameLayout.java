/*
 * Frame layout that holds a RevealManager with start and end values for reveals.
 */
package net.selvovex.mind.skillz.rcomponents.circularreveal.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.selvovex.mind.skillz.rcomponents.reveal.manager.RevealManager;

/**
 * FrameLayout whose children are revealed by CircularRevealAnimator.
 */
public class RevealFrameLayout extends FrameLayout {

    /**
     * A default manager exists from construction, so the field is never null unless null is passed
     * to the setter.
     */
    private RevealManager revealManager = new RevealManager();

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the manager as a whole, and later changes to the passed object are seen through it.
     */
    public void setViewRevealManager(RevealManager revealManager) {
        this.revealManager = revealManager;
    }
}
