/*
 * Describes one local store search and carries it between Android components as a Parcelable.
 * getLatitude and getLongitude take the search center from a Location, a LatLng or a LatLngBounds,
 * checked in that order. getRadius prefers the width of the bounds over the stored radius.
 * fromSearch copies a finished LocalStoreTask, keeping its paging keys and the center and radius
 * of its results in separate fields. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and equals and hashCode cover the same fields.
 */
package com.lornebex.couponsherpa.local;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.network.LocalStoreTask;

public class LocalSearch implements Parcelable {
    /**
     * Left null by the no-argument constructor and by fromSearch; both public constructors that
     * take coordinates set Location.
     */
    private SearchSource source;

    private Location location;

    private LatLng latLng;
    private LatLngBounds bounds;

    private String name;

    private float radius;

    private String zip;

    private String categoryId;
    
    private String query;
    
    private String currentKey;
    
    /**
     * Key for the next page: fromSearch fills it from the task's next key, while currentKey holds
     * the key of the page already loaded.
     */
    private String searchKey;

    /**
     * Center and radius reported with the results, kept apart from latLng and radius, which
     * describe the request.
     */
    private double resultLatitude;
    private double resultLongitude;

    private float resultRadius;

    public LocalSearch() { }

    public LocalSearch(Location location, float radius) {
        this.source = SearchSource.Location;
        this.location = location;
        this.radius = radius;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value. Null strings and null parcelables come back as null.
     */
    protected LocalSearch(Parcel in) {
        this.source = (SearchSource) in.readSerializable();

        this.location = in.readParcelable(Location.class.getClassLoader());

        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.bounds = in.readParcelable(LatLngBounds.class.getClassLoader());

        this.name = in.readString();
        this.radius = in.readFloat();
        this.zip = in.readString();
        this.categoryId = in.readString();
        this.query = in.readString();
        this.currentKey = in.readString();
        this.searchKey = in.readString();

        this.resultLatitude = in.readDouble();
        this.resultLongitude = in.readDouble();
        this.resultRadius = in.readFloat();
    }

    public LocalSearch(LatLng latLng, float radius) {
        this.source = SearchSource.Location;
        this.latLng = latLng;
        this.radius = radius;
    }

    /**
     * latLng takes the task's request coordinates, and the result fields take the task's own
     * latitude, longitude and result radius. The object therefore keeps both the requested area
     * and the answered area. source is left null.
     */
    public static LocalSearch fromSearch(LocalStoreTask search) {
        LocalSearch localSearch = new LocalSearch();
        localSearch.currentKey = search.getCurrentKey();
        localSearch.searchKey = search.getNextKey();
        localSearch.latLng = new LatLng(search.getRequestLatitude(), search.getRequestLongitude());
        localSearch.radius = search.getRadius();
        localSearch.setCategoryId(search.getCategoryId());
        localSearch.resultLatitude = search.getLatitude();
        localSearch.resultLongitude = search.getLongitude();
        localSearch.resultRadius = search.getResultRadius();
        return localSearch;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * When bounds is set, the full east-west width along its south edge, in miles, becomes the
     * radius: a box 2 miles wide yields 2 before clamping. Otherwise the stored radius is used.
     * Both paths go through LocalStoreTask.clampRadius.
     */
    public float getRadius() {
        if(this.bounds != null) {
            return LocalStoreTask.clampRadius(GeoUtils.metersToMiles(GeoUtils.widthMeters(this.bounds)));
        }
        return LocalStoreTask.clampRadius(this.radius);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Precedence is location, then latLng, then the center of bounds, and one of the three must be
     * set before calling. getLongitude checks the same order, so latitude and longitude always
     * come from the same source.
     */
    public double getLatitude() {
        if(this.location != null) {
            return this.location.getLatitude();
        } else if(this.latLng != null) {
            return this.latLng.latitude;
        } else {
            return this.bounds.getCenter().latitude;
        }
    }

    public SearchSource getSource() {
        return source;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public double getLongitude() {
        if(this.location != null) {
            return this.location.getLongitude();
        } else if(this.latLng != null) {
            return this.latLng.longitude;
        } else {
            return this.bounds.getCenter().longitude;
        }
    }

    /**
     * Compares every field, including the result center and radius copied in fromSearch. Float.compare
     * and Double.compare treat NaN as equal to itself and tell 0.0 from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || LocalSearch.class != o.getClass()) return false;

        LocalSearch that = (LocalSearch) o;

        if (Float.compare(that.radius, radius) != 0) return false;
        if (Double.compare(that.resultLatitude, resultLatitude) != 0) return false;
        if (Double.compare(that.resultLongitude, resultLongitude) != 0) return false;
        if (Float.compare(that.resultRadius, resultRadius) != 0) return false;
        if (source != that.source) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (latLng != null ? !latLng.equals(that.latLng) : that.latLng != null) return false;
        if (bounds != null ? !bounds.equals(that.bounds) : that.bounds != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (zip != null ? !zip.equals(that.zip) : that.zip != null) return false;
        if (categoryId != null ? !categoryId.equals(that.categoryId) : that.categoryId != null) return false;
        if (query != null ? !query.equals(that.query) : that.query != null) return false;
        if (currentKey != null ? !currentKey.equals(that.currentKey) : that.currentKey != null) return false;
        return searchKey != null ? searchKey.equals(that.searchKey) : that.searchKey == null;

    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Hashes the same fields that equals compares. Both 0.0f and -0.0f hash to 0, since -0.0f !=
     * +0.0f is false. That is allowed even though equals tells them apart, because unequal objects
     * may share a hash.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (source != null ? source.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (latLng != null ? latLng.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (radius != +0.0f ? Float.floatToIntBits(radius) : 0);
        result = 31 * result + (zip != null ? zip.hashCode() : 0);
        result = 31 * result + (categoryId != null ? categoryId.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (currentKey != null ? currentKey.hashCode() : 0);
        result = 31 * result + (searchKey != null ? searchKey.hashCode() : 0);
        temp = Double.doubleToLongBits(resultLatitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(resultLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (resultRadius != +0.0f ? Float.floatToIntBits(resultRadius) : 0);
        return result;
    }

    public float getResultRadius() {
        return resultRadius;
    }

    public double getResultLatitude() {
        return resultLatitude;
    }

    public double getResultLongitude() {
        return resultLongitude;
    }

    public String getName() {
        return name;
    }

    /**
     * Null and "" both count as no ZIP. hasCategory, hasSearchKey and hasQuery follow the same
     * rule.
     */
    public boolean hasZip() {
        return !TextUtils.isEmpty(this.zip);
    }

    public boolean hasCategory() {
        return !TextUtils.isEmpty(this.categoryId);
    }

    public boolean hasSearchKey() {
        return !TextUtils.isEmpty(this.searchKey);
    }

    public boolean hasQuery() {
        return this.query != null && this.query.length() > 0;
    }

    /**
     * This order is the contract with the Parcel constructor; a new field must be added at the
     * same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.source);

        dest.writeParcelable(this.location, flags);

        dest.writeParcelable(this.latLng, flags);
        dest.writeParcelable(this.bounds, flags);

        dest.writeString(this.name);
        dest.writeFloat(this.radius);
        dest.writeString(this.zip);
        dest.writeString(this.categoryId);
        dest.writeString(this.query);
        dest.writeString(this.currentKey);
        dest.writeString(this.searchKey);

        dest.writeDouble(this.resultLatitude);
        dest.writeDouble(this.resultLongitude);
        dest.writeFloat(this.resultRadius);
    }

    /**
     * Android finds this field by name to rebuild instances, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<LocalSearch> CREATOR = new Parcelable.Creator<LocalSearch>() {
        @Override
        public LocalSearch createFromParcel(Parcel source) {
            return new LocalSearch(source);
        }

        @Override
        public LocalSearch[] newArray(int size) {
            return new LocalSearch[size];
        }
    };
}
