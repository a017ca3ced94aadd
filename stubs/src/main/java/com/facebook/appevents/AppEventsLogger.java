// Stand-in for the Facebook Android SDK (not available here): app events are not sent anywhere; activations are logged.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        Log.d("FacebookStandIn", "app event fb_mobile_activate_app for " + application.getPackageName());
    }
}
