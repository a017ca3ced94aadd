// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here): the
// client the app builds with a PurchasesUpdatedListener. Like the real client it answers asynchronously on the
// main looper. Its store (PlayStore) knows the products of billing/catalogue.json and answers UNPAID: a
// launched purchase flow ends through onPurchasesUpdated with USER_CANCELED and nothing is bought. When its
// store is paid (only test code sets that), a launched flow ends with OK and a new Purchase, which the user
// owns until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The store's answer when a product is bought while a purchase of it is still owned (not consumed). */
    private static final int ITEM_ALREADY_OWNED = 7;

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /**
     * Holds only part of the real library's BillingResponseCode set. SERVICE_UNAVAILABLE (2),
     * ERROR (6) and ITEM_ALREADY_OWNED (7) are missing here, which is why an owned product is
     * answered with the private constant above.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private final Context mContext;
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile int mState = DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;
        private PendingPurchasesParams mPendingPurchasesParams;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            mPendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (mContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (mPendingPurchasesParams == null || !mPendingPurchasesParams.mOneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(mContext, mListener);
        }
    }

    /** The answer comes on the main looper; a client that was ended cannot connect again. */
    public void startConnection(final BillingClientStateListener listener) {
        if (mState == CLOSED) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_DISCONNECTED,
                    "The client was ended; build a new one.")));
            return;
        }
        if (mState == CONNECTED) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        // Unlike the real client, which calls onBillingServiceDisconnected when its link to the
        // Play Store drops, this stub never calls it. A connected client here stays connected
        // until endConnection.
        mState = CONNECTING;
        post(() -> {
            if (mState != CONNECTING) {
                return; // ended while connecting
            }
            mState = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return mState == CONNECTED;
    }

    public void endConnection() {
        mState = CLOSED;
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onQueryPurchasesResponse(notConnected(), Collections.<Purchase>emptyList()));
            return;
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""),
                PlayStore.get().owned(params.mProductType)));
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onProductDetailsResponse(notConnected(),
                    new QueryProductDetailsResult(Collections.<ProductDetails>emptyList())));
            return;
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(PlayStore.get().details(params.mProductList))));
    }

    /**
     * Returns at once whether the flow could start. Whatever happens, the flow's outcome then reaches the
     * PurchasesUpdatedListener on the main looper: the same error when it could not start; otherwise
     * USER_CANCELED (unpaid), or OK with the new purchase (paid, tests only).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult refused = refusal(activity, params);
        if (refused != null) {
            post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(refused, null));
            return refused;
        }
        if (!PlayStore.get().isPaid()) {
            post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, ""), null));
            return result(BillingResponseCode.OK, "");
        }
        final List<String> productIds = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.mProductDetailsParamsList) {
            productIds.add(p.mProductDetails.getProductId());
        }
        final String productType = params.mProductDetailsParamsList.get(0).mProductDetails.getProductType();
        post(() -> {
            // Unlike the real library, no purchase screen is shown. The purchase is recorded as
            // soon as this posted answer runs, and the activity is used only for the null check in
            // refusal.
            Purchase purchase = PlayStore.get().buy(mContext.getPackageName(), productType, productIds);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    private BillingResult refusal(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return notConnected();
        }
        if (activity == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "An activity is needed to show the purchase screen.");
        }
        String type = null;
        for (BillingFlowParams.ProductDetailsParams p : params.mProductDetailsParamsList) {
            ProductDetails details = p.mProductDetails;
            if (type != null && !type.equals(details.getProductType())) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "All products must be of the same type.");
            }
            type = details.getProductType();
            String why = PlayStore.get().refusal(details, p.mOfferToken);
            if (why != null) {
                return result(BillingResponseCode.DEVELOPER_ERROR, why);
            }
            if (PlayStore.get().owns(details.getProductId())) {
                return result(ITEM_ALREADY_OWNED, "Item is already owned: " + details.getProductId());
            }
        }
        return null;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onConsumeResponse(notConnected(), params.mPurchaseToken));
            return;
        }
        post(() -> listener.onConsumeResponse(PlayStore.get().consume(params.mPurchaseToken)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token."),
                params.mPurchaseToken));
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onAcknowledgePurchaseResponse(notConnected()));
            return;
        }
        post(() -> listener.onAcknowledgePurchaseResponse(PlayStore.get().acknowledge(params.mPurchaseToken)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.")));
    }

    private void post(Runnable answer) {
        mMainHandler.post(answer);
    }

    private static BillingResult notConnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }
}
