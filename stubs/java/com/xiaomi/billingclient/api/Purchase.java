// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): one bought product, owned until it is consumed.
package com.xiaomi.billingclient.api;

public final class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final String obfuscatedProfileId;

    Purchase(String sku, String purchaseToken, String obfuscatedProfileId) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
