package com.solsalor.ddpx.listener;

import com.solsalor.ddpx.model.BillingResult;

/**
 * Told how BillingService.startConnection ended, and when the connection is lost later.
 */
public interface ConnectionStateListener {

  void onBillingServiceDisconnected();

  void onBillingSetupFinished(BillingResult billingResult);
}
