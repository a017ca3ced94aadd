// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// which kinds of pending purchases the app accepts. The stand-in's store never leaves a purchase pending.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    final boolean mOneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        mOneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean mOneTimeProducts;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            mOneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(mOneTimeProducts);
        }
    }
}
