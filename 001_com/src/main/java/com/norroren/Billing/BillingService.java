/*
 * Connects the app to Google Play Billing and passes purchase results to native code through three
 * static native callbacks. startSetup builds the client with this object as the purchase listener
 * and starts the connection. mClientStateListener handles setup completion, retries failures that
 * can be retried, and runs a restore that restoreTransactions deferred. launchPurchaseFlow looks
 * up product details as a subscription or a one-time product and launches the billing flow; the
 * outcome arrives in onPurchasesUpdated. consumePurchase(orderId, cost) then consumes a matching
 * one-time purchase or acknowledges a matching subscription, reporting revenue when the cost is
 * positive.
 */
package com.norroren.Billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bosphere.filelogger.FL;
import com.norroren.MainActivity;
import com.norroren.MarketingManager;
import com.norroren.socialconnect.SocialConnectMng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the PurchasesUpdatedListener in startSetup, so the results of billing flows
 * launched here come back through onPurchasesUpdated rather than through launchBillingFlow's
 * return value.
 */
public class BillingService implements PurchasesUpdatedListener {
    private static final String TAG = "BillingService";

    public static final boolean DEBUG = false;
    /**
     * Response codes counted as a user cancellation: nativeOnProductError gets true as its second
     * argument when the result code is one of these three.
     */
    private static final List<Integer> CANCEL_PURCHASE_CODES;
    /**
     * Null until startSetup runs and again after dispose on a ready client. The query, consume and
     * acknowledge methods use it without a null check, so startSetup must come first.
     */
    private BillingClient mBillingClient = null;
    private boolean mDebugLog = false;

