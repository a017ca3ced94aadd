/*
 * Wraps Unity Monetization so the given activity can show a rewarded ad and report the result to
 * native code. The constructor initializes the SDK with the game id, test mode and the inner
 * readiness listener. showAd plays the "Reward" placement only when the SDK reports it ready and
 * its content type is "SHOW_AD". ShowAdListener then calls nativeOnFinishAd with true for a
 * completed "Reward" ad and false for a skipped or failed one.
 */
package com.welberex;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;
import com.unity3d.services.monetization.placementcontent.purchasing.PromoAdPlacementContent;

public class UnityAdsManager {
	private final Activity _activity;
	private UnityMonetizationListener listener = new UnityMonetizationListener();
	private ShowAdListener showAdListener = new ShowAdListener();
	/**
	 * Used both to request content in showAd and to decide in onAdFinished whether a completed ad
	 * earns the reward.
	 */
	private String rewardedPlacementId = "Reward";

	public UnityAdsManager(Activity activity, String gameId, boolean testMode)
	{
		_activity = activity;
		UnityMonetization.initialize(_activity, gameId, listener, testMode);
	}

	public void showAd() {
		// If the placement is not ready, the call returns silently and no native callback follows.
		if (UnityMonetization.isReady(rewardedPlacementId)) {
			PlacementContent placementContent = UnityMonetization.getPlacementContent(rewardedPlacementId);
				// The content type is compared case-insensitively, and only ShowAdPlacementContent
				// is cast and shown; other content types are skipped with no callback.
				if(placementContent.getType().equalsIgnoreCase("SHOW_AD")){
					((ShowAdPlacementContent) placementContent).show(_activity, showAdListener);
				}
		}
	}

	/**
	 * Implemented in native code through JNI; true means the player earned the reward.
	 */
	private native void nativeOnFinishAd(boolean reward);

	private class UnityMonetizationListener implements IUnityMonetizationListener {
		@Override
		public void onPlacementContentReady(String placementId, PlacementContent placementContent) {
			// Placement ids are matched case-sensitively by the string switch, and unknown ids
			// fall through to default.
			switch (placementId) {

				case "Reward":
					if (placementContent instanceof ShowAdPlacementContent) {
						((ShowAdPlacementContent) placementContent).isRewarded();
					}
					break;

				case "mixedPlacement":
					if (placementContent instanceof PromoAdPlacementContent) {
						PromoAdPlacementContent promoAd = (PromoAdPlacementContent) placementContent;

					} else if (placementContent instanceof ShowAdPlacementContent){
						ShowAdPlacementContent showAd = (ShowAdPlacementContent) placementContent;
					}
					break;
				case "rewardedVideo":
					if (placementContent instanceof ShowAdPlacementContent) {
						((ShowAdPlacementContent) placementContent).isRewarded();
					}
					break;

				default:
					break;
			}
		}

		@Override
		public void onPlacementContentStateChange(String placementId, PlacementContent placementContent, UnityMonetization.PlacementContentState newState, UnityMonetization.PlacementContentState previousState) {

		}

		@Override
		public void onUnityServicesError(UnityServices.UnityServicesError error, String message) {

		}
	}

	private class ShowAdListener implements IShowAdListener {
		@Override
		public void onAdStarted(String placementId) {

		}

		@Override
		public void onAdFinished(String placementId, UnityAds.FinishState finishState) {

			Log.d("UnityAdsManager", "PlacementId: " + placementId + " " + finishState);
			// For example, a completed ad for another placement triggers no callback, while
			// SKIPPED or ERROR on any placement reports false.
			if (finishState == UnityAds.FinishState.COMPLETED) {
				if (placementId.equals(rewardedPlacementId)){
					// give the player their reward
					nativeOnFinishAd(true);
				}
			} else if (finishState == UnityAds.FinishState.SKIPPED) {
				nativeOnFinishAd(false);
			} else if (finishState == UnityAds.FinishState.ERROR) {
				nativeOnFinishAd(false);
			}
		}
	}

}
