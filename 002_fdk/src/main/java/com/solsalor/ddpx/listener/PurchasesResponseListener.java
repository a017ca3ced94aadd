package com.solsalor.ddpx.listener;

import com.solsalor.ddpx.model.BillingResult;
import com.solsalor.ddpx.model.Purchase;

import java.util.List;

/**
 * Answer of BillingService.queryPurchasesAsync. The list is empty unless the result is
 * BillingResults.QUERY_PURCHASES_SUCCESS.
 */
public interface PurchasesResponseListener {

  void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
