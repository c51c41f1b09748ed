/*
 * Wraps a Store so it can travel in an Intent or Bundle, writing its name, merchant id and offer
 * count and rebuilding a new Store from those three values.
 */
package com.lornebex.couponsherpa;

import android.os.Parcel;
import android.os.Parcelable;

public class StoreParcel implements Parcelable {

  private Store store;

  @SuppressWarnings("unused")
  private StoreParcel() {}

  public StoreParcel(Store store) {
    this.store = store;
  }

  public StoreParcel(Parcel in) {
    String name = in.readString();
    String merchant_id = in.readString();
    // Read in exactly the order writeToParcel writes; only these three values travel, and the
    // offer count must not be null when written.
    Integer num_offers = in.readInt();
    store = new Store(name, merchant_id, num_offers);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(store.getName());
    dest.writeString(store.getMerchantId());
    dest.writeInt(store.getNumOffers());
  }


  public static final Parcelable.Creator<StoreParcel> CREATOR = new Parcelable.Creator<StoreParcel>() {

      @Override
      public StoreParcel createFromParcel(Parcel parcel) {
        return new StoreParcel(parcel);
      }

      @Override
      public StoreParcel[] newArray(int size) {
        return new StoreParcel[size];
      }
  };
  
  public Store getStore() {
    return this.store;
  }

}
