package com.lornebex.couponsherpa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Backs a sectioned store list in which separator rows split groups of store rows. Each add
 * appends to stores and, at the same index, a role code in viewTypes: separator, first, middle,
 * last, or only item in its section. A row's final role is set only when the next separator
 * arrives, so getItemViewType corrects the list's trailing row on the fly. getView inflates one of
 * three layouts per role and marks favorites, and separators are made unclickable.
 */
public class StoreListAdapter extends BaseAdapter {
    private final static int TYPE_SEPARATOR = 0;
    private final static int TYPE_ITEM = 1;
    private final static int TYPE_ITEM_FIRST = 2;
    private final static int TYPE_ITEM_LAST = 3;
    private final static int TYPE_ITEM_SINGLE = 4;
    /**
     * Returned by getViewTypeCount, so every type code above must stay within 0 to 4.
     */
    private final static int TYPE_MAX_COUNT = 5;
    private final Integer VIEW_SEPARATOR = R.layout.store_item_separator;
    private final Integer VIEW_ITEM = R.layout.store_item;
    /**
     * The FIRST and SINGLE constants are never inflated: getView uses VIEW_ITEM for first rows and
     * VIEW_ITEM_LAST for single rows.
     */
    private final Integer VIEW_ITEM_FIRST = 0;
    private final Integer VIEW_ITEM_LAST = R.layout.store_item_last;
    private final Integer VIEW_ITEM_SINGLE = 0;

    private String type;
    private ArrayList<Store> stores = new ArrayList<Store>();
    /**
     * Parallel to stores: the entry at each index is the role code for the store at that index.
     */
    private ArrayList<Integer> viewTypes = new ArrayList<Integer>();
    private LayoutInflater inflater;
    private CouponSherpaApp app;

    /**
     * True at the start and after each separator, so the next store added gets TYPE_ITEM_FIRST.
     */
    private boolean firstItem = true;

    public StoreListAdapter(Context context, String type) {
        this.app = (CouponSherpaApp) context.getApplicationContext();
        this.inflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = type;
    }

    public void addItem(final Store item) {
        this.stores.add(item);
        if (firstItem == true) {
            this.viewTypes.add(TYPE_ITEM_FIRST);
            firstItem = false;
        } else {
            this.viewTypes.add(TYPE_ITEM);
        }
        this.notifyDataSetChanged();
    }

    public void addSeparatorItem(final Store item) {
        this.stores.add(item);
        // This step retags the row before the new separator. Example: [SEP, FIRST] becomes [SEP,
        // SINGLE, SEP], and [SEP, FIRST, ITEM] becomes [SEP, FIRST, LAST, SEP]. With one or no
        // earlier rows, nothing is retagged.
        if ( this.viewTypes.size() > 1 &&
          this.viewTypes.get(this.viewTypes.size()-1) != TYPE_SEPARATOR &&
          this.viewTypes.get(this.viewTypes.size()-2) == TYPE_SEPARATOR) {
            this.viewTypes.set(this.viewTypes.size()-1, TYPE_ITEM_SINGLE);
        } else if (this.viewTypes.size() > 1 &&
          this.viewTypes.get(this.viewTypes.size()-1) != TYPE_SEPARATOR){
            this.viewTypes.set(this.viewTypes.size()-1, TYPE_ITEM_LAST);
        }

        this.viewTypes.add(TYPE_SEPARATOR);
        firstItem = true;
        this.notifyDataSetChanged();
    }

    public boolean isItemSeparator(Integer position) {
        return (this.getItemViewType(position) == TYPE_SEPARATOR);
    }

    @Override
    public boolean isEnabled(int position) {
        // Separators report disabled, so the list will not treat them as clickable rows.
        return !(isItemSeparator(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row of the whole list is adjusted. Example: for [SEP, X], position 1 is
        // SINGLE, and for [SEP, X, Y], position 2 is LAST. The position > 0 test keeps
        // viewTypes.get(position - 1) in range.
        if ( (position == this.stores.size() - 1) && position > 0 &&
          (this.viewTypes.get(position) != TYPE_SEPARATOR) &&
          (this.viewTypes.get(position - 1) == TYPE_SEPARATOR) ) {
            return TYPE_ITEM_SINGLE;
        } else if ( (position == this.stores.size() - 1) &&
          (this.viewTypes.get(position) != TYPE_SEPARATOR) ) {
            return TYPE_ITEM_LAST;
        } else {
            return this.viewTypes.get(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return this.stores.size();
    }

    @Override
    public Store getItem(int position) {
        return this.stores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Store item = this.stores.get(position);
        int viewType = getItemViewType(position);
        // A recycled convertView is reused as is; each inflated layout's root must be a StoreItem
        // for this cast and the ones below.
        StoreItem view = (StoreItem) convertView;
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

        // Sentinel rows skip the favorite lookup. Other rows show the icon when the app marks this
        // merchant id a favorite for the adapter's type, and INVISIBLE keeps its space in the
        // layout.
        if (!item.isSentinel()) {
            boolean favorite = app.isFavorite(type, item.getMerchantId());
            int favorite_visibility = (favorite == true) ? View.VISIBLE : View.INVISIBLE;
            view.favorite_image.setVisibility(favorite_visibility);
        }
        view.item_text.setText(item.getName());

        return view;
    }
}
