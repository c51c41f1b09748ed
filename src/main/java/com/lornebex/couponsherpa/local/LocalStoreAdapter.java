/*
 * Shows a fixed list of stores in a RecyclerView and reflects favorite toggles for each merchant.
 * Favorite ids are read from the application once, at construction. After that, SetFavoriteTask
 * callbacks update favoriteIds and pendingIds and redraw every row that positionsByMerchant holds
 * for that merchant. onBindViewHolder fills that map, so a merchant's rows are refreshed only
 * after they have been bound at least once.
 */
package com.lornebex.couponsherpa.local;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.LocalStore;

import app.network.SetFavoriteTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalStoreAdapter extends RecyclerView.Adapter<LocalStoreViewHolder> implements SetFavoriteTask.Listener {

    private ArrayList<LocalStore> stores;

    private ImageLoader imageLoader;

    private LocalStoreItem.LocalStoreActionListener touchListener;

    private Set<String> favoriteIds;
    private Set<String> pendingIds;

    /**
     * Maps a merchant id to every position bound for it, since one merchant can fill several rows.
     * Entries are appended on each bind and never removed, so a position bound again is listed
     * again.
     */
    private HashMap<String, List<Integer>> positionsByMerchant;

    public LocalStoreAdapter(ArrayList<LocalStore> stores, CouponSherpaApp application, ImageLoader iloader) {
        this.stores = stores;
        this.imageLoader = iloader;
        this.favoriteIds = application.getFavoritesCopy();
        this.pendingIds = new HashSet<>(this.favoriteIds.size());
        this.positionsByMerchant = new HashMap<>(20);
    }

    private void recordPosition(String merchantId, int position) {
        List<Integer> positions = positionsByMerchant.get(merchantId);
        if(positions == null) {
            positions = new ArrayList<>(10);
            positionsByMerchant.put(merchantId, positions);
        }
        positions.add(position);
    }

    private void notifyMerchantChanged(String merchantId) {
        List<Integer> positions = this.positionsByMerchant.get(merchantId);
        if(positions == null) {
            return;
        }
        for(Integer position: positions) {
            notifyItemChanged(position);
        }
    }

    public void setTouchListener(LocalStoreItem.LocalStoreActionListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void onBindViewHolder(LocalStoreViewHolder holder, int position) {
        LocalStore store = this.stores.get(position);

        String merchantId = store.getMerchantId();

        recordPosition(merchantId, position);

        // The last row gets hideDivider true. A row shows its favorite as in progress while the
        // merchant is in pendingIds.
        holder.bind(store,
                favoriteIds.contains(merchantId),
                pendingIds.contains(merchantId),
                position == this.stores.size() - 1,
                this.imageLoader);
    }

    /**
     * Marks the merchant pending and redraws its rows; onResult clears the mark and stores the new
     * favorite state.
     */
    @Override
    public void onStart(String merchantId) {
        this.pendingIds.add(merchantId);
        notifyMerchantChanged(merchantId);
    }

    @Override
    public void onResult(String merchantId, String categoryId, boolean isFavorite) {
        this.pendingIds.remove(merchantId);
        if(isFavorite) {
            this.favoriteIds.add(merchantId);
        } else {
            this.favoriteIds.remove(merchantId);
        }
        notifyMerchantChanged(merchantId);
    }

    @Override
    public int getItemCount() {
        return this.stores.size();
    }

    @Override
    public LocalStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The layout's root must be a LocalStoreItem for this cast and for the
        // LocalStoreViewHolder constructor.
        LocalStoreItem item = (LocalStoreItem)inflater.inflate(R.layout.cs__local__local_store_item, parent, false);
        // The listener is attached only when a holder is created, so a later setTouchListener does
        // not reach holders that already exist.
        item.setOnLocalStoreTouchListener(this.touchListener);
        return new LocalStoreViewHolder(item);
    }
}
