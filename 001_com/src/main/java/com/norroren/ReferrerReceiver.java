/*
 * Stores the referrer extra of any broadcast it receives under the "referrer" key of default
 * shared preferences, a different key from the one ReferralReceiver uses.
 */
package com.norroren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bosphere.filelogger.FL;

public class ReferrerReceiver extends BroadcastReceiver {
    public static final String REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Broadcasts without extras are logged and ignored.
            if (extras == null) {
                FL.w("ReferrerReceiver", "Referrer Intent extras is null");
                return;
            }

            // No action check here, and an empty referrer is still saved; only a null extra is
            // skipped.
            String referrer = extras.getString(REFERRER);
            FL.w("ReferrerReceiver", "Referrer is:<" + referrer + ">");

            if (referrer != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                SharedPreferences.Editor preferencesEditor = preferences.edit();

                preferencesEditor.putString(REFERRER, referrer);

                // commit blocks until written; exceptions are printed and swallowed.
                preferencesEditor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
