package com.solsalor.fdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers result callbacks on the main thread, never on the calling (executor) thread.
 */
public final class CallbackDispatcher {

  private CallbackDispatcher() {
    // Prevent instantiation
  }

  /**
   * Always posts, even when called on the main thread, so a callback never runs inside the call
   * that produced it.
   */
  public static void dispatch(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }
}
