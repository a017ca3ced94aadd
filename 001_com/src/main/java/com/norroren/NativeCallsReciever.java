/*
 * Collects static entry points that forward work to the one MainActivity captured by Instance, to
 * the SocialConnectMng singleton, or answer directly from platform APIs such as Locale, Build,
 * TelephonyManager and the Apache HTTP client. Instance must be called first, because most methods
 * dereference sm_activity and only Instance assigns it. Social calls come in two shapes:
 * per-network methods that fetch one network's manager, and generic methods that pass a network
 * integer to SocialConnectMng for routing. ShowProgressView is the one call re-posted through a
 * Handler; every other method runs on its caller's thread.
 */
package com.norroren;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.norroren.socialconnect.SocialConnectMng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

// ======================================================================================================================================


public class NativeCallsReciever
{
	/**
	 * Singleton holder; assigned once by Instance and never cleared in this class.
	 */
	static NativeCallsReciever sm_instance = null;
	
	
	/**
	 * Activity stored by the first Instance call; methods that dereference it throw
	 * NullPointerException if they run before Instance.
	 */
	static MainActivity sm_activity;
	
	private static String LOG_TAG = "NativeCallsReciever";
	
	/**
	 * Built with the no-argument constructor during class initialization, so it binds to the
	 * Looper of whichever thread first initializes this class, and that thread must already have a
	 * Looper.
	 */
	private static Handler mHandler = new Handler();
	
	/**
	 * Private so instances come only from Instance.
	 */
	private NativeCallsReciever()
	{
		
	}
	
	public static NativeCallsReciever Instance(MainActivity i_activity)
	{
    	// Only the first call stores its activity; a later call with a different activity gets the
    	// existing instance back and the original activity is kept.
    	if(sm_instance == null)
    	{
    		sm_instance = new NativeCallsReciever();
    		sm_activity = i_activity;
    	}
    	
    	return sm_instance;
	}
	
	// Google Services
	// ============================
    static void GooglePlus_SingIn()
    {
    	// Any Throwable is caught and printed, including a null client from GetGooglePlusSC, so
    	// sign-in failures never reach the caller.
    	try{sm_activity.GetGooglePlusSC().beginUserInitiatedSignIn();} catch(Throwable t) {t.printStackTrace();}
    	
    }
    // -------------------------------------------
    
    static void GooglePlus_SingOut()
    {
    	// Same catch-all as sign-in: a null client or failing sign-out is only printed.
    	try {sm_activity.GetGooglePlusSC().signOut();} catch(Throwable t) {t.printStackTrace();}
    }
    // -------------------------------------------
        
    static boolean GooglePlus_IsProfileLoad()
    {
    	return false;
    }
    // -------------------------------------------

    static boolean GooglePlus_Connected()
    {
    	// Returns false both when the user is not signed in and when the call throws, so callers
    	// cannot tell the two apart.
    	try {return sm_activity.GetGooglePlusSC().isSignedIn();} catch(Throwable t) {t.printStackTrace();}
    	return false;
    }
    // -------------------------------------------
    
    static void GooglePlus_Sharing(String clientID)
    {
    	// Unlike its neighbours this call has neither a null check nor a catch, so a null client
    	// throws NullPointerException to the caller.
    	sm_activity.GetGooglePlusSC().Sharing(clientID);
    }
    // -------------------------------------------
    
    static void GooglePlus_SaveToCloud(String a_data)
    {
    	// The null check turns this into a silent no-op when no client exists; the same pattern
    	// guards the two achievement calls below.
    	if(sm_activity.GetGooglePlusSC() != null)
    		sm_activity.GetGooglePlusSC().SaveToCloud(a_data);
    }

    static void GooglePlus_ShowAchievement()
    {
    	if(sm_activity.GetGooglePlusSC() != null)
    		sm_activity.GetGooglePlusSC().ShowAchievements();
    }
    
    static void GooglePlus_UnlockAchievement(String a_Achievement)
    {
    	if(sm_activity.GetGooglePlusSC() != null)
    		sm_activity.GetGooglePlusSC().UnlockAchievement(a_Achievement);
    }
    // ============================
	

