// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// the product details found by one queryProductDetailsAsync call. Ids the store does not know are left out.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> mProductDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        mProductDetailsList = Collections.unmodifiableList(productDetailsList);
    }

    /** Never null; empty when none of the queried ids is known for the queried type. */
    public List<ProductDetails> getProductDetailsList() {
        return mProductDetailsList;
    }
}
