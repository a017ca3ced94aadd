/*
 * Wraps a bound remote billing service in asynchronous calls. startConnection waits through
 * InitStateTracker for the application init and the startup flow, then gets the service from
 * RemoteServiceConnector and stores it in remoteService. The query, consume and purchase methods
 * each read that field once and call the service with the package name. They turn the reply Bundle
 * into results through responseCode and stringList, and pass the answer to CallbackDispatcher. A
 * RemoteException in any call goes through onRemoteFailure, which clears remoteService, so later
 * calls answer SERVICE_NOT_READY until startConnection succeeds again.
 */
package com.solsalor.ddpx.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.solsalor.ddpx.listener.ConnectionStateListener;
import com.solsalor.ddpx.listener.ConsumeResponseListener;
import com.solsalor.ddpx.listener.ProductDetailsResponseListener;
import com.solsalor.ddpx.listener.PurchasesResponseListener;
import com.solsalor.ddpx.listener.PurchasesUpdatedListener;
import com.solsalor.ddpx.model.BillingResult;
import com.solsalor.ddpx.model.BillingResults;
import com.solsalor.ddpx.model.ProductDetails;
import com.solsalor.ddpx.model.Purchase;
import com.solsalor.ddpx.model.params.BillingFlowParams;
import com.solsalor.ddpx.model.params.ConsumeParams;
import com.solsalor.ddpx.model.params.ProductDetailsParams;
import com.solsalor.ddpx.model.params.QueryPurchasesParams;
import com.solsalor.fdk.CallbackDispatcher;
import com.solsalor.fdk.FdkAndroidLogger;
import com.solsalor.fdk.InitStateTracker;
import com.solsalor.fdk.RemoteServiceConnector;
import com.solsalor.fdk.exception.RemoteBindException;
import com.solsalor.sdk.FDKTestBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The kit's billing client. It talks to the store through the remote service that the startup
 * flow bound. Every call runs on one worker thread, in order, and every answer is delivered on the
 * main thread as one of the BillingResults constants.
 */
public class BillingService {

  private static final FdkAndroidLogger LOG = new FdkAndroidLogger("FlexionBilling");
  /**
   * How long startConnection waits for application init and the startup flow, each.
   */
  private static final long STARTUP_TIMEOUT_SECONDS = 60;

  /**
   * Receives the outcome of each purchase that launchBillingFlow queued, because that outcome is
   * not returned to the caller.
   */
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  /**
   * A daemon thread: a service that its owner drops without closing does not keep the process
   * alive.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "FlexionBilling");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Written and cleared on the worker thread but read by isReady and launchBillingFlow on the
   * caller's thread, so the write must be visible across threads; null means not connected.
   */
  private volatile FDKTestBillingService remoteService;
  /**
   * The last listener given to startConnection; onRemoteFailure tells it about a disconnect.
   */
  private volatile ConnectionStateListener connectionStateListener;
  /** The app the store bills, sent with every call. */
  private final String packageName;

