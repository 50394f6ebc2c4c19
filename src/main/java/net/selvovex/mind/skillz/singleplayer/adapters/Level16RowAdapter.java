/*
 * Shows a mutable list of ColorItem rows, each card tinted with the item's color and labelled with
 * its text. setItems copies in a whole new list and rebinds every row. removeAt deletes one row
 * and notifies only that position, so RecyclerView can animate the removal.
 */
package net.selvovex.mind.skillz.singleplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.helpers.ColorItem;

public class Level16RowAdapter extends RecyclerView.Adapter<Level16RowAdapter.RowHolder> {

    private final LayoutInflater inflater;
    /**
     * Owned by the adapter: setItems copies entries in rather than keeping the caller's list, so
     * later changes to that list don't reach the adapter.
     */
    private final List<ColorItem> items;

    public Level16RowAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ColorItem item = items.get(position);
        holder.background.setCardBackgroundColor(item.color);
        holder.label.setText(item.text);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fragment_level16_row_item, parent, false);
        return new RowHolder(view);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1, and returns the removed
     * item so the caller can still use it.
     */
    public ColorItem removeAt(int position) {
        ColorItem item = items.get(position);
        items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public void setItems(List<ColorItem> newItems) {
        // Clearing first means an empty list, or one with duplicates, simply becomes the new
        // content.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class RowHolder  extends RecyclerView.ViewHolder {

        private final TextView label;
        private final CardView background;

        public RowHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text_textView);
            background = (CardView) itemView.findViewById(R.id.background_layout);
        }
    }

}
