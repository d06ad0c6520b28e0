/*
 * Shows the order's payment methods as a selectable list or, when a method type arrives in the
 * arguments, skips the list and pays with that method at once. onCreate copies pay info, order id,
 * order body and the chosen type out of the arguments before onCreateView runs, so both paths see
 * them. The list adapter reports taps into selectedIndex, and the continue button hands that index
 * to payWithMethod. payWithMethod dispatches on the method type to a store channel, the fusion
 * callback, the browser or an in-SDK web pay page. Success, failure and cancel all report through
 * WyMiddle.sPayCallbackListener and then remove the pay activity.
 */
package com.lorlenix.sdk.user.order.local;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FusionManager2;
import com.lorlenix.sdk.fusion.GooglePayManager;
import com.lorlenix.sdk.fusion.HuaweiLoginUtil;
import com.lorlenix.sdk.fusion.LeidianChannel;
import com.lorlenix.sdk.fusion.MiPayChannel;
import com.lorlenix.sdk.net.result.ResultCreateOrder.ResultCreateOrderBody;
import com.lorlenix.sdk.net.result.ResultCreateOrder.ResultCreateOrderPaymentMethod;
import com.lorlenix.sdk.user.order.spl.CheckPayStatusFragment;
import com.lorlenix.sdk.user.order.spl.SplPayFragment;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ViewUtils;
import com.lorlenix.sdk.utils.FragmentUtils;
import com.lorlenix.sdk.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalPayFragment extends BaseFragment implements LocalPayContract.PayView, View.OnClickListener {

    private LocalPayContract.PayPresenter presenter;
    private LinearLayout payLayout;
    private Button continueButton;
    private ImageView closeIcon;
    private ListView payListView;
    private TextView servicePhoneText;


    /**
     * One map per payment method, keyed by the list item's view names; built in initViews and
     * handed to WyOrderAdapter.
     */
    private ArrayList<Map<String, Object>> payMethodItems;
    /**
     * Index into the order's pay_method list; starts at 0 to match the adapter's default
     * highlighted row, so Continue without a tap pays with the first method.
     */
    private int selectedIndex = 0;


    private WyPayInfo payInfo;
    private ResultCreateOrderBody orderBody;


    private ProgressDialog progressDialog;
    /**
     * Empty until onCreate reads the arguments; payWithMethod reports a failure instead of paying
     * while it is empty.
     */
    private String orderId = "";
    /**
     * Method type chosen by the caller through the mChoosePayType argument. When non-empty,
     * onCreateView pays directly, and payWithMethod calls the channel's own pay instead of the
     * fusion callback.
     */
    private String payType = "";

    /**
     * Set once a web pay page is opened; after that openPayUrl opens no second page and cancelPay
     * neither reports nor closes. Nothing in this class clears it.
     */
    private boolean payHandled = false;

    public static LocalPayFragment newInstance() {
        return new LocalPayFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the phone text view exists if initViews ran; on the
        // direct-pay path it stays null and initServicePhone does nothing.
        initServicePhone();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                ResourceUtils.getResId("wy_dialog_local_pay", "layout"), container, false);

        view.setOnTouchListener(this);

        // 已指定支付方式时直接发起支付，不显示列表
        if (!TextUtils.isEmpty(payType) && orderBody != null) {
            boolean isOk = false;
            // Matches by exact type equality, unlike payWithMethod, which matches by substring;
            // the first matching entry wins.
            List<ResultCreateOrderPaymentMethod> methods = orderBody.getOrder().getPay_method();
            for (int i = 0; i < methods.size(); i++) {
                if (methods.get(i).getType().equals(payType)) {
                    selectedIndex = i;
                    isOk = true;
                    break;
                }
            }
            if (isOk) {
                payWithMethod(selectedIndex);
            } else {
                onPayFail("the pay type is not exist");
            }
            // Returns before initViews, so on this path no list, close icon or continue button is
            // wired up.
            return view;
        }

        initViews(view);
        return view;
    }

    private void initViews(View view) {

        payLayout = view.findViewById(ResourceUtils.getResId("wy_pay_ll", "id"));
        servicePhoneText = view.findViewById(ResourceUtils.getResId("wy_customer_service_phone_tv", "id"));
        closeIcon = view.findViewById(ResourceUtils.getResId("wy_close_pay_iv", "id"));
        continueButton = view.findViewById(ResourceUtils.getResId("wy_continue_pay_btn", "id"));
        payListView = view.findViewById(ResourceUtils.getResId("wy_pay_list_view", "id"));

        closeIcon.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        // With no order body or no method list, the list view gets no adapter.
        if (orderBody != null && orderBody.getOrder().getPay_method() != null) {
            payMethodItems = new ArrayList<>();
            List<ResultCreateOrderPaymentMethod> methods = orderBody.getOrder().getPay_method();
            for (int i = 0; i < methods.size(); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("wy_pay_info_type_title", methods.get(i).getName());
                // Only the last <b>…</b> pair is split out; for example "Pay <b>fast</b> now"
                // gives "Pay ", "fast" and " now". If "</b>" is missing or comes before the last
                // "<b>", substring throws, the catch drops it, and the map gets no note keys, so
                // the adapter hides the note area.
                if (!TextUtils.isEmpty(methods.get(i).getNote()) && methods.get(i).getNote().contains("<b>")) {
                    // 将说明按 <b>…</b> 拆为前、中、后三段
                    try {
                        String beforeBold = methods.get(i).getNote().substring(0, methods.get(i).getNote().lastIndexOf("<b>"));
                        String bold = methods.get(i).getNote().substring(methods.get(i).getNote().lastIndexOf("<b>") + 3, methods.get(i).getNote().lastIndexOf("</b>"));
                        String afterBold = methods.get(i).getNote().substring(methods.get(i).getNote().lastIndexOf("</b>") + 4);
                        map.put("wy_pay_info_type_extend1", beforeBold);
                        map.put("wy_pay_info_type_extend2", bold);
                        map.put("wy_pay_info_type_extend3", afterBold);
                    } catch (Exception e) {

                    }


                } else if (!TextUtils.isEmpty(methods.get(i).getNote())) {
                    map.put("wy_pay_info_type_extend1", methods.get(i).getNote());
                } else {
                    map.put("wy_pay_info_type_extend1", "");
                    map.put("wy_pay_info_type_extend2", "");
                    map.put("wy_pay_info_type_extend3", "");
                }

                map.put("wy_pay_left_icon", methods.get(i).getLogo());

                if (i == 0) {
                    map.put("wy_pay_right_icon", ResourceUtils.getResId("wy_iv_coupon_true", "drawable"));
                } else {
                    map.put("wy_pay_right_icon", ResourceUtils.getResId("wy_iv_pay_un_check", "drawable"));
                }
                payMethodItems.add(map);
            }
            final WyOrderAdapter adapter = new WyOrderAdapter(payMethodItems, ResourceUtils.getContext(), ResourceUtils.getResId("wy_pay_list_item", "layout"));
            payListView.setAdapter(adapter);
            // Taps only move selectedIndex; paying waits for the continue button.
            adapter.setOnItemCheckListener(new WyOrderAdapter.OnItemCheckListener() {
                @Override
                public void onItemChecked(View view, int position, boolean isChecked) {
                    selectedIndex = position;
                }
            });


        }


        ViewUtils.adaptView(payLayout);
        ViewUtils.adaptView(continueButton);

    }

    @Override
    public void onStatusChanged(String newStatus) {

    }

    @Override
    public void onPaySuccess() {
        // Dismisses any progress dialog first, reports a localized success text to
        // WyMiddle.sPayCallbackListener when one is registered, then removes the pay activity.
        dismissProgress();

        if (WyMiddle.sPayCallbackListener != null) {
            WyMiddle.sPayCallbackListener.onSuccess(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_success", "string")));
        }

        closePayActivity();
    }

    @Override
    public void onPayFail(String msg) {
        dismissProgress();
        if (WyMiddle.sPayCallbackListener != null) {
            // The text is the localized wy_pay_fail string followed by ",msg:" and the reason,
            // e.g. "<fail text>,msg:order id is null".
            WyMiddle.sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:" + msg);
        }
        closePayActivity();
    }

    @Override
    public void closePayActivity() {
        WyMiddle.removePayActivity();
    }

    @Override
    public void showMsg(String msg) {
        ToastUtils.show(msg);
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }


    @Override
    public void onClick(View v) {
        // Ignores the tap when ResourceUtils.isFastClick reports a fast click.
        if (ResourceUtils.isFastClick()) {
            return;
        }
        // View ids are resolved by resource name at runtime, so they are compared through
        // ResourceUtils rather than constants.
        if (v.getId() == ResourceUtils.getResId("wy_close_pay_iv", "id")) {
            cancelPay();
        } else if (v.getId() == ResourceUtils.getResId("wy_continue_pay_btn", "id")) {
            payWithMethod(selectedIndex);
        }
    }

    @Override
    public void setPresenter(LocalPayContract.PayPresenter presenter) {
        this.presenter = presenter;
    }


    private void cancelPay() {
        if (payHandled) {
            return;
        }
        if (WyMiddle.sPayCallbackListener != null) {
            // Cancel is reported to the pay listener as a failure carrying the localized
            // wy_already_cancel_pay text.
            WyMiddle.sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_already_cancel_pay", "string")));
        }
        dismissProgress();
        closePayActivity();
    }

    private void initServicePhone() {
        if (servicePhoneText != null) {
            servicePhoneText.setText(SdkConfig.servicePhone);
        }
    }

    private void dismissProgress() {
        // Does nothing when no dialog exists or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void payWithMethod(int index) {
        // Checks run in order: order body, then the method entry and its type, then the order id;
        // a null entry or type returns without reporting anything.
        if (orderBody == null) {
            onPayFail("resultCreateOrderBody is null");
            closePayActivity();
            return;
        }
        // index must lie within the pay_method list; callers pass selectedIndex, which comes from
        // a matched type or a list tap.
        ResultCreateOrderPaymentMethod p = orderBody.getOrder().getPay_method().get(index);
        if (p == null || p.getType() == null) {
            return;
        }
        String payType = p.getType();
        if (TextUtils.isEmpty(orderId)) {
            onPayFail("order id is null");
            closePayActivity();
            return;
        }
        // Types are matched by substring in this order, so a type containing both "google" and
        // "h5" takes the google branch. This branch and the three after it either pay through the
        // channel directly when the caller chose the type, or record the channel name on
        // FusionManager2 and hand the order id to WySDK.sCallBackListenerFusionPay; the pay
        // activity is closed in both cases.
        if (payType.contains("google")) {
            if (!TextUtils.isEmpty(this.payType)) {
                GooglePayManager.getInstance().pay(getActivity(), payInfo, orderId);
            } else {
                FusionManager2.getInstance().payType = "google";
                if (WySDK.sCallBackListenerFusionPay != null) {
                    WySDK.sCallBackListenerFusionPay.onSuccess(orderId);
                } else {
                    onPayFail("sCallBackListenerFusionPay is null");
                }
            }
            closePayActivity();
        } else if (payType.contains("huawei")) {
            if (!TextUtils.isEmpty(this.payType)) {
                HuaweiLoginUtil.getInstance().pay(getActivity(), orderId, payInfo);
            } else {
                FusionManager2.getInstance().payType = "huawei";
                if (WySDK.sCallBackListenerFusionPay != null) {
                    WySDK.sCallBackListenerFusionPay.onSuccess(orderId);
                } else {
                    onPayFail("sCallBackListenerFusionPay is null");
                }
            }
            closePayActivity();
        } else if (payType.contains("mipay")) {
            if (!TextUtils.isEmpty(this.payType)) {
                MiPayChannel.getInstance().pay(getActivity(), orderId, payInfo);
            } else {
                FusionManager2.getInstance().payType = "mipay";
                if (WySDK.sCallBackListenerFusionPay != null) {
                    WySDK.sCallBackListenerFusionPay.onSuccess(orderId);
                } else {
                    onPayFail("sCallBackListenerFusionPay is null");
                }
            }
            closePayActivity();
        } else if (payType.contains("leidian")) {
            if (!TextUtils.isEmpty(this.payType)) {
                LeidianChannel.getInstance().pay(getActivity(), orderId, payInfo);
            } else {
                FusionManager2.getInstance().payType = "leidian";
                if (WySDK.sCallBackListenerFusionPay != null) {
                    WySDK.sCallBackListenerFusionPay.onSuccess(orderId);
                } else {
                    onPayFail("sCallBackListenerFusionPay is null");
                }
            }
            closePayActivity();
        } else if (payType.contains("h5") && !TextUtils.isEmpty(p.getOrder_url())) {
            // The order id and return flag go into WyMiddle before either page opens;
            // openCheckPayStatus reads wyOrderId from there, so this order of steps matters.
            WyMiddle.wyOrderId = orderId;
            WyMiddle.isReturnGame = true;

            // popup "1" shows the status-check page and opens the URL in an external browser; any
            // other value opens the URL in the SDK's own pay page, with a back button only when
            // is_show_back is "1".
            if (p.getPopup() != null && p.getPopup().equals("1")) {
                openCheckPayStatus();

                ResourceUtils.openBrowser(p.getOrder_url());

            } else {
                if (p.getIs_show_back() != null) {
                    boolean isShowBack = p.getIs_show_back().equals("1");
                    openPayUrl(p.getOrder_url(), true, isShowBack);
                } else {
                    openPayUrl(p.getOrder_url(), true, false);
                }
            }
        } else {
            // Reached for an unknown type or an h5 type without a URL; the pay activity is not
            // closed here.
            ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_configuration_error", "string")));
        }
    }

    private void markPayHandled() {
        this.payHandled = true;
    }

    private void openCheckPayStatus() {
        Fragment fragment = new CheckPayStatusFragment();
        Bundle bundle = new Bundle();
        // The order id goes under the key named by the wy_order_id string resource, and the page
        // is shown in the wy_base_fragment container.
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_order_id", "string")), WyMiddle.wyOrderId);
        fragment.setArguments(bundle);
        FragmentUtils.showFragment(getFragmentManager(), fragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    private void openPayUrl(String payUrl, boolean isShowWebPay, boolean isShowBack) {
        // Keeps a second web pay page from opening for the same order.
        if (payHandled) {
            return;
        }

        markPayHandled();
        openSplPay(payUrl, isShowWebPay, isShowBack);
    }

    public void openSplPay(String payUrl, boolean isShowWebPay, boolean isShowBack) {
        // Packs the order id and URL under keys named by string resources, plus the two display
        // flags and the pay info, then shows the page in the same wy_base_fragment container used
        // by openCheckPayStatus.
        Fragment fragment = SplPayFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_order_id", "string")), orderId);
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_key_pay_url", "string")), payUrl);
        bundle.putBoolean("is_show_web_pay", isShowWebPay);
        bundle.putBoolean("is_show_back", isShowBack);
        bundle.putParcelable("paymentInfo", this.payInfo);
        fragment.setArguments(bundle);
        FragmentUtils.showFragment(getFragmentManager(), fragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateView, because the direct-pay check there needs
        // payType and orderBody. Without arguments all stay at their defaults: empty order id and
        // type, null body and info.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            this.payInfo = bundle.getParcelable("paymentInfo");
            this.orderId = bundle.getString(ResourceUtils.getString(ResourceUtils.getResId("wy_order_id", "string")));
            this.orderBody = (ResultCreateOrderBody) bundle.getSerializable(ResourceUtils.getString(ResourceUtils.getResId("wy_order_info", "string")));
            this.payType = bundle.getString("mChoosePayType");
        }
    }


}
