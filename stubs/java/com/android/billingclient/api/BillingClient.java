// Stand-in for Google Play Billing's BillingClient (billing 5-7). It sells the products of its own
// small catalogue and keeps the owned, not yet consumed purchases of this device's account. A
// launched flow stays open until a test's own call ends it: completePurchase(productId) pays it,
// cancelPurchase() cancels it; nothing is ever paid otherwise. Answers come on the main thread,
// as from Play.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The catalogue: product id, currency, formatted price. */
    private static final String[][] CATALOGUE = {
            {"gem_60", "USD", "$0.99"},
            {"gem_300", "USD", "$4.99"},
            {"gem_980", "USD", "$14.99"},
    };

    /**
     * Shared by every client as one account's purchases; only consumeAsync removes one, whereas
     * Play also refunds and drops purchases left unacknowledged for three days.
     */
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static Flow openFlow;
    private static int orderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored: every purchase here is PURCHASED at once, none pending.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A null listener is not refused here, unlike Play Billing, whose build throws without
         * one.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Ready at once and never disconnected, so onBillingServiceDisconnected is never called; with
     * Play, isReady turns true only after the service connects.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = details(product.productId);
            if (ready && details != null && ProductType.INAPP.equals(product.productType)) {
                found.add(details);
            }
        }
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(new BillingResult(code, ""), found);
            }
        });
    }

    /** Opens the purchase screen for the one product of the params; a test's call ends it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No screen is shown and the activity is unused; Play Billing shows its purchase screen
        // over that activity.
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (params.productDetailsParams.size() != 1 || params.productDetailsParams.get(0).productDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "one product per flow");
        }
        String productId = params.productDetailsParams.get(0).productDetails.getProductId();
        synchronized (OWNED) {
            for (Purchase purchase : OWNED) {
                if (purchase.getProducts().contains(productId)) {
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "consume it first");
                }
            }
            openFlow = new Flow(this, productId, params.obfuscatedAccountId, params.obfuscatedProfileId);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = ownedPurchases();
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        boolean removed = false;
        synchronized (OWNED) {
            for (Iterator<Purchase> owned = OWNED.iterator(); owned.hasNext(); ) {
                if (owned.next().getPurchaseToken().equals(params.purchaseToken)) {
                    owned.remove();
                    removed = true;
                }
            }
        }
        final int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(code, ""), params.purchaseToken);
            }
        });
    }

    /** Test hook: the user pays the open flow for this product. False when no such flow is open. */
    public static boolean completePurchase(String productId) {
        return endFlow(productId, true);
    }

    /** Test hook: the user leaves the open flow. False when no flow is open. */
    public static boolean cancelPurchase() {
        return endFlow(null, false);
    }

    /** Test hook: a purchase paid in an earlier session and not consumed. */
    public static Purchase addOwnedPurchase(String packageName, String productId, String accountId, String profileId) {
        synchronized (OWNED) {
            return newPurchase(packageName, productId, accountId, profileId);
        }
    }

    /** The product of the open purchase flow, null when none is open. */
    public static String openFlowProduct() {
        synchronized (OWNED) {
            return openFlow == null ? null : openFlow.productId;
        }
    }

    /** The purchases owned and not consumed. */
    public static List<Purchase> ownedPurchases() {
        synchronized (OWNED) {
            return new ArrayList<>(OWNED);
        }
    }

    /** Ends the open flow (of that product, when one is named): paid, or cancelled by the user. */
    private static boolean endFlow(String productId, boolean paid) {
        final Flow flow;
        final List<Purchase> purchases;
        synchronized (OWNED) {
            flow = openFlow;
            if (flow == null || (productId != null && !flow.productId.equals(productId))) {
                return false;
            }
            openFlow = null;
            purchases = paid ? Collections.singletonList(newPurchase(flow.client.context.getPackageName(),
                    flow.productId, flow.accountId, flow.profileId)) : null;
        }
        final BillingResult result = paid ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled");
        post(new Runnable() {
            @Override
            public void run() {
                flow.client.listener.onPurchasesUpdated(result, purchases);
            }
        });
        return true;
    }

    private static Purchase newPurchase(String packageName, String productId, String accountId, String profileId) {
        orderCount++;
        Purchase purchase = new Purchase(productId, "token-" + UUID.randomUUID(), "GPA.0000-" + orderCount, packageName,
                System.currentTimeMillis(), new AccountIdentifiers(accountId, profileId));
        OWNED.add(purchase);
        return purchase;
    }

    private static ProductDetails details(String productId) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(productId)) {
                return new ProductDetails(product[0], product[1], product[2]);
            }
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Flow {
        final BillingClient client;
        final String productId;
        final String accountId;
        final String profileId;

        Flow(BillingClient client, String productId, String accountId, String profileId) {
            this.client = client;
            this.productId = productId;
            this.accountId = accountId;
            this.profileId = profileId;
        }
    }
}