    // Odnoklassniki
    // ============================
    static void Odnoklassniki_WakeUp()
    {
    	// The per-network methods in this group fetch the manager from SocialConnectMng on every
    	// call and, except for the install-source check, do not test it for null first.
    	SocialConnectMng.instance().GetOdnoklassnikiSC().WakeUp();
    }
    // -------------------------------------------

    static void Odnoklassniki_Login()
    {
    	SocialConnectMng.instance().GetOdnoklassnikiSC().Login();
    	
    }
    // -------------------------------------------
    
    static void Odnoklassniki_IsInstallFromOk()
    {
    	// Only this method guards against a null manager; GetInstallSource is called for its
    	// effect, and nothing is returned to the caller.
    	if(SocialConnectMng.instance().GetOdnoklassnikiSC() != null)
    		SocialConnectMng.instance().GetOdnoklassnikiSC().GetInstallSource();
    }
    
    static void Odnoklassniki_Logout()
    {
    	SocialConnectMng.instance().GetOdnoklassnikiSC().Logout();
    }
    // -------------------------------------------
    
    static String Odnoklassniki_GetAccessToken()
    {
    	return SocialConnectMng.instance().GetOdnoklassnikiSC().GetAccessToken();
    }
    // -------------------------------------------
    
    static void Odnoklassniki_GetUserName()
    {
    	SocialConnectMng.instance().GetOdnoklassnikiSC().GetUserName();
    }
    // -------------------------------------------
    
    static void Odnoklassniki_GetFriendList()
    {
    	SocialConnectMng.instance().GetOdnoklassnikiSC().GetFriendList();
    }
    
    static void Odnoklassniki_GetFriendInviteList()
    {
    	SocialConnectMng.instance().GetOdnoklassnikiSC().GetFriendInviteList();
    }
    // -------------------------------------------
    
    static void Odnoklassniki_Share(String a_message, String a_lastStage, String pictureUrl, String a_appName)
    {
    	SocialConnectMng.instance().GetOdnoklassnikiSC().Share(a_message, a_lastStage, pictureUrl, a_appName);
    }
    // -------------------------------------------
    
    static void Odnoklassniki_SendAppRequest(String[] a_id, String a_text)
    {
    	// Forwards the id array and text unchanged and always passes true as the third argument.
    	SocialConnectMng.instance().GetOdnoklassnikiSC().SendAppRequest(a_id, a_text, true);
    }
    // -------------------------------------------

    // Vkontakte
    // ============================
    static void Vk_WakeUp()
    {
    	// Same pattern as the group above: a fresh manager lookup per call with no null check.
    	SocialConnectMng.instance().GetVkSC().WakeUp();
    }
    // ============================
    
    static void Vk_IsInstallFromVk()
    {
    
    }
    // -------------------------------------------
    
    static void Vk_Login()
    {
    	SocialConnectMng.instance().GetVkSC().Login();
    }
    // -------------------------------------------
    
    static void Vk_Logout()
    {
    	SocialConnectMng.instance().GetVkSC().Logout();
    }
    // -------------------------------------------
    
    static String Vk_GetAccessToken()
    {
    	return SocialConnectMng.instance().GetVkSC().GetAccessToken();
    }
    // -------------------------------------------
    
    static void Vk_GetUserName()
    {
    	SocialConnectMng.instance().GetVkSC().GetUserName();
    }
    // -------------------------------------------
    
    static void Vk_GetFriendList(boolean showFriendsWithoutApplication)
    {
    	// The flag is passed through unchanged; how it filters the list is decided by the manager.
    	SocialConnectMng.instance().GetVkSC().GetFriendList(showFriendsWithoutApplication);
    }
    // -------------------------------------------
    
    static void Vk_IsGroupJoined(String groupID)
    {
    	SocialConnectMng.instance().GetVkSC().IsGroupJoined(groupID);
    }
    // -------------------------------------------

    static void Vk_GroupJoin(String groupID)
    {
    	SocialConnectMng.instance().GetVkSC().GroupJoin(groupID);
    }
    // -------------------------------------------

    static void Vk_Share(String a_message, String a_lastStage, String pictureUrl, String a_appName)
    {
    	SocialConnectMng.instance().GetVkSC().Share(a_message, a_lastStage, pictureUrl, a_appName);
    }
    // -------------------------------------------

