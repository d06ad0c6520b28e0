// Stand-in for Google Play Billing's ProductDetails (billing 5-7): a one-time product of the
// stand-in's catalogue and its price.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String currencyCode, String formattedPrice) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(currencyCode, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Never null here; Play Billing gives null for products with no one-time offer, such as
     * subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String priceCurrencyCode;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String priceCurrencyCode, String formattedPrice) {
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
