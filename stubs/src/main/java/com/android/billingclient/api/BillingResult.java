// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// the outcome of one billing call, a response code (BillingClient.BillingResponseCode) and a debug message.
package com.android.billingclient.api;

public final class BillingResult {
    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage == null ? "" : debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /** Never null; empty when the store gave no detail. */
    public String getDebugMessage() {
        return mDebugMessage;
    }
}
