/*
 * Sends a name and ID number for the current session to the server and closes the whole login view
 * when the server accepts them. A failure only shows the server's message and leaves the form open
 * for another try. The wy_is_coerce argument hides the skip control, and onClick checks it again,
 * so a forced screen has no way out except success.
 */
package com.lorlenix.sdk.user.login.realname;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ToastUtils;

/**
 * 实名认证界面. Name and ID number go to the server for the current session. When wy_is_coerce
 * is true the screen has no skip control, so only a successful verification closes it.
 */
public class RealNameFragment extends BaseFragment implements View.OnClickListener {

    private boolean isCoerce = false;
    private EditText nameEt;
    private EditText idNumberEt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_real_name", "layout"), container, false);
        view.setOnTouchListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            isCoerce = arguments.getBoolean(ResourceUtils.getString("wy_is_coerce"), false);
        }
        nameEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_real_name_name_et", "id"));
        idNumberEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_real_name_id_et", "id"));
        view.findViewById(ResourceUtils.getResId("wy_real_name_confirm_btn", "id")).setOnClickListener(this);
        View skipView = view.findViewById(ResourceUtils.getResId("wy_real_name_skip_tv", "id"));
        skipView.setOnClickListener(this);
        // GONE removes the control from the layout, which also takes it out of the click path.
        skipView.setVisibility(isCoerce ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getResId("wy_real_name_confirm_btn", "id")) {
            submit(nameEt.getText().toString().trim(), idNumberEt.getText().toString().trim());
        } else if (v.getId() == ResourceUtils.getResId("wy_real_name_skip_tv", "id")) {
            // Repeats the visibility rule, so a forced screen cannot be skipped by a click even if
            // the view were visible.
            if (!isCoerce) {
                WyMiddle.removeLoginView();
            }
        }
    }

    private void submit(String name, String idNumber) {
        // Either blank field shows a message, and no request is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
            ToastUtils.show(ResourceUtils.getString("wy_real_name_empty"));
            return;
        }
        // The session's uid and token identify the account; the arguments supply only the forced
        // flag.
        HttpManager.getInstance().post("realname", RequestBuilder.getInstance().buildParams(
                "uid", SdkConfig.uid, "token", SdkConfig.token, "name", name, "id_number", idNumber), new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                ToastUtils.show(ResourceUtils.getString("wy_real_name_success"));
                // Success removes the whole login view, not just this fragment.
                WyMiddle.removeLoginView();
            }

            @Override
            public void onFail(String msg) {
                ToastUtils.show(msg);
            }
        });
    }
}
