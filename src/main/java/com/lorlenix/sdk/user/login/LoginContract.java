/*
 * Declares the three roles of the login flow: a model that reads and saves the stored account and
 * sends the login request, a view that switches between login screens, and a presenter that
 * decides which screen to show. LoginPresenterImpl ties them together: its constructor registers
 * itself on the view through setPresenter, after which the view calls presenter methods and the
 * presenter calls back into the view and the model.
 */
package com.lorlenix.sdk.user.login;

import android.app.Activity;

import io.reactivex.Observer;
import okhttp3.ResponseBody;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.BaseView;

/**
 * 登录业务的契约类。
 */

public interface LoginContract {

    interface LoginModel {
        void saveUserInfo(UserInfo userInfo);

        void requestLogin(String wkAccount, String wkPwd,String type, Observer<ResponseBody> subscriber);

        /**
         * True when no account row is stored, which the presenter treats as a first login.
         */
        boolean isEmpty();

        UserInfo getSavedUserInfo();
    }

    interface LoginView extends BaseView<LoginPresenter> {

        void showSwitchAccount(UserInfo userInfo);

        void removeLoginView();

        /**
         * unbindFlow is the action string built after a successful login, such as "mobile" or
         * "mobile_must&real_name".
         */
        void showAskBindPhone(UserInfo userInfo,String unbindFlow);

        void showRealName(UserInfo userInfo, boolean isCoerce);

        void hideProgress();

        /**
         * 展示手机登录界面
         */
        void showPhoneLogin(UserInfo userInfo);

        /**
         * 展示玩游账号登录界面
         */
        void showWyAccountLogin(UserInfo userInfo);

        /**
         * 检测token登录
         */
        void checkLoginToken();

        /**
         * 获取登录方式
         */
        String getLoginType();

        /**
         * 展示绑定手机号界面
         */
        void showBindPhone();

        void showMsg(String msg);

        void showFirstLogin();

        void showChangePwd();
    }

    interface LoginPresenter extends BasePresenter {

        void tryAutoLogin(Activity activity);

        /**
         * 提示绑定手机号
         */
        void promptBindPhone(UserInfo userInfo, String unbindFlow);

        void onChangePwd();

        void onBindPhone();

        void onSwitchAccount();
    }

}
