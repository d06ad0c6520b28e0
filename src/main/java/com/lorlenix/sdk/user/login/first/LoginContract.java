/*
 * Pairs the first-login view with its presenter: the presenter supplies saved users and starts
 * register, guest or mobile login, and the view opens the visitor, account or phone screen.
 */
package com.lorlenix.sdk.user.login.first;

import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.BaseView;

import java.util.List;

public interface LoginContract {

    interface LoginModel {
    }

    interface LoginView extends BaseView<LoginPresenter> {

        void showVisitorLogin();

        void showAccountLogin(boolean isReturnAccountRegisterView);

        void showPhoneLogin();
    }

    interface LoginPresenter extends BasePresenter {

        List<UserInfo> loadUsers();

        void startRegister();

        void startGuestLogin();

        void startMobileLogin();
    }
}
