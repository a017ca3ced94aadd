// Stand-in for Google Play services (not available here): the failure of a call to the services, with its
// status code (4 sign-in required, 12501 sign-in cancelled, ...).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int mStatusCode;

    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + statusMessage);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
