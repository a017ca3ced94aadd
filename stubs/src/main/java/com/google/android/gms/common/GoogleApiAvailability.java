// Stand-in for Google Play services (not available here): the availability check. The stand-ins are the services
// here, so they are available to an app that declares the com.google.android.gms.version meta-data, as the real
// client library requires; an app without it gets SERVICE_INVALID.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GoogleApiAvailability {
    private static final String TAG = "GoogleApiAvailability";
    private static final String VERSION_META_DATA = "com.google.android.gms.version";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(VERSION_META_DATA)) {
                return ConnectionResult.SUCCESS;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "own package not found", e);
        }
        Log.w(TAG, "meta-data " + VERSION_META_DATA + " is missing from the manifest");
        return ConnectionResult.SERVICE_INVALID;
    }
}
