/*
 * Lets an Offer cross Android component boundaries by writing its 23 string fields to a Parcel and
 * reading them back into a new Offer. The write and read sequences must list the fields in the
 * same order, because the Parcel holds values without names; a new field has to go in at the same
 * position in both. isHeader and the cached end date are not written, so a rebuilt offer reports
 * isHeader false and parses date_end again when asked.
 */
package com.lornebex.couponsherpa.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OfferParcel implements Parcelable {
    
    /**
     * Called by the Android framework to rebuild instances and arrays; it is the only caller of
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<OfferParcel> CREATOR
            = new Parcelable.Creator<OfferParcel>() {
        @Override
        public OfferParcel createFromParcel(Parcel in) {
            return new OfferParcel(in);
        }
        
        @Override
        public OfferParcel[] newArray(int size) {
            return new OfferParcel[size];
        }
    };
    
    private Offer offer;
    
    @SuppressWarnings("unused")
    private OfferParcel() { }
    
    public OfferParcel(Offer offer) {
        this.offer = offer;
    }
    
    /**
     * Reads in writeToParcel's order and passes the values to Offer's protected full constructor;
     * readString gives back null where null was written, so absent fields stay absent.
     */
    private OfferParcel(Parcel in) {
        String name = in.readString();
        String merchant_id = in.readString();
        String merchant_name = in.readString();
        String merchant_image = in.readString();
        String gcg_save_percent = in.readString();
        String gcg_buy_url = in.readString();
        String offer_id = in.readString();
        String offer = in.readString();
        String offer_image = in.readString();
        String offer_source = in.readString();
        String date_end = in.readString();
        String code = in.readString();
        String subscribe = in.readString();
        String logo = in.readString();
        String image = in.readString();
        String source = in.readString();
        String page_link = in.readString();
        String link = in.readString();
        String blurb = in.readString();
        String type = in.readString();
        String more_type = in.readString();
        String more_category_id = in.readString();
        String more_icon = in.readString();
        
        this.offer = new Offer(name, merchant_id, merchant_name, merchant_image, gcg_save_percent,
                gcg_buy_url, offer_id, offer, offer_image, offer_source, date_end, code, subscribe,
                logo, image, source, page_link, link, blurb, type, more_type, more_category_id, more_icon);
    }
    
    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }
    
    public Offer getOffer() {
        return offer;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here must line up, field for field, with a read in the Parcel constructor.
        dest.writeString(offer.getName());
        dest.writeString(offer.getMerchantId());
        dest.writeString(offer.getMerchantName());
        dest.writeString(offer.getMerchantImage());
        dest.writeString(offer.getGcgSavePercent());
        dest.writeString(offer.getGcgBuyUrl());
        dest.writeString(offer.getOffer_id());
        dest.writeString(offer.getOffer());
        dest.writeString(offer.getOfferImage());
        dest.writeString(offer.getOfferSource());
        dest.writeString(offer.getDate_end());
        dest.writeString(offer.getCode());
        dest.writeString(offer.getSubscribe());
        dest.writeString(offer.getLogo());
        dest.writeString(offer.getImage());
        dest.writeString(offer.getSource());
        dest.writeString(offer.getPage_link());
        dest.writeString(offer.getLink());
        dest.writeString(offer.getBlurb());
        dest.writeString(offer.getType());
        dest.writeString(offer.getMoreType());
        dest.writeString(offer.getMoreCategoryId());
        dest.writeString(offer.getMoreIcon());
    }
    
}
