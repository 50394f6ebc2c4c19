package net.selvovex.mind.skillz;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator run its own code (registered in robolectric.properties). Robolectric's
 * ShadowViewAnimator keeps the shown child in a field of its own, so ViewAnimator.mWhichChild
 * stays 0 and ViewSwitcher.getNextView() always gives child 1: an ImageSwitcher then puts every
 * image into child 1 while it shows child 0 and child 1 in turn, and every other picture stays
 * hidden (level 11's picture to memorise among them).
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {
}
