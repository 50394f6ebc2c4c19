/*
 * Implements the animation-end callback with an empty body, so an ending animation triggers
 * nothing.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;

import net.selvovex.mind.skillz.rcomponents.AnimationHelper;

class DefaultAnimationEndListener implements AnimationHelper.AnimationEndListener {

    @Override
    public void onAnimationEnd(Animator animation) {

    }
}
