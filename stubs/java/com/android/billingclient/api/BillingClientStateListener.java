// Stand-in for Google Play Billing's BillingClientStateListener (billing 5-7): the connection's answer.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
