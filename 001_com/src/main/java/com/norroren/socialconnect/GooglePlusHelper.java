/*
 * Signs a player in to Play Games and uses the account for achievements and a single saved game.
 * setup must run first, because it builds the scope list, the GoogleSignInClient and the listener
 * that the other methods use. Sign-in follows one of two paths: onStart (or reconnectClients)
 * tries a silent sign-in, while beginUserInitiatedSignIn opens a screen whose answer returns
 * through onActivityResult. Both paths end in onConnected or onFailed, which set mAccount,
 * mConnecting and mSignInError and then call the listener. Every games call checks mAccount first.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.bosphere.filelogger.FL;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in helper behind GooglePlusSC, built on Google Sign-In and the Play Games clients: a silent
 * sign-in on start, the sign-in screen on a user's request, sign-out, achievements and a cloud
 * save. Reports each sign-in outcome to the GameHelperListener given to setup.
 */
public class GooglePlusHelper {

    private static final String LOG_TAG = "GooglePlusHelper";

    // GooglePlusSC's client flags
    private static final int CLIENT_GAMES = 1;
    private static final int CLIENT_PLUS = 2;
    private static final int CLIENT_APPSTATE = 4;

    // request codes of the sign-in and achievements screens; GooglePlayManager uses 9001 and 5001
    private static final int RC_SIGN_IN = 9101;
    /**
     * onActivityResult tells the two screens apart by these codes, so it only sees their results
     * if the hosting activity passes them on.
     */
    private static final int RC_ACHIEVEMENTS = 9102;
    // result of the achievements screen when the player has signed out meanwhile
    private static final int RESULT_RECONNECT_REQUIRED = 10001;

    /**
     * setup maps each client flag to one of these scopes: GAMES to the games scope, PLUS to
     * profile and APPSTATE to the app-data scope.
     */
    private static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    private static final String SCOPE_PLUS = "profile";
    private static final String SCOPE_APPSTATE = "https://www.googleapis.com/auth/drive.appdata";

    /**
     * Name of the saved game. It is opened with create set to true, so the first save creates it.
     */
    private static final String CLOUD_SAVE_NAME = "cloud_save";

    /**
     * The helper calls these after updating its own state, so isSignedIn and getSignInError
     * already reflect the outcome.
     */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Why the last sign-in failed: the service's status code (0 if none) and the result code of
     * the sign-in screen (0 if it was not shown).
     */
    public static class SignInFailureReason {
        private final int mServiceErrorCode;
        private final int mActivityResultCode;

        public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        @Override
        public String toString() {
            return "SignInFailureReason(serviceErrorCode=" + mServiceErrorCode
                    + ", activityResultCode=" + mActivityResultCode + ")";
        }
    }

    private Activity mActivity;
    private GameHelperListener mListener;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Rebuilt on each setup call: the flag scopes come first, in GAMES, PLUS, APPSTATE order, then
     * the extra scopes. Duplicates are kept.
     */
    private final List<String> mScopes = new ArrayList<>();

    // the account while connected, null otherwise
    private GoogleSignInAccount mAccount = null;
    /**
     * True from the start of a silent or screen sign-in until onConnected or onFailed. onStart and
     * reconnectClients check it so they don't begin a second silent attempt.
     */
    private boolean mConnecting = false;
    /**
     * onFailed sets this and onConnected clears it. Null means no failure has happened since the
     * last success.
     */
    private SignInFailureReason mSignInError = null;

    private boolean mDebugLog = false;
    private String mDebugTag = LOG_TAG;

