/*
 * Wraps the store billing SDK for one activity generation. It connects, polls until the service is
 * ready, queries product details for the ids the activity supplies, and pushes prices to native
 * code through GameView. Purchase results arrive in the listener given to createBillingService.
 * Successful ones are delivered to native code, reported to marketing and consumed, while failures
 * also trigger a re-query of unfinished purchases. The product map filled by UpdatePriceToCpp is
 * state shared with purchase delivery and launchPurchaseFlow, so products must be queried before
 * either can succeed. Failed product and purchase queries are retried on a main-looper handler
 * with growing delays, and each step is reported as an analytics event through the activity.
 */
package com.norroren.Billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bosphere.filelogger.FL;
import com.solsalor.ddpx.listener.ConnectionStateListener;
import com.solsalor.ddpx.model.BillingResult;
import com.solsalor.ddpx.model.BillingResults;
import com.solsalor.ddpx.model.ProductDetails;
import com.solsalor.ddpx.model.Purchase;
import com.solsalor.ddpx.model.params.BillingFlowParams;
import com.solsalor.ddpx.model.params.ConsumeParams;
import com.solsalor.ddpx.model.params.ProductDetailsParams;
import com.solsalor.ddpx.model.params.QueryPurchasesParams;
import com.solsalor.fdk.FLX;
import com.norroren.GameView;
import com.norroren.MainActivity;
import com.norroren.MarketingManager;
import com.norroren.socialconnect.SocialConnectMng;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance belongs to a single service generation; callbacks check that number against the
 * activity so results from a replaced instance are dropped.
 */
public class FlexionBillingService {
    /**
     * Only the starting value of enableDebugLog; enableDebugLogging can change logging at run
     * time.
     */
    public static final boolean DEBUG = false;
    
    /**
     * Keyed by product id and replaced whole by UpdatePriceToCpp rather than edited in place, so a
     * reader sees either the old map or the new one. It stays empty until the first successful
     * product query, so purchases and launches fail until then.
     */
    private volatile HashMap<String, ProductDetails> productMap = new HashMap<String, ProductDetails>();

    /**
     * Null until startSetup runs and again after dispose; isReady treats null as not ready, and
     * finishTransaction skips consuming in that case.
     */
    private com.solsalor.ddpx.service.BillingService billingService = null;
    
    private final Context mContext;
    
    // Ready check retry configuration: 200ms x 50 = 10s
    private final Handler readyHandler = new Handler(Looper.getMainLooper());
    private final int READY_CHECK_INTERVAL_MS = 200;
    private final int READY_CHECK_MAX_COUNT = 50;
    /**
     * Reset by startSetup. The checker compares before incrementing, so it runs 51 times in all
     * (one immediate run plus 50 delayed ones) before it reports a timeout.
     */
    private int readyCheckCount = 0;

    private final MainActivity activity;
    /**
     * Compared with the activity's current generation in the purchase callback; on a mismatch the
     * callback only logs and returns.
     */
    private final int serviceGeneration;
    private static final String TAG = "FlexionSDK";

    private static final int QUERY_PRODUCTS_MAX_RETRIES = 3;
    private static final int QUERY_PURCHASES_MAX_RETRIES = 3;
    /**
     * Indexed by the retry count before it is incremented, so retries 1, 2 and 3 wait 1, 2 and 4
     * seconds; the array must be at least as long as the matching max-retries value.
     */
    private static final long[] QUERY_PRODUCTS_RETRY_DELAYS_MS = {1000, 2000, 4000};
    private static final long[] QUERY_PURCHASES_RETRY_DELAYS_MS = {1000, 2000, 4000};

    /**
     * Cleared after the first successful product query; only that query also starts a scan for
     * unfinished purchases.
     */
    boolean isFirstQuery = true;
    /**
     * Set when a product query is skipped for lack of ids, deferred because the service is not
     * ready, or after a disconnect. Nothing here re-runs the query; the flag is only exposed
     * through isProductQueryPending.
     */
    private boolean productQueryPending = false;
    private int queryProductsRetryCount = 0;
    private int queryPurchasesRetryCount = 0;

