/*
 * Subclasses get their back and close buttons resolved by resource name at runtime, once the view
 * exists, and close themselves through dismissView.
 */
package com.lorlenix.sdk.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * Base of the SDK screens. Touches on a screen are consumed so they never reach the game below.
 * backImageView and closeImageView are the layout's wy_back_iv and wy_close_iv, or null.
 */
public class BaseFragment extends Fragment implements View.OnTouchListener {

    protected View backImageView;
    protected View closeImageView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment without a view skips the lookup, which leaves both buttons null.
        if (getView() != null) {
            backImageView = findView("wy_back_iv");
            closeImageView = findView("wy_close_iv");
        }
    }

    private View findView(String name) {
        int id = ResourceUtils.getResId(name, "id");
        // An id of 0 is treated as no such resource, so a layout without the button yields null
        // and subclasses must null-check it.
        return id == 0 ? null : getView().findViewById(id);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Applies only to views that have this fragment set as their touch listener.
        return true;
    }

    /**
     * Back to the screen below, or closes the login view when this is the only one.
     */
    public void dismissView() {
        FragmentManager fm = getFragmentManager();
        // A detached fragment has no FragmentManager; it then falls through to closing the whole
        // login view.
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            WyMiddle.removeLoginView();
        }
    }
}