    static {
        CANCEL_PURCHASE_CODES = Arrays.asList(BillingClient.BillingResponseCode.USER_CANCELED,
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
    }

    /**
     * Called once per product id of a purchase. The receipt is the purchase's original JSON and
     * the signature is its store signature, both passed unchanged.
     */
    public static native void nativeOnProductPurchased(String productId, int state, String orderId,
                                                       String receipt, String signature);

    /**
     * In this class it is only called with an empty order id and state 0, and it always follows a
     * nativeOnProductError call.
     */
    public static native void nativeOnProductRestored(String orderId, int state);

    /**
     * purchase_cancelled is false for a disconnected service or missing product details. After a
     * store result it reflects CANCEL_PURCHASE_CODES.
     */
    public static native void nativeOnProductError(String message, boolean purchase_cancelled);

    /**
     * Ids launched directly as subscriptions. Any other id is queried first as a one-time product
     * and only falls back to a subscription query when that lookup finds no usable offer.
     */
    private static final Set<String> SUB_SKUS = new HashSet<>(Arrays.asList(
            "gods.and.glory.2.alliance3_help_subscription_2",
            "gods.and.glory.2.general3_subscription_4",
            "gods.and.glory.2.general3_subscription_5",
            "gods.and.glory.2.general3_subscription_test",
            "gods.and.glory.alliance_subscription",
            "gods.and.glory.sovereign_sub"
    ));

    private final Context mContext;
    /**
     * True from a startConnection call until onBillingSetupFinished. connect() checks it, so a
     * disconnect that arrives while an attempt is in flight does not start a second connection.
     */
    private AtomicBoolean mConnecting = new AtomicBoolean(false);
    /**
     * Set when a restore is requested before the client is ready. onBillingSetupFinished clears it
     * and runs the restore after a successful setup. It is volatile so a write on one thread is
     * seen by the callback on another.
     */
    private volatile boolean mRestoreWhenReady = false;

    public BillingService(Context context, MainActivity mainActivity) {
        mContext = context;
    }


    /**
     * Pending purchases are enabled for one-time products, so such purchases can reach
     * onPurchasesUpdated in PENDING state. That method reports only PURCHASED ones.
     */
    public void startSetup() {
        FL.i(TAG, "Starting Google Play Billing v9 setup");
        mBillingClient = BillingClient.newBuilder(/* context= */ mContext)
                .setListener(/* listener= */ this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        mBillingClient.startConnection(mClientStateListener);
        // The connection result comes back asynchronously to mClientStateListener, which resets
        // this flag.
        mConnecting.set(true);
    }

    public boolean isReady() {
        return (mBillingClient != null) && mBillingClient.isReady();
    }

    /**
     * The connection is ended and the reference dropped only when the client is ready; a client
     * that is still connecting is left as it is.
     */
    public void dispose() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void restoreTransactions() {
        // Before the connection is set up the store lists nothing: the restore runs once it is.
        if (!isReady()) {
            mRestoreWhenReady = true;
            return;
        }
        // One-time purchases and subscriptions are queried separately, and their listeners run
        // independently. Each listener walks whatever list comes back and hands every entry to
        // restorePurchase, which decides whether native code hears about it.
        queryPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<Purchase> list) {
                for (Purchase purchase : list) {
                    restorePurchase(purchase);
                }
            }
        });
        queryPurchasedSubscriptions(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<Purchase> list) {
                for (Purchase purchase : list) {
                    restorePurchase(purchase);
                }
            }
        });
    }

    /**
     * Applies the same acknowledged/PURCHASED filter as restorePurchase to each item of a list. A
     * null list produces no callbacks.
     */
    private void restorePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                int purchaseState = 0;
                boolean isAcknowledged = false;
                try {
                    JSONObject jo = new JSONObject(purchase.getOriginalJson());
                    purchaseState = jo.optInt("purchaseState");
                    isAcknowledged = jo.optBoolean("acknowledged", false);
                } catch (JSONException e) {
                    FL.e(TAG, e);
                }
                // The acknowledged flag defaults to false, so a purchase whose JSON fails to parse
                // is treated as unacknowledged and reported again if it is PURCHASED.
                if (!isAcknowledged) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        for (String productId : purchase.getProducts()) {
                            nativeOnProductPurchased(productId, Purchase.PurchaseState.PURCHASED,
                                    purchase.getOrderId(),
                                    purchase.getOriginalJson(), purchase.getSignature());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports a purchase only if it is unacknowledged and in PURCHASED state, with one callback
     * per product id. For example, a purchase listing two product ids yields two
     * nativeOnProductPurchased calls that share the order id, JSON and signature.
     */
    private void restorePurchase(Purchase purchase) {
        if (purchase != null) {
            boolean isAcknowledged = false;
            int purchaseState = 0;
            try {
                JSONObject jo = new JSONObject(purchase.getOriginalJson());
                purchaseState = jo.optInt("purchaseState");
                isAcknowledged = jo.optBoolean("acknowledged", false);
            } catch (JSONException e) {
                FL.e(TAG, e);
            }
            if (!isAcknowledged) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String productId : purchase.getProducts()) {
                        nativeOnProductPurchased(productId, Purchase.PurchaseState.PURCHASED,
                                purchase.getOrderId(),
                                purchase.getOriginalJson(), purchase.getSignature());
                    }
                }
            }
        }
    }


    /**
     * Lists the one-time purchases the store currently returns for the user; the listener receives
     * the result asynchronously.
     */
    public void queryPurchases(PurchasesResponseListener listener) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), listener);
    }

    /**
     * Same as queryPurchases but for subscriptions.
     */
    public void queryPurchasedSubscriptions(PurchasesResponseListener listener) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(), listener);
    }

    /**
     * Builds one product entry per sku, all of the given type (BillingClient.ProductType.INAPP or
     * SUBS). The listener gets the details asynchronously, with one ProductDetails for each
     * product the store recognises.
     */
    public void queryProductDetailsAsync(String type, final List<String> skuList,
                                         ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(type.toString())
                            .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Builds the same SUBS query as queryPurchasedSubscriptions.
     */
    public void queryPurchasedSubscriptionsAsync(PurchasesResponseListener listener) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(), listener);
    }


    /**
     * If the client is not ready, the error goes to native code with purchase_cancelled false.
     * Otherwise the sku goes to the SUBS or INAPP details query, and the matching handler launches
     * the flow later. The try only catches exceptions thrown before the query returns; the
     * callbacks run outside it.
     */
    public void launchPurchaseFlow(
            final Activity act,
            String sku) {
        try {
            if (!isReady()) {
                nativeOnProductError("Service is disconnected", false);
                nativeOnProductRestored("", 0);
                return;
            }
            final List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            if (isSubscriptionSku(sku)) {
                queryProductDetailsAsync(BillingClient.ProductType.SUBS, skuList,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull QueryProductDetailsResult querySkuDetailsResult) {
                                OnSubscriptionsProductDetailsResponseHandler(
                                        act, skuList, billingResult, querySkuDetailsResult.getProductDetailsList());
                            }
                        });
            } else {
                queryProductDetailsAsync(BillingClient.ProductType.INAPP, skuList,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull QueryProductDetailsResult querySkuDetailsResult) {
                                OnInAppsProductDetailsResponseHandler(
                                        act, skuList, billingResult, querySkuDetailsResult.getProductDetailsList());
                            }
                        });
            }
        } catch (Exception e) {
            FL.e(e);
        }
    }

    /**
     * A null sku gives false, so it takes the one-time product path. The lowercase retry matches
     * ids that differ from SUB_SKUS only in letter case.
     */
    private static boolean isSubscriptionSku(String sku) {
        if (sku == null) {
            return false;
        }
        if (SUB_SKUS.contains(sku)) {
            return true;
        }
        // на всякий случай — если где-то прилетит нижний регистр
        return SUB_SKUS.contains(sku.toLowerCase(java.util.Locale.US));
    }

    /**
     * An empty or null details list reports an error with purchase_cancelled false and stops.
     * Otherwise each product is added with the offer token of the first subscription offer the
     * library lists, so that offer is the one purchased.
     */
    private void OnSubscriptionsProductDetailsResponseHandler(final Activity act,
                                                              final List<String> skuList,
                                                              final BillingResult queryResult,
                                                              final List<ProductDetails> list) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            FL.e(TAG, "Could not get product details, cancelling purchase");
            nativeOnProductError("Could not get product details, cancelling purchase", false);
            nativeOnProductRestored("", 0);
            return;
        }

        for (ProductDetails details : list) {
            try {
                String id = details.getProductId();
                String price = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                String currency = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
            } catch (Throwable e) {
                FL.e(TAG, "Initiate SUBS purchase: details parse error " + e);
            }
            String token = details.getSubscriptionOfferDetails().get(0).getOfferToken();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(token)
                    .build());
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // The purchase outcome is delivered to onPurchasesUpdated through the listener set in
        // startSetup.
        BillingResult billingResult = mBillingClient.launchBillingFlow(act, billingFlowParams);
    }

    /**
     * An empty result re-queries the same skus as SUBS. That is how an id missing from SUB_SKUS
     * can still be bought as a subscription. A product without one-time offer details also
     * triggers the SUBS re-query and returns, dropping any entries already collected in this loop.
     */
    private void OnInAppsProductDetailsResponseHandler(final Activity act,
                                                       final List<String> skuList,
                                                       final BillingResult queryResult,
                                                       final List<ProductDetails> list) {
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            if (list == null || list.isEmpty()) {
                queryProductDetailsAsync(BillingClient.ProductType.SUBS, skuList,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull QueryProductDetailsResult querySkuDetailsResult) {
                                OnSubscriptionsProductDetailsResponseHandler(
                                        act, skuList, billingResult, querySkuDetailsResult.getProductDetailsList());
                            }
                        });
                return;
            }

            for (ProductDetails details : list) {
                try {
                    String id = details.getProductId();
                    if (details.getOneTimePurchaseOfferDetails() == null) {
                        FL.w(TAG, "INAPP details without offer, fallback to SUBS for id=" + id);
                        queryProductDetailsAsync(BillingClient.ProductType.SUBS, skuList,
                                new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                         @NonNull QueryProductDetailsResult querySkuDetailsResult) {
                                        OnSubscriptionsProductDetailsResponseHandler(
                                                act, skuList, billingResult, querySkuDetailsResult.getProductDetailsList());
                                    }
                                });
                        return;

                    }
                    String price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    String currency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                } catch (Throwable e) {
                    FL.e(TAG, "Initiate INAPP purchase: details parse error " + e);
                }
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build());
            }

            if (productDetailsParamsList.isEmpty()) {
                FL.e(TAG, "OnInAppsProductDetailsResponseHandler: productDetailsParams is empty, cancel launch");
                return;
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            BillingResult billingResult = mBillingClient.launchBillingFlow(act, billingFlowParams);

        } catch (Exception ex) {
            FL.e(ex);
        }
    }

    /**
     * A null list reports one error, with the cancel flag derived from the code. For example,
     * USER_CANCELED with an empty debug message sends "code: 1, msg:'user cancelled'" and true.
     * With a non-OK code and three purchases, native code gets three error and restored call
     * pairs.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        String resultStr = billingResultToStr(billingResult);
        if (purchases == null) {
            log("Purchases updated: '" + resultStr + "', no purchases");
            nativeOnProductError(resultStr, CANCEL_PURCHASE_CODES.contains(billingResult.getResponseCode()));
            nativeOnProductRestored("", 0);
            return;
        }

        for (Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            log("Purchase updated: " + resultStr + ", purchase: " + purchase + " in state " + purchaseState);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                log("Purchase failed");
                nativeOnProductError(resultStr, CANCEL_PURCHASE_CODES.contains(billingResult.getResponseCode()));
                nativeOnProductRestored("", 0);
            } else {
                // Acknowledged purchases are skipped, so a purchase already confirmed by
                // acknowledgeSubscription is not reported again.
                if (purchase.isAcknowledged()) {
                    continue;
                }
                // Purchases in PENDING or any other state produce no callback here.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    log("Purchase successful");
                    for (String productId : purchase.getProducts()) {
                        nativeOnProductPurchased(productId, Purchase.PurchaseState.PURCHASED, purchase.getOrderId(),
                                purchase.getOriginalJson(), purchase.getSignature());
                    }
                }
            }
        }
    }

    /**
     * Searches both the one-time and the subscription purchase lists for the order id. A one-time
     * match is consumed and a subscription match is acknowledged. Each search reports revenue for
     * its own matches.
     */
    public void consumePurchase(final String orderId, final float costDollars) {
        try {
            queryPurchases(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                     @NonNull List<Purchase> list) {
                    for (Purchase purchase : list) {
                        if (purchase.getOrderId().equals(orderId)) {
                            consumePurchase(orderId, costDollars, purchase);
                        }
                    }
                }
            });
            queryPurchasedSubscriptions(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                     @NonNull List<Purchase> list) {
                    for (Purchase purchase : list) {
                        if (purchase.getOrderId().equals(orderId)) {
                            acknowledgeSubscription(orderId, costDollars, purchase);
                        }
                    }
                }
            });
        } catch (Exception e) {
            FL.e(e);
        }
    }

    /**
     * Revenue is reported only for a positive cost; 0.0 skips the marketing and social reports but
     * still consumes. The consume result is only logged; native code is not told.
     */
    private void consumePurchase(final String orderId,
                                 final float costDollars,
                                 Purchase purchase) {
        if (costDollars > 0.0f) {
            reportPurchase(purchase, costDollars);
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, @NonNull String purchaseToken) {
                log("Purchase '" + orderId + "' consumed with result " + billingResultToStr(billingResult));
            }
        });
    }

    /**
     * Revenue is reported before the state check, so it is sent even when the subscription is
     * already acknowledged or not yet PURCHASED. Only a PURCHASED, unacknowledged subscription is
     * actually acknowledged.
     */
    private void acknowledgeSubscription(final String orderId, final float costDollars,
                                         Purchase purchase) {
        if (costDollars > 0.0f) {
            reportPurchase(purchase, costDollars);
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            BillingService.this.log("Purchase '" + orderId + "' acknowledged with result " + billingResultToStr(billingResult));
                        }
                    });
        }
    }

    /**
     * Sends the purchase and its dollar cost to the marketing singleton, and the cost alone to the
     * social singleton.
     */
    private void reportPurchase(Purchase purchase, float costDollars) {
        MarketingManager.instance().onPurchase(purchase, costDollars);
        SocialConnectMng.instance().logPurchase(costDollars);
    }

    /**
     * For example, code 1 (USER_CANCELED) with an empty debug message becomes "code: 1, msg:'user
     * cancelled'". Other codes keep their message as given. Locale.ENGLISH keeps the digits ASCII.
     */
    private String billingResultToStr(BillingResult billingResult) {
        String msg = billingResult.getDebugMessage();
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.USER_CANCELED && msg.isEmpty()) {
            msg = "user cancelled";
        }
        return String.format(Locale.ENGLISH, "code: %d, msg:'%s'", billingResult.getResponseCode(), msg);
    }


    public void enableDebugLogging(boolean enabled) {
        mDebugLog = enabled;
    }

    /**
     * Writes to logcat at info level every time with android.util.Log, unlike the FL calls
     * elsewhere in this class.
     */
    private void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Shared by startSetup and connect(), so every connection attempt reports back here.
     */
    private final BillingClientStateListener mClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
            // Cleared first so that connect() further down can start a new attempt.
            mConnecting.set(false);
            boolean isReady = isReady();
            if (isReady) {
                FL.i(TAG, "Billing service setup finished with result: " + billingResultToStr(result) + ", ready = " + isReady);
                // Runs a restore that was requested before the client became ready. The flag is
                // cleared before the call, so restoreTransactions does not defer it again.
                if (mRestoreWhenReady) {
                    mRestoreWhenReady = false;
                    restoreTransactions();
                }
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR ||
                    result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                    result.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                // These three codes are treated as permanent, so no retry is made and the client
                // stays not ready.
                FL.e(TAG, "Billing service connect failed, it's hopeless, will not reconnect");
            } else {
                FL.w(TAG, "Billing service connect failed, reconnecting");
                // Any other failure code triggers an immediate retry, with no delay and no limit
                // on attempts.
                connect();
            }
        }

        // A disconnect after a successful setup reconnects. While an attempt is in flight,
        // connect() does nothing, which the log message notes.
        @Override
        public void onBillingServiceDisconnected() {
            FL.w(TAG, "Billing service disconnected, reconnecting" +
                    (mConnecting.get() ? " already in process" : ""));
            connect();
        }

        // Reuses this listener for the new attempt and marks it as in progress. An exception from
        // startConnection is logged and the flag stays false.
        private void connect() {
            try {
                if (!mConnecting.get()) {
                    mBillingClient.startConnection(this);
                    mConnecting.set(true);
                }
            } catch (Exception e) {
                FL.e(e);
            }
        }
    };
}