  public BillingService(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
    // Only the package name is kept from the context, not the context itself.
    this.packageName = context.getPackageName();
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  /**
   * Connects once the application init and the startup flow have succeeded. The listener hears
   * SETUP_SUCCESS, or the reason the connection failed.
   */
  public void startConnection(Context context, ConnectionStateListener listener) {
    // Set before the task is queued, so a disconnect reported by an earlier call already goes to
    // this listener.
    connectionStateListener = listener;
    // The queued task holds the application context rather than the given one, which may be a
    // short-lived activity.
    Context appContext = context.getApplicationContext();
    executor.execute(() -> {
      // The latches also open on failure, so the flags decide.
      if (!InitStateTracker.awaitApplicationAndStartup(STARTUP_TIMEOUT_SECONDS, TimeUnit.SECONDS) ||
          !InitStateTracker.isApplicationReady() || !InitStateTracker.isStartupReady()) {
        LOG.e("Billing setup failed: the Flexion startup flow has not finished");
        CallbackDispatcher.dispatch(
            () -> listener.onBillingSetupFinished(BillingResults.SETUP_STARTUP_NOT_READY));
        return;
      }
      FDKTestBillingService service = null;
      try {
        // May block; it runs on the worker thread, so calls queued after startConnection wait
        // behind it and see the outcome.
        service = RemoteServiceConnector.getInstance().getRemoteService(appContext);
      } catch (InterruptedException e) {
        // Restores the interrupt flag on the worker thread; service stays null, so the listener
        // hears SETUP_BIND_ERROR.
        Thread.currentThread().interrupt();
        LOG.e("Billing setup interrupted", e);
      } catch (RemoteBindException e) {
        LOG.e("Billing setup failed", e);
      }
      // Reached with null after either exception or after a null return from the connector.
      if (service == null) {
        CallbackDispatcher.dispatch(
            () -> listener.onBillingSetupFinished(BillingResults.SETUP_BIND_ERROR));
        return;
      }
      // Set only after a successful fetch, so a call queued behind this task finds the service
      // ready.
      remoteService = service;
      LOG.i("Billing service connected");
      CallbackDispatcher.dispatch(
          () -> listener.onBillingSetupFinished(BillingResults.SETUP_SUCCESS));
    });
  }

  /**
   * True from a successful setup until the first RemoteException clears the field.
   */
  public boolean isReady() { return remoteService != null; }

  public void queryProductDetailsAsync(ProductDetailsParams params,
                                       ProductDetailsResponseListener listener) {
    executor.execute(() -> {
      // Starts as the error result and changes to success only when the reply code is RESPONSE_OK
      // and every entry parses; a null reply or a missing code gives RESPONSE_ERROR and leaves the
      // error result.
      BillingResult result = BillingResults.QUERY_PRODUCT_DETAILS_ERROR;
      List<ProductDetails> productDetails = new ArrayList<>();
      // Read once into a local so the null check and the remote call use the same value.
      FDKTestBillingService service = remoteService;
      if (service == null) {
        result = BillingResults.SERVICE_NOT_READY;
      } else {
        try {
          Bundle reply = service.getProductDetails(packageName, params.getProductType(),
                                                   params.getProductIds());
          if (responseCode(reply) == FDKTestBillingService.RESPONSE_OK) {
            for (String json : stringList(reply, FDKTestBillingService.KEY_DETAILS_LIST)) {
              productDetails.add(new ProductDetails(json));
            }
            result = BillingResults.QUERY_PRODUCT_DETAILS_SUCCESS;
          }
        } catch (RemoteException e) {
          onRemoteFailure(e);
          result = BillingResults.SERVICE_NOT_READY;
        } catch (JSONException e) {
          LOG.e("Unreadable product details", e);
        }
      }
      // Copied into effectively final locals so the dispatched lambda can capture them.
      BillingResult answer = result;
      // Items parsed before a JSON failure are dropped: if the third of five entries fails, the
      // caller gets the error result with an empty list, not two items.
      List<ProductDetails> answerList =
          answer == BillingResults.QUERY_PRODUCT_DETAILS_SUCCESS ? productDetails
                                                                 : Collections.emptyList();
      CallbackDispatcher.dispatch(() -> listener.onProductDetailsResponse(answer, answerList));
    });
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    executor.execute(() -> {
      BillingResult result = BillingResults.QUERY_PURCHASES_ERROR;
      List<Purchase> purchases = new ArrayList<>();
      FDKTestBillingService service = remoteService;
      if (service == null) {
        result = BillingResults.SERVICE_NOT_READY;
      } else {
        try {
          Bundle reply = service.getPurchases(packageName, params.getProductType());
          if (responseCode(reply) == FDKTestBillingService.RESPONSE_OK) {
            List<String> data = stringList(reply, FDKTestBillingService.KEY_PURCHASE_DATA_LIST);
            List<String> signatures = stringList(reply, FDKTestBillingService.KEY_SIGNATURE_LIST);
            for (int i = 0; i < data.size(); i++) {
              // Signatures pair with purchase data by index; with three data entries and two
              // signatures, the third purchase gets an empty signature.
              purchases.add(new Purchase(data.get(i), i < signatures.size() ? signatures.get(i) : ""));
            }
            result = BillingResults.QUERY_PURCHASES_SUCCESS;
          }
        } catch (RemoteException e) {
          onRemoteFailure(e);
          result = BillingResults.SERVICE_NOT_READY;
        } catch (JSONException e) {
          LOG.e("Unreadable purchase", e);
        }
      }
      BillingResult answer = result;
      List<Purchase> answerList =
          answer == BillingResults.QUERY_PURCHASES_SUCCESS ? purchases : Collections.emptyList();
      CallbackDispatcher.dispatch(() -> listener.onQueryPurchasesResponse(answer, answerList));
    });
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    executor.execute(() -> {
      BillingResult result = BillingResults.CONSUME_ERROR;
      FDKTestBillingService service = remoteService;
      if (service == null) {
        result = BillingResults.SERVICE_NOT_READY;
      } else {
        try {
          // Consume returns its response code directly as an int, not inside a Bundle.
          if (service.consumePurchase(packageName, params.getPurchaseToken()) ==
              FDKTestBillingService.RESPONSE_OK) {
            result = BillingResults.CONSUME_SUCCESS;
          }
        } catch (RemoteException e) {
          onRemoteFailure(e);
          result = BillingResults.SERVICE_NOT_READY;
        }
      }
      BillingResult answer = result;
      CallbackDispatcher.dispatch(() -> listener.onConsumeResponse(answer));
    });
  }

  /**
   * Returns at once: BILLING_FLOW_STARTED_SUCCESS when the purchase has been handed to the store,
   * which answers later through the PurchasesUpdatedListener. The store app shows its own purchase
   * screen; the activity only has to be alive.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // Both checks run on the caller's thread: these failures are returned directly, and
    // purchasesUpdatedListener hears nothing for them.
    FDKTestBillingService service = remoteService;
    if (service == null) {
      return BillingResults.SERVICE_NOT_READY;
    }
    if (activity == null || activity.isFinishing() || params == null ||
        params.getProductId() == null) {
      return BillingResults.BILLING_FLOW_ERROR;
    }
    // The task uses the service captured at the check above, even if onRemoteFailure clears the
    // field before the task runs.
    executor.execute(() -> {
      BillingResult result = BillingResults.PURCHASE_ERROR;
      Purchase purchase = null;
      try {
        Bundle reply = service.purchase(packageName, params.getProductId(),
                                        params.getProductType(), params.getDeveloperPayload());
        switch (responseCode(reply)) {
          case FDKTestBillingService.RESPONSE_OK:
            String data = reply.getString(FDKTestBillingService.KEY_PURCHASE_DATA);
            // A RESPONSE_OK reply without purchase data stays PURCHASE_ERROR with a null purchase.
            if (data != null) {
              purchase = new Purchase(data, reply.getString(FDKTestBillingService.KEY_SIGNATURE));
              result = BillingResults.PURCHASE_SUCCESS;
            }
            break;
          case FDKTestBillingService.RESPONSE_USER_CANCELLED:
            result = BillingResults.PURCHASE_USER_CANCELLED;
            break;
          case FDKTestBillingService.RESPONSE_ITEM_UNAVAILABLE:
            result = BillingResults.PURCHASE_ITEM_UNAVAILABLE;
            break;
          case FDKTestBillingService.RESPONSE_ITEM_ALREADY_OWNED:
            result = BillingResults.PURCHASE_ITEM_ALREADY_OWNED;
            break;
          // Any other code, including the RESPONSE_ERROR that responseCode gives for a null reply,
          // keeps PURCHASE_ERROR.
          default:
            break;
        }
      } catch (RemoteException e) {
        // Here the result stays PURCHASE_ERROR rather than SERVICE_NOT_READY, though the
        // connection listener is still told about the disconnect.
        onRemoteFailure(e);
      } catch (JSONException e) {
        LOG.e("Unreadable purchase", e);
      }
      BillingResult answer = result;
      Purchase answerPurchase = purchase;
      CallbackDispatcher.dispatch(
          () -> purchasesUpdatedListener.onPurchasesUpdated(answer, answerPurchase));
    });
    return BillingResults.BILLING_FLOW_STARTED_SUCCESS;
  }

  /**
   * The remote service is gone: the service is no longer ready and the connection listener hears
   * it once.
   */
  private void onRemoteFailure(RemoteException e) {
    LOG.e("Remote billing service lost", e);
    // Keeps the disconnect notice to one: a queued purchase that still holds the old service can
    // fail after the field has been cleared, and then it returns here without notifying again.
    if (remoteService == null) {
      return;
    }
    remoteService = null;
    ConnectionStateListener listener = connectionStateListener;
    if (listener != null) {
      CallbackDispatcher.dispatch(listener::onBillingServiceDisconnected);
    }
  }

  /**
   * A null reply or a missing key both count as RESPONSE_ERROR, so callers only need to compare
   * against RESPONSE_OK.
   */
  private static int responseCode(Bundle reply) {
    return reply != null ? reply.getInt(FDKTestBillingService.KEY_RESPONSE_CODE,
                                        FDKTestBillingService.RESPONSE_ERROR)
                         : FDKTestBillingService.RESPONSE_ERROR;
  }

  /**
   * Called only after responseCode returned RESPONSE_OK, which needs a non-null reply; a missing
   * key gives an empty list, so the callers' loops run zero times.
   */
  private static List<String> stringList(Bundle reply, String key) {
    List<String> list = reply.getStringArrayList(key);
    return list != null ? list : Collections.emptyList();
  }
}
