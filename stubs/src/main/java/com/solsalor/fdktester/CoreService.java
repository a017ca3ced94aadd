// Stand-in for the Flexion store's remote tester app (com.solsalor.fdktester, not available here): its
// service, bound by the kit with action "com.solsalor.testapp.CoreService". Its binder implements the
// kit's FDKTestBillingService contract: initStartupFlow answers with the intent of the tester's own
// AuthActivity; the billing calls are answered by TesterStore (catalogue fdk/catalogue.json), which is
// UNPAID - a purchase ends with USER_CANCELLED and nothing is bought, unless test code has made it paid.
package com.solsalor.fdktester;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solsalor.sdk.FDKTestBillingService;
import com.solsalor.sdk.parcel.StartupData;

import java.util.List;

public class CoreService extends Service {
    static final String PACKAGE_NAME = "com.solsalor.fdktester";
    private static final String TAG = "FdkTesterStandIn";

    private final IBinder mBinder = new FDKTestBillingService.Stub() {
        @Override
        public StartupData initStartupFlow(String appToken) {
            Log.i(TAG, "initStartupFlow for app token " + appToken);
            Intent authIntent = new Intent()
                    .setClassName(PACKAGE_NAME, AuthActivity.class.getName())
                    .putExtra(AuthActivity.EXTRA_APP_TOKEN, appToken);
            return new StartupData(authIntent);
        }

        @Override
        public Bundle getProductDetails(String packageName, String productType, List<String> productIds) {
            return TesterStore.get().productDetails(productType, productIds);
        }

        @Override
        public Bundle purchase(String packageName, String productId, String productType, String developerPayload) {
            return TesterStore.get().purchase(packageName, productId, productType, developerPayload);
        }

        @Override
        public Bundle getPurchases(String packageName, String productType) {
            return TesterStore.get().purchases(packageName, productType);
        }

        @Override
        public int consumePurchase(String packageName, String purchaseToken) {
            return TesterStore.get().consume(packageName, purchaseToken);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Bound, client session " + intent.getStringExtra("clientSessionId"));
        return mBinder;
    }
}
