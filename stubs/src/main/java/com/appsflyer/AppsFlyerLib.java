// Stand-in for the AppsFlyer Android SDK 4.x (af-android-sdk, not available here). No AppsFlyer server is
// reached: startTracking needs a dev key, then answers the registered listener with the install conversion data
// of the data file appsflyer/appsflyer.properties (keys "conversion.*") plus is_first_launch; trackEvent logs
// each event while tracking; sendDeepLinkData reports the link that opened the activity (its intent
// data, with its query parameters) as app-open attribution. Answers are posted to the main Looper.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Unlike the SDK, this stub sends and fetches nothing: the customer user id and collection flags
 * are only stored and logged, trackEvent only logs, the conversion data come from a bundled
 * properties file, the attribution is built from the intent's own link, and onAttributionFailure
 * is never called.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final String DATA_FILE = "/appsflyer/appsflyer.properties";
    private static final String PREFS = "appsflyer_stand_in";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static Properties sData;

    private AppsFlyerConversionListener mListener;
    private String mCustomerUserId;
    private boolean mCollectIMEI = true;
    private boolean mCollectAndroidID = true;
    private boolean mTracking;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    static synchronized Properties data() {
        if (sData == null) {
            sData = new Properties();
            try (InputStream in = AppsFlyerLib.class.getResourceAsStream(DATA_FILE)) {
                if (in != null) {
                    sData.load(in);
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + DATA_FILE, e);
            }
        }
        return sData;
    }

    public synchronized void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        mListener = listener;
    }

    public synchronized void setCustomerUserId(String id) {
        Log.i(TAG, "customer user id " + id);
        mCustomerUserId = id;
    }

    public synchronized void setCollectIMEI(boolean collect) {
        mCollectIMEI = collect;
    }

    public synchronized void setCollectAndroidID(boolean collect) {
        mCollectAndroidID = collect;
    }

    public synchronized void startTracking(Application application, String devKey) {
        final AppsFlyerConversionListener listener = mListener;
        if (devKey == null || devKey.isEmpty()) {
            Log.e(TAG, "startTracking: the dev key is missing");
            post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onInstallConversionFailure("dev key is missing");
                    }
                }
            });
            return;
        }
        mTracking = true;
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        Log.i(TAG, "tracking started, customer user id " + mCustomerUserId + ", collect IMEI " + mCollectIMEI
                + ", collect Android ID " + mCollectAndroidID);

        final Map<String, String> conversionData = new HashMap<>();
        for (String name : data().stringPropertyNames()) {
            if (name.startsWith("conversion.")) {
                conversionData.put(name.substring("conversion.".length()), data().getProperty(name));
            }
        }
        conversionData.put("is_first_launch", String.valueOf(firstLaunch));
        post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onInstallConversionDataLoaded(conversionData);
                }
            }
        });
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!mTracking) {
            Log.w(TAG, "trackEvent " + eventName + " dropped: tracking has not started");
            return;
        }
        String event = eventName + " " + eventValues;
        Log.i(TAG, "trackEvent " + event);
    }

    public void sendDeepLinkData(Activity activity) {
        Uri link = activity.getIntent() != null ? activity.getIntent().getData() : null;
        final AppsFlyerConversionListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (link == null || listener == null) {
            return;
        }
        final Map<String, String> attribution = new HashMap<>();
        attribution.put("link", link.toString());
        if (link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                attribution.put(name, link.getQueryParameter(name));
            }
        }
        Log.i(TAG, "app-open attribution " + attribution);
        post(new Runnable() {
            public void run() {
                listener.onAppOpenAttribution(attribution);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
