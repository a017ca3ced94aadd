/*
 * Connects the Facebook Android SDK to SocialConnectMng: the login, wake-up, user-name,
 * friend-list, share and app-request operations start SDK work and report their outcomes through
 * SocialConnectMng callbacks, most of them asynchronously. onCreateApplication must run first,
 * because it initializes the SDK and creates the CallbackManager. onCreate then registers the
 * dialogs with that manager, and onActivityResult feeds activity results back into it so the
 * registered callbacks fire. When a share can neither show the dialog nor rely on an existing
 * publish permission, its arguments are parked in mPendingShareData and a publish-permission login
 * is started; the login callbacks then replay the share or report it failed. The resumed flag
 * gates token-change reports, and the retry counter is shared across recursive wake-up attempts.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSC extends SocialConnectInstance {
    
    private static final String LOG_TAG = "FacebookSC";
    /**
     * Limits consecutive transient-error retries in WakeUp. With 3, the counter passes 0, 1 and 2
     * before the check fails, so one WakeUp call can issue up to four Graph requests before it
     * reports failure.
     */
    private static final int WAKE_UP_RETRIES = 3;
    /**
     * Requested by Login through logInWithReadPermissions.
     */
    private static final String[] READ_PERMISSIONS = {
            "public_profile",
            "user_friends",
    };
    /**
     * Share requests these when it cannot show the dialog, and hasPublishPermission requires every
     * entry to be granted.
     */
    private static final String[] PUBLISH_PERMISSIONS = {
            "publish_actions"
    };
    /**
     * Created once in onCreateApplication. The login, game-request and share callbacks all
     * register with this single instance, and onActivityResult forwards results to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Stays null until onCreate runs, and onDestroy dereferences it, so onCreate must come before
     * onDestroy.
     */
    private AccessTokenTracker mAccessTokenTracker = null;
    /**
     * Counts consecutive transient wake-up failures. It is reset to zero on success and on the
     * final failure, so the next WakeUp starts from zero.
     */
    private int mWakeUpRetries = 0;
    private GameRequestDialog mGameRequestDialog;
    private ShareDialog mShareDialog;
    /**
     * Set by onResume and cleared by onPause. While it is false, token changes are only logged and
     * are not passed on to SocialConnectMng.
     */
    private boolean isResumed = false;
    
 // Generic initialization
    @Override
    public void onCreateApplication(final Application app) {
        // The SDK is initialized first, before the logger and the login callback registration
        // below use it.
        FacebookSdk.sdkInitialize(app);
        mLogger = AppEventsLogger.newLogger(app);

        // Must exist before onCreate, which registers both dialogs with it.
        mCallbackManager = CallbackManager.Factory.create();

        // Setup login callbacks
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d(LOG_TAG, "Facebook login success. accessToken: " + loginResult.getAccessToken());
                        // Reports success with the user id of the newly granted token.
                        SocialConnectMng.instance().socialLoginCallback(true, loginResult.getAccessToken().getUserId());
                        // Called after the login callback, so SocialConnectMng hears about the
                        // login before any replayed share result.
                        handlePendingShareData(true);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(LOG_TAG, "Facebook login cancel");
                        // Cancel and error are reported the same way: failure with an empty user
                        // id, and any pending share also fails.
                        SocialConnectMng.instance().socialLoginCallback(false, "");
                        handlePendingShareData(false);
                    }

                    @Override
                    public void onError(final FacebookException exception) {
                        Log.e(LOG_TAG, "Facebook login error: " + exception);
                        SocialConnectMng.instance().socialLoginCallback(false, "");
                        handlePendingShareData(false);
                    }
                });
    }

 // Activity on create. Note! Don't forget to use GetActivity to pick up workable activity instance
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Setup requests callbacks
        mGameRequestDialog = new GameRequestDialog(GetActivity());
        // Dialog results reach mGameRequestCallback only through mCallbackManager, which relies on
        // onActivityResult forwarding.
        mGameRequestDialog.registerCallback(mCallbackManager, mGameRequestCallback);

        // Setup share callbacks
        mShareDialog = new ShareDialog(GetActivity());
        mShareDialog.registerCallback(mCallbackManager, mShareCallback);

        // Evaluated once, when the activity is created. Share reads this cached value to choose
        // between showing the dialog and requesting publish permissions.
        mCanPresentShareDialogWithLink = ShareDialog.canShow(ShareLinkContent.class);

        // Setup Access Token refresh tracker
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(final AccessToken oldToken, final AccessToken newToken) {
                Log.d(LOG_TAG, "Facebook token changed from: " + oldToken + " to: " + newToken);
                if(isResumed) {
                    // A cleared token (newToken is null) is reported as an empty string, together
                    // with the FACEBOOK profile type value so the manager knows the source.
                    SocialConnectMng.instance().socialAccessTokenChangedCallback(newToken != null ? newToken.getToken() : "", SocialConnectMng.ProfileType.FACEBOOK.getValue());
                }
            }
        };
    }

 // Activity on save state
    @Override
    public void onSaveInstanceState(final Bundle outState) {
    }

 // Set current activity
    @Override
    public void onSetActivity(final Activity activity) {
    }

 //called on start
    @Override
    public void onStart() {
    }

 // Activity on resume
    @Override
    public void onResume() {
        isResumed = true;
        // Reports an app activation to the SDK's event logging on every resume.
        AppEventsLogger.activateApp(GetApplication());
    }

 //called on pause
    @Override
    public void onPause() {
        isResumed = false;
    }

 //called on stop
    @Override
    public void onStop() {
    }

 // Activity on destroy
    @Override
    public void onDestroy() {
        // Stops token-change notifications once the activity is gone.
        mAccessTokenTracker.stopTracking();
    }

 // Activity on result
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Without this forwarding, none of the login, share or game-request callbacks registered
        // on mCallbackManager would receive results.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

 // Process wake up. Could be just implicit login process
    public void WakeUp() {
        Log.d(LOG_TAG, "Facebook process wakeUp");
        if (AccessToken.getCurrentAccessToken() != null) {
            Log.d(LOG_TAG, "Facebook wakeUp. Token is not null: " + AccessToken.getCurrentAccessToken());
            Log.d(LOG_TAG, "Facebook wakeUp. Process check old token");
            // An expired token is rejected locally, without a network call.
            if(AccessToken.getCurrentAccessToken().isDataAccessExpired()) {
                SocialConnectMng.instance().socialWakeUpCallback(false, "");
            } else {
                try {
                    GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                                              new GraphRequest.GraphJSONObjectCallback() {
                                                  @Override
                                                  public void onCompleted(JSONObject json, GraphResponse response) {
                                                      if (response.getError() == null) {
                                                          Log.d(LOG_TAG, "Facebook wakeUp success. Token is valid");
                                                          mWakeUpRetries = 0;
                                                          // Reads the current token again at completion rather
                                                          // than reusing the one passed to the request.
                                                          SocialConnectMng.instance().socialWakeUpCallback(true, AccessToken.getCurrentAccessToken().getUserId());
                                                      } else {
                                                          Log.d(LOG_TAG, "Facebook wakeUp error: " + response.getError());
                                                          // Transient errors start the whole check over,
                                                          // including the expiry test, up to WAKE_UP_RETRIES
                                                          // times in a row; every other error reports failure.
                                                          if (response.getError().getCategory() == FacebookRequestError.Category.TRANSIENT && mWakeUpRetries++ < WAKE_UP_RETRIES) {
                                                              Log.d(LOG_TAG, "Facebook - This error looks like temporary, retrying");
                                                              WakeUp();
                                                          } else {
                                                              mWakeUpRetries = 0;
                                                              SocialConnectMng.instance().socialWakeUpCallback(false, "");
                                                          }
                                                      }
                                                  }
                                              }
                    ).executeAsync();
                } catch (SecurityException e) {
                    Log.d(LOG_TAG, "Facebook wakeUp SecurityException " + e.getLocalizedMessage());
                }

            }
        } else {
            Log.d(LOG_TAG, "Facebook wakeUp. Token is null.");
            SocialConnectMng.instance().socialWakeUpCallback(false, "");
        }
    }
    
 // Process login using Facebook
    public void Login() {
        Log.d(LOG_TAG, "Facebook process login");
        // Opens the login UI. The outcome arrives in the callbacks registered in
        // onCreateApplication, by way of onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(GetActivity(),
                                                            Arrays.asList(READ_PERMISSIONS));
    }
    
 // Process logout
    public void Logout() {
        Log.d(LOG_TAG, "Facebook process logout");
        LoginManager.getInstance().logOut();
        // Reported right away; the callback does not wait on any SDK response.
        SocialConnectMng.instance().socialLogoutCallback();
    }
    
    /**
     * Returns null, not an empty string, when no user is logged in.
     */
    public String GetAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getToken() : null;
    }
    
 // Process get User Name
    public void GetUserName() {
        Log.d(LOG_TAG, "Facebook process getUserName");
        // The profile can be null even when a token exists. In that case the call fails with an
        // empty name.
        Profile profile = Profile.getCurrentProfile();
        if(profile != null) {
            Log.d(LOG_TAG, "Facebook getUserName result: " + profile.getName());
            SocialConnectMng.instance().socialUserNameCallback(true, profile.getName());
        } else {
            Log.e(LOG_TAG, "Facebook getUserName error. currentProfile is null");
            SocialConnectMng.instance().socialUserNameCallback(false, "");
        }
    }
    
 // Process get Friend List
    public void GetFriendList() {
        Log.d(LOG_TAG, "Facebook process getFriendList");
        Bundle inputParams = new Bundle();
        // Asks for each friend's id, name and picture, with a page limit of 5000 entries.
        inputParams.putString("fields", "id,name,picture");
        inputParams.putInt("limit", 5000);
        try {
            new GraphRequest(AccessToken.getCurrentAccessToken(),
                             "/me/friends",
                             inputParams,
                             HttpMethod.GET,
                             new GraphRequest.Callback() {
                                 public void onCompleted(GraphResponse response) {
                                     if (response.getError() == null) {
                                         Log.d(LOG_TAG, "Facebook getFriendList response: " + response.getRawResponse());
                                         try {
                                             // The three lists are filled in step, so index i in
                                             // each output array describes the same friend.
                                             JSONArray friends = response.getJSONObject().getJSONArray("data");
                                             List<String> friendsList = new ArrayList<String>();
                                             List<String> nameList = new ArrayList<String>();
                                             List<String> pictureList = new ArrayList<String>();
                                             for (int i = 0; i < friends.length(); i++) {
                                                 JSONObject friend = friends.getJSONObject(i);
                                                 friendsList.add(friend.getString("id"));
                                                 nameList.add(friend.getString("name"));
                                                 // The picture URL is nested as picture.data.url in
                                                 // each friend object.
                                                 pictureList.add(friend.getJSONObject("picture").getJSONObject("data").getString("url"));
                                             }
                                             String[] friendsArray = friendsList.toArray(new String[friendsList.size()]);
                                             String[] nameArray = nameList.toArray(new String[nameList.size()]);
                                             String[] pictureArray = pictureList.toArray(new String[pictureList.size()]);

                                             SocialConnectMng.instance().socialFriendListCallback(true, friendsArray, nameArray, pictureArray);
                                         } catch (JSONException e) {
                                             Log.e(LOG_TAG, "Facebook getFriendList parse error: " + e);
                                             SocialConnectMng.instance().socialFriendListCallback(false, new String[]{}, new String[]{}, new String[]{});
                                         }
                                     } else {
                                         Log.e(LOG_TAG, "Facebook getFriendList error: " + response.getError());
                                         SocialConnectMng.instance().socialFriendListCallback(false, new String[]{}, new String[]{}, new String[]{});
                                     }
                                 }
                             }
            ).executeAsync();
        } catch (SecurityException e) {
            Log.d(LOG_TAG, "Facebook process GetFriendList " + e.getLocalizedMessage());
        }
    }
    
 // Process get Friend Invite List
    public void GetFriendInviteList() {
        Log.d(LOG_TAG, "Facebook process getFriendInviteList");
    }
    
 // Process share
    public void Share(final String title, final String message, final String imageURL, final String url) {
        Log.d(LOG_TAG, "Facebook process share");
        
        // Build Open Graph content
        ShareOpenGraphObject open_graph_object = new ShareOpenGraphObject.Builder()
            .putString("og:title", title)
            .putString("og:description", message)
            .putString("og:image", Uri.parse(imageURL).toString())
            .putString("og:url", Uri.parse(url).toString())
            .putString("og:type", "games.victory")
            .build();

        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
            .setActionType("games.celebrate")
            .putObject("victory", open_graph_object)
            .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
            .setPreviewPropertyName("victory")
            .setAction(action)
            .build();

        if(mCanPresentShareDialogWithLink) {
            Log.d(LOG_TAG,"Facebook share show dialog");
            mShareDialog.show(content);
        } else if(hasPublishPermission()) {
            Log.d(LOG_TAG,"Facebook share call ShareApi");
        } else {
            Log.d(LOG_TAG,"Facebook share request publish permissions");
            
            // Saved so the login callback can call Share again with the same arguments. A second
            // Share before the login finishes replaces them.
            mPendingShareData = new ShareData(title, message, imageURL, url);
            LoginManager.getInstance().logInWithPublishPermissions(GetActivity(), Arrays.asList(PUBLISH_PERMISSIONS));
        }
    }
    
 // Process send app request
    public void SendAppRequest(String[] recipients, final String message, final String title, boolean hasRecipients) {
        Log.d(LOG_TAG, "Facebook process sendAppRequest");

        GameRequestContent.Builder content = new GameRequestContent.Builder()
            .setTitle(title)
            .setMessage(message);

        if(hasRecipients) {
            content.setRecipients(Arrays.asList(recipients));
        }

        // The outcome arrives asynchronously in mGameRequestCallback.
        mGameRequestDialog.show(content.build());
    }

    /**
     * Success passes the recipients the SDK reports as an array. Cancel and error report false
     * with an empty array.
     */
    private FacebookCallback<GameRequestDialog.Result> mGameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
        public void onSuccess(final GameRequestDialog.Result result) {
            String[] recipients = new String[result.getRequestRecipients().size()];
            result.getRequestRecipients().toArray(recipients);
            Log.d(LOG_TAG, "Facebook sendAppRequest success. requestId: " + result.getRequestId());
            SocialConnectMng.instance().socialSendAppRequestCallback(true, recipients);
        }
        public void onCancel() {
            Log.d(LOG_TAG, "Facebook sendAppRequest cancel");
            String[] recipients = new String[0];
            SocialConnectMng.instance().socialSendAppRequestCallback(false, recipients);
        }
        public void onError(final FacebookException error) {
            Log.e(LOG_TAG, "Facebook sendAppRequest error: " + error);
            String[] recipients = new String[0];
            SocialConnectMng.instance().socialSendAppRequestCallback(false, recipients);
        }
    };

    /**
     * Set in onCreate from ShareDialog.canShow and stays false until then.
     */
    private boolean mCanPresentShareDialogWithLink = false;
    /**
     * Maps share dialog outcomes to socialShareCallback: true on success, false on cancel or
     * error.
     */
    private FacebookCallback<Sharer.Result> mShareCallback = new FacebookCallback<Sharer.Result>() {
        public void onSuccess(final Sharer.Result result) {
            Log.d(LOG_TAG, "Facebook share success. postId: " + result.getPostId());
            SocialConnectMng.instance().socialShareCallback(true);
        }
        public void onCancel() {
            Log.d(LOG_TAG, "Facebook share cancel");
            SocialConnectMng.instance().socialShareCallback(false);
        }
        public void onError(final FacebookException error) {
            Log.e(LOG_TAG, "Facebook share error: " + error);
            SocialConnectMng.instance().socialShareCallback(false);
        }
    };

    /**
     * Holds at most one share waiting on the publish-permission login. Share sets it and
     * handlePendingShareData clears it.
     */
    private ShareData mPendingShareData = null;
    /**
     * Holds the four Share arguments from the permission request until the login result arrives.
     */
    private static class ShareData {
        public String title;
        public String message;
        public String  imageUrl;
        public String url;

        public ShareData(String title, String message, String  imageUrl, String url) {
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.url = url;
        }
    }
    
    /**
     * Does nothing when no share is pending, so ordinary logins are unaffected. Share is replayed
     * only when the login granted the publish permission; a declined permission reports failure
     * rather than starting another login.
     */
    private void handlePendingShareData(final boolean loginSucceeded) {
        if(mPendingShareData != null) {
            ShareData pendingShareData = mPendingShareData;
            // Cleared before the replay, so any pending data that Share stores during the replay
            // is not wiped afterwards.
            mPendingShareData = null;
            
            if(loginSucceeded && hasPublishPermission()) {
                Log.d(LOG_TAG,"Facebook share request publish permissions success");
                Share(pendingShareData.title, pendingShareData.message, pendingShareData.imageUrl, pendingShareData.url);
            } else {
                Log.e(LOG_TAG,"Facebook share request publish permissions failed");
                SocialConnectMng.instance().socialShareCallback(false);
            }    
        }
    }

    /**
     * Returns true only when a current token exists and its granted permissions include every
     * entry of PUBLISH_PERMISSIONS. No token means false.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if(accessToken == null) {
            return false;
        }

        for(String permission : PUBLISH_PERMISSIONS) {
            if(!accessToken.getPermissions().contains(permission)) {
                return false;
            }
        }

        return true;
    }
    /**
     * Created in onCreateApplication. Each logging method below silently does nothing while it is
     * null.
     */
    AppEventsLogger     mLogger = null;

    public void logPurchase(float price){
        if(mLogger != null) {
            // Always records the amount in US dollars.
            mLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"));
        }
    }

    public void logCustomEvent(String name) {
        if(mLogger != null) {
            // The name is passed through as the event name, with no parameters.
            mLogger.logEvent(name);
        }
    }

    /**
     * Logs an "AllPayments" event with USD as the currency parameter and the price as text in the
     * description. For example, 4.99f is stored as "4.99".
     */
    public void logTotalPurchase(float price) {
        if(mLogger != null) {
            Bundle bundle = new Bundle();
            bundle.putString("fb_currency", "USD");
            bundle.putString("fb_description", String.valueOf(price));

            mLogger.logEvent("AllPayments", bundle);
        }
    }
}
