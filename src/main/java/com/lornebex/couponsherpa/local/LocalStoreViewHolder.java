/*
 * Wraps a LocalStoreItem row and forwards bind to it; the constructor accepts only LocalStoreItem,
 * so the cast in bind always holds.
 */
package com.lornebex.couponsherpa.local;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.model.LocalStore;

public class LocalStoreViewHolder extends RecyclerView.ViewHolder {
    public LocalStoreViewHolder(LocalStoreItem itemView) {
        super(itemView);
    }

    public void bind(LocalStore store, boolean isFavorite, boolean favoriteWorking, boolean hideDivider, ImageLoader loader) {
        ((LocalStoreItem)this.itemView).bind(store, isFavorite, favoriteWorking, hideDivider, loader);
    }
}
