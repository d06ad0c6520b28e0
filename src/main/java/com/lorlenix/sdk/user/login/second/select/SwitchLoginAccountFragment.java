/*
 * Shows the saved accounts as rows, keeps one selected, and lets the user delete a row or log in
 * again with the selected account. onActivityCreated asks the presenter for the list, and it is
 * asked again after every delete; showAccountList rebuilds the rows each time, and an empty list
 * switches to the first-login screen. The follow-up screens after a login reuse the static helpers
 * of WyAccountLoginPresenter, so they match the direct account login.
 */
package com.lorlenix.sdk.user.login.second.select;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.user.login.first.FirstLoginFragment;
import com.lorlenix.sdk.user.login.first.FirstLoginModel;
import com.lorlenix.sdk.user.login.first.FirstLoginPresenter;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginPresenter;
import com.lorlenix.sdk.utils.FragmentUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ToastUtils;

import java.util.List;

/**
 * Saved-account list: pick an account, delete one, or log in again with the picked one. The
 * argument wy_key_account_info is picked first; "other login" opens the first-login screen.
 */
public class SwitchLoginAccountFragment extends BaseFragment implements SwitchLoginContract.View, View.OnClickListener {

    private SwitchLoginContract.Presenter presenter;
    /**
     * Starts as the wy_key_account_info argument, is replaced by select, and is what the login
     * button sends.
     */
    private UserInfo selected;
    private LinearLayout listLayout;
    private TextView accountTv;
    private View loginBtn;
    /**
     * Not read here; it is only copied into the first-login screen's arguments, and is null when
     * no such argument was given.
     */
    private String apiAccountLogin;

    public static SwitchLoginAccountFragment newInstance() {
        return new SwitchLoginAccountFragment();
    }

    @Override
    public void setPresenter(SwitchLoginContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_switch_account", "layout"), container, false);
        view.setOnTouchListener(this);
        listLayout = view.findViewById(ResourceUtils.getResId("wy_switch_account_list_ll", "id"));
        accountTv = view.findViewById(ResourceUtils.getResId("wy_switch_account_tv", "id"));
        loginBtn = view.findViewById(ResourceUtils.getResId("wy_switch_account_login_btn", "id"));
        loginBtn.setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_switch_account_other_tv", "id")).setOnClickListener(this);
        if (getArguments() != null) {
            selected = getArguments().getParcelable(ResourceUtils.getString("wy_key_account_info"));
            apiAccountLogin = getArguments().getString("isApiAccountLogin");
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter must already be set, because this call has no null check.
        presenter.requestSwitchLogin();
    }

    /**
     * One row per account; an empty list opens the first-login screen.
     */
    @Override
    public void showAccountList(List<UserInfo> accounts) {
        // Rows are cleared first because a delete calls requestSwitchLogin again, and without
        // clearing the old rows would stay next to the new ones.
        listLayout.removeAllViews();
        if (accounts.isEmpty()) {
            showFirstLogin();
            return;
        }
        // The first row is the default, and a row whose account equals the earlier selection wins.
        // For example, with [a, b, c] and b selected, b stays selected; once b is deleted, the
        // rebuild falls back to a.
        UserInfo pick = accounts.get(0);
        for (final UserInfo info : accounts) {
            if (selected != null && info.getAccount().equals(selected.getAccount())) {
                pick = info;
            }
            // attachToRoot is false, so the row is added only once, by the addView at the end of
            // the loop.
            View row = LayoutInflater.from(getActivity()).inflate(ResourceUtils.getResId("wy_switch_account_item", "layout"), listLayout, false);
            TextView nameTv = row.findViewById(ResourceUtils.getResId("wy_switch_account_item_tv", "id"));
            nameTv.setText(info.getAccount());
            nameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(info);
                }
            });
            row.findViewById(ResourceUtils.getResId("wy_switch_account_item_del_tv", "id")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the delete the list is requested again, so the rows and the selection
                    // are rebuilt; deleting the last account leads to the first-login screen.
                    presenter.removeAccount(info.getAccount());
                    // The next login start shows this list instead of the token auto-login.
                    WyMiddle.sIsDeleteAccount = true;
                    presenter.requestSwitchLogin();
                }
            });
            listLayout.addView(row);
        }
        select(pick);
    }

    private void select(UserInfo info) {
        selected = info;
        accountTv.setText(info.getAccount());
    }

    @Override
    public void onClick(View v) {
        // Compared by reference with the login button; every other click registered here (the
        // "other login" text) opens the first-login screen.
        if (v == loginBtn) {
            // The dialog is shown here and closed only by hideLoading.
            LoadingDialog.getInstance().show(getActivity());
            presenter.loginWithAccountInfo(getActivity(), selected);
        } else {
            showFirstLogin();
        }
    }

    private void showFirstLogin() {
        // A new presenter is built for the new fragment, and only isApiAccountLogin is passed on.
        FirstLoginFragment fragment = FirstLoginFragment.newInstance();
        new FirstLoginPresenter(fragment, new FirstLoginModel());
        Bundle bundle = new Bundle();
        bundle.putString("isApiAccountLogin", apiAccountLogin);
        fragment.setArguments(bundle);
        FragmentUtils.showFragment(getFragmentManager(), fragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    @Override
    public void showMsg(String msg) {
        ToastUtils.show(msg);
    }

    @Override
    public void hideLoading() {
        LoadingDialog.getInstance().dismiss();
    }

    @Override
    public void openBindPhoneView(UserInfo info, String flow) {
        // Same helper as after a direct account login, so the ask-bind-phone screen gets the same
        // arguments.
        WyAccountLoginPresenter.openBindPhone(this, info, flow);
    }

    @Override
    public void openRealNameView(UserInfo info, boolean forced) {
        WyAccountLoginPresenter.openRealName(this, info, forced);
    }

    @Override
    public void onLoginFinished() {
        // Closes the whole login view, not only this fragment.
        WyMiddle.removeLoginView();
    }
}
