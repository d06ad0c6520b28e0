// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the answer to a purchase query.
package com.xiaomi.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
