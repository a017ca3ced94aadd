// Stand-in for the Unity Ads SDK 4.x (com.unity3d.ads, not available here): the listener of UnityAds.initialize.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
