/*
 * Immutable request holder for a product-details query.
 */
package com.solsalor.ddpx.model.params;

import java.util.ArrayList;
import java.util.List;

/**
 * Which products queryProductDetailsAsync asks about: ids of one product type.
 */
public final class ProductDetailsParams {

  private final String productType;
  private final List<String> productIds;

  public ProductDetailsParams(String productType, List<String> productIds) {
    this.productType = productType;
    // Copies the ids, so later edits to the caller's list do not reach the query; a null list
    // throws NullPointerException.
    this.productIds = new ArrayList<>(productIds);
  }

  public String getProductType() { return productType; }

  public List<String> getProductIds() { return productIds; }
}
