/*
 * Wraps an Offer so it can travel in an intent extra. writeToParcel writes twelve Offer strings in
 * a fixed order, and the private Parcel constructor reads them back in that same order into a new
 * Offer. CREATOR is the hook Android uses to rebuild an OfferParcel, and getOffer hands back the
 * wrapped offer.
 */
package com.lornebex.couponsherpa;

import android.os.Parcel;
import android.os.Parcelable;

public class OfferParcel implements Parcelable {
	
	private Offer offer;
	
	private OfferParcel() {};
	
	public OfferParcel(Offer offer) {
		this.offer = offer;
	}
	
	/**
	 * Read order must match writeToParcel field for field; swapping two reads would silently put
	 * values in the wrong Offer fields.
	 */
	private OfferParcel(Parcel in) {
		String name = in.readString();
		String merchant_id = in.readString();
		String gcgSavePercent = in.readString();
		String gcgBuyUrl = in.readString();
		String offer_id = in.readString();
		String offerText = in.readString();
		String date_end = in.readString();
		String code = in.readString();
		String subscribe = in.readString();
		String image = in.readString();
		String source = in.readString();
		String page_link = in.readString();
		
		offer = new Offer(name, merchant_id, gcgSavePercent, gcgBuyUrl, offer_id, offerText, 
				date_end, code, subscribe, image, source, page_link);
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(offer.getName());
		dest.writeString(offer.getMerchantId());
		dest.writeString(offer.getGcgSavePercent());
		dest.writeString(offer.getGcgBuyUrl());
		dest.writeString(offer.getOffer_id());
		dest.writeString(offer.getOffer());
		dest.writeString(offer.getDate_end());
		dest.writeString(offer.getCode());
		dest.writeString(offer.getSubscribe());
		dest.writeString(offer.getImage());
		dest.writeString(offer.getSource());
		dest.writeString(offer.getPage_link());
	}
	
	/**
	 * Must be a public static field named CREATOR for Android to unparcel this type.
	 */
	public static final Parcelable.Creator<OfferParcel> CREATOR = new Parcelable.Creator<OfferParcel>() {
	
	@Override
	public OfferParcel createFromParcel(Parcel source) {
		return new OfferParcel(source);
	}
	
	@Override
	public OfferParcel[] newArray(int size) {
		return new OfferParcel[size];
	}
};
	
	public Offer getOffer() {
		return offer;
	}
}
