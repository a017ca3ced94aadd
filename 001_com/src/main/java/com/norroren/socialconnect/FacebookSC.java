/*
 * Connects the game's social layer to the Facebook SDK: each request (login, token check, friend
 * list, avatar, user name, share, app request) starts an SDK call, and the outcome is reported
 * back through the matching SocialConnectMng callback. onCreateApplication must run before
 * onCreate, because onCreate registers both dialogs on the mCallbackManager created there.
 * onActivityResult must forward activity results to that manager, or the login, share and request
 * callbacks never fire. Shared state covers the isResumed flag that gates token-change reports,
 * the share data held across a publish-permission login, and the count of consecutive wake-up
 * retries.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.bosphere.filelogger.FL;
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
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSC extends SocialConnectInstance {

    private final static String LOG_TAG = "FacebookSC";

    /**
     * Requested by Login; the same login callback handles this login and the publish-permission
     * login started by Share.
     */
    private final static String[] READ_PERMISSIONS  = {"public_profile", "user_friends", "email"};
    /**
     * Share asks for these when the dialog cannot be shown, and hasPublishPermission needs every
     * entry granted on the current token.
     */
    private final static String[] PUBLISH_PERMISSIONS = {"publish_actions"};
    /**
     * With 3, one WakeUp call can send the /me request up to four times: the first attempt plus
     * three retries after transient errors.
     */
    private final static int WAKE_UP_RETRIES = 3;

    private CallbackManager     mCallbackManager;

    private GameRequestDialog   mGameRequestDialog;
    private ShareDialog         mShareDialog;

    private AccessTokenTracker  mAccessTokenTracker = null;
    /**
     * Counts consecutive transient retries across recursive WakeUp calls; reset to 0 on success
     * and on final failure, so the next WakeUp starts from zero.
     */
    private int                 mWakeUpRetries = 0;

    /**
     * Set by onResume and cleared by onPause; token changes that arrive while paused are logged
     * but not passed to SocialConnectMng.
     */
    private boolean             isResumed = false;

    /**
     * Registered on mGameRequestDialog in onCreate; it fires only after onActivityResult forwards
     * the dialog's result to mCallbackManager.
     */
    private FacebookCallback<GameRequestDialog.Result> mGameRequestCallback = new FacebookCallback<GameRequestDialog.Result>()
    {
        public void onSuccess(GameRequestDialog.Result a_Result)
        {
            // Copies the recipient id list into an array for the manager; cancel and error report
            // false with an empty array instead.
            String[] aRecipients = new String[a_Result.getRequestRecipients().size()];
            a_Result.getRequestRecipients().toArray(aRecipients);
            FL.d(LOG_TAG, "Facebook sendAppRequest success. requestId: " + a_Result.getRequestId());
            SocialConnectMng.instance().socialSendAppRequestCallback(true, aRecipients);
        }

        public void onCancel()
        {
            Log.d(LOG_TAG, "Facebook sendAppRequest cancel");
            String[] aRecipients = new String[0];
            SocialConnectMng.instance().socialSendAppRequestCallback(false, aRecipients);
        }

        public void onError(FacebookException a_Exception)
        {
            Log.e(LOG_TAG, "Facebook sendAppRequest error: " + a_Exception);
            String[] aRecipients = new String[0];
            SocialConnectMng.instance().socialSendAppRequestCallback(false, aRecipients);
        }
    };

    /**
     * Stays false until onCreate sets it from ShareDialog.canShow, so a Share before onCreate goes
     * to the publish-permission branch.
     */
    private boolean             mCanPresentShareDialogWithLink = false;
    /**
     * Maps the share dialog outcome to socialShareCallback: true on success, false on cancel or
     * error.
     */
    private FacebookCallback<Sharer.Result> mShareCallback = new FacebookCallback<Sharer.Result>()
    {
        public void onSuccess(Sharer.Result a_Result)
        {
            Log.d(LOG_TAG, "Facebook share success. postId: " + a_Result.getPostId());
            SocialConnectMng.instance().socialShareCallback(true);
        }

        public void onCancel()
        {
            Log.d(LOG_TAG, "Facebook share cancel");
            SocialConnectMng.instance().socialShareCallback(false);
        }

        public void onError(FacebookException a_Exception)
        {
            Log.e(LOG_TAG, "Facebook share error: " + a_Exception);
            SocialConnectMng.instance().socialShareCallback(false);
        }
    };

    /**
     * Keeps Share's arguments while a publish-permission login runs, so handlePendingShareData can
     * call Share again with the same values.
     */
    private static class ShareData
    {
        public String title;
        public String message;
        public String imageUrl;
        public String url;

        public ShareData(String a_Title, String a_Message, String a_ImageUrl, String a_Url)
        {
            title = a_Title;
            message = a_Message;
            imageUrl = a_ImageUrl;
            url = a_Url;
        }
    }

    /**
     * Non-null only between Share requesting publish permissions and the login result; a second
     * such Share before that result replaces the first one's data.
     */
    private ShareData mPendingShareData = null;

    public FacebookSC()
    {

    }

    @Override
    public void onSetActivity(Activity a_Activity)
    {

    }

    /**
     * Initializes the SDK and creates mCallbackManager; onCreate and onActivityResult both use
     * that manager, so this must run first.
     */
    @Override
    public void onCreateApplication(Application application)
    {
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);

        mCallbackManager = CallbackManager.Factory.create();

        // Every login outcome also settles any pending share, so a share waiting on publish
        // permission gets exactly one result.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(LOG_TAG, "Facebook login success. accessToken: " + loginResult.getAccessToken());
                        // Passes the user id of the new token to the manager; cancel and error
                        // pass false with an empty id.
                        SocialConnectMng.instance().socialLoginCallback(true, loginResult.getAccessToken().getUserId());
                        handlePendingShareData(true);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(LOG_TAG, "Facebook login cancel");
                        SocialConnectMng.instance().socialLoginCallback(false, "");
                        handlePendingShareData(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(LOG_TAG, "Facebook login error: " + exception);
                        SocialConnectMng.instance().socialLoginCallback(false, "");
                        handlePendingShareData(false);
                    }
                });

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Both dialogs are built around GetActivity(), so the activity must already be set when
        // onCreate runs.
        mGameRequestDialog = new GameRequestDialog(GetActivity());
        mGameRequestDialog.registerCallback(mCallbackManager, mGameRequestCallback);

        mShareDialog = new ShareDialog(GetActivity());
        mShareDialog.registerCallback(mCallbackManager, mShareCallback);

        // Checked once here; Share reads the stored value rather than asking the SDK again.
        mCanPresentShareDialogWithLink = ShareDialog.canShow(ShareLinkContent.class);

        // Sends the new token string, or an empty string when the new token is null (logged out),
        // tagged with the Facebook profile type.
        mAccessTokenTracker = new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken a_OldToken, AccessToken a_NewToken)
            {
                Log.d(LOG_TAG, "Facebook token changed from: " + a_OldToken + " to: " + a_NewToken);

                if (!isResumed)
                {
                    return;
                }

                SocialConnectMng.instance().socialAccessTokenChangedCallback(a_NewToken != null ? a_NewToken.getToken() : "", SocialConnectMng.ProfileType.FACEBOOK.getValue());
            }
        };
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onStop() {

    }

    public void onResume() {
        isResumed = true;
        // Each resume also marks the app active for SDK event logging, in addition to the call in
        // onCreateApplication.
        AppEventsLogger.activateApp(GetApplication());
    }

    public void onPause() {
        isResumed = false;
    }

    public void onDestroy()
    {
        mAccessTokenTracker.stopTracking();
    }

    public void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
    {
        try
        {
            // A SecurityException from the SDK is logged and swallowed, so that result is dropped
            // and no callback runs.
            mCallbackManager.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
        }
        catch (SecurityException a_Exception)
        {
            Log.e(LOG_TAG, "Facebook alarm exception " + a_Exception.getLocalizedMessage());
        }
    }

    public void logPurchase(float a_Amount)
    {

    }

    public void logCustomEvent(String extras)
    {

    }

    public void logTotalPurchase(float a_Amount)
    {

    }

    public void onSaveInstanceState(Bundle outState)
    {

    }

    /**
     * Reports through socialWakeUpCallback whether the stored token is usable. A null or
     * data-access-expired token gives false at once; otherwise a /me request decides. A transient
     * Graph error calls WakeUp again, at most WAKE_UP_RETRIES times in a row.
     */
    public void WakeUp()
    {
        Log.d(LOG_TAG, "Facebook process wakeUp");

        if (AccessToken.getCurrentAccessToken() != null)
        {
            // Captured before the async request, so the success callback reports the id of the
            // token that was checked even if the current token changes meanwhile.
            final String userId = AccessToken.getCurrentAccessToken().getUserId();
            Log.d(LOG_TAG, "Facebook wakeUp. Token is not null: " + AccessToken.getCurrentAccessToken() + ". UserId is not null: " + userId);

            Log.d(LOG_TAG, "Facebook wakeUp. Process check old token");

            if (AccessToken.getCurrentAccessToken().isDataAccessExpired())
            {
                SocialConnectMng.instance().socialWakeUpCallback(false, "");
            }
            else
            {
                try
                {
                    GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback()
                            {
                                @Override
                                public void onCompleted(JSONObject a_Object, GraphResponse a_Response)
                                {
                                    // A response without an error means the token works for /me,
                                    // so the wake-up succeeds with the captured user id.
                                    if (a_Response.getError() == null)
                                    {
                                        Log.d(LOG_TAG, "Facebook wakeUp success. Token is valid");
                                        mWakeUpRetries = 0;
                                        SocialConnectMng.instance().socialWakeUpCallback(true, userId);
                                    }
                                    else
                                    {
                                        // Because the increment comes after the comparison,
                                        // retries happen while the count is 0, 1 and 2; on the
                                        // fourth transient error 3 < 3 fails, the count resets and
                                        // false is reported.
                                        Log.d(LOG_TAG, "Facebook wakeUp error: " + a_Response.getError());

                                        // A transient error is retried up to WAKE_UP_RETRIES times in a row
                                        if (a_Response.getError().getCategory() == FacebookRequestError.Category.TRANSIENT && mWakeUpRetries++ < WAKE_UP_RETRIES)
                                        {
                                            Log.d(LOG_TAG, "Facebook - This error looks like temporary, retrying");
                                            WakeUp();
                                        }
                                        else
                                        {
                                            mWakeUpRetries = 0;
                                            SocialConnectMng.instance().socialWakeUpCallback(false, "");
                                        }
                                    }
                                }
                            }).executeAsync();
                }
                catch (SecurityException a_Exception)
                {
                    // Only logged here; no socialWakeUpCallback is sent in this case.
                    Log.d(LOG_TAG, "Facebook wakeUp SecurityException " + a_Exception.getLocalizedMessage());
                }
            }
        }
        else
        {
            Log.d(LOG_TAG, "Facebook wakeUp. Token is null.");
            SocialConnectMng.instance().socialWakeUpCallback(false, "");
        }
    }

    public void Login()
    {
        Log.d(LOG_TAG, "Facebook process login");
        // The result arrives later in the login callback registered in onCreateApplication, via
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(GetActivity(), Arrays.asList(READ_PERMISSIONS));
    }

    public void Logout()
    {
        Log.d(LOG_TAG, "Facebook process logout");
        LoginManager.getInstance().logOut();
        // Reported right after logOut without waiting for any SDK confirmation.
        SocialConnectMng.instance().socialLogoutCallback();
    }

    /**
     * Returns null when there is no token, unlike the callbacks, which pass an empty string.
     */
    public String GetAccessToken()
    {
        AccessToken l_Token = AccessToken.getCurrentAccessToken();
        if (l_Token != null) {
            return l_Token.getToken();
        }
        return null;
    }

    public void getFacebookAvatarUrl(final String facebookId)
    {
        // redirect=false makes the response a JSON object whose data.url holds a 200 by 200
        // picture address, instead of the image itself.
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + facebookId + "/picture?height=200&width=200&redirect=false",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(LOG_TAG, "Facebook avatar response: " + response.toString());
                        if (response.getError() == null)
                        {
                            // When the JSON lacks data or url, the exception is printed and no
                            // avatar callback is sent for this id.
                            try
                            {
                                JSONObject l_Response = response.getJSONObject();
                                l_Response = l_Response.getJSONObject("data");

                                SocialConnectMng.instance().socialUserAvatarUrlCallback(true, facebookId, l_Response.getString("url"));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            SocialConnectMng.instance().socialUserAvatarUrlCallback(false, facebookId, "");
                        }
                    }
                });
        request.executeAsync();
    }


    public void GetUserName()
    {
        Log.d(LOG_TAG, "Facebook process getUserName");
        // The SDK's cached profile can be null; that case reports false with an empty name.
        Profile l_Profile = Profile.getCurrentProfile();

        if (l_Profile != null)
        {
            Log.d(LOG_TAG, "Facebook getUserName result: " + l_Profile.getName());
            SocialConnectMng.instance().socialUserNameCallback(true, l_Profile.getName());
        }
        else
        {
            Log.e(LOG_TAG, "Facebook getUserName error. currentProfile is null");
            SocialConnectMng.instance().socialUserNameCallback(false, "");
        }

    }

    public void GetFriendList()
    {
        Log.d(LOG_TAG, "Facebook process getFriendList");

        // Requests id, name and picture for each friend, up to 5000 per page; only the data array
        // of this one response is read.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        parameters.putInt("limit", 5000);

        /* make the API call */
        try
        {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", parameters, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() == null)
                    {
                        Log.d(LOG_TAG, "Facebook getFriendList response: " + response.getRawResponse());
                        try
                        {
                            JSONArray l_Friends = response.getJSONObject().getJSONArray("data");

                            List<String> ids = new ArrayList<>();
                            List<String> names = new ArrayList<>();
                            List<String> avatarUrls = new ArrayList<>();

                            // The three lists stay parallel, index i being the same friend in
                            // each; one friend missing a field throws JSONException and the whole
                            // list is reported as a failure.
                            for (int i = 0; i < l_Friends.length(); i++)
                            {
                                JSONObject l_Friend = l_Friends.getJSONObject(i);

                                ids.add(l_Friend.getString("id"));
                                names.add(l_Friend.getString("name"));
                                avatarUrls.add(l_Friend.getJSONObject("picture").getJSONObject("data").getString("url"));
                            }

                            String l_IDs[] = ids.toArray(new String[ids.size()]);
                            String l_Names[] = names.toArray(new String[names.size()]);
                            String l_AvatarUrls[] = avatarUrls.toArray(new String[avatarUrls.size()]);

                            SocialConnectMng.instance().socialFriendListCallback(true, l_IDs, l_Names, l_AvatarUrls);
                        }
                        catch (JSONException e)
                        {
                            Log.e(LOG_TAG, "Facebook getFriendList parse error: " + e);
                            SocialConnectMng.instance().socialFriendListCallback(false, new String[0], new String[0], new String[0]);
                        }

                    }
                    else
                    {
                        Log.e(LOG_TAG, "Facebook getFriendList error: " + response.getError());
                        SocialConnectMng.instance().socialFriendListCallback(false, new String[0], new String[0], new String[0]);
                    }
                }
            });
            request.executeAsync();
        }
        catch (SecurityException a_Exception)
        {
            // Only logged; no socialFriendListCallback is sent when the request cannot be built.
            Log.d(LOG_TAG, "Facebook process GetFriendList " + a_Exception.getLocalizedMessage());
        }

    }

    public void GetFriendInviteList()
    {
        Log.d(LOG_TAG, "Facebook process getFriendInviteList");
    }

    public void Share(String a_Title, String a_Message, String a_ImageUrl, String a_Url)
    {
        Log.d(LOG_TAG, "Facebook process share title: " + a_Title + " message: " + a_Message + " imageUrl: " + a_ImageUrl + " url: " + a_Url);

        // The dialog shares only the url, with the message as its quote; the title and image url
        // are not put into the content.
        if (mCanPresentShareDialogWithLink && mShareDialog != null)
        {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(a_Url))
                    .setQuote(a_Message)
                    .build();

            mShareDialog.show(content);
        }

        // When the dialog can show, its result comes through mShareCallback. When it cannot and
        // publish permission is already granted, only a log line is written. Otherwise the
        // arguments are stored and a publish-permission login starts, and its result reaches
        // handlePendingShareData through the login callback.
        if (mCanPresentShareDialogWithLink)
        {
            Log.d(LOG_TAG, "Facebook share show dialog");
        }
        else if (hasPublishPermission())
        {
            Log.d(LOG_TAG, "Facebook share call ShareApi");
        }
        else
        {
            Log.d(LOG_TAG, "Facebook share request publish permissions");
            mPendingShareData = new ShareData(a_Title, a_Message, a_ImageUrl, a_Url);
            LoginManager.getInstance().logInWithPublishPermissions(GetActivity(), Arrays.asList(PUBLISH_PERMISSIONS));
        }
    }

    public void SendAppRequest(String[] a_User, String a_Message, String a_Title, boolean isDirected)
    {
        Log.d(LOG_TAG, "Facebook process sendAppRequest user: " + a_User + " message: " + a_Message + " title: " + a_Title + " getUsers: " + isDirected);
        // Directed requests go to the given user ids; otherwise no recipients are set in the
        // content.
        if (isDirected)
        {
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage(a_Message)
                    .setTitle(a_Title)
                    .setRecipients(Arrays.asList(a_User))
                    .build();

            mGameRequestDialog.show(content);
        }
        else
        {
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage(a_Message)
                    .setTitle(a_Title)
                    .build();

            mGameRequestDialog.show(content);
        }
    }

    /**
     * Called from each login outcome, including logins started by Login, so it must do nothing
     * when no share is pending.
     */
    private void handlePendingShareData(boolean a_Success)
    {
        if (mPendingShareData != null)
        {
            // Cleared before Share runs. Share is replayed only when the login granted the
            // publish permission; a declined permission reports failure, not another login.
            ShareData l_PendingShareData = mPendingShareData;
            mPendingShareData = null;

            // On replay hasPublishPermission is now true, so Share cannot start another publish
            // login and loop.
            if (a_Success && hasPublishPermission())
            {
                Log.d(LOG_TAG, "Facebook share request publish permissions success");
                Share(l_PendingShareData.title, l_PendingShareData.message, l_PendingShareData.imageUrl, l_PendingShareData.url);
            }
            else
            {
                Log.e(LOG_TAG, "Facebook share request publish permissions failed");
                SocialConnectMng.instance().socialShareCallback(false);
            }
        }
    }

    /**
     * True only when a token exists and every entry of PUBLISH_PERMISSIONS is in its granted set;
     * no token gives false.
     */
    private boolean hasPublishPermission()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null)
        {
            return false;
        }

        for(String permission : PUBLISH_PERMISSIONS)
        {
            if (!accessToken.getPermissions().contains(permission))
            {
                return false;
            }
        }
        return true;
    }
}
