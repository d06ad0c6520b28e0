// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): one bought product, owned
// until it is consumed. The stand-in's checkout makes one only when a test's own call pays it.
package com.xiaomi.billingclient.api;

public final class Purchase {
    private final String purchaseToken;
    final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    Purchase(String purchaseToken, String obfuscatedAccountId, String obfuscatedProfileId) {
        this.purchaseToken = purchaseToken;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
