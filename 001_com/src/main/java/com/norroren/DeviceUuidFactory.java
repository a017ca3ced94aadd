/*
 * Gives each install one stable random UUID. The first construction in a process reads it from the
 * device_id preference or, if none is stored, creates and stores one. Every later instance returns
 * that static copy.
 */
package com.norroren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A per-device id that stays the same across runs: made once at random and kept in the app's
 * preferences.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    private static UUID sUuid;

    public DeviceUuidFactory(Context context) {
        // The class lock ensures that threads constructing at the same time create and store only
        // one UUID.
        synchronized (DeviceUuidFactory.class) {
            if (sUuid == null) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                String id = prefs.getString(PREFS_DEVICE_ID, null);
                if (id != null) {
                    sUuid = UUID.fromString(id);
                } else {
                    sUuid = UUID.randomUUID();
                    // commit writes synchronously, so the id is on disk before the constructor
                    // returns and the next launch reads the same value.
                    prefs.edit().putString(PREFS_DEVICE_ID, sUuid.toString()).commit();
                }
            }
        }
    }

    /**
     * Not null once any constructor has finished.
     */
    public UUID getDeviceUuid() {
        return sUuid;
    }
}
