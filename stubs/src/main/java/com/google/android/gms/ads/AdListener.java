// Stand-in for Google Mobile Ads before 20.0 (play-services-ads, not available here): the listener of an
// interstitial ad. Its callbacks do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
