/*
 * Contract for a screen that lists local stores. It is driven either by a device location or by a
 * zip code, within a DistanceSearchType radius, and narrowed by a category, store or query.
 */
package com.lornebex.couponsherpa.local;

import android.location.Location;

import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.LocalStore;

public interface LocalStoreFragment {
    public void fetchStores();

    public void getSearchParametersFromApp();

    public boolean haveSearchParameters();

    /**
     * These two overloads search directly from a position or from a zip code, instead of from the
     * parameters held in the app.
     */
    public void fetchStores(Location loc, DistanceSearchType distType);

    public void fetchStores(String zip, DistanceSearchType distType);

    public void setCategory(Category category);

    public void setStore(LocalStore store);

    public void setQuery(String query);

    public void setDistanceSearchType(DistanceSearchType distType);
}