    boolean enableDebugLog = DEBUG;

    /**
     * Only stores references. startSetup must run before any query or purchase can work, because
     * billingService stays null until then.
     */
    public FlexionBillingService(Context context, MainActivity activity, int serviceGeneration) {
        this.mContext = context;
        this.activity = activity;
        this.serviceGeneration = serviceGeneration;
    }

    /**
     * Fills four parallel arrays that share one index per product, then sends them to native code
     * together with the ids the store did not return. The product map is replaced even when GameView is null.
     */
    public void UpdatePriceToCpp(List<ProductDetails> productDetails){
        HashMap<String, ProductDetails> newProductMap = new HashMap<String, ProductDetails>();

        String[] ids = new String[productDetails.size()];
        String[] prices = new String[productDetails.size()];
        String[] amountPrices = new String[productDetails.size()];
        String[] currencySymbols = new String[productDetails.size()];

        for (int i=0; i<productDetails.size();i++) {
            ProductDetails detail = productDetails.get(i);
            newProductMap.put(detail.getId(), detail);

            ids[i] = detail.getId();
            prices[i] = detail.getPrice();
            // Converts micros to a decimal amount in two steps: for 1990000 micros, 1990000/10000
            // gives 199 and 199/100.0 gives 1.99. With an integer micros value, the first division
            // drops anything below a hundredth.
            amountPrices[i] = String.valueOf((detail.getPriceAmountMicros()/10000)/100.0);
            currencySymbols[i] = detail.getPriceCurrencyCode();

            if(enableDebugLog) {
                FL.i(TAG, "Flexion Billing item:" + detail.getId()
                        + " price:" + detail.getPrice()
                        + " code:" + detail.getPriceCurrencyCode()
                        + " amountPrices:" + amountPrices[i] + " getPriceAmountMicros:" + detail.getPriceAmountMicros()
                );
            }
        }

        // Assigned after the loop so the map switches in one step. A product absent from this
        // result also vanishes from the map, and later purchases of it are not delivered.
        this.productMap = newProductMap;

        // The last array reaches native as its invalid ids: the ids asked for that the store did not return.
        List<String> invalidIds = new LinkedList<String>(activity.GetProductIds());
        // For requested ids [a, b, c] and returned ids [a, c], the list left is [b]. Removing from
        // the LinkedList copy leaves the activity's list untouched.
        invalidIds.removeAll(newProductMap.keySet());

        GameView gameView = activity.GetGameView();
        // Without a GameView nothing reaches native code. The map above is already replaced,
        // though, so purchases can still be delivered.
        if(gameView != null) {
            gameView.UpdatePriceToCpp(ids, prices, amountPrices, currencySymbols, invalidIds.toArray(new String[invalidIds.size()]));
            SendFlexionBIEvent("flexionsdk_event", "update_price", "success", productDetails.size(), "updated " + productDetails.size() + " products", null, null, "UpdatePriceToCpp");
        } else {
            FL.e(TAG, "UpdatePriceToCpp failed: GameView is null");
            SendFlexionBIEvent("flexionsdk_error", "update_price", "error", -1, "GameView is null", null, null, "UpdatePriceToCpp");
        }
    }

