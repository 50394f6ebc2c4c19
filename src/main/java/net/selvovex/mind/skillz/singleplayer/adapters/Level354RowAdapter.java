/*
 * Backs a RecyclerView of ColorItem rows drawn from the level354 row layout, each card tinted with
 * the item's color and labelled with its text. setItems swaps in a full new list and redraws
 * everything. removeAt drops a single row and reports just that position, so the list can animate
 * the change.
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

public class Level354RowAdapter extends RecyclerView.Adapter<Level354RowAdapter.RowHolder> {

    private final LayoutInflater inflater;
    /**
     * Filled only by copying in setItems, so the adapter never shares the caller's list instance.
     */
    private final List<ColorItem> items;

    public Level354RowAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(Level354RowAdapter.RowHolder holder, int position) {
        ColorItem item = items.get(position);
        holder.background.setCardBackgroundColor(item.color);
        holder.label.setText(item.text);
    }

    @Override
    public Level354RowAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated layout must hold the ids text_textView and background_layout, which the
        // holder looks up once per view.
        View view = inflater.inflate(R.layout.fragment_level354_row_item, parent, false);
        return new Level354RowAdapter.RowHolder(view);
    }

    /**
     * Reads the item before removing it so it can be returned; a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public ColorItem removeAt(int position) {
        ColorItem item = items.get(position);
        items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    /**
     * An empty list clears the rows; duplicate items are kept as separate rows.
     */
    public void setItems(List<ColorItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class RowHolder extends RecyclerView.ViewHolder {

        private final TextView label;
        private final CardView background;

        public RowHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text_textView);
            background = (CardView) itemView.findViewById(R.id.background_layout);
        }
    }

}
