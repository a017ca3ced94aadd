// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// told whether the purchase with the given token was consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
