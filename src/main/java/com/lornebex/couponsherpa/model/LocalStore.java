/*
 * Models one physical store location, with coordinates, a street address and a phone number, on
 * top of the shared Store fields. Implementing ClusterItem lets a map clustering manager place
 * each store through getPosition. The nested comparator orders stores by how close their
 * coordinates are to one fixed reference point. equals and hashCode extend Store's identity with
 * geo_id, so two locations of one merchant stay distinct in sets and maps.
 */
package com.lornebex.couponsherpa.model;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Comparator;
import java.util.Locale;

public class LocalStore extends Store implements ClusterItem {
    
    /**
     * Key names that match the fields below one for one, such as "geo_id" for geo_id.
     */
    public final class K extends Store.K {
        public static final String address = "address";
        public static final String address2 = "address2";
        public static final String can_favorite = "can_favorite";
        public static final String city = "city";
        public static final String distance = "distance";
        public static final String geo_id = "geo_id";
        public static final String latitude = "latitude";
        public static final String logo = "logo";
        public static final String longitude = "longitude";
        public static final String phone = "phone";
        public static final String state = "state";
        public static final String zip = "zip";
    }
    
    /**
     * The reference point is fixed at construction and read again on every compare, so one
     * instance can sort any number of lists around the same point.
     */
    public static class LocalStoreDistanceComparator implements Comparator<LocalStore> {
        
        /**
         * Each public constructor sets just one of these two; compare uses location whenever it is
         * non-null and falls back to center otherwise.
         */
        private LatLng center;
        private Location location;
        
        @SuppressWarnings("unused")
        private LocalStoreDistanceComparator() { }
        
        public LocalStoreDistanceComparator(Location location) {
            this.location = location;
        }
        
        public LocalStoreDistanceComparator(LatLng position) {
            this.center = position;
        }
        
        @Override
        public int compare(LocalStore lhs, LocalStore rhs) {
            double lat, lng, x, y, lhsLat, lhsLng, lhsX, lhsY, rhsLat, rhsLng, rhsX, rhsY;
            
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            } else {
                lat = center.latitude;
                lng = center.longitude;
            }
            
            // Differences are in raw degrees, with no projection or earth radius, so the value
            // only ranks stores. Example: reference (40.0, -74.0), lhs (40.1, -74.0) gives 0.01
            // and rhs (40.0, -74.2) gives 0.04, so lhs sorts first.
            lhsLat = lhs.getLatitude();
            lhsLng = lhs.getLongitude();
            lhsX = lhsLat - lat;
            lhsY = lhsLng - lng;
            
            rhsLat = rhs.getLatitude();
            rhsLng = rhs.getLongitude();
            rhsX = rhsLat - lat;
            rhsY = rhsLng - lng;
            
