// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// told whether a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
