// Stand-in for Firebase Instance ID (not available here): makes a random token for each (sender, scope) and keeps it
// across calls. Each new "FCM" token is handed to the app's messaging service (the one whose filter has
// com.google.firebase.MESSAGING_EVENT) with action com.google.firebase.messaging.NEW_TOKEN, so its onNewToken runs,
// as with the real service.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseInstanceId sInstance;

    private final String mId = randomString(8);
    /**
     * Tokens are kept only in this map, so each new process makes new ones; the real service keeps
     * them in storage across restarts.
     */
    private final Map<String, String> mTokens = new LinkedHashMap<>();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    // Blocking, so not on the main thread (IOException "MAIN_THREAD", as the real call).
    public String getToken(String authorizedEntity, String scope) throws IOException {
        checkNotMainThread();
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "|" + scope;
        String token;
        synchronized (this) {
            token = mTokens.get(key);
            if (token != null) {
                return token;
            }
            // Made on the device with no network call, so this stub never fails with
            // SERVICE_NOT_AVAILABLE as the real call can.
            token = mId + ":" + randomString(96);
            mTokens.put(key, token);
        }
        if ("FCM".equals(scope)) {
            sendNewToken(token);
        }
        return token;
    }

    private static void checkNotMainThread() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
    }

    private static void sendNewToken(String token) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            Log.w(TAG, "no application: new token not handed to a messaging service");
            return;
        }
        Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service for " + ACTION_MESSAGING_EVENT + ": new token not handed over");
            return;
        }
        Intent intent = new Intent(ACTION_NEW_TOKEN)
                .setClassName(app.getPackageName(), services.get(0).serviceInfo.name)
                .putExtra("token", token);
        try {
            app.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "new token not handed over: " + e.getMessage());
        }
    }

    private static String randomString(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
