/*
 * Holds the twelve string fields of one coupon offer, set once by the public constructor and never
 * changed. The presence checks treat null and empty text as absent, and two helpers turn the save
 * percent into a float and the subscribe text into a boolean. toString prints every field in
 * constructor order.
 */
package com.lornebex.couponsherpa;

public class Offer {
	
	/**
	 * Twelve positional placeholders, filled in the same order as the constructor's parameters.
	 */
	private static final String offer_format = "{%1$s, %2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s, %9$s, %10$s, %11$s, %12$s}"; 

	private String name;
	private String merchant_id;
	private String gcg_save_percent;
	private String gcg_buy_url;
	private String offer_id;
	private String offer;
	private String date_end;
	private String code;
	private String subscribe;
	private String image;
	private String source;
	private String page_link;

	private Offer() {
		// never called
	}
	

	public Offer(String name,
			String merchant_id,
			String gcg_save_percent,
			String gcg_buy_url,
			String offer_id,
			String offer,
			String date_end,
			String code,
			String subscribe,
			String image,
			String source,
			String page_link) {

		this.name = name;
		this.merchant_id = merchant_id;
		this.gcg_save_percent = gcg_save_percent;
		this.gcg_buy_url = gcg_buy_url;
		this.offer_id = offer_id;
		this.offer = offer;
		this.date_end = date_end;
		this.code = code;
		this.subscribe = subscribe;
		this.image = image;
		this.source = source;
		this.page_link = page_link;
	}
	
	public String getName() {
		return name;
	}

	public String getMerchantId() {
		return merchant_id;
	}

	public String getGcgSavePercent() {
		return gcg_save_percent;
	}

	public String getGcgBuyUrl() {
		return gcg_buy_url;
	}
	
	public String getOffer_id() {
		return offer_id;
	}

	public String getOffer() {
		return offer;
	}
	
	public String getDate_end() {
		return date_end;
	}

	public String getCode() {
		return code;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public String getImage() {
		return image;
	}

	public String getSource() {
		return source;
	}

	public String getPage_link() {
		return page_link;
	}
	

	/**
	 * Returns 0 when the value is null or cannot be parsed, e.g. "12.5" gives 12.5 but "25%"
	 * throws NumberFormatException, is logged, and gives 0.
	 */
	public float getGcgSavePercentInteger() {
		float result = 0;
		
		if (gcg_save_percent == null) {
			return result;
		}
		
		try {
			result = Float.parseFloat(gcg_save_percent);
		} catch (NumberFormatException e) {
			MyLog.w("Could not parse gcg_save_percent");
			MyLog.w(e.getMessage());
		}
		return result;
	}

	/**
	 * Null and "" both count as no end date; the same rule holds for code, image and source.
	 */
	public boolean hasDateEnd() {
		return (date_end != null && !date_end.equals("")); 
	}

	public boolean hasCode() {
		return (code != null && !code.equals(""));
	}
	
	public boolean hasImage() {
		return (image != null && !image.equals(""));		
	}
	
	public boolean hasSource() {
		return (source != null && !source.equals(""));		
	}
	
	public boolean isSubscription() {
		// True only for "true" in any letter case; null, "yes" or "1" give false.
		return Boolean.parseBoolean(subscribe);
	}
	
	@Override
	public String toString() {
		// A null field is rendered as the text "null".
		return String.format(
				offer_format,
				name,
				merchant_id,
				gcg_save_percent,
				gcg_buy_url,
				offer_id,
				offer,
				date_end,
				code,
				subscribe,
				image,
				source,
				page_link);	
	}
}
