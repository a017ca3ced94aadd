// Stand-in for Firebase Crashlytics (firebase-crashlytics, not available here): no report leaves the device; each
// recorded (non-fatal) exception is logged with the custom keys and the user id, which are kept for it.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "CrashlyticsStandIn";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new HashMap<>();
    private String mUserId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
        Log.i(TAG, "custom key " + key + " = " + value);
    }

    public synchronized void setUserId(String id) {
        mUserId = id;
        Log.i(TAG, "user id " + id);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException: null ignored");
            return;
        }
        Log.w(TAG, "recorded exception (user " + mUserId + ", keys " + mCustomKeys + ")", throwable);
    }
}
