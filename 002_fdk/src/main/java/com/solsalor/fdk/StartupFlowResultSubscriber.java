package com.solsalor.fdk;

import com.solsalor.fdk.eventbus.EventBus;
import com.solsalor.fdk.eventbus.StartupFlowResultEvent;

/**
 * Reports the result of one startup flow to the handlers given to initStartupFlow. One-shot: it
 * unregisters itself after the result, so each flow's handlers hear only their own flow.
 */
public class StartupFlowResultSubscriber implements EventBus.Subscriber {

  private final CoreServiceInternal coreService;
  private final ResultHandler<InitStartupFlowSuccessResult> successHandler;
  private final ResultHandler<InitStartupFlowErrorResult> errorHandler;

  public StartupFlowResultSubscriber(CoreServiceInternal coreService,
                                     ResultHandler<InitStartupFlowSuccessResult> successHandler,
                                     ResultHandler<InitStartupFlowErrorResult> errorHandler) {
    this.coreService = coreService;
    this.successHandler = successHandler;
    this.errorHandler = errorHandler;
  }

  @Override
  public void onEvent(Object event) {
    if (event instanceof StartupFlowResultEvent) {
      EventBus.getInstance().unregister(this);
      coreService.onAuthenticationFinished(((StartupFlowResultEvent) event).getResult(),
                                           successHandler, errorHandler);
    }
  }
}
