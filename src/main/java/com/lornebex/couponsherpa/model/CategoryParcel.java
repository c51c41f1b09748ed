/*
 * Wraps a Category so it can travel through an Android Parcel. writeToParcel stores its name, id,
 * logo and offer count, and the Parcel constructor reads them back to build a new Category. The
 * platform reaches that constructor through CREATOR, so both sides must use the same field order.
 */
package com.lornebex.couponsherpa.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryParcel implements Parcelable {


    private CategoryParcel() {}
    
    public CategoryParcel(Category category) {
        this.category = category;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Reordering either side would put the id
     * into the name or the logo into the id.
     */
    public CategoryParcel(Parcel parcel) {
        String name = parcel.readString();
        String category_id = parcel.readString();
        String logo = parcel.readString();
        Integer num_offers = parcel.readInt();
        this.category = new Category(name, category_id, logo, num_offers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.category.getName());
        parcel.writeString(this.category.getCategory_id());
        parcel.writeString(this.category.getLogo());
        parcel.writeInt(this.category.getNum_offers());
    }

    private Category category;

    public Category getCategory() {
        return category;
    }

    public static final Parcelable.Creator<CategoryParcel> CREATOR = new Creator<CategoryParcel>() {
        @Override
        public CategoryParcel createFromParcel(Parcel in) {
            return new CategoryParcel(in);
        }

        @Override
        public CategoryParcel[] newArray(int size) {
            return new CategoryParcel[size];
        }
    };

}
