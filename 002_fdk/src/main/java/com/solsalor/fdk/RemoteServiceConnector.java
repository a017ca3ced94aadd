/*
 * Holds one process-wide connection to the tester app's CoreService and exposes it as
 * `FDKTestBillingService`. `getRemoteService` is synchronized: it starts binding on a new thread
 * and waits up to 60 seconds on `connectedLatch`. `onServiceConnected` stores the stub and
 * releases the latch. A failed bind or a missing tester app also releases it, leaving the service
 * null. A connected service is reused until `onServiceDisconnected` clears it, and the next
 * request then binds again.
 */
package com.solsalor.fdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.solsalor.fdk.exception.RemoteBindException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RemoteServiceConnector implements ServiceConnection {

  private static final FdkAndroidLogger LOG =
      new FdkAndroidLogger(RemoteServiceConnector.class.getSimpleName());
  private static final RemoteServiceConnector INSTANCE =
      new RemoteServiceConnector();
  /**
   * Replaced with a fresh latch for each bind attempt, because a latch already at zero would let
   * later waiters through at once.
   */
  private static CountDownLatch connectedLatch = new CountDownLatch(1);
  private com.solsalor.sdk.FDKTestBillingService remoteService;

  private RemoteServiceConnector() {}

  /**
   * Resolves only when exactly one service matches the intent. Zero or several matches return
   * null.
   */
  public static Intent resolveServiceIntent(Intent intent, Context context) {
    List<ResolveInfo> list =
        context.getPackageManager().queryIntentServices(intent, 0);
    if (list != null && list.size() == 1) {
      ResolveInfo resolveInfo = list.get(0);
      ComponentName component = new ComponentName(
          resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
      // The copy keeps the action and package of the request intent and adds the explicit
      // component.
      Intent i = new Intent(intent);
      i.setComponent(component);
      return i;
    }
    return null;
  }

  public static RemoteServiceConnector getInstance() { return INSTANCE; }

  private void bindRemoteService(Context context) {
    Intent intent = new Intent("com.solsalor.testapp.CoreService");
    intent.setPackage("com.solsalor.fdktester");
    Intent intentService = resolveServiceIntent(intent, context);
    if (intentService != null) {
      // Each bind attempt sends a new random session id.
      String appSessionId = UUID.randomUUID().toString();
      intentService.putExtra("clientSessionId", appSessionId);
      LOG.i("Binding remote service...");
      // If `bindService` returns false, the latch is released at once, so the waiter gets a null
      // service instead of waiting the full 60 seconds.
      if (!context.bindService(intentService, INSTANCE, Context.BIND_AUTO_CREATE)) {
        connectedLatch.countDown();
      }
    } else {
      LOG.e("Tester app not installed, can't continue!");
      // This runs on a plain thread without a Looper, where a Toast cannot be made: show it on the
      // main thread.
      new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                     "Tester app not installed, can't continue!",
                     Toast.LENGTH_LONG)
          .show());
      connectedLatch.countDown();
    }
  }

  public synchronized com.solsalor.sdk.FDKTestBillingService
  getRemoteService(Context context) throws InterruptedException, RemoteBindException {
    if (remoteService == null) {
      // The new latch is created before the binding thread starts, so that thread counts down this
      // latch and not an earlier one.
      connectedLatch = new CountDownLatch(1);
      // Bind on a separate thread and wait for the connection
      new Thread(() -> bindRemoteService(context)).start();

      // A timeout throws. A released latch returns whatever `onServiceConnected` stored, possibly
      // null.
      if (!connectedLatch.await(60, TimeUnit.SECONDS)) {
        throw new RemoteBindException("Could not bind to CTM Application");
      }
    }
    return remoteService;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    // The stub is stored before the latch is released, so the waiting thread reads the new
    // service.
    remoteService = com.solsalor.sdk.FDKTestBillingService.Stub.asInterface(iBinder);
    connectedLatch.countDown();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    // Clearing the service makes the next `getRemoteService` call bind again.
    remoteService = null;
  }
}
