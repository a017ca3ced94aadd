/*
 * Implements the Twitter backend of the social-connect layer on the Twitter Android SDK, reporting
 * most results asynchronously through matching SocialConnectMng callbacks; only the token getters
 * return values. onCreateApplication must run first, since it initializes the SDK from the
 * consumer key and secret string resources. onCreate builds the login callback that Login uses.
 * onSetActivity supplies the activity that the avatar, friend-list, share and app-request methods
 * need; without it they report failure or do nothing. GetFriendInviteList fills a map of invitable
 * users that SendAppRequest later reads to address its tweet.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit2.Call;

public class TwitterSC extends SocialConnectInstance {

    private static final String LOG_TAG = "FacebookSC";
    //Define authclient
    volatile TwitterAuthClient mAuthClient;
    /**
     * Built in onCreate and handed to authorize by Login, so onCreate must run before Login.
     */
    Callback<TwitterSession> mCallback;
    /**
     * Host activity from onSetActivity; the avatar, friend-list and composer methods use it to
     * post to the UI thread or start the composer, and they stop early while it is null.
     */
    private Activity mActivity = null;
    // Invitable user id -> screen name
    Map<String, String> mInviteUsers = new TreeMap<>();


    @Override
    public void onCreateApplication(Application application) {


        // Both credentials are looked up by resource name at runtime; a missing string resource
        // yields id 0, which is only logged and leaves the variable at its initial value.
        Resources res = application.getResources();

        int twitterKeyId = res.getIdentifier("twitter_consumer_key", "string", application.getPackageName());
        String CONSUMER_KEY = "";
        if (twitterKeyId == 0) {
            Log.e(LOG_TAG, "Twitter key not found!");
        } else {
            CONSUMER_KEY = application.getResources().getString(twitterKeyId);
        }

        String CONSUMER_SECRET = "";

        int twitterSecretId = res.getIdentifier("twitter_consumer_secret", "string", application.getPackageName());
        if (twitterSecretId == 0) {
            Log.e(LOG_TAG, "Twitter secret not found!");
        } else {
            CONSUMER_SECRET = application.getResources().getString(twitterSecretId);

        }


        // Init Twitter


        TwitterConfig config = new TwitterConfig.Builder(application)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(CONSUMER_KEY, CONSUMER_SECRET))
                .debug(true)
                .build();
        // Must happen before any TwitterCore.getInstance call in the other methods; the auth
        // client is created right after so Login and onActivityResult can use it.
        Twitter.initialize(config);
        mAuthClient = new TwitterAuthClient();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On success the new session's numeric user id is reported as a string; on failure an
        // empty id is sent, so callers must judge the outcome by the boolean.
        mCallback = new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;
                SocialConnectMng.instance().socialLoginCallback(true, String.valueOf(session.getUserId()));
            }

            @Override
            public void failure(TwitterException exception) {
                Log.d(LOG_TAG, "Login with Twitter failure", exception);
                SocialConnectMng.instance().socialLoginCallback(false, "");
            }
        };
    }

    /**
     * authorize finishes its login through the activity result, so without this forwarding
     * mCallback would not be invoked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result to the auth client.
        getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);

    }


    /**
     * This and the other lifecycle hooks below are empty; the only host state this class keeps is
     * mActivity.
     */
    @Override
    public void onDestroy() {
    }


    @Override
    public void onPause() {

    }


    @Override
    public void onStart() {

    }


    @Override
    public void onStop() {

    }


    @Override
    public void onResume() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onSetActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Reads the session the SDK's session manager already holds, with no network call, and reports
     * its user id or false with an empty id.
     */
    public void WakeUp() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
            SocialConnectMng.instance().socialWakeUpCallback(true, String.valueOf(session.getUserId()));
        } else {
            SocialConnectMng.instance().socialWakeUpCallback(false, "");
        }

    }

    public void Login() {
        // Returns at once; the outcome arrives later through mCallback after onActivityResult
        // forwards the login activity's result.
        getTwitterAuthClient().authorize( GetActivity(),mCallback);

    }

    public void Logout() {
        // Clears the locally held active session and always reports logout completion.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        SocialConnectMng.instance().socialLogoutCallback();
    }

    public String GetAccessToken() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // The OAuth token of the active session, or an empty string when logged out; GetSecret
        // below does the same for the token secret.
        return session != null ? session.getAuthToken().token : "";
    }

    public String GetSecret() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        return session != null ? session.getAuthToken().secret : "";
    }

    public void GetAvatarUrl(final String userId) {
        // With no activity there is no UI thread to post to, so failure is reported at once,
        // echoing the requested id.
        if (mActivity == null) {
            SocialConnectMng.instance().socialUserAvatarUrlCallback(false, "", userId);

        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    // Uses the active session when there is one, otherwise the session-less
                    // constructor; a new client is built on each call.
                    CustomTwitterApiClient customTwitterApiClient = session != null ? new CustomTwitterApiClient(session) : new CustomTwitterApiClient();
                    // userId must be a decimal string, since it is parsed with Long.parseLong
                    // before the lookup is queued.
                    customTwitterApiClient.getFindUserService().find(Long.parseLong(userId), false).enqueue(new Callback<User>() {

                        @Override
                        public void success(Result<User> result) {
                            String url = result.data.profileImageUrlHttps;
                            Log.w("Twitter", "get avatar success " + url);
                            // Drop the "_normal" size suffix to get the full-size image
                            url = url.substring(0, url.indexOf("_normal")) + url.substring(url.indexOf("_normal") + 7);
                            // The cut above removes the seven characters of "_normal", so a name
                            // ending in abc_normal.jpg becomes abc.jpg; the userId is passed back
                            // so the callback can be matched to its request.
                            SocialConnectMng.instance().socialUserAvatarUrlCallback(true, url, userId);

                        }

                        @Override
                        public void failure(TwitterException e) {
                            Log.v(LOG_TAG, "Failed credentials verification");
                            SocialConnectMng.instance().socialUserAvatarUrlCallback(false, "", userId);
                        }


                    });

                }
            });

        }
    }

    public void GetUserName() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            SocialConnectMng.instance().socialUserNameCallback(false, "");
            return;
        }
        TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient(session);

        Boolean includeEmail = true;
        Boolean includeEntities = false;
        Boolean skipStatus = false;
        AccountService accountService = twitterApiClient.getAccountService();
        // Only the display name from the verified profile is reported, not the screen name.
        Call<User> call = accountService.verifyCredentials(includeEmail, includeEntities, skipStatus);

        call.enqueue(new Callback<User>() {
            @Override
            public void success(Result<User> result) {
                SocialConnectMng.instance().socialUserNameCallback(true, result.data.name);
            }

            @Override
            public void failure(TwitterException e) {
                SocialConnectMng.instance().socialUserNameCallback(false, "");

            }
        });

    }

    public void GetFriendList() {
        // Without an activity nothing is sent and no callback fires.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    CustomTwitterApiClient customApiClient = new CustomTwitterApiClient(session);
                    // Asks for the first page only (cursor -1) of up to 200 followers, skipping
                    // statuses; nextCursor is never followed, so at most 200 users are reported.
                    customApiClient.getFollowesService().followers(-1L, 200, true, false).enqueue(new Callback<FriendsResult>() {
                        @Override
                        public void success(Result<FriendsResult> result) {

                            List<String> friendIdList = new ArrayList<>();
                            List<String> friendNameList = new ArrayList<>();
                            List<String> friendAvatarUrlList = new ArrayList<>();
                            // The three lists grow in the same order, so index i of ids, names and
                            // urls describes one user.
                            for (User user : result.data.users) {
                                friendIdList.add(user.idStr);
                                friendNameList.add(user.name);
                                String url = user.profileImageUrlHttps;
                                // Drop the "_normal" size suffix to get the full-size image
                                url = url.substring(0, url.indexOf("_normal")) + url.substring(url.indexOf("_normal") + 7);
                                friendAvatarUrlList.add(url);
                            }
                            String[] ids = friendIdList.toArray(new String[friendIdList.size()]);
                            String[] names = friendNameList.toArray(new String[friendNameList.size()]);
                            String[] urls = friendAvatarUrlList.toArray(new String[friendAvatarUrlList.size()]);
                            SocialConnectMng.instance().socialFriendListCallback(true, ids, names, urls);

                        }

                        @Override
                        public void failure(TwitterException e) {
                            Log.v(LOG_TAG, "Failed credentials verification");
                            // Failure reports three empty arrays, never null.
                            SocialConnectMng.instance().socialFriendListCallback(false, new String[]{}, new String[]{}, new String[]{});
                        }

                    });

                }
            });
        }
    }

    /**
     * Same request and result shape as GetFriendList, plus it records each follower's screen name
     * in mInviteUsers for SendAppRequest.
     */
    public void GetFriendInviteList() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    CustomTwitterApiClient customApiClient = new CustomTwitterApiClient(session);
                    customApiClient.getFollowesService().followers(-1L, 200, true, false).enqueue(new Callback<FriendsResult>() {

                        @Override
                        public void success(Result<FriendsResult> result) {

                            List<String> friendIdList = new ArrayList<>();
                            List<String> friendNameList = new ArrayList<>();
                            List<String> friendAvatarUrlList = new ArrayList<>();
                            for (User user : result.data.users) {
                                friendIdList.add(user.idStr);
                                friendNameList.add(user.name);
                                String url = user.profileImageUrlHttps;
                                // Drop the "_normal" size suffix to get the full-size image
                                url = url.substring(0, url.indexOf("_normal")) + url.substring(url.indexOf("_normal") + 7);
                                friendAvatarUrlList.add(url);
                                // Entries persist across calls; a repeated id overwrites its
                                // earlier screen name.
                                mInviteUsers.put(user.idStr, user.screenName);


                            }
                            String[] ids = friendIdList.toArray(new String[friendIdList.size()]);
                            String[] names = friendNameList.toArray(new String[friendNameList.size()]);
                            String[] urls = friendAvatarUrlList.toArray(new String[friendAvatarUrlList.size()]);
                            SocialConnectMng.instance().socialFriendInviteListCallback(true, ids, names, urls);
                        }

                        @Override
                        public void failure(TwitterException e) {
                            Log.v(LOG_TAG, "Failed credentials verification");
                            SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[]{}, new String[]{}, new String[]{});
                        }


                    });

                }
            });

        }
    }

    /**
     * Opens the SDK tweet composer prefilled with text for the active session; the outcome comes
     * later as a broadcast handled by TweetResultReceiver.
     */
    public void Share(String subject, String text, String shareLink, String shareImagePath) {
        if (mActivity != null) {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            final Intent composerIntent = new ComposerActivity.Builder(mActivity)
                    .session(session)
                    .text(text)
                    .createIntent();
            mActivity.startActivity(composerIntent);
            // Sends that broadcast's outcome to socialShareCallback; the flag is a single static,
            // so whichever of Share or SendAppRequest ran last decides the routing.
            TweetResultReceiver.setIsShareCallback(true);
        }
    }

    public void SendAppRequest(String[] userIds, String sendAppRequestMessage, String sendAppRequestDialogTitle) {
        if (mActivity != null) {
            // Only the first id is addressed, and its screen name comes from mInviteUsers, so
            // GetFriendInviteList must already have listed that user; for screen name xyz and
            // message hi the tweet reads @xyz, a newline, then hi.
            String targeUserName = mInviteUsers.get(userIds[0]);
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            final Intent composerIntent = new ComposerActivity.Builder(mActivity)
                    .session(session)
                    .text("@" + targeUserName + "\n" + sendAppRequestMessage)
                    .createIntent();
            mActivity.startActivity(composerIntent);
            // Sends the composer's outcome to socialSendAppRequestCallback, which gets an empty id
            // array either way.
            TweetResultReceiver.setIsShareCallback(false);

        }
    }

    /**
     * Returns the client made in onCreateApplication, or creates one on first use; Login and
     * onActivityResult both go through here, so they work with the same instance.
     */
    private TwitterAuthClient getTwitterAuthClient() {
        if (mAuthClient == null) {
            mAuthClient = new TwitterAuthClient();
        }

        return mAuthClient;
    }

}
