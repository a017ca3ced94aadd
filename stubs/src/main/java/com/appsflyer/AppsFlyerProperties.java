// Stand-in for the AppsFlyer Android SDK 4.x (af-android-sdk, not available here): the stored properties; only
// the install referrer, which comes from the data file appsflyer/appsflyer.properties (key "referrer"; null when
// empty or absent).
package com.appsflyer;

import android.content.Context;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    private AppsFlyerProperties() {
    }

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public String getReferrer(Context context) {
        String referrer = AppsFlyerLib.data().getProperty("referrer", "");
        return referrer.isEmpty() ? null : referrer;
    }
}
