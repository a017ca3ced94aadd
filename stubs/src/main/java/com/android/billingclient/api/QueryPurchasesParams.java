// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// the product type (BillingClient.ProductType) whose owned purchases are listed.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String mProductType;

    private QueryPurchasesParams(String productType) {
        mProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String mProductType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            mProductType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (mProductType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new QueryPurchasesParams(mProductType);
        }
    }
}
