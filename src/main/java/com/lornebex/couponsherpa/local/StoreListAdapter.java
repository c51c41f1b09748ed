/*
 * Pages a growing store list in a RecyclerView. Store rows use view type 0, and while showFooter
 * is set one footer row of type 1 follows the last store. Binding that footer calls
 * LoadMoreListener.onLoadMore once. addStores does not notify the RecyclerView, so new rows appear
 * after finishLoading, which redraws everything and allows the next request. Favorite toggles
 * arrive through the SetFavoriteTask callbacks and redraw every bound row of that merchant.
 */
package com.lornebex.couponsherpa.local;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

public class StoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SetFavoriteTask.Listener {
    private ArrayList<LocalStore> stores;
    /**
     * True from the footer-triggered onLoadMore call until finishLoading; while it is set, binding
     * the footer does nothing.
     */
    private boolean loadRequested;
    private boolean showFooter;

    private LoadMoreListener loadMoreListener;
    private LocalStoreItem.LocalStoreActionListener touchListener;

    private Set<String> favoriteIds;
    private Set<String> pendingIds;

    private ImageLoader imageLoader;
    /**
     * Maps a merchant id to its bound positions. Entries are appended on every bind and are not
     * cleared by finishLoading or addStores, so positions from earlier binds stay listed.
     */
    private HashMap<String, List<Integer>> positionsByMerchant;

    /**
     * A null list becomes an empty one. Otherwise the caller's list object itself is kept, and
     * addStores appends to that same object.
     */
    public StoreListAdapter(ArrayList<LocalStore> newStores, CouponSherpaApp application, ImageLoader iloader) {
        if(newStores == null) {
            newStores = new ArrayList<>();
        }

        this.stores = newStores;

        this.loadRequested = false;
        this.showFooter = false;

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

    /**
     * Call after addStores: it redraws all rows and clears loadRequested, so the next bind of the
     * footer can request another page.
     */
    public void finishLoading() {
        notifyDataSetChanged();
        loadRequested = false;
    }

    interface LoadMoreListener {
        void onLoadMore();
    }

    void setTouchListener(LocalStoreItem.LocalStoreActionListener touchListener) {
        this.touchListener = touchListener;
    }

    void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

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

    /**
     * Appends without any notify call; finishLoading supplies the notifyDataSetChanged.
     */
    public void addStores(List<LocalStore> newStores) {
        this.stores.addAll(newStores);
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    @Override
    public int getItemCount() {
        // Example: 20 stores with the footer shown give 21 items, and position 20 is the footer.
        return this.stores.size() + (this.showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if(showFooter && position == this.stores.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder basePosition, int position) {
        int type = getItemViewType(position);

        if(type == 1) {
            Log.e("Local -----------", "Loading!");
        }

        // Binding the footer requests the next page once until finishLoading() is called.
        if(type != 1 || !showFooter || loadRequested || loadMoreListener == null) {
            if(type == 0) {
                LocalStoreViewHolder holder = (LocalStoreViewHolder)basePosition;
                LocalStore store = this.stores.get(position);
                String merchantId = store.getMerchantId();

                recordPosition(merchantId, position);

                // hideDivider is true for the last store even when the footer follows it.
                holder.bind(store,
                        this.favoriteIds.contains(merchantId),
                        this.pendingIds.contains(merchantId),
                        position == this.stores.size() - 1,
                        this.imageLoader);
            }
        } else {
            // Reached only for the footer while it is shown, not yet requested and has a listener.
            // Setting the flag before the call keeps a rebind of the footer from calling again
            // before finishLoading.
            loadRequested = true;
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        // Any type other than 0 gets the footer view; getItemViewType yields only 0 and 1.
        if(viewType == 0) {
            final LocalStoreItem item = (LocalStoreItem) inflater.inflate(R.layout.cs__local__local_store_item, parent, false);
            item.setOnLocalStoreTouchListener(this.touchListener);
            holder = new LocalStoreViewHolder(item);
        } else {
            View emptyView = inflater.inflate(R.layout.cs__view__empty_list_item, parent, false);
            holder = new EmptyListViewHolder(emptyView);
        }
        return holder;
    }

    /**
     * Holder for the footer row; it has no bind method, and onBindViewHolder only starts a load
     * request for it.
     */
    static class EmptyListViewHolder extends RecyclerView.ViewHolder {
        EmptyListViewHolder(View itemView) {
            super(itemView);
        }
    }
}
