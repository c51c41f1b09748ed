/*
 * Static builders that turn JSON objects into Category, Store and LocalStore, merge two
 * LocalStores, and join two Offers into one. Each JSON builder reads every field in its own try
 * block, so a missing key leaves only that field null instead of failing the whole object. A
 * builder throws IllegalArgumentException only when every field it reads came out null. The
 * sentinel builders pass the given name twice and -1 to the store constructors, and reject a null
 * name.
 */
package com.lornebex.couponsherpa.model;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
final public class Factory {

	private static final String tag = "Factory";

	public static Store buildSentinelStore(String name) {

		if (name == null) {
			throw new IllegalArgumentException("name may not be null");
		}

		return new Store(name, name, -1);
	}

	public static LocalStore buildSentinelLocalStore(String name) {

		if (name == null) {
			throw new IllegalArgumentException("name may not be null");
		}

		return new LocalStore(name, name, -1);
	}

	public static Category buildCategory(JSONObject cjo) {

		String name = null;

		try {
			// getString throws JSONException for an absent key; catching it leaves the field null.
			name = cjo.getString(Category.K.name);
		} catch (JSONException e) {
			// not an error
		}

		String category_id = null;
		try {
			category_id = cjo.getString(Category.K.category_id);
		} catch (JSONException e) {
			// not an error
		}

		String logo = null;
		try {
			logo = cjo.getString(Category.K.logo);
		} catch (JSONException e) {
			// not an error
		}

		String numOffers = null;
		try {
			numOffers = cjo.getString(Category.K.num_offers);
		} catch (JSONException e) {
			// not an error
		}

		// For example, {} throws here, while {"logo":"x"} builds a Category with only a logo and a
		// count of 0.
		if ((name == null) && (category_id == null) && (logo == null) &&
				(numOffers == null)) {
			throw new IllegalArgumentException(String.format("The given JSONObject \"%1$s\" could not be used to construct a valid Category or \"errors\" list.", cjo.toString()));
		}

		return new Category(name, category_id, logo, numOffers);
	}

	public static Store buildStore(JSONObject sjo) throws IllegalArgumentException {

		String name = null;
		try {
			name = sjo.getString("name");
		} catch (JSONException e) {
			// not an error
		}

		String merchant_id = null;
		try {
			merchant_id = sjo.getString("merchant_id");
		} catch (JSONException e) {
			// not an error
		}

		Integer num_offers = null;
		try {
			// The count is read as a string and parsed: "7" gives 7; "seven" or a missing key
			// leaves null, so it does not count as a field that was read.
			num_offers = Integer.parseInt(sjo.getString("num_offers"));
		} catch (JSONException | NumberFormatException e) {
			// not an error
		}

		String logo = null;
		try {
			logo = sjo.getString("logo");
		} catch (JSONException e) {
			// not an error
		}

		if ((name == null) && (merchant_id == null) && (num_offers == null) && (logo == null)) {
			throw new IllegalArgumentException(String.format("The given JSONObject \"%1$s\" could not be used to construct a valid Store or \"errors\" list.", sjo.toString()));
		}

		return new Store(name, merchant_id, num_offers, logo);
	}

	public static LocalStore buildLocalStore(JSONObject sjo) throws IllegalArgumentException {

		String name = null;
		try {
			name = sjo.getString("name");
		} catch (JSONException e) {
			// not an error
		}

		String merchant_id = null;
		try {
			merchant_id = sjo.getString("merchant_id");
		} catch (JSONException e) {
			// not an error
		}

		Integer num_offers = null;
		try {
			// This builder reads the count with getInt, whereas buildStore reads it with getString
			// and parses it.
			num_offers = sjo.getInt("num_offers");
		} catch (JSONException e) {
			// not an error
		}

		String logo = null;
		try {
			logo = sjo.getString("logo");
		} catch (JSONException e) {
			// not an error
		}

		Double latitude = null;
		try {
			latitude = sjo.getDouble("latitude");
		} catch (JSONException e) {
			// not an error
		}

		Double longitude = null;
		try {
			longitude = sjo.getDouble("longitude");
		} catch (JSONException e) {
			// not an error
		}

		String distance = null;
		try {
			distance = sjo.getString("distance");
		} catch (JSONException e) {
			// not an error
		}

		String geo_id = null;
		try {
			geo_id = sjo.getString("geo_id");
		} catch (JSONException e) {
			// not an error
		}

		Boolean can_favorite = null;
		try {
			// True only for the value 1: 0 or 2 give false, and a missing key leaves null.
			Integer cf = sjo.getInt("can_favorite");
			 can_favorite = ((cf != null) && (cf == 1));
		} catch (JSONException e) {
			// not an error
		}

		String address = null;
		try {
			address = sjo.getString("address");
		} catch (JSONException e) {
			// not an error
		}
		String address2 = null;
		try {
			address2 = sjo.getString("address2");
		} catch (JSONException e) {
			// not an error
		}
		String city = null;
		try {
			city = sjo.getString("city");
		} catch (JSONException e) {
			// not an error
		}
		String state = null;
		try {
			state = sjo.getString("state");
		} catch (JSONException e) {
			// not an error
		}
		String zip = null;
		try {
			zip = sjo.getString("zip");
		} catch (JSONException e) {
			// not an error
		}
		String phone = null;
		try {
			phone = sjo.getString("phone");
		} catch (JSONException e) {
			// not an error
		}

		// Throws only when all fifteen fields are null; any single readable key is enough to build
		// a LocalStore.
		if ((name == null) && (merchant_id == null) && (num_offers == null) &&
				(logo == null) && (latitude == null) && (longitude == null) &&
				(distance == null) && (geo_id == null) && (can_favorite == null) &&
				(address == null) && (address2 == null) && (city == null) &&
				(state == null) && (zip == null) && (phone == null)) {
			throw new IllegalArgumentException(String.format("The given JSONObject \"%1$s\" could not be used to construct a valid LocalStore or \"errors\" list.", sjo.toString()));
		}

		return new LocalStore(name, merchant_id, num_offers, logo, latitude,
				longitude, distance, geo_id, can_favorite, address, address2,
				city, state, zip, phone);
	}

