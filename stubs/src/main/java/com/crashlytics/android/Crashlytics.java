// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics, retired, not available here): the kit
// that Fabric.with starts.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
