/*
 * Carries a Promotion across Android Parcel boundaries. writeToParcel flattens nine string fields
 * through the Promotion getters. The Parcel constructor, reached through CREATOR, reads them back
 * in the same order and assigns them straight to the fields of a fresh Promotion.
 */
package com.lornebex.couponsherpa.model;

import android.os.Parcel;
import android.os.Parcelable;

// Parcelable wrapper so a Promotion can be passed between components
public class PromotionParcel implements Parcelable {

	/**
	 * Android reads this static field to rebuild instances from a Parcel; newArray only allocates
	 * an empty typed array.
	 */
	public static final Parcelable.Creator<PromotionParcel> CREATOR = new Parcelable.Creator<PromotionParcel>() {
		public PromotionParcel createFromParcel(Parcel in) {
			return new PromotionParcel(in);
		}

		public PromotionParcel[] newArray(int size) {
			return new PromotionParcel[size];
		}
	};

	private Promotion promotion;

	/**
	 * Reads must follow exactly the order writeToParcel writes; swapping two lines would silently
	 * put, for example, the merchant id into the name.
	 */
	public PromotionParcel(Parcel in) {
		String name = in.readString();
		String merchant_id = in.readString();
		String text = in.readString();
		String type = in.readString();
		String merchant_logo = in.readString();
		String image = in.readString();
		String offer_id = in.readString();
		String offer_image = in.readString();
		String offer_source = in.readString();
		
		promotion = new Promotion();
		promotion.name = name;
		promotion.merchant_id = merchant_id;
		promotion.text = text;
		promotion.type = type;
		promotion.merchant_logo = merchant_logo;
		promotion.image = image;
		promotion.offer_id = offer_id;
		promotion.offer_image = offer_image;
		promotion.offer_source = offer_source;
	}

	public PromotionParcel(Promotion promotion) {
		this.promotion = promotion;
	}
	/**
	 * Zero because only strings are written, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public Promotion getPromotion()
	{
		return promotion;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(promotion.getName());
		dest.writeString(promotion.getMerchantId());
		dest.writeString(promotion.getText());
		dest.writeString(promotion.getType());
		dest.writeString(promotion.getMerchantLogo());
		dest.writeString(promotion.getImage());
		dest.writeString(promotion.getOfferId());
		dest.writeString(promotion.getOfferImage());
		dest.writeString(promotion.getOfferSource());
	}
}
