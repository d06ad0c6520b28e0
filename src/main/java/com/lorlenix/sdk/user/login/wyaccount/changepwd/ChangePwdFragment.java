/*
 * View half of the change-password screen. It shows SdkConfig.account, sends the trimmed old and
 * new passwords to ChangePwdPresenter.changePwd on confirm, and closes on the close text. The
 * presenter calls back showMsg for empty input or a server error, and onChangeSuccess once the
 * change is done. setPresenter must have been called first, which the ChangePwdPresenter
 * constructor does.
 */
package com.lorlenix.sdk.user.login.wyaccount.changepwd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.base.BaseView;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ToastUtils;

/**
 * 修改密码界面. Old and new password for the logged-in account.
 */
public class ChangePwdFragment extends BaseFragment implements BaseView<ChangePwdPresenter>, View.OnClickListener {

    private ChangePwdPresenter presenter;
    private EditText oldPwdEt;
    private EditText newPwdEt;

    public static ChangePwdFragment newInstance() {
        return new ChangePwdFragment();
    }

    @Override
    public void setPresenter(ChangePwdPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_change_pwd", "layout"), container, false);
        view.setOnTouchListener(this);
        ((TextView) view.findViewById(ResourceUtils.getResId("wy_change_pwd_account_tv", "id"))).setText(SdkConfig.account);
        oldPwdEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_change_pwd_old_et", "id"));
        newPwdEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_change_pwd_new_et", "id"));
        view.findViewById(ResourceUtils.getResId("wy_change_pwd_confirm_btn", "id")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_change_pwd_close_tv", "id")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getResId("wy_change_pwd_confirm_btn", "id")) {
            // Both passwords are trimmed here, and the empty check is left to the presenter.
            presenter.changePwd(oldPwdEt.getText().toString().trim(), newPwdEt.getText().toString().trim());
        } else if (v.getId() == ResourceUtils.getResId("wy_change_pwd_close_tv", "id")) {
            dismissView();
        }
    }

    /**
     * The presenter uses this for both the empty-input text and the server's failure message.
     */
    public void showMsg(String msg) {
        ToastUtils.show(msg);
    }

    public void onChangeSuccess() {
        ToastUtils.show(ResourceUtils.getString("wy_change_pwd_success"));
        // The screen closes right after the success toast.
        dismissView();
    }
}
