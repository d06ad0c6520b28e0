// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the connection's answer.
package com.xiaomi.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
