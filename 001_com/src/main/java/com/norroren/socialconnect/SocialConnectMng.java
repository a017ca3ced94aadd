/*
 * Connects a game to optional per-network social helpers and hands their results to native code.
 * onCreateApplication reads bool resources from the app package to decide which helpers to create.
 * Every later call, from lifecycle forwarding to login, sharing and friend queries, skips a helper
 * that was left null. Each request carries an int network code that ProfileType turns into a case,
 * and an unknown code becomes DEFAULT, which does nothing. Results come back through the
 * social...Callback methods, which pass their arguments to native functions. onCreateApplication
 * has to run first, since a helper that was never created is never reached.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.norroren.GameView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SocialConnectMng {
    private static final String LOG_TAG = "SocialConnectMng";

    /**
     * Created lazily by instance(); this one object holds all helper and host state, so every
     * caller works with the same helpers.
     */
    private static SocialConnectMng mInstance = null;
    /**
     * Each helper stays null unless its resource flag exists and is true, and null means the
     * network is off for the rest of the run.
     */
    private FacebookSC mFacebook = null;
    private OdnoklassnikiSC mOdnoklassniki = null;
    private VkSC mVk = null;

    /**
     * The constructor is private, so instance() is the only way to get the object.
     */
    private SocialConnectMng() {
    }

    public static SocialConnectMng instance() {
        if (mInstance == null) {
            mInstance = new SocialConnectMng();
        }
        return mInstance;
    }

    /**
     * These are filled by onCreateApplication, SetActivity and SetNativeCaller, and their getters
     * return null until then.
     */
    private Application mApplication = null;
    private Activity mActivity = null;
    private GameView mNativeCaller = null;

    public void onCreateApplication(Application app) {
        mApplication = app;
        Context appContext = app.getApplicationContext();
        Resources resources = appContext.getResources();
        // getIdentifier returns 0 when the package defines no such resource, so a missing flag
        // leaves the helper off and getBoolean is never called with a bad id.
        int id = resources.getIdentifier("facebook_enabled", "bool", appContext.getPackageName());
        if (id != 0) {
            boolean facebookEnabled = appContext.getResources().getBoolean(id);
            if (facebookEnabled) {
                mFacebook = new FacebookSC();
                // The helper gets the Application at creation, before any Activity has been handed
                // over.
                mFacebook.onCreateApplication(app);
            }
        }
        id = resources.getIdentifier("twitter_enabled", "bool", appContext.getPackageName());
        if (id != 0) {
            // currently no support for twitter
            appContext.getResources().getBoolean(id);
        }

        id = resources.getIdentifier("odnoklassniki_enabled", "bool", appContext.getPackageName());
        if (id != 0) {
            boolean odnoklassnikiEnabled = appContext.getResources().getBoolean(id);
            if (odnoklassnikiEnabled) {
                mOdnoklassniki = new OdnoklassnikiSC();
                mOdnoklassniki.onCreateApplication(app);
            }
        }

        id = resources.getIdentifier("vk_enabled", "bool", appContext.getPackageName());
        if (id != 0) {
            boolean vkEnabled = appContext.getResources().getBoolean(id);
            if (vkEnabled) {
                mVk = new VkSC();
                mVk.onCreateApplication(app);
            }
        }
    }

    /**
     * Stores the activity and passes it to each enabled helper. Helpers receive the Activity only
     * through this call, so it must come after onCreateApplication, or the helpers do not yet
     * exist to receive it.
     */
    public void SetActivity(Activity activity) {
        mActivity = activity;
        if (mFacebook != null) {
            mFacebook.onSetActivity(activity);
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onSetActivity(activity);
        }
        if (mVk != null) {
            mVk.onSetActivity(activity);
        }
    }

    /**
     * Only stored here; nothing in this class calls into the GameView, and GetNativeCaller returns
     * it as given.
     */
    public void SetNativeCaller(GameView game_view) {
        mNativeCaller = game_view;
    }

    public FacebookSC GetFacebookSC() {
        return mFacebook;
    }

    public OdnoklassnikiSC GetOdnoklassnikiSC() {
        return mOdnoklassniki;
    }

    public VkSC GetVkSC() {
        return mVk;
    }

    public Application GetApplication() {
        return mApplication;
    }

    public Activity GetActivity() {
        return mActivity;
    }

    public GameView GetNativeCaller() {
        return mNativeCaller;
    }

    /**
     * This and the lifecycle methods below forward the same call to whichever helpers exist,
     * always in the order Facebook, Odnoklassniki, VK. They are meant to be called from the host
     * Activity's matching callbacks.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (mFacebook != null) {
            mFacebook.onCreate(savedInstanceState);
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onCreate(savedInstanceState);
        }
        if (mVk != null) {
            mVk.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        if (mFacebook != null) {
            mFacebook.onStart();
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onStart();
        }
        if (mVk != null) {
            mVk.onStart();
        }
    }

    public void onResume() {
        if (mFacebook != null) {
            mFacebook.onResume();
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onResume();
        }
        if (mVk != null) {
            mVk.onResume();
        }
    }

    public void onPause() {
        if (mFacebook != null) {
            mFacebook.onPause();
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onPause();
        }
        if (mVk != null) {
            mVk.onPause();
        }
    }

    public void onStop() {
        if (mFacebook != null) {
            mFacebook.onStop();
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onStop();
        }
        if (mVk != null) {
            mVk.onStop();
        }
    }

    public void onDestroy() {
        if (mFacebook != null) {
            mFacebook.onDestroy();
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onDestroy();
        }
        if (mVk != null) {
            mVk.onDestroy();
        }
    }

    /**
     * Every enabled helper sees every result whatever its requestCode, so telling one network's
     * codes from another's is left to the helpers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFacebook != null) {
            mFacebook.onActivityResult(requestCode, resultCode, data);
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onActivityResult(requestCode, resultCode, data);
        }
        if (mVk != null) {
            mVk.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * All enabled helpers write into the same outState bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (mFacebook != null) {
            mFacebook.onSaveInstanceState(outState);
        }
        if (mOdnoklassniki != null) {
            mOdnoklassniki.onSaveInstanceState(outState);
        }
        if (mVk != null) {
            mVk.onSaveInstanceState(outState);
        }
    }

    // social functions
    enum ProfileType {
        /**
         * These ints are the network codes callers pass as typeValue. For example, 2 decodes to
         * VK, while 7 matches nothing and decodes to DEFAULT.
         */
        DEFAULT(0),
        FACEBOOK(1),
        VK(2),
        ODNOKLASSNIKI(3),
        TWITTER(4);// currently no support
        private int value;

        ProfileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Plain equality on the stored code, used by getValue(int) to test each constant.
         */
        public boolean compare(int val) {
            return this.value == val;
        }

        /**
         * Scans values() in declaration order and returns the first match. The codes are distinct,
         * so at most one constant matches, and any other int, such as -1, yields DEFAULT rather
         * than null.
         */
        public static ProfileType getValue(int v) {
            ProfileType[] items = ProfileType.values();
            for (int i = 0; i < items.length; ++i) {
                if (items[i].compare(v)) {
                    return items[i];
                }
            }
            return ProfileType.DEFAULT;
        }
    }

    /**
     * The dispatch methods from here on share one shape: decode typeValue, call the matching
     * helper if it exists, and otherwise do nothing. DEFAULT and TWITTER (4) both fall to the
     * default branch.
     */
    public void WakeUp(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.WakeUp();
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.WakeUp();
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.WakeUp();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns nothing; whether the login succeeded is not reported here.
     */
    public void Login(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.Login();
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.Login();
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.Login();
                }
                break;
            default:
                break;
        }
    }

    public void Logout(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.Logout();
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.Logout();
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.Logout();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the void dispatchers, this returns a value directly. A disabled network, DEFAULT or
     * TWITTER yields an empty string, while an enabled helper's value is returned as it comes.
     */
    public String GetAccessToken(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    return mFacebook.GetAccessToken();
                }
                break;
            case VK:
                if (mVk != null) {
                    return mVk.GetAccessToken();
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    return mOdnoklassniki.GetAccessToken();
                }
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Takes a user id instead of a network code, because only the Facebook helper is asked for
     * avatars. Nothing is returned, and the call is dropped when Facebook is off.
     */
    public void GetFacebookAvatar(String id) {
        FacebookSC facebook = GetFacebookSC();
        if (facebook != null) {
            facebook.getFacebookAvatarUrl(id);
        }
    }

    /**
     * Only ODNOKLASSNIKI can give a non-empty value, from the helper's GetSecretToken. Every other
     * code, including an unknown one decoded as DEFAULT, returns an empty string, and so does
     * ODNOKLASSNIKI when its helper is absent.
     */
    public String GetSecret(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case DEFAULT:
                return "";
            case FACEBOOK:
                return "";
            case VK:
                return "";
            case ODNOKLASSNIKI:
                OdnoklassnikiSC odnoklassniki = GetOdnoklassnikiSC();
                if (odnoklassniki == null) {
                    return "";
                } else {
                    return odnoklassniki.GetSecretToken();
                }
            case TWITTER:
                return "";
        }
        // No enum value reaches this line, because every constant has a case, but the language
        // still requires a return after the switch.
        return "";
    }

    /**
     * Returns nothing; whatever the helper produces is not passed back through this method.
     */
    public void GetUserName(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.GetUserName();
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.GetUserName();
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.GetUserName();
                }
                break;
            default:
                break;
        }
    }

    /**
     * VK has no separate invite call, so its GetFriendList takes a flag: false here for the friend
     * list, true in GetFriendInviteList below.
     */
    public void GetFriendList(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.GetFriendList();
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.GetFriendList(false);
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.GetFriendList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * For Facebook and Odnoklassniki this calls a dedicated invite method, while VK reuses
     * GetFriendList with true.
     */
    public void GetFriendInviteList(int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.GetFriendInviteList();
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.GetFriendList(true);
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.GetFriendInviteList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The four strings reach whichever helper is chosen unchanged and in the same order.
     */
    public void Share(String title, String url, String imgTitle, String imgUrl, int typeValue) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.Share(title, url, imgTitle, imgUrl);
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.Share(title, url, imgTitle, imgUrl);
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.Share(title, url, imgTitle, imgUrl);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Facebook gets the whole id array, url and multipleRequests. Odnoklassniki gets the array and
     * the flag but not url. VK gets only friend_ids[0] and pushText, so for VK the array must hold
     * at least one id; for example, {"a","b"} sends only to "a".
     */
    public void SendAppRequest(String[] friend_ids, String pushText, String url, int typeValue, boolean multipleRequests) {
        ProfileType type = ProfileType.getValue(typeValue);
        switch (type) {
            case FACEBOOK:
                if (mFacebook != null) {
                    mFacebook.SendAppRequest(friend_ids, pushText, url, multipleRequests);
                }
                break;
            case VK:
                if (mVk != null) {
                    mVk.SendAppRequest(friend_ids[0], pushText);
                }
                break;
            case ODNOKLASSNIKI:
                if (mOdnoklassniki != null) {
                    mOdnoklassniki.SendAppRequest(friend_ids, pushText, multipleRequests);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The callbacks from here on are the return path for results. Each one forwards its arguments
     * unchanged to the native method of the same role.
     */
    public void socialWakeUpCallback(boolean result, String social_id) {
        nativeOnSocialWakeUp(result, social_id);
    }

    public void socialLoginCallback(boolean result, String user_id) {
        nativeOnSocialLogin(result, user_id);
    }

    public void socialLogoutCallback() {
        nativeOnSocialLogout();
    }

    /**
     * Catches both RuntimeException and UnsatisfiedLinkError, which is raised when the native
     * method has no linked implementation. The error is recorded with Crashlytics and logged, so
     * it does not propagate back into the calling helper.
     */
    public void socialAccessTokenChangedCallback(String token, int social) {
        try {
            nativeOnSocialAccessTokenChanged(token, social);
        } catch (RuntimeException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(LOG_TAG, "c++ lib not loaded before " + ex.getLocalizedMessage());
        } catch (UnsatisfiedLinkError ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(LOG_TAG, "c++ lib not loaded before " + ex.getLocalizedMessage());
        }
    }

    /**
     * Catches only RuntimeException, which is logged and reported without being rethrown; other
     * callbacks in this block pass exceptions straight back to their caller.
     */
    public void socialUserNameCallback(boolean result, String user_name) {
        try {
            nativeOnSocialUserName(result, user_name);
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, ex.toString());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public void socialUserAvatarUrlCallback(boolean result, String user_id, String user_avatar_url) {
        nativeOnSocialUserAvatarUrl(result, user_id, user_avatar_url);
    }

    /**
     * The three arrays go to native code as given; this method neither checks nor reshapes them.
     */
    public void socialFriendListCallback(boolean result, String[] friend_ids, String[] friend_names, String[] friend_avatar_urls) {
        nativeOnSocialFriendList(result, friend_ids, friend_names, friend_avatar_urls);
    }

    public void socialFriendInviteListCallback(boolean result, String[] friend_ids, String[] friend_names, String[] friend_avatar_urls) {
        nativeOnSocialFriendInviteList(result, friend_ids, friend_names, friend_avatar_urls);
    }

    public void socialShareCallback(boolean result) {
        nativeOnSocialShare(result);
    }

    /**
     * reqIds is passed on as the helper produced it, together with the success flag.
     */
    public void socialSendAppRequestCallback(boolean result, String[] reqIds) {
        nativeOnSocialSendAppRequest(result, reqIds);
    }

    /**
     * Purchase and event logging below goes only to the Facebook helper, and is skipped without
     * any signal when Facebook is disabled.
     */
    public void logPurchase(float amount) {
        if (mFacebook != null) {
            mFacebook.logPurchase(amount);
        }
    }

    public void logCustomEvent(String event) {
        if (mFacebook != null) {
            mFacebook.logCustomEvent(event);
        }
    }

    public void logTotalPurchase(float total) {
        if (mFacebook != null) {
            mFacebook.logTotalPurchase(total);
        }
    }

    // social native functions
    private native void nativeOnSocialWakeUp(boolean result, String social_id);

    /**
     * These methods are declared without bodies. Each is bound at run time to a function in a
     * loaded native library, and calling one before that binding exists raises
     * UnsatisfiedLinkError.
     */
    private native void nativeOnSocialLogin(boolean result, String user_id);

    private native void nativeOnSocialLogout();

    private native void nativeOnSocialAccessTokenChanged(String token, int social);

    private native void nativeOnSocialUserName(boolean result, String user_name);

    private native void nativeOnSocialUserAvatarUrl(boolean result, String user_id, String user_avatar_url);

    private native void nativeOnSocialFriendList(boolean result, String[] friend_ids, String[] friend_names, String[] friend_avatar_urls);

    private native void nativeOnSocialFriendInviteList(boolean result, String[] friend_ids, String[] friend_names, String[] friend_avatar_urls);

    private native void nativeOnSocialShare(boolean result);

    private native void nativeOnSocialSendAppRequest(boolean result, String[] reqIds);
}
