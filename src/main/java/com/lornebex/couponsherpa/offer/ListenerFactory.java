/*
 * Builds a FavoriteListener tied to one menu item. Each reported favorite change sets the item's
 * checked state and swaps its icon between the checked and unchecked favorite drawables.
 */
package com.lornebex.couponsherpa.offer;

import com.actionbarsherlock.view.MenuItem;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;

/**
 * Creates listeners that keep a favorite menu item in sync with the favorite state.
 */
public class ListenerFactory {
    public static CouponSherpaApp.FavoriteListener getFavoriteListener(
            final MenuItem item) {
        return new CouponSherpaApp.FavoriteListener() {

            @Override
            public void didChangeFavorite(String merchant_id, boolean isFavorite) {
                if (isFavorite) {
                    item.setChecked(true);
                    item.setIcon(R.drawable.favorite_checked);
                } else {
                    item.setChecked(false);
                    item.setIcon(R.drawable.favorite_unchecked);
                }
            }
        };
    }    
}
