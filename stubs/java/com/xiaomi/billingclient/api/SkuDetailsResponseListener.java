// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the answer to a product query.
package com.xiaomi.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
