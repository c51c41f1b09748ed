/*
 * Holder for either a StoreHeader or a StoreItem. bindHeader and bindItem cast itemView, so the
 * adapters call the one matching the view type they created (1 header, 2 item); a mismatch throws
 * ClassCastException.
 */
package com.lornebex.couponsherpa.store;

import android.content.res.Resources;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.model.Store;

public class StoreViewHolder extends RecyclerView.ViewHolder {
	public StoreViewHolder(StoreHeader view) {
		super(view);
	}
	
	public StoreViewHolder(StoreItem view) {
		super(view);
	}
	
	/**
	 * Only valid for holders built with a StoreHeader.
	 */
	public void bindHeader(Store sentinel) {
		StoreHeader view = (StoreHeader) itemView;
		view.bindStore(sentinel);
	}
	
	/**
	 * Only valid for holders built with a StoreItem; the flags and loader go straight to
	 * StoreItem.bind.
	 */
	public void bindItem(Store store, boolean isFavorite, boolean isPending, Resources resources, ImageLoader imageLoader) {
		StoreItem item = (StoreItem) itemView;
		item.bind(store, isFavorite, isPending, resources, imageLoader);
	}
}
