// Stand-in for Adjust's OnAttributionChangedListener (adjust-android 4.x).
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
