// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the price of a product of
// the stand-in's catalogue.
package com.xiaomi.billingclient.api;

public final class SkuDetails {
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(long priceAmountMicros, String priceCurrencyCode) {
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
