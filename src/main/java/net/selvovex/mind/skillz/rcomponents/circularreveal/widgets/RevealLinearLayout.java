package net.selvovex.mind.skillz.rcomponents.circularreveal.widgets;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children are revealed by CircularRevealAnimator.
 */
public class RevealLinearLayout extends LinearLayout {

    public RevealLinearLayout(Context context) {
        super(context);
    }
}
