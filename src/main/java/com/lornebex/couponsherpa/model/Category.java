/*
 * Holds one category's name, id, logo and offer count, and moves it across components through a
 * Parcel. Equality and hash code look only at category_id, so two entries with the same id but
 * different names compare equal. The id "0" marks the "All" category. Both public constructors
 * turn a missing count into 0, but a Parcel keeps a null count apart from 0 with a flag byte.
 */
package com.lornebex.couponsherpa.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Represents one category and its number of offers.
 */

public class Category implements Parcelable {

	public static final String tag = "Category";
	private static final String CATEGORY_ID_ALL = "0";
	/**
	 * For example, name "Food", id "12", logo "f.png" and count 40 render as "{Food 12 f.png 40}";
	 * a null count prints as "null".
	 */
	private static final String category_format = "{%1$s %2$s %3$s %4$d}";

	private String name, category_id, logo;
	private Integer num_offers;

	/**
	 * JSON key names that Factory.buildCategory reads for each field.
	 */
	public final class K {
		public static final String name = "name";
		public static final String category_id = "category_id";
		public static final String logo = "logo";
		public static final String num_offers = "num_offers";
	}

	private Category() {
	}

	public Category(String name, String category_id, String logo, Integer num_offers) {
		this.name = name;
		this.category_id = category_id;
		this.logo = logo;
		// A null count is stored as 0, so objects from this constructor never hold null.
		this.num_offers = (num_offers == null) ? 0 : num_offers;
	}

	public Category(String name, String category_id, String logo, String numOffers) {
		this.name = name;
		this.category_id = category_id;
		this.logo = logo;

		// "15" gives 15; "abc" logs the error and keeps 0; null skips parsing and keeps 0.
		Integer local_num_offers = 0; // default
		if (numOffers != null) {
			try {
				local_num_offers = Integer.parseInt(numOffers);
			} catch (final NumberFormatException e) {
				Log.e(tag, "Error! Could not parse " + numOffers + " as integer.");
			}
		}
		this.num_offers = local_num_offers;
	}

	protected Category(Parcel in) {
		name = in.readString();
		category_id = in.readString();
		logo = in.readString();
		// Must read in the same order writeToParcel writes: three strings, a flag byte, then the
		// int only when the flag is not 0.
		num_offers = (in.readByte() == 0x00) ? null : in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof Category)) return false;
		if (o == this) return true;
		// Two categories whose ids are both null count as equal.
		return category_id == null ? ((Category) o).category_id == null : category_id.equals(((Category) o).category_id);
	}

	public String getCategory_id() {
		return category_id;
	}

	public String getLogo() {
		return logo;
	}



	public String getName() {
		return name;
	}

	public Integer getNum_offers() {
		return num_offers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Uses the same single field as equals, so equal categories hash alike.
		return category_id == null ? 0 : category_id.hashCode();
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public Boolean isAll() {
		return CATEGORY_ID_ALL.equals(category_id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return String.format(category_format,
				name,
				category_id,
				logo,
				num_offers
		);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(category_id);
		dest.writeString(logo);
		// The flag byte lets the Parcel constructor bring back a null count instead of 0.
		if (num_offers == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeInt(num_offers);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
