package com.solsalor.ddpx.model.params;

/**
 * Which owned purchases queryPurchasesAsync lists: those of one product type.
 */
public final class QueryPurchasesParams {

  private final String productType;

  public QueryPurchasesParams(String productType) { this.productType = productType; }

  public String getProductType() { return productType; }
}
