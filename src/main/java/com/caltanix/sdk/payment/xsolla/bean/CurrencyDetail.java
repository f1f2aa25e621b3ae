/*
 * Holds one price entry for a product in a currency. The constructor takes all five strings, but
 * only the currency and the price can be read back through getters.
 */
package com.caltanix.sdk.payment.xsolla.bean;

/**
 * A product's price in one currency, as the product list answers it.
 */
public class CurrencyDetail {

    private final String currency;
    private final String currencyLabel;
    private final String productId;
    private final String type;
    /**
     * The price stays the string it arrived as, for example "0.99", so nothing here parses or
     * rounds it.
     */
    private final String price;

    public CurrencyDetail(String currency, String currencyLabel, String productId, String type, String price) {
        this.currency = currency;
        this.currencyLabel = currencyLabel;
        this.productId = productId;
        this.type = type;
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }
}
