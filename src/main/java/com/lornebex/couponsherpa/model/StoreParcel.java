/*
 * Moves a Store through a Parcel as name, merchant id, offer count and logo. writeToParcel and the
 * Parcel constructor, reached via CREATOR, must keep that same order and those same types.
 */
package com.lornebex.couponsherpa.model;

import android.os.Parcel;
import android.os.Parcelable;

// Parcelable wrapper so a Store can be passed between components
public class StoreParcel implements Parcelable {

	public static final Parcelable.Creator<StoreParcel> CREATOR = new Parcelable.Creator<StoreParcel>() {
		public StoreParcel createFromParcel(Parcel in) {
			return new StoreParcel(in);
		}

		public StoreParcel[] newArray(int size) {
			return new StoreParcel[size];
		}
	};

	private Store store;

	private StoreParcel() {
	}

	public StoreParcel(Parcel in) {
		String name        = in.readString();
		String merchant_id = in.readString();
		// The offer count travels as a plain int and is boxed back into an Integer here.
		Integer num_offers = in.readInt();
		String logo        = in.readString();

		store = new Store( name, merchant_id, num_offers, logo );
	}

	public StoreParcel(Store store) {
		this.store = store;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public Store getStore() {
		return store;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString( store.getName() );
		dest.writeString( store.getMerchantId() );
		// Unboxes the Integer count for writeInt.
		dest.writeInt( store.getNumOffers() );
		dest.writeString( store.getLogo() );
	}
}
