/*
 * Reads the locally stored accounts through AccountDao and sends the login request through
 * HttpManager. isEmpty and getSavedUserInfo each run a fresh query and close the cursor before
 * returning, and getSavedUserInfo reads only the first row.
 */
package com.lorlenix.sdk.user.login;

import android.database.Cursor;

import io.reactivex.Observer;
import okhttp3.ResponseBody;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.db.AccountCursor;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.HttpManager;

/**
 * 登录业务的数据发送和获取
 */

public class LoginModelImpl implements LoginContract.LoginModel {

    /**
     * 判断是否是首次登录
     */
    @Override
    public boolean isEmpty() {
        Cursor cursor = AccountDao.queryAccounts();
        // The count is read before close, because a closed cursor can no longer be queried.
        int count = cursor.getCount();
        cursor.close();
        return count<=0;
    }

    /**
     * 查询数据库返回登录用户
     */
    @Override
    public UserInfo getSavedUserInfo() {
        UserInfo userInfo = null;
        AccountCursor cursor = new AccountCursor(AccountDao.queryAccounts());
        if (cursor.getCount() > 0) {
            // The cursor must be moved to the first row before reading, and the row order is
            // whatever AccountDao.queryAccounts returns.
            cursor.moveToFirst();
            userInfo = cursor.getUserInfo();
        }
        cursor.close();
        return userInfo;
    }

    @Override
    public void saveUserInfo(UserInfo userInfo) {
        // A null userInfo throws here, since every field is read from it.
        AccountDao.saveAccount(userInfo.getUid(), userInfo.getAccount(), userInfo.getPwd(), userInfo.getToken(), userInfo.getLoginType(), userInfo.getPhone());
    }

    /**
     * 请求登录
     * @param wkAccount 丸酷账号
     * @param wkPwd 密码
     * @param subscriber 订阅者
     */
    @Override
    public void requestLogin(String wkAccount, String wkPwd,String type, Observer<ResponseBody> subscriber) {
        // Only the account, password and type come from the caller, and the builder's other
        // arguments are empty strings and a null. The type is also passed to login on its own.
        HttpManager.getInstance().login(RequestBuilder.getInstance().buildLoginParams("",wkAccount, wkPwd, type, "","","","","",null),type, subscriber);
    }

}
