/*
 * Drives the first login screen. It lists the stored accounts and forwards each button's choice to
 * the matching LoginView method. It keeps its view and model, and registers itself on the view
 * during construction.
 */
package com.lorlenix.sdk.user.login.first;

import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.db.AccountCursor;
import com.lorlenix.sdk.db.AccountDao;

import java.util.ArrayList;
import java.util.List;

public class FirstLoginPresenter implements LoginContract.LoginPresenter {

    private LoginContract.LoginModel model;
    private LoginContract.LoginView view;


    /**
     * Registers itself on the view, so the view needs no separate setPresenter call.
     */
    public FirstLoginPresenter(LoginContract.LoginView view, LoginContract.LoginModel model) {
        this.model = model;
        this.view = view;
        // Both fields are assigned first, so the view receives a presenter whose fields are
        // already set.
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    @Override
    public List<UserInfo> loadUsers() {
        List<UserInfo> users = new ArrayList<>();
        // Each call queries the store again and fills a new list, which the caller may change
        // freely.
        AccountCursor cursor = new AccountCursor(AccountDao.queryAccounts());
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Rows keep the order in which the query returns them.
                users.add(cursor.getUserInfo());
                cursor.moveToNext();
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return users;
    }

    @Override
    public void startRegister() {
        // true asks the account screen to open in its register view.
        view.showAccountLogin(true);
    }

    @Override
    public void startGuestLogin(){
        view.showVisitorLogin();
    }

    @Override
    public void startMobileLogin(){ view.showPhoneLogin();}

}
