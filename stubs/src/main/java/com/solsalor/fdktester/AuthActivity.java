// Stand-in for the Flexion store's remote tester app (com.solsalor.fdktester, not available here): its
// sign-in screen, whose intent CoreService.initStartupFlow hands out. With no user to sign in, it answers at
// once: RESULT_OK when it was given an app token, RESULT_CANCELED when not.
package com.solsalor.fdktester;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AuthActivity extends Activity {
    static final String EXTRA_APP_TOKEN = "appToken";
    private static final String TAG = "FdkTesterStandIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appToken = getIntent().getStringExtra(EXTRA_APP_TOKEN);
        boolean signedIn = appToken != null && !appToken.isEmpty();
        Log.i(TAG, "Sign-in for app token " + appToken + ": " + (signedIn ? "ok" : "refused"));
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
