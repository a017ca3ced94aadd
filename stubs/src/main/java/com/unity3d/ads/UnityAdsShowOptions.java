// Stand-in for the Unity Ads SDK 4.x (com.unity3d.ads, not available here): the options of UnityAds.show; the
// project passes the defaults.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
