package com.lornebex.couponsherpa.model;

public class LocalStoreOfferList {
    
    /**
     * Only errors is set. offers is null, and getLocalStore would build a store from null fields.
     */
    public static LocalStoreOfferList newLocalStoreOfferListWithError(String error) {
        LocalStoreOfferList localStoreOfferList = new LocalStoreOfferList();
        localStoreOfferList.errors = new String[] { error };
        return localStoreOfferList;
    }
    
    private String[] errors;
    private Offer[] offers;
    
    private String name;
    private String merchant_id;
    private String logo;
    private Double latitude;
    private Double longitude;
    private String distance;
    private String geo_id;
    private int num_offers;
    private int can_favorite;
    private String address;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String phone;
    
    public String[] getErrors() {
        return errors;
    }
    
    /**
     * Builds a new LocalStore on every call. num_offers and can_favorite are primitives, so a
     * missing value arrives as 0 rather than null. can_favorite is 1 or 0, as in the store list.
     */
    public LocalStore getLocalStore() {
        return new LocalStore(name, merchant_id, num_offers, logo, latitude, longitude, distance, geo_id,
                can_favorite == 1, address, address2, city, state, zip, phone);
    }
    
    public Offer[] getOffers() {
        return offers;
    }
    
}
