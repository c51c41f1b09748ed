/*
 * Backs a list with stores and separator rows. A parallel viewTypes list records each row's visual
 * type. addItem and addSeparatorItem append a store with its type, and a new separator retypes the
 * row that closed the previous group. getItemViewType also reinterprets the final row, because no
 * separator has closed it yet. getView inflates a layout per type and shows a favorite marker from
 * app state.
 */
package com.lornebex.couponsherpa.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Store;

import java.util.ArrayList;

/**
 * An adaptor which allows Store objects and separator markers to exist in a single
 * list, as stores are displayed in different formats depending on their position within
 * the rest of a store group.
 */
public class StoreListAdapter extends BaseAdapter {
    /**
     * These values double as the list's recycling buckets. getViewTypeCount reports TYPE_MAX_COUNT
     * (5), so every type must stay within 0..4.
     */
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ITEM_FIRST = 2;
    private static final int TYPE_ITEM_LAST = 3;
    private static final int TYPE_ITEM_SINGLE = 4;
    private static final int TYPE_MAX_COUNT = TYPE_ITEM_SINGLE + 1;

    private final Integer VIEW_SEPARATOR = R.layout.store_item_separator;
    private final Integer VIEW_ITEM = R.layout.store_item;
    private final Integer VIEW_ITEM_FIRST = 0;
    private final Integer VIEW_ITEM_LAST = R.layout.store_item_last;
    private final Integer VIEW_ITEM_SINGLE = 0;

    /**
     * stores and viewTypes are appended together and indexed by the same position, so their sizes
     * must always match.
     */
    private ArrayList<Store> stores = new ArrayList<Store>();
    private ArrayList<Integer> viewTypes = new ArrayList<Integer>();
    /**
     * True at start and after each separator, so the next addItem is typed TYPE_ITEM_FIRST.
     */
    private boolean firstItem = true;

    private CouponSherpaApp app;

    public StoreListAdapter(Context c) {

        this.app = (CouponSherpaApp) c.getApplicationContext();
    }

    /**
     * Adds a normal store item to the adapter
     *
     * @param store
     */
    public void addItem(final Store store) {
        stores.add(store);

        if (firstItem) {
            viewTypes.add(TYPE_ITEM_FIRST);
            firstItem = false;
        } else {
            viewTypes.add(TYPE_ITEM);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a seperator item, which marks the beginning of a new group.
     *
     * @param store
     */
    public void addSeparatorItem(final Store store) {
        stores.add(store);
        // Example: [SEP, FIRST] plus a separator retypes position 1 as SINGLE, giving [SEP,
        // SINGLE, SEP]. [SEP, FIRST, ITEM] retypes the ITEM as LAST. With fewer than two entries,
        // nothing is retyped.
        if (viewTypes.size() > 1 && viewTypes.get(viewTypes.size() - 1) != TYPE_SEPARATOR
                && viewTypes.get(viewTypes.size() - 2) == TYPE_SEPARATOR) {
            // previous item is also a separator meaning length is now 1 set type
            // to single
            viewTypes.set(viewTypes.size() - 1, TYPE_ITEM_SINGLE);
        } else if (viewTypes.size() > 1 && viewTypes.get(viewTypes.size() - 1) != TYPE_SEPARATOR) {
            // previous item wasn't a separator, set it's view to LAST item
            viewTypes.set(viewTypes.size() - 1, TYPE_ITEM_LAST);
        }
        viewTypes.add(TYPE_SEPARATOR);
        firstItem = true;
        notifyDataSetChanged();
    }

    public boolean isItemSeparator(Integer position) {
        return getItemViewType(position) == TYPE_SEPARATOR;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows cannot be clicked or selected.
        return !isItemSeparator(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position is overridden at read time. Example: [SEP, FIRST] at position 1
        // reports SINGLE. The position > 0 check keeps get(position - 1) in range.
        if (position == (stores.size() - 1) && position > 0
                && viewTypes.get(position) != TYPE_SEPARATOR
                && viewTypes.get(position - 1) == TYPE_SEPARATOR) {
            return TYPE_ITEM_SINGLE;
        } else if (position == (stores.size() - 1) && viewTypes.get(position) != TYPE_SEPARATOR) {
            return TYPE_ITEM_LAST;
        }
        return viewTypes.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    @Override
    public Store getItem(int position) {
        return stores.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they identify a row slot, not a particular store.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        Store store = stores.get(position);
        int viewType = getItemViewType(position);
        // The list recycles views only within the same type bucket, so a reused view already has
        // the layout this type needs.
        StoreItem view = (StoreItem) convertView;

        // init runs only for newly inflated views. Recycled ones were set up when first created.
        if (view == null) {
            switch (viewType) {
            case TYPE_SEPARATOR:
                view = (StoreItem) inflater.inflate(VIEW_SEPARATOR, null);
                view.init();
                break;
            case TYPE_ITEM:
            case TYPE_ITEM_FIRST:
                view = (StoreItem) inflater.inflate(VIEW_ITEM, null);
                view.init();
                break;
            case TYPE_ITEM_SINGLE:
            case TYPE_ITEM_LAST:
                view = (StoreItem) inflater.inflate(VIEW_ITEM_LAST, null);
                view.init();
                break;
            default:
                throw new IllegalArgumentException("Unknown type value " + viewType);
            }
        }

        // The favorite marker is set only for non-sentinel stores, using the app's favorite lookup
        // by merchant id. INVISIBLE keeps the marker's space in the layout.
        if (!store.isSentinel()) {
            int favorite_visibility = this.app.isFavorite(store.getMerchantId()) ? View.VISIBLE
                : View.INVISIBLE;
            view.favorite_image.setVisibility(favorite_visibility);
        }

        // The name is set for every row, separators included.
        view.item_text.setText(store.getName());

        return view;
    }

}
