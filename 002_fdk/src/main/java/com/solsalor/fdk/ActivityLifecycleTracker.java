/*
 * Records the most recent activity the app has created, started or resumed, for
 * `getCurrentActivity`. Each time an activity starts, it checks on a background thread whether the
 * startup flow has begun, and if not it relaunches the app's launch intent through
 * `GameRestartActivity.triggerRebirth`. For apps whose manifest meta-data "sdk-type" equals
 * "unity" (ignoring case), the check first waits up to 60 seconds on `InitStateTracker`'s
 * startup-started latch. The `isStartupStarted` flag it then reads is set by
 * `markStartupStarting`, which `FDKTestCoreService.initStartupFlow` calls.
 */
package com.solsalor.fdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.solsalor.fdk.activity.GameRestartActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ActivityLifecycleTracker
    implements Application.ActivityLifecycleCallbacks {

  private static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
  private static final FdkAndroidLogger LOG = new FdkAndroidLogger(TAG);
  /**
   * With one thread, the restart checks run one at a time in the order activities start, so a
   * 60-second Unity wait delays every check queued behind it.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(1);
  /**
   * Holds the last activity passed to `onActivityCreated`, `onActivityStarted` or
   * `onActivityResumed`. It is not cleared by `onActivityStopped` or `onActivityDestroyed`, and
   * stays null until the first such callback.
   */
  private Activity currentActivity;

  private boolean isUnityApp(Activity activity) {
    try {
      ApplicationInfo info =
          activity.getPackageManager().getApplicationInfo(
              activity.getPackageName(), PackageManager.GET_META_DATA);

      // Missing meta-data, a missing key or a non-String value throws. The catch below turns any
      // of these into false, so the app is then treated as non-Unity.
      String sdkType = (String) info.metaData.get("sdk-type");
      return sdkType.equalsIgnoreCase("unity");
    } catch (Exception e) {
      return false;
    }
  }

  // -------------------------------------------------------------------------
  // Getters
  // -------------------------------------------------------------------------
  public Activity getCurrentActivity() { return currentActivity; }

  // -------------------------------------------------------------------------
  // Activity lifecycle callbacks
  // -------------------------------------------------------------------------

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    LOG.d("onActivityCreated called for " + activity.getClass().getSimpleName());
    currentActivity = activity;
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    LOG.d("onActivityDestroyed called for " + activity.getClass().getSimpleName());
  }

  @Override
  public void onActivityPaused(Activity activity) {
    LOG.d("onActivityPaused called for " + activity.getClass().getSimpleName());
  }

  @Override
  public void onActivityResumed(Activity activity) {
    LOG.d("onActivityResumed called for " + activity.getClass().getSimpleName());
    currentActivity = activity;
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity,
                                          Bundle outState) {
    LOG.d("onActivitySaveInstanceState called for " + activity.getClass().getSimpleName());
  }

  @Override
  public void onActivityStarted(Activity activity) {
    LOG.d("onActivityStarted called for " + activity.getClass().getSimpleName());
    currentActivity = activity;

    // Check if restart is needed to initialize
    executor.submit(() -> {
      // The result of the wait is ignored: after a timeout the code still falls through to the
      // same started check.
      if (isUnityApp(activity)) {
        // Unity apps may start the startup flow later; wait for it
        InitStateTracker.awaitStartupStarted(60, TimeUnit.SECONDS);
      }

      // The flag is read after any Unity wait. A startup flow begun within the 60 seconds
      // therefore prevents the restart.
      if (!InitStateTracker.isStartupStarted()) {
        LOG.d("Restarting game Process");

        Intent intent =
            activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // `setFlags` replaces any flags the launch intent carried with only
        // `FLAG_ACTIVITY_NEW_TASK`.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GameRestartActivity.triggerRebirth(activity,
                                           new Intent[] {intent});
      }
    });
  }

  @Override
  public void onActivityStopped(Activity activity) {
    LOG.d("onActivityStopped called for " + activity.getClass().getSimpleName());
  }
}
