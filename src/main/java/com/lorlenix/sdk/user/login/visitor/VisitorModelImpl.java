/*
 * Network and storage side of the visitor login. Both requests go through HttpManager.login with
 * parameters from RequestBuilder.buildLoginParams and differ only in login type and credentials.
 * Account records and account/password pairs are written through AccountDao.
 */
package com.lorlenix.sdk.user.login.visitor;

import io.reactivex.Observer;
import okhttp3.ResponseBody;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;

public class VisitorModelImpl implements VisitorContract.Model {

    @Override
    public void requestVisitorLogin(Observer<ResponseBody> observer) {
        // A visitor login sends empty uid, account and password and a null last parameter. The
        // visitor login type from resources is both a request parameter and the second argument to
        // login.
        HttpManager.getInstance().login(
                RequestBuilder.getInstance().buildLoginParams("",
                        "", "",
                        ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_visitor", "string")),
                        "", "", "",
                        "", "", null),
                ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_visitor", "string")), observer);
    }

    @Override
    public void checkToken(String uid, String account, String pwd, Observer<ResponseBody> observer) {
        // The same check-token type string is used for the parameters and for the call, as in the
        // visitor request.
        String loginType = ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_check_token", "string"));
        HttpManager.getInstance().login(
                RequestBuilder.getInstance().buildLoginParams(uid, account, pwd,
                        loginType, "", "", "",
                        "", "", null),
                loginType, observer);
    }

    @Override
    public void saveAccountInfo(String uid, String account, String pwd, String token, String loginType, String phone) {
        AccountDao.saveAccount(uid, account, pwd, token, loginType, phone);
    }

    @Override
    public void setAccountPair(String account, String pwd) {
        AccountDao.saveAccountPair(account, pwd);
    }
}
