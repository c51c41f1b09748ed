/*
 * Lets a LocalStore cross Android component boundaries by writing its fields into a Parcel and
 * rebuilding a new LocalStore from them on the other side. writeToParcel and the Parcel
 * constructor must list the fields in the same order, with matching read and write calls, because
 * Parcel data carries no names. The static helpers wrap or unwrap whole lists.
 */
package com.lornebex.couponsherpa.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LocalStoreParcel implements Parcelable {
    
    /**
     * Called by the Android framework to rebuild single instances and arrays while unparcelling.
     */
    public static final Parcelable.Creator<LocalStoreParcel> CREATOR
            = new Parcelable.Creator<LocalStoreParcel>() {
        @Override
        public LocalStoreParcel createFromParcel(Parcel in) {
            return new LocalStoreParcel(in);
        }
        
        @Override
        public LocalStoreParcel[] newArray(int size) {
            return new LocalStoreParcel[size];
        }
    };
    
    /**
     * Keeps the list order; each wrapper holds the same LocalStore object, not a copy.
     */
    public static ArrayList<LocalStoreParcel> parcelableListFrom(ArrayList<LocalStore> list) {
        ArrayList<LocalStoreParcel> parcelList = new ArrayList<LocalStoreParcel>();
        
        int count = list.size();
        for (int i=0; i<count; i++) {
            LocalStore localStore = list.get(i);
            parcelList.add(new LocalStoreParcel(localStore));
        }
        
        return parcelList;
    }
    
    /**
     * Returns the stores held by the parcels, in the same order.
     */
    public static ArrayList<LocalStore> storeListFrom(ArrayList<LocalStoreParcel> parcelList) {
        ArrayList<LocalStore> list = new ArrayList<LocalStore>();
        
        int count = parcelList.size();
        for (int i=0; i<count; i++) {
            LocalStoreParcel parcel = parcelList.get(i);
            list.add(parcel.getLocalStore());
        }
        
        return list;
    }
    
    private LocalStore store;
    
    @SuppressWarnings("unused")
    private LocalStoreParcel() { }
    
    public LocalStoreParcel(LocalStore store) {
        this.store = store;
    }
    
    /**
     * Reads the fields in writeToParcel's order. Values written with writeValue carry a type tag
     * and may come back null, while the coordinates are read as primitives and boxed here.
     */
    public LocalStoreParcel(Parcel in) {
        final ClassLoader loader = LocalStoreParcel.class.getClassLoader();
        String name = in.readString();
        String merchant_id = in.readString();
        Integer offers = (Integer) in.readValue(loader);
        String logo = in.readString();
        Double latitude = in.readDouble();
        Double longitude = in.readDouble();
        String distance = in.readString();
        String geo_id = in.readString();
        // The flag was written from getCan_favorite, which never returns null, so a store that had
        // a null flag comes back with false.
        Boolean can_favorite = (Boolean) in.readValue(loader);
        String address = (String) in.readValue(loader);
        String address2 = (String) in.readValue(loader);
        String city = (String) in.readValue(loader);
        String state = (String) in.readValue(loader);
        String zip = (String) in.readValue(loader);
        String phone = (String) in.readValue(loader);
        
        store = new LocalStore(name, merchant_id, offers, logo, latitude, longitude, distance, geo_id,
                can_favorite, address, address2, city, state, zip, phone);
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }
    
    public LocalStore getLocalStore() {
        return store;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(store.getName());
        dest.writeString(store.getMerchantId());
        dest.writeValue(store.getNumOffers());
        dest.writeString(store.getLogo());
        dest.writeDouble(store.getLatitude());
        dest.writeDouble(store.getLongitude());
        dest.writeString(store.getDistance());
        dest.writeString(store.getGeo_id());
        dest.writeValue(store.getCan_favorite());
        dest.writeValue(store.getAddress());
        dest.writeValue(store.getAddress2());
        dest.writeValue(store.getCity());
        dest.writeValue(store.getState());
        dest.writeValue(store.getZip());
        dest.writeValue(store.getPhone());
    }
}
