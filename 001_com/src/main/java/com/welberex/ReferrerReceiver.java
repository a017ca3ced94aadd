/*
 * Receives a broadcast carrying a "referrer" string extra and saves it in the app's default
 * SharedPreferences under that same key. It logs the value, skips storage when the extras or the
 * value are null, and prints any exception instead of rethrowing it.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver
{
	public static final String REFERRER = "referrer"; 

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        try
        {
			Bundle bundle = intent.getExtras();
			if (bundle == null)
			{
				Log.w("ReferrerReceiver", "Referrer Intent extras is null");
			} else
			{        	
			        
			    String referrer = bundle.getString(REFERRER);
			    Log.w("ReferrerReceiver", "Referrer is:<" + referrer + ">");
	
			    if (referrer != null)
			    {
			
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
					editor.putString(REFERRER, referrer);
					// commit() writes synchronously, so the value is stored before onReceive
					// returns.
					editor.commit();
			    }
			}

        }
        catch (Exception e)
        {
			e.printStackTrace();
        }
    }

}
