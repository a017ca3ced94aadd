package com.solsalor.ddpx.model.params;

/**
 * What launchBillingFlow buys: one product of a type, with a developer payload that the store
 * copies into the purchase.
 */
public final class BillingFlowParams {

  private final String productId;
  private final String productType;
  private final String developerPayload;

  public BillingFlowParams(String productId, String productType, String developerPayload) {
    this.productId = productId;
    this.productType = productType;
    this.developerPayload = developerPayload;
  }

  public String getProductId() { return productId; }

  public String getProductType() { return productType; }

  public String getDeveloperPayload() { return developerPayload; }
}
