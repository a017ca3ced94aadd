package com.solsalor.fdk;

import com.solsalor.fdk.eventbus.EventBus;
import com.solsalor.fdk.eventbus.ExternalActivityStartedEvent;

/**
 * Hands the core the events of one startup flow: when the external flow activity is up, the core
 * starts the remote authentication. One-shot: it unregisters itself after that event, so a later
 * flow (which registers a new subscriber) does not start a second authentication.
 */
public class CoreServiceEventSubscriber implements EventBus.Subscriber {

  private final CoreServiceInternal coreService;

  public CoreServiceEventSubscriber(CoreServiceInternal coreService) {
    this.coreService = coreService;
  }

  @Override
  public void onEvent(Object event) {
    if (event instanceof ExternalActivityStartedEvent) {
      EventBus.getInstance().unregister(this);
      coreService.onExternalFlexionActivityStarted();
    }
  }
}
