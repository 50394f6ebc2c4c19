/*
 * Gives every RecyclerView item equal left, right and bottom spacing, and top spacing only to the
 * first item, so stacked items are separated by one gap rather than two.
 */
package net.selvovex.mind.skillz.singleplayer.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    /**
     * Value in pixels, the unit that Rect offsets use.
     */
    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;

        // Top spacing is added only for the item at adapter position 0.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = spacing;
        }
    }
}
