package com.solsalor.fdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The kit's core: application init, the startup (authentication) flow, and the steps the kit's
 * activities report back through the event bus.
 */
public interface CoreServiceInternal {

  /** The most recently created, started or resumed activity of the app. */
  Activity getCurrentActivity();

  void initApplication(Context context,
                       ResultHandler<InitSuccessResult> successHandler,
                       ResultHandler<InitErrorResult> errorHandler);

  void initStartupFlow(Activity activity,
                       ResultHandler<InitStartupFlowSuccessResult> successHandler,
                       ResultHandler<InitStartupFlowErrorResult> errorHandler);

  /** Maps the startup flow result bundle posted by the proxy activity to a callback. */
  void onAuthenticationFinished(Bundle result,
                                ResultHandler<InitStartupFlowSuccessResult> successHandler,
                                ResultHandler<InitStartupFlowErrorResult> errorHandler);

  /** Starts the remote authentication once the external flow activity is up. */
  void onExternalFlexionActivityStarted();
}
