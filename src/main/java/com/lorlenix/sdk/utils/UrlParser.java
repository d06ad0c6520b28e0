/*
 * Two static helpers for WebView URLs: one takes the scheme prefix off a URL string, and the other
 * reads a query parameter from both kinds of Uri.
 */
package com.lorlenix.sdk.utils;

import android.net.Uri;

/**
 * Splits the URLs the user centre's WebView hands to UrlTools.
 */
public class UrlParser {

    /**
     * The URL's scheme with its colon ("weixin://wap/pay?x=1" gives "weixin:"), the part UrlTools
     * compares with the wy_*_url strings and with "weixin:" and "mqqwpa:". A URL without a scheme
     * (or null) gives "", which matches none of them.
     */
    public static String getPrefix(String url) {
        if (url == null) {
            return "";
        }
        int colon = url.indexOf(':');
        // No colon, or a colon at index 0 (":x"), means there is no scheme.
        if (colon <= 0) {
            return "";
        }
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            // RFC 3986 scheme characters; anything else means the colon belongs to a later part
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                return "";
            }
        }
        return url.substring(0, colon + 1);
    }

    /**
     * The decoded value of the query parameter, or null when it is absent. Also reads the query of
     * an opaque URI such as "scheme:?url=...", which Uri.getQueryParameter refuses.
     */
    public static String getParameter(Uri uri, String name) {
        if (uri == null || name == null) {
            return null;
        }
        if (uri.isHierarchical()) {
            return uri.getQueryParameter(name);
        }
        // The encoded part is used so that %XX escapes survive until getQueryParameter decodes
        // them once.
        String part = uri.getEncodedSchemeSpecificPart();
        int question = part == null ? -1 : part.indexOf('?');
        if (question < 0) {
            return null;
        }
        return Uri.parse("query://query/" + part.substring(question)).getQueryParameter(name);
    }
}
