/*
 * Connects the app to Twitter through the Twitter Kit SDK and reports every outcome to
 * SocialConnectMng callbacks instead of returning it. onCreateApplication reads the consumer key
 * and secret from string resources and initializes the SDK. onSetActivity supplies the activity
 * that UI-thread work and composer launches need, and onCreate builds the login callback that
 * Login hands to the auth client. The SDK session manager's active session is the shared state
 * most methods read. GetFriendInviteList fills a map of user id to screen name that SendAppRequest
 * later reads, so that list must be fetched before a request is sent.
 */
package com.welberex.socialconnect;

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
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TwitterSC extends SocialConnectInstance
{
	private static final String LOG_TAG = "FacebookSC";
	private Activity mActivity = null;
	/**
	 * Created in onCreateApplication and lazily by getTwitterAuthClient. Login and
	 * onActivityResult must reach the same instance so that the authorize result can be delivered
	 * to mCallback.
	 */
	volatile TwitterAuthClient mAuthClient;
	Callback<TwitterSession> mCallback;
	/**
	 * Maps user id to screen name. Only GetFriendInviteList writes it and only SendAppRequest
	 * reads it. Entries are never removed, and a later fetch overwrites any ids it sees again.
	 */
	Map<String, String> mInviteUsers = new TreeMap();

	@Override
	public void onCreateApplication(Application application)
	{
		Resources resources = application.getResources();
		
		// Empty defaults let the SDK still be initialized when a resource is absent; getIdentifier
		// returns 0 in that case.
		String consumer_key = "";
		String consumer_secret = "";
		
		int idConsumerKey = resources.getIdentifier("twitter_consumer_key", "string", application.getPackageName());
		if(idConsumerKey != 0)
		{
			consumer_key = application.getResources().getString(idConsumerKey);
		}
		else
		{
			Log.e(LOG_TAG, "Twitter key not found!");
		}
		
		int idConsumerSecret = resources.getIdentifier("twitter_consumer_secret", "string", application.getPackageName());
		if(idConsumerSecret != 0)
		{
			consumer_secret = application.getResources().getString(idConsumerSecret);
		}
		else
		{
			Log.e(LOG_TAG, "Twitter secret not found!");
		}
		
		TwitterConfig config = new TwitterConfig.Builder(application)
		.logger(new DefaultLogger(Log.DEBUG))
		.twitterAuthConfig(new TwitterAuthConfig(consumer_key, consumer_secret))
		.debug(true)
		.build();
		// Must run before any TwitterCore.getInstance() call made by the other methods.
		Twitter.initialize(config);
		
		mAuthClient = new TwitterAuthClient();
	}

	@Override
	public void onSetActivity(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Login passes this callback to authorize, so onCreate has to run before Login.
		mCallback = new Callback<TwitterSession>()
		{

			@Override
			public void success(Result<TwitterSession> result)
			{
				TwitterSession session = result.data;
				// The numeric user id is sent as a decimal string; failure sends an empty string.
				SocialConnectMng.instance().socialLoginCallback(true, String.valueOf(session.getUserId()));
			}

			@Override
			public void failure(TwitterException exception)
			{
				Log.d(LOG_TAG, "Login with Twitter failure", exception);
				SocialConnectMng.instance().socialLoginCallback(false, "");
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Lets the auth client finish the authorize flow that Login started, which then calls
		// mCallback.
		getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}
	
	/**
	 * Reports whether a session is already stored, without any network call.
	 */
	public void WakeUp()
	{
		TwitterSession session = TwitterCore.getInstance().
				  getSessionManager().getActiveSession();
		if (session != null)
		{
			SocialConnectMng.instance().socialWakeUpCallback(true, String.valueOf(session.getUserId()));
		}
		else
		{
			SocialConnectMng.instance().socialWakeUpCallback(false, "");
		}
	}

	public void Login()
	{
		// Uses the activity from GetActivity rather than mActivity.
		getTwitterAuthClient().authorize(GetActivity(), mCallback);
	}

	public void Logout()
	{
		// The session is cleared locally before listeners are told.
		TwitterCore.getInstance().getSessionManager().clearActiveSession();
		SocialConnectMng.instance().socialLogoutCallback();
	}

	public String GetAccessToken()
	{
		TwitterSession session = TwitterCore.getInstance().
				  getSessionManager().getActiveSession();
		if (session != null)
		{
			// Returns an empty string when no user is logged in; GetSecret does the same for the
			// secret.
			return session.getAuthToken().token;
		}
		else
		{
			return "";
		}
	}

	public String GetSecret()
	{
		TwitterSession session = TwitterCore.getInstance().
				  getSessionManager().getActiveSession();
		if (session != null)
		{
			return session.getAuthToken().secret;
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Runs on the UI thread. It uses a client bound to the session when one exists, or one built
	 * without a session otherwise. The caller's userId is echoed in every callback so that replies
	 * can be matched to requests.
	 */
	public void GetAvatarUrl(final String userId)
	{
		if (mActivity != null)
		{
			mActivity.runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						CustomTwitterApiClient apiClient;
						TwitterSession session = TwitterCore.getInstance().
								  getSessionManager().getActiveSession();
						if (session != null)
						{
							apiClient = new CustomTwitterApiClient(session);
						}
						else
						{
							apiClient = new CustomTwitterApiClient();
						}
						
						apiClient.getFindUserService().find(Long.parseLong(userId), false).enqueue(new Callback<User>()
								{
									@Override
									public void success(Result<User> result)
									{
										// For example, ".../photo_normal.jpg" keeps the text
										// before the "_normal" index and the text after index + 7,
										// giving ".../photo.jpg".
										String avatarUrl = result.data.profileImageUrlHttps;
										Log.w("Twitter", "get avatar success " + avatarUrl);
										// Dropping the "_normal" suffix gives the original-size image
										String fullSizeAvatarUrl = avatarUrl.substring(0, avatarUrl.indexOf("_normal")) + 
								                 avatarUrl.substring(avatarUrl.indexOf("_normal") + "_normal".length());
										SocialConnectMng.instance().socialUserAvatarUrlCallback(true, fullSizeAvatarUrl, userId);
									}

									@Override
									public void failure(TwitterException exception)
									{
										Log.v(LOG_TAG, "Failed credentials verification");
										SocialConnectMng.instance().socialUserAvatarUrlCallback(false, "", userId);
									}
								});
					}
				}
			);
		}
		else
		{
			// Without an activity, failure is reported at once.
			SocialConnectMng.instance().socialUserAvatarUrlCallback(false, "", userId);
		}
	}

	public void GetUserName()
	{
		TwitterSession session = TwitterCore.getInstance().
				  getSessionManager().getActiveSession();
		if (session == null)
		{
			SocialConnectMng.instance().socialUserNameCallback(false, "");
			return;
		}
		// The arguments ask for entities, do not skip the status, and do not ask for the email. On
		// success the display name (name), not the screen name, is reported.
		TwitterApiClient apiClient = TwitterCore.getInstance().getApiClient(session);
		apiClient.getAccountService().verifyCredentials(true, false, false).enqueue(new Callback<User>()
		{
			@Override
			public void success(Result<User> result)
			{
				SocialConnectMng.instance().socialUserNameCallback(true, result.data.name);
			}

			@Override
			public void failure(TwitterException exception)
			{
				SocialConnectMng.instance().socialUserNameCallback(false, "");
			}
		});
	}

	public void GetFriendList()
	{
		// Unlike GetAvatarUrl, nothing is reported when no activity is set.
		if (mActivity != null)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					TwitterSession session = TwitterCore.getInstance().
				  			getSessionManager().getActiveSession();
					CustomTwitterApiClient apiClient = new CustomTwitterApiClient(session);
					// Exactly one request is made with -1 and 200. Only the users in that single
					// response are reported.
					apiClient.getFollowesService().followers(-1L, 200, true, false).enqueue(new Callback<FriendsResult>()
					{
						@Override
						public void success(Result<FriendsResult> result)
						{
							// The three lists are filled in step, so index i in each one describes
							// the same user.
							List<String> ids = new ArrayList();
							List<String> names = new ArrayList();
							List<String> avatarUrls = new ArrayList();
							for (User user : result.data.users)
							{
								ids.add(user.idStr);
								names.add(user.name);
								String avatarUrl = user.profileImageUrlHttps;
								// The "_normal" suffix is stripped as in GetAvatarUrl.
								avatarUrls.add(avatarUrl.substring(0, avatarUrl.indexOf("_normal")) + 
										avatarUrl.substring(avatarUrl.indexOf("_normal") + "_normal".length()));
							}
							String friendIds[] = ids.toArray(new String[ids.size()]);
							String friendNames[] = names.toArray(new String[names.size()]);
							String friendAvatars[] = avatarUrls.toArray(new String[avatarUrls.size()]);
							SocialConnectMng.instance().socialFriendListCallback(true, friendIds, friendNames, friendAvatars);
						}

						@Override
						public void failure(TwitterException exception)
						{
							Log.v(LOG_TAG, "Failed credentials verification");
							// Failure passes empty arrays rather than null, so the receiver can
							// always read the lengths.
							SocialConnectMng.instance().socialFriendListCallback(false, new String[0], new String[0], new String[0]);
						}
					});
				}
			});
		}
	}

	public void GetFriendInviteList()
	{
		if (mActivity != null)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					TwitterSession session = TwitterCore.getInstance().
							getSessionManager().getActiveSession();
					CustomTwitterApiClient apiClient = new CustomTwitterApiClient(session);
					
					apiClient.getFollowesService().followers(-1L, 200, true, false).enqueue(new Callback<FriendsResult>()
					{
						@Override
						public void success(Result<FriendsResult> result)
						{
							List<String> ids = new ArrayList();
							List<String> names = new ArrayList();
							List<String> avatarUrls = new ArrayList();
							for (User user : result.data.users)
							{
								ids.add(user.idStr);
								names.add(user.name);
								String avatarUrl = user.profileImageUrlHttps;
								avatarUrls.add(avatarUrl.substring(0, avatarUrl.indexOf("_normal")) + 
										avatarUrl.substring(avatarUrl.indexOf("_normal") + "_normal".length()));
								// Saves the screen name needed for the @mention that
								// SendAppRequest later builds.
								mInviteUsers.put(user.idStr, user.screenName);
							}
							String friendIds[] = ids.toArray(new String[ids.size()]);
							String friendNames[] = names.toArray(new String[names.size()]);
							String friendAvatars[] = avatarUrls.toArray(new String[avatarUrls.size()]);
							SocialConnectMng.instance().socialFriendInviteListCallback(true, friendIds, friendNames, friendAvatars);
						}

						@Override
						public void failure(TwitterException exception)
						{
							Log.v(LOG_TAG, "Failed credentials verification");
							SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[0], new String[0], new String[0]);
						}
					});
				}
			});
		}
	}

	/**
	 * Only message reaches the composer; imageUrl, link and picture are unused. The session may be
	 * null if no one is logged in.
	 */
	public void Share(String imageUrl, String message, String link, String picture)
	{
		if (mActivity != null)
		{
			TwitterSession session = TwitterCore.getInstance().
					  getSessionManager().getActiveSession();
			 Intent intent = new ComposerActivity.Builder(mActivity)
			    .session(session)
			    .text(message)
			    .createIntent();
			 mActivity.startActivity(intent);
			
			// Marks the next composer result as a share. SendAppRequest sets the same flag to
			// false for invites.
			TweetResultReceiver.setIsShareCallback(true);
		}
	}
	
	public void SendAppRequest(String[] to, String title, String message)
	{
		if (mActivity != null)
		{
			String usedId = to[0];
			// The name comes from the map filled by GetFriendInviteList, so an id that was never
			// fetched yields null here.
			String screenName = mInviteUsers.get(usedId);
			
			TwitterSession session = TwitterCore.getInstance().
					  getSessionManager().getActiveSession();
		
			Intent intent = new ComposerActivity.Builder(mActivity)
			    .session(session)
			    .text("@" + screenName + "\n" + title)
			    .createIntent();
			mActivity.startActivity(intent);
			
			TweetResultReceiver.setIsShareCallback(false);
		}
	}

	/**
	 * Recreates the client if onCreateApplication has not set it, so callers always get a usable
	 * instance.
	 */
	private TwitterAuthClient getTwitterAuthClient()
	{
		if (mAuthClient == null)
		{
			mAuthClient = new TwitterAuthClient();
		}
		return mAuthClient;
	}
}
