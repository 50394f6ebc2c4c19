/*
 * Builds a full-window dimming layer from separately configured parts: the setters only store the
 * target, colour, text view, button, animations and listener, and nothing is laid out until
 * show(). show() measures the target into targetRect, adds the text and button as children,
 * attaches the overlay to rootView and starts the enter animations; onDraw later reads targetRect
 * to cut the hole. dismiss() is the one exit path shared by the overlay's own click, the button's
 * click and outside callers, and it returns early once the overlay is detached.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.ButtonEnterAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.ButtonExitAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.TargetEnterAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.TargetExitAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.button.TutorialButton;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.overlay.TutorialEnterAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.overlay.TutorialExitAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.text.TutorialTextView;

/**
 * A coloured overlay laid over the whole window that leaves the target view uncovered, with a text
 * beside the target and a button. show() adds it to the root view; dismiss() removes it and tells
 * the listener. While shown it takes every touch, so nothing under it can be played.
 */
public class TutorialOverlay extends RelativeLayout {

    /** Told once when the overlay closes, by its button or, when cancelable, a touch outside it. */
    public interface TutorialListener {
        void onTutorialComplete();
    }

    /**
     * The view given to the constructor must be a ViewGroup, or the cast there throws
     * ClassCastException; the overlay is added to and removed from it.
     */
    private final ViewGroup rootView;
    private View target;
    private boolean circle;
    private boolean cancelable = true;
    private int overlayColor;
    private Animation overlayEnter;
    private Animation overlayExit;
    private TutorialTextView textView;
    private Animation textEnter;
    private Animation textExit;
    private TutorialButton button;
    private Animation buttonEnter;
    private Animation buttonExit;
    private TutorialListener listener;
    /**
     * Target bounds in window coordinates, filled by show(); it stays all zero when no target was
     * set.
     */
    private final Rect targetRect = new Rect();

    public TutorialOverlay(View rootView) {
        super(rootView.getContext());
        this.rootView = (ViewGroup) rootView;
        // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the colour and
        // cut the hole.
        setWillNotDraw(false);
        // Being clickable makes the overlay consume touches that no child handles, so they never
        // reach the views below.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    dismiss();
                }
            }
        });
    }

    /** circle leaves a round hole around the target instead of its rectangle. */
    public void setTarget(View target, boolean circle) {
        this.target = target;
        this.circle = circle;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }

    public void setOverlayAnimations(TutorialEnterAnimation enter, TutorialExitAnimation exit) {
        overlayEnter = enter;
        overlayExit = exit;
    }

    public void setTextView(TutorialTextView textView, TargetEnterAnimation enter, TargetExitAnimation exit) {
        this.textView = textView;
        textEnter = enter;
        textExit = exit;
    }

    public void setButton(TutorialButton button, ButtonEnterAnimation enter, ButtonExitAnimation exit) {
        this.button = button;
        buttonEnter = enter;
        buttonExit = exit;
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener replaces any click listener set on the button earlier; a button
                // built without closeOnClick does nothing here when clicked.
                if (TutorialOverlay.this.button.isCloseOnClick()) {
                    dismiss();
                }
            }
        });
    }

    public void setListener(TutorialListener listener) {
        this.listener = listener;
    }

    /**
     * The text goes under the target when the target sits in the upper half of the window, above
     * it otherwise.
     */
    public void show() {
        if (target != null) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            // Example: a target at window (40, 300) sized 200x100 gives targetRect (40, 300, 240,
            // 400), with centerY 350.
            targetRect.set(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
        }
        if (textView != null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // With a 1000 px root and centerY 350, the text gets topMargin 400 and starts right
            // under the target; with centerY 700 and top 650, it is aligned to the bottom with
            // bottomMargin 350, ending just above the target.
            if (targetRect.centerY() < rootView.getHeight() / 2) {
                params.topMargin = targetRect.bottom;
            } else {
                params.addRule(ALIGN_PARENT_BOTTOM);
                // max keeps the margin from going negative when the target's top lies below the
                // root's height.
                params.bottomMargin = Math.max(0, rootView.getHeight() - targetRect.top);
            }
            addView(textView, params);
            textView.startAnimation(textEnter);
        }
        if (button != null) {
            addView(button);
            button.startAnimation(buttonEnter);
        }
        // The overlay is attached after its children are added, so it enters the hierarchy
        // complete and its enter animation starts once it is attached.
        rootView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startAnimation(overlayEnter);
    }

    /** Closes the overlay (its exit animations still play) and tells the listener. */
    public void dismiss() {
        // Once detached, a second dismiss (for example a button click after an outside touch) does
        // nothing and the listener is not told again.
        if (getParent() == null) {
            return;
        }
        if (textView != null) {
            textView.startAnimation(textExit);
        }
        if (button != null) {
            button.startAnimation(buttonExit);
        }
        startAnimation(overlayExit);
        rootView.removeView(this);
        if (listener != null) {
            listener.onTutorialComplete();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        int[] location = new int[2];
        // targetRect is in window coordinates, but the canvas uses this view's own; subtracting
        // the overlay's window offset moves the hole into local coordinates, so an overlay at
        // window (0, 72) turns a target top of 300 into 228.
        getLocationInWindow(location);
        Rect hole = new Rect(targetRect);
        hole.offset(-location[0], -location[1]);
        if (circle) {
            Path path = new Path();
            // The radius is half the larger side: a 200x100 target gets radius 100 around its
            // centre.
            path.addCircle(hole.exactCenterX(), hole.exactCenterY(), Math.max(hole.width(), hole.height()) / 2f, Path.Direction.CW);
            // DIFFERENCE removes the hole from the clip, so drawColor paints everything except it.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
        } else {
            canvas.clipRect(hole, Region.Op.DIFFERENCE);
        }
        canvas.drawColor(overlayColor);
        // Restoring drops the hole clip before the base class draws.
        canvas.restore();
        super.onDraw(canvas);
    }
}
