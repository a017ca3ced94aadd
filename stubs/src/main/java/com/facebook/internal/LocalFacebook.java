// Stand-in for the Facebook Android SDK (not available here): the shared state of the stand-in. Facebook's servers
// and screens are not rebuilt: the user, the friends and the deferred app link come from the data file
// social/users.json (section "facebook"), and every answer is posted to the main Looper, as the SDK answers
// asynchronously on the main thread.
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LocalFacebook {
    private static final String TAG = "FacebookStandIn";
    private static final String DATA_FILE = "/social/users.json";

    private static Context sContext;
    private static String sApplicationId;
    private static JSONObject sData;
    private static int sLastId;

    private LocalFacebook() {
    }

    /** Keeps the application context and reads the app id from the manifest meta-data. */
    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sApplicationId = null;
        try {
            ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("com.facebook.sdk.ApplicationId") != null) {
                sApplicationId = String.valueOf(info.metaData.get("com.facebook.sdk.ApplicationId"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info: " + e);
        }
        if (sApplicationId == null) {
            Log.e(TAG, "meta-data com.facebook.sdk.ApplicationId is missing: logins will fail");
        }
    }

    public static synchronized Context context() {
        return sContext;
    }

    public static synchronized String applicationId() {
        return sApplicationId;
    }

    /** The "facebook" section of the data file, read once. */
    public static synchronized JSONObject data() {
        if (sData == null) {
            try (InputStream in = LocalFacebook.class.getResourceAsStream(DATA_FILE)) {
                sData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("facebook");
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + DATA_FILE, e);
            }
        }
        return sData;
    }

    public static JSONObject user() {
        return data().optJSONObject("user");
    }

    public static JSONArray friends() {
        JSONArray friends = data().optJSONArray("friends");
        return friends != null ? friends : new JSONArray();
    }

    /** The local user or one of the friends, or null. */
    public static JSONObject findUser(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(user().optString("id"))) {
            return user();
        }
        JSONArray friends = friends();
        for (int i = 0; i < friends.length(); i++) {
            if (id.equals(friends.optJSONObject(i).optString("id"))) {
                return friends.optJSONObject(i);
            }
        }
        return null;
    }

    /** A new id for a request or a post. */
    public static synchronized String nextId() {
        return Long.toString(System.currentTimeMillis()) + (++sLastId);
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
