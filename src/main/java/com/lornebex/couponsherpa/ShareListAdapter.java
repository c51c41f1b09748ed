package com.lornebex.couponsherpa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A fixed two-row list: row 0 holds the rate text with the play icon, and row 1 holds the share
 * text with the share icon.
 */
public class ShareListAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		// Fixed at two rows, matching the positions ShareActivity handles.
		return 2;
	}

	@Override
	public String getItem(int position) {
		if (position == 0) {
			return "Rate This App 5 Stars";
		}
		
		// Any position other than 0 gets the share text.
		return "Share This App";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) convertView;
		
		// A recycled row is reused as is; a new row is inflated only when none is passed in.
		if (v == null) {
			Context context = parent.getContext();
			
			LayoutInflater inflater = LayoutInflater.from(context);
			v = (TextView) inflater.inflate(R.layout.share_item, null);
		}
		
		// set the text
		v.setText(getItem(position));
		
		// we have two icons
		int left = (position == 0) ? R.drawable.play : R.drawable.share;
		// Only a left icon is set; the zeros leave the top, right and bottom without drawables.
		v.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
		
		
		return v;
	}

}
