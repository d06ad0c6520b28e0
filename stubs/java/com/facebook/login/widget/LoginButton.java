// Stand-in for the Facebook SDK's LoginButton (facebook-login): a button whose click starts the
// login through LoginManager from the fragment it was given.
package com.facebook.login.widget;

import android.app.Fragment;
import android.content.Context;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> permissions = new ArrayList<>();
    private Fragment fragment;

    public LoginButton(Context context) {
        super(context);
    }

    public void setReadPermissions(String... permissions) {
        setPermissions(Arrays.asList(permissions));
    }

    public void setPermissions(List<String> permissions) {
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // A login always starts here, unlike the SDK's button, which offers a log-out when a user
        // is signed in.
        LoginManager.getInstance().logIn(fragment, permissions);
        return handled;
    }
}
