/*
 * Shows the store list with a favorites section on top. Adapter positions below
 * sortedStores.size() come from a SortedList holding a header sentinel plus the favorite stores;
 * every position after that maps one-to-one onto storeList, so each favorite appears twice. As the
 * SetFavoriteTask listener, onStart marks a merchant pending and onResult clears it, then adds or
 * removes the store in the sorted section. SortedList inserts and removals reach RecyclerView
 * through SortedStoreCallback, and single rows are refreshed with notifyItemChanged.
 */
package com.lornebex.couponsherpa.store;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.Store;
import com.lornebex.couponsherpa.model.StoreList;

import app.network.SetFavoriteTask;

import java.util.HashSet;
import java.util.Set;

public class SectionedStoreAdapter extends RecyclerView.Adapter<StoreViewHolder> implements SetFavoriteTask.Listener {
	private CouponSherpaApp app;
	private SortedList<Store> sortedStores;
	private ImageLoader imageLoader;
	private StoreList storeList;
	/**
	 * Header row for the favorites section. It sits in sortedStores only while at least one
	 * favorite does, so with no favorites there is no header.
	 */
	private Store favoritesSentinel;
	private Set<String> favoriteMerchantIds;
	/**
	 * Merchants whose favorite request is in flight; their rows show a progress bar instead of the
	 * favorite icon.
	 */
	private Set<String> pendingMerchantIds;
	
	private StoreItem.StoreTouchListener touchListener;
	
	public SectionedStoreAdapter(CouponSherpaApp app, ImageLoader imageLoader, StoreList storeList) {
		this.app = app;
		this.imageLoader = imageLoader;
		this.storeList = storeList;
		this.favoritesSentinel = Factory.buildSentinelStore(app.getString(R.string.favorites));
		populate();
	}
	
	/**
	 * Example: with 2 favorites plus the sentinel, sortedCount is 3, so position 2 reads
	 * sortedStores and position 3 reads storeList index 0.
	 */
	private Store storeAt(int position) {
		Store store;
		int sortedCount = sortedStores.size();
		if ( position < sortedCount ) {
			store = sortedStores.get(position);
		} else {
			int storeListPosition = position - sortedCount;
			store = storeList.get(storeListPosition);
		}
		return store;
	}
	
	/**
	 * Keeps sortedStores and favoriteMerchantIds in step. The add to sortedStores also fires the
	 * insert notification through the callback.
	 */
	private void addStore(Store store) {
		sortedStores.add(store);
		favoriteMerchantIds.add(store.getMerchantId());
	}
	
	private void removeStore(Store store) {
		sortedStores.remove(store);
		favoriteMerchantIds.remove(store.getMerchantId());
	}
	
	private void populate() {
		// The 10 is the SortedList's initial capacity. Ordering and change notifications come from
		// SortedStoreCallback.
		sortedStores = new SortedList<>(Store.class, new SortedStoreCallback(), 10);
		Set<String> favorites = app.getFavoritesCopy();
		
		favoriteMerchantIds = new HashSet<>(favorites.size());
		pendingMerchantIds = new HashSet<>(5);
		for ( String merchantId : favorites ) {
			Store store = storeList.get(merchantId);
			
			// A favorite whose merchant is not in storeList is skipped and gets no row.
			if ( store == null ) { continue; }
			
			addStore(store);
		}
		
		if ( sortedStores.size() > 0 ) {
			addStore(favoritesSentinel);
		}
	}
	
	public void setTouchListener(StoreItem.StoreTouchListener touchListener) {
		this.touchListener = touchListener;
	}
	
	@Override
	public int getItemViewType(int position) {
		int viewType;
		// 1 marks the sentinel header and 2 a normal store row; onCreateViewHolder and
		// onBindViewHolder branch on these values.
		if ( storeAt(position).isSentinel() ) {
			viewType = 1;
		} else {
			viewType = 2;
		}
		return viewType;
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
		Store store = storeAt(position);
		
		int viewType = getItemViewType(position);
		if ( viewType == 1 ) {
			holder.bindHeader(store);
		} else {
			String merchantId = store.getMerchantId();
			holder.bindItem(store, favoriteMerchantIds.contains(merchantId), pendingMerchantIds.contains(merchantId),
					app.getResources(), imageLoader);
		}
	}
	
	@Override
	public int getItemCount() {
		// Favorites are counted in both sections. Example: 40 stores with 3 favorites gives 40 + 4
		// = 44, counting the header.
		return storeList.count() + sortedStores.size();
	}
	
	@Override
	public void onStart(String merchantId) {
		// A merchant absent from storeList has no row to find, so the event is ignored.
		if ( !storeList.has(merchantId) ) { return; }
		
		pendingMerchantIds.add(merchantId);
		// A favorite has two rows, the sorted copy and the full-list copy, so both are refreshed.
		// The indexOf result is usable as a position because the sorted section starts at 0.
		if ( favoriteMerchantIds.contains(merchantId) ) {
			Store store = storeList.get(merchantId);
			int index = sortedStores.indexOf(store);
			notifyItemChanged(index);
		}
		int position = storeList.positionOf(merchantId) + sortedStores.size();
		notifyItemChanged(position);
	}
	
	@Override
	public void onResult(String merchantId, String message, boolean favorite) {
		if ( !storeList.has(merchantId) ) { return; }
		
		pendingMerchantIds.remove(merchantId);
		Store store = storeList.get(merchantId);
		
		if ( favorite ) {
			// Add new favorites to sorted displayed stores
			if ( sortedStores.size() == 0 ) {
				addStore(favoritesSentinel);
			}
			addStore(store);
		} else {
			// Remove de-selected favorites from sorted displayed stores
			removeStore(store);
			// If this was the last favorite, remove the sentinel
			if ( sortedStores.size() == 1 ) {
				// 1 is favorites sentinel
				removeStore(favoritesSentinel);
			}
		}
		
		// The full-list row is refreshed after the sorted section has grown or shrunk, so the
		// offset uses the new size. Example: storeList index 5 with one favorite plus header gives
		// position 7.
		int storesIndex = storeList.positionOf(merchantId);
		// Display all favorites before other stores
		int position = storesIndex + sortedStores.size();
		notifyItemChanged(position);
	}
	
	/**
	 * Forwards each SortedList change unchanged to the adapter. This holds because the sorted
	 * section starts at adapter position 0, so SortedList indexes equal adapter positions. Order
	 * comes from Store.SentinelComparator, and both item identity and content use Store.equals.
	 */
	private class SortedStoreCallback extends SortedList.Callback<Store> {
		Store.SentinelComparator sentinelComparator = new Store.SentinelComparator();
		
		@Override
		public int compare(Store a, Store b) {
			return sentinelComparator.compare(a, b);
		}
		
		@Override
		public boolean areContentsTheSame(Store a, Store b) {
			return a.equals(b);
		}
		
		@Override
		public boolean areItemsTheSame(Store a, Store b) {
			return a.equals(b);
		}
		
		@Override
		public void onInserted(int start, int count) {
			notifyItemRangeInserted(start, count);
		}
		
		@Override
		public void onRemoved(int start, int count) {
			notifyItemRangeRemoved(start, count);
		}
		
		@Override
		public void onChanged(int start, int count) {
			notifyItemRangeChanged(start, count);
		}
		
		@Override
		public void onMoved(int fromPosition, int toPosition) {
			notifyItemMoved(fromPosition, toPosition);
		}
	}
}
