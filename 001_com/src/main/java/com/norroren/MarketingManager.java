/*
 * Routes game analytics to AppsFlyer, Google Analytics and Firebase Analytics through one
 * process-wide instance. onApplicationCreate must run first: it stores the context and enables
 * each service whose key resource exists, and only for builds with the is_production resource.
 * Later calls from the game check which services were set up and send events, purchases, BI data
 * and user ids to them. Deep link schemes come from AppsFlyer attribution, the install referrer or
 * GameApp. The user id is kept in the GamePreferences store so the next launch can set it before
 * tracking starts.
 */
package com.norroren;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingManager {

	private static final String LOG_TAG = "MarketingManager";

	/**
	 * Lazily created by the synchronized instance(); every caller shares this one object and its
	 * state.
	 */
	private static MarketingManager mInstance = null;
	private Application mApplication = null;
	private MainActivity mGameView = null;
	private Context mContext = null;
	/**
	 * Set only once AppsFlyer tracking has started in onApplicationCreate; each AppsFlyer call
	 * checks it first.
	 */
	private boolean mAppsflyerEnabled = false;
	private boolean mYaMetricaEnabled = false;

	/**
	 * Stays false until setIsServerProduction finds that the server and build production flags
	 * match, so purchases are dropped until then.
	 */
	private boolean mSendPurchases = false;

	//GA
	public Tracker mTracker = null;

	private FirebaseAnalytics mFirebaseAnalytics = null;

	// Account id of the Shushu BI channel, set by the engine's login.
	private String mShushuAccountId = null;

	/**
	 * Filled by AppsFlyer attribution, setDeepLinkScheme or the fallbacks in getDeepLinkScheme.
	 */
	private String mDeepLinkScheme = "";

	private boolean mDNAEnabled = false;

	public static synchronized MarketingManager instance() {
		if (mInstance == null) {
			Log.i(LOG_TAG, "create new instance of MarketingManager");
			mInstance = new MarketingManager();
		}
		return mInstance;
	}

	public void onDestroy() {
		if (mDNAEnabled) {
		}
	}

	public void onApplicationCreate(GameApp application) {
		mApplication = application;
		mContext = application.getApplicationContext();

		// getIdentifier returns 0 when the resource does not exist. Builds without is_production
		// therefore return here, leaving Firebase, AppsFlyer and the tracker null or disabled, so
		// every later send is skipped.
		int res = mContext.getResources().getIdentifier("is_production", "bool", mContext.getPackageName());
		if (res == 0) {
			//  real data only for production versions
			return;
		}
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);

		res = mContext.getResources().getIdentifier("appsflyer_token", "string", mContext.getPackageName());
		// The conversion listener is registered before startTracking so that the first conversion
		// callbacks are delivered to it.
		if (res != 0) {
			AppsFlyerLib
					.getInstance()
					.registerConversionListener(
							mContext, new AppsFlyerConversionListener() {
								@Override
								public void onInstallConversionDataLoaded(
										Map<String, String> conversionData) {
									Log.i(LOG_TAG,
											"onInstallConversionDataLoaded");
									// The attribution map is handed to native code as a JSON
									// object string.
									nativeOnConversionData((new JSONObject(
											conversionData)).toString());
								}

								@Override
								public void onInstallConversionFailure(
										String errorMessage) {
									Log.i(LOG_TAG,
											"onInstallConversionFailure");
								}

								@Override
								public void onAppOpenAttribution(
										Map<String, String> conversionData) {
									Log.i(LOG_TAG, "onAppOpenAttribution");

									for (Map.Entry<String, String> entry : conversionData
											.entrySet()) {
										Log.i(LOG_TAG, entry.getKey() + ","
												+ entry.getValue());
									}
									// A "scheme" value wins over "link"; the scheme is stored on
									// the shared instance, where getDeepLinkScheme reads it.
									if (conversionData.get("scheme") != null) {
										instance().setDeepLinkScheme(
												conversionData.get("scheme"));
									} else if (conversionData.get("link") != null) {
										String value = conversionData
												.get("link");
										String scheme = value.substring(value
												.indexOf("//") + 2, value.contains("?") ? value
												.indexOf("?") : value.length());
										instance().setDeepLinkScheme(scheme);
									}
								}

								@Override
								public void onAttributionFailure(
										String errorMessage) {
									Log.i(LOG_TAG, "onAttributionFailure");
								}
							}
					);
			Log.i(LOG_TAG, "init appsflayer");
			String appsflyerKey = mContext.getResources().getString(res);
			// The id saved by initMarketingSDKs or initDeltaDNA on an earlier run, so AppsFlyer
			// knows the user from the start of tracking.
			String userId = mContext.getSharedPreferences(
					"GamePreferences", Context.MODE_PRIVATE).getString(
					"userId", "");
			if (!userId.isEmpty()) {
				AppsFlyerLib.getInstance().setCustomerUserId(userId);
			}
			AppsFlyerLib.getInstance().setCollectIMEI(false);
			AppsFlyerLib.getInstance().setCollectAndroidID(false);
			AppsFlyerLib.getInstance().startTracking(
					application, appsflyerKey);
			mAppsflyerEnabled = true;
		}

		res = mContext.getResources().getIdentifier("google_analytics_token", "string", mContext.getPackageName());
		if (res != 0) {
			String GAKey = mContext.getResources().getString(res);
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
			// Hits are dispatched every second instead of being held for a longer batch.
			analytics.setLocalDispatchPeriod(1);

			mTracker = analytics.newTracker(GAKey);
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.enableAutoActivityTracking(true);

			// One AppStart event is sent per application start, when the tracker is created.
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("GamePlay")
					.setAction("AppStart")
					.setLabel("")
					.build());
		}
	}

	/**
	 * Sends only when AppsFlyer is enabled and the caller passes send; the active flag is not
	 * read.
	 */
	public void submitEventToAppsFlyer(String action, String displayName,
									   String key, boolean send, boolean active) {
		// analytics
		if (mAppsflyerEnabled && send) {
			Map<String, Object> eventValue = new HashMap<String, Object>();
			// With no key, the display name goes under af_description; otherwise it is stored
			// under the given key.
			if (key.isEmpty()) {
				eventValue.put("af_description", displayName);
			} else {
				eventValue.put(key, displayName);
			}
			AppsFlyerLib.getInstance().trackEvent(mContext, action, eventValue);
		}
	}

	public void onPurchase(Purchase purchase, float convertedPrice) {
		if (!mSendPurchases) {
			return;
		}

		if (mAppsflyerEnabled) {
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_revenue", convertedPrice);
			eventValue.put("af_content_type", "purchase");
			if (purchase != null) {
				// Only the first product of the purchase is reported.
				eventValue.put("af_content_id", purchase.getProducts().get(0));
				eventValue.put("af_receipt_id", purchase.getOrderId());
			}
			eventValue.put("af_currency", "USD");
			AppsFlyerLib.getInstance().trackEvent(mContext,
					"af_purchase", eventValue);
		}

		// The Google Analytics transaction and item need an order id, so a null purchase is
		// reported to AppsFlyer only.
		if(mTracker != null && purchase != null) {
			mTracker.send(new HitBuilders.TransactionBuilder()
					.setTransactionId(purchase.getOrderId())
					.setAffiliation("In - app Store")
					.setRevenue(convertedPrice)
					.setTax(0)
					.setShipping(0)
					.setCurrencyCode("USD")
					.build());

			mTracker.send(new HitBuilders.ItemBuilder()
					.setTransactionId(purchase.getOrderId())
					.setName(purchase.getProducts().get(0))
					.setSku(purchase.getProducts().get(0))
					.setCategory("Purchase")
					.setPrice(convertedPrice)
					.setQuantity(1)
					.setCurrencyCode("USD")
					.build());
		}
	}

	/**
	 * Purchases of the Flexion channel come as plain values. An empty currency means US dollars,
	 * as for Google Play purchases above.
	 */
	public void onPurchase(String productId, String orderId, String currency, float convertedPrice) {
		if (!mSendPurchases) {
			return;
		}
		// Empty or null currency is treated as US dollars.
		if (TextUtils.isEmpty(currency)) {
			currency = "USD";
		}

		if (mAppsflyerEnabled) {
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_revenue", convertedPrice);
			eventValue.put("af_content_type", "purchase");
			eventValue.put("af_content_id", productId);
			eventValue.put("af_receipt_id", orderId);
			eventValue.put("af_currency", currency);
			AppsFlyerLib.getInstance().trackEvent(mContext,
					"af_purchase", eventValue);
		}

		if (mTracker != null) {
			mTracker.send(new HitBuilders.TransactionBuilder()
					.setTransactionId(orderId)
					.setAffiliation("In - app Store")
					.setRevenue(convertedPrice)
					.setTax(0)
					.setShipping(0)
					.setCurrencyCode(currency)
					.build());

			mTracker.send(new HitBuilders.ItemBuilder()
					.setTransactionId(orderId)
					.setName(productId)
					.setSku(productId)
					.setCategory("Purchase")
					.setPrice(convertedPrice)
					.setQuantity(1)
					.setCurrencyCode(currency)
					.build());
		}
	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void sendMarketingStatistics(String category, String action) {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel("")
					.build());
		}
	}

	/**
	 * Sends a timing hit with the raw value, plus an event whose action gets the index appended
	 * and whose value is divided by 1000. For example, action "load", index 3 and value 2500 give
	 * action "load_3" with value 2, because integer division drops the remainder.
	 */
	public void sendMarketingTimeStatistics(String category, String action, int index, int value) {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.TimingBuilder()
					.setCategory(category)
					.setVariable(action)
					.setValue(value)
					.setLabel("")
					.build());

			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action + "_" + index)
					.setLabel("")
					.setValue(value / 1000)
					.build());
		}
	}

	/**
	 * A Firebase Analytics event. The engine passes its parameters as key, value, key, value...;
	 * a key without a value is dropped.
	 */
	public void sendCustomFirebaseStatistics(String eventName, String[] eventParams) {
		if (mFirebaseAnalytics == null) {
			return;
		}
		Bundle params = new Bundle();
		if (eventParams != null) {
			// Pairs are read two at a time, and the loop stops when no value follows a key. For
			// example, ["a","1","b"] sends only a=1.
			for (int i = 0; i + 1 < eventParams.length; i += 2) {
				params.putString(eventParams[i], eventParams[i + 1]);
			}
		}
		mFirebaseAnalytics.logEvent(eventName, params);
	}

	/**
	 * A BI event whose data is a JSON object string. Data that is not a JSON object is sent as
	 * the single value "data".
	 */
	public void sendCustomBIEvent(String eventName, String data) {
		sendCustomBIEventJson(eventName, toBIJson(data));
	}

	/**
	 * BI events go to Firebase Analytics, one parameter per top-level key of the JSON object.
	 * Called from worker threads too (the connection test).
	 */
	public void sendCustomBIEventJson(String eventName, JSONObject data) {
		Log.i(LOG_TAG, "BI event " + eventName + " " + data);
		// Nothing is sent without Firebase, which is the case for non-production builds.
		if (mFirebaseAnalytics == null || data == null) {
			return;
		}
		Bundle params = new Bundle();
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every value is sent as a string. Nested objects and arrays become their JSON text,
			// and numbers their decimal form.
			params.putString(key, String.valueOf(data.opt(key)));
		}
		mFirebaseAnalytics.logEvent(eventName, params);
	}

	/**
	 * Never returns null. Valid JSON object text is parsed as is; any other text becomes {"data":
	 * text}. Passing null to put removes the key in org.json, so null data gives an empty object.
	 */
	private static JSONObject toBIJson(String data) {
		if (data != null) {
			try {
				return new JSONObject(data);
			} catch (JSONException e) {
				Log.w(LOG_TAG, "BI data is not a JSON object: " + data);
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put("data", data);
		} catch (JSONException e) {
			// "data" is a valid key, so put does not throw.
		}
		return json;
	}

	/**
	 * Logs the player in to the Shushu BI channel: later Shushu data carries this account id.
	 */
	public void loginMarketingSDKsShushu(String uid) {
		Log.i(LOG_TAG, "Shushu login " + uid);
		mShushuAccountId = uid;
	}

	/**
	 * Shushu data is a JSON object string; it is sent as the BI event "shushu_data" with the
	 * account id of the last login.
	 */
	public void sendDataShushu(String jsonData) {
		JSONObject json = toBIJson(jsonData);
		// The account id is added only after a login and replaces any account_id key already in
		// the data.
		if (!TextUtils.isEmpty(mShushuAccountId)) {
			try {
				json.put("account_id", mShushuAccountId);
			} catch (JSONException e) {
				Log.w(LOG_TAG, e.toString());
			}
		}
		sendCustomBIEventJson("shushu_data", json);
	}

	/**
	 * True on an Android emulator, told by the build properties that emulator images carry.
	 */
	public boolean getIsDeviceSimulatorShushu() {
		// Any one of these emulator markers in the build properties is enough for a true result.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu")
				|| Build.PRODUCT.startsWith("sdk");
	}

	public void setIsServerProduction(boolean isProduction) {
		// Without the is_production resource, mSendPurchases stays false, so purchases are never
		// reported.
		int res = mContext.getResources().getIdentifier("is_production", "bool", mContext.getPackageName());
		if (res == 0) {
			//  real data only for production versions
			return;
		}

		boolean isProductionKey = mContext.getResources().getBoolean(res);
		// Purchases are sent only when both flags agree. For example, a production build talking
		// to a non-production server sends none.
		mSendPurchases = (isProductionKey == isProduction);
	}

	public String getDeepLinkScheme() {
		Log.i(LOG_TAG, "deeplink1 = " + mDeepLinkScheme);
		// The scheme is looked up in order: the stored value first, then the af_dp parameter of
		// the AppsFlyer referrer, then the scheme kept by GameApp.
		if (TextUtils.isEmpty(mDeepLinkScheme)) {
			Log.i(LOG_TAG, "deeplink2 = " + mDeepLinkScheme);
			String referrer = AppsFlyerProperties.getInstance().getReferrer(mContext);
			if (referrer != null) {
				Log.i(LOG_TAG, "referrer - " + referrer);
				// The referrer is read as key=value pairs joined by "&". For example,
				// "utm_source=x&af_dp=game" gives "game".
				String[] params = referrer.split("&");
				for (String param : params) {
					String keyValue[] = param.split("=");
					if (keyValue.length > 1) {
						if (keyValue[0].equalsIgnoreCase("af_dp")) {
							setDeepLinkScheme(keyValue[1]);
							break;
						}
					}
				}
			}
		}

		Log.i(LOG_TAG, "deeplink3 = " + mDeepLinkScheme);
		if (TextUtils.isEmpty(mDeepLinkScheme)) {
			GameApp app = (GameApp)mApplication;
			Log.i(LOG_TAG, "deeplink4 = " + app.getDeeplinkScheme());
			// GameApp's scheme may itself be empty. The return below also maps null to an empty
			// string, so callers always get a string.
			mDeepLinkScheme = app.getDeeplinkScheme();
		}

		Log.i(LOG_TAG, "deeplink5 = " + mDeepLinkScheme);
		return (mDeepLinkScheme != null) ? mDeepLinkScheme : "";
	}

	public void setDeepLinkScheme(String scheme) {
		Log.i(LOG_TAG, "setDeepLinkScheme = " + scheme);
		mDeepLinkScheme = scheme;
	}

	/**
	 * The engine hands over the player's id once it is known. AppsFlyer and Firebase Analytics tag
	 * later events with it, and it is kept so that onApplicationCreate sets it before tracking
	 * starts on the next run.
	 */
	public void initMarketingSDKs(String uid) {
		Log.i(LOG_TAG, "initMarketingSDKs " + uid);
		// Without onApplicationCreate there is no context, so the id is neither passed to the
		// services nor saved.
		if (mContext == null) {
			return;
		}
		if (mAppsflyerEnabled) {
			AppsFlyerLib.getInstance().setCustomerUserId(uid);
			AppsFlyerLib.getInstance().trackEvent(mContext, "user_id_obtained", null);
		}
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.setUserId(uid);
		}
		// commit writes synchronously, so the id is on disk before the app can be killed and is
		// ready for the next onApplicationCreate.
		mContext
				.getSharedPreferences("GamePreferences", Context.MODE_PRIVATE)
				.edit()
				.putString("userId", uid)
				.commit();
	}

	public void initDeltaDNA(String udid, String hashedPassword) {
		if (mAppsflyerEnabled) {
			// AppsFlyer gets this id and a user_id_obtained event, as in initMarketingSDKs.
			AppsFlyerLib.getInstance().setCustomerUserId(udid);
			AppsFlyerLib.getInstance().trackEvent(mContext, "user_id_obtained", null);
		}

		PackageInfo pkgInfo = null;
		try {
			pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String version = null;
		if (pkgInfo != null) {
			version = pkgInfo.versionName;
		}
		Log.v(LOG_TAG, "UserId for delta = " + udid);

		String envKey = null;

		int id = mContext.getResources().getIdentifier("ddnaEnviromentKey", "string", mContext.getPackageName());
		if (id != 0) {
			envKey = mContext.getResources().getString(id);
		}

		String deltaCollectUrl = null;
		id = mContext.getResources().getIdentifier("collectUrl", "string", mContext.getPackageName());
		if (id != 0) {
			deltaCollectUrl = mContext.getResources().getString(id);
		}

		String deltaEngageUrl = null;
		id = mContext.getResources().getIdentifier("engageUrl", "string", mContext.getPackageName());
		if (id != 0) {
			deltaEngageUrl = mContext.getResources().getString(id);
		}

		// The id is saved under the same userId key that onApplicationCreate reads on the next
		// launch.
		mContext
				.getSharedPreferences("GamePreferences", Context.MODE_PRIVATE)
				.edit()
				.putString("userId", udid)
				.commit();
	}

	/**
	 * Receives the AppsFlyer install conversion data as JSON text.
	 */
	private native void nativeOnConversionData(String conversionData);

	public String getDDNASessionId() {
		return "";
	}

	public String getDDNAUserid() {
		return "";
	}

	public String getUDID() {
		// A device id derived by DeviceUuidFactory from the application context.
		return new DeviceUuidFactory(mContext.getApplicationContext()).getDeviceUuid().toString();
	}
}
