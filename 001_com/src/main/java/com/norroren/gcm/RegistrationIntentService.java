/*
 * Obtains a Firebase push token for the sender id read from the app metadata and passes it to
 * PushManager, and also receives token refreshes through a nested messaging service.
 * onHandleIntent runs on the IntentService worker thread and checks Play Services first. The
 * nested listener stores each refreshed token through the same PushManager setter, so the stored
 * token is whichever value arrived last.
 */
package com.norroren.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.bosphere.filelogger.FL;
import com.norroren.MainActivity;
import com.norroren.PushManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty when Play Services is unavailable or the lookup throws, and in both cases
        // that empty value is still passed to PushManager below.
        String token = "";

      if (checkPlayServices()) {
          try
          {
              String senderId = MainActivity.GetAppMetadata(this).getString("GCM_SENDER_ID");
              FL.i(TAG, "GCM_SENDER_ID = " + senderId);

              // This is a blocking call, which is acceptable here because onHandleIntent does not
              // run on the main thread.
              token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");

              FL.i(TAG, "GCM Registration Token: " + token);
          }
          catch (Exception e)
          {
              FL.w(TAG, "Failed to get GCM Registration Token", e);
          }
      }

        // Keep for later reference
        PushManager.setPushToken(token);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other result code is logged and treated
     * as unavailable, with no attempt to resolve it.
     */
    private boolean checkPlayServices() {
        int playServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playServicesResult != ConnectionResult.SUCCESS) {
            FL.w(TAG, "Google services not supported. Result = " + playServicesResult);
            return false;
        }
        return true;
    }

    /**
     * Service that is called by Firebase on token refresh
     */
    public static class IDRefreshListenerService extends FirebaseMessagingService {

        @Override
        public void onNewToken(String token) {
            super.onNewToken(token);
            FL.d(TAG, "Refreshed token: " + token);
            sendRegistrationToServer(token);
        }

        private void sendRegistrationToServer(String token) {
            PushManager.setPushToken(token);
        }
    }
}
