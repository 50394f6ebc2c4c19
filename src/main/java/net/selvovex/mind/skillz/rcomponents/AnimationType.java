/*
 * Builds one AnimatorSet per constant through build(), which picks the property animations by a
 * switch on this. Shifts are worked out from the target's own size and position and, for the drop
 * and slide-in kinds, from its parent's size, so the target should be laid out before build()
 * runs. Each set only plays its animators together and sets no duration.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * The view animations the levels play through AnimationHelper. Each builds one AnimatorSet on
 * its target; distances are taken from the target's and its parent's size.
 */
public enum AnimationType {
    Shake, DropOut, DropDown, Swing, RollIn, RollOut, BounceIn, BounceInDown, ZoomOut, SlideInLeft, SlideInRight;

    /**
     * Reads the sizes when it is called, so a view that has not been laid out yet gets 0 for every
     * distance and barely moves.
     */
    Animator build(View target) {
        float h = target.getHeight();
        float w = target.getWidth();
        // When the parent is not a ViewGroup, the target's own height and width stand in for the
        // parent's.
        float parentH = target.getParent() instanceof ViewGroup ? ((ViewGroup) target.getParent()).getHeight() : h;
        float parentW = target.getParent() instanceof ViewGroup ? ((ViewGroup) target.getParent()).getWidth() : w;
        AnimatorSet set = new AnimatorSet();
        switch (this) {
            case Shake:
                // Eleven keyframes spread evenly over the duration, swinging 25 px each way and
                // dying out through 15 and 6 px back to rest.
                set.playTogether(ObjectAnimator.ofFloat(target, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0));
                break;
            case DropOut:
                // Alpha reaches 1 a third of the way through. The Y shift starts the view just
                // above its parent's top edge: top 200 and height 100 give -300, so its top sits
                // at -100.
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1, 1, 1),
                        ObjectAnimator.ofFloat(target, "translationY", -(target.getTop() + h), 0));
                break;
            case DropDown:
                set.playTogether(ObjectAnimator.ofFloat(target, "translationY", -h, 0));
                break;
            case Swing:
                set.playTogether(ObjectAnimator.ofFloat(target, "rotation", 0, 10, -10, 6, -6, 3, -3, 0));
                break;
            case RollIn:
                // The shift is the width less the side padding, so the roll starts almost one
                // content width to the left, turned back by 120 degrees.
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                        ObjectAnimator.ofFloat(target, "translationX", -(w - target.getPaddingLeft() - target.getPaddingRight()), 0),
                        ObjectAnimator.ofFloat(target, "rotation", -120, 0));
                break;
            case RollOut:
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 1, 0),
                        ObjectAnimator.ofFloat(target, "translationX", 0, w),
                        ObjectAnimator.ofFloat(target, "rotation", 0, 120));
                break;
            case BounceIn:
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1, 1, 1),
                        ObjectAnimator.ofFloat(target, "scaleX", 0.3f, 1.05f, 0.9f, 1),
                        ObjectAnimator.ofFloat(target, "scaleY", 0.3f, 1.05f, 0.9f, 1));
                break;
            case BounceInDown:
                // Starts a whole parent height above, overshoots 30 px down, comes back 10 px up
                // and settles at 0.
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1, 1, 1),
                        ObjectAnimator.ofFloat(target, "translationY", -parentH, 30, -10, 0));
                break;
            case ZoomOut:
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 1, 0, 0),
                        ObjectAnimator.ofFloat(target, "scaleX", 1, 0.3f, 0),
                        ObjectAnimator.ofFloat(target, "scaleY", 1, 0.3f, 0));
                break;
            case SlideInLeft:
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                        ObjectAnimator.ofFloat(target, "translationX", -(target.getLeft() + w), 0));
                break;
            case SlideInRight:
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                        ObjectAnimator.ofFloat(target, "translationX", parentW - target.getLeft(), 0));
                break;
        }
        // The set is returned without being started.
        return set;
    }
}
