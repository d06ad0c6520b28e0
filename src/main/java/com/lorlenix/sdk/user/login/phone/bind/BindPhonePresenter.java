/*
 * Checks the bind form, sends it through BindPhoneModel and, on success, updates the stored
 * account and the session before telling BindPhoneFragment. The fragment is the only view, so
 * failures arrive as showMsg and success as onBindSuccess.
 */
package com.lorlenix.sdk.user.login.phone.bind;

import android.text.TextUtils;

import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.db.AccountCursor;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * 绑定手机号的中间逻辑层
 */
public class BindPhonePresenter implements BasePresenter {
    private BindPhoneFragment view;
    private BindPhoneModel model;

    public BindPhonePresenter(BindPhoneFragment view, BindPhoneModel model) {
        this.view = view;
        this.model = model;
        // Registering here means the fragment's presenter is set as soon as the pair is built.
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    /**
     * Binds the phone for the current session (SdkConfig uid and token). On success the saved
     * account gets the phone and the session is marked as bound.
     */
    public void bindPhone(final UserInfo info, final String phone, String code) {
        // TextUtils.isEmpty is true for both null and "", so a blank field stops the request
        // before the model is called.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            view.showMsg(ResourceUtils.getString("wy_bind_phone_empty"));
            return;
        }
        model.bindPhone(SdkConfig.uid, SdkConfig.token, phone, code, new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                // The stored row and SdkConfig.mobileBind are updated before onBindSuccess, so any
                // screen opened from that callback already sees the account as bound.
                savePhone(info, phone);
                SdkConfig.mobileBind = "1";
                view.onBindSuccess(phone);
            }

            @Override
            public void onFail(String msg) {
                // The screen stays open and keeps its input, so the user can correct the code and
                // confirm again.
                view.showMsg(msg);
            }
        });
    }

    /**
     * The saved row keeps its password and login type. Without a saved row the given info is
     * saved.
     */
    private void savePhone(UserInfo info, String phone) {
        String account = info.getAccount();
        UserInfo saved = info;
        // Rows are scanned for the same account name. For example, with saved rows "a" and "b" and
        // info "b", the pwd and login type of row "b" are kept and only the phone changes.
        AccountCursor cursor = new AccountCursor(AccountDao.queryAccounts());
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            UserInfo row = cursor.getUserInfo();
            if (TextUtils.equals(row.getAccount(), account)) {
                saved = row;
                break;
            }
        }
        cursor.close();
        // uid and token come from SdkConfig rather than from the row, so the saved entry follows
        // the current session.
        AccountDao.saveAccount(SdkConfig.uid, account, saved.getPwd(), SdkConfig.token, saved.getLoginType(), phone);
    }
}
