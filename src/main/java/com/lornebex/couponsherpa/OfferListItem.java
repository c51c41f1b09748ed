/*
 * List row layout whose title and expiry text views are looked up once by init and then reused
 * each time the row is recycled.
 */
package com.lornebex.couponsherpa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OfferListItem extends LinearLayout {

	public TextView title_view;
	public TextView expires_view;
	
	public OfferListItem(Context context) {
		super(context);
	}

	public OfferListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run after the row is inflated and before the fields are read; the adapter calls it once
	 * for each newly inflated row.
	 */
	public void init() {
		title_view = (TextView)findViewById(R.id.title_view);
		expires_view = (TextView)findViewById(R.id.expires_view);
	}
	
}
