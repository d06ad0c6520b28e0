/*
 * Adjusts SDK views at run time to fit the device and the host's theme. adaptView caps a view's
 * width in its LayoutParams. The two skin methods read a colour attribute from the view's own
 * theme through themeColor and apply it only when the attribute resolves to a real colour value.
 * When there is no such colour, the view keeps whatever its layout gave it.
 */
package com.lorlenix.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fits SDK views to the screen and gives them the skin of the host's theme (its accent and
 * background colours), so the SDK screens follow the game.
 */
public class ViewUtils {

    /**
     * Keeps a view no wider than the screen's shorter side, so a screen laid out for portrait
     * also fits in landscape.
     */
    public static void adaptView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet added to a parent may have no LayoutParams; it is left alone.
        if (params == null) {
            return;
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // On a 2340x1080 screen in either orientation the cap is 1080.
        int maxWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so they are never capped; only
        // fixed pixel widths are.
        if (params.width > maxWidth) {
            params.width = maxWidth;
            // setLayoutParams is called again so the new width triggers a fresh layout pass.
            view.setLayoutParams(params);
        }
    }

    /**
     * The theme's accent colour as the text colour; a theme without one leaves the view as it is.
     */
    public static void applySkinTextColor(TextView view) {
        Integer color = themeColor(view.getContext(), android.R.attr.colorAccent);
        if (color != null) {
            view.setTextColor(color);
        }
    }

    /**
     * The theme's background colour for a view that has no background of its own.
     */
    public static void applySkinBackground(View view) {
        // A background set in the layout or in code wins over the theme colour.
        if (view.getBackground() != null) {
            return;
        }
        Integer color = themeColor(view.getContext(), android.R.attr.colorBackground);
        if (color != null) {
            view.setBackgroundColor(color);
        }
    }

    private static Integer themeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a theme attribute that points to a colour resource is followed
        // through to its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return null;
        }
        // Only the colour int types pass. An attribute that resolves to a selector file or a
        // drawable is not a plain colour, so it gives null.
        if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return null;
        }
        // For colour types, data holds the ARGB value itself.
        return value.data;
    }
}
