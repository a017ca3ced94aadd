/*
 * Carries each call as a Parcel whose layout both sides must keep in step. The Proxy writes
 * DESCRIPTOR as the interface token and then the arguments in parameter order, and Stub.onTransact
 * reads them back in that same order before calling the implementation. Every reply begins with an
 * exception header followed by the result. Nullable objects are preceded by an int flag, 1 when
 * present and 0 for null. Transaction codes come from the position of each TRANSACTION_ constant,
 * so reordering them changes the codes.
 */
package com.solsalor.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solsalor.sdk.parcel.StartupData;

import java.util.List;

/**
 * Binder contract between the kit and the tester app's service (action
 * "com.solsalor.testapp.CoreService" in package "com.solsalor.fdktester"), in the shape an AIDL
 * compiler gives: the remote implements Stub, the kit calls Stub.asInterface(binder). Within one
 * process asInterface returns the service object itself; across processes the Proxy sends each
 * call as a Parcel transaction.
 *
 * Billing answers are Bundles holding RESPONSE_CODE and, on success, the JSON of products or
 * purchases.
 */
public interface FDKTestBillingService extends IInterface {

  /** Response codes of the billing calls. */
  int RESPONSE_OK = 0;
  int RESPONSE_USER_CANCELLED = 1;
  int RESPONSE_ITEM_UNAVAILABLE = 2;
  int RESPONSE_ITEM_ALREADY_OWNED = 3;
  int RESPONSE_ITEM_NOT_OWNED = 4;
  int RESPONSE_ERROR = 5;

  /** Bundle keys of the billing answers. */
  String KEY_RESPONSE_CODE = "RESPONSE_CODE";
  /** ArrayList of product JSON strings (getProductDetails). */
  String KEY_DETAILS_LIST = "DETAILS_LIST";
  /** Purchase JSON and its signature (purchase). */
  String KEY_PURCHASE_DATA = "PURCHASE_DATA";
  String KEY_SIGNATURE = "SIGNATURE";
  /** Parallel ArrayLists of purchase JSON strings and signatures (getPurchases). */
  String KEY_PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";
  String KEY_SIGNATURE_LIST = "SIGNATURE_LIST";

  /** Returns the intent of the remote authentication activity for this app token. */
  StartupData initStartupFlow(String appToken) throws RemoteException;

  /** Details of the listed products of the given type that the store knows; others are left out. */
  Bundle getProductDetails(String packageName, String productType, List<String> productIds)
      throws RemoteException;

  /** Buys one product; on RESPONSE_OK the bundle holds the purchase. */
  Bundle purchase(String packageName, String productId, String productType,
                  String developerPayload) throws RemoteException;

  /** The purchases of the given type that are owned and not yet consumed. */
  Bundle getPurchases(String packageName, String productType) throws RemoteException;

  /** Consumes an owned purchase by its token; returns a response code. */
  int consumePurchase(String packageName, String purchaseToken) throws RemoteException;

  /**
   * Server side: the tester's service extends it and implements the five calls; the constructor
   * registers it under DESCRIPTOR so queryLocalInterface finds it in its own process.
   */
  abstract class Stub extends Binder implements FDKTestBillingService {

    /**
     * Sent as the interface token of every Proxy call and checked by enforceInterface on receipt;
     * a mismatch throws SecurityException, so both sides must carry the same string.
     */
    private static final String DESCRIPTOR = "com.solsalor.sdk.FDKTestBillingService";

    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION, e.g. purchase is
     * FIRST_CALL_TRANSACTION + 2 = 3; caller and service must be built with the same numbering.
     */
    static final int TRANSACTION_initStartupFlow = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_getProductDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_purchase = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

    public Stub() { attachInterface(this, DESCRIPTOR); }

