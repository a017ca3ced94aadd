/*
 * Saves the install referrer from the install-referrer broadcast into default shared preferences
 * under "referrerValue", and Referrer reads it back.
 */
package com.norroren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bosphere.filelogger.FL;

public class ReferralReceiver extends BroadcastReceiver {
    private static final String REFERRER_KEY = "referrerValue";
    private static final String REFERRER_ID = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Only the install-referrer action with a non-empty referrer extra is stored; any
            // other broadcast leaves the saved value as it is.
            if (extras != null) {
                String action = intent.getAction();
                if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                    String referrer = extras.getString(REFERRER_ID);
                    FL.i("ReferralReceiver", "onReceive: Referrer is <" + referrer + ">");
                    if (referrer != null && referrer.length() != 0) {
                        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                        preferencesEditor.putString(REFERRER_KEY, referrer);
                        // commit writes synchronously, so the value is persisted before onReceive
                        // returns.
                        preferencesEditor.commit();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed so a bad broadcast does not propagate out of
            // onReceive.
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when nothing has been stored yet.
     */
    public static String Referrer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(REFERRER_KEY, "");
    }
}
