/*
 * A list row layout for one featured offer; it exposes its ordinal, title and offer TextViews as
 * public fields so callers can fill them directly.
 */
package com.lornebex.couponsherpa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FeaturedOfferItem extends LinearLayout {
	public TextView ordinal_view;
	public TextView title_view;
	public TextView offer_view;
	
	public FeaturedOfferItem(Context context) {
		super(context);
	}
		
	public FeaturedOfferItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call this after the row's children are inflated; until then the three fields stay null.
	 */
	public void init() {
		ordinal_view = (TextView) findViewById(R.id.ordinal_view);
        title_view = ( TextView) findViewById(R.id.title_view);
        offer_view = (TextView)  findViewById(R.id.offer_view);

	}

}
