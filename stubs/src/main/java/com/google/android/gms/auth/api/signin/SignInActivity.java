// Stand-in for the Google Sign-In screen (not available here): offers the local player; "Sign in" signs the
// player in and returns RESULT_OK with the account, "Cancel" or Back returns RESULT_CANCELED.
// Manifest: <activity android:name="com.google.android.gms.auth.api.signin.SignInActivity" android:exported="false"/>
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {
    static final String EXTRA_WANTS_AUTH_CODE = "wants_server_auth_code";
    static final String EXTRA_PLAYER_ID = "player_id";
    static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Sign in to Play Games as " + LocalPlayerStore.displayName() + " (" + LocalPlayerStore.email() + ")?");
        layout.addView(text);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signIn);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    private void signIn() {
        LocalPlayerStore.setSignedIn(this, true);
        Intent data = new Intent();
        data.putExtra(EXTRA_PLAYER_ID, LocalPlayerStore.playerId());
        if (getIntent().getBooleanExtra(EXTRA_WANTS_AUTH_CODE, false)) {
            // The code is made on the device from random bytes, so unlike a code from Google
            // Sign-In, no Google server will exchange it for tokens.
            data.putExtra(EXTRA_SERVER_AUTH_CODE, LocalPlayerStore.newServerAuthCode());
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
