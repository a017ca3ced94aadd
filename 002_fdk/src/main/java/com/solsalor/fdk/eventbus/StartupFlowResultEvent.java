package com.solsalor.fdk.eventbus;

import android.os.Bundle;

/**
 * Posted by FlexionProxyActivity when the startup flow has ended. The bundle holds
 * "startupFlowStarted" (long), "startupFlowResultCode" (int) and "startupFlowMode" (String).
 */
public final class StartupFlowResultEvent {

  private final Bundle result;

  public StartupFlowResultEvent(Bundle result) { this.result = result; }

  public Bundle getResult() { return result; }
}
