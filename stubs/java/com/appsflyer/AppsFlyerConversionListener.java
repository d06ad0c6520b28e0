// Stand-in for AppsFlyer's AppsFlyerConversionListener (af-android-sdk). This app passes none, so
// the stand-in has no members.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
