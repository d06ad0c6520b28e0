/*
 * Decides which login screen the view shows, and runs the login for a saved account. start picks a
 * screen from the view's login type, whether any account is stored, and flags held in WyMiddle and
 * SdkConfig. tryAutoLogin reads the saved account and sends it through doLogin. A successful
 * response copies the uid and token into the account, saves it, and hands over to onLoginSuccess,
 * which turns the server's action list into an unbindFlow string and routes to bind phone, real
 * name, or closes the login view. Each failure path returns to the switch-account screen with the
 * same account so the user can try again.
 */
package com.lorlenix.sdk.user.login;

import android.app.Activity;
import android.text.TextUtils;

import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WyObserver;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FusionManager;
import com.lorlenix.sdk.net.result.ResultLogin.ResulLoginActions;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

import java.util.List;

/**
 * 登录业务的中间逻辑层
 */

public class LoginPresenterImpl implements LoginContract.LoginPresenter {
    private LoginContract.LoginView view;
    private LoginContract.LoginModel model;
    /**
     * 构造方法
     */
    public LoginPresenterImpl(LoginContract.LoginView view, LoginContract.LoginModel model) {
        this.view = view;
        this.model = model;
        // Sets the view's presenter field, which LoginViewDialogFrame.checkPresenter relies on
        // before it calls any presenter method.
        view.setPresenter(this);
    }

    /**
     * 登录失败
     */
    private void onLoginFail() {
        view.hideProgress();
        if(WyMiddle.sLoginCallbackListener!=null){
            WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")));
        }
        view.removeLoginView();
    }

    /**
     * 验证登录，第二次登录逻辑
     * @param activity
     */
    @Override
    public void tryAutoLogin(Activity activity) {
        UserInfo info = model.getSavedUserInfo();
        if(info!=null){
            String type = ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_check_token", "string"));
            // Login info is set from the saved account before the request is sent; on success,
            // onLoginSuccess sets it again from the server result.
            ResourceUtils.setLoginInfo(null,info);
            doLogin(activity,info,type);
        }else{
            // With no saved account there is nothing to send, so the user starts from the
            // first-login screen.
            view.showFirstLogin();
        }
    }

    /**
     * 修改密码
     */
    @Override
    public void onChangePwd(){
        view.showChangePwd();
    }

    /**
     * 绑定手机号
     */
    @Override
    public void onBindPhone(){
        view.showBindPhone();
    }

    /**
     * 切换账号
     */
    @Override
    public void onSwitchAccount(){
        // The same lookup as tryAutoLogin, but the account is shown for a manual choice instead of
        // being logged in.
        UserInfo info = model.getSavedUserInfo();
        if(info!=null){
            view.showSwitchAccount(info);
        }else{
            view.showFirstLogin();
        }
    }

    /**
     * 开始
     */
    @Override
    public void start() {
        // Type "5" is settled here and returns early. It never reaches checkLoginToken and ignores
        // sIsDeleteAccount, sIsLogout and forceFirstLogin. For example, type "5" with one stored
        // account shows switch account with that account.
        if (!TextUtils.isEmpty(view.getLoginType())){
            if (view.getLoginType().equals("5")){
                if (model.isEmpty()){
                    view.showFirstLogin();
                }else {
                    UserInfo info = model.getSavedUserInfo();
                    if(info!=null){
                        view.showSwitchAccount(info);
                    }else{
                        view.showFirstLogin();
                    }
                }
                return;
            }
        }
        // The deleted-account check comes before the logout check. With no rows stored the
        // first-login screen is shown; with rows left after a deletion, the first saved account is
        // offered.
        if(model.isEmpty()||WyMiddle.sIsDeleteAccount){//首次登录,或者账号已被删除
            if (model.isEmpty()){
                view.showFirstLogin();
            }else {
                UserInfo info = model.getSavedUserInfo();
                if(info!=null){
                    view.showSwitchAccount(info);
                }else{
                    view.showFirstLogin();
                }
            }
        }else if(WyMiddle.sIsLogout||WyMiddle.getAutoLoginState()){
            if (SdkConfig.forceFirstLogin){
                view.showFirstLogin();
            }else {
                UserInfo info = model.getSavedUserInfo();
                if(info!=null){
                    view.showSwitchAccount(info);
                }else{
                    view.showFirstLogin();
                }
            }
            if(WyMiddle.sIsLogout){
                // The logout flag is reset, so a later start only comes back to this branch if
                // getAutoLoginState is true or sIsLogout is set again.
                WyMiddle.sIsLogout = false;
            }
        }else {
            if (SdkConfig.forceFirstLogin){
                view.showFirstLogin();
            }else {
                // This is the only branch that logs in without user action: checkLoginToken posts
                // a task that calls tryAutoLogin.
                view.checkLoginToken();
            }
        }
    }

