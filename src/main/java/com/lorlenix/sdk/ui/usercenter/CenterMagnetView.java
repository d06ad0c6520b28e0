/*
 * Keeps at most one user-centre overlay in a static field. openUrl creates it over the chosen
 * activity's content view or reuses it, hide only makes it invisible, and close detaches it and
 * destroys its WebView. Page links are passed to UrlTools.handleUrl, whose answer decides whether
 * the WebView loads them.
 */
package com.lorlenix.sdk.ui.usercenter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.ui.ActivityTracker;
import com.lorlenix.sdk.utils.UrlTools;

/**
 * The user centre: a WebView laid over the game activity's content. Every URL the page loads
 * goes through UrlTools.handleUrl first; a URL it handles is not loaded.
 */
public class CenterMagnetView extends FrameLayout {
    /** The open user centre, or null when none is. */
    private static CenterMagnetView current;

    /**
     * The activity the overlay was added to; openUrl compares it to decide whether the overlay can
     * be reused.
     */
    private final Activity activity;
    private final WebView webView;

    private CenterMagnetView(final Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.WHITE);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // true means handleUrl took the URL and the WebView stays on its page; false lets
                // the WebView load it.
                return UrlTools.handleUrl(url, activity);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the user centre with the page, over WyMiddle.mainActivity (or the current activity
     * when there is none). A centre open over another activity is closed first; a hidden one is
     * shown again.
     */
    public static void openUrl(String url) {
        // mainActivity wins when set. The tracked activity is only a fallback, and with neither
        // the call does nothing.
        Activity activity = WyMiddle.mainActivity != null ? WyMiddle.mainActivity : ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        // An overlay belongs to one activity's view tree, so a new activity gets a new one.
        if (current != null && current.activity != activity) {
            close();
        }
        if (current == null) {
            current = new CenterMagnetView(activity);
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(current, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        current.setVisibility(View.VISIBLE);
        // Raises it above views added to the content after it.
        current.bringToFront();
        current.webView.loadUrl(url);
    }

    /**
     * Hides the user centre and keeps its page, so openUrl can show it again.
     */
    public static void hide() {
        if (current != null) {
            current.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the user centre from the activity and releases its WebView.
     */
    public static void close() {
        if (current == null) {
            return;
        }
        CenterMagnetView view = current;
        // Cleared before teardown, so any later openUrl builds a fresh overlay.
        current = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Taken out of the frame before destroy, so the destroyed WebView is never left attached.
        view.removeView(view.webView);
        view.webView.destroy();
    }
}
