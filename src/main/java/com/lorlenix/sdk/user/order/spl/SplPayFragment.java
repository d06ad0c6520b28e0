/*
 * Shows an order's pay URL in its own WebView or, when is_show_web_pay is false, in the system
 * browser while the WebView stays empty. The arguments supply the order id, the URL and whether
 * the back icon is shown, and onCreate reads them before onCreateView uses them. Every way out
 * ends in closePay: the close icon, the back icon on the first page and WyPayActivity's back key.
 * closePay hands the order to CheckPayStatusFragment.reportPayStatus once.
 */
package com.lorlenix.sdk.user.order.spl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * H5 pay page of an order: its pay URL in a WebView. Closing the page asks the server whether the
 * order was paid and reports that to the game.
 */
public class SplPayFragment extends BaseFragment implements View.OnClickListener {

    /**
     * This stays empty without arguments, and the empty id is still what the status check sends.
     */
    private String orderId = "";
    private String payUrl = "";
    /**
     * The defaults show the page in the WebView and hide the back icon.
     */
    private boolean isShowWebPay = true;
    private boolean isShowBack = false;
    private WebView webView;
    /**
     * Set by the first close, so a second tap cannot report the order twice.
     */
    private boolean closing = false;

    public static SplPayFragment newInstance() {
        return new SplPayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys are the ones LocalPayFragment.openSplPay writes.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            orderId = bundle.getString(ResourceUtils.getString("wy_order_id"), "");
            payUrl = bundle.getString(ResourceUtils.getString("wy_key_pay_url"), "");
            isShowWebPay = bundle.getBoolean("is_show_web_pay", true);
            isShowBack = bundle.getBoolean("is_show_back", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_spl_pay", "layout"), container, false);
        view.setOnTouchListener(this);
        View backView = view.findViewById(ResourceUtils.getResId("wy_spl_back_iv", "id"));
        backView.setVisibility(isShowBack ? View.VISIBLE : View.GONE);
        backView.setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_spl_close_iv", "id")).setOnClickListener(this);

        webView = view.findViewById(ResourceUtils.getResId("wy_spl_web_view", "id"));
        // Scripts and web storage are switched on so the pay page can use them inside the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links of the pay page stay inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        if (isShowWebPay) {
            webView.loadUrl(payUrl);
        } else {
            // The page opens outside the app, so the WebView has no page, and the close icon still
            // reports the order.
            ResourceUtils.openBrowser(payUrl);
        }
        return view;
    }

    /**
     * Back goes to the previous pay page first; on the first page it closes like the close button.
     */
    @Override
    public void onClick(View v) {
        // The back icon navigates only when the WebView has history; when the page was opened in
        // the browser there is none, so back closes.
        if (v.getId() == ResourceUtils.getResId("wy_spl_back_iv", "id") && webView.canGoBack()) {
            webView.goBack();
        } else {
            closePay();
        }
    }

    /**
     * Reports the order's paid state from the server and closes the pay screen.
     */
    public void closePay() {
        if (closing) {
            return;
        }
        // The flag is never reset; the pay screen closes once the report arrives.
        closing = true;
        CheckPayStatusFragment.reportPayStatus(orderId);
    }
}
