/*
 * Drives initialization on one background executor. `initApplication` registers the lifecycle
 * tracker with the Application once per process and marks the application ready. `initStartupFlow`
 * waits for that readiness, binds the remote billing service through `RemoteServiceConnector`,
 * registers event subscribers, and starts `FlexionProxyActivity` wrapping an intent for
 * `ExternalFlexionActivity`. `onExternalFlexionActivityStarted` fetches startup data from the
 * remote service and starts its auth intent for result. `onAuthenticationFinished` maps the
 * returned result code to the success or error handler. `InitStateTracker` flags and latches carry
 * state between these calls and `ActivityLifecycleTracker`, and most handler calls are queued
 * through `CallbackDispatcher`.
 */
package com.solsalor.fdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.solsalor.fdk.InitStartupFlowErrorResult.ResponseCode;
import com.solsalor.fdk.activity.ExternalFlexionActivity;
import com.solsalor.fdk.activity.FlexionProxyActivity;
import com.solsalor.fdk.eventbus.EventBus;
import com.solsalor.fdk.exception.RemoteBindException;
import com.solsalor.sdk.FDKTestBillingService;
import com.solsalor.sdk.parcel.StartupData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FDKTestCoreService implements CoreServiceInternal {

  /**
   * Number of seconds `initStartupFlow` waits for `initApplication` to signal readiness before
   * failing with a timeout error.
   */
  private static final long BILLING_TIMEOUT_SECONDS = 120;
  private static final String TAG = "FlexionBridge";

  static final FdkAndroidLogger LOG = new FdkAndroidLogger(TAG);

  /**
   * Tasks from `initApplication` and `initStartupFlow` run one at a time, in the order they were
   * submitted.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * The same tracker is registered as the Application's lifecycle callback and answers
   * `getCurrentActivity` for this service.
   */
  private final ActivityLifecycleTracker fdkPhoenix =
      new ActivityLifecycleTracker();

  /**
   * Set from `RemoteServiceConnector` in `initStartupFlow`. It stays null until a bind there
   * succeeds.
   */
  private FDKTestBillingService remoteService;

  // -------------------------------------------------------------------------
  // Helper methods
  // -------------------------------------------------------------------------

  private Bundle getMetaData() throws PackageManager.NameNotFoundException {
    // With no activity seen yet this is null, and the call below throws `NullPointerException`.
    // The only caller catches every exception.
    Activity currentActivity = getCurrentActivity();
    ApplicationInfo info =
        currentActivity.getPackageManager().getApplicationInfo(
            currentActivity.getPackageName(), PackageManager.GET_META_DATA);
    // Null when the manifest declares no meta-data at all, which the caller checks.
    return info.metaData;
  }

  private void registerPhoenix(Context context) {
    // The flag lives in static `InitStateTracker` state, so a second call registers nothing, even
    // from another instance of this class.
    if (!InitStateTracker.isCallbacksRegistered()) {
      // The cast requires the Application object itself. Passing an Activity context throws
      // `ClassCastException`.
      Application app = (Application) context;
      app.registerActivityLifecycleCallbacks(fdkPhoenix);
      InitStateTracker.markCallbacksRegistered();
    }
  }

  // ---------------------------------------------------------------------------
  // API Methods
  // ---------------------------------------------------------------------------

  @Override
  public Activity getCurrentActivity() {
    return fdkPhoenix.getCurrentActivity();
  }

  /**
   * Callback registration happens synchronously before the method returns. Only the readiness
   * signal and the success callback run on the executor.
   */
  public void initApplication(Context context,
                              ResultHandler<InitSuccessResult> successHandler,
                              ResultHandler<InitErrorResult> errorHandler) {
    // Lifecycle callbacks are registered on the calling thread
    registerPhoenix(context);
    LOG.i("Registered Flexion lifecycle callbacks");

    // Run the rest on the background thread
    executor.execute(() -> {
      LOG.i("Flexion Application initialization started...");
      long startTime = System.currentTimeMillis();

      // No remote service is bound here; success is signalled immediately
      InitStateTracker.markApplicationReady();
      // The timer spans only `markApplicationReady`, so the logged duration is normally close to 0
      // ms.
      long estimatedInitTime = System.currentTimeMillis() - startTime;
      LOG.i("Flexion Application initialization successfully finished in " +
            estimatedInitTime + " milliseconds.");

      CallbackDispatcher.dispatch(() -> successHandler.accept(InitSuccessResult.of(
          "Flexion Application initialization successfully finished.")));
    });
  }

  /**
   * The started flag is set synchronously, before the task is queued. `ActivityLifecycleTracker`'s
   * check therefore sees the flow as started even while this task still waits for application
   * readiness. The startup-started latch is not counted down here.
   */
  public void
  initStartupFlow(Activity activity,
                  ResultHandler<InitStartupFlowSuccessResult> successHandler,
                  ResultHandler<InitStartupFlowErrorResult> errorHandler) {
    // Mark startup flow as started
    InitStateTracker.markStartupStarting();

    // Run everything on the background thread
    executor.execute(() -> {
      try {
        // Wait for Application init to complete before starting the flow
        if (!InitStateTracker.awaitApplicationReady(BILLING_TIMEOUT_SECONDS,
                                                    TimeUnit.SECONDS)) {
          // `markStartupFailed` counts down the startup latch, so callers blocked in
          // `awaitStartupReady` wake with `startupReady` false.
          InitStateTracker.markStartupFailed();
          CallbackDispatcher.dispatch(() -> errorHandler.accept(
              InitStartupFlowErrorResult.of(ResponseCode.ERROR,
                                            "Initialize Flexion Startup Flow timed out.")));
          return;
        }

        LOG.i("Flexion Startup Flow initialization started...");
        long startTime = System.currentTimeMillis();
        // This may block this executor thread for up to 60 seconds while the connector binds. It
        // throws `RemoteBindException` on timeout.
        remoteService = RemoteServiceConnector.getInstance().getRemoteService(
            activity);
        // Null when the tester app is missing or `bindService` fails, because the connector then
        // releases its latch without setting a service.
        if (remoteService == null) {
          InitStateTracker.markStartupFailed();
          CallbackDispatcher.dispatch(() -> errorHandler.accept(InitStartupFlowErrorResult.of(
              ResponseCode.ERROR, "Could not bind to remote service!")));
          return;
        }

        // Register event subscribers for this service
        EventBus.getInstance().register(new CoreServiceEventSubscriber(this));

        // Register the subscriber that reports the startup flow result
        EventBus.getInstance().register(
            new StartupFlowResultSubscriber(this, successHandler, errorHandler));

        // Loaded by name, so a build without this class fails through the `ClassNotFoundException`
        // branch below.
        Class<?> flexionActivityClazz =
            Class.forName("com.solsalor.fdk.activity.ExternalFlexionActivity");

        Intent targetActivityIntent =
            new Intent(activity, flexionActivityClazz);

        Intent proxyActivityIntent = new Intent(
            activity, FlexionProxyActivity.class);
        // The mode and start-time keys are the same names `onAuthenticationFinished` reads back
        // from its result `Bundle`.
        proxyActivityIntent.putExtra("startupFlowMode", "launchExternal");
        proxyActivityIntent.putExtra("startupFlowStarted", startTime);
        proxyActivityIntent.putExtra("FDK_REQUEST_CODE", FlexionProxyActivity.DEFAULT_REQUEST_CODE);
        proxyActivityIntent.putExtra("TARGET_INTENT", targetActivityIntent);
        activity.startActivity(proxyActivityIntent);
      } catch (ClassNotFoundException ex) {
        LOG.e("Fatal error:", ex);
        // This branch calls the handler directly on the executor thread rather than through
        // `CallbackDispatcher`, and leaves `InitStateTracker` unchanged.
        errorHandler.accept(InitStartupFlowErrorResult.of(
            ResponseCode.FLOW_ACTIVITY_NOT_FOUND,
            "Target activity not found, failing init flow!"));
      } catch (RemoteBindException | InterruptedException e) {
        // The executor thread's interrupt flag is set again for both exception types, including
        // `RemoteBindException`.
        Thread.currentThread().interrupt();
        LOG.e("Fatal error:", e);
        InitStateTracker.markStartupFailed();
        CallbackDispatcher.dispatch(() -> errorHandler.accept(InitStartupFlowErrorResult.of(
            ResponseCode.ERROR, "Could not bind to remote service!")));
      }
    });
  }

  /**
   * Maps the result code: 0 marks startup ready and reports success, 1 reports
   * `FLOW_NOT_INITIALIZED`, and 2 reports `FLOW_NOT_STARTED`. Any other code returns with no state
   * change and no handler call. For example, startupFlowStarted 1000 with a current time of 4500
   * logs 3500 milliseconds.
   */
  public void
  onAuthenticationFinished(Bundle result,
                           ResultHandler<InitStartupFlowSuccessResult> successHandler,
                           ResultHandler<InitStartupFlowErrorResult> errorHandler) {
    Runnable callback;
    // `Bundle.getLong` returns 0 when the key is absent. The logged duration would then be the
    // full current epoch time in milliseconds.
    long startTime = result.getLong("startupFlowStarted");
    int resultCode = result.getInt("startupFlowResultCode");
    String launchMode = result.getString("startupFlowMode");
    LOG.d("ResultCode: " + resultCode + " Mode: " + launchMode);
    if (resultCode == 0) {
      long authTime = System.currentTimeMillis() - startTime;

      LOG.i("Flexion Startup Flow initialization successfully finished in " +
            authTime + " milliseconds. " + "Launch mode: " + launchMode);

      // State is updated before the callback is queued, so code run by the handler already sees
      // `isStartupReady` as true.
      InitStateTracker.markStartupReady();
      callback = () -> {
        successHandler.accept(InitStartupFlowSuccessResult.of(
            "Flexion Startup Flow initialization successfully finished."));
      };
    } else if (resultCode == 1) {
      InitStateTracker.markStartupFailed();
      callback = () -> {
        errorHandler.accept(
            InitStartupFlowErrorResult.of(ResponseCode.FLOW_NOT_INITIALIZED,
                                          "Startup flow failed."));
      };
    } else if (resultCode == 2) {
      InitStateTracker.markStartupFailed();
      callback = () -> {
        errorHandler.accept(
            InitStartupFlowErrorResult.of(ResponseCode.FLOW_NOT_STARTED,
                                          "Startup flow could not be started."));
      };
    } else {
      // Unexpected result code?
      // Just swallow this one.
      return;
    }

    // Only reached for codes 0, 1 and 2, where `callback` has been assigned.
    CallbackDispatcher.dispatch(callback);
  }

  /**
   * Does nothing without the "com.solsalor.fdk.apptoken" meta-data. Any exception, including
   * a null current activity or remote service, is logged and swallowed.
   */
  public void onExternalFlexionActivityStarted() {
    try {
      Bundle metaData = getMetaData();
      if (metaData == null ||
          !metaData.containsKey("com.solsalor.fdk.apptoken")) {
        return;
      }

      String appToken = metaData.getString("com.solsalor.fdk.apptoken");
      // Runs on the caller's thread. If no service is bound yet, this blocks for up to 60 seconds
      // while the connector binds.
      StartupData startupData = RemoteServiceConnector.getInstance()
                                    .getRemoteService(fdkPhoenix.getCurrentActivity())
                                    .initStartupFlow(appToken);
      Log.i(TAG, "Retrieved startupData: " + startupData);

      // The request code identifies this auth result in the current activity's `onActivityResult`.
      Intent authIntent = startupData.getAuthIntent();
      // The request code identifies this auth result in the current activity's onActivityResult.
      fdkPhoenix.getCurrentActivity().startActivityForResult(
          authIntent, ExternalFlexionActivity.AUTH_REQUEST_CODE);
    } catch (Exception e) {
      LOG.e("Error during ExternalFlexionActivity start: ", e);
    }
  }
}
