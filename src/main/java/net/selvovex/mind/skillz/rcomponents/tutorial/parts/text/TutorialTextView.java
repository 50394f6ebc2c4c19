/*
 * Produces a vertical LinearLayout holding a title TextView and, when a description is given, a
 * second TextView below it. The builder collects texts, style resources, gravity and padding and
 * applies them all in build(). TutorialOverlay adds the result at full width and wrapped height,
 * above or below the target.
 */
package net.selvovex.mind.skillz.rcomponents.tutorial.parts.text;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tutorial's title and description, one under the other. Built with TutorialTextBuilder.
 */
public class TutorialTextView extends LinearLayout {

    private TutorialTextView(Context context) {
        super(context);
        // Vertical orientation stacks the description under the title, in the order build() adds
        // them.
        setOrientation(VERTICAL);
    }

    /**
     * Each setter keeps its value for build(). An empty description adds no description line.
     */
    public static class TutorialTextBuilder {
        private final Context context;
        private String title;
        private String description;
        private int titleStyle;
        private int descriptionStyle;
        /**
         * Positions the text lines within the layout; TOP stays unless setGravity is called.
         */
        private int gravity = Gravity.TOP;
        /**
         * Left, top, right and bottom padding in pixels, all zero until setPadding is called.
         */
        private int[] padding = new int[4];

        public TutorialTextBuilder(Context context) {
            this.context = context;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setTitleStyle(int titleStyle) {
            this.titleStyle = titleStyle;
        }

        public void setDescriptionStyle(int descriptionStyle) {
            this.descriptionStyle = descriptionStyle;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public void setPadding(int left, int top, int right, int bottom) {
            padding = new int[]{left, top, right, bottom};
        }

        public TutorialTextView build() {
            TutorialTextView view = new TutorialTextView(context);
            view.setGravity(gravity);
            view.setPadding(padding[0], padding[1], padding[2], padding[3]);
            // The styles are applied as the text views' default style, as a layout's style= would.
            view.addView(new TextView(context, null, 0, titleStyle));
            ((TextView) view.getChildAt(0)).setText(title);
            // A null description is skipped as well, so getChildAt(1) exists only inside this
            // branch.
            if (description != null && !description.isEmpty()) {
                view.addView(new TextView(context, null, 0, descriptionStyle));
                ((TextView) view.getChildAt(1)).setText(description);
            }
            return view;
        }
    }
}
