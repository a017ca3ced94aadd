/*
 * Wraps a GoogleApiClient for Google Play Games sign-in and achievements, driven by the host
 * Activity's lifecycle. onCreate must run first, because it builds the client and restores the
 * saved flags. The Activity must forward its onStart, onStop, onActivityResult and
 * onSaveInstanceState callbacks to the methods of the same name. A successful connection starts a
 * background fetch of a server auth code and player id, which is then reported to native code.
 * Failures that carry a resolution launch the resolution screen and resume in onActivityResult;
 * other failures are reported to native code with a fatal flag.
 */
package com.welberex;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

public class GooglePlayManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String LOG_TAG = "GooglePlayManager";

    /**
     * Request codes that onActivityResult uses to tell which started activity has returned.
     */
    private static final int REQUEST_RESOLVE_ERROR = 9001;
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 9002;
    private static final int REQUEST_ACHIEVEMENTS = 9003;

    /**
     * Client id sent with the server auth code request in sendConnectionSuccessResultToNative.
     */
    private static final String SEVER_CLIENT_ID = "<SERVER_CLIENT_ID>.apps.googleusercontent.com";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. The class-name prefix
     * keeps them apart from other keys the Activity stores in the same bundle.
     */
    private static final String STATE_RESOLVING_ERROR = "GooglePlayManager_mResolvingError";
    private static final String STATE_NEED_CONNECT_ON_START = "GooglePlayManager_mNeedConnectOnStart";

    private final Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution screen started from onConnectionFailed is showing. It blocks further
     * resolution attempts and the auto-connect in onStart until onActivityResult clears it.
     */
    private boolean mResolvingError = false;
    /**
     * Used in onStart() for restore connection after call login()
     * in case connection was broken by onStop()
     */
    private boolean mNeedConnectOnStart = false;

    public GooglePlayManager(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "GooglePlayManager onCreate");
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
        // Both flags are false on a fresh start. Restoring them after a configuration change stops
        // a pending resolution from being started a second time.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        mNeedConnectOnStart = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_NEED_CONNECT_ON_START, false);
    }

    public void login() {
        Log.d(LOG_TAG, "GooglePlayManager login start");

        // reconnect drops an existing or pending connection and starts again, so a repeated login
        // restarts sign-in instead of being ignored.
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
            Log.d(LOG_TAG, "GooglePlayManager login. already connected/connecting. reconnect");
            mGoogleApiClient.reconnect();
        } else {
            Log.d(LOG_TAG, "GooglePlayManager login. process connect");
            mGoogleApiClient.connect();
        }
    }

    public void logout() {
        Log.d(LOG_TAG, "GooglePlayManager process logout");
        if (mGoogleApiClient.isConnected()) {
            // signOut needs a connected client, so it runs before disconnect. A logout while
            // disconnected only logs.
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            Log.d(LOG_TAG, "GooglePlayManager logout success");
        } else {
            Log.e(LOG_TAG, "GooglePlayManager logout error: not connected");
        }
    }

    public void onStart() {
        Log.d(LOG_TAG, "GooglePlayManager onStart");

        // A pending resolution returns through onActivityResult, which connects by itself, so no
        // connect is made here.
        if (mResolvingError) {
            Log.d(LOG_TAG, "GooglePlayManager onStart. resolving error");
        } else if (mNeedConnectOnStart) {
            Log.d(LOG_TAG, "GooglePlayManager onStart. restore connection");
            mGoogleApiClient.connect();
        }
        // Cleared in every branch, so the flag only covers the single stop-start cycle right after
        // onStop set it.
        mNeedConnectOnStart = false;
    }

    public void onStop() {
        Log.d(LOG_TAG, "GooglePlayManager onStop");

        // remember this state
        mNeedConnectOnStart = mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting();

        // The flag above is computed before disconnect, because disconnect clears the connected
        // and connecting state it reads.
        mGoogleApiClient.disconnect();

        if (mNeedConnectOnStart) {
            Log.d(LOG_TAG, "GooglePlayManager onStop. need auto reconnect on next start");
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(LOG_TAG, "GooglePlayManager onConnected");
        sendConnectionSuccessResultToNative();
    }

    private void sendConnectionSuccessResultToNative() {
        // The await call blocks, so the work runs in an AsyncTask off the main thread. The native
        // callbacks are therefore called from that background thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    // call for retrieve server auth code
                    Games.GetServerAuthCodeResult result =
                            Games.getGamesServerAuthCode(mGoogleApiClient, SEVER_CLIENT_ID).await();
                    String serverAuthCode = result.getCode();
                    String name = Games.Players.getCurrentPlayerId(mGoogleApiClient);

                    // An empty or null auth code is reported as a fatal failure even though the
                    // client is connected.
                    if (!TextUtils.isEmpty(serverAuthCode)) {
                        Log.d(LOG_TAG,
                                "GooglePlayManager login success. name: " + name);
                        nativeOnGooglePlayConnected(serverAuthCode, name);
                    } else {
                        nativeOnGooglePlayFailedToConnect(true);
                    }
                } catch (Exception e) {
                    // Any exception from the blocking calls is also reported as a fatal failure.
                    Log.e(LOG_TAG, "GooglePlayManager getAccessToken fatal error: " + e);
                    nativeOnGooglePlayFailedToConnect(true);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "GooglePlayManager onConnectionFailed with result: " + connectionResult.toString());

        if (mResolvingError) {
            // Already attempting to resolve an error.
            Log.d(LOG_TAG, "GooglePlayManager onConnectionFailed already resolving error");
        } else if (connectionResult.hasResolution()) {
            Log.d(LOG_TAG, "GooglePlayManager onConnectionFailed try resolve error");
            try {
                // Set before the screen starts, so any failure callback that arrives meanwhile
                // takes the first branch.
                mResolvingError = true;
                connectionResult.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                Log.e(LOG_TAG, "GooglePlayManager onConnectionFailed resolve error failed: " +
                                               "intent was canceled before it was sent.");
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
                // No resolution screen is showing, so the flag is cleared, and a failure from this
                // retry may start a new resolution.
                mResolvingError = false;
            }

        } else {
            Log.d(LOG_TAG, "GooglePlayManager onConnectionFailed. can not resolve");
            // ConnectionResult.CANCELED is passed as non-fatal (false); every other unresolvable
            // code is fatal.
            nativeOnGooglePlayFailedToConnect(connectionResult.getErrorCode() != ConnectionResult.CANCELED);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // This was a request to resolve a connection failure
            mResolvingError = false;
            // A successful resolution only allows a retry. The sign-in result comes later through
            // onConnected or onConnectionFailed.
            if (resultCode == Activity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (mGoogleApiClient.isConnecting() ||
                        mGoogleApiClient.isConnected()) {
                    Log.e(LOG_TAG, "GooglePlayManager resolve error success but api already connecting/connected");
                } else {
                    // resolution succeed, then Connect again
                    Log.d(LOG_TAG, "GooglePlayManager resolve error success. Connect again");
                    mGoogleApiClient.connect();
                }
            } else {
                // if resolve didn't succeed then log the error and
                // fail login to native
                Log.e(LOG_TAG, "GooglePlayManager resolve error failed. result code: " + resultCode);
                // A user cancel (RESULT_CANCELED) is reported as non-fatal, and any other result
                // code as fatal.
                nativeOnGooglePlayFailedToConnect(resultCode != Activity.RESULT_CANCELED);
            }
        } else if (requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
            if (resultCode == Activity.RESULT_OK) {
                // Recover succeeded
                Log.d(LOG_TAG, "GooglePlayManager recover from play services error success");
                // Goes straight to fetching the auth code, without calling connect first.
                sendConnectionSuccessResultToNative();
            } else {
                Log.e(LOG_TAG, "GooglePlayManager recover from play services error failed " +
                                               "with result code: " + resultCode);
                nativeOnGooglePlayFailedToConnect(true);
            }
        } else if (requestCode == REQUEST_ACHIEVEMENTS) {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                Log.d(LOG_TAG, "GooglePlayManager need reconnect");
                // Leaves the client disconnected until login or showAchievements connects it
                // again.
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logs. No flag changes, and native code is not notified.
        Log.e(LOG_TAG, "GooglePlayManager onConnectionSuspended. Cause: " + cause +
                ". GoogleApiClient will automatically " +
                "attempt to restore the connection.");
    }

    /**
     * Must be called from the Activity's onSaveInstanceState so that onCreate can restore both
     * flags.
     */
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "GooglePlayManager onSaveInstanceState");
        // used for reconfiguration.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        outState.putBoolean(STATE_NEED_CONNECT_ON_START, mNeedConnectOnStart);
    }

    public void unlockAchievement(String achievementId) {
        // When the client is not connected, the unlock is dropped, not queued.
        if (mGoogleApiClient.isConnected()) {
            Log.d(LOG_TAG, "GooglePlayManager unlockAchievement: " + achievementId);
            Games.Achievements.unlock(mGoogleApiClient, achievementId);
        } else {
            Log.e(LOG_TAG, "GooglePlayManager unlockAchievement " + achievementId + " failed. Api not connected");
        }
    }

    public void showAchievements() {
        if (mGoogleApiClient.isConnected()) {
            Log.d(LOG_TAG, "GooglePlayManager showAchievements");
            // The result comes back through onActivityResult with REQUEST_ACHIEVEMENTS.
            mActivity.startActivityForResult(
                    Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                    REQUEST_ACHIEVEMENTS);
        } else {
            Log.e(LOG_TAG, "GooglePlayManager showAchievements failed. Api not connected");
            // Starts a connect instead of showing the screen. The caller must call
            // showAchievements again after the connection is made.
            mGoogleApiClient.connect();
        }
    }

    // call back to native
    private native void nativeOnGooglePlayConnected(String token, String name);
    /**
     * isFatal is false only for user cancellations (ConnectionResult.CANCELED or RESULT_CANCELED);
     * every other failure passes true.
     */
    private native void nativeOnGooglePlayFailedToConnect(boolean isFatal);

}