    static void Vk_SendAppRequest(String friendId, String message)
    {
    	SocialConnectMng.instance().GetVkSC().SendAppRequest(friendId, message);
    }
    // -------------------------------------------
    
    
    //Social
    // ============================
    //For all
    // ============================
    static void socialWakeUp(int network)
    {
        // The generic methods below pass the network integer straight to SocialConnectMng, which
        // chooses the manager; no range check happens here.
        SocialConnectMng.instance().WakeUp(network);
    }
    
    static void socialLogin(int network)
    {
        SocialConnectMng.instance().Login(network);
    }
    
    static void socialLogout(int network)
    {
    	SocialConnectMng.instance().Logout(network);
    }
    
    static String socialGetAccessToken(int network)
    {
    	return SocialConnectMng.instance().GetAccessToken(network);
    }
    
    //For twitter
    // ============================
    static String socialGetSecret(int network)
    {
    	// Forwards to the manager's secret lookup for the given network, alongside the access
    	// token from socialGetAccessToken.
    	return SocialConnectMng.instance().GetSecret(network);
    }
      
    // ============================
    
    static void socialGetUserName(int network)
    {
    	SocialConnectMng.instance().GetUserName(network);
    }
    // -------------------------------------------
    
    static void socialGetFriendList(int network)
    {
    	SocialConnectMng.instance().GetFriendList(network);
    }
    // -------------------------------------------
    static void socialGetFriendInviteList(int network)
    {
    	SocialConnectMng.instance().GetFriendInviteList(network);
    }
    // -------------------------------------------
    
    static void socialShare(String a_message, String a_lastStage, String pictureUrl, String a_appName, int network)
    {
    	SocialConnectMng.instance().Share(a_message, a_lastStage, pictureUrl, a_appName, network);
    }
    // -------------------------------------------
    
    static void socialSendAppRequest(String[] a_id, String a_msgDynamic, String a_msg, int network, boolean i_bShowMsgDynamic)
    {
    	// All five arguments are forwarded in the same order, including the flag choosing whether
    	// the dynamic message is shown.
    	SocialConnectMng.instance().SendAppRequest(a_id, a_msgDynamic, a_msg, network, i_bShowMsgDynamic);
    }
    // -------------------------------------------
    
    static void getTwitterAvatar(String userUrl)
    {
    	// currently no support for twitter
    }
    
    
    // ============================

    static void SetWallPaper(String a_wallpaperPNGAbsoluteFilename)
    {
    	// Pure forwarding; the path is passed to the activity untouched.
    	sm_activity.SetWallPaper(a_wallpaperPNGAbsoluteFilename);
    }
    // -------------------------------------------

    static void SaveMusic(String a_musicAbsoluteFilename)
    {
    	sm_activity.SaveMusic(a_musicAbsoluteFilename);
    }
    // -------------------------------------------
    
    public static byte[] ConvertJpegToPng(byte[] jpg)
    {
    	// Conversion is done by the activity; this method adds nothing and returns its bytes as
    	// is.
    	return sm_activity.convertJPGtoPNG(jpg);
    }
    // -------------------------------------------
    
    public static String GetUDID()
    {
    	return new String(sm_activity.getUDID());
    }
    
    public static String GetPurchasePriceFromFloat(float price, String code)
    {
    	// An empty code short-circuits to an empty string; a null code throws
    	// NullPointerException, and a code Currency does not know throws IllegalArgumentException.
    	if(!code.isEmpty())
    	{
    		// The formatter follows the default locale's layout and only the symbol comes from the
    		// code, so 1.99 with "USD" becomes "$1.99" in a US locale but may place the symbol
    		// differently elsewhere.
    		NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
    		currencyFormatter.setCurrency(Currency.getInstance(code));
    		return currencyFormatter.format(price);
    	}
    	return "";
    }
    
