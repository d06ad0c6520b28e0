/*
 * Sells one-time Google Play products: it keeps one shared BillingClient, looks up a product by
 * id, launches the purchase flow, and has each finished or leftover purchase checked by
 * FusionManager.verifyGooglePurchase before it is consumed. Results of the purchase flow go
 * through a Handler to WyMiddle.sPayCallbackListener. Results of the leftover-purchase check go to
 * WySDK.sCallBackListenerCheckGoogleOrder. init or pay must build the client first, since
 * checkGoogleOrder does nothing while billingClient is null. Retry counters, purchaseIndex and the
 * paying flag are plain instance fields, changed from billing callbacks and delayed runnables
 * alike.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;
import com.lorlenix.sdk.utils.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared through getInstance, so every field below is shared by all callers of
 * pay, init, checkGoogleOrder and restorePurchases.
 */
public class GooglePayManager {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private volatile static GooglePayManager instance = null;
    /**
     * Built lazily by initBillingClient, either from connectBilling or from pay. The purchase
     * listener replaces it with a new client when it sees SERVICE_DISCONNECTED.
     */
    private BillingClient billingClient;

    /**
     * Despite its name, this holds the paying flag: setPaying(true) sets it after a billing flow
     * launches with OK, and restorePurchases reads it and clears it.
     */
    private boolean connected = false;
    /**
     * Counts disconnects. It is raised both in connectBilling and in pay, and it is reset to 0 by
     * a successful setup in either path.
     */
    int reconnectCount = 0; //重试次数
    /**
     * Grows by retryStepMs on each disconnect in connectBilling, so consecutive disconnects wait
     * 500, 1000, then 1500 ms before reconnecting.
     */
    int disconnectDelay = 0; //延时毫秒数
    /**
     * Counts setup results other than OK in connectBilling, separately from disconnects. A setup
     * that returns OK resets it.
     */
    int setupFailCount = 0; //重试次数
    /**
     * Backoff for setup failures: it grows by retryStepMs each time, giving 500, 1000, 1500 ms,
     * and goes back to 0 after an OK setup.
     */
    int setupDelay = 0; //延时毫秒数
    int retryStepMs = 500;

    /**
     * Probed through FusionManager2.isClassAvailable to tell whether the Play Billing library is
     * present at runtime.
     */
    private final String billingClassName = "com.android.billingclient.api.BillingClient";
    /**
     * The last activity given to connectBilling. The purchase listener uses it to rebuild the
     * client after SERVICE_DISCONNECTED.
     */
    private Activity pendingActivity = null;

    public GooglePayManager() {
    }

