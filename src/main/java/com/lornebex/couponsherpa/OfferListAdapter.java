package com.lornebex.couponsherpa;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Builds one row per offer, reusing rows passed back in by the list.
 */
public class OfferListAdapter extends ArrayAdapter<Offer> {
	
	private LayoutInflater inflater;
	
	private String expires_format;
	
	public OfferListAdapter(Context context, int textViewResourceId, List<Offer> objects) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		Resources r = context.getResources();
		
		expires_format = r.getString(R.string.expires_format);
	}
	
	@Override
	public View getView(int position,  View view, ViewGroup parent) {

		Offer offer = getItem(position);

		// A recycled view must be an OfferListItem from offer_list_item, or the cast fails.
		OfferListItem item = (OfferListItem)view;
		
		// recycle
		if (item == null) {
			// we do not pass the parent view - calling inflate with parent as second argument
			// actually adds the view to the parent.
			item = (OfferListItem)inflater.inflate(R.layout.offer_list_item, null);
			// Only freshly inflated rows need init. Recycled rows already hold their view
			// references.
			item.init();
		}

		// handle html in this title
		Spanned offer_text = Html.fromHtml(offer.getOffer());
		
		item.title_view.setText(offer_text);
		
		// Formatted even without an end date. A null date gives the text "null", but the view is
		// then hidden.
		String date_end = String.format(expires_format , offer.getDate_end());
		
		
		// handle optional date_end
		int expiresVisibility = (offer.hasDateEnd() ? View.VISIBLE : View.GONE);
		item.expires_view.setText(date_end);
		item.expires_view.setVisibility(expiresVisibility);

		
		
		return item;
	}
	
}