            // Squared degree distances are mostly below 1, so compare them without truncating to
            // int. Ascending, so the nearest store comes first.
            return Double.compare(lhsX * lhsX + lhsY * lhsY, rhsX * rhsX + rhsY * rhsY);
        }
    };
    
    /**
     * Boxed, so an absent value stays null; the three-argument constructor leaves these and every
     * field below unset.
     */
    protected Double latitude;
    protected Double longitude;
    protected String distance;
    protected String geo_id;
    
    /**
     * May be null, which getCan_favorite reads as false.
     */
    protected Boolean can_favorite;
    
    protected String address;
    protected String address2;
    protected String city;
    protected String state;
    protected String zip;
    protected String phone;
    
    /**
     * Copies each field reference; the values are Strings, boxed numbers and a Boolean, which are
     * immutable, so the copy shares no mutable state through these fields.
     */
    public LocalStore(LocalStore other) {
        super(other);
        latitude = other.latitude;
        longitude = other.longitude;
        distance = other.distance;
        geo_id = other.geo_id;
        can_favorite = other.can_favorite;
        address = other.address;
        address2 = other.address2;
        city = other.city;
        state = other.state;
        zip = other.zip;
        phone = other.phone;
    }

    /**
     * Only the Store fields are filled; coordinates, address parts, geo_id and can_favorite stay
     * null.
     */
    public LocalStore(String name, String merchant_id, Integer num_offers) {
        super(name, merchant_id, num_offers);
    }
    
    public LocalStore(String name, String merchant_id, Integer num_offers, String logo, Double lat, Double lng,
            String distance, String geo_id, Boolean can_fav,
            String address, String address2, String city, String state, String zip, String phone) {
        super(name, merchant_id, num_offers, logo);
        this.latitude = lat;
        this.longitude = lng;
        this.distance = distance;
        this.geo_id = geo_id;
        this.can_favorite = can_fav;
        
        this.address = address;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.phone = phone;
    }

    /**
     * Requires an exact class match, so a subclass instance never equals a LocalStore. A null
     * geo_id matches only another null geo_id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        else if (o == null || LocalStore.class != o.getClass()) {
            return false;
        } else if (!super.equals(o)) {
            return false;
        } else {
            LocalStore that = (LocalStore) o;
            if (!TextUtils.equals(geo_id, that.geo_id)) {
                return false;
            }
        }
        return true;
    }
    
    public String getAddress() {
        return address;
    }
    
    public String getAddress2() {
        return address2;
    }
    
    /**
     * Folds null to false, so the result is never null even though the return type is Boolean.
     */
    public Boolean getCan_favorite() {
        return (can_favorite != null) && can_favorite;
    }
    
    public String getCity() {
        return city;
    }
    
    /**
     * Locale.US keeps the output the same on every device, and a null part prints as "null".
     * Example: "Springfield", "IL", "62701" gives "Springfield, IL 62701".
     */
    public String getCityStateZip() {
        return String.format(Locale.US, "%1$s, %2$s %3$s", city, state, zip);
    }
    
    public String getDistance() {
        return distance;
    }
    
    /**
     * Example: "100 Main St" and "Suite 4" give "100 Main St Suite 4", then a line break and the
     * city, state and zip line; a null or empty address2 leaves only the first address on the
     * first line.
     */
    public String getFormattedAddress() {
        String formattedAddress = hasAddress2() ? String.format(Locale.US, "%1$s %2$s",
                getAddress(),
                getAddress2()) : getAddress();
        return String.format(Locale.US, "%s\n%s", formattedAddress, getCityStateZip());
    }
    
    public String getGeo_id() {
        return geo_id;
    }
    
    public Double getLatitude() {
        return latitude;
    }
    
    public Double getLongitude() {
        return longitude;
    }
    
    public String getPhone() {
        return (phone == null) ? null : phone;
    }
    
    @Override
    public LatLng getPosition() {
        // Builds a new LatLng on each call by unboxing the stored coordinates.
        return new LatLng(latitude, longitude);
    }
    
    public String getState() {
        return state;
    }
    
    public String getZip() {
        return zip;
    }
    
    public boolean hasAddress2() {
        return (address2 != null && address2.length() > 0);
    }
    
    /**
     * True if either line has text, unlike hasAddress2, which checks only the second line.
     */
    public boolean hasAddresses() {
        return !TextUtils.isEmpty(address) || !TextUtils.isEmpty(address2);
    }
    
    /**
     * Kept consistent with equals by combining Store's hash with geo_id. A null geo_id adds
     * nothing.
     */
    @Override
    public int hashCode() {
        return super.hashCode() * 31 + (geo_id == null ? 0 : geo_id.hashCode());
    }
    
    @Override
    public String toString() {
        // No locale is passed, so the decimal separator in the six-place coordinates follows the
        // device's default locale.
        return String.format("%1$s: %2$s, %3$s, (%4$.6f, %5$.6f)",
                name, merchant_id, geo_id, latitude, longitude);
    }
}
