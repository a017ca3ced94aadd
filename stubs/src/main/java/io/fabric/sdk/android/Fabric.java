// Stand-in for the Fabric SDK (io.fabric.sdk.android, retired, not available here): Fabric.with keeps the kits it
// is given as started, once each, and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final String TAG = "FabricStandIn";
    private static Fabric sInstance;

    private final List<Kit> mKits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        for (Kit kit : kits) {
            boolean started = false;
            for (Kit known : sInstance.mKits) {
                started |= known.getClass() == kit.getClass();
            }
            if (!started) {
                sInstance.mKits.add(kit);
                Log.i(TAG, "started kit " + kit.getClass().getName());
            }
        }
        return sInstance;
    }
}
