// Stand-in for the Facebook Android SDK (not available here): sdkInitialize keeps the application context and restores
// the token the stand-in saved at the last login.
package com.facebook;

import android.content.Context;

import com.facebook.internal.LocalFacebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        LocalFacebook.init(context);
        AccessToken.restoreCurrentAccessToken();
    }
}
