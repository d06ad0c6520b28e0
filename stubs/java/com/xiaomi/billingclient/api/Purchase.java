// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): one bought product, owned
// until it is consumed. The stand-in's checkout is never paid, so it makes none.
package com.xiaomi.billingclient.api;

public interface Purchase {
    String getPurchaseToken();

    String getObfuscatedProfileId();
}
