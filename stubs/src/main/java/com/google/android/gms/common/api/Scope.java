// Stand-in for Google Play services (not available here): an OAuth 2.0 scope asked for at sign-in.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }
}
