/*
 * Shows either the user agreement or the privacy policy in one layout, choosing the title and text
 * from a single flag; the back control dismisses only this fragment.
 */
package com.lorlenix.sdk.user.login.wyaccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.utils.MarqueTextView;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * Shows the user agreement (asset wy_user_agreement) or, with "isUserPrivacy" true, the privacy
 * policy (string wy_privacy_text).
 */
public class UserAgreementFragment extends BaseFragment {

    public static UserAgreementFragment newInstance() {
        return new UserAgreementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_user_agreement", "layout"), container, false);
        view.setOnTouchListener(this);
        // Missing arguments or a missing key both give false. For example, a Bundle holding only
        // "isApiAccountLogin" shows the user agreement.
        boolean privacy = getArguments() != null && getArguments().getBoolean("isUserPrivacy");
        ((TextView) view.findViewById(ResourceUtils.getResId("wy_agreement_title_tv", "id")))
                .setText(ResourceUtils.getString(privacy ? "wy_user_privacy" : "wy_user_agreement"));
        ((TextView) view.findViewById(ResourceUtils.getResId("wy_agreement_content_tv", "id")))
                .setText(privacy ? ResourceUtils.getString("wy_privacy_text") : MarqueTextView.readUserAgreement());
        // dismissView removes only this fragment, so the screen below it comes back.
        view.findViewById(ResourceUtils.getResId("wy_back_tv", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissView();
            }
        });
        return view;
    }
}
