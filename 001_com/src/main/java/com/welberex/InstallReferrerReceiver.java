/*
 * Handles install referrer broadcasts. It stores the referrer extra under INSTALL_REFERRER in a
 * private preferences file, then passes the same intent to three other receivers in turn.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class InstallReferrerReceiver extends BroadcastReceiver {
	void TapticaOnReceive(Context aContext, Intent intent) {
		SharedPreferences prefs = aContext.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("INSTALL_REFERRER", intent.getExtras()
				.getString("referrer"));
		// commit writes synchronously, so the value is stored before the other receivers run.
		prefsEditor.commit();
	}
	public static final String PREFS_FILE_NAME = "InstallReferrerFile";
		@Override
		public void onReceive(Context context, Intent intent) {
			TapticaOnReceive(context, intent);
			ReferralReceiver referral = new ReferralReceiver();
			referral.onReceive(context, intent);
			
			ReferrerReceiver referrer = new ReferrerReceiver();
			referrer.onReceive(context, intent);
			
			MdotmReceiver mdotm = new MdotmReceiver();
			mdotm.onReceive(context, intent);
		}

}
