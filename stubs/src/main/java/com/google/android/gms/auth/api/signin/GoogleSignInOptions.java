// Stand-in for Google Sign-In (not available here): what a sign-in asks for (scopes, a server auth code).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), null);

    final List<Scope> mScopes;
    final String mServerClientId;

    private GoogleSignInOptions(List<Scope> scopes, String serverClientId) {
        mScopes = scopes;
        mServerClientId = serverClientId;
    }

    public static final class Builder {
        private final List<Scope> mScopes;
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mScopes = new ArrayList<>(options.mScopes);
            mServerClientId = options.mServerClientId;
        }

        /**
         * Takes exactly one scope, unlike the library's requestScopes, which also accepts more
         * scopes as trailing varargs.
         */
        public Builder requestScopes(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(mScopes), mServerClientId);
        }
    }
}
