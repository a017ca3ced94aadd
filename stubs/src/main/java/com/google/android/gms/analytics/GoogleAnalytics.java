// Stand-in for Google Analytics for Android (play-services-analytics, retired, not available here): hands out one
// tracker per tracking id; hits are kept and logged by the Tracker, nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalyticsStandIn";
    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<>();
    private int mDispatchPeriodSeconds = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriodSeconds = seconds;
        Log.i(TAG, "dispatch period " + seconds + " s");
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
