/*
 * Holds the init reply's login methods as a map from login type to ConfigMap. The map is handed
 * out as is, and ConfigMap has public fields and no getters, so callers read them, and can change
 * them, directly.
 */
package com.lorlenix.sdk.net.result.ResultInit.ResultInitConfigAdaptionSkin;

import java.util.Map;

/**
 * The login methods of the init reply ("login_method"), kept under "wyLoginMethod". The map keeps
 * the server's order; its keys are login types such as "guest", "register" or "google".
 */
public class ResultInitSkinLogin {

    private Map<String, ConfigMap> allLoginConfig;

    public Map<String, ConfigMap> getAllLoginConfig() {
        return allLoginConfig;
    }

    /**
     * One login method: its type, button text, icon URL and colour string.
     */
    public static class ConfigMap {
        public String type;
        public String text;
        public String image;
        public String color;
    }
}
