/*
 * Shows a progress view in the favorite menu item while a favorite change runs, then restores the
 * item's checked state and icon. onStart must come before onResult, because onResult collapses and
 * clears the action view that onStart put in place.
 */
package com.lornebex.couponsherpa.offer;

import android.view.MenuItem;
import android.view.View;

import com.lornebex.couponsherpa.R;

import app.network.SetFavoriteTask;

/**
 * Holds one menu item and one action view for its whole life; OfferOnlineActivity builds a new
 * instance each time the menu is prepared.
 */
class FavoriteMenuCallback implements SetFavoriteTask.Listener {
    private View actionView;
    private MenuItem menuItem;

    FavoriteMenuCallback(MenuItem menuItem, View actionView) {
        this.menuItem = menuItem;
        this.actionView = actionView;
    }

    @Override
    public void onStart(String merchantId) {
        menuItem.setActionView(actionView);
        menuItem.expandActionView();
    }

    @Override
    public void onResult(String merchantId, String result, boolean setFavorite) {
        int iconId;
        boolean checked;
        menuItem.collapseActionView();
        menuItem.setActionView(null);

        if (setFavorite) {
            checked = true;
            iconId = R.drawable.cs__offer__favorite_stroke_on;
        } else {
            checked = false;
            iconId = R.drawable.cs__offer__favorite_stroke_off;
        }

        menuItem.setChecked(checked);
        menuItem.setIcon(iconId);
    }
}
