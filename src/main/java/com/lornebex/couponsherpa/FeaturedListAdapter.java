/*
 * Turns a list of Offer objects into featured_offer_item rows, each showing a one-based rank, the
 * offer name and the offer text rendered from HTML; recycled rows are reused without inflating
 * again.
 */
package com.lornebex.couponsherpa;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class FeaturedListAdapter extends ArrayAdapter<Offer> {
	private LayoutInflater inflater;
	
	public FeaturedListAdapter(Context context, int textViewResourceId, List<Offer> objects) {
		super(context, textViewResourceId, objects);
		
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Offer offer = this.getItem(position);
		
		FeaturedOfferItem v = (FeaturedOfferItem)convertView;
		
		if(v == null) {
			v = (FeaturedOfferItem)inflater.inflate(R.layout.featured_offer_item, null);
			// Runs only for a newly inflated row, before the view fields below are set.
			v.init();
		}
		
		// Position is zero-based, so position 0 shows "1".
		v.ordinal_view.setText( Integer.toString(position+1) );
		
		v.title_view.setText( Html.fromHtml(offer.getName()) );
		
		v.offer_view.setText( Html.fromHtml(offer.getOffer()) );
		
		return v;
	}
}
