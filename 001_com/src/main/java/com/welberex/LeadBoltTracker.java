/*
 * Reports an app conversion to a remote tracking endpoint. TrackApp reads a track id and a secret
 * key from resource values, takes the device's IPv4 address and Android ID, joins them into one
 * HTTPS GET query string and passes it to a native HTTP call. The helper methods are all static
 * and share no state beyond the two resource key names.
 */
package com.welberex;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.norroren.NativeCallsReciever;
import com.norroren.ResValuesManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class LeadBoltTracker {
	
	/**
	 * Resource key passed to ResValuesManager to get the track id; SECRET_KEY_VALUE_ID works the
	 * same way for the key.
	 */
	private static String TRACK_ID_VALUE_ID = "LeadBoltTrackID";
	private static String SECRET_KEY_VALUE_ID = "LeadBoltSecretKey";  
	
	public static void TrackApp(Context aContext)
	{
		String trackId = TrackId(aContext);		
		String secretKey = SecretKey(aContext);
		String ip = UserIpAddress();
		String udid = AndroidId(aContext);
		
		// Values are joined as they come, so a null from any helper appears as the text null in
		// the query.
		String request = "https://ad.leadbolt.net/conv?track_id="+trackId+"&key="+secretKey+"&client_ip="+ip+"&pf=2&dev_id="+udid;
		
		// The secret key is left out of the logged request
		Log.w("LeadBoltTracker","Request:" + "https://ad.leadbolt.net/conv?track_id="+trackId+"&client_ip="+ip+"&pf=2&dev_id="+udid);
		
		// The request is fired once, and TrackApp neither reads nor returns any result from it.
		NativeCallsReciever.HttpGet(request);
		
	}
	
	
	private static String AndroidId(Context aContext)
    {
        return Settings.Secure.getString(aContext.getContentResolver(),
                                                      Settings.Secure.ANDROID_ID);
    }
	
	private static String TrackId(Context aContext)
	{
		return ResValuesManager.getStringValue(aContext, TRACK_ID_VALUE_ID);
	}
	
	private static String SecretKey(Context aContext)
	{
		return ResValuesManager.getStringValue(aContext, SECRET_KEY_VALUE_ID);
	}
	
	// Returns the first non-loopback IPv4 address of the device, or null
	private static String UserIpAddress() 
	{
	    try {
	        // Interfaces and their addresses are walked in enumeration order, so the first match
	        // ends the search.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	                    enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
	                    return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException e) {
	        // A SocketException while listing interfaces is only printed, and the method then
	        // returns null.
	        e.printStackTrace();
	    }
	    return null;		
		
	}
}
