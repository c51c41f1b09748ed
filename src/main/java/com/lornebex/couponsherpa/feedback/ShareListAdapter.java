/*
 * Backs the share list with the feedback share options string array, loaded once in the
 * constructor; each row's id is its position.
 */
package com.lornebex.couponsherpa.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornebex.couponsherpa.R;

public class ShareListAdapter extends BaseAdapter {

	String [] share_responses;
	
	public ShareListAdapter(Context context) {
		share_responses = context.getResources().getStringArray(R.array.feedback_share_options);
	}
	
	@Override
	public int getCount() {
		return share_responses.length;
	}

	@Override
	public String getItem(int position) {
		return share_responses[position];
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textViewItem = (TextView) convertView;
		// If there is no view to reuse, inflate the TextView
		if (textViewItem == null) {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with a null parent, so the list supplies the row's layout parameters rather
			// than the item layout's root.
			textViewItem = (TextView) inflater.inflate(R.layout.share_item, null);
		} 
		// Set the text for the option
		textViewItem.setText(getItem(position));
		// Row 0 gets the play icon and all others the share icon, matching ShareActivity, which
		// rates on position 0 and shares otherwise.
		textViewItem.setCompoundDrawablesWithIntrinsicBounds
		(position == 0 ? R.drawable.play : R.drawable.share, 0, 0, 0);
		return textViewItem;
	}
}
