// Stand-in for Google Sign-In (not available here): signs the local player in (silently if signed in before,
// or through SignInActivity) and out. Tasks end later on the main Looper.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class GoogleSignInClient {
    static final int SIGN_IN_REQUIRED = 4;

    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(mActivity, SignInActivity.class);
        // Of the options only the server client id counts, as a wish for an auth code; the real
        // client also honours requested scopes and email.
        intent.putExtra(SignInActivity.EXTRA_WANTS_AUTH_CODE, mOptions.mServerClientId != null);
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.call(new Callable<GoogleSignInAccount>() {
            @Override
            public GoogleSignInAccount call() throws Exception {
                if (!LocalPlayerStore.isSignedIn(mActivity)) {
                    throw new ApiException(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED");
                }
                return new GoogleSignInAccount(mOptions.mServerClientId != null ? LocalPlayerStore.newServerAuthCode() : null);
            }
        });
    }

    public Task<Void> signOut() {
        return Tasks.call(new Callable<Void>() {
            @Override
            public Void call() {
                LocalPlayerStore.setSignedIn(mActivity, false);
                return null;
            }
        });
    }
}
