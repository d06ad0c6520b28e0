/*
 * Runs in-app purchases through the billing client library. init builds the client with a
 * purchase-update listener, shows its float view and connects; once setup answers, it queries
 * in-app purchases that are paid but not consumed and consumes them. A payment goes from pay to
 * querySkuAndPay, which looks up the SKU for the item id, then to launchPurchaseFlow, which
 * attaches the account id, a JSON extra-info string and a notify URL. The outcome arrives
 * asynchronously in onPurchasesUpdated, which consumes the purchases, reports the order id read
 * back from the extra info and tells WyMiddle's pay listener.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;
import com.lorlenix.sdk.utils.ToastUtils;
import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPayChannel {

    /**
     * Created once in init. It is null before then and stays null when the class is unavailable,
     * which isClientReady and onDestroy check for.
     */
    private BillingClient billingClient;

    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    private List<Purchase> purchases = new ArrayList<>();

    private final String billingClientClassName = "com.xiaomi.billingclient.api.BillingClient";

    /**
     * Set in init from FusionManager2.isClassAvailable. While it is false, pay, querySkuAndPay and
     * launchPurchaseFlow fail at once and onDestroy does nothing.
     */
    private boolean available = false; // 渠道是否可用标志

    private void hideFloatView() {
        if (billingClient != null) {
            billingClient.dismissFloatView();
        }
    }

    // 单例模式
    private static volatile MiPayChannel instance = null;

    public MiPayChannel() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that read it without taking the lock.
     */
    public static MiPayChannel getInstance() {
        if (instance == null) {
            synchronized (MiPayChannel.class) {
                if (instance == null) {
                    instance = new MiPayChannel();
                }
            }
        }
        return instance;
    }

    /**
     * Both checks are needed: the client exists only after init, and a built client can still be
     * unconnected.
     */
    private boolean isClientReady() {
        return billingClient != null && billingClient.isReady();
    }

    public void init(final Activity activity) {
        available = FusionManager2.getInstance().isClassAvailable(billingClientClassName);
        if (!available) return;

        BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged and nothing here reconnects, so pay calls fail with
                // "Service not connected" while the client is not ready.
                LogUtils.log("MiPay onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                LogUtils.log("MiPay Service.code : " + responseCode + ",message:" + billingResult.getDebugMessage());
                if (responseCode == 0) {
                    LogUtils.log("MiPay on bind success");
                }
                // Runs on every setup result, non-zero codes included, so that purchases already
                // paid but not consumed get consumed.
                queryPurchases(); // 处理未消耗订单
            }
        };

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();//返回码
                LogUtils.log("MiPay onPurchasesUpdated.code = " + responseCode);
                // Code 10 is only logged and sends no callback. Code 0 is the success path, code 1
                // is reported as a cancel through onFail, and any other code fails with the debug
                // message.
                if (responseCode == 10) {
                    LogUtils.log("MiPay 收银台启动");
                } else if (responseCode == 0) {//支付成功
                    if (list != null && list.size() > 0) {
                        purchases = list;
                        for (Purchase item : list) {
                            // Every purchase in the update is consumed; consume results are only
                            // logged and never reach the game.
                            consumePurchase(item.getPurchaseToken());
                        }
                        try {
                            // Only the first purchase's extra info is parsed. It is the JSON from
                            // buildExtraInfo, so {"oid":"A1",...} yields A1. If buildExtraInfo
                            // fell back to the bare order id, parsing throws, the amount report is
                            // skipped and the success callback below still fires.
                            JSONObject jsonObject = new JSONObject(list.get(0).getObfuscatedProfileId());
                            String orderId = jsonObject.getString("oid");
                            if (!TextUtils.isEmpty(orderId)) {
                                FusionManager2.getInstance().reportAmountData(orderId);
                            }
                        } catch (JSONException e) {
                            LogUtils.log("MiPay notifyServer JSONException :" + e);
                        }
                    } else {
                        LogUtils.log("MiPay the payment was successful but the list is empty!");
                    }
                    // Success is reported even when the list is empty or the order id could not be
                    // read.
                    CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                    if (sPayCallbackListener != null)
                        sPayCallbackListener.onSuccess(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_success", "string")));
                } else if (responseCode == 1) {
                    CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                    if (sPayCallbackListener != null)
                        sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:MiPay cancel payment");
                    LogUtils.log("MiPay 支付取消");
                } else {
                    CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                    if (sPayCallbackListener != null)
                        sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:MiPay other anomalies," + billingResult.getDebugMessage());
                    LogUtils.log("MiPay " + billingResult.getDebugMessage());
                }
            }
        };
        billingClient = BillingClient.newBuilder(ResourceUtils.getContext())
                .setListener(purchasesUpdatedListener) //设置购买结果监听器
                .build();
        billingClient.enableFloatView(activity);
        billingClient.startConnection(mBillingClientStateListener); // 开始建立连接
        LogUtils.log("MiPay initSdk");
    }

    private void setOrientation(int orientation) {
        //设置屏幕方向
        int screenOrientation = orientation == 0 ? 0 : 1;
        if (isClientReady()) {
            billingClient.setScreenOrientation(screenOrientation);
        }
    }


    /**
     * Called from setup whether or not the connection succeeded. A code-0 answer replaces
     * purchases and consumes every listed token; any other answer is only logged.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == 0) {
                    purchases = list;
                    if (list.size() > 0) {
                        LogUtils.log("MiPay 查询已支付，但未消耗的订单，调用消耗");
                        for (Purchase item : list) {
                            consumePurchase(item.getPurchaseToken());
                        }
                    }
                } else {
                    LogUtils.log("MiPay 查询已支付，但未消耗的订单失败，" + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * 拉起支付界面
     *
     * @param cpOrderId 订单号
     * @param payInfo   查询商品详情
     */
    public void pay(Activity activity, String cpOrderId, final WyPayInfo payInfo) {
        // Only the class check happens here; the connection check is left to querySkuAndPay.
        if (!available) {
            CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
            if (sPayCallbackListener != null)
                sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:There is no MiPay service!");
            LogUtils.log("MiPay 不是MiPay包");
            return;
        }
        querySkuAndPay(activity, cpOrderId, payInfo);
    }

    /**
     * 查询商品后拉起支付界面
     *
     * @param cpOrderId 订单号
     * @param payInfo   查询商品详情
     */
    public void querySkuAndPay(final Activity activity, final String cpOrderId, final WyPayInfo payInfo) {
        // Checked again because querySkuAndPay is public and can be called without going through
        // pay.
        if (!available || !isClientReady()) {
            CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
            if (sPayCallbackListener != null)
                sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:MiPay Service not connected");
            LogUtils.log("MiPay 查询商品失败，服务未连接");
            return;
        }
        List<String> productIds = new ArrayList<>();
        // The query asks for exactly the one item id from payInfo, and only the first returned
        // SkuDetails is used to launch the purchase.
        productIds.add(payInfo.getItemId());
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(productIds).setType("inapp");
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == 0) {
                    LogUtils.log("MiPay SKU查询成功");
                    if (list != null && list.size() > 0) {
                        launchPurchaseFlow(activity, cpOrderId, payInfo, list.get(0));
                    } else {
                        LogUtils.log("MiPay SKU查询失败，列表为空");
                        CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                        if (sPayCallbackListener != null)
                            sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:MiPay the product list is empty");
                    }
                } else {
                    CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                    if (sPayCallbackListener != null)
                        sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:MiPay SKU is null," + billingResult.getDebugMessage());
                    LogUtils.log("MiPay SKU查询失败，" + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * 调用小米支付器支付
     *
     * @param cpOrderId    商户订单号
     * @param payInfo      查询商品详情
     * @param skuDetails 查询商品详情
     */
    private void launchPurchaseFlow(Activity activity, String cpOrderId, WyPayInfo payInfo, SkuDetails skuDetails) {
        // Rechecked at launch time, after the asynchronous SKU query has answered.
        if (!available || !isClientReady()) {
            CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
            if (sPayCallbackListener != null)
                sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:MiPay Service not connected or no MiPay service!");
            LogUtils.log("MiPay 下单失败，服务未连接或非MiPay包");
            return;
        }
        // The SdkConfig URL wins; the stored value under BaseUrlXiaoMiPayNotify is used only when
        // that URL is empty. getConfigOrDefault never returns null, which the contains call below
        // relies on.
        String notifyUrl = getConfigOrDefault("BaseUrlXiaoMiPayNotify", SdkConfig.xiaoMiPayNotifyUrl);
        // A URL containing "_dev" only raises a toast; the payment still goes ahead with that URL.
        if (notifyUrl.contains("_dev")) {
            ToastUtils.show("当前为dev发货地址，只提供测试使用");
        }
        if (TextUtils.isEmpty(notifyUrl)) {
            CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
            if (sPayCallbackListener != null)
                sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:MiPay notify url is null");
            LogUtils.log("MiPay 下单失败，服务未连接或非MiPay包");
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(SdkConfig.accountId)
                .setObfuscatedProfileId(buildExtraInfo(skuDetails, cpOrderId))
                .setWebHookUrl(notifyUrl)
                .build();
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * 调用小米消耗API
     *
     * @param purchaseToken 支付凭证
     */
    private void consumePurchase(String purchaseToken) {
        // Consumes one token asynchronously; the result is logged and not reported to the game.
        LogUtils.log("MiPay 调用消耗");
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == 0) {
                    LogUtils.log("MiPay 消耗成功");
                } else {
                    LogUtils.log("MiPay 消耗失败：" + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.consumeAsync(purchaseToken, consumeResponseListener);
    }

    /**
     * 关闭悬浮窗
     */
    protected void onDestroy() {
        // Only dismisses the float view enabled in init; the client connection is not ended here.
        LogUtils.log("MiPay onDestroy");
        if (available && billingClient != null) {
            billingClient.dismissFloatView();
        }
    }


    /**
     * Packs the order id, the SKU price in micros as a string and the currency code into JSON. For
     * example, order A1 at 6000000 micros in USD gives
     * {"oid":"A1","price":"6000000","currency":"USD"}. If building throws, the bare cpOrderId is
     * returned, and onPurchasesUpdated then cannot parse it as JSON.
     */
    private String buildExtraInfo(SkuDetails skuDetails, String cpOrderId) {
        String price = String.valueOf(skuDetails.getPriceAmountMicros());
        String currency = skuDetails.getPriceCurrencyCode();
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("oid", cpOrderId);
            jsonObject.addProperty("price", price);
            jsonObject.addProperty("currency", currency);
            Gson gson = new Gson();
            return gson.toJson(jsonObject);
        } catch (Exception e) {
            LogUtils.log("MiPay getExInfo JSONException :" + e);
            return cpOrderId;
        }
    }

    private String getConfigOrDefault(String key, String defaultValue) {
        // A non-empty defaultValue is returned as it is. Otherwise the stored string for key is
        // used if it is non-empty, and "" if not, so a null default with nothing stored comes back
        // as "".
        if (TextUtils.isEmpty(defaultValue)) {
            if (!TextUtils.isEmpty(SpUtils.getInstance().getString(key))) {
                defaultValue = SpUtils.getInstance().getString(key);
            } else {
                defaultValue = "";
            }
        }
        return defaultValue;
    }
}
