// Stand-in for Google Play services (not available here): the result codes of the availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_INVALID = 9;
}
