// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// receives the details of the queried products that the store knows.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult);
}
