/*
 * Drives sign-in to Google Play Games services for a FragmentActivity and reports the outcome to
 * native code through the three native methods at the end. The activity must forward its lifecycle
 * calls and onActivityResult here, and onCreate builds the sign-in client that every other method
 * relies on. Sign-in is either silent, through loginInSilently gated by mResolvingError and
 * mNeedConnectOnStart, or interactive through the sign-in screen, whose result comes back in
 * onActivityResult. Both paths end in onConnected, which creates the achievements client, fetches
 * the current player and hands the server auth code and player id to native code on a background
 * task.
 */
package com.norroren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.bosphere.filelogger.FL;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class GooglePlayManager {

    private static final String LOG_TAG = "GooglePlayManager";

    /**
     * Request code for the achievements screen; onActivityResult treats a 10001 result under it as
     * a need to reconnect.
     */
    private static final int RC_UNUSED = 5001;
    private static final int REQUEST_ACHIEVEMENTS = 9003;
    private static final String SEVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate.
     */
    private static final String STATE_RESOLVING_ERROR = "GooglePlayManager_mResolvingError";
    private static final String STATE_NEED_CONNECT_ON_START = "GooglePlayManager_mNeedConnectOnStart";

    // prevent starting multiple intents to resolve errors from the google api client
    private boolean mResolvingError = false;

    // whether a silent sign-in should be attempted
    private boolean mNeedConnectOnStart = false;

    /**
     * Request code of the interactive sign-in screen started by login(false); its result clears
     * mResolvingError.
     */
    private static final int REQUEST_RESOLVE_ERROR = 9001;

    /**
     * Handled in onActivityResult: success is only logged, and any other result reports a failure
     * to native code.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 9002;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Non-null only between onConnected and onDisconnected; unlockAchievement and showAchievements
     * use it as their connected check.
     */
    private AchievementsClient mAchievementsClient;

    /**
     * Holds the latest task that delivers the sign-in result to native code.
     */
    private GooglePlayAsyncTask mAsyncTask = null;

    private final FragmentActivity mActivity;

    public GooglePlayManager(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Must run before any login, logout or lifecycle call here, since all of them use
     * mGoogleSignInClient. Requesting a server auth code makes the signed-in account carry the
     * code that onConnected passes to native code. A null Bundle, as on first launch, leaves both
     * flags false.
     */
    public void onCreate(Bundle savedInstanceState) {
        FL.d(LOG_TAG, "GooglePlayManager onCreate");

        mGoogleSignInClient = GoogleSignIn.getClient(mActivity,
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/games"))
                        .requestServerAuthCode(SEVER_CLIENT_ID)
                        .build());

        // retrieve instance state
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        mNeedConnectOnStart = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_NEED_CONNECT_ON_START, false);
    }

    private boolean isSignedIn() {
        // Reads the last account stored on the device; a non-null account means a past sign-in.
        FL.d(LOG_TAG, "isSignedIn " + (GoogleSignIn.getLastSignedInAccount(mActivity) != null));
        return GoogleSignIn.getLastSignedInAccount(mActivity) != null;
    }

    // pass isAuto = true to try a silent sign-in, false to show the sign-in screen
    public void login(boolean isAuto) {

        if(isAuto) {
            // Forces the flag on so loginInSilently does not skip; it still skips while
            // mResolvingError is set.
            mNeedConnectOnStart = isAuto;
            loginInSilently();
        } else {
            FL.d(LOG_TAG, "GooglePlayManager login start");
            // The result arrives in onActivityResult under REQUEST_RESOLVE_ERROR.
            mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_RESOLVE_ERROR);
        }
    }

    // the engine's login (NativeCallsReciever.GooglePlay_Login): silent if signed in before, else the sign-in screen
    public void login() {
        login(isSignedIn());
    }

    // tries to sign in the user without a popup
    private void loginInSilently() {
        FL.e(LOG_TAG, "loginInSilently() " + mResolvingError + " " + mNeedConnectOnStart);

        // This guard applies to every caller: onStart, onResume and login(true) do nothing here
        // while an interactive resolution is pending or no reconnect is wanted.
        if(!mResolvingError && mNeedConnectOnStart ) {
            FL.d(LOG_TAG, "loginInSilently()");
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            // The signed in account is stored in the task's result.
                            FL.d(LOG_TAG, "loginInSilently(): success");
                            onConnected(task.getResult());
                        } else {
                            FL.d(LOG_TAG, "loginInSilently(): failure " + task.getException().toString());
                            // A failed silent sign-in clears the achievements client and tells
                            // native code to reset its account state.
                            onDisconnected();
                            nativeOnGooglePlayFailedToConnect(true);
                        }
                    }
                });
        }
    }

    public void logout() {
        FL.d(LOG_TAG, "GooglePlayManager process logout");

        // Only warns; sign-out is requested either way.
        if (!isSignedIn()) {
            FL.w(LOG_TAG, "logout() called, but was not signed in!");
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        FL.d(LOG_TAG, "signOut(): " + (task.isSuccessful() ? "success" : "failed"));

                        // Runs whether sign-out succeeded or failed, so achievements are disabled
                        // in both cases; native code is not told here.
                        onDisconnected();
                    }
                });
    }

    public void onStart() {
        FL.d(LOG_TAG, "GooglePlayManager onStart");

        // Uses the flag restored in onCreate or set by the last onStop.
        loginInSilently();
    }

    public void onStop() {
        FL.d(LOG_TAG, "GooglePlayManager onStop");

        // if connected, remember to auto-reconnect next time
        mNeedConnectOnStart = isSignedIn();

        if (mNeedConnectOnStart) {
            FL.d(LOG_TAG, "GooglePlayManager onStop. need auto reconnect on next start");
        }

        // Drops the reference only; a running task is not cancelled and still reaches native code.
        if (mAsyncTask != null) {
            mAsyncTask = null;
        }
    }

    public void onResume() {
        FL.d(LOG_TAG, "onResume()");
        // if not signed in, try a silent sign-in
        mNeedConnectOnStart = !isSignedIn();
        // The flag was just set to !isSignedIn(), so a silent sign-in runs only when no account is
        // stored; with a stored account this call does nothing.
        loginInSilently();
    }

    public void onSaveInstanceState(Bundle outState) {
        FL.d(LOG_TAG, "GooglePlayManager onSaveInstanceState");
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        outState.putBoolean(STATE_NEED_CONNECT_ON_START, mNeedConnectOnStart);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FL.e(LOG_TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

        // note: 10001 from the achievements screen means the games client needs to reconnect
        //
        // activity.RESULT_OK = -1 a user has successfully signed in
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Clears the guard first, so later silent sign-ins can run whatever the outcome.
            mResolvingError = false;

            if (resultCode == Activity.RESULT_OK) {
                onConnected(GoogleSignIn.getSignedInAccountFromIntent(data).getResult());
            } else {
                FL.e(LOG_TAG, "GooglePlayManager resolve error failed. result code: " + resultCode);
                // A user who backs out yields RESULT_CANCELED and passes false, asking native code
                // not to reset the account; any other non-OK code passes true.
                nativeOnGooglePlayFailedToConnect(resultCode != Activity.RESULT_CANCELED);
            }

        } else if (requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
            if (resultCode == Activity.RESULT_OK) {
                FL.d(LOG_TAG, "GooglePlayManager recover from play services error success");
            } else {
                FL.e(LOG_TAG, "GooglePlayManager recover from play services error failed with result code: " + resultCode);
                nativeOnGooglePlayFailedToConnect(true);
            }
        } else if (requestCode == RC_UNUSED && resultCode == 10001){
            FL.d(LOG_TAG, "GooglePlayManager need reconnect");
            // Signs out locally and then tells native code separately, because logout itself does
            // not call native code.
            logout();
            nativeOnGooglePlayLogout();
        }
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        FL.d(LOG_TAG, "onConnected(): connected to Google Apis");
        // Created before the player is fetched, so achievements work even if the player lookup
        // below fails.
        mAchievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);
        // Popups from the games client are drawn into the activity's container_pop_up view.
        Games.getGamesClient(mActivity, googleSignInAccount)
                .setViewForPopups(mActivity.findViewById(R.id.container_pop_up));

        final PlayersClient playersClient = Games.getPlayersClient(mActivity, googleSignInAccount);
        // Read here, outside the listener, and passed along with the player id; a null or empty
        // code later counts as a failure.
        final String authCode = googleSignInAccount.getServerAuthCode();
        playersClient.getCurrentPlayer().addOnCompleteListener(
                new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        try {
                            Player player = task.getResult(ApiException.class);
                            String playerId = player.getPlayerId();
                            sendConnectionSuccessResultToNative(authCode, playerId);
                        } catch (ApiException apiException) {
                            // A failed player lookup is reported as a connection failure even
                            // though the account is signed in.
                            nativeOnGooglePlayFailedToConnect(true);
                        }
                    }
                });
    }

    private void onDisconnected() {
        FL.d(LOG_TAG, "onDisconnected()");
        mAchievementsClient = null;
    }

    /**
     * Hands the native call to an AsyncTask, so nativeOnGooglePlayConnected runs on a background
     * thread rather than the UI thread.
     */
    private void sendConnectionSuccessResultToNative(String token, String playerId) {
        mAsyncTask = new GooglePlayAsyncTask(mActivity);
        mAsyncTask.execute(token, playerId);
    }

    private class GooglePlayAsyncTask extends AsyncTask<String, String, Void> {

        private WeakReference<FragmentActivity> activityWeakReference;

        GooglePlayAsyncTask(FragmentActivity currentActivity) {
            this.activityWeakReference = new WeakReference<FragmentActivity>(currentActivity);
        }

        @Override
        protected Void doInBackground(String... params) {

            FL.d(LOG_TAG, "GooglePlayManager doInBackground");
            // The parameter order matches sendConnectionSuccessResultToNative: token first, player
            // id second.
            final String access_token = params[0];
            final String playerId = params[1];
            try {

                // A null or empty auth code counts as a failed connection with account reset.
                if (!TextUtils.isEmpty(access_token)) {
                    FL.d(LOG_TAG, "GooglePlayManager login success. name: " + playerId);

                    GooglePlayManager.this.nativeOnGooglePlayConnected(access_token, playerId);

                } else {
                    GooglePlayManager.this.nativeOnGooglePlayFailedToConnect(true);
                }

            } catch (final Exception e) {
                // Any exception thrown by the native callback is turned into a failure report.
                FL.e(LOG_TAG, "GooglePlayManager getAccessToken fatal error: " + e);
                GooglePlayManager.this.nativeOnGooglePlayFailedToConnect(true);
            }
            return null;
        }
    }

    public void unlockAchievement(String achievementId) {
        if (mAchievementsClient != null) {
            FL.d(LOG_TAG, "GooglePlayManager unlockAchievement: " + achievementId);
            // No listener is attached, so a failed unlock is not reported.
            mAchievementsClient.unlock(achievementId);
        } else {
            FL.e(LOG_TAG, "GooglePlayManager unlockAchievement " + achievementId + " failed. Api not connected");
        }
    }

    public void showAchievements() {
        FL.e(LOG_TAG, "showAchievements " + (mAchievementsClient != null && isSignedIn()));

        // Both checks must pass; otherwise the interactive sign-in screen opens instead of the
        // achievements screen.
        if (mAchievementsClient != null && isSignedIn()) {
            mAchievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Started with RC_UNUSED so that onActivityResult can catch the 10001
                            // reconnect result from this screen.
                            mActivity.startActivityForResult(intent, RC_UNUSED);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            handleException(e, "GooglePlayManager showAchievements failed. Api not connected");
                        }
                    });
        } else {
            login(false);
        }
    }

    private void handleException(Exception e, String details) {
        // Stays 0 when the exception is not an ApiException, so the dialog then shows Status 0.
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        String message = details + " Status " + status + " Exception message " + e.getMessage();
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Implemented in native code. needToResetAccount is false only after the user cancels the
     * sign-in screen, and true for every other failure report in this class.
     */
    private native void nativeOnGooglePlayLogout();
    private native void nativeOnGooglePlayConnected(String token, String playerId);
    private native void nativeOnGooglePlayFailedToConnect(boolean needToResetAccount);
}
