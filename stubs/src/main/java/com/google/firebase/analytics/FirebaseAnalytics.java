// Stand-in for Firebase Analytics (firebase-analytics, not available here): no event leaves the device; each logged
// event is logged with its parameters and the user id.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalyticsStandIn";
    private static FirebaseAnalytics sInstance;

    private String mUserId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setUserId(String id) {
        mUserId = id;
        Log.i(TAG, "user id " + id);
    }

    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name).append(" {");
        if (params != null) {
            for (String key : params.keySet()) {
                event.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        event.append(" } user ").append(mUserId);
        Log.i(TAG, "event " + event);
    }
}