    /**
     * Hides the loading dialog, then posts a what=1 message carrying msg; the handler turns it
     * into sPayCallbackListener.onSuccess.
     */
    private void showSuccess(String msg) {
        hideLoading();
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Position reached while notifyServer walks a purchase list in list mode. It goes back to 0
     * once it passes the end of the list.
     */
    int purchaseIndex = 0;

    /**
     * Connects the client and retries with no upper limit until setup returns OK. Each retry calls
     * this method again with the same activity, after a delay that grows by retryStepMs. An OK
     * setup resets all counters and runs checkGoogleOrder("") to handle leftover purchases.
     */
    private void connectBilling(final Activity activity) {

        pendingActivity = activity;

        if (billingClient == null) {
            initBillingClient(activity); //用来接收支付结果
        }

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                reconnectCount++;
                disconnectDelay += retryStepMs;
                LogUtils.debug("onBillingServiceDisconnected onError:重试" + reconnectCount + "次");
                // The Handler binds to the looper of the thread running this callback, and the
                // reconnect runs on that looper.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        connectBilling(activity);
                    }
                }, disconnectDelay);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Clearing the counters and delays together makes the next failure start again
                    // at 500 ms instead of carrying on from the old backoff.
                    setupFailCount = 0;
                    reconnectCount = 0;

                    setupDelay = 0;
                    disconnectDelay = 0;
                    LogUtils.debug("Google 连接成功，code:" + billingResult.getResponseCode());
                    // Startup check of unconsumed purchases, with an empty link_id.
                    checkGoogleOrder("");
                } else {
                    setupFailCount++;
                    setupDelay += retryStepMs;
                    LogUtils.debug("onBillingSetupFinished,code:" + billingResult.getResponseCode()
                            + ",重试" + setupFailCount + "次");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            connectBilling(activity);
                        }
                    }, setupDelay);
                }
            }
        });
    }

    // 消耗指定商品
    final void consumePurchase(String purchaseToken) {
        // Consuming a purchase lets the same one-time product be bought again. It is called only
        // from notifyServer after the server answers, and its result is only logged, never
        // retried.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtils.debug("消耗成功");
                } else {
                    LogUtils.debug("消耗失败,code:" + billingResult.getResponseCode()
                            + ",msg:" + billingResult.getDebugMessage()
                            + ",purchaseToken:" + purchaseToken
                    );
                }
            }
        };
        // Uses the shared client, so it relies on initBillingClient having built one already.
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Same as showSuccess but with what=2, which the handler turns into
     * sPayCallbackListener.onFail.
     */
    final void showFail(String msg) {
        hideLoading();
        Message message = new Message();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * LoadingDialog is a singleton, so this dismisses whatever dialog pay or init opened,
     * whichever activity that was.
     */
    final void hideLoading() {
        LoadingDialog.getInstance().dismiss();
    }

    private void showLoading(Activity activity) {
        LoadingDialog.getInstance().show(activity);
    }

    /**
     * Double-checked lazy creation. The lock is taken on FusionManager2.class, not on this class.
     */
    public static GooglePayManager getInstance() {
        if (instance == null) {
            synchronized (FusionManager2.class) {
                if (instance == null) {
                    instance = new GooglePayManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the order record that saveOrderInfo stored in SpUtils under the given id.
     */
    private LinkedHashMap<String, String> parseOrderInfo(String gameOrderId) {
        LinkedHashMap<String, String> orderInfo = SpUtils.getInstance().getOrderInfo(gameOrderId);
        return orderInfo;
    }

    /**
     * Returns the stored "price" entry, or "" when it is absent or empty.
     */
    private String getPrice(String gameOrderId) {
        LinkedHashMap<String, String> orderInfo = parseOrderInfo(gameOrderId);
        if(!TextUtils.isEmpty(orderInfo.get("price"))){
            return orderInfo.get("price");
        }
        return "";
    }
    /**
     * Returns the stored "price_currency_code" entry, or "" when it is absent or empty.
     */
    private String getCurrencyCode(String gameOrderId) {
        LinkedHashMap<String, String> orderInfo = parseOrderInfo(gameOrderId);
        if(!TextUtils.isEmpty(orderInfo.get("price_currency_code"))){
            return orderInfo.get("price_currency_code");
        }
        return "";
    }

    /**
     * 支付
     * activity 必须传入上下文
     * payInfo itemId 商品id
     */
    public void pay(final Activity activity, final WyPayInfo payInfo, final String link_id) {
        // Checks that the billing library is present, shows the loading dialog, and makes sure a
        // client exists. It then queries the product right away if the client is ready, or
        // connects first.
        if (isGoogleServiceAvailable()) {
            showLoading(activity);
            // The activity is needed both to build the client and to launch the flow. With null,
            // the dialog is hidden and a parameter-error toast is shown, and sPayCallbackListener
            // is not called.
            if (activity == null) {
                hideLoading();
                ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_parameter_error", "string")));
                return;
            }
            if (billingClient == null) {
                initBillingClient(activity);
            }

            // A client that is already connected skips the connection step.
            if (billingClient.isReady()) {
                queryProductAndLaunch(activity, payInfo, link_id);
            } else {
                billingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Unlike connectBilling, this path retries the whole pay call after a
                        // fixed 1000 ms. It also counts with reconnectCount but adds nothing to
                        // disconnectDelay.
                        reconnectCount++;
                        LogUtils.debug("onBillingServiceDisconnected onError:重试" + reconnectCount + "次");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                pay(activity, payInfo, link_id);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // The dialog is hidden whether or not setup succeeded;
                        // queryProductAndLaunch hides it again in its own callback.
                        reconnectCount = 0;
                        hideLoading();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryProductAndLaunch(activity, payInfo, link_id);
                        } else {
                            LogUtils.debug("Failed to connect to Google service:" + billingResult.getResponseCode()
                                    + ",msg:" + billingResult.getDebugMessage()
                            );
                            showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                                    + ",Failed to connect to Google service:" + billingResult.getResponseCode()
                                    + ",msg:" + billingResult.getDebugMessage());
                        }
                    }
                });
            }
        } else {
            // Without the billing library, the failure goes straight to the pay callback with a
            // fixed suffix.
            showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                    + ",msg:no google play service!");
        }
    }

    private boolean isGoogleServiceAvailable() {
        return FusionManager2.getInstance().isClassAvailable(billingClassName);
    }

    /**
     * Builds the client with a listener that receives the final outcome of every launched flow.
     * The Play Billing library requires pending purchases to be enabled on the builder.
     */
    private void initBillingClient(Activity activity) {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                LogUtils.debug("支付结果监听：" + billingResult.getResponseCode());
                // With OK and a non-empty list, success is reported once. Then each purchase in
                // the PURCHASED state is sent alone to notifyServer, while pending ones are left
                // for a later checkGoogleOrder.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null && purchases.size() > 0) {
                    showSuccess(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_success", "string")));
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            notifyServer(purchase, null, "");
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // A cancel by the user is reported as a failure with its own message string.
                    showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_already_cancel_pay", "string")));
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    // Only rebuilds the client without connecting it; the next pay call sees
                    // isReady() false and starts the connection itself.
                    if (pendingActivity != null) {
                        initBillingClient(pendingActivity);
                    }
                    LogUtils.debug(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                            + ",PurchasesUpdatedListener，ResponseCode:" + billingResult.getResponseCode()
                            + ",msg:" + billingResult.getDebugMessage()
                    );
                    showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                            + ",PurchasesUpdatedListener，ResponseCode:" + billingResult.getResponseCode()
                            + ",msg:" + billingResult.getDebugMessage()
                    );
                } else {
                    // Any other response code is logged and reported as a failure that includes
                    // the code and the debug message.
                    LogUtils.debug(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                            + ",PurchasesUpdatedListener，ResponseCode:" + billingResult.getResponseCode()
                            + ",msg:" + billingResult.getDebugMessage()
                    );
                    showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                            + ",PurchasesUpdatedListener，ResponseCode:" + billingResult.getResponseCode()
                            + ",msg:" + billingResult.getDebugMessage()
                    );
                }
            }
        };
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Queries INAPP details for the item id in payInfo and launches the flow for the first result.
     * The third argument goes in as the account id, which notifyServer later reads back from the
     * purchase. buildExtraInfo adds price and currency as JSON in the profile id field.
     */
    final void queryProductAndLaunch(final Activity activity, WyPayInfo payInfo, final String obfuscatedAccountId) {
        QueryProductDetailsParams.Product productInfo = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(payInfo.getItemId())
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        List<QueryProductDetailsParams.Product> thisProduct = new ArrayList<>();
        thisProduct.add(productInfo);

        QueryProductDetailsParams.Builder build = QueryProductDetailsParams.newBuilder()
                .setProductList(thisProduct);
        QueryProductDetailsParams queryProductDetailsParams = build.build();

        ProductDetailsResponseListener prodListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> list) {
                // The dialog is dismissed before any branch, since the Play purchase screen or a
                // failure callback follows.
                hideLoading();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only the first returned product is used, because the query asks for exactly
                    // one id.
                    if (list.size() > 0) {
                        try {
                            // Null offer details means there is no one-time price for this
                            // product, so it is reported as a failure.
                            if (list.get(0) != null && list.get(0).getOneTimePurchaseOfferDetails() != null) {
                                // For example, an offer priced "$0.99" in USD gives
                                // {"price":"$0.99","currency":"USD"}.
                                String obfuscatedProfileId = buildExtraInfo(list);
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                                productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(list.get(0))
                                        .build()
                                );
                                BillingFlowParams.Builder fromProductDetailsBuilder = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParams)
                                        .setObfuscatedAccountId(obfuscatedAccountId)
                                        .setObfuscatedProfileId(obfuscatedProfileId);
                                // launchBillingFlow returns at once. The real purchase result
                                // arrives later in the listener set by initBillingClient.
                                BillingResult result = billingClient.launchBillingFlow(activity, fromProductDetailsBuilder.build());
                                int responseCode = result.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    // Marks a flow as running, so the next restorePurchases only
                                    // clears the flag instead of reprocessing purchases.
                                    setPaying(true);
                                } else {
                                    LogUtils.debug("Failed to create Google order:" + responseCode);
                                    showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                                            + ",google failed to create order:" + responseCode);
                                }
                            } else {
                                LogUtils.debug("Failed to create Google order,ProductDetails.get(0) is null");
                                showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                                        + ",msg:ProductDetails.get(0) is null");
                            }
                        } catch (Exception e) {
                            // Any exception while building or launching the flow becomes a pay
                            // failure instead of escaping the billing callback.
                            LogUtils.debug("Failed to create Google order,msg:" + e);
                            showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                                    + "Failed to create Google order,msg:" + e);
                        }
                    } else {
                        LogUtils.debug("Failed to create order,The list is empty");
                        showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                                + ",Failed to create order,The list is empty");
                    }
                } else {
                    LogUtils.debug("Failed to get the order list:" + billingResult.getResponseCode()
                            + ",msg:" + billingResult.getDebugMessage()
                    );
                    showFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string"))
                            + ",Failed to get the order list:" + billingResult.getResponseCode()
                            + ",msg:" + billingResult.getDebugMessage()
                    );
                }
            }
        };
        // The listener may run on a billing thread. showFail and showSuccess pass results on
        // through the handler.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, prodListener);
    }

    /**
     * Removes the record that saveOrderInfo stored under this id.
     */
    private void removeOrderInfo(String gameOrderId) {
        SpUtils.getInstance().removeOrderInfo(gameOrderId);
    }

    /**
     * Builds a two-key JSON string from the first product's one-time offer; null price or currency
     * become "". notifyServer parses the same keys back from the purchase, for example "$0.99" and
     * "USD" give {"price":"$0.99","currency":"USD"}. Returns "" if encoding throws.
     */
    private String buildExtraInfo(List<ProductDetails> list) {
        String price = "";
        if (list.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice() != null) {
            price = list.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        String currency = "";
        if (list.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode() != null) {
            currency = list.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("price", price);
            jsonObject.addProperty("currency", currency);
            Gson encoder = new Gson();
            String obfuscatedProfileId = encoder.toJson(jsonObject);

            return obfuscatedProfileId;
        } catch (Exception e) {
            LogUtils.debug("getExInfo JSONException :" + e);
            return "";
        }
    }

    /**
     * Network retry counters, one for single-purchase mode and one for list mode. Each allows at
     * most 5 retries, then resets.
     */
    int netRetryCount = 0;
    int netRetryCountList = 0;

    /**
     * 查询并处理未消耗商品
     */
    public void checkGoogleOrder(final String link_id) {
        // Queries unconsumed INAPP purchases and hands them all to notifyServer in list mode.
        if (isGoogleServiceAvailable()) {
            // With no client built yet, nothing happens and no callback fires.
            if (billingClient != null) {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build();
                PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // The response code is not checked here. An empty list, meaning nothing
                        // left to process, is reported to the check listener as onFail.
                        if (list.size() > 0) {
                            notifyServer(null, list, link_id);
                        } else {
                            if (WySDK.sCallBackListenerCheckGoogleOrder != null) {
                                WySDK.sCallBackListenerCheckGoogleOrder.onFail("check google order fail");
                            }
                        }
                    }
                };
                billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
            }
        } else {
            // Without the billing library, the check listener is told there is no Google service.
            if (WySDK.sCallBackListenerCheckGoogleOrder != null) {
                WySDK.sCallBackListenerCheckGoogleOrder.onFail("check google order fail,msg:There is no google service!");
            }
        }
    }

    /**
     * Works in two modes. With a single purchase it comes from the purchase listener; with a list
     * it comes from checkGoogleOrder and handles purchases[purchaseIndex] one at a time. Each list
     * entry calls this method again from its callback, so verifications run one after another and
     * never in parallel.
     */
    private void notifyServer(final Purchase purchase, final List<Purchase> purchases, final String link_id) {

        if (purchase != null) {
            String obfuscatedAccountId = "";
            String obfuscatedProfileId = "";
            String e_price = "";
            String e_currency = "";
            // Reads the account id and the price/currency JSON that queryProductAndLaunch attached
            // when launching the flow.
            if (purchase.getAccountIdentifiers() != null) {
                if (purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                    obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                }
                if (purchase.getAccountIdentifiers().getObfuscatedProfileId() != null) {
                    obfuscatedProfileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                    try {
                        // If the profile JSON is malformed or a key is missing, the exception is
                        // logged and price and currency stay "".
                        JSONObject exJs = new JSONObject(obfuscatedProfileId);
                        e_price = exJs.getString("price");
                        e_currency = exJs.getString("currency");
                    } catch (JSONException e) {
                        LogUtils.debug("notifyServer JSONException :" + e);
                    }
                }
            }
            // A purchase without an account id is neither verified nor consumed.
            if (TextUtils.isEmpty(obfuscatedAccountId)) {
                return;
            }
            final String accountId = obfuscatedAccountId;
            // Only the first product of the purchase is sent, and the second argument is always an
            // empty string.
            FusionManager.getInstance().verifyGooglePurchase(purchase.getPackageName(), "",
                    purchase.getPurchaseToken(), purchase.getProducts().get(0), purchase.getOrderId(),
                    String.valueOf(purchase.getPurchaseTime()), purchase.isAcknowledged(), obfuscatedAccountId,
                    e_price, e_currency, link_id, new CallBackListener<String>() {
                        @Override
                        public void onSuccess(String msg) {
                            // Consumes only after the server accepted the purchase, then reports
                            // the amount for the account id.
                            consumePurchase(purchase.getPurchaseToken());
                            FusionManager2.getInstance().reportAmountData(accountId);
                        }

                        @Override
                        public void onFail(String msg) {
                             // Only the exact "net work on error" message is retried, after 1 s
                             // each time. The first five such failures retry, and the sixth resets
                             // the counter and leaves the purchase unconsumed for a later
                             // checkGoogleOrder. Any other failure message still consumes the
                             // purchase.
                             if (msg.equals("net work on error")) {
                                 if (netRetryCount < 5) {
                                     netRetryCount++;
                                     new Handler().postDelayed(new Runnable() {
                                         public void run() {
                                             LogUtils.error("net work on error:重试" + netRetryCount + "次");
                                             notifyServer(purchase, null, link_id);
                                         }
                                    }, 1000);
                                } else {
                                    netRetryCount = 0;
                                }
                             } else {
                                consumePurchase(purchase.getPurchaseToken());
                                FusionManager2.getInstance().reportAmountData(accountId);
                            }
                        }
                    });
        } else {
            // Ends the walk. For a list of 2, indices 0 and 1 are handled, then at index 2 the
            // test 3 > 2 resets purchaseIndex to 0.
            if (purchases == null || purchaseIndex + 1 > purchases.size()) {
                purchaseIndex = 0;
                return;
            }
            String obfuscatedAccountId = "";
            String obfuscatedProfileId = "";
            String e_price = "";
            String e_currency = "";
            if (purchases.get(purchaseIndex).getAccountIdentifiers() != null) {
                if (purchases.get(purchaseIndex).getAccountIdentifiers().getObfuscatedAccountId() != null) {
                    obfuscatedAccountId = purchases.get(purchaseIndex).getAccountIdentifiers().getObfuscatedAccountId();
                }
                if (purchases.get(purchaseIndex).getAccountIdentifiers().getObfuscatedProfileId() != null) {
                    obfuscatedProfileId = purchases.get(purchaseIndex).getAccountIdentifiers().getObfuscatedProfileId();
                    try {
                        JSONObject exJs = new JSONObject(obfuscatedProfileId);
                        e_price = exJs.getString("price");
                        e_currency = exJs.getString("currency");
                    } catch (JSONException e) {
                        LogUtils.debug("notifyServer JSONException :" + e);
                    }
                }
            }
            // Returns without advancing purchaseIndex, so later entries are not reached in this
            // pass and the index keeps its value for the next call.
            if (TextUtils.isEmpty(obfuscatedAccountId)) {
                return;
            }

            // In list mode the product id comes from the first entry of getSkus() rather than
            // getProducts().
            FusionManager.getInstance().verifyGooglePurchase(purchases.get(purchaseIndex).getPackageName(), "",
                    purchases.get(purchaseIndex).getPurchaseToken(), purchases.get(purchaseIndex).getSkus().get(0), purchases.get(purchaseIndex).getOrderId(),
                    String.valueOf(purchases.get(purchaseIndex).getPurchaseTime()), purchases.get(purchaseIndex).isAcknowledged(), obfuscatedAccountId,
                    e_price, e_currency, link_id, new CallBackListener<String>() {
                        @Override
                        public void onSuccess(String msg) {
                            // On success, consumes the purchase and reports success once for this
                            // purchase. It then advances the index and recurses to the next one.
                            consumePurchase(purchases.get(purchaseIndex).getPurchaseToken());
                            if (WySDK.sCallBackListenerCheckGoogleOrder != null) {
                                WySDK.sCallBackListenerCheckGoogleOrder.onSuccess("check google order success");
                            }
                            purchaseIndex++;
                            notifyServer(null, purchases, link_id);
                        }

                        @Override
                        public void onFail(String msg) {
                            // In list mode, after five network retries the purchase is consumed
                            // anyway and the walk moves on, unlike single-purchase mode, which
                            // keeps it.
                            if (msg.equals("net work on error")) {
                                if (netRetryCountList < 5) {
                                    netRetryCountList++;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.error("net work on error:重试" + netRetryCountList + "次");
                                            notifyServer(null, purchases, link_id);
                                        }
                                    }, 1000);
                                } else {
                                    netRetryCountList = 0;
                                    consumePurchase(purchases.get(purchaseIndex).getPurchaseToken());
                                    if (WySDK.sCallBackListenerCheckGoogleOrder != null) {
                                        WySDK.sCallBackListenerCheckGoogleOrder.onFail("check google order fail");
                                    }
                                    purchaseIndex++;
                                    notifyServer(null, purchases, link_id);
                                }
                            } else {
                                // Any other failure consumes the purchase, reports onFail for it,
                                // and continues with the next entry.
                                consumePurchase(purchases.get(purchaseIndex).getPurchaseToken());
                                if (WySDK.sCallBackListenerCheckGoogleOrder != null) {
                                    WySDK.sCallBackListenerCheckGoogleOrder.onFail("check google order fail");
                                }
                                purchaseIndex++;
                                notifyServer(null, purchases, link_id);
                            }
                        }
                    });
        }
    }  

    /**
     * Created on the thread that builds the singleton, and bound to its looper. what=1 gives
     * onSuccess and what=2 gives onFail; other values are ignored, and a missing or empty msg is
     * passed on as "".
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            int i = message.what;
            if (i != 1) {
                if (i == 2) {
                    String msg = "";
                    if (!TextUtils.isEmpty(message.getData().getString("msg"))) {
                        msg = message.getData().getString("msg");
                    }
                    if (WyMiddle.sPayCallbackListener != null) {
                        WyMiddle.sPayCallbackListener.onFail(msg);
                    }
                }
            } else {
                String msg = "";
                if (!TextUtils.isEmpty(message.getData().getString("msg"))) {
                    msg = message.getData().getString("msg");
                }
                if (WyMiddle.sPayCallbackListener != null) {
                    WyMiddle.sPayCallbackListener.onSuccess(msg);
                }
            }
            return true;
        }
    });


    /**
     * Does nothing without the billing library. Otherwise it connects, and a successful setup also
     * runs the leftover-purchase check.
     */
    public void init(Activity activity) {
        if (isGoogleServiceAvailable()) {
            connectBilling(activity);
        }
    }

    /**
     * 恢复购买，针对于google一次性商品
     */
    public void restorePurchases() {
        // 查询已购商品，需要处理是正在支付的还是历史未消耗商品
        if (isGoogleServiceAvailable()) {
            // If no flow was launched since the last call, it checks leftover purchases. Otherwise
            // it only clears the paying flag, so a restore during a running payment does not
            // handle that purchase twice.
            if (!connected) {
                checkGoogleOrder("");
            } else {
                setPaying(false);
            }
        }
    }

    /**
     * The only writer of the connected field.
     */
    private void setPaying(boolean paying) {
        connected = paying;
    }

    /**
     * Stores a map under the account id with the keys "xxOrderId", "price" and
     * "price_currency_code"; empty values are left out. getPrice and getCurrencyCode read the last
     * two keys. Any exception is only logged.
     */
    private void saveOrderInfo(ProductDetails purchase, String obfuscatedAccountId) {
        try {
            if (purchase.getOneTimePurchaseOfferDetails() != null) {
                LinkedHashMap<String, String> orderInfo = new LinkedHashMap<>();
                if (!TextUtils.isEmpty(obfuscatedAccountId)) {
                    orderInfo.put("xxOrderId", obfuscatedAccountId);
                }
                if (!TextUtils.isEmpty(purchase.getOneTimePurchaseOfferDetails().getFormattedPrice())) {
                    orderInfo.put("price", purchase.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
                if (!TextUtils.isEmpty(purchase.getOneTimePurchaseOfferDetails().getPriceCurrencyCode())) {
                    orderInfo.put("price_currency_code", purchase.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                }
                SpUtils.getInstance().saveOrderInfo(obfuscatedAccountId, orderInfo);
            } else {
                LogUtils.debug("save google order info error,purchase.getOneTimePurchaseOfferDetails() is null");
            }
        } catch (Exception e) {
            LogUtils.debug("save google order info error:" + e);
        }
    }
}
