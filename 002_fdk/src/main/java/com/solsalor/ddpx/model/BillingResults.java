/*
 * Holds the fixed set of billing outcomes as shared constants. BillingResult's constructor is
 * package-private, so outside this package these constants are the only results that can exist.
 * Within each group the success constant ends in 000 and the failures count up from 001, e.g. 3001
 * through 3004 for purchases.
 */
package com.solsalor.ddpx.model;

/**
 * Every result the billing service hands out. The service always hands out these instances, so
 * callers compare them by identity. Codes are grouped by call: 1xxx connection, 2xxx product
 * details, 3xxx purchase, 4xxx purchase query, 5xxx billing flow launch, 6xxx consume.
 */
public final class BillingResults {

  public static final BillingResult SETUP_SUCCESS =
      new BillingResult(1000, "Billing service connected.");
  /**
   * A setup failure because the startup flow has not finished, as distinct from a binding failure
   * (1002).
   */
  public static final BillingResult SETUP_STARTUP_NOT_READY =
      new BillingResult(1001, "Flexion startup flow has not finished.");
  public static final BillingResult SETUP_BIND_ERROR =
      new BillingResult(1002, "Could not bind to the remote billing service.");
  public static final BillingResult SERVICE_NOT_READY =
      new BillingResult(1003, "Billing service is not connected.");

  public static final BillingResult QUERY_PRODUCT_DETAILS_SUCCESS =
      new BillingResult(2000, "Product details received.");
  public static final BillingResult QUERY_PRODUCT_DETAILS_ERROR =
      new BillingResult(2001, "Product details could not be received.");

  public static final BillingResult PURCHASE_SUCCESS =
      new BillingResult(3000, "Purchase successful.");
  public static final BillingResult PURCHASE_USER_CANCELLED =
      new BillingResult(3001, "Purchase cancelled by the user.");
  public static final BillingResult PURCHASE_ITEM_UNAVAILABLE =
      new BillingResult(3002, "The product is not available for purchase.");
  /**
   * Per its message, the product is held and not yet consumed; consumption results form the 6xxx
   * group.
   */
  public static final BillingResult PURCHASE_ITEM_ALREADY_OWNED =
      new BillingResult(3003, "The product is already owned and not consumed.");
  public static final BillingResult PURCHASE_ERROR =
      new BillingResult(3004, "Purchase failed.");

  public static final BillingResult QUERY_PURCHASES_SUCCESS =
      new BillingResult(4000, "Purchases received.");
  public static final BillingResult QUERY_PURCHASES_ERROR =
      new BillingResult(4001, "Purchases could not be received.");

  /**
   * Reports only that the flow launched; how it ended arrives later as a 3xxx result to the
   * PurchasesUpdatedListener.
   */
  public static final BillingResult BILLING_FLOW_STARTED_SUCCESS =
      new BillingResult(5000, "Billing flow started.");
  public static final BillingResult BILLING_FLOW_ERROR =
      new BillingResult(5001, "Billing flow could not be started.");

  public static final BillingResult CONSUME_SUCCESS =
      new BillingResult(6000, "Purchase consumed.");
  public static final BillingResult CONSUME_ERROR =
      new BillingResult(6001, "Purchase could not be consumed.");

  /**
   * No instances: the class only groups the constants.
   */
  private BillingResults() {}
}
