package com.solsalor.ddpx.listener;

import com.solsalor.ddpx.model.BillingResult;
import com.solsalor.ddpx.model.ProductDetails;

import java.util.List;

/**
 * Answer of BillingService.queryProductDetailsAsync. The list is empty unless the result is
 * BillingResults.QUERY_PRODUCT_DETAILS_SUCCESS.
 */
public interface ProductDetailsResponseListener {

  void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails);
}
