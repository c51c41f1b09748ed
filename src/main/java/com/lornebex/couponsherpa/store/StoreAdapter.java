/*
 * Flat adapter over a list of stores, using the same header and item views as the sectioned
 * adapter. Entries whose isSentinel() is true render as headers and all others as store rows. As
 * the SetFavoriteTask listener, onStart marks a merchant pending and onResult updates the favorite
 * set and clears pending; each then refreshes the row if its position is known. Positions are
 * learned only in onBindViewHolder, so a row never bound just shows the right state when it is
 * first bound.
 */
package com.lornebex.couponsherpa.store;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Store;

import app.network.SetFavoriteTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreAdapter extends RecyclerView.Adapter<StoreViewHolder> implements SetFavoriteTask.Listener {
	private CouponSherpaApp app;
	private List<Store> stores;
	private ImageLoader imageLoader;
	/**
	 * Filled during binding; each merchant id maps to the position it was last bound at, and this
	 * includes sentinel rows.
	 */
	private HashMap<String, Integer> positionByMerchantId;
	private Set<String> favoriteMerchantIds;
	private Set<String> pendingMerchantIds;
	
	private StoreItem.StoreTouchListener touchListener;
	
	public StoreAdapter(CouponSherpaApp app, ImageLoader imageLoader, List<Store> stores) {
		this.app = app;
		this.imageLoader = imageLoader;
		this.stores = stores;
		this.positionByMerchantId = new HashMap<>();
		// Local favorite set that onResult edits; rows read it each time they are bound.
		this.favoriteMerchantIds = app.getFavoritesCopy();
		this.pendingMerchantIds = new HashSet<>();
	}
	
	public void setTouchListener(StoreItem.StoreTouchListener touchListener) {
		this.touchListener = touchListener;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Same codes as SectionedStoreAdapter: 1 is a header and 2 a store row.
		return stores.get(position).isSentinel() ? 1 : 2;
	}
	
	@Override
	public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if ( viewType == 1 ) {
			StoreHeader header = (StoreHeader) LayoutInflater.from(parent.getContext())
						.inflate(R.layout.cs__store__store_header, parent, false);
			return new StoreViewHolder(header);
		} else if ( viewType == 2 ) {
			StoreItem item = (StoreItem) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cs__store__store_item, parent, false);
			item.setOnStoreTouchListener(touchListener);
			return new StoreViewHolder(item);
		}
		
		return null;
	}
	
	@Override
	public void onBindViewHolder(StoreViewHolder holder, int position) {
		Store store = stores.get(position);
		
		int viewType = getItemViewType(position);
		if ( viewType == 1 ) {
			holder.bindHeader(store);
		} else {
			String merchantId = store.getMerchantId();
			holder.bindItem(store, this.favoriteMerchantIds.contains(merchantId), this.pendingMerchantIds.contains(merchantId),
					app.getResources(), imageLoader);
		}
		
		// Recorded after every bind so later favorite callbacks can find this row.
		positionByMerchantId.put(store.getMerchantId(), position);
	}
	
	@Override
	public int getItemCount() {
		return stores.size();
	}
	
	@Override
	public void onStart(String merchantId) {
		pendingMerchantIds.add(merchantId);
		// This is null while the merchant's row has never been bound. The pending flag is still
		// stored and shows on the first bind.
		Integer indexObj = positionByMerchantId.get(merchantId);
		if ( indexObj != null) {
			notifyItemChanged(indexObj);
		}
	}
	
	@Override
	public void onResult(String merchantId, String message, boolean favorite) {
		pendingMerchantIds.remove(merchantId);
		if ( favorite ) {
			favoriteMerchantIds.add(merchantId);
		} else {
			favoriteMerchantIds.remove(merchantId);
		}
		Integer indexObj = positionByMerchantId.get(merchantId);
		if ( indexObj != null ) {
			notifyItemChanged(indexObj);
		}
	}
}
