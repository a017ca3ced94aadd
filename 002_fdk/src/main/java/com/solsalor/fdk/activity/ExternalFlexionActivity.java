package com.solsalor.fdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsalor.fdk.FdkAndroidLogger;
import com.solsalor.fdk.InitStateTracker;
import com.solsalor.fdk.eventbus.EventBus;
import com.solsalor.fdk.eventbus.ExternalActivityStartedEvent;

/**
 * The startup flow's target, started for result by FlexionProxyActivity. When created it tells the
 * core (through the event bus), which starts the remote authentication from this activity with
 * request code 7731. It answers the proxy with "startupFlowResultCode": 0 when authentication
 * succeeded, 1 when it did not.
 */
public class ExternalFlexionActivity extends Activity {

  private static final FdkAndroidLogger LOG =
      new FdkAndroidLogger(ExternalFlexionActivity.class.getSimpleName());
  public static final int AUTH_REQUEST_CODE = 7731;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The lifecycle tracker has already made this the current activity (in super.onCreate), so the
    // core starts the authentication from here. Only once: not again on re-creation.
    if (savedInstanceState == null) {
      InitStateTracker.markAuthStarted();
      EventBus.getInstance().post(new ExternalActivityStartedEvent());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != AUTH_REQUEST_CODE) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    int flowResultCode;
    if (resultCode == RESULT_OK) {
      InitStateTracker.markAuthReady();
      flowResultCode = 0;
    } else {
      InitStateTracker.markAuthNotReady();
      flowResultCode = 1;
    }
    LOG.d("Authentication finished, resultCode: " + resultCode);
    setResult(RESULT_OK, new Intent().putExtra("startupFlowResultCode", flowResultCode));
    finish();
  }
}
