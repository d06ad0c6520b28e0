// Stand-in for Xiaomi's billing client BillingClient (com.xiaomi.billingclient.api). It sells the
// products of its own small catalogue (CATALOGUE) and keeps the owned, not yet consumed
// purchases. A launched checkout answers 10 (opened) and then stays open until a test's own call
// ends it: completePurchase() pays it (0), cancelPurchase() cancels it (1); nothing is ever paid
// otherwise. Answers come on the main thread.
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    /** The catalogue: product id, price in micros, currency. */
    public static final String[][] CATALOGUE = {
            {"gem_60", "990000", "USD"},
            {"gem_300", "4990000", "USD"},
            {"gem_980", "14990000", "USD"},
    };

    private static final List<Purchase> OWNED = new ArrayList<>();
    private static BillingClient openClient;
    private static BillingFlowParams openFlow;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;
    private boolean floatView;
    private int screenOrientation;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void enableFloatView(Activity activity) {
        floatView = true;
    }

    public void dismissFloatView() {
        floatView = false;
    }

    public void setScreenOrientation(int orientation) {
        screenOrientation = orientation;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(0, "connected"));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(String type, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = ownedPurchases();
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(0, ""), owned);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            for (String[] product : CATALOGUE) {
                if (product[0].equals(sku)) {
                    found.add(new SkuDetails(product[0], Long.parseLong(product[1]), product[2]));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(0, ""), found);
            }
        });
    }

    /** Opens the checkout; a test's call ends it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (OWNED) {
            openClient = this;
            openFlow = params;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(10, "checkout opened"), null);
            }
        });
        return new BillingResult(0, "");
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        boolean removed = false;
        synchronized (OWNED) {
            for (Purchase purchase : new ArrayList<>(OWNED)) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    removed = OWNED.remove(purchase);
                }
            }
        }
        final BillingResult result = removed ? new BillingResult(0, "") : new BillingResult(8, "not owned");
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, purchaseToken);
            }
        });
    }

    /** Test hook: the user pays the open checkout. False when none is open. */
    public static boolean completePurchase() {
        final BillingClient client;
        final Purchase purchase;
        synchronized (OWNED) {
            if (openFlow == null) {
                return false;
            }
            client = openClient;
            purchase = new Purchase(openFlow.skuDetails.getSku(), "mi-token-" + UUID.randomUUID(), openFlow.obfuscatedProfileId);
            OWNED.add(purchase);
            openClient = null;
            openFlow = null;
        }
        client.post(new Runnable() {
            @Override
            public void run() {
                client.listener.onPurchasesUpdated(new BillingResult(0, "paid"), Collections.singletonList(purchase));
            }
        });
        return true;
    }

    /** Test hook: the user leaves the open checkout. False when none is open. */
    public static boolean cancelPurchase() {
        final BillingClient client;
        synchronized (OWNED) {
            client = openClient;
            openClient = null;
            openFlow = null;
        }
        if (client == null) {
            return false;
        }
        client.post(new Runnable() {
            @Override
            public void run() {
                client.listener.onPurchasesUpdated(new BillingResult(1, "cancelled"), null);
            }
        });
        return true;
    }

    /** The purchases owned and not consumed. */
    public static List<Purchase> ownedPurchases() {
        synchronized (OWNED) {
            return new ArrayList<>(OWNED);
        }
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
