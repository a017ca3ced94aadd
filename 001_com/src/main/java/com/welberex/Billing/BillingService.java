/*
 * Wraps an IabHelper to run Google Play in-app purchases and report their outcomes to native code
 * through static native callbacks. The constructor builds the helper and keeps the public key, and
 * startSetup must finish before purchases work. A purchase started by launchPurchaseFlow completes
 * only after the host activity forwards its result to handleActivityResult. That result reaches
 * mPurchaseFinishedListener, which checks the signature and calls native code. consumePurchase
 * later finds the purchase by order id, reports it, then consumes it.
 */
package com.welberex.Billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welberex.MarketingManager;
import com.welberex.socialconnect.SocialConnectMng;

import java.util.Iterator;

import org.json.JSONException;

public class BillingService {

    static final String TAG = "BillingService";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object

    IabHelper mHelper = null;
    Context mContext = null;
    /**
     * Kept outside the helper so verifyDeveloperPayload can check signatures against the same key.
     */
    String mBase64PublicKey = null;
    Intent mIntent = null;

    // Listener that's called when we finish a purchase flow. The purchase is
    // verified before it is passed on to native code.

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                // Both failure paths send the message, then a restore callback with an empty SKU
                // and 0, so native code gets a closing call either way.
                nativeOnProductError(result.getMessage());
                nativeOnProductRestored("", 0);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                nativeOnProductError(result.getMessage());
                nativeOnProductRestored("", 0);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Only purchases not in the CANCELED state reach native code, always with 1 as the
            // state argument, plus the order id, raw JSON and signature.
            Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(purchase.getPurchaseState());
            if (purchaseState != Consts.PurchaseState.CANCELED) {
                nativeOnProductPurchased(purchase.getSku(), 1 , purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
            }
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // The consumption outcome is only logged and nothing goes to native code.
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            } else {
                Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG,"End consumption flow.");
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
        }
    };

    public BillingService(Context ctx, String base64PublicKey)
    {
        mHelper = new IabHelper(ctx, base64PublicKey);
        mContext = ctx;
        mBase64PublicKey = base64PublicKey;
    }

    public void startSetup()
    {
        // Setup runs asynchronously and its outcome is only logged, so no caller learns whether
        // billing became available.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
            }
        });
    }



    public void launchPurchaseFlow(Activity activity, String sku) {

        try {
            // If another async helper operation is still running, the exception is printed and
            // this purchase is not started.
            mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,
                    mPurchaseFinishedListener, null);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    public void restoreTransactions()
    {
        try {
            mHelper.restoreTransaction();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode,
                                     Intent data) {


        if (mHelper == null) return;
        // Keeps the latest result data, then forwards it to the helper, which dispatches to the
        // purchase listener.
        mIntent = data;
        // Pass on the activity result to the helper for handling
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void dispose()
    {
        try {
            mHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

    }

    public void enableDebugLogging(boolean bEnabled)
    {
        mHelper.enableDebugLogging(bEnabled);
    }
    /**
     * Verifies the signature of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        // Validity rests on Security.verifyPurchase over the original JSON and signature, using
        // the stored public key.
        return Security.verifyPurchase(mBase64PublicKey,p.getOriginalJson(),p.getSignature());
    }

    public void consumePurchase(String orderId, float price) {
        try {
            // Synchronously queries owned purchases and consumes only the first one whose order id
            // matches. If nothing matches, nothing is consumed or reported. A price above 0 is
            // reported before consuming: 0.99 reports and then consumes, while 0 consumes without
            // reporting.
            Inventory inventory = mHelper.queryInventory(false, null);
            for(Purchase p : inventory.getAllPurchases())
            {
                if(p.getOrderId().equals(orderId))
                {
                    if(price>0)
                        reportPurchase(p,price);
                    mHelper.consume(p);
                    break;
                }
            }
        } catch (IabException e) {
                e.printStackTrace();
        }

    }

    private void reportPurchase(Purchase p, float price) {
        // Passes the purchase and price to MarketingManager, but only the price to
        // SocialConnectMng.
        MarketingManager.instance().onPurchase(p,price);
        SocialConnectMng.instance().logPurchase(price);
    }

    public IabHelper getIapHelper()
    {
        return mHelper;
    }

    /**
     * These static native callbacks are called from this class only by the purchase listener.
     */
    public static native void nativeOnProductError(String m);
    public static native void nativeOnProductPurchased(String sku,int purchaseState,String orderid, String data, String signature);
    public static native void nativeOnProductRestored(String sku,int purchaseState);
}
