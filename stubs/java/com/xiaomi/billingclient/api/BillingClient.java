// Stand-in for Xiaomi's billing client BillingClient (com.xiaomi.billingclient.api). It knows the
// products of its own small catalogue. A launched checkout answers 10 (opened) and then stays
// open: no test pays a Xiaomi checkout, so nothing is ever paid or owned here. Answers come on
// the main thread.
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    /** The catalogue: product id, price in micros, currency. */
    private static final String[][] CATALOGUE = {
            {"gem_60", "990000", "USD"},
            {"gem_300", "4990000", "USD"},
            {"gem_980", "14990000", "USD"},
    };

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

    /** Nothing is ever paid here, so nothing is owned. */
    public void queryPurchasesAsync(String type, final PurchasesResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(0, ""), new ArrayList<Purchase>());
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

    /** Opens the checkout, which no one pays here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(10, "checkout opened"), null);
            }
        });
        return new BillingResult(0, "");
    }

    /** Nothing is owned here, so there is nothing to consume. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(8, "not owned"), purchaseToken);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
