/*
 * Groups the view, model and presenter interfaces for the local pay screen; the view shows
 * messages, exposes its host activity, and receives status, success, failure and close calls.
 */
package com.lorlenix.sdk.user.order.local;

import android.app.Activity;

import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.BaseView;

public interface LocalPayContract {
    interface PayView extends BaseView<PayPresenter> {
        void showMsg(String msg);

        Activity getHostActivity();

        void onStatusChanged(String newStatus);
        void onPaySuccess();
        void onPayFail(String msg);
        void closePayActivity();
    }

    interface PayModel {
    }

    interface PayPresenter extends BasePresenter {
    }
}
