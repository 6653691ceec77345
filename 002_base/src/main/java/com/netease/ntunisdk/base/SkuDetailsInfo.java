/*
 * Immutable record of one product as a pay channel reports it: the constructor fixes all four
 * values, and the getters only read them.
 */
package com.netease.ntunisdk.base;

/** A pay channel's details of one product. */
public class SkuDetailsInfo {
    private final String productId;
    private final String price;
    private final String priceCurrencyCode;
    private final String title;

    public SkuDetailsInfo(String productId, String price, String priceCurrencyCode, String title) {
        this.productId = productId;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Joins the four values with single spaces; a null value prints as null.
        return productId + " " + price + " " + priceCurrencyCode + " " + title;
    }
}
