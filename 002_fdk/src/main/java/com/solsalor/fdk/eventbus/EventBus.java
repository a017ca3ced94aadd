package com.solsalor.fdk.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kit's own process-wide event bus. The kit's activities post events; the subscribers that
 * the core registers receive every posted event, synchronously on the posting thread, and pick the
 * ones they handle.
 */
public final class EventBus {

  /**
   * Implemented by every object passed to register.
   */
  public interface Subscriber {
    void onEvent(Object event);
  }

  private static final EventBus INSTANCE = new EventBus();

  /**
   * Copy-on-write, so a subscriber may unregister itself while an event is being delivered.
   */
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

  private EventBus() {}

  public static EventBus getInstance() { return INSTANCE; }

  public void register(Subscriber subscriber) {
    if (!subscribers.contains(subscriber)) {
      subscribers.add(subscriber);
    }
  }

  public void unregister(Subscriber subscriber) { subscribers.remove(subscriber); }

  /**
   * Delivers the event to the subscribers registered when the call starts, in registration order.
   */
  public void post(Object event) {
    for (Subscriber subscriber : subscribers) {
      subscriber.onEvent(event);
    }
  }
}
