// Stand-in for the Facebook Android SDK (not available here): a tracker starts tracking when it is made and hears
// every change of the current token (on the main Looper) until stopTracking.
package com.facebook;

import com.facebook.internal.LocalFacebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTrackers = new ArrayList<>();

    public AccessTokenTracker() {
        synchronized (sTrackers) {
            sTrackers.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (sTrackers) {
            sTrackers.remove(this);
        }
    }

    static void notifyTrackers(final AccessToken oldToken, final AccessToken newToken) {
        final List<AccessTokenTracker> trackers;
        synchronized (sTrackers) {
            trackers = new ArrayList<>(sTrackers);
        }
        LocalFacebook.post(new Runnable() {
            public void run() {
                for (AccessTokenTracker tracker : trackers) {
                    tracker.onCurrentAccessTokenChanged(oldToken, newToken);
                }
            }
        });
    }
}
