// Stand-in for the Facebook Android SDK (not available here): the token of the local user, kept in memory and in the
// application's SharedPreferences so that it outlives a restart, as the SDK's token cache does.
package com.facebook;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.internal.LocalFacebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The token keeps only its string, the user id, the permissions and the data-access expiry, unlike
 * the SDK's token, which also has an application id, declined permissions, an expiry date and
 * refresh calls.
 */
public final class AccessToken {
    private static final String PREFS = "facebook_stand_in";
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final long mDataAccessExpirationTime;

    public AccessToken(String token, String userId, Collection<String> permissions, long dataAccessExpirationTime) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        mDataAccessExpirationTime = dataAccessExpirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Replaces the current token, saves it and tells every AccessTokenTracker. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = sCurrent;
            sCurrent = token;
        }
        if (LocalFacebook.context() != null) {
            SharedPreferences.Editor editor = LocalFacebook.context().getSharedPreferences(PREFS, 0).edit().clear();
            if (token != null) {
                editor.putString("token", token.mToken).putString("user_id", token.mUserId)
                        .putString("permissions", TextUtils.join(",", token.mPermissions))
                        .putLong("data_access_expiration", token.mDataAccessExpirationTime);
            }
            editor.apply();
        }
        // The SDK compares the old and new tokens with equals and sends no change for an equal
        // token; this stub compares references and does not override equals, so a new token object
        // with the same fields still notifies every tracker.
        if (old != token) {
            AccessTokenTracker.notifyTrackers(old, token);
        }
    }

    static void restoreCurrentAccessToken() {
        SharedPreferences prefs = LocalFacebook.context().getSharedPreferences(PREFS, 0);
        String token = prefs.getString("token", null);
        AccessToken restored = null;
        if (token != null) {
            String permissions = prefs.getString("permissions", "");
            List<String> list = permissions.isEmpty() ? new ArrayList<String>() : Arrays.asList(permissions.split(","));
            restored = new AccessToken(token, prefs.getString("user_id", ""), list, prefs.getLong("data_access_expiration", 0));
        }
        synchronized (AccessToken.class) {
            sCurrent = restored;
        }
        Profile.setCurrentProfile(restored != null ? Profile.ofUser(restored.mUserId) : null);
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isDataAccessExpired() {
        return System.currentTimeMillis() >= mDataAccessExpirationTime;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + mUserId + " permissions:" + mPermissions + "}";
    }
}
