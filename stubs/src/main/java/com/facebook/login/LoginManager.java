// Stand-in for the Facebook Android SDK (not available here): no login screen is shown. A login logs in the local user
// of the data file at once, grants the asked permissions (on top of those the user already granted), makes
// the new token current and answers the registered callback on the main Looper. Without an activity or
// without the app id meta-data the login fails.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.LocalFacebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final long DATA_ACCESS_MS = 90L * 24 * 60 * 60 * 1000;
    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(final Activity activity, final Collection<String> permissions) {
        LocalFacebook.post(new Runnable() {
            public void run() {
                FacebookCallback<LoginResult> callback = mCallback;
                if (callback == null) {
                    return;
                }
                if (activity == null) {
                    callback.onError(new FacebookException("Cannot log in without an activity"));
                    return;
                }
                if (LocalFacebook.applicationId() == null) {
                    callback.onError(new FacebookException("A valid Facebook app id must be set in the AndroidManifest.xml"));
                    return;
                }
                JSONObject user = LocalFacebook.user();
                Set<String> granted = new HashSet<>(permissions);
                AccessToken old = AccessToken.getCurrentAccessToken();
                if (old != null && old.getUserId().equals(user.optString("id"))) {
                    granted.addAll(old.getPermissions());
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), user.optString("id"), granted,
                        System.currentTimeMillis() + DATA_ACCESS_MS);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(user.optString("id"), user.optString("name")));
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
