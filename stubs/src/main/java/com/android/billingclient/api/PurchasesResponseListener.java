// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// receives the purchases owned for one product type; the list is never null.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
