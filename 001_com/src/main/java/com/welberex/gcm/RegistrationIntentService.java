/*
 * Fetches a Firebase messaging token for the sender id in the app metadata and hands it to
 * PushManager. onHandleIntent runs on the IntentService worker thread and checks Play Services
 * before asking for a token. The nested listener service pushes refreshed tokens to PushManager as
 * well.
 */
package com.welberex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.welberex.PushManager;
import com.welberex.Test;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String token = "";
        // The token starts empty, so when Play Services are unavailable or the fetch throws,
        // PushManager still receives an empty string.
        if (checkPlayServices()) {
            try {
                String senderId = Test.GetAppMetadata(this).getString("GCM_SENDER_ID");
                Log.i(TAG, "GCM_SENDER_ID = " + senderId);
                // Requests a token scoped to the configured sender id with the "FCM" scope.
                token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                Log.i(TAG, "GCM Registration Token: " + token);
            } catch (Exception e) {
                Log.w(TAG, "Failed to get GCM Registration Token", e);
            }
        }

        PushManager.setPushToken(token);
    }

    private boolean checkPlayServices() {

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS, including one the user could resolve, counts as
        // unavailable.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google services not supported. Result = " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * Called if the InstanceID token is updated.
     */
    public static class IDRefreshListenerService extends FirebaseInstanceIdService {

        @Override
        public void onTokenRefresh() {

            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Refreshed token: "+ refreshedToken);

            // Save it...
            sendRegistrationToServer(refreshedToken);
        }

        /**
         * Refreshed tokens take the same route as the first one, straight to PushManager with no
         * server call here.
         */
        private void sendRegistrationToServer(String refreshedToken) {
            PushManager.setPushToken(refreshedToken);
        }
    }
}
