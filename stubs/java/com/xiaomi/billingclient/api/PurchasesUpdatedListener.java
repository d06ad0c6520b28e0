// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the checkout's progress and end (10 opened, 0 paid, 1 cancelled).
package com.xiaomi.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