    /**
     * 提示绑定手机号
     */
    @Override
    public void promptBindPhone(UserInfo info,String unbindFlow) {
        view.showAskBindPhone(info,unbindFlow);
    }


    /**
     * 登录请求
     * @param activity 活动
     * @param userInfo 用户信息
     * @param type 登录类型
     */
    private void doLogin(Activity activity,final UserInfo userInfo,String type){
        // The Disposable from onSubscribe is not kept, so the request cannot be cancelled from
        // here.
        model.requestLogin(userInfo.getAccount(), userInfo.getPwd(),type, new WyObserver<ResponseBody>("") {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                super.onNext(responseBody);
                try{
                    ResultLoginBody body = getBody(ResultLoginBody.class);
                    if(body!=null){
                        // A null status throws NullPointerException, which the catch below turns
                        // into a failure message carrying the exception text.
                        if(body.getStatus().equals("ok")){
                            if(body.getUser()!=null){
                                userInfo.setUid(body.getUser().getId());
                                userInfo.setToken(body.getUser().getToken());
                                // The phone is blanked on this object, so saveUserInfo in
                                // onLoginSuccess stores an empty phone.
                                userInfo.setPhone("");
                                // onLoginSuccess runs inside this try, so an exception thrown
                                // there also lands in the catch and sends the user back to switch
                                // account.
                                onLoginSuccess(activity, userInfo,body);
                            }else{
                                view.showMsg(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string"))+",msg:resultLoginBody.getUser() is null");
                                view.hideProgress();
                                view.showSwitchAccount(userInfo);
                            }
                        }else{
                            view.showMsg(body.getErrmsg());
                            view.hideProgress();
                            view.showSwitchAccount(userInfo);
                            LogUtils.warn(body.getErrmsg());
                        }
                    }else{
                        view.showMsg(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string"))+",msg:resultLoginBody is null");
                        view.hideProgress();
                        view.showSwitchAccount(userInfo);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    view.showMsg(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string"))+",msg:"+e);
                    view.hideProgress();
                    view.showSwitchAccount(userInfo);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Transport errors show no message from this code; the user is simply returned to
                // switch account.
                super.onError(e);
                view.hideProgress();
                view.showSwitchAccount(userInfo);
            }

            @Override
            public void onComplete() {
                super.onComplete();
            }
        });
    }

    /**
     * 登录成功
     * @param activity 活动
     * @param userInfo 用户信息
     * @param result 登录结果
     */
    private void onLoginSuccess(Activity activity,UserInfo userInfo,ResultLoginBody result) {
        view.hideProgress();
        // Login info is set from the result before the account is saved with the uid and token
        // copied in by onNext, and both happen before any follow-up screen is chosen.
        ResourceUtils.setLoginInfo(result,null);
        model.saveUserInfo(userInfo);
        //流程判断
        List<ResulLoginActions> actionsList = result.getActions();
        String unbindFlow = "";
        boolean isShowProtocol = false;
        // A later action of the same type overwrites an earlier one. "subscribe" only sets the
        // protocol flag and is left out of unbindFlow. A null type or force throws. Example:
        // [mobile force "0", real_name force "1"] gives mobileAction "mobile" and actName
        // "real_name_must".
        if(actionsList!=null&&actionsList.size()>0){
            String mobileAction = "";
            String actName = "";
            for(ResulLoginActions action:actionsList){
                if(action.getType().equals("subscribe")){
                    isShowProtocol = true;
                }
                if(action.getType().equals("mobile")){
                    if(action.getForce().equals("1")){
                        mobileAction = "mobile_must";
                    }else{
                        mobileAction = "mobile";
                    }
                }else if(action.getType().equals("real_name")){
                    if(action.getForce().equals("1")){
                        actName = "real_name_must";
                    }else{
                        actName = "real_name";
                    }
                }
            }
            if(!mobileAction.equals("")&&!actName.equals("")){
                // With both parts set, they are joined by "&"; the example above gives
                // "mobile&real_name_must".
                unbindFlow = mobileAction+"&"+actName;
            }else if(!(mobileAction.equals("")&&actName.equals(""))){
                // Exactly one part is non-empty here, so the concatenation is that part alone,
                // e.g. "real_name". With both empty, unbindFlow stays "".
                unbindFlow = mobileAction+actName;
            }
        }
        // Set on every successful login, so it goes back to false when no subscribe action is
        // sent.
        SdkConfig.showSubscribe = isShowProtocol;
        // FusionManager receives the same unbindFlow before any screen is chosen.
        FusionManager.getInstance().onLoginSuccess(activity,result,unbindFlow);

        if(!unbindFlow.equals("")){
            // A forced phone binding always shows the ask-bind screen. An optional one can be
            // snoozed for 24 hours through the no-remind flag and its saved time.
            switch (unbindFlow){
                case "mobile":{
                    if(SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false)){
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        long spaceTime = System.currentTimeMillis() - time;
                        // 24*60*60*1000 is 86,400,000 ms. Example: the flag is set 3 hours ago, so
                        // spaceTime is 10,800,000, which is below the limit, and the login view is
                        // closed.
                        if(spaceTime>=24*60*60*1000){
                            view.showAskBindPhone(userInfo,unbindFlow);
                        }else{
                            view.removeLoginView();
                        }
                    }else{
                        view.showAskBindPhone(userInfo,unbindFlow);
                    }
                    break;
                }
                case "mobile_must":{
                    view.showAskBindPhone(userInfo,unbindFlow);
                    break;
                }
                case "real_name_must":{
                    view.showRealName(userInfo,true);
                    break;
                }
                case "real_name":{
                    view.showRealName(userInfo,false);
                    break;
                }
                case "mobile&real_name":{
                    if(SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false)){
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        long spaceTime = System.currentTimeMillis() - time;
                        if(spaceTime>=24*60*60*1000){
                            view.showAskBindPhone(userInfo,unbindFlow);
                        }else{
                            // While the optional phone prompt is snoozed, the flow moves on to the
                            // optional real-name screen instead of closing.
                            view.showRealName(userInfo,false);
                        }
                    }else{
                        view.showAskBindPhone(userInfo,unbindFlow);
                    }
                    break;
                }
                case "mobile_must&real_name":{
                    view.showAskBindPhone(userInfo,unbindFlow);
                    break;
                }
                case "mobile&real_name_must":{
                    if(SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false)){
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        long spaceTime = System.currentTimeMillis() - time;

                        if(spaceTime>=24*60*60*1000){
                            view.showAskBindPhone(userInfo,unbindFlow);
                        }else{
                            // While snoozed, the forced real-name screen is shown, with isCoerce
                            // true.
                            view.showRealName(userInfo,true);
                        }
                    }else{
                        view.showAskBindPhone(userInfo,unbindFlow);
                    }
                    break;
                }
                case "mobile_must&real_name_must":{
                    view.showAskBindPhone(userInfo,unbindFlow);
                    break;
                }
                default:{
                    view.removeLoginView();
                    break;
                }
            }
        }else{
            // With no follow-up actions, the login view is closed right after the login data is
            // saved.
            view.removeLoginView();
        }
    }

    /**
     * 登录成功回调
     */
    private void notifyLoginSuccess(WyUserInfo userInfo){
        if(WyMiddle.sLoginCallbackListener!=null){
            WyMiddle.sLoginCallbackListener.onSuccess(userInfo);
        }
    }

}
