/*
 * Carries a Category through Intent extras. writeToParcel writes the name, id, logo and offer
 * count in that order, and the Parcel constructor reads them back in the same order, so the two
 * must change together. CREATOR is what Android uses to rebuild the object.
 */
package com.lornebex.couponsherpa;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryParcel implements Parcelable {
	
	private Category category;
	
	//hide default constructor
	@SuppressWarnings("unused")
	private CategoryParcel() {
		
	}
	
	public CategoryParcel(Category category) {
		this.category = category;
	}
	
	public CategoryParcel(Parcel parcel) {
		
		String name = parcel.readString();
		String category_id = parcel.readString();
		String logo = parcel.readString();
		// readInt's value is boxed so the Integer constructor of Category is used, not the String
		// one.
		Integer num_offers = parcel.readInt();
	
		category = new Category(name, category_id, logo, num_offers);
	}

	public static final Parcelable.Creator<CategoryParcel> CREATOR
    = new Parcelable.Creator<CategoryParcel>() {
	    public CategoryParcel createFromParcel(Parcel in) {
	    	return new CategoryParcel(in);
	    }
	
	    public CategoryParcel[] newArray(int size) {
	        return new CategoryParcel[size];
	    }
	};
	
	@Override
	public int describeContents() {
	    // Returns 0 because no file descriptors are written.
	    return 0;
	}
	
	public void writeToParcel(Parcel parcel, int flags) {
	
		parcel.writeString(category.getName());
		parcel.writeString(category.getCategory_id());
		parcel.writeString(category.getLogo());
		parcel.writeInt(category.getNum_offers());
	
	}

	public Category getCategory() {
		return category;
	}

}
