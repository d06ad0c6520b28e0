// Stand-in for Xiaomi's billing client BillingClient (com.xiaomi.billingclient.api). It knows the
// products of its own small catalogue and keeps the owned, not yet consumed purchases. A launched
// checkout answers 10 (opened) and then stays open until a test's own call ends it:
// completePurchase() pays it, cancelPurchase() cancels it (code 1); nothing is ever paid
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
    private static final String[][] CATALOGUE = {
            {"gem_60", "990000", "USD"},
            {"gem_300", "4990000", "USD"},
            {"gem_980", "14990000", "USD"},
    };

    /**
     * Static and held only in memory, so owned purchases are shared by every client and lost with
     * the process, while a store keeps them on the user's account until they are consumed.
     */
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static BillingClient openClient;
    private static BillingFlowParams openParams;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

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

    /** The checkout's floating button; the stand-in shows no checkout screen, so none either. */
    public void enableFloatView(Activity activity) {
    }

    public void dismissFloatView() {
    }

    public void setScreenOrientation(int orientation) {
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // The connection always succeeds at once, and onBillingServiceDisconnected is never
        // called, unlike a real billing client, which reports a dropped link to its service
        // through that method.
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
                    found.add(new SkuDetails(Long.parseLong(product[1]), product[2]));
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
            openParams = params;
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
            for (int i = OWNED.size() - 1; i >= 0; i--) {
                if (OWNED.get(i).getPurchaseToken().equals(purchaseToken)) {
                    OWNED.remove(i);
                    removed = true;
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
        return endCheckout(true);
    }

    /** Test hook: the user leaves the open checkout. False when none is open. */
    public static boolean cancelPurchase() {
        return endCheckout(false);
    }

    /** The purchases owned and not consumed. */
    public static List<Purchase> ownedPurchases() {
        synchronized (OWNED) {
            return new ArrayList<>(OWNED);
        }
    }

    private static boolean endCheckout(boolean paid) {
        final BillingClient client;
        final List<Purchase> purchases;
        synchronized (OWNED) {
            client = openClient;
            if (client == null) {
                return false;
            }
            purchases = paid ? Collections.singletonList(new Purchase("mi-token-" + UUID.randomUUID(),
                    openParams.obfuscatedAccountId, openParams.obfuscatedProfileId)) : null;
            if (paid) {
                OWNED.addAll(purchases);
            }
            openClient = null;
            openParams = null;
        }
        final BillingResult result = paid ? new BillingResult(0, "") : new BillingResult(1, "user canceled");
        post(new Runnable() {
            @Override
            public void run() {
                client.listener.onPurchasesUpdated(result, purchases);
            }
        });
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
