/*
 * Creates a Button whose style resource, text, size, RelativeLayout rules and closeOnClick flag
 * are gathered by a mutable builder and applied in build(). The private constructor leaves the
 * builder as the only way to make one. The layout params that build() sets are the ones
 * TutorialOverlay uses, because it adds the button without params of its own.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.button;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * The tutorial's button. Built with TutorialButtonBuilder; its layout params place it in the
 * overlay, and closeOnClick tells the overlay to close when it is clicked.
 */
public class TutorialButton extends Button {

    private boolean closeOnClick;

    private TutorialButton(Context context, int style) {
        // In the four-argument View constructor, style is the default style resource, used because
        // defStyleAttr is 0; a style of 0 applies no style resource.
        super(context, null, 0, style);
    }

    public boolean isCloseOnClick() {
        return closeOnClick;
    }

    public static class TutorialButtonBuilder {
        private final Context context;
        private int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        private int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        /**
         * Starts empty, so build() adds no rules when addRules is never called.
         */
        private int[] rules = new int[0];
        private String text;
        private boolean closeOnClick;
        private int style;

        public TutorialButtonBuilder(Context context) {
            this.context = context;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        /** RelativeLayout verbs such as ALIGN_PARENT_BOTTOM, each applied to the overlay. */
        public void addRules(int... rules) {
            // Appends rather than replaces: addRules(A) and then addRules(B, C) yields [A, B, C];
            // duplicates are kept and applied again.
            int[] merged = Arrays.copyOf(this.rules, this.rules.length + rules.length);
            System.arraycopy(rules, 0, merged, this.rules.length, rules.length);
            this.rules = merged;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setCloseOnClick(boolean closeOnClick) {
            this.closeOnClick = closeOnClick;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public TutorialButton build() {
            TutorialButton button = new TutorialButton(context, style);
            button.setText(text);
            button.closeOnClick = closeOnClick;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            for (int rule : rules) {
                // The one-argument addRule sets each verb with no anchor view, so only verbs such
                // as ALIGN_PARENT_BOTTOM that need no sibling id fit here.
                params.addRule(rule);
            }
            button.setLayoutParams(params);
            return button;
        }
    }
}