    // -------------------------------------------
    public static byte[] HttpDownload(String urlNameStr, int connectionTimeout, int socketTimeout)
    {
    	// Declared outside the try so every catch block can reset it and the final return can read
    	// it.
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    	try
    	{

	    	BasicHttpParams httpParams = new BasicHttpParams();
	    	// Both timeouts are in milliseconds; the first bounds connecting, the second bounds
	    	// each wait for data.
	    	HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
	    	HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
	    	   	
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet    httpGet    = new HttpGet(urlNameStr);
			
			//Attempt to process the HTTP Get
			HttpResponse response = httpClient.execute( httpGet );
			
			int statusCode = response.getStatusLine().getStatusCode();
            Log.d(LOG_TAG, "Status code = " + statusCode);
            // A non-200 status returns null, while a thrown failure returns an empty array, so
            // callers can tell a bad status from a network error.
            if(statusCode != HttpStatus.SC_OK)
			{
				return null;
			}

			InputStream inputStream = new BufferedInputStream ( response.getEntity().getContent() );
			// The body is copied in 128-byte chunks; only the bytesGot bytes of each read are
			// written, so a short final read adds no stale bytes.
			byte[] buff = new byte[128];
			int bytesGot = 0;
	        while (-1 != (bytesGot = inputStream.read(buff)) )
	        {
	        	byteArrayOutputStream.write(buff, 0, bytesGot);
	        }
		
			inputStream.close();
    	}
        catch( ClientProtocolException e )
        {
        	// These specific catches must stay above the IOException one, because each of these
        	// types extends IOException and Java rejects a catch that can never be reached.
        	Log.e(LOG_TAG, "HttpDownload ClientProtocolException: " + e);
    		// The Client protocol is invalid
    		e.printStackTrace();
    		// Resetting drops any partial body so a failed download yields a zero-length array
    		// rather than truncated data.
    		byteArrayOutputStream.reset();
    	}
        catch( ConnectTimeoutException e )
        {
        	Log.e(LOG_TAG, "HttpDownload ConnectTimeoutException: " + e);
    		// Timeout connecting
    		e.printStackTrace();
    		byteArrayOutputStream.reset();
    	}
        catch( SocketTimeoutException e )
        {
        	Log.e(LOG_TAG, "HttpDownload SocketTimeoutException: " + e);
    		// Timeout reading data
    		e.printStackTrace();
    		byteArrayOutputStream.reset();
    	}
		catch( IOException e )
		{
			// IO Exception getting request
			Log.e(LOG_TAG, "HttpDownload IOException: " + e);
			// A generic I/O failure is treated like the timeouts: logged, printed and turned into
			// an empty result.
			e.printStackTrace();
			byteArrayOutputStream.reset();
		}
		catch ( Throwable e )
		{
			Log.e(LOG_TAG, "HttpDownload Throwable: " + e);
			e.printStackTrace();
			// The Throwable catch also covers runtime errors such as a malformed URL, so this
			// method only throws if the error happens outside the try.
			byteArrayOutputStream.reset();
		}

		// Example: a 200 response with a 5000-byte body returns those 5000 bytes; a timeout
		// returns new byte[0].
		return byteArrayOutputStream.toByteArray();
    }
    // -------------------------------------------

	public static String HttpGet(String uri)
	{
		Log.d(LOG_TAG, "HttpGet(" + uri + ")");

		// 999 stays only when no response arrived, which lets the closing log line separate
		// network failures from real status codes.
		int statusCode = 999;
		String result = new String();
		try
		{
			// Unlike HttpDownload, this client sets no timeouts and uses the default parameters.
			HttpClient httpClient = new DefaultHttpClient();
			// Redirects are followed, so the returned body is from the final location.
			HttpClientParams.setRedirecting(httpClient.getParams(), true);
			HttpGet    httpGet    = new HttpGet(uri);
			
			//Attempt to process the HTTP Get
			HttpResponse response = httpClient.execute( httpGet );
			
			statusCode = response.getStatusLine().getStatusCode();

			// InputStreamReader is given no charset, so the body is decoded with the platform
			// default.
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent() ));
			char[] buff = new char[128];
			int charsGot = 0;
	        while (-1 != (charsGot = in.read(buff)) )
	        {
	        	// The body is appended whatever the status code, so an error page's text is
	        	// returned as if it were a normal result.
	        	result += new String(buff, 0, charsGot);
	        }
	