    public GooglePlusHelper(Activity activity) {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            FL.d(mDebugTag, "GooglePlusHelper: " + message);
        }
    }

    /**
     * Must run before onStart, any sign-in or signOut. Example: clients 3 with no extra scopes
     * yields the games scope followed by profile.
     */
    public void setup(GameHelperListener listener, int clients, String... additionalScopes) {
        mListener = listener;
        mScopes.clear();
        if ((clients & CLIENT_GAMES) != 0) {
            mScopes.add(SCOPE_GAMES);
        }
        if ((clients & CLIENT_PLUS) != 0) {
            mScopes.add(SCOPE_PLUS);
        }
        if ((clients & CLIENT_APPSTATE) != 0) {
            mScopes.add(SCOPE_APPSTATE);
        }
        if (additionalScopes != null) {
            for (String scope : additionalScopes) {
                mScopes.add(scope);
            }
        }

        // Starts from the default games sign-in options and requests each collected scope on top
        // of them.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        for (String scope : mScopes) {
            builder.requestScopes(new Scope(scope));
        }
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, builder.build());
        debugLog("setup with scopes " + getScopes());
    }

    // tries a silent sign-in, once per start
    public void onStart(Activity activity) {
        // Keeps the activity from each start, so later screens, dialogs and listeners use the
        // current one.
        mActivity = activity;
        // Skips the attempt if an account is already held or a sign-in is in flight, so repeated
        // starts don't stack requests.
        if (mAccount != null || mConnecting) {
            debugLog("onStart: already " + (mConnecting ? "connecting" : "connected"));
            return;
        }
        connectSilently();
    }

    public void onStop() {
        debugLog("onStop: disconnecting");
        // Only the local account is dropped. No sign-out is requested, so the next onStart may
        // sign in silently again.
        mAccount = null;
    }

    public boolean isSignedIn() {
        return mAccount != null;
    }

    public void beginUserInitiatedSignIn() {
        // When already signed in, success is reported at once instead of showing the screen again.
        if (mAccount != null) {
            debugLog("beginUserInitiatedSignIn: already signed in");
            mListener.onSignInSucceeded();
            return;
        }
        debugLog("beginUserInitiatedSignIn: showing the sign-in screen");
        // The answer returns through onActivityResult under RC_SIGN_IN, which clears mConnecting
        // on either outcome.
        mConnecting = true;
        mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void signOut() {
        debugLog("signOut");
        // The local account is cleared at once, before the sign-out task finishes, and the
        // listener is not called here.
        mAccount = null;
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                debugLog("signOut: " + (task.isSuccessful() ? "done" : "failed"));
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            debugLog("onActivityResult: sign-in screen result " + resultCode);
            // Only an OK result carries an account in the intent. Any other result, such as the
            // user backing out, fails with service code 0 and that result code.
            if (resultCode == Activity.RESULT_OK) {
                GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful()) {
                                    onConnected(task.getResult());
                                } else {
                                    // Records the service status together with the screen's
                                    // result, which is RESULT_OK (-1) on this path.
                                    onFailed(new SignInFailureReason(statusOf(task.getException()), resultCode));
                                }
                            }
                        });
            } else {
                onFailed(new SignInFailureReason(0, resultCode));
            }
        } else if (requestCode == RC_ACHIEVEMENTS && resultCode == RESULT_RECONNECT_REQUIRED) {
            // Clears the account and notifies the listener, but leaves mSignInError unchanged, so
            // hasSignInError still reports the earlier state.
            debugLog("onActivityResult: reconnect required");
            mAccount = null;
            mListener.onSignInFailed();
        }
    }

    private void connectSilently() {
        mConnecting = true;
        // The listener is tied to mActivity, so the Tasks library drops it when that activity
        // stops.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            onConnected(task.getResult());
                        } else {
                            onFailed(new SignInFailureReason(statusOf(task.getException()), 0));
                        }
                    }
                });
    }

    /**
     * The in-flight flag and any old error are cleared before the listener runs, so it sees
     * isSignedIn true and hasSignInError false.
     */
    private void onConnected(GoogleSignInAccount account) {
        debugLog("signed in");
        mConnecting = false;
        mAccount = account;
        mSignInError = null;
        mListener.onSignInSucceeded();
    }

    /**
     * The reason is stored before the listener runs, so the listener can read it through
     * getSignInError.
     */
    private void onFailed(SignInFailureReason reason) {
        debugLog("sign-in failed: " + reason);
        mConnecting = false;
        mAccount = null;
        mSignInError = reason;
        mListener.onSignInFailed();
    }

    /**
     * Only ApiException carries a status code. Any other exception, including null, gives 0.
     */
    private static int statusOf(Exception e) {
        return e instanceof ApiException ? ((ApiException) e).getStatusCode() : 0;
    }

    /**
     * The dialog uses mActivity, which is the constructor's activity or the one from the latest
     * onStart.
     */
    public void showAlert(String title, String message) {
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    // Google Sign-In brings no multiplayer invitation with the connection
    public String getInvitationId() {
        return null;
    }

    // signs in again silently, which makes new clients for the account
    public void reconnectClients(int whichClients) {
        debugLog("reconnectClients " + whichClients);
        // Does nothing while an attempt is in flight. whichClients is only logged: every reconnect
        // uses the scopes from setup.
        if (mConnecting) {
            return;
        }
        // The account is dropped first, so isSignedIn returns false until the silent sign-in
        // answers.
        mAccount = null;
        connectSilently();
    }

    public String getScopes() {
        return TextUtils.join(" ", mScopes);
    }

    public String[] getScopesArray() {
        // Returns a new array on each call, so callers may change it without affecting mScopes.
        return mScopes.toArray(new String[0]);
    }

    public boolean hasSignInError() {
        return mSignInError != null;
    }

    public SignInFailureReason getSignInError() {
        return mSignInError;
    }

    // saves the data as the player's saved game "cloud_save"
    public void SaveToCloud(final String data) {
        // Without an account the data is dropped with a warning. Nothing is queued for later.
        if (mAccount == null) {
            FL.w(LOG_TAG, "SaveToCloud: not signed in");
            return;
        }
        final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, mAccount);
        // open is asynchronous, and the data is written only in its callback. A failure there is
        // logged and not retried.
        snapshotsClient.open(CLOUD_SAVE_NAME, true).addOnCompleteListener(
                new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (!task.isSuccessful()) {
                            FL.e(LOG_TAG, "SaveToCloud: open failed " + task.getException());
                            return;
                        }
                        // The contents are replaced by the UTF-8 bytes of data. commitAndClose
                        // with an empty metadata change then stores them and closes the snapshot.
                        Snapshot snapshot = task.getResult().getData();
                        snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8));
                        snapshotsClient.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
                                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                    @Override
                                    public void onComplete(Task<SnapshotMetadata> task) {
                                        if (task.isSuccessful()) {
                                            debugLog("SaveToCloud: saved");
                                        } else {
                                            FL.e(LOG_TAG, "SaveToCloud: commit failed " + task.getException());
                                        }
                                    }
                                });
                    }
                });
    }

    // shows the achievements screen; a player who is not signed in gets the sign-in screen
    public void ShowAchievements() {
        if (mAccount == null) {
            beginUserInitiatedSignIn();
            return;
        }
        Games.getAchievementsClient(mActivity, mAccount).getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // The screen is started for a result, so a sign-out inside it reaches
                        // onActivityResult as RESULT_RECONNECT_REQUIRED.
                        mActivity.startActivityForResult(intent, RC_ACHIEVEMENTS);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        FL.e(LOG_TAG, "ShowAchievements failed: " + e);
                    }
                });
    }

    public void UnlockAchievement(String id) {
        if (mAccount == null) {
            FL.w(LOG_TAG, "UnlockAchievement " + id + ": not signed in");
            return;
        }
        // The returned task is not read, so a failed unlock is not reported here.
        Games.getAchievementsClient(mActivity, mAccount).unlock(id);
    }
}
