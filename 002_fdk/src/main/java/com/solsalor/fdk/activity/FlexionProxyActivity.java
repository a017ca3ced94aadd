package com.solsalor.fdk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.solsalor.fdk.FdkAndroidLogger;
import com.solsalor.fdk.eventbus.EventBus;
import com.solsalor.fdk.eventbus.StartupFlowResultEvent;

/**
 * Runs the startup flow for the core: starts TARGET_INTENT for result with FDK_REQUEST_CODE, then
 * posts the flow result on the event bus and finishes. Started by FDKTestCoreService with the
 * extras "startupFlowMode", "startupFlowStarted", "FDK_REQUEST_CODE" and "TARGET_INTENT".
 */
public class FlexionProxyActivity extends Activity {

  private static final FdkAndroidLogger LOG =
      new FdkAndroidLogger(FlexionProxyActivity.class.getSimpleName());
  public static final int DEFAULT_REQUEST_CODE = 7531;
  /**
   * Result code reported when the target could not run the flow (missing, not startable, or ended
   * without a result).
   */
  private static final int FLOW_NOT_STARTED = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On re-creation the target is already running; its result still comes to onActivityResult.
    if (savedInstanceState != null) {
      return;
    }

    Intent target = getIntent().getParcelableExtra("TARGET_INTENT");
    if (target == null) {
      LOG.e("No target intent, the startup flow cannot start");
      finishWithResult(FLOW_NOT_STARTED);
      return;
    }
    try {
      startActivityForResult(target, getRequestCode());
    } catch (ActivityNotFoundException e) {
      LOG.e("Target activity not declared, the startup flow cannot start", e);
      finishWithResult(FLOW_NOT_STARTED);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != getRequestCode()) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    int flowResultCode = data != null
        ? data.getIntExtra("startupFlowResultCode", FLOW_NOT_STARTED)
        : FLOW_NOT_STARTED;
    LOG.d("Startup flow target finished, resultCode: " + resultCode + " flow result: " +
          flowResultCode);
    finishWithResult(flowResultCode);
  }

  private int getRequestCode() {
    return getIntent().getIntExtra("FDK_REQUEST_CODE", DEFAULT_REQUEST_CODE);
  }

  /**
   * Echoes the flow's start time and mode so the core can time the flow and log its mode.
   */
  private void finishWithResult(int flowResultCode) {
    Bundle result = new Bundle();
    result.putLong("startupFlowStarted", getIntent().getLongExtra("startupFlowStarted", 0L));
    result.putInt("startupFlowResultCode", flowResultCode);
    result.putString("startupFlowMode", getIntent().getStringExtra("startupFlowMode"));
    EventBus.getInstance().post(new StartupFlowResultEvent(result));
    finish();
  }
}
