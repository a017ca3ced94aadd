/*
 * Routes social-network requests from the game to whichever of four network wrappers (Facebook,
 * Twitter, Odnoklassniki, VK) are enabled, and passes their results back to native code.
 * onCreateApplication reads a bool resource per network and builds only the wrappers whose flag is
 * present and true. Activity binding, lifecycle forwards and profile-based requests then reach
 * those wrappers and skip the null ones. Requests choose a network by an integer profile code
 * mapped through ProfileType, and unknown codes fall back to DEFAULT, which does nothing. The one
 * shared object comes from instance(), and onCreateApplication has to run first or every later
 * call finds all wrappers null and does nothing.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.welberex.GameView;

/**
 * A null network field means that network is disabled, and every method checks for null before
 * delegating, so callers never need to test which networks exist.
 */
public class SocialConnectMng
{      
	private final static String LOG_TAG = "SocialConnectMng";
	
	//==============================================
	// PUBLIC METHODS
	
    public static SocialConnectMng instance()
    {
        // Created lazily on the first call; every later call returns the same object, so all
        // wrappers and callbacks share one state.
        if(mInstance == null) mInstance = new SocialConnectMng();
        return mInstance;
    }
    
    //--------------------------------------------------------------
    public void onCreateApplication(Application app)
    {
    	mApplication = app;
    	
    	// The application context's package name is used so that resources are looked up in the
    	// app's own package, where the flags are expected.
    	Context context = mApplication.getApplicationContext();
    	Resources resources = context.getResources();
    	
    	// getIdentifier returns 0 when no bool named facebook_enabled exists, so a missing flag
    	// counts as disabled, the same as a false one; only a present true flag creates the
    	// wrapper.
    	int id = resources.getIdentifier("facebook_enabled", "bool", context.getPackageName());
    	if(id != 0 && context.getResources().getBoolean(id) == true)
    	{
    		// The wrapper is built and then handed the Application at once, so it is set up before
    		// SetActivity or any lifecycle forward reaches it.
    		mFacebook = new FacebookSC();
    		mFacebook.onCreateApplication(mApplication);
    	}
    	
    	// Twitter, Odnoklassniki and VK repeat the same check with their own flag names; each flag
    	// is independent, so any mix of networks, or none, can be enabled.
    	id = resources.getIdentifier("twitter_enabled", "bool", context.getPackageName());
    	if(id != 0 && context.getResources().getBoolean(id) == true)
    	{
    		mTwitter = new TwitterSC();
    		mTwitter.onCreateApplication(mApplication);
    	}
    	
    	id = resources.getIdentifier("odnoklassniki_enabled", "bool", context.getPackageName());
    	if(id != 0 && context.getResources().getBoolean(id) == true)
    	{
    		mOdnoklassniki = new OdnoklassnikiSC();
    		mOdnoklassniki.onCreateApplication(mApplication);
    	}
    	
    	id = resources.getIdentifier("vk_enabled", "bool", context.getPackageName());
    	if(id != 0 && context.getResources().getBoolean(id) == true)
    	{
    		mVk = new VkSC();
    		mVk.onCreateApplication(mApplication);
    	}
    }
    
    //--------------------------------------------------------------
    public void SetActivity(Activity activity)
    {
    	// The activity is stored even when no network is enabled, so GetActivity works on its own;
    	// it is then passed to every enabled wrapper.
    	mActivity = activity;
    	
    	// Should be called after onCreateApplication: wrappers created later would not be given
    	// this activity, because it is only passed on here.
    	if(mFacebook != null)
    		mFacebook.onSetActivity(mActivity);
    	if(mTwitter != null)
    		mTwitter.onSetActivity(mActivity);
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onSetActivity(mActivity);
    	if(mVk != null)
    		mVk.onSetActivity(mActivity);
    }
    
    //--------------------------------------------------------------
    public void SetNativeCaller(GameView nativeCaller)
    {
    	// Only stored here and handed out by GetNativeCaller; the native callbacks below do not go
    	// through it.
    	mNativeCaller = nativeCaller;
    }
    
    //--------------------------------------------------------------
    public FacebookSC GetFacebookSC()
    {
    	// Returns null when Facebook is disabled or onCreateApplication has not run, so callers
    	// must check the result; the other getters behave the same way.
    	return mFacebook;
    }
    
    //--------------------------------------------------------------
    public TwitterSC GetTwitterSC()
    {
    	return mTwitter;
    }
    
    //--------------------------------------------------------------
    public OdnoklassnikiSC GetOdnoklassnikiSC()
    {
    	return mOdnoklassniki;
    }
    
    //--------------------------------------------------------------
    public VkSC GetVkSC()
    {
    	return mVk;
    }
    
    //--------------------------------------------------------------
    public Application GetApplication()
    {
    	return mApplication;
    }
    
