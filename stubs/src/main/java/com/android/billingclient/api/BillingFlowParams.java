// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// what a purchase flow buys: product details got from queryProductDetailsAsync and, for a subscription, the
// token of the chosen offer.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> mProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        mProductDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> mProductDetailsParamsList;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build() {
            if (mProductDetailsParamsList == null || mProductDetailsParamsList.isEmpty()) {
                throw new IllegalArgumentException("Details of the products must be provided");
            }
            return new BillingFlowParams(Collections.unmodifiableList(new ArrayList<>(mProductDetailsParamsList)));
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails mProductDetails;
        final String mOfferToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            mProductDetails = productDetails;
            mOfferToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails mProductDetails;
            private String mOfferToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                mOfferToken = offerToken;
                return this;
            }

            /**
             * Only the product details are required here. The real builder also throws when a
             * subscription product has no offer token; this stub lets that through, and
             * launchBillingFlow later answers DEVELOPER_ERROR from PlayStore's refusal.
             */
            public ProductDetailsParams build() {
                if (mProductDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required");
                }
                return new ProductDetailsParams(mProductDetails, mOfferToken);
            }
        }
    }
}
