/*
 * Holds one offer entry, and also serves as two kinds of non-offer row: a section header marked by
 * isHeader, and a "more" row marked by a non-null more_type. Each constructor fills a different
 * subset of fields and leaves the rest null, so the has-methods guard against null and empty text.
 * The end date arrives as text and is parsed to a Date on first request, then cached. OfferParcel
 * writes the 23 string fields through the getters and rebuilds an offer through the protected full
 * constructor.
 */
package com.lornebex.couponsherpa.model;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Offer {
    
    /**
     * Twenty %s slots whose order must match the arguments in toString; isHeader and the three
     * more_ fields are left out.
     */
    private static final String offer_format = "{name: %s, merchant_id: %s, merchant_name: %s, merchant_image: %s, gcg_save_percent: %s, gcg_buy_url: %s, offer_id : %s, offer : %s, offer_image: %s, offer_source: %s, date_end : %s, code : %s, subscribe : %s, logo: %s, image : %s, source : %s, page_link: %s, link: %s, blurb: %s, type: %s}";
    
    /**
     * Key names equal to the field names, one per field except date_end_, isHeader and the three
     * more_ fields.
     */
    public final class K {
        public static final String blurb = "blurb";
        public static final String code = "code";
        public static final String date_end = "date_end";
        public static final String gcg_buy_url = "gcg_buy_url";
        public static final String gcg_save_percent = "gcg_save_percent";
        public static final String image = "image";
        public static final String link = "link";
        public static final String logo = "logo";
        public static final String merchant_id = "merchant_id";
        public static final String merchant_image = "merchant_image";
        public static final String merchant_name = "merchant_name";
        public static final String name = "name";
        public static final String offer = "offer";
        public static final String offer_id = "offer_id";
        public static final String offer_image = "offer_image";
        public static final String offer_source = "offer_source";
        public static final String page_link = "page_link";
        public static final String source = "source";
        public static final String subscribe = "subscribe";
        public static final String type = "type";
    }
    
    /**
     * Log tag for the parse warnings in getGcgSavePercentInteger.
     */
    public static final String tag = "Offer";
    
    /**
     * SimpleDateFormat pattern: four or more M letters give the full month name, followed by a
     * two-digit day and a four-digit year.
     */
    public static final String TopOfferDateFormat = "MMMMM dd, yyyy";
    
    /**
     * A header row carries only its title and isHeader true; every other field stays null.
     */
    public static Offer newHeaderOfferWithTitle(String title) {
        return new Offer(title);
    }
    
    /**
     * A store row carries only the name, merchant id and logo, with isHeader false.
     */
    public static Offer newStoreOffer(String merchantName, String merchantId, String merchantLogo) {
        return new Offer(merchantName, merchantId, merchantLogo);
    }
    
    private String blurb;
    private String code;
    /**
     * Cached result of getDateEnd; stays null until a parse succeeds.
     */
    private Date date_end_; // Calculated field to support Date conversion.
    private String date_end;
    
    /**
     * True only for rows built through newHeaderOfferWithTitle.
     */
    private boolean isHeader = false;
    
    private String page_link;
    private String gcg_buy_url;
    private String gcg_save_percent;
    private String image;
    private String link;
    private String logo;
    private String merchant_id;
    private String merchant_image;
    private String merchant_name;
    private String name;
    private String offer;
    private String offer_id;
    private String offer_image;
    private String offer_source;
    private String source;
    private String subscribe;
    private String type;
    private String more_type;
    private String more_category_id;
    private String more_icon;
    
    /**
     * Sets all 23 string fields; OfferParcel, in this package, uses it to rebuild an offer in the
     * order the fields were written.
     */
    protected Offer(String name, String merchant_id, String merchant_name, String merchant_image,
            String gcg_save_percent, String gcg_buy_url, String offer_id, String offer,
            String offer_image, String offer_source, String date_end, String code, String subscribe,
            String logo, String image, String source, String page_link, String link, String blurb,
            String type, String more_type, String more_category_id, String more_icon) {
        this.name = name;
        this.merchant_id = merchant_id;
        this.merchant_name = merchant_name;
        this.merchant_image = merchant_image;
        this.gcg_save_percent = gcg_save_percent;
        this.gcg_buy_url = gcg_buy_url;
        this.offer_id = offer_id;
        this.offer = offer;
        this.offer_image = offer_image;
        this.offer_source = offer_source;
        this.date_end = date_end;
        this.code = code;
        this.subscribe = subscribe;
        this.logo = logo;
        this.image = image;
        this.source = source;
        this.page_link = page_link;
        this.link = link;
        this.blurb = blurb;
        this.type = type;
        this.more_type = more_type;
        this.more_category_id = more_category_id;
        this.more_icon = more_icon;
    }
    
    /**
     * Builds a "more" row with only these four fields set; isMoreOffer is true whenever more_type
     * is non-null.
     */
    public Offer(String more_type, String more_category_id, String more_icon, String name) {
        this.more_type = more_type;
        this.more_category_id = more_category_id;
        this.more_icon = more_icon;
        this.name = name;
    }
    
    /**
     * Leaves merchant_name, merchant_image, offer_image, offer_source, blurb and the more_ fields
     * null.
     */
    public Offer(String name, String merchant_id, String gcg_save_percent, String gcg_buy_url,
            String offer_id, String offer, String date_end, String code,
            String subscribe, String logo, String image, String source, String page_link, String link,
            String type) {
        this.name = name;
        this.merchant_id = merchant_id;
        this.gcg_save_percent = gcg_save_percent;
        this.gcg_buy_url = gcg_buy_url;
        this.offer_id = offer_id;
        this.offer = offer;
        this.date_end = date_end;
        this.code = code;
        this.subscribe = subscribe;
        this.logo = logo;
        this.image = image;
        this.source = source;
        this.page_link = page_link;
        this.link = link;
        this.type = type;
    }
    
    /**
     * Leaves name, date_end, code, logo, image and both link fields null, so hasName, hasDateEnd,
     * hasCode and the other matching checks return false.
     */
    public Offer(String offer_id, String merchant_id, String merchant_name, String merchant_image,
            String offer, String blurb, String offer_image, String offer_source, String type) {
        this.offer_id = offer_id;
        this.merchant_id = merchant_id;
        this.merchant_name = merchant_name;
        this.merchant_image = merchant_image;
        this.offer = offer;
        this.blurb = blurb;
        this.offer_image = offer_image;
        this.offer_source = offer_source;
        this.type = type;
    }
    
    private Offer() {}
    
    /**
     * Only name is set, so a header's title is read through getName.
     */
    private Offer(String title) {
        this.name = title;
        this.isHeader = true;
    }
    
    private Offer(String name, String id, String logo) {
        this.name = name;
        this.merchant_id = id;
        this.logo = logo;
    }
    
    public String getBlurb() {
        return blurb;
    }
    
    public String getCode() {
        return code;
    }
    
    /**
     * The format is applied only until a parse succeeds; after that the cached Date is returned
     * even if a different format is passed. A ParseException leaves the cache null, so the next
     * call parses again.
     */
    public Date getDateEnd(SimpleDateFormat dateFormat) throws ParseException {
        if (date_end_ != null)
            return date_end_;
            
        date_end_ = dateFormat.parse(date_end);
        return date_end_;
    }
    
    public String getDate_end() {
        return date_end;
    }
    
    public String getGcgBuyUrl() {
        return gcg_buy_url;
    }
    
    public String getGcgSavePercent() {
        return gcg_save_percent;
    }
    
    /**
     * Null text returns 0 without logging, and a parse failure returns 0 after logging two
     * warnings. Example: "12.5" gives 12.5f and "abc" gives 0f.
     */
    public float getGcgSavePercentInteger() {
        float savePercent = 0f;
        
        if (gcg_save_percent == null)
            return savePercent;
        
        try {
            savePercent = Float.parseFloat(gcg_save_percent);
        }
        catch (NumberFormatException e) {
            Log.w(tag, "Could not parse gcg_save_percent");
            Log.w(tag, e.getMessage());
        }
        
        return savePercent;
    }
    
    public String getImage() {
        return image;
    }
    
    public String getLink() {
        return link;
    }
    
    public String getLogo() {
        return logo;
    }
    
    public String getMerchantId() {
        return merchant_id;
    }
    
    public String getMerchantImage() {
        return merchant_image;
    }
    
    public String getMerchantName() {
        return merchant_name;
    }
    
    public String getMoreCategoryId() {
        return more_category_id;
    }
    
    public String getMoreIcon() {
        return more_icon;
    }
    
    public String getMoreType() {
        return more_type;
    }
    
    public String getName() {
        return name;
    }
    
    public String getOffer() {
        return offer;
    }
    
    public String getOfferImage() {
        return offer_image;
    }
    
    public String getOfferSource() {
        return offer_source;
    }
    
    public String getOffer_id() {
        return offer_id;
    }
    
    public String getPage_link() {
        return page_link;
    }
    
    public String getSource() {
        return source;
    }
    
    public String getSubscribe() {
        return subscribe;
    }
    
    public String getType() {
        return type;
    }
    
    /**
     * Null and empty text both count as absent here and in the other has-methods;
     * TextUtils.isEmpty in hasMerchantName and hasType applies the same rule.
     */
    public boolean hasCode() {
        return (code != null) && (code.length() > 0);
    }
    
    public boolean hasDateEnd() {
        return (date_end != null) && (date_end.length() > 0);
    }
    
    public boolean hasImage() {
        return (image != null) && (image.length() > 0);
    }
    
    public boolean hasLink() {
        return (link != null) && (link.length() > 0);
    }
    
    public boolean hasLogo() {
        return (logo != null) && (logo.length() > 0);
    }
    
    public boolean hasMerchantName() {
        return !TextUtils.isEmpty(merchant_name);
    }
    
    public boolean hasName() {
        return (name != null) && (name.length() > 0);
    }
    
    public boolean hasPageLink() {
        return (page_link != null) && (page_link.length() > 0);
    }
    
    public boolean hasSource() {
        return (source != null) && (source.length() > 0);
    }
    
    public boolean hasType() {
        return !TextUtils.isEmpty(type);
    }
    
    public boolean isHeader() {
        return isHeader;
    }
    
    /**
     * Only more_type decides this; the other more_ fields may still be null.
     */
    public boolean isMoreOffer() {
        return (more_type != null);
    }
    
    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; null, "1" or "yes" give
     * false.
     */
    public boolean isSubscription() {
        return Boolean.parseBoolean(subscribe);
    }
    
    /**
     * These four setters are the only way to change an offer's fields after construction, apart
     * from the date cache filled by getDateEnd.
     */
    public void setLogo(String logo) {
        this.logo = logo;
    }
    
    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    @Override
    public String toString() {
        // A null field prints as "null".
        return String.format(offer_format,
                name, merchant_id, merchant_name, merchant_image, gcg_save_percent, gcg_buy_url, offer_id,
                offer, offer_image, offer_source, date_end, code, subscribe, logo, image, source, page_link,
                link, blurb, type);
    }
}
