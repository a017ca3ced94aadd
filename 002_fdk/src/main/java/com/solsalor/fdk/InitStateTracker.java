package com.solsalor.fdk;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tracks initialization state for initApplication and initStartupFlow using a
 * single ReentrantReadWriteLock. Supports fast read-only checks for state
 * validation and broadcast (all-waiters) synchronization for blocking
 * operations.
 */
public final class InitStateTracker {

  // State flags (volatile for fast reads)
  private static volatile boolean applicationReady = false;
  /**
   * Each flag is written together with its latch under the write lock, so readers never see the
   * two out of step.
   */
  private static volatile boolean startupReady = false;
  private static volatile boolean startupStarted = false;
  private static volatile boolean authReady = false;

  private static volatile boolean authStarted = false;
  private static volatile boolean callbacksRegistered = false;

  // CountDownLatches for blocking synchronization
  private static final CountDownLatch applicationLatch = new CountDownLatch(1);
  /**
   * Each latch opens only once. After that, await returns true forever, even after a failure mark,
   * so callers must also check the matching is...Ready flag.
   */
  private static final CountDownLatch startupLatch = new CountDownLatch(1);
  private static final CountDownLatch authLatch = new CountDownLatch(1);
  /**
   * Only markStartupStarted counts this down. markStartupStarting sets the startupStarted flag
   * without touching this latch.
   */
  private static final CountDownLatch startupStartedLatch =
      new CountDownLatch(1);

  // Single lock for all state flags
  private static final ReentrantReadWriteLock stateLock =
      new ReentrantReadWriteLock();
  /**
   * Readers share the read lock. Writers take the write lock so a flag and its latch change as one
   * step.
   */
  private static final Lock readLock = stateLock.readLock();
  private static final Lock writeLock = stateLock.writeLock();

  private InitStateTracker() {
    // Prevent instantiation
  }

  // ---------------------------------------------------------------------------
  // Read operations
  // ---------------------------------------------------------------------------

  /**
   * Fast non-blocking check if application is ready.
   */
  public static boolean isApplicationReady() {
    readLock.lock();
    try {
      return applicationReady;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Blocks until application is ready or timeout.
   */
  public static boolean awaitApplicationReady(long timeout, TimeUnit unit) {
    // An interrupt returns false, the same as a timeout, and the interrupt status is restored.
    try {
      return applicationLatch.await(timeout, unit);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Fast non-blocking check if startup flow is ready.
   */
  public static boolean isStartupReady() {
    readLock.lock();
    try {
      return startupReady;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Blocks until startup flow is ready or timeout.
   */
  public static boolean awaitStartupReady(long timeout, TimeUnit unit) {
    try {
      return startupLatch.await(timeout, unit);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Fast non-blocking check if startup flow is started.
   */
  public static boolean isStartupStarted() {
    readLock.lock();
    try {
      return startupStarted;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Blocks until startup flow is started or timeout.
   */
  public static boolean awaitStartupStarted(long timeout, TimeUnit unit) {
    try {
      return startupStartedLatch.await(timeout, unit);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Fast non-blocking check if auth is ready.
   */
  public static boolean isAuthReady() {
    readLock.lock();
    try {
      return authReady;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Blocks until auth is ready or timeout.
   */
  public static boolean awaitAuthReady(long timeout, TimeUnit unit) {
    try {
      return authLatch.await(timeout, unit);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Fast non-blocking check if auth is started.
   */
  public static boolean isAuthStarted() {
    readLock.lock();
    try {
      return authStarted;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Blocks until application and startup flow are done or timeout.
   */
  public static boolean
  awaitApplicationAndStartup(long timeout, TimeUnit unit) {
    // Each step gets the full timeout, so a 10-second timeout can wait up to 20 seconds. It stops
    // at the first false.
    return awaitApplicationReady(timeout, unit) &&
        awaitStartupReady(timeout, unit);
  }

  /**
   * Fast non-blocking check if callbacks are registered.
   */
  public static boolean isCallbacksRegistered() {
    readLock.lock();
    try {
      return callbacksRegistered;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Blocks until application, startup flow and auth are done or timeout.
   */
  public static boolean awaitAllReady(long timeout, TimeUnit unit) {
    // Up to three full timeouts in total, for example 30 seconds for a 10-second timeout.
    return awaitApplicationReady(timeout, unit) &&
        awaitStartupReady(timeout, unit) &&
        awaitAuthReady(timeout, unit);
  }

  // ---------------------------------------------------------------------------
  // Write operations
  // ---------------------------------------------------------------------------

  /**
   * Marks callbacks as registered.
   */
  public static void markCallbacksRegistered() {
    // This flag is one-way. Nothing resets it.
    writeLock.lock();
    try {
      callbacksRegistered = true;
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Marks startup as started.
   */
  public static void markStartupStarted() { startupStartedLatch.countDown(); }

  /**
   * Marks application as ready.
   */
  public static void markApplicationReady() {
    writeLock.lock();
    try {
      applicationReady = true;
      applicationLatch.countDown();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Marks application as not ready.
   */
  public static void markApplicationNotReady() {
    // This also opens the latch, so waiters get true while isApplicationReady still returns false.
    writeLock.lock();
    try {
      applicationReady = false;
      applicationLatch.countDown();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Marks startup flow as ready.
   */
  public static void markStartupReady() {
    writeLock.lock();
    try {
      startupReady = true;
      startupLatch.countDown();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Marks startup flow as failed.
   */
  public static void markStartupFailed() {
    // Releases startup waiters with startupReady left false.
    writeLock.lock();
    try {
      startupReady = false;
      startupLatch.countDown();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Sets only the flag read by isStartupStarted. It does not release awaitStartupStarted waiters.
   */
  public static void markStartupStarting() {
    writeLock.lock();
    try {
      startupStarted = true;
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Marks auth as ready.
   */
  public static void markAuthReady() {
    writeLock.lock();
    try {
      authReady = true;
      authLatch.countDown();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Marks auth as not ready.
   */
  public static void markAuthNotReady() {
    writeLock.lock();
    try {
      authReady = false;
      authLatch.countDown();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Marks auth as started.
   */
  public static void markAuthStarted() {
    writeLock.lock();
    try {
      authStarted = true;
    } finally {
      writeLock.unlock();
    }
  }
}
