/*
 * Shows one page in a full-screen WebView built in code, taking the URL from the trimmed "data"
 * extra; a missing or blank extra leaves the page empty.
 */
package com.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * An in-app web page: loads the intent extra "data" (the game's OpenWebView value). Back closes it.
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this page rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String data = getIntent().getStringExtra("data");
        if (data != null && data.trim().length() > 0) {
            webView.loadUrl(data.trim());
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity even when the page has its own history, instead of going back
        // inside the page.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy to free its resources with the activity.
        webView.destroy();
        super.onDestroy();
    }
}