    //--------------------------------------------------------------
    public Activity GetActivity()
    {
    	return mActivity;
    }
    
    //--------------------------------------------------------------
    public GameView GetNativeCaller()
    {
    	return mNativeCaller;
    }
    
    //--------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState)
    {
    	// Each lifecycle forward calls the enabled wrappers in the same fixed order: Facebook,
    	// Twitter, Odnoklassniki, then VK.
    	if(mFacebook != null)
    		mFacebook.onCreate(savedInstanceState);
    	if(mTwitter != null)
    		mTwitter.onCreate(savedInstanceState);
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onCreate(savedInstanceState);
    	if(mVk != null)
    		mVk.onCreate(savedInstanceState);
    }
    
    //--------------------------------------------------------------
    public void onStart()
    {
    	if(mFacebook != null)
    		mFacebook.onStart();
    	if(mTwitter != null)
    		mTwitter.onStart();
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onStart();
    	if(mVk != null)
    		mVk.onStart();
    }
    
    //--------------------------------------------------------------
    public void onResume()
    {
    	if(mFacebook != null)
    		mFacebook.onResume();
    	if(mTwitter != null)
    		mTwitter.onResume();
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onResume();
    	if(mVk != null)
    		mVk.onResume();
    }
    
    //--------------------------------------------------------------
    public void onPause()
    {
    	if(mFacebook != null)
    		mFacebook.onPause();
    	if(mTwitter != null)
    		mTwitter.onPause();
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onPause();
    	if(mVk != null)
    		mVk.onPause();
    }
    
    //--------------------------------------------------------------
    public void onStop()
    {
    	if(mFacebook != null)
    		mFacebook.onStop();
    	if(mTwitter != null)
    		mTwitter.onStop();
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onStop();
    	if(mVk != null)
    		mVk.onStop();
    }
    
    //--------------------------------------------------------------
    public void onDestroy()
    {
    	if(mFacebook != null)
    		mFacebook.onDestroy();
    	if(mTwitter != null)
    		mTwitter.onDestroy();
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onDestroy();
    	if(mVk != null)
    		mVk.onDestroy();
    }
    
