/*
 * Drives a RecyclerView of identical card cells whose count and coloring scheme are set together
 * through setConfig. onCreateViewHolder inflates each cell from the level16 row layout, and
 * onBindViewHolder only paints the card background, leaving the text untouched. Every cell shares
 * the one click listener passed to the constructor, which is attached once when each holder is
 * created.
 */
package net.selvovex.mind.skillz.singleplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;

public class CardGridAdapter extends RecyclerView.Adapter<CardGridAdapter.CardHolder> {

    /**
     * Starts at 1 so the grid shows a single card before setConfig is called.
     */
    private int itemCount = 1;

    private View.OnClickListener clickListener;
    private final Random random;
    private final LayoutInflater inflater;
    /**
     * Zero by default, which falls through to the single-color branch in onBindViewHolder.
     */
    private int mode;

    public CardGridAdapter(Context ctx, View.OnClickListener clickListener) {
        inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        random = new Random();
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        // mode 1: alternating colors, mode 2: random colors, otherwise a single color
        if (mode == 1) {
            // Even positions get the orange background and odd ones grey, e.g. positions 0, 1, 2
            // give orange, grey, orange.
            holder.background.setCardBackgroundColor(position%2==0 ? AppUtils.ColorUtils.deepOrangeBg : AppUtils.ColorUtils.greyDark);
        } else {
            if (mode == 2) {
                // Picked anew on every bind, so a cell that is rebound, for example when scrolled
                // back into view, can change color.
                holder.background.setCardBackgroundColor(random.nextBoolean() ? AppUtils.ColorUtils.deepOrangeBg : AppUtils.ColorUtils.greyDark);
            } else {
                holder.background.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
            }
        }
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fragment_level16_row_item, parent, false);
        return new CardHolder(view);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Replaces count and mode at once and rebinds all cells, so every visible card is repainted
     * under the new mode.
     */
    public void setConfig(int numberOfItems, int cardMode) {
        itemCount = numberOfItems;
        mode = cardMode;
        notifyDataSetChanged();
    }

    public class CardHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final CardView background;

        public CardHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text_textView);
            background = (CardView) itemView.findViewById(R.id.background_layout);

            // One listener object serves all holders, and the clicked item view arrives as its
            // argument, so the handler tells cells apart by that view.
            itemView.setOnClickListener(clickListener);
        }
    }
}
