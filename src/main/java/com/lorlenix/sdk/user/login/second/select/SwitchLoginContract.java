/*
 * Defines the three roles of the saved-account picker and the calls between them. The view asks
 * the presenter to load, delete or log in. The presenter reports back through the view's list,
 * message, loading and follow-up methods, and uses the Model for stored accounts and the login
 * request.
 */
package com.lorlenix.sdk.user.login.second.select;

import android.app.Activity;

import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.BaseView;

import java.util.List;

import io.reactivex.Observer;
import okhttp3.ResponseBody;

/**
 * Contract of the saved-account picker. SwitchLoginAccountFragment is the view and
 * SwitchAccountModel the model.
 */
public interface SwitchLoginContract {

    interface Presenter extends BasePresenter {
        /**
         * Called from onActivityCreated and again after every row delete.
         */
        void requestSwitchLogin();

        void removeAccount(String account);

        /**
         * The fragment shows the loading dialog before this call; hideLoading is the matching
         * close.
         */
        void loginWithAccountInfo(Activity activity, UserInfo info);
    }

    interface View extends BaseView<Presenter> {
        void showAccountList(List<UserInfo> accounts);

        void showMsg(String msg);

        void hideLoading();

        /**
         * Opens the ask-bind-phone screen; flow is the action string, e.g. "mobile_must&real_name".
         */
        void openBindPhoneView(UserInfo info, String flow);

        /**
         * forced is stored under wy_is_coerce, which hides the real-name screen's skip control.
         */
        void openRealNameView(UserInfo info, boolean forced);

        /**
         * Login needs no further screen: the login view closes.
         */
        void onLoginFinished();
    }

    interface Model {
        /**
         * Saved accounts, newest first.
         */
        List<UserInfo> getAccountList();

        void deleteAccount(String account);

        /**
         * Takes the same arguments as WyAccountLoginModel.login and builds its parameters the same
         * way.
         */
        void login(String account, String pwd, String loginType, Observer<ResponseBody> observer);

        void saveAccount(UserInfo info);
    }
}
