// Stand-in for Google Sign-In (not available here): the signed-in local player's account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mServerAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        mServerAuthCode = serverAuthCode;
    }

    // null unless the sign-in asked for a server auth code.
    public String getServerAuthCode() {
        return mServerAuthCode;
    }
}
