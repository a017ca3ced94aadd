/*
 * Saves the referrer string from the "com.android.vending.INSTALL_REFERRER" broadcast into the
 * default shared preferences. Referrer() reads the stored value back and returns the default when
 * nothing was saved.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {

    private static final String REFERRER_ID = "referrer";
    private static final String REFERRER_KEY = "referrerValue";

    @Override
    public void onReceive(Context context, Intent data) {
        try {
            Bundle extras = data.getExtras();
            // Broadcasts with no extras, or with any other action, are ignored.
            if (extras == null)
                return;

            if (!data.getAction().equals("com.android.vending.INSTALL_REFERRER"))
                return;

            String referrer = extras.getString(REFERRER_ID);

            Log.i("ReferralReceiver", "onReceive: Referrer is <" + referrer + ">");

            // A null or empty referrer leaves any previously stored value unchanged.
            if (referrer == null || referrer.length() == 0)
                return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(REFERRER_KEY, referrer);
            // commit() writes synchronously, so the value is persisted before onReceive returns.
            editor.commit();
        } catch(Exception e) {
            // Any exception is printed and swallowed, so a malformed broadcast cannot crash the
            // receiver.
            e.printStackTrace();
        }

    }

    public static String Referrer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(REFERRER_KEY, "");
    }
}
