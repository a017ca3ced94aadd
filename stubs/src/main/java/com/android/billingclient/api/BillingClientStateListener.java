// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// told on the main thread when a connection attempt ends or an established connection is lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
