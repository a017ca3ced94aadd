// Stand-in for Google Analytics for Android (play-services-analytics, retired, not available here): a tracker keeps
// and logs each hit it is sent, with its tracking id.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalyticsStandIn";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private boolean mAdvertisingIdCollection;
    private boolean mAutoActivityTracking;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public synchronized void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public synchronized void send(Map<String, String> hit) {
        mHits.add(new HashMap<>(hit));
        Log.i(TAG, mTrackingId + " hit " + hit + " (advertising id " + mAdvertisingIdCollection
                + ", auto activity " + mAutoActivityTracking + ")");
    }
}
