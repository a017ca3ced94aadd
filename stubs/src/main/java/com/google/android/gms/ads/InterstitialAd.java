// Stand-in for Google Mobile Ads before 20.0 (play-services-ads, not available here): an interstitial ad. The
// project never creates or loads one, so this holds no ad: show() only reports that nothing is loaded, as the SDK
// does for an ad that is not ready.
package com.google.android.gms.ads;

import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAdStandIn";

    private InterstitialAd() {
    }

    public void show() {
        Log.w(TAG, "show(): the interstitial has not loaded, nothing is shown");
    }
}
