package com.solsalor.ddpx.listener;

import com.solsalor.ddpx.model.BillingResult;
import com.solsalor.ddpx.model.Purchase;

/**
 * Given to FLX.createBillingService: hears how each launched purchase flow ended. The purchase is
 * null unless the result is BillingResults.PURCHASE_SUCCESS.
 */
public interface PurchasesUpdatedListener {

  void onPurchasesUpdated(BillingResult result, Purchase purchase);
}