    //--------------------------------------------------------------
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every enabled wrapper gets the same result with unchanged arguments, whichever network
		// started the activity, so each wrapper has to ignore request codes that are not its own.
		if(mFacebook != null)
			mFacebook.onActivityResult(requestCode, resultCode, data);
		if(mTwitter != null)
			mTwitter.onActivityResult(requestCode, resultCode, data);
		if(mOdnoklassniki != null)
			mOdnoklassniki.onActivityResult(requestCode, resultCode, data);
		if(mVk != null)
			mVk.onActivityResult(requestCode, resultCode, data);
	}
	
    //--------------------------------------------------------------
    public void onSaveInstanceState(Bundle outState)
    {
    	// All enabled wrappers write into the one shared Bundle, so the keys they use must not
    	// collide.
    	if(mFacebook != null)
    		mFacebook.onSaveInstanceState(outState);
    	if(mTwitter != null)
    		mTwitter.onSaveInstanceState(outState);
    	if(mOdnoklassniki != null)
    		mOdnoklassniki.onSaveInstanceState(outState);
    	if(mVk != null)
    		mVk.onSaveInstanceState(outState);
    }
    
    //--------------------------------------------------------------
    public void WakeUp(int profile)
    {
    	// getValue never returns null (unknown codes give DEFAULT), so the switch cannot fail on a
    	// null enum; for example, profile 2 reaches VK and profile 9 reaches the default branch
    	// and does nothing.
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) mFacebook.WakeUp();
				break;
    		case VK:
    			if(mVk != null) mVk.WakeUp();
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.WakeUp();
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.WakeUp();
        		break;
			default:
				break;
    	}
    }
    
    //--------------------------------------------------------------
    public void Login(int profile)
    {
    	// Same dispatch as WakeUp: a known code whose network is disabled is a silent no-op, and
    	// no result or error is reported back.
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) mFacebook.Login();
				break;
    		case VK:
    			if(mVk != null) mVk.Login();
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.Login();
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.Login();
        		break;
			default:
				break;
    	}
    }
    
    //--------------------------------------------------------------
    public void Logout(int profile)
    {
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) mFacebook.Logout();
				break;
    		case VK:
    			if(mVk != null) mVk.Logout();
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.Logout();
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.Logout();
        		break;
			default:
				break;
    	}
    }
    
    //--------------------------------------------------------------
    public String GetAccessToken(int profile)
    {
    	// Returns "" for DEFAULT, for unknown codes and for disabled networks, so an empty string
    	// here cannot tell "not logged in" apart from "network off".
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) return mFacebook.GetAccessToken();
				break;
    		case VK:
    			if(mVk != null) return mVk.GetAccessToken();
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) return mOdnoklassniki.GetAccessToken();
    			break;
        	case TWITTER:
        		if(mTwitter != null) return mTwitter.GetAccessToken();
        		break;
        	case DEFAULT:
        		// DEFAULT returns early; without this case it would still fall through to the
        		// final return "" with the same result.
        		return "";
			default:
				break;
    	}
    	
    	return "";
    }
    
    //--------------------------------------------------------------
    public void GetTwitterAvatar(String userId)
    {
    	// Twitter only, and nothing is returned here; if Twitter is disabled the call does
    	// nothing.
    	if(mTwitter != null) mTwitter.GetAvatarUrl(userId);
    }
    
    //--------------------------------------------------------------
    public String GetSecret(int profile)
    {
    	// Only Odnoklassniki and Twitter supply a secret, and they use different wrapper methods
    	// for it; Facebook, VK, DEFAULT and unknown codes all return "".
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
    		case ODNOKLASSNIKI:
    			if(mOdnoklassniki == null) return "";
    			return mOdnoklassniki.GetSecretToken();
    		case TWITTER:
    			if(mTwitter == null) return "";
    			return mTwitter.GetSecret();
			default:
				break;
    	}
    	
    	return "";
    }
    
    //--------------------------------------------------------------
    public void GetUserName(int profile)
    {
    	// Nothing is returned directly; whatever the wrapper produces has to come back by its own
    	// route, such as socialUserNameCallback.
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) mFacebook.GetUserName();
				break;
    		case VK:
    			if(mVk != null) mVk.GetUserName();
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.GetUserName();
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.GetUserName();
        		break;
			default:
				break;
    	}
    }
    
    //--------------------------------------------------------------
    public void GetFriendList(int profile)
    {
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) mFacebook.GetFriendList();
				break;
    		case VK:
    			// VK uses a single method for both lists, and the flag picks which one: false here
    			// for friends, true in GetFriendInviteList for invite candidates.
    			if(mVk != null) mVk.GetFriendList(false);
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.GetFriendList();
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.GetFriendList();
        		break;
			default:
				break;
    	}
    }
    
    //--------------------------------------------------------------
    public void GetFriendInviteList(int profile)
    {
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				// Facebook, Odnoklassniki and Twitter each have a separate invite-list method,
				// unlike VK's flag.
				if(mFacebook != null) mFacebook.GetFriendInviteList();
				break;
    		case VK:
    			if(mVk != null) mVk.GetFriendList(true);
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.GetFriendInviteList();
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.GetFriendInviteList();
        		break;
			default:
				break;
    	}
    }
    
    //--------------------------------------------------------------
    public void Share(String link, String text, String button_caption, String image_path, int profile)
    {
    	// All four networks get the same four arguments; each wrapper decides which of them it
    	// uses.
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) mFacebook.Share(link, text, button_caption, image_path);
				break;
    		case VK:
    			if(mVk != null) mVk.Share(link, text, button_caption, image_path);
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.Share(link, text, button_caption, image_path);
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.Share(link, text, button_caption, image_path);
        		break;
			default:
				break;
    	}
    }
    
    //--------------------------------------------------------------
    public void SendAppRequest(String[] ids, String text, String message, int profile, boolean is_to_all)
    {
    	// Each network takes a different subset of the arguments: Facebook gets all of them except
    	// the profile, Odnoklassniki drops message, Twitter drops is_to_all, and VK gets only the
    	// first id and text.
    	ProfileType pt = ProfileType.getValue(profile);
    	switch (pt)
    	{
			case FACEBOOK:
				if(mFacebook != null) mFacebook.SendAppRequest(ids, text, message, is_to_all);
				break;
    		case VK:
    			// VK reads only ids[0], so for VK ids must hold at least one element; an empty
    			// array throws ArrayIndexOutOfBoundsException and a null one throws
    			// NullPointerException.
    			if(mVk != null) mVk.SendAppRequest(ids[0], text);
    			break;
        	case ODNOKLASSNIKI:
        		if(mOdnoklassniki != null) mOdnoklassniki.SendAppRequest(ids, text, is_to_all);
    			break;
        	case TWITTER:
        		if(mTwitter != null) mTwitter.SendAppRequest(ids, text, message);
        		break;
			default:
				break;
    	}
    }
    
    //==============================================
    // CALLBACKS
    
    //--------------------------------------------------------------
    public void socialWakeUpCallback(boolean success, String userId)
    {
    	// Each callback passes its arguments unchanged to the matching native method, so the
    	// native side gets exactly what the wrapper reported.
    	nativeOnSocialWakeUp(success, userId);
    }
    
    //--------------------------------------------------------------
    public void socialLoginCallback(boolean success, String userId)
    {
    	nativeOnSocialLogin(success, userId);
    }
    
    //--------------------------------------------------------------
    public void socialLogoutCallback()
    {
    	// No profile or success flag is passed, so the native side cannot tell from this call
    	// which network logged out.
    	nativeOnSocialLogout();
    }
    
    //--------------------------------------------------------------
    public void socialAccessTokenChangedCallback(String token, int profile)
    {
    	// Unlike the other callbacks, this one carries the profile code, using the ProfileType
    	// numbers 0 to 4.
    	nativeOnSocialAccessTokenChanged(token, profile);
    }
    
    //--------------------------------------------------------------
    public void socialUserNameCallback(boolean result, String userName)
    {
    	nativeOnSocialUserName(result, userName);
    }
    
    //--------------------------------------------------------------
    public void socialUserAvatarUrlCallback(boolean result, String userId, String url)
    {
    	nativeOnSocialUserAvatarUrl(result, userId, url);
    }
    
    //--------------------------------------------------------------
    public void socialFriendListCallback(boolean result, String[] ids, String[] names, String[] avatarUrls)
    {
    	// The three arrays are passed as given; their lengths and index alignment are whatever the
    	// calling wrapper produced.
    	nativeOnSocialFriendList(result, ids, names, avatarUrls);
    }
    
    //--------------------------------------------------------------
    public void socialFriendInviteListCallback(boolean result, String[] ids, String[] names, String[] avatarUrls)
    {
    	nativeOnSocialFriendInviteList(result, ids, names, avatarUrls);
    }
    
    //--------------------------------------------------------------
    public void socialShareCallback(boolean ok)
    {
    	nativeOnSocialShare(ok);
    }
    
    //--------------------------------------------------------------
    public void socialSendAppRequestCallback(boolean ok, String[] reqIds)
    {
    	// reqIds goes to native unchanged, including when ok is false.
    	nativeOnSocialSendAppRequest(ok, reqIds);
    }
    
    //--------------------------------------------------------------
    public void logPurchase(float amount)
    {
    	// Purchase and event logging goes to Facebook only; when Facebook is disabled all three
    	// logging methods do nothing.
    	if(mFacebook != null) mFacebook.logPurchase(amount);
    }
    
    //--------------------------------------------------------------
    public void logCustomEvent(String event)
    {
    	if(mFacebook != null) mFacebook.logCustomEvent(event);
    }
    
    //--------------------------------------------------------------
    public void logTotalPurchase(float amount)
    {
    	if(mFacebook != null) mFacebook.logTotalPurchase(amount);
    }
    
    //=========================================================================================
    // PRIVATE
    
    private static SocialConnectMng mInstance;
	/**
	 * Set by onCreateApplication and stays null until it runs.
	 */
	private Application mApplication = null;
	private Activity    mActivity    = null;
	private GameView    mNativeCaller= null;
	
	//--------------------------------------------------------------
	private FacebookSC      mFacebook      = null;
	private TwitterSC	    mTwitter       = null;
	private OdnoklassnikiSC mOdnoklassniki = null;
	private VkSC			mVk            = null;
	
	//--------------------------------------------------------------
	// C++ Function wrappers (Global Scope)
	native private void nativeOnSocialWakeUp(boolean result, String userId);
	native private void nativeOnSocialLogin(boolean result, String userId);
	native private void nativeOnSocialLogout();
	native private void nativeOnSocialAccessTokenChanged(String token, int profile);
	native private void nativeOnSocialUserName(boolean result, String userName);
	native private void nativeOnSocialUserAvatarUrl(boolean result, String userId, String url);
	native private void nativeOnSocialFriendList(boolean result, String[] ids, String[] names, String[] avatarUrls);
	native private void nativeOnSocialFriendInviteList(boolean result, String[] ids, String[] names, String[] avatarUrls);
	native private void nativeOnSocialShare(boolean ok);
	native private void nativeOnSocialSendAppRequest(boolean ok, String[] reqIds);
	//--------------------------------------------------------------
	
	//=========================================================================================
	enum ProfileType
	{
		/**
		 * The numbers are the profile codes passed across from native code; 0 is the fallback for
		 * any code not listed.
		 */
		DEFAULT(0),
		FACEBOOK(1),
		VK(2),
		ODNOKLASSNIKI(3),
		TWITTER(4);
		
		/**
		 * Set once by the constructor and only read after that.
		 */
		private int value;
		
		private ProfileType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
		
		public boolean compare(int val)
		{
			return this.value == val;
		}
		
		/**
		 * Linear scan over values() comparing codes: 3 returns ODNOKLASSNIKI, while -1 or 5 match
		 * nothing and return DEFAULT instead of null.
		 */
		public static ProfileType getValue(int val)
		{
			ProfileType[] pt = values();
			for(int i = 0;i < pt.length;i++)
				if(pt[i].compare(val)) return pt[i];
			return DEFAULT;
		}
	}
	// Singleton: obtain through instance()
	private SocialConnectMng(){}
}