			in.close();
		}
		catch( ClientProtocolException e )
		{
			Log.e(LOG_TAG, "HttpGet ClientProtocolException: " + e);
			e.printStackTrace();
			// Every failure path sets result to an empty string, which callers cannot tell apart
			// from a successful empty body.
			result = "";
		}
		catch( IOException e )
		{
			Log.e(LOG_TAG, "HttpGet IOException: " + e);
			e.printStackTrace();
			result = "";
		}
		catch ( Throwable e )
		{
			Log.e(LOG_TAG, "HttpGet Throwable: " + e);
			e.printStackTrace();
			result = "";
		}
		
		// The whole body is written to the debug log, which can be large.
		Log.d(LOG_TAG, "HttpGet Status code = " + statusCode + ", returns: \"" + result + "\"");
		return result;
	}

    // -------------------------------------------
	
	public static String GetAppVersion()
	{
		return sm_activity.GetAppVersion();
	}
	
	public static String GetAppVersionCode()
	{
		return sm_activity.GetAppVersionCode();
	}
	
    // -------------------------------------------
    public static String GetDeviceUpdatableResourcesFolder()
    {
    	return sm_activity.GetDeviceUpdatableResourcesFolder();
    }
    // -------------------------------------------
	
    public static String GetGivenBalanceGroupId()
    {
    	// Always returns an empty string.
    	return "";
    }
    // -------------------------------------------

    public static Object GetAssetsFileDescriptorData(String i_sFileName)
    {
    	return sm_activity.getAssetsFileDescriptorData(i_sFileName);
    }
    // -------------------------------------------
    
    public static String GetRemoteUpdatableResourcesFolder()
    {
    	return "";
    }
    // -------------------------------------------

    public static String GetWelberexServicesPath()
    {
    	return "";
    }
    
    public static String GetProfileStorePath()
    {
    	return "";
    }
    
    
    public static void SetFlurryAPIKey(String i_apiKey, String i_appVersion)
    {
    }
    // -------------------------------------------
    
    public static void SendFlurryEvent(String i_sEventName, String[] i_params, String[]i_vals, boolean timed)
    {
    	
    }
    // -------------------------------------------
    
    
    public static void EndFlurryTimedEvent(String i_sEventName)
    {
    	
    }
    // -------------------------------------------
    
    
    public static void ToastShow(String i_sMessage, float time, int size)
    {
    	sm_activity.toastNotification(i_sMessage, time, size);
    }
    // -------------------------------------------
    
    public static void ToastHide()
    {
    	sm_activity.ToastHide();
    }
    // -------------------------------------------

    public static boolean isOnline()
    {
    	return sm_activity.isOnline();
    }
    // -------------------------------------------
    
    public static boolean HasExpansionPatch()
    {
    	return sm_activity.HasExpansionPatch();
    }
    // -------------------------------------------

    public static void ShowBrowser(String i_sUrl)
    {
    	sm_activity.showBrowser(i_sUrl);
    }    
    // -------------------------------------------

    public static void EnableInAppPurchases()
    {
    	sm_activity.enableInAppPurchases();
    }    
    // -------------------------------------------

	public static String GoogleUsername()
	{
		return sm_activity.GoogleUsername();
	}
	// -------------------------------------------

	public static String CountryIsoCode()
	{
		return sm_activity.countryIsoCode();
	}
	// -------------------------------------------

	public static String MarketReferrer()
	{
		return sm_activity.MarketReferrer();
	}
	// -------------------------------------------

	public static String ActualLanguage()
	{
		return sm_activity.actualLanguage();
	}
	// -------------------------------------------

	public static int ActualUpTime()
	{
		// The cast keeps only the low 32 bits of the milliseconds since boot, so after 2147483647
		// ms, just under 24.9 days of uptime, the value wraps to negative.
		return (int)SystemClock.elapsedRealtime();
	}
	// -------------------------------------------
	
	public static boolean IsWifiConnected()
	{
		return sm_activity.isWifiConnected();
	}
	// -------------------------------------------
	
	public static String[] DownloadManagerProperties()
	{
		return sm_activity.downloadManagerProperties();
	}
    // -------------------------------------------
	
	
    static void ShowOfferWall(String promoId, String offerWallElementId, String productMarketId, int productCount)
    {
    	sm_activity.ShowOfferWall(promoId, offerWallElementId, productMarketId, productCount);
    }
    // -------------------------------------------

    public static String GetPushWooshRegistrationId()
    {
    	Log.e(LOG_TAG, "Failed to get Pushwoosh registration id - there is no Pushwoosh");
    	
    	return "";
    }
    // -------------------------------------------

    public static void ShowProgressView(final float i_fProgress)
    {
    	Log.d(LOG_TAG, "qqq: ncr, ShowProgressView, " + i_fProgress + " begin ");
    	// Posting runs the update on the Handler's thread, not the caller's; the final parameter
    	// lets the Runnable capture the progress value.
    	mHandler.post(new Runnable()
    	{
    		public void run()
    		{
    			sm_activity.ShowProgressView(i_fProgress);
    		}
    	});
    }
    // -------------------------------------------
    
    // Google Play
    // ============================
    static void GooglePlay_Login()
    {
    	// Both Google Play methods are no-ops when the activity has no manager.
    	if(sm_activity.GetGooglePlayManager() != null)
    		sm_activity.GetGooglePlayManager().login();
    }
    // ============================
    
    // Google Play
    // ============================
    static void GooglePlay_Logout()
    {
    	if(sm_activity.GetGooglePlayManager() != null)
    		sm_activity.GetGooglePlayManager().logout();
    }
    // ============================
    

    public static <T> boolean isContains(T[] array, T val)
    {
    	// Null elements are skipped, so searching for null always returns false; a null array
    	// throws NullPointerException.
    	for (T t : array)
    	{
    		if(t != null && t.equals(val))
   			{
   				return true;
   			}
		}
    	return false;
    }

    /**
     * Method that validates isoAbbr and finds actual value in iso3Country or country code field.
     * In case of match the system sets the StringBuilder to actual country.
     */
    public static boolean isValidIsoCountry(String isoAbbr,
    		StringBuilder result)
    {
    	// The builder is cleared first, so after a false return it holds an empty string.
    	result.setLength(0);
    	String [] isos = Locale.getISOCountries();
    	for (String iso : isos)
    	{
    		Locale loc = new Locale("", iso);
    		// Accepts either the three-letter or the two-letter code, and always writes the
    		// two-letter form: "RUS" and "RU" both give "RU".
    		if(loc.getISO3Country().equals(isoAbbr) || loc.getCountry().equals(isoAbbr))
    		{
    			result.append(loc.getCountry());
    			return true;
    		}
		}
    	return false;
    }

    /**
     * Method that returns your region code (as example: "US" or "RU").
     * First of all the method checks if there is valid sim card installed into device and 
     * obtains correctly working region.
     * In case of problems the method checks prefered locale set by user.
     */
    public static String getDeviceRegionBySim()
    {
    	Configuration conf = sm_activity.getResources().getConfiguration();
    	// Read before the try so the locale fallback at the end still works if the telephony calls
    	// throw.
    	Locale locale = conf.locale;
    	
    	try {	        	
    		TelephonyManager mngr = (TelephonyManager)sm_activity.getSystemService(MainActivity.TELEPHONY_SERVICE);
        	// SIM country codes are lowercase two-letter codes, hence the toUpperCase before
        	// matching, for example "ru" becomes "RU".
        	String originCountry = mngr.getSimCountryIso();
        	StringBuilder myRegion = new StringBuilder();
        	if(originCountry != null)
    		{
        		if(isValidIsoCountry(originCountry.toUpperCase(), myRegion))
        		{
        			return myRegion.toString();
        		}
    		}
        	// The network country is consulted only when the SIM gave nothing usable, and only on
        	// non-CDMA phones.
        	if(mngr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
        	{
        		originCountry = mngr.getNetworkCountryIso();
        		if(originCountry != null)
        		{
        			if(isValidIsoCountry(originCountry.toUpperCase(), myRegion))
            		{
            			return myRegion.toString();
            		}
        		}
        	}
    	}
    	catch(Exception e)
    	{
    		// Any exception is logged and the method falls through to the locale's country.
    		Log.e(LOG_TAG, e.getLocalizedMessage());
    	}
    	// The configuration locale's country, which can be an empty string when the locale has no
    	// region.
    	return locale.getCountry();
    }
    
    /**
     * Method returns all supported regions. All regions represented by value like:
     * "US", "GB" (UK) etc.
     */
    public static String[] getAllRegions() 
    {
    	return Locale.getISOCountries();	
    }
    
    /**
     * Method returns region name based on english region identification and result required locale
     */
    public static byte [] getRegionName(String region, String result)
    {
    	// Only the part before the first hyphen is used as the language: "ru-RU" gives "ru", and a
    	// string without a hyphen is used whole.
    	String locale = result.split("-")[0];
    	Locale curLoc = new Locale("", region);
    	String regionKey = curLoc.getDisplayCountry(new Locale(locale));
    	// getDisplayCountry returns the code itself when it has no name for the region, so that
    	// case yields an empty array.
    	if(!regionKey.equals(region))
    	{
    		try 
    		{
    			// UTF-32 uses four bytes per code point, so "Germany" (for region "DE" and
    			// language "en") returns 28 bytes.
    			return regionKey.getBytes("UTF-32");
			} 
    		catch (UnsupportedEncodingException e) 
    		{
    			e.printStackTrace();
			}
    	}
    	// Returned both when no name is known and when the encoding is unavailable.
    	return new byte[0];
    }
    
    /**
     * Method returns the deeplink scheme from the Marketing manager.
     * A deeplink scheme stored by the Deeplink receiver is erased from the app and
     * from the shared preferences.
     */
    public static String getDeepLinkScheme()
    {
    	// Read from MarketingManager before the stored copy is cleared, so this call still returns
    	// the scheme.
    	String deeplink = MarketingManager.instance().getDeepLinkScheme();
    	GameApp context = sm_activity.getApp();
		if(context != null && !TextUtils.isEmpty(context.getDeeplinkScheme()))
		{
			// Clears both the in-memory value and the "deeplinkscheme" preference; nothing is
			// written when the stored value is already empty.
			context.setDeeplinkScheme("");
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sm_activity);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("deeplinkscheme", "");
			// commit writes synchronously, so the cleared value is on disk before the method
			// returns.
			editor.commit();
		}
    	return deeplink;
    }
    
    /**
     * Return device hardware board name.
     */
    public static String getDeviceName()
    {
    	return android.os.Build.DEVICE;
    }
    
    /**
     * Return device model name.
     */
    public static String getDeviceHardwareVersion()
    {
    	return android.os.Build.MODEL;
    }
    
    /**
     * Method returns the device manufacturer.
     */
    public static String getManufacture()
    {
    	return Build.MANUFACTURER;
    }
    
    /**
     * Method returns system locale in form 'xx_XX' (example: en_US)
     */
    public static String getSystemRegionLocale()
    {
    	// Language plus uppercased country, for example "en_US"; a locale with no country gives
    	// "en_".
    	return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry().toUpperCase();
    }
    
    /**
     * Metod returns system locale in lower case format.
     */
    public static String getSystemLocale()
    {
    	return Locale.getDefault().getLanguage().toLowerCase();
    }
    
    /**
     * Returns session key for queries to server statistic
     */
    public static String getSessionId()
    {
    	// A new random UUID on every call, so repeated calls never return the same session key.
    	UUID uuid = UUID.randomUUID();
    	return uuid.toString();
    }
    
    /**
     * Return statistic server address from the "client_url" string resource, or an empty string.
     */
    public static String getClientStatisticUrl()
    {
    	int resIdClientUrl = sm_activity.getResources().getIdentifier("client_url", "string", sm_activity.getPackageName());
    	// getIdentifier returns 0 when no such string resource exists in the package, which maps
    	// to an empty string.
    	return (resIdClientUrl != 0)? sm_activity.getResources().getString(resIdClientUrl): "";
    }
    
    public static String getSystemTimeOffset()
    {
    	// The calendar only supplies the current instant; its GMT zone does not affect the
    	// formatted output.
    	Calendar myCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
    	Date myDate = myCal.getTime();
    	
    	// "Z" formats in the default time zone, so the result is its RFC 822 offset, for example
    	// "+0300" for UTC+3 or "-0500" for UTC-5.
    	SimpleDateFormat sdf = new SimpleDateFormat( "Z" );
    	return sdf.format(myDate);
    }
    
    /**
     * Android version for online statistic
     */
    public static String getOperatingSystemVersion()
    {
    	Log.d(LOG_TAG, "getOperatingSystemVersion = " + Build.VERSION.RELEASE);
    	return Build.VERSION.RELEASE;
    }

    public static String getDeviceType()
    {
    	// Always returns "UNKNOWN".
    	return "UNKNOWN";
    }
}
