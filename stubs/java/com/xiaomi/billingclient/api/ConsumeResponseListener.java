// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the answer to a consume.
package com.xiaomi.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
