/*
 * Callback interface that receives the result of one consume request.
 */
package com.solsalor.ddpx.listener;

import com.solsalor.ddpx.model.BillingResult;

/**
 * Answer of BillingService.consumeAsync.
 */
public interface ConsumeResponseListener {

  void onConsumeResponse(BillingResult result);
}
