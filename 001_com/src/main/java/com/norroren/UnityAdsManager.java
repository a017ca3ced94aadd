/*
 * Drives Unity Ads rewarded ads and reports the outcome to native code. The constructor starts SDK
 * initialization with this object as listener; DisplayRewardedAd loads the ad unit, the load
 * listener shows it as soon as it is loaded, and the show listener turns the outcome into a call
 * to nativeOnFinishAd.
 */
package com.norroren;

import android.app.Activity;
import android.content.Context;

import com.bosphere.filelogger.FL;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class UnityAdsManager implements IUnityAdsInitializationListener {
    private final Context _context;
    private final Activity _activity;
    /**
     * Used as the placement for both load and show.
     */
    private String adUnitId = "SuperPuper";
    /**
     * True for non-production builds, putting the SDK into test mode.
     */
    private Boolean testMode = false;

    public UnityAdsManager(Activity activity, Context context, String gameId, boolean isProduction) {
        _context = context;
        _activity = activity;
        if (!isProduction) {
            testMode = true;
        }
        // Initialization runs asynchronously; its result arrives in onInitializationComplete or
        // onInitializationFailed, which only log.
        UnityAds.initialize(context, gameId, testMode, this);
    }

    /**
     * Does not show at once: showing happens from the load callback, and the result reaches native
     * code through the show listener.
     */
    public void DisplayRewardedAd() {
        UnityAds.load(adUnitId, loadListener);
    }

    @Override
    public void onInitializationComplete() {
        FL.v("UnityAds", "Unity Ads initialization completed!");
    }
    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        FL.e("UnityAds", "Unity Ads initialization failed with error: [" + error + "] " + message);
    }

    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            // Shows immediately on the stored activity, with default options.
            UnityAds.show(_activity, adUnitId, new UnityAdsShowOptions(), showListener);
            FL.v("UnityAds", "Unity Ads loaded successfully for " + placementId);
        }
        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            FL.e("UnityAds", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        }
    };

    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            FL.e("UnityAds", "Unity Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
            // A failed show counts as not rewarded.
            nativeOnFinishAd(false);
        }
        @Override
        public void onUnityAdsShowStart(String placementId) {
            FL.v("UnityAds", "onUnityAdsShowStart: " + placementId);
        }
        @Override
        public void onUnityAdsShowClick(String placementId) {
            FL.v("UnityAds", "onUnityAdsShowClick: " + placementId);
        }
        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            FL.v("UnityAds", "onUnityAdsShowComplete: " + placementId);
            // Only COMPLETED rewards; any other state, such as a skip, reports false.
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                FL.v("UnityAds", "onUnityAdsShowComplete: success! Now reward player");
                nativeOnFinishAd(true);
            }
            else {
                FL.v("UnityAds", "onUnityAdsShowComplete: player skip the ad. Do not reward");
                nativeOnFinishAd(false);
            }
        }
    };

    /**
     * Implemented in native code through JNI; true means the player watched the ad to the end.
     */
    private native void nativeOnFinishAd(boolean success);
}
