/*
 * Hosts the payment screens in one activity. open packs the pay info, order id, whole order and an
 * optional pay method into the intent extras, and onCreate hands those extras to a new
 * LocalPayFragment in the wy_base_fragment container. The static current field lets close finish
 * the open instance from outside, and onDestroy clears it. Back is routed by which fragment sits
 * in the container, so every way out either answers the game's pay listener or starts a status
 * check.
 */
package com.lorlenix.sdk.user.order;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.net.result.ResultCreateOrder.ResultCreateOrderBody;
import com.lorlenix.sdk.user.order.local.LocalPayFragment;
import com.lorlenix.sdk.user.order.spl.CheckPayStatusFragment;
import com.lorlenix.sdk.user.order.spl.SplPayFragment;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * Host of the pay screens. It shows LocalPayFragment for a created order in its wy_base_fragment
 * container; the H5 pay screens replace it there. WyMiddle.removePayActivity closes it through close().
 */
public class WyPayActivity extends Activity {

    /**
     * The open pay screen, or null. Only one is open at a time.
     */
    private static WyPayActivity current;

    /**
     * Starts the pay screen for an order the server created. A non-empty choosePayType pays with that
     * method at once instead of showing the list.
     */
    public static void open(Activity from, WyPayInfo info, ResultCreateOrderBody order, String choosePayType) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("paymentInfo", info);
        // This is the server-created order's id, under the same key that CheckPayStatusFragment
        // and SplPayFragment read.
        bundle.putString(ResourceUtils.getString("wy_order_id"), order.getOrder().getOrder_id());
        bundle.putSerializable(ResourceUtils.getString("wy_order_info"), order);
        // An empty or null choosePayType leaves the key out of the bundle.
        if (!TextUtils.isEmpty(choosePayType)) {
            bundle.putString("mChoosePayType", choosePayType);
        }
        Intent intent = new Intent(from, WyPayActivity.class);
        intent.putExtras(bundle);
        from.startActivity(intent);
    }

    public static void close() {
        if (current != null) {
            // current is cleared at once, so a second close before onDestroy does nothing.
            current.finish();
            current = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded so close() can finish it; a newer instance replaces an older one here.
        current = this;
        setContentView(ResourceUtils.getResId("wy_activity_pay", "layout"));
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = LocalPayFragment.newInstance();
            // The extras from open become the fragment's arguments unchanged.
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .replace(ResourceUtils.getResId("wy_base_fragment", "id"), fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Back on an H5 pay screen closes it the way its close button does. Back on the method list
     * cancels the payment, so the game always hears how the pay screen ended.
     */
    @Override
    public void onBackPressed() {
        // This checks the fragment currently in the container, not the back stack.
        Fragment fragment = getFragmentManager().findFragmentById(ResourceUtils.getResId("wy_base_fragment", "id"));
        if (fragment instanceof SplPayFragment) {
            ((SplPayFragment) fragment).closePay();
        } else if (fragment instanceof CheckPayStatusFragment) {
            ((CheckPayStatusFragment) fragment).checkPayStatus();
        } else {
            // The listener may be unset, but the activity is closed either way.
            if (WyMiddle.sPayCallbackListener != null) {
                WyMiddle.sPayCallbackListener.onFail(ResourceUtils.getString("wy_already_cancel_pay"));
            }
            WyMiddle.removePayActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points here, so a newer instance created before
        // this one is destroyed stays reachable.
        if (current == this) {
            current = null;
        }
    }
}
