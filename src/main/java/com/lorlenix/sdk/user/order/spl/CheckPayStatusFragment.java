/*
 * Asks the server once whether an order was paid and turns the answer into the game's pay result.
 * The check button, the close icon and WyPayActivity's back key all call checkPayStatus, and the
 * checking flag lets only the first of these send a request. reportPayStatus is static and
 * package-visible, so SplPayFragment shares the same report path. It answers
 * WyMiddle.sPayCallbackListener and then closes the pay screen through WyMiddle.removePayActivity.
 */
package com.lorlenix.sdk.user.order.spl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.fusion.FusionManager2;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown while an H5 order is paid on a page outside the app. The button (or close) asks the server
 * whether the order was paid and reports that to the game.
 */
public class CheckPayStatusFragment extends BaseFragment implements View.OnClickListener {

    /**
     * This stays empty when the fragment has no arguments.
     */
    private String orderId = "";
    /**
     * Set by the first check, so a second tap cannot report the order twice.
     */
    private boolean checking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With arguments but no order id key, it falls back to WyMiddle.wyOrderId.
            orderId = getArguments().getString(ResourceUtils.getString("wy_order_id"), WyMiddle.wyOrderId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_check_pay_status", "layout"), container, false);
        view.setOnTouchListener(this);
        view.findViewById(ResourceUtils.getResId("wy_check_pay_status_btn", "id")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_check_pay_close_iv", "id")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every click, on either view, runs the same check.
        checkPayStatus();
    }

    public void checkPayStatus() {
        if (checking) {
            return;
        }
        // The flag is never reset, so this fragment reports at most once; the pay screen closes
        // after the reply anyway.
        checking = true;
        reportPayStatus(orderId);
    }

    /**
     * Asks the server for the order's status. Paid reports the amount and answers the game's pay
     * listener with the order id; not paid answers it with the cancel text. The pay screen closes
     * either way.
     */
    static void reportPayStatus(final String orderId) {
        HttpManager.getInstance().post("order/status", RequestBuilder.getInstance().buildParams("order_id", orderId), new CallBackListener<String>() {
            @Override
            public void onSuccess(String json) {
                // This stays empty if the reply is not JSON, which counts as not paid.
                String paid = "";
                try {
                    paid = new JSONObject(json).optString("paid");
                } catch (JSONException e) {
                    LogUtils.warn("order status parse error:" + e);
                }
                CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                // Only the string "1" counts as paid; for example, "0" or a missing field gives
                // the cancel text.
                if ("1".equals(paid)) {
                    // The amount is reported before the game hears of the success.
                    FusionManager2.getInstance().reportAmountData(orderId);
                    if (sPayCallbackListener != null) {
                        sPayCallbackListener.onSuccess(orderId);
                    }
                } else if (sPayCallbackListener != null) {
                    sPayCallbackListener.onFail(ResourceUtils.getString("wy_already_cancel_pay"));
                }
                // This runs after any answer, paid or not, so the pay screen never stays open
                // after a reply.
                WyMiddle.removePayActivity();
            }

            @Override
            public void onFail(String msg) {
                CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                if (sPayCallbackListener != null) {
                    // A request failure is reported as wy_pay_fail plus the message; a network
                    // failure, for example, ends in ",msg:net work on error".
                    sPayCallbackListener.onFail(ResourceUtils.getString("wy_pay_fail") + ",msg:" + msg);
                }
                WyMiddle.removePayActivity();
            }
        });
    }
}
