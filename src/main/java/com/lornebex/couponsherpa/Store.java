/*
 * Holds one store's name, merchant id, offer count and a URL slug built from the name. Stores sort
 * case-insensitively by name, with the offer count breaking ties. A store whose name equals its
 * merchant id and whose count is -1 is treated as a sentinel.
 */
package com.lornebex.couponsherpa;

import java.io.UnsupportedEncodingException;

public class Store implements Comparable<Store> {
    /**
     * Example: Store("Acme", "42", 5) prints "{Acme, 42, 5} (null)", because that constructor
     * leaves slug unset and toString reads the field rather than calling getSlug().
     */
    private static final String store_format = "{%1$s, %2$s, %3$s} (%4$s)";

    private String name;
    private String merchant_id;
    private Integer num_offers;
    private String slug;

    private Store() {
        this.slug = null;
    }

    /**
     * getSlug() on the source fills in its slug if it was still null; the source's name and
     * merchant id must be non-null for new String to succeed.
     */
    public Store(Store store) {
        this.name = new String(store.getName());
        this.merchant_id = new String(store.getMerchantId());
        this.num_offers = store.getNumOffers();
        this.slug = new String(store.getSlug());
    }

    public Store(String name, String merchant_id, Integer num_offers) {
        this.slug = null;
        this.name = name;
        this.merchant_id = merchant_id;
        this.num_offers = num_offers;
    }

    /**
     * A count that does not parse, such as "abc", becomes 0. The slug is built eagerly here and
     * falls back to "store-" plus the merchant id, for example "store-42".
     */
    public Store(String name, String merchant_id, String num_offers) {
        this.slug = null;
        this.name = name;
        this.merchant_id = merchant_id;
        try {
            this.num_offers =  Integer.parseInt(num_offers);
        } catch (NumberFormatException e) {
            MyLog.e(e.getMessage());
            this.num_offers = 0;
        }
        try {
            this.slug = Slugify.slugify(this.name);
        } catch (UnsupportedEncodingException e) {
            MyLog.e(e.getMessage());
            this.slug = "store-" + merchant_id;
        }
    }

    public String getName() {
        return this.name;
    }

    public String getMerchantId() {
        return this.merchant_id;
    }

    public Integer getNumOffers() {
        return this.num_offers;
    }

    /**
     * The slug is computed lazily on first call and cached, using the same fallback as the String
     * constructor.
     */
    public String getSlug() {
        if (this.slug == null) {
            try {
                this.slug = Slugify.slugify(this.name);
            } catch (UnsupportedEncodingException e) {
                MyLog.e(e.getMessage());
                this.slug = "store-" + this.merchant_id;
            }
        }
        return this.slug;
    }

    /**
     * Example: new Store("A", "A", -1) is a sentinel; new Store("A", "B", -1) is not.
     */
    public boolean isSentinel() {
        return (  this.name != null &&
                  this.name.equals(this.merchant_id) &&
                  this.num_offers.intValue() == -1 );
    }

    public int compareTo(Store store) {
        // "apple" and "Apple" compare equal here, so a store with 3 offers sorts before one with
        // 7.
        int name_cmp = this.name.toLowerCase().compareTo(store.getName().toLowerCase());
        if (name_cmp == 0) {
            return this.num_offers.compareTo(store.getNumOffers());
        } else {
            return name_cmp;
        }
    }

    public String toString() {
        return String.format(
          store_format, this.name, this.merchant_id, this.num_offers, this.slug);
    }
}
