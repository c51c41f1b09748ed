/*
 * Holds a promotion record as nine text fields with read-only getters. Nothing here assigns the
 * fields; because they are protected, they can be set from subclasses or from code in this
 * package.
 */
package com.lornebex.couponsherpa.model;

public class Promotion {
    
    protected String image;
    protected String merchant_id;
    protected String merchant_logo;
    protected String name;
    protected String offer_id;
    protected String offer_image;
    protected String offer_source;
    protected String text;
    /**
     * Each getter returns its field as stored, or null if it was never set.
     */
    protected String type;
    
    public String getImage() {
        return image;
    }
    
    public String getMerchantId() {
        return merchant_id;
    }
    
    public String getMerchantLogo() {
        return merchant_logo;
    }
    
    public String getName() {
        return name;
    }
    
    public String getOfferId() {
        return offer_id;
    }
    
    public String getOfferImage() {
        return offer_image;
    }
    
    public String getOfferSource() {
        return offer_source;
    }
    
    public String getText() {
        return text;
    }
    
    public String getType() {
        return type;
    }
    
}
