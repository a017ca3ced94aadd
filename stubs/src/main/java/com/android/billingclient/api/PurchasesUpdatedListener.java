// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// receives the outcome of every purchase flow; the list is null when the result is not OK.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
