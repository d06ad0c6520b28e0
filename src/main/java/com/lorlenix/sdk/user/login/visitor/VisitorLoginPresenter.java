/*
 * Requests a new visitor account, saves it through the model and gives the account, password and
 * login reply to the view. Every failure path (bad status, missing user, parse error, network
 * error) shows a message and calls finishView, so the visitor screen never stays open without an
 * account. The fragment is linked in the constructor.
 */
package com.lorlenix.sdk.user.login.visitor;

import com.lorlenix.sdk.api.WyObserver;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.utils.ResourceUtils;

import okhttp3.ResponseBody;

/**
 * Guest login: the server makes a visitor account, which is saved and shown on the view before
 * the view counts down into the game.
 */
public class VisitorLoginPresenter implements VisitorContract.Presenter {

    private VisitorContract.View view;
    private VisitorContract.Model model;

    public VisitorLoginPresenter(VisitorRegisterFragment view, VisitorModelImpl model) {
        this.view = view;
        this.model = model;
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    /**
     * Asks the server for a new visitor account. A failure shows the message and closes the
     * screen.
     */
    @Override
    public void loginWithSavedVisitor() {
        model.requestVisitorLogin(new WyObserver<ResponseBody>("") {
            @Override
            public void onNext(ResponseBody responseBody) {
                super.onNext(responseBody);
                String fail = ResourceUtils.getString("wy_login_fail");
                try {
                    ResultLoginBody body = getBody(ResultLoginBody.class);
                    // Three cases count as failure: no body, no user in it, or a status other than
                    // "ok".
                    if (body == null || body.getUser() == null || !"ok".equals(body.getStatus())) {
                        // Uses the server's errmsg when it is non-null, otherwise the generic
                        // login-failure text.
                        view.showMsg(body != null && body.getErrmsg() != null ? body.getErrmsg() : fail);
                        view.finishView();
                        return;
                    }
                    String type = ResourceUtils.getString("wy_login_type_visitor");
                    // The login type is the visitor type from resources, the phone is "" and the
                    // time is the current time.
                    UserInfo info = new UserInfo(body.getUser().getId(), body.getUser().getAccount(), body.getUser().getPwd(),
                            body.getUser().getToken(), type, "", System.currentTimeMillis());
                    // Saved before the view is touched, so the account is in the saved list even
                    // if a later view call throws.
                    model.saveAccountInfo(info.getUid(), info.getAccount(), info.getPwd(), info.getToken(), type, "");
                    view.showAccountView(info.getAccount());
                    view.showPwdView(info.getPwd());
                    // Gets both the built UserInfo and the whole reply, so the view has the
                    // actions as well as the account.
                    view.onLoginReadyView(info, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in this block, including one from the view calls above, shows
                    // the failure text with the exception and closes the screen.
                    view.showMsg(fail + ",msg:" + e);
                    view.finishView();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                view.showMsg(ResourceUtils.getString("wy_login_fail"));
                view.finishView();
            }
        });
    }

    @Override
    public void openSwitchAccount(UserInfo info) {
        view.openSwitchAccountView(info);
    }
}
