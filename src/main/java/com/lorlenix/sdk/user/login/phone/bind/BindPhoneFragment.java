/*
 * Collects a phone number and code, requests the code through PhoneLoginPresenter.sendCode and
 * hands the bind to BindPhonePresenter, which answers through showMsg or onBindSuccess. The
 * arguments supply the account UserInfo and the action string, and both are passed on to
 * AskBindPhoneFragment.afterPhoneStep after a successful bind. A pending game request in
 * WyMiddle.sBindCallbackListener is answered exactly once: onSuccess after binding, or onFail on
 * close or destroy. Each path clears the static field before calling the listener. setPresenter
 * must run before the confirm button is tapped, because onClick calls presenter without a null
 * check.
 */
package com.lorlenix.sdk.user.login.phone.bind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.base.BaseView;
import com.lorlenix.sdk.user.login.phone.PhoneLoginPresenter;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ToastUtils;

/**
 * 绑定手机号界面. Phone number, code request and bind. The action string under
 * wy_real_name_action decides what follows a binding: real name when it asks for it, otherwise
 * the login view closes.
 */
public class BindPhoneFragment extends BaseFragment implements BaseView<BindPhonePresenter>, View.OnClickListener {

    /**
     * Set through setPresenter, which BindPhonePresenter's constructor calls; null until that
     * constructor has run.
     */
    private BindPhonePresenter presenter;
    /**
     * Read from the arguments; stays null when there are none, and is then handed as null to
     * bindPhone and afterPhoneStep.
     */
    private UserInfo userInfo;
    /**
     * Bundle.getString with a default returns "" both for a missing key and for a stored null, so
     * afterPhoneStep always gets a non-null string.
     */
    private String action = "";
    private EditText phoneEt;
    private EditText codeEt;

    public static BindPhoneFragment newInstance() {
        return new BindPhoneFragment();
    }

    @Override
    public void setPresenter(BindPhonePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_bind_phone", "layout"), container, false);
        view.setOnTouchListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            userInfo = arguments.getParcelable(ResourceUtils.getString("wy_key_account_info"));
            action = arguments.getString(ResourceUtils.getString("wy_real_name_action"), "");
        }
        phoneEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_bind_phone_et", "id"));
        codeEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_bind_phone_code_et", "id"));
        view.findViewById(ResourceUtils.getResId("wy_bind_phone_send_code_btn", "id")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_bind_phone_confirm_btn", "id")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_bind_phone_close_tv", "id")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getResId("wy_bind_phone_send_code_btn", "id")) {
            // Only the trimmed phone is sent; no check is made here, so an empty field still
            // reaches sendCode.
            PhoneLoginPresenter.sendCode(phoneEt.getText().toString().trim());
        } else if (v.getId() == ResourceUtils.getResId("wy_bind_phone_confirm_btn", "id")) {
            // The presenter rejects an empty phone or code with a message and sends no request, so
            // no check is needed here.
            presenter.bindPhone(userInfo, phoneEt.getText().toString().trim(), codeEt.getText().toString().trim());
        } else if (v.getId() == ResourceUtils.getResId("wy_bind_phone_close_tv", "id")) {
            // Back to the prompt below, or the login view closes when this is the only screen.
            answerFail();
            // answerFail runs before the screen goes, so the game gets onFail while this fragment
            // still exists. Because the field is now null, the later onDestroy call does not
            // answer a second time.
            dismissView();
        }
    }

    public void showMsg(String msg) {
        ToastUtils.show(msg);
    }

    /**
     * Answers the game's bind request, then goes on as the action string says.
     */
    public void onBindSuccess(String phone) {
        ToastUtils.show(ResourceUtils.getString("wy_bind_phone_success"));
        // The listener is read and the static field cleared before the call. The onDestroy answer
        // then finds null and stays silent, and a listener that starts a new bind from inside
        // onSuccess keeps its new registration.
        CallBackListener<String> listener = WyMiddle.sBindCallbackListener;
        WyMiddle.sBindCallbackListener = null;
        if (listener != null) {
            listener.onSuccess(phone);
        }
        // Runs after the game has been answered, so a follow-up real-name screen or the closing of
        // the login view comes after onSuccess.
        AskBindPhoneFragment.afterPhoneStep(this, userInfo, action);
    }

    /**
     * A bind request from the game is answered once. Leaving without a binding answers onFail.
     */
    private void answerFail() {
        CallBackListener<String> listener = WyMiddle.sBindCallbackListener;
        WyMiddle.sBindCallbackListener = null;
        if (listener != null) {
            listener.onFail(ResourceUtils.getString("wy_bind_phone_cancel"));
        }
    }

    @Override
    public void onDestroy() {
        // The login view may also close some other way while the request is open.
        answerFail();
        // If onBindSuccess or the close button already answered, the field is null here and
        // nothing more is sent.
        super.onDestroy();
    }
}
