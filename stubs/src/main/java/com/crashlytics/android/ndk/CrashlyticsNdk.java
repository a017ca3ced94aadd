// Stand-in for Fabric Crashlytics NDK (com.crashlytics.sdk.android:crashlytics-ndk, retired, not available here):
// the kit that Fabric.with starts for native crashes.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
