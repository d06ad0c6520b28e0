/*
 * Reads the account and action string from its arguments, then offers two buttons. Bind opens
 * BindPhoneFragment with a copy of the same arguments; later records a no-remind flag and time and
 * moves on through afterPhoneStep. afterPhoneStep is static, so other phone screens can end the
 * same way: real name when the action string asks for it, otherwise the login view is removed.
 */
package com.lorlenix.sdk.user.login.phone.bind;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginPresenter;
import com.lorlenix.sdk.utils.FragmentUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

/**
 * 提示绑定手机号. Asks whether to bind a phone now. The action string ("mobile", "mobile_must",
 * "mobile&real_name", ...) comes under wy_real_name_action; "mobile_must" hides "later".
 */
public class AskBindPhoneFragment extends BaseFragment implements View.OnClickListener {

    private UserInfo userInfo;
    /**
     * Starts empty, and getString is given "" as its default, so the contains checks never meet
     * null.
     */
    private String action = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_ask_bind_phone", "layout"), container, false);
        view.setOnTouchListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            userInfo = arguments.getParcelable(ResourceUtils.getString("wy_key_account_info"));
            action = arguments.getString(ResourceUtils.getString("wy_real_name_action"), "");
        }
        view.findViewById(ResourceUtils.getResId("wy_ask_bind_phone_bind_btn", "id")).setOnClickListener(this);
        View laterView = view.findViewById(ResourceUtils.getResId("wy_ask_bind_phone_later_btn", "id"));
        laterView.setOnClickListener(this);
        // Uses contains rather than equals, so a combined string such as "mobile_must&real_name"
        // hides the button too.
        laterView.setVisibility(action.contains("mobile_must") ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getResId("wy_ask_bind_phone_bind_btn", "id")) {
            // The bind screen gets the same account and action string.
            BindPhoneFragment bindPhoneFragment = BindPhoneFragment.newInstance();
            // A copy, so changes the bind screen makes to its arguments do not reach this one.
            bindPhoneFragment.setArguments(new Bundle(getArguments()));
            new BindPhonePresenter(bindPhoneFragment, new BindPhoneModel());
            FragmentUtils.showFragment(getFragmentManager(), bindPhoneFragment, ResourceUtils.getResId("wy_base_fragment", "id"));
        } else if (v.getId() == ResourceUtils.getResId("wy_ask_bind_phone_later_btn", "id")) {
            // Guards a click while the button is hidden; a mandatory bind is never skipped.
            if (action.contains("mobile_must")) {
                return;
            }
            // Starts the 24 h window in which the login presenters skip the optional prompt.
            SpUtils.getInstance().putBoolean(ResourceUtils.getString("wy_key_no_remind_again"), true);
            // The flag's key comes from a string resource, while the time uses a literal key; both
            // are written together.
            SpUtils.getInstance().putLong("key_no_remind_again_time", System.currentTimeMillis());
            afterPhoneStep(this, userInfo, action);
        }
    }

    /**
     * After the phone step: real name when the action string asks for it, otherwise the login
     * view closes.
     */
    static void afterPhoneStep(Fragment from, UserInfo info, String action) {
        if (action.contains("real_name")) {
            // The flag is true only when "real_name_must" is in the string:
            // "mobile&real_name_must" gives true, while "mobile&real_name" gives false.
            WyAccountLoginPresenter.openRealName(from, info, action.contains("real_name_must"));
        } else {
            WyMiddle.removeLoginView();
        }
    }
}