    /**
     * Returns null for a null binder. A binder from this process yields the service object itself,
     * with plain method calls and no parceling; any other binder is wrapped in a Proxy.
     */
    public static FDKTestBillingService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local instanceof FDKTestBillingService) {
        return (FDKTestBillingService) local;
      }
      return new Proxy(obj);
    }

    /**
     * The Stub is itself the Binder, so it returns this; the Proxy instead returns the remote
     * binder it wraps.
     */
    @Override
    public IBinder asBinder() { return this; }

    /**
     * Reads the arguments in the exact order the matching Proxy method wrote them, calls the
     * implementation and writes the reply; returning true marks the code as handled.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        // Answers the system's request for the interface name with DESCRIPTOR.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_initStartupFlow: {
          // Rejects a parcel that does not start with DESCRIPTOR before any argument is read.
          data.enforceInterface(DESCRIPTOR);
          StartupData result = initStartupFlow(data.readString());
          // Writes the no-exception header that the Proxy's readException consumes before it reads
          // the result.
          reply.writeNoException();
          // Writes the presence flag first: 1 followed by the object, or 0 for null. The Proxy
          // reads this flag back before creating a StartupData.
          if (result != null) {
            reply.writeInt(1);
            result.writeToParcel(reply, 0);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getProductDetails: {
          data.enforceInterface(DESCRIPTOR);
          Bundle result = getProductDetails(data.readString(), data.readString(),
                                            data.createStringArrayList());
          reply.writeNoException();
          writeBundle(reply, result);
          return true;
        }
        case TRANSACTION_purchase: {
          data.enforceInterface(DESCRIPTOR);
          Bundle result = purchase(data.readString(), data.readString(), data.readString(),
                                   data.readString());
          reply.writeNoException();
          writeBundle(reply, result);
          return true;
        }
        case TRANSACTION_getPurchases: {
          data.enforceInterface(DESCRIPTOR);
          Bundle result = getPurchases(data.readString(), data.readString());
          reply.writeNoException();
          writeBundle(reply, result);
          return true;
        }
        case TRANSACTION_consumePurchase: {
          data.enforceInterface(DESCRIPTOR);
          int result = consumePurchase(data.readString(), data.readString());
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        default:
          // Codes not listed here go to Binder, which handles its own system codes and returns
          // false for the rest.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Uses the same presence-flag layout as the StartupData reply, so readBundle can tell a null
     * answer from an empty Bundle.
     */
    private static void writeBundle(Parcel reply, Bundle bundle) {
      if (bundle != null) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
      } else {
        reply.writeInt(0);
      }
    }

    private static Bundle readBundle(Parcel reply) {
      // A 0 flag gives null, so callers of the Bundle-returning calls must handle a null answer.
      return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
    }

    /**
     * Client side over a binder from another process. Each call obtains two Parcels, writes the
     * token and arguments, transacts, and reads the exception header and then the result. Both
     * Parcels are recycled in finally, even when transact throws.
     */
    private static class Proxy implements FDKTestBillingService {

      private final IBinder remote;

      Proxy(IBinder remote) { this.remote = remote; }

      @Override
      public IBinder asBinder() { return remote; }

      @Override
      public StartupData initStartupFlow(String appToken) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(appToken);
          // Flags 0 make this a blocking two-way call: the thread waits until the service has
          // written its reply.
          remote.transact(TRANSACTION_initStartupFlow, data, reply, 0);
          // Rethrows an exception the service reported in the reply header, before any result is
          // read.
          reply.readException();
          return reply.readInt() != 0 ? StartupData.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle getProductDetails(String packageName, String productType,
                                      List<String> productIds) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(productType);
          data.writeStringList(productIds);
          remote.transact(TRANSACTION_getProductDetails, data, reply, 0);
          reply.readException();
          return readBundle(reply);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle purchase(String packageName, String productId, String productType,
                             String developerPayload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(productId);
          data.writeString(productType);
          data.writeString(developerPayload);
          remote.transact(TRANSACTION_purchase, data, reply, 0);
          reply.readException();
          return readBundle(reply);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle getPurchases(String packageName, String productType) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(productType);
          remote.transact(TRANSACTION_getPurchases, data, reply, 0);
          reply.readException();
          return readBundle(reply);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int consumePurchase(String packageName, String purchaseToken)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(purchaseToken);
          remote.transact(TRANSACTION_consumePurchase, data, reply, 0);
          reply.readException();
          // No presence flag here: an int cannot be null, so the value follows the header
          // directly.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
