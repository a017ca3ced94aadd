// Stand-in for the Unity Ads SDK 4.x (com.unity3d.ads, not available here). No ad network is reached: initialize
// needs a game id, load needs an initialized SDK and a placement id and then holds one ad for that placement, show
// plays that ad to its end (start, then complete with COMPLETED) and uses it up. Every answer is posted to the
// main Looper, as the SDK answers asynchronously on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    private static final String TAG = "UnityAdsStandIn";

    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED,
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowError {
        NOT_INITIALIZED,
        NOT_READY,
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    private static boolean sInitialized;
    private static String sGameId;
    private static boolean sTestMode;
    private static final Set<String> sLoaded = new HashSet<>();

    public static synchronized void initialize(Context context, final String gameId, boolean testMode,
                                               final IUnityAdsInitializationListener listener) {
        Log.i(TAG, "initialize gameId=" + gameId + " testMode=" + testMode);
        if (context == null || gameId == null || gameId.isEmpty()) {
            post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
                                "game id and context are required");
                    }
                }
            });
            return;
        }
        sInitialized = true;
        sGameId = gameId;
        // Test mode is only kept for the log and changes nothing here, unlike the real SDK.
        sTestMode = testMode;
        post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onInitializationComplete();
                }
            }
        });
    }

    public static synchronized void load(final String placementId, final IUnityAdsLoadListener listener) {
        Log.i(TAG, "load placementId=" + placementId);
        if (!sInitialized) {
            postLoadFailure(listener, placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
            return;
        }
        if (placementId == null || placementId.isEmpty()) {
            postLoadFailure(listener, placementId, UnityAdsLoadError.INVALID_ARGUMENT, "placement id is required");
            return;
        }
        // Unlike the real SDK, which fetches an ad over the network and can fail to fill, this
        // load always succeeds once initialized with a non-empty placement id.
        sLoaded.add(placementId);
        post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        });
    }

    /**
     * Unlike the real SDK, which opens a full-screen ad, this shows nothing: options are ignored,
     * onUnityAdsShowClick is never called, and start and then COMPLETED come back to back in one
     * posted task.
     */
    public static synchronized void show(Activity activity, final String placementId, UnityAdsShowOptions options,
                                         final IUnityAdsShowListener listener) {
        Log.i(TAG, "show placementId=" + placementId + " gameId=" + sGameId + " testMode=" + sTestMode);
        if (!sInitialized) {
            postShowFailure(listener, placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized");
            return;
        }
        if (activity == null) {
            postShowFailure(listener, placementId, UnityAdsShowError.INVALID_ARGUMENT, "activity is required");
            return;
        }
        if (!sLoaded.remove(placementId)) {
            postShowFailure(listener, placementId, UnityAdsShowError.NOT_READY, "no ad loaded for " + placementId);
            return;
        }
        post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onUnityAdsShowStart(placementId);
                    Log.i(TAG, "ad played to its end: " + placementId);
                    listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
                }
            }
        });
    }

    private static void postLoadFailure(final IUnityAdsLoadListener listener, final String placementId,
                                        final UnityAdsLoadError error, final String message) {
        Log.w(TAG, "load failed: " + error + " " + message);
        post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, error, message);
                }
            }
        });
    }

    private static void postShowFailure(final IUnityAdsShowListener listener, final String placementId,
                                        final UnityAdsShowError error, final String message) {
        Log.w(TAG, "show failed: " + error + " " + message);
        post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onUnityAdsShowFailure(placementId, error, message);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
