/*
 * Stores and reads a per-profile "rated" flag in the app's default SharedPreferences, keying each
 * flag by the profile name joined to a fixed suffix. A null profile name skips storage: setting
 * does nothing and reading gives false.
 */
package com.welberex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ProfileManager
{
    private static final String IS_RATED = "is_rated";

    
    /**
     * Returns false both for a null profile and when no flag has been saved under its key.
     */
    static boolean getIsRated(String profile_name, Context ctx)
    {
        if(profile_name != null)
        {
            SharedPreferences pref = getSharedPreferences(ctx);
            String param_name = getParamName(profile_name, IS_RATED);
            
            return pref.getBoolean(param_name, false);
        }
        else
        {
            return false;
        }
    }
    
    static void setIsRated(String profile_name, Context ctx, boolean set_as_rated)
    {
        if(profile_name != null)
        {
            SharedPreferences pref = getSharedPreferences(ctx);
            SharedPreferences.Editor editor = pref.edit();
            
            String param_name = getParamName(profile_name, IS_RATED);
            editor.putBoolean(param_name, set_as_rated);
            // commit writes synchronously before returning, so a following getIsRated sees the new
            // value.
            editor.commit();
        }
    }
    

    
    private static SharedPreferences getSharedPreferences(Context ctx)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    
    private static String getParamName(String profile_name, String param_name)
    {
        // Plain concatenation with no separator, e.g. "guest" becomes "guestis_rated".
        return profile_name + param_name;
    }
    
}
