package com.lorlenix.sdk.user.login.visitor;

import io.reactivex.Observer;
import okhttp3.ResponseBody;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.BaseView;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;

/**
 * Visitor login contract. VisitorRegisterFragment implements the view and VisitorModelImpl
 * implements the model.
 */
public interface VisitorContract {

    interface Presenter extends BasePresenter {
        void loginWithSavedVisitor();

        void openSwitchAccount(UserInfo info);
    }

    interface Model {

        /**
         * 请求游客login接口
         *
         * @param observer 回调Observer
         */
        void requestVisitorLogin(Observer<ResponseBody> observer);

        /**
         * 去check token是否有效
         *
         * @param observer 回调Observer
         */
        void checkToken(String uid, String account, String pwd, Observer<ResponseBody> observer);

        /**
         * Stores a complete account record. phone is passed as a string.
         */
        void saveAccountInfo(
                String uid, String account, String pwd, String token, String loginType, String phone
        );

        /**
         * Stores only an account and password pair, without a uid or token.
         */
        void setAccountPair(String account, String pwd);
    }

    interface View extends BaseView<Presenter> {
        void onLoginReadyView(UserInfo userInfo, ResultLoginBody loginBody);

        void showAccountView(String account);

        void showPwdView(String pwd);


        void showMsg(String msg);

        void finishView();

        void openSwitchAccountView(UserInfo info);

        /**
         * 打开绑定手机Fragment
         *
         * @param info         用户信息
         * @param actionString 标识是显示绑定手机, 还是实名, 还是两者兼而有之
         */
        void openBindPhoneView(UserInfo info, final String actionString);

        /***
         * 登录成功后, 需要处理登录信息是否显示其他view, 比如绑定手机弹窗, 实名弹窗等等
         * @param userInfo 用户信息
         * @param loginBody 用户的登录信息
         */
        void handleLoginBodyView(UserInfo userInfo, ResultLoginBody loginBody);

        /**
         * Called when login needs no further screen. The fragment closes the login view here.
         */
        void showPrivacyDone();
    }
}
