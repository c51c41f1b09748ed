/*
 * Card row for one store. bind fills in the logo, name, offer count and favorite state. A tap on
 * the card or on its favorite icon goes to a StoreTouchListener together with the bound store.
 * Child views are looked up and click handlers set in onFinishInflate, so bind needs an inflated
 * view.
 */
package com.lornebex.couponsherpa.store;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Store;

import java.util.Locale;

public class StoreItem extends CardView implements View.OnClickListener {
	private StoreTouchListener touchListener;
	
	public StoreItem(Context context) {
		super(context);
	}
	
	public StoreItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	private NetworkImageView logoView;
	private TextView nameView;
	private TextView couponCountView;
	private ProgressBar progressBar;
	private ImageView favoriteImage;
	
	/**
	 * Set by bind. Clicks before the first bind are ignored.
	 */
	private Store store;
	
	public void bind(Store store, boolean isFavorite, boolean isPending, Resources resources, ImageLoader imageLoader) {
		this.store = store;
		
		logoView.setImageUrl(store.getLogo(), imageLoader);
		nameView.setText(store.getName());
		// The offer count picks the plural form, then the same count is formatted into it; for
		// example, 3 offers takes the non-singular form and shows 3. Locale.US fixes number
		// formatting whatever the device locale.
		String couponCountFormat = resources.getQuantityString(R.plurals.cs__store__coupon_count_format, store.getNumOffers());
		couponCountView.setText(String.format(Locale.US, couponCountFormat, store.getNumOffers()));
		
		// The spinner and the favorite icon are exclusive: a pending row shows only the spinner,
		// so the icon can't be tapped again mid-request.
		int progressVisibility = isPending ? View.VISIBLE : View.GONE;
		progressBar.setVisibility(progressVisibility);
		
		int favoriteVisibility = isPending ? View.GONE : View.VISIBLE;
		favoriteImage.setVisibility(favoriteVisibility);
		
		int favoriteId = isFavorite ? R.drawable.cs__icon__favorite_on : R.drawable.cs__icon__favorite_off;
		favoriteImage.setImageResource(favoriteId);
	}
	
	@Override
	public void onClick(View v) {
		if ( touchListener != null && store != null ) {
			// The card and the icon share this handler, so the clicked view tells them apart; any
			// view other than the icon counts as a store tap.
			if ( v == favoriteImage ) {
				touchListener.onFavoriteClicked(store);
			} else {
				touchListener.onStoreClicked(store);
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		logoView = findViewById(R.id.merchant_image_view);
		nameView = findViewById(R.id.primary_text_view);
		couponCountView = findViewById(R.id.secondary_text_view);
		progressBar = findViewById(R.id.progressBar);
		favoriteImage = findViewById(R.id.favorite_image);
		favoriteImage.setOnClickListener(this);
		setOnClickListener(this);
	}
	
	public void setOnStoreTouchListener(StoreTouchListener touchListener) {
		this.touchListener = touchListener;
	}
	
	public interface StoreTouchListener {
		void onStoreClicked(Store store);
		void onFavoriteClicked(Store store);
	}
}
