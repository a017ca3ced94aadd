// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// the products (id and BillingClient.ProductType) whose details are asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Like the library, the builder rejects a null or empty product list, but unlike the library it
 * accepts a list that mixes product types.
 */
public final class QueryProductDetailsParams {
    final List<Product> mProductList;

    private QueryProductDetailsParams(List<Product> productList) {
        mProductList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> mProductList;

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            mProductList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            if (mProductList == null || mProductList.isEmpty()) {
                throw new IllegalArgumentException("Product list must be set to a non empty list");
            }
            return new QueryProductDetailsParams(Collections.unmodifiableList(new ArrayList<>(mProductList)));
        }
    }

    public static final class Product {
        final String mProductId;
        final String mProductType;

        private Product(String productId, String productType) {
            mProductId = productId;
            mProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String mProductId;
            private String mProductType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProductType = productType;
                return this;
            }

            public Product build() {
                if (mProductId == null) {
                    throw new IllegalArgumentException("Product id must be provided");
                }
                if (mProductType == null) {
                    throw new IllegalArgumentException("Product type must be provided");
                }
                return new Product(mProductId, mProductType);
            }
        }
    }
}
