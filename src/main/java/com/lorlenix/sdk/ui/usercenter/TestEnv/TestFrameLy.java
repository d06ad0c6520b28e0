/*
 * Builds a frame holding one red label, with the wy_test_env_mark text, at its top end corner;
 * release empties the frame again.
 */
package com.lorlenix.sdk.ui.usercenter.TestEnv;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * The test-environment overlay: a mark in the top corner over the activity content. It never
 * takes touches, so the game under it stays usable.
 */
public class TestFrameLy extends FrameLayout {
    public TestFrameLy(Context context) {
        super(context);
        TextView markView = new TextView(context);
        markView.setText(ResourceUtils.getString("wy_test_env_mark"));
        markView.setTextColor(Color.RED);
        // ARGB with alpha 0x80, about half-opaque white, so the game stays visible behind the
        // label.
        markView.setBackgroundColor(0x80FFFFFF);
        // End means top-right in left-to-right layouts and top-left in right-to-left ones.
        addView(markView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * Drops the mark view; called before the overlay is removed from its container.
     */
    public void release() {
        removeAllViews();
    }
}