	/**
	 * oA wins each field it has; oB fills only oA's null fields. If one argument is null, the
	 * result is a copy of the other through the copy constructor; if both are null, it throws. For
	 * example, oA.name null and oB.name "X" give "X", while oA.city "A" and oB.city "B" give "A".
	 */
	public static LocalStore mergeLocalStores(LocalStore oA, LocalStore oB) {

		if ((oA == null) && (oB == null)) {
			throw new IllegalArgumentException("We require at lease one LocalStore for data.");
		} else if (oA == null) {
			return new LocalStore(oB);
		} else if (oB == null) {
			return new LocalStore(oA);
		} else {
			String name = (oA.name == null) ? oB.name : oA.name;
			String merchant_id = (oA.merchant_id == null) ? oB.merchant_id :
					oA.merchant_id;
			Integer num_offers = (oA.num_offers == null) ? oB.num_offers :
					oA.num_offers;
			String logo = (oA.logo == null) ? oB.logo : oA.logo;
			Double latitude = (oA.latitude == null) ? oB.latitude : oA.latitude;
			Double longitude = (oA.longitude == null) ? oB.longitude :
					oA.longitude;
			String distance = (oA.distance == null) ? oB.distance : oA.distance;
			String geo_id = (oA.geo_id == null) ? oB.geo_id : oA.geo_id;
			// Unlike the other fields, this one is true if either store allows it, rather than
			// preferring oA.
			Boolean can_favorite = oA.getCan_favorite() || oB.getCan_favorite();
			String address = (oA.address == null) ? oB.address : oA.address;
			String address2 = (oA.address2 == null) ? oB.address2 :
					oA.address2;
			String city = (oA.city == null) ? oB.city : oA.city;
			String state = (oA.state == null) ? oB.state : oA.state;
			String zip = (oA.zip == null) ? oB.zip : oA.zip;
			String phone = (oA.phone == null) ? oB.phone : oA.phone;

			return new LocalStore(name, merchant_id, num_offers, logo, latitude,
					longitude, distance, geo_id, can_favorite, address,
					address2, city, state, zip, phone);
		}
	}

	/**
	 * Takes store-side fields from o1 (name, merchant id and the two gcg values) and offer-side
	 * fields from o2 (id, text, end date, code and links). Both arguments are required, and it
	 * throws when all fifteen resulting fields are null.
	 */
	public static Offer buildOffer(Offer o1, Offer o2) throws
			IllegalArgumentException {

		if (o1 == null) {
			throw new IllegalArgumentException("store is null");
		}

		if (o2 == null) {
			throw new IllegalArgumentException("offer is null");
		}

		String name = null;
		// The name falls back in order: o1's name, then o1's merchant name, then o2's name.
		if (o1.hasName()) {
			name = o1.getName();
		} else if (o1.hasMerchantName()) {
			name = o1.getMerchantName();
		} else {
			name = o2.getName(); // preserves null state if that's the case
		}


		String merchant_id = o1.getMerchantId();
		String gcg_save_percent = o1.getGcgSavePercent();
		String gcg_buy_url = o1.getGcgBuyUrl();
		String offer_id = o2.getOffer_id();
		String offer = o2.getOffer();
		String date_end = o2.getDate_end();
		String code = o2.getCode();
		String subscribe = o2.getSubscribe();
		// o2's logo is preferred; o1's logo is used only when o2 reports none.
		String logo = o2.hasLogo() ? o2.getLogo() : o1.getLogo();
		String image = o2.getImage();
		String source = o2.getSource();
		String page_link = o2.getPage_link();
		String link = o2.getLink();
		String type = o2.getType();

		if ((name == null) && (merchant_id == null) &&
				(gcg_save_percent == null) && (gcg_buy_url == null) &&
				(offer_id == null) && (offer == null) && (date_end == null) &&
				(code == null) && (subscribe == null) && (logo == null) &&
				(image == null) && (source == null) && (page_link == null) &&
				(link == null) && (type == null)) {
			throw new IllegalArgumentException("The given Offers are empty.");
		}

		return new Offer(name, merchant_id, gcg_save_percent, gcg_buy_url, offer_id, offer,
				date_end, code, subscribe, logo, image, source, page_link, link,
				type);
	}
}
