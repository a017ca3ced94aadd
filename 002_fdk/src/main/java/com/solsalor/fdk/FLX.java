package com.solsalor.fdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.solsalor.ddpx.listener.PurchasesUpdatedListener;
import com.solsalor.ddpx.service.BillingService;

/**
 * The kit's entry point. The app calls initApplication from Application.onCreate, then
 * initStartupFlow from its first activity before that activity starts, then creates billing
 * services. Until initStartupFlow has been called, every activity start restarts the app.
 */
public final class FLX {

  private static final CoreServiceInternal CORE_SERVICE = new FDKTestCoreService();

  private FLX() {}

  /**
   * Registers the kit's activity tracking at once; the success handler follows on the main thread.
   */
  public static void initApplication(Application application,
                                     ResultHandler<InitSuccessResult> successHandler,
                                     ResultHandler<InitErrorResult> errorHandler) {
    CORE_SERVICE.initApplication(application, successHandler, errorHandler);
  }

  /**
   * Marks the startup flow as started at once, then binds the store's service and runs the
   * authentication from the given activity. Exactly one of the handlers hears the outcome.
   */
  public static void initStartupFlow(Activity activity,
                                     ResultHandler<InitStartupFlowSuccessResult> successHandler,
                                     ResultHandler<InitStartupFlowErrorResult> errorHandler) {
    CORE_SERVICE.initStartupFlow(activity, successHandler, errorHandler);
  }

  /**
   * A new billing client; it connects on startConnection once the startup flow has succeeded.
   * The listener hears the end of every purchase flow it launches, on the main thread.
   */
  public static BillingService createBillingService(Context context,
                                                    PurchasesUpdatedListener listener) {
    return new BillingService(context, listener);
  }
}
