/*
 * Reads saved accounts from AccountDao and deletes them, sends a relogin with stored credentials
 * through HttpManager.login, and writes accounts back. It holds no state, so every call goes
 * straight to the database or the network.
 */
package com.lorlenix.sdk.user.login.second.select;

import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.db.AccountCursor;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import okhttp3.ResponseBody;

/**
 * Saved accounts come from AccountDao; the relogin goes through HttpManager.login.
 */
public class SwitchAccountModel implements SwitchLoginContract.Model {

    @Override
    public List<UserInfo> getAccountList() {
        List<UserInfo> users = new ArrayList<>();
        // The cursor is walked from first to last, so the list keeps the query's order.
        AccountCursor cursor = new AccountCursor(AccountDao.queryAccounts());
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                users.add(cursor.getUserInfo());
            }
        } finally {
            // In finally, so the cursor is closed even if reading a row throws.
            cursor.close();
        }
        return users;
    }

    @Override
    public void deleteAccount(String account) {
        AccountDao.deleteAccount(account);
    }

    @Override
    public void login(String account, String pwd, String loginType, Observer<ResponseBody> observer) {
        // Only account, password and login type are filled; loginType also goes to
        // HttpManager.login on its own. The parameters are built the same way as in
        // WyAccountLoginModel.login.
        HttpManager.getInstance().login(RequestBuilder.getInstance().buildLoginParams("", account, pwd,
                loginType, "", "", "", "", "", null), loginType, observer);
    }

    @Override
    public void saveAccount(UserInfo info) {
        // All six fields come from info, so a null phone or token in info is written as such.
        AccountDao.saveAccount(info.getUid(), info.getAccount(), info.getPwd(), info.getToken(),
                info.getLoginType(), info.getPhone());
    }
}
