/*
 * Adapts a string array to a spinner. The chosen item is shown in one layout, and each drop-down
 * row in another whose border drawable depends on the row's place in the list.
 */
package net.selvovex.mind.skillz.multiplayer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;

public class BorderedSpinnerAdapter extends BaseAdapter implements
		SpinnerAdapter {
	
	String items[];
	Context context;
	public BorderedSpinnerAdapter(String[] items, Context _context) {
		this.items = items;
		this.context = _context;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call. With one item, it gets the all-round border. With
		// two, row 0 gets the first-position border and row 1 the last-with-top-border style. With
		// three or more, row 0 is first, the final index is last and the rest are plain; for 4
		// items, rows 1 and 2 are plain.
		TextView v = (TextView)View.inflate(context, R.layout.spinner_dropdown_item, null);
		if(items.length==1) v.setBackgroundResource(R.drawable.spinner_dropdown_border_all_round);
		else if(items.length==2) {
			if(position==0) v.setBackgroundResource(R.drawable.spinner_dropdown_border_first_position);
			else v.setBackgroundResource(R.drawable.spinner_dropdown_border_last_position_with_top_border);
		}
		else {
			if(position==0) v.setBackgroundResource(R.drawable.spinner_dropdown_border_first_position);
			else if(position==items.length-1) v.setBackgroundResource(R.drawable.spinner_dropdown_border_last_position);
			else v.setBackgroundResource(R.drawable.spinner_dropdown_border);
		}
		v.setText(items[position]);
		return v;
	}


	@Override
	public Object getItem(int position) {
		return items[position];
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView)View.inflate(context, R.layout.spinner_selected_item, null);
		v.setText(items[position]);
		return v;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
