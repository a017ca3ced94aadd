// Stand-in for Google Sign-In (not available here): entry points of the sign-in API.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return LocalPlayerStore.isSignedIn(context) ? new GoogleSignInAccount(null) : null;
    }

    // Reads the result SignInActivity returned; the task is already complete.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any result without a player id, even a null intent, is reported as SIGN_IN_CANCELLED;
        // the real library also reports other failure codes.
        if (data == null || !data.hasExtra(SignInActivity.EXTRA_PLAYER_ID)) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(SignInActivity.EXTRA_SERVER_AUTH_CODE)));
    }
}
