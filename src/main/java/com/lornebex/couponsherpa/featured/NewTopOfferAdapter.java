/*
 * Adapts a list of Offer objects into recycled NewTopOffersItem rows. Each row shows the offer's
 * title, message and image, the image loaded through the app's ImageLoader, plus an expiry line.
 * One click listener serves every row's button, and the button's tag holds the row position so the
 * listener can look up the offer through getItem. The end date is parsed, daysDiff counts the days
 * from the adapter's creation time, and getExpiresTextForDateAndDiff picks the wording. Offers
 * ending today or earlier use the urgent text view and later ones use the normal view.
 */
package com.lornebex.couponsherpa.featured;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Offer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NewTopOfferAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private CouponSherpaApp app;
	private List<Offer> offers;
	private View.OnClickListener clickListener;
	
	/**
	 * Parses the offer's end date in the form full month name, day, four-digit year, using US
	 * month names.
	 */
	private SimpleDateFormat expDateFormat;
	
	private final String ExpDateDisplayFormatString = "MMM dd";
	private SimpleDateFormat expDateDisplayFormat;
	
	private String ends_today;
	private String ends_format;
	private String one_day_left;
	private String days_left_format;
	
	/**
	 * Captured once at construction, so day counts are measured from that moment and not from when
	 * a row is drawn.
	 */
	private Date now;

	public NewTopOfferAdapter(Context context, View.OnClickListener listener)
	{
		this.app = (CouponSherpaApp)context.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		this.clickListener = listener;
		
		this.expDateFormat = new SimpleDateFormat("MMMMM dd, yyyy", Locale.US);
		
		this.expDateDisplayFormat = new SimpleDateFormat(ExpDateDisplayFormatString, Locale.US);
		
	    ends_today = context.getString(R.string.ends_today);
	    ends_format = context.getString(R.string.ends_format);
	    one_day_left = context.getString(R.string.one_day_left);
	    days_left_format = context.getString(R.string.days_left_format);
	    
	    now = new Date();
	}
	
	public void setOffers(List<Offer> offers)
	{
		this.offers = offers;
	}
	
	@Override
	public int getCount()
	{
		// Reports no rows until setOffers has been given a list.
		return (this.offers != null) ? this.offers.size() : 0;
	}

	@Override
	public Offer getItem(int position)
	{
		return this.offers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Offer offer = getItem(position);
		NewTopOffersItem view = (NewTopOffersItem)convertView;
		
		if(view == null)
		{
			view = (NewTopOffersItem)inflater.inflate(R.layout.cs__featured__new_top_offers__item, parent, false);
			view.init(inflater.getContext());
			// The listener is the same for every row, so it is attached only when a row is
			// inflated.
			view.button.setOnClickListener(clickListener);
		}
		
		// Set on every bind because a recycled row may now stand for a different position.
		view.button.setTag(position);
		
		view.title_view.setText(offer.getName());
		view.message_view.setText(offer.getOffer());
		view.image_view.setImageUrl(offer.getImage(), this.app.getImageLoader());
		
		Date expDate = null;
		
		try
		{
			expDate = offer.getDateEnd(expDateFormat);
		}
		catch (ParseException e)
		{
			MyLog.w(e.getMessage());
		}
		
		// For example, an offer ending three days later gives diff 3 and the normal view; an offer
		// ending today or earlier gives diff 0 or less and the urgent view.
		if(expDate != null)
		{
			long diff = daysDiff(now, expDate);
			String expires = getExpiresTextForDateAndDiff(expDate, diff);
			if(diff <= 0)
			{
				view.expires_view_normal.setVisibility(View.GONE);
				view.expires_view_urgent.setVisibility(View.VISIBLE);
				view.expires_view_urgent.setText(expires);
			}
			else
			{
				view.expires_view_urgent.setVisibility(View.GONE);
				view.expires_view_normal.setVisibility(View.VISIBLE);
				view.expires_view_normal.setText(expires);
			}
		}
		else
		{
			// If the end date could not be parsed, the raw end-date string is put into the "ends"
			// format and shown as urgent.
			String expires = String.format(ends_format, offer.getDate_end());
			
			view.expires_view_normal.setVisibility(View.GONE);
			view.expires_view_urgent.setVisibility(View.VISIBLE);
			view.expires_view_urgent.setText(expires);
		}
		
		return view;
	}
	
	/**
	 * Both times are floored to whole days since the epoch, in the default time zone, before
	 * subtracting. For example, 23:00 on one local day and 01:00 the next differ by 1. 86,400,000
	 * fits in an int.
	 */
	public int daysDiff(Date from, Date to)
	{
		final int MillisInDay = 24 * 60 * 60 * 1000;

		TimeZone tz = TimeZone.getDefault();
		// The zone offset is taken at each instant, so two dates on opposite sides of a
		// daylight-saving change are each floored in their own local time.
		long from_long = (from.getTime() + tz.getOffset(from.getTime())) / MillisInDay;
		long to_long = (to.getTime() + tz.getOffset(to.getTime())) / MillisInDay;
		
		return (int)(to_long - from_long);
	}

	public String getExpiresTextForDateAndDiff(Date date, long diff)
	{
		String text;
		
		// Zero or negative values, meaning today or already past, share the "ends today" text.
		if(diff <= 0L)
		{
			text = this.ends_today;
		}
		else if(diff == 1L)
		{
			text = one_day_left;
		}
		else if(diff > 1L && diff <= 5L)
		{
			// Two to five days fill the count into the days-left format, for example 3 for an
			// offer three days away.
			text = String.format(days_left_format, diff);
		}
		else
		{
			// Six or more days show the end date as an abbreviated month and day inside the "ends"
			// format.
			String date_string = expDateDisplayFormat.format(date);
			text = String.format(ends_format, date_string);
		}
		
		return text;
	}

}