    public void startSetup(){
        FL.d(TAG, "FlexionBillingService startSetup");
        // The listener passed here receives each purchase result for this service. It checks the
        // generation first, then hands the result to processPurchaseResult, and finally tells the
        // activity the flow has ended.
        billingService = FLX.createBillingService(mContext, (result, purchase) -> {
            // Ignore stale callback from old service generation
            if (serviceGeneration != activity.getFlexionServiceGeneration()) {
                FL.w(TAG, "onPurchasesUpdated: stale callback ignored, serviceGeneration=" + serviceGeneration
                        + ", currentGeneration=" + activity.getFlexionServiceGeneration());
                SendFlexionBIEvent("flexionsdk_event", "purchase_result", "stale_ignored", serviceGeneration, "stale callback from old service", null, null, "onPurchasesUpdated");
                return;
            }

            if (result == BillingResults.PURCHASE_SUCCESS) {
                if(enableDebugLog) {
                    FL.i(TAG, "FlexionBillingService createBillingService result:" + result.getResponseCode() + " msg:" + result.getDebugMessage());
                }
                // On success, delivery and consuming happen inside processPurchaseResult; no
                // re-query is needed.
                processPurchaseResult(result, purchase);

            } else if (result != null) {
                FL.e(TAG, "FlexionBillingService createBillingService error startSetup code:" + result.getResponseCode() + " msg:" + result.getDebugMessage());
                // Failures still go through processPurchaseResult so native code hears of the
                // error. The scan that follows lets a purchase the store already holds be
                // delivered and consumed despite the error result.
                processPurchaseResult(result, purchase);

                queryIncompletePurchases();

                // A cancel is not sent as an error event here, because processPurchaseResult has
                // already sent a cancel event for it.
                if (result != BillingResults.PURCHASE_USER_CANCELLED) {
                    SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", result.getResponseCode(), result.getDebugMessage(), null, null, "onPurchasesUpdated");
                }
            } else {
                FL.e(TAG, "FlexionBillingService createBillingService error: result is null");
                SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", -1, "BillingResult is null", null, null, "onPurchasesUpdated");
            }
            // Runs for each non-stale result, including a null one, so the activity can always
            // leave its purchase state; stale callbacks returned early and skip it.
            activity.runOnUiThread(() -> {
                activity.onPurchaseFlowFinished(serviceGeneration);
            });

        });

        // These connection events only log, report and set flags. Readiness itself is found by the
        // polling started below, not by onBillingSetupFinished.
        billingService.startConnection(mContext, new ConnectionStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                FL.i(TAG, "onBillingServiceDisconnected");
                SendFlexionBIEvent("flexionsdk_error", "billing_connection", "disconnected", 0, "", null, null, "onBillingServiceDisconnected");
                // Mark the product query pending so it can be re-run later
                FlexionBillingService.this.productQueryPending = true;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult == null) {
                    FL.e(TAG, "onBillingSetupFinished: billingResult is null");
                    SendFlexionBIEvent("flexionsdk_error", "billing_setup", "error", -1, "billingResult is null", null, null, "onBillingSetupFinished");
                    return;
                }
                FL.i(TAG, "onBillingSetupFinished billingResult:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                // Either response code counts as a successful setup; the outcome only decides
                // which event is sent.
                if (billingResult.getResponseCode() == 0 || billingResult.getResponseCode() == 1000)
                {
                    SendFlexionBIEvent("flexionsdk_event", "billing_setup", "success", billingResult.getResponseCode(), billingResult.getDebugMessage(), null, null, "onBillingSetupFinished");
                } else {
                    SendFlexionBIEvent("flexionsdk_error", "billing_setup", "error", billingResult.getResponseCode(), billingResult.getDebugMessage(), null, null, "onBillingSetupFinished");
                }
            }
        });

        // Poll until the billing service is ready
        readyCheckCount = 0;
        // The first check runs on the main thread as soon as the looper reaches it; later checks
        // come from readyChecker reposting itself.
        readyHandler.post(readyChecker);
    }

    /**
     * Once the service is ready, it starts the product query and stops rescheduling. Otherwise it
     * reposts itself every 200 ms until the count passes the limit, then hands recovery to the
     * activity on the UI thread.
     */
    private final Runnable readyChecker = new Runnable() {
        @Override
        public void run() {
            if (isReady()) {
                if(enableDebugLog) {
                    FL.i(TAG, "BillingService ready, start queryProductDetails");
                }
                QueryProductDetails();
            } else {
                // Post-increment: a count of 49 passes the test and becomes 50, and the next run
                // with 50 fails the test and times out.
                if (readyCheckCount++ < READY_CHECK_MAX_COUNT)  {
                    readyHandler.postDelayed(this, READY_CHECK_INTERVAL_MS);
                } else {
                    // Log error and trigger recovery
                    FL.e(TAG, "BillingService not ready after timeout, triggering recovery");
                    SendFlexionBIEvent("flexionsdk_error", "billing_ready_check", "timeout", -1,
                            "service not ready after " + READY_CHECK_MAX_COUNT + " checks", null, null, "readyChecker");
                    activity.runOnUiThread(() -> activity.onBillingServiceReadyTimeout());
                }
            }
        }
    };

    public boolean isProductQueryPending() {
        return productQueryPending;
    }

    /**
     * Public entry point that resets the retry counter. Retries call doQueryProductDetails
     * directly, so the counter keeps climbing across attempts. With no ids yet, it only marks the
     * query pending.
     */
    public void QueryProductDetails(){
        FL.i(TAG, "QueryProductDetails Start");
        if (activity.GetProductIds().isEmpty()) {
            FL.w(TAG, "QueryProductDetails skipped: productIds is empty, will retry when available");
            SendFlexionBIEvent("flexionsdk_event", "query_products", "skipped", 0, "productIds empty, waiting for SetProductIds", null, null, "QueryProductDetails");
            productQueryPending = true;
            return;
        }

        productQueryPending = false;
        queryProductsRetryCount = 0;
        doQueryProductDetails();
    }

    private void doQueryProductDetails() {
        // Also reached from delayed retries, which can fire after the service dropped. The query
        // is then left pending instead of counted as failed, and the retry count is kept.
        if (!isReady()) {
            FL.w(TAG, "doQueryProductDetails: billing service not ready, marking pending for later retry");
            SendFlexionBIEvent("flexionsdk_event", "query_products", "deferred", -1, "billing service not ready on retry, will retry when ready", null, null, "doQueryProductDetails");
            productQueryPending = true;
            return;
        }

        // Ids are read at query time, so ids set after startSetup are used by the next attempt.
        List<String> skuList = new LinkedList<String>(activity.GetProductIds());

        ProductDetailsParams productListParams = new ProductDetailsParams("inapp", skuList);
        SendFlexionBIEvent("flexionsdk_event", "query_products", "start", skuList.size(), "querying " + skuList.size() + " products", null, null, "QueryProductDetails");

        // The callback sends three failure kinds (null result, success with no details, any other
        // result) down the same retry path; only a non-empty success updates prices.
        billingService.queryProductDetailsAsync(productListParams, ((billingResult, list) -> {
            if (billingResult == null) {
                FL.e(TAG, "QueryProductDetails failed: BillingResult is null");
                SendFlexionBIEvent("flexionsdk_error", "query_products", "error", -1, "BillingResult is null", null, null, "queryProductDetailsAsync");
                scheduleQueryProductsRetry();
                return;
            }
            if (billingResult == BillingResults.QUERY_PRODUCT_DETAILS_SUCCESS) {
                boolean listIsNull = list == null;
                // Null counts as empty, so the check below reduces to this one value.
                boolean listIsEmpty = listIsNull || list.isEmpty();
                if (listIsNull || listIsEmpty) {
                    FL.e(TAG, "QueryProductDetails result:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage()+" detailsIsNull:"+listIsNull+" detailEmpty:"+listIsEmpty);
                    SendFlexionBIEvent("flexionsdk_error", "query_products", "error", billingResult.getResponseCode(), "details empty or null", null, null, "queryProductDetailsAsync");
                    scheduleQueryProductsRetry();
                } else {
                    SendFlexionBIEvent("flexionsdk_event", "query_products", "success", billingResult.getResponseCode(), "received " + list.size() + " products", null, null, "queryProductDetailsAsync");
                    UpdatePriceToCpp(list);

                    // Unfinished purchases are scanned only after the first successful query,
                    // because delivery looks products up in productMap; a purchase whose product
                    // is missing there is neither delivered nor consumed.
                    if (isFirstQuery) {
                        isFirstQuery = false;
                        queryIncompletePurchases();
                    }

                    // Run tasks that were waiting for product details
                    if (activity != null) {
                        // Tasks waiting for product details run on the UI thread, after the map
                        // above is already replaced.
                        activity.runOnUiThread(() -> activity.processPendingFlexionTasks());
                    }
                }
            } else {
                SendFlexionBIEvent("flexionsdk_error", "query_products", "error", billingResult.getResponseCode(), billingResult.getDebugMessage(), null, null, "queryProductDetailsAsync");
                FL.e(TAG, "QueryProductDetails result:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage());
                scheduleQueryProductsRetry();
            }
        }));
    }

    /**
     * After the first failure the count is 0, so the wait is 1000 ms and the count becomes 1.
     * After the fourth failure the count is 3 and the method gives up, hence the MAX + 1 attempts
     * in the messages.
     */
    private void scheduleQueryProductsRetry() {
        if (queryProductsRetryCount < QUERY_PRODUCTS_MAX_RETRIES) {
            long delay = QUERY_PRODUCTS_RETRY_DELAYS_MS[queryProductsRetryCount];
            queryProductsRetryCount++;
            FL.w(TAG, "QueryProductDetails failed, retrying in " + delay + "ms (retry " + queryProductsRetryCount + "/" + QUERY_PRODUCTS_MAX_RETRIES + ")");
            SendFlexionBIEvent("flexionsdk_event", "query_products", "retry", queryProductsRetryCount, "retrying in " + delay + "ms", null, null, "QueryProductDetails");
            // Posted on the main-looper handler, so dispose cancels a retry that has not yet run.
            readyHandler.postDelayed(() -> doQueryProductDetails(), delay);
        } else {
            FL.e(TAG, "QueryProductDetails failed after " + (QUERY_PRODUCTS_MAX_RETRIES + 1) + " attempts, giving up");
            SendFlexionBIEvent("flexionsdk_error", "query_products", "exhausted", -1, "all " + (QUERY_PRODUCTS_MAX_RETRIES + 1) + " attempts failed", null, null, "QueryProductDetails");
        }
    }

    public boolean isReady() {
        // The null test keeps calls made before startSetup or after dispose from reaching the
        // service, and makes them return false.
        boolean serviceReady = (billingService != null && billingService.isReady());
        FL.v(TAG, "isReady:" + serviceReady);
        return serviceReady;
    }

    public void dispose() {
        // Drops every pending ready check and retry posted on readyHandler. With billingService
        // nulled, isReady returns false, so later entry points defer or skip their work.
        readyHandler.removeCallbacksAndMessages(null);
        if(billingService != null) {
            billingService = null;
        }
    }

    /**
     * Restoring runs the same unfinished-purchase scan; each purchase returned is delivered and
     * consumed like a new one.
     */
    public void restoreTransactions() {
        SendFlexionBIEvent("flexionsdk_event", "restore_purchases", "start", 0, "", null, null, "restoreTransactions");
        queryIncompletePurchases();
    }

    public boolean isSuccessPurchase(BillingResult result) {
        return  (result == BillingResults.PURCHASE_SUCCESS);
    }

    /**
     * On success, it delivers each listed product found in productMap to native code and
     * marketing, then consumes the purchase once if at least one product was delivered. Other
     * results reach native code as an error followed by an empty restore call. A null purchase or
     * a null or empty product list ends early with only an event.
     */
    public void processPurchaseResult(BillingResult result, Purchase purchase) {
        try {
            String productID;
            if (result == BillingResults.PURCHASE_SUCCESS) {
                if (purchase == null) {
                    FL.e(TAG, "processPurchaseResult error purchase is null.");
                    SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", -1, "purchase is null", null, null, "processPurchaseResult");
                    return;
                }

                List<String> products = purchase.getProducts();
                if (products == null) {
                    FL.e(TAG, "processPurchaseResult error products is null.");
                    SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", -1, "products is null", null, null, "processPurchaseResult");
                    return;
                }
                if (products.isEmpty()) {
                    FL.e(TAG, "processPurchaseResult error products is empty.");
                    SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", -1, "products is empty", null, null, "processPurchaseResult");
                    return;
                }

                // For a purchase listing [a, x] where only a is in the map, a is delivered, x is
                // reported as not found, and the purchase is still consumed.
                boolean delivered = false;
                for (int i = 0; i < products.size(); i++) {
                    productID = products.get(i);
                    ProductDetails productDetails = productMap.get(productID);
                    if (productDetails == null) {
                        FL.e(TAG, "processPurchaseResult error not find product: "+productID);
                        SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", -1, "not find product", productID, null, "processPurchaseResult");
                        continue;
                    }

                    String orderId = purchase.getOrderId();
                    String purchase_data = purchase.getPurchaseJson();
                    String signature = purchase.getSignature();
                    String currencySymbol = productDetails.getPriceCurrencyCode();
                    // Same two-step micros conversion as UpdatePriceToCpp, giving a float: 1990000
                    // becomes 1.99f.
                    float priceAmount = productDetails.getPriceAmountMicros()/10000L/100f;

                    if (isSuccessPurchase(result)) {
                        SendFlexionBIEvent("flexionsdk_event", "purchase_result", "success", result.getResponseCode(), "", productID, orderId, "processPurchaseResult");
                        BillingService.nativeOnProductPurchased(productID, 1, orderId, purchase_data, signature);
                        onPurchase(productID, orderId, currencySymbol, priceAmount);
                        delivered = true;
                    }
                }
                // Consuming is held back when nothing was delivered, so the purchase is not
                // consumed without native code receiving it.
                if (delivered) {
                    finishTransaction(result, purchase);
                } else {
                    FL.e(TAG, "processPurchaseResult: no products delivered, skipping finishTransaction to avoid consuming undelivered purchase");
                    SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", -1, "no products delivered, not consuming", null, purchase.getOrderId(), "processPurchaseResult");
                    BillingService.nativeOnProductError("no products delivered (SKU not in productMap)", false);
                    BillingService.nativeOnProductRestored("", 0);
                }
            } else if (result == BillingResults.PURCHASE_USER_CANCELLED) {
                SendFlexionBIEvent("flexionsdk_event", "purchase_result", "cancel", result.getResponseCode(), result.getDebugMessage(), null, null, "processPurchaseResult");
                FL.e(TAG, "processPurchaseResult user cancelled result: "+result.getResponseCode()+" msg:"+result.getDebugMessage());
                BillingService.nativeOnProductError(result.getDebugMessage(), false);
                BillingService.nativeOnProductRestored("", 0);
            } else {
                SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", result.getResponseCode(), result.getDebugMessage(), null, null, "processPurchaseResult");
                FL.e(TAG, "processPurchaseResult result: "+result.getResponseCode()+" msg:"+result.getDebugMessage());
                // The second argument is true only when the response code is 3002.
                BillingService.nativeOnProductError(result.getDebugMessage(), result.getResponseCode() == 3002);
                BillingService.nativeOnProductRestored("", 0);
            }
        } catch (Exception e) {
            FL.e(TAG, "processPurchaseResult error:" + e.getMessage());
            SendFlexionBIEvent("flexionsdk_error", "purchase_result", "error", -1, e.getMessage(), null, null, "processPurchaseResult");
        }
    }

    /**
     * Consumes the purchase by its token. The result only produces log and event output; a failed
     * consume is not retried here.
     */
    public void finishTransaction(BillingResult result, Purchase purchase) {
        if (purchase == null) {
            FL.e(TAG, "finishTransaction purchase is null.");
            SendFlexionBIEvent("flexionsdk_error", "consume", "error", -1, "purchase is null", null, null, "finishTransaction");
            return;
        }

        if (billingService == null) {
            FL.e(TAG, "finishTransaction: billingService is null (disposed?), skipping consume");
            SendFlexionBIEvent("flexionsdk_error", "consume", "error", -1, "billingService is null", null, purchase.getOrderId(), "finishTransaction");
            return;
        }

        if(enableDebugLog) {
            FL.d(TAG, "finishTransaction result: " + " purchase:" + purchase.toString());
        }

        billingService.consumeAsync(new ConsumeParams(purchase.getToken()), consumeResult -> {
            // Only response code 6000 counts as a consume success.
            if (consumeResult.getResponseCode() == 6000) {
                if(enableDebugLog) {
                    FL.d(TAG, "consumeAsync result code:" + consumeResult.getResponseCode() + " msg:" + consumeResult.getDebugMessage());
                }
                SendFlexionBIEvent("flexionsdk_event", "consume", "success", consumeResult.getResponseCode(), "", null, purchase.getOrderId(), "consumeAsync");
            } else {
                FL.e(TAG, "consumeAsync result code:" + consumeResult.getResponseCode() + " msg:" + consumeResult.getDebugMessage());
                SendFlexionBIEvent("flexionsdk_error", "consume", "error", consumeResult.getResponseCode(), consumeResult.getDebugMessage(), null, purchase.getOrderId(), "consumeAsync");
            }
        });
    }
    
    /**
     * Resets the retry counter before the first attempt; retries call doQueryIncompletePurchases
     * directly so the count carries over.
     */
    public void queryIncompletePurchases() {
        FL.i(TAG, "queryIncompletePurchases start");
        queryPurchasesRetryCount = 0;
        doQueryIncompletePurchases();
    }

    private void doQueryIncompletePurchases() {
        // If the service is not ready, the scan is skipped with no event and no retry.
        if (isReady()) {
            billingService.queryPurchasesAsync(new QueryPurchasesParams("inapp"), (result, purchases) -> {
                if (result == null) {
                    FL.e(TAG, "queryIncompletePurchases: billingResult is null");
                    SendFlexionBIEvent("flexionsdk_error", "query_purchases", "error", -1, "billingResult is null", null, null, "queryPurchasesAsync");
                    return;
                }
                if(enableDebugLog) {
                    FL.i(TAG, "queryIncompletePurchases result:" + result.getResponseCode() + " msg:" + result.getDebugMessage());
                }

                if (result == BillingResults.QUERY_PURCHASES_SUCCESS) {
                    SendFlexionBIEvent("flexionsdk_event", "query_purchases", "success", result.getResponseCode(), "", null, null, "queryPurchasesAsync");

                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Each returned purchase is treated as a fresh success, so it is
                            // delivered to native code and consumed unless none of its products
                            // are in productMap.
                            processPurchaseResult(BillingResults.PURCHASE_SUCCESS, purchase);
                        }
                    }
                } else {
                    FL.e(TAG, "queryIncompletePurchases error result:" + result.toString() + " debugMsg:" + result.getDebugMessage());
                    SendFlexionBIEvent("flexionsdk_error", "query_purchases", "error", result.getResponseCode(), result.getDebugMessage(), null, null, "queryPurchasesAsync");
                    // Same schedule as product queries: waits of 1000, 2000 and 4000 ms, then it
                    // gives up after the fourth failed attempt.
                    if (queryPurchasesRetryCount < QUERY_PURCHASES_MAX_RETRIES) {
                        long delay = QUERY_PURCHASES_RETRY_DELAYS_MS[queryPurchasesRetryCount];
                        queryPurchasesRetryCount++;
                        FL.w(TAG, "queryIncompletePurchases failed, retrying in " + delay + "ms (retry " + queryPurchasesRetryCount + "/" + QUERY_PURCHASES_MAX_RETRIES + ")");
                        SendFlexionBIEvent("flexionsdk_event", "query_purchases", "retry", queryPurchasesRetryCount, "retrying in " + delay + "ms", null, null, "queryPurchasesAsync");
                        readyHandler.postDelayed(() -> doQueryIncompletePurchases(), delay);
                    } else {
                        FL.e(TAG, "queryIncompletePurchases failed after " + (QUERY_PURCHASES_MAX_RETRIES + 1) + " attempts, giving up");
                        SendFlexionBIEvent("flexionsdk_error", "query_purchases", "exhausted", result.getResponseCode(), "all " + (QUERY_PURCHASES_MAX_RETRIES + 1) + " attempts failed", null, null, "queryPurchasesAsync");
                    }
                }
            });
        }
    }
    
    /**
     * Returns true only once the store flow has started; the outcome arrives later in the listener
     * set up in startSetup. The id must already be in productMap, so a product query must have
     * succeeded first, and any exception returns false.
     */
    public boolean launchPurchaseFlow(String itemSKU) {
        try {
            if(!productMap.containsKey(itemSKU)) {
                FL.e(TAG, "launchPurchaseFlow error: sku not found:"+itemSKU);
                SendFlexionBIEvent("flexionsdk_error", "launch_billing", "error", -1, "sku not found", itemSKU, null, "launchPurchaseFlow");
                return false;
            }
            
            if(!isReady()) {
                FL.e(TAG, "launchPurchaseFlow error: flexionBillingService is null");
                SendFlexionBIEvent("flexionsdk_error", "launch_billing", "error", -1, "billing service not ready", itemSKU, null, "launchPurchaseFlow");
                return false;
            }

            FL.i(TAG, "launchPurchaseFlow sku:" + itemSKU);
            SendFlexionBIEvent("flexionsdk_event", "launch_billing", "start", 0, "", itemSKU, null, "launchPurchaseFlow");
            BillingResult result = billingService.launchBillingFlow(activity, new BillingFlowParams(itemSKU, "inapp", itemSKU));
            if (result != BillingResults.BILLING_FLOW_STARTED_SUCCESS) {
                SendFlexionBIEvent("flexionsdk_error", "launch_billing", "error", result.getResponseCode(), result.getDebugMessage(), itemSKU, null, "launchPurchaseFlow");
                return false;
            }
            return true;

        } catch (Exception e) {
            FL.e(TAG, "launchPurchaseFlow error:" + e.getMessage());
            SendFlexionBIEvent("flexionsdk_error", "launch_billing", "error", -1, e.getMessage(), itemSKU, null, "launchPurchaseFlow");
        }
        return false;
    }

    /**
     * Forwards unchanged to the activity. The status value varies by caller: a response code, a
     * product count, a retry number, or -1 for failures found locally.
     */
    public void SendFlexionBIEvent(String eventType, String eventName, String eventStatus, int status,
                                    String errorMessage, String productId, String transactionId,
                                    String flxMethod) {
        activity.SendFlexionBIEvent(eventType, eventName, eventStatus, status,
                errorMessage, productId, transactionId,
                flxMethod);

    }

    // Reports the purchase to the marketing and social managers
    private void onPurchase(final String productID, final String orderID, final String currencySymbol, final float priceAmount) {
        MarketingManager.instance().onPurchase(productID,  orderID, "", priceAmount);
        SocialConnectMng.instance().logPurchase(priceAmount);
    }

    /**
     * Gates only the verbose info and debug logs; error logs and events are sent either way.
     */
    public void enableDebugLogging(boolean enabled) {
        enableDebugLog = enabled;
    }
}
