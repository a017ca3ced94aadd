/*
 * Connects the game to the Odnoklassniki social network through its Android SDK. Login, token
 * checks, sharing, invites and friend lookups start here, and each result goes back through
 * SocialConnectMng callbacks. The access token and session secret live in two fields:
 * OnReceiveNewToken fills them, OnSessionExpired or Logout clears them, and every change is
 * forwarded through OnAccessTokenChanged. Signed API requests run in AsyncTask subclasses, and a
 * response with error_code 102 clears the credentials after the result callback has fired.
 * onCreateApplication must run before anything else, because every call goes through
 * mOdnoklassniki.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norroren.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkAuthListener;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.util.OkAuthType;

public class OdnoklassnikiSC extends SocialConnectInstance
{
	protected final static String APP_ID = "YOUR_OK_APP_ID";
	protected final static String APP_KEY = "YOUR_OK_APP_KEY";
	protected final static String REDIRECT_URL = "okauth://ok" + APP_ID;

	private static final String LOG_TAG = "OdnoklassnikiSC";

	/**
	 * Assigned only in onCreateApplication; login, posting and every API request dereference it,
	 * so they depend on that hook having run first.
	 */
	protected Odnoklassniki mOdnoklassniki;
	/**
	 * An empty string, not null, means no credentials; GetAccessToken and GetSecretToken return
	 * the field as is.
	 */
	private String mAccessToken = "";
	private String mSessionSecretKey = "";
	/**
	 * Set once the invite dialog is launched, so the next onActivityResult goes to the invite
	 * listener whatever its request code; cleared as soon as that result is consumed.
	 */
	private boolean mAfterInviteFriends = false;

	@Override
	public void onCreateApplication(Application app)
	{
		// Creates the SDK singleton that onActivityResult later reaches through
		// Odnoklassniki.getInstance().
		mOdnoklassniki = Odnoklassniki.createInstance(app, APP_ID, APP_KEY);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	}
	
	@Override
	public void onStart()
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
	
	@Override
	public void onDestroy()
	{
	}
	
	@Override
	public void onSetActivity(Activity activity)
	{
	}
	
	@Override
	public void onResume()
	{
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The invite flag is checked before the request codes, so an invite result is never handed
		// to the OAuth or viral branches; the viral branch feeds the posting listener from
		// getOkListener.
		if (mAfterInviteFriends)
		{
			mAfterInviteFriends = false;
			Odnoklassniki.getInstance().onActivityResultResult(requestCode, resultCode, data, getInviteListener());
		}
		else if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode))
		{
			Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, getAuthListener());
		}
		else if (Odnoklassniki.getInstance().isActivityRequestViral(requestCode))
		{
			Odnoklassniki.getInstance().onActivityResultResult(requestCode, resultCode, data, getOkListener());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	/**
	 * Restores a stored session without UI. If the SDK accepts its tokens, they are adopted, the
	 * user id is fetched with users.getCurrentUser, and socialWakeUpCallback gets that id.
	 * Otherwise it gets false and an empty id.
	 */
	public void WakeUp()
	{
		Log.d(LOG_TAG, "Odnoklassniki process wakeUp");
		mOdnoklassniki.checkValidTokens(new OkListener()
		{
			@Override
			public void onSuccess(JSONObject json) {
				Log.d(LOG_TAG, "Odnoklassniki wakeUp success");
				OnReceiveNewToken(json);
				new GetUserIdAndDoSomethingTask(new IUserIdCallback() {
					@Override
					public void apply(boolean success, String userId) {
						SocialConnectMng.instance().socialWakeUpCallback(success, userId);
					}
				}).execute();
			}
			
			@Override
			public void onError(String error) {
				Log.d(LOG_TAG, "Odnoklassniki wakeUp error: " + error);
				SocialConnectMng.instance().socialWakeUpCallback(false, "");
			}
		});
	}
	
	public void Login()
	{
		Log.d(LOG_TAG, "Odnoklassniki process login");
		// Asks for VALUABLE_ACCESS, APP_INVITE and LONG_ACCESS_TOKEN; the outcome arrives later
		// through onActivityResult and getAuthListener, not from this call.
		mOdnoklassniki.requestAuthorization(GetActivity(), REDIRECT_URL, OkAuthType.ANY, "VALUABLE_ACCESS", "APP_INVITE", "LONG_ACCESS_TOKEN");
	}
	
	/**
	 * Clears the SDK's stored tokens and the local copies, then reports an empty token before the
	 * logout callback, so listeners see the token change first.
	 */
	public void Logout()
	{
		Log.d(LOG_TAG, "Odnoklassniki clear tokens");
		mOdnoklassniki.clearTokens();
		mAccessToken = "";
		mSessionSecretKey = "";
		OnAccessTokenChanged(null);
		SocialConnectMng.instance().socialLogoutCallback();
	}

	
	public String GetAccessToken()
	{
		return mAccessToken;
	}
	
	public String GetSecretToken()
	{
		return mSessionSecretKey;
	}

	public void GetUserName()
	{
		new GetUserNameTask().execute();
	}
	
	public void GetFriendList()
	{
		new GetFriendListTask().execute();
	}
	
	public void GetFriendInviteList()
	{
		new GetFriendInviteListTask().execute();
	}
	
	public void GetInstallSource()
	{
	}
	
	public void Share(String linkName, String linkCaption, String linkUrl, String imageUrl)
	{
		// JSONObject.quote escapes each value, so quotes or backslashes in the caption, name or
		// image URL keep the hand-built JSON valid.
		String attachments = "{"
			+ "  \"media\": ["
			+ "    {"
			+ "      \"type\": \"text\","
			+ "      \"text\": " + JSONObject.quote(linkCaption)
			+ "    },"
			+ "    {"
			+ "        \"type\": \"app\","
			+ "        \"images\": ["
			+ "            {"
			+ "                \"url\": " + JSONObject.quote(imageUrl) + ","
			+ "                \"title\":" + JSONObject.quote(linkName)
			+ "            }"
			+ "        ]"
			+ "     }"
			+ "  ]"
			+ "}";
		
		Log.d(LOG_TAG, "Odnoklassniki process performPosting");
		// The result comes back through onActivityResult to getOkListener, which calls
		// socialShareCallback.
		mOdnoklassniki.performPosting(GetActivity(), attachments, true, new HashMap<String, String>());
	}
	
	public void SendAppRequest(String[] userIds, String message, boolean invite)
	{
		new SendAppRequestTask(userIds, message, invite).execute();
	}

	/**
	 * Parses raw response text and returns true only for an object whose error_code is 102;
	 * arrays, null and unparsable text end in the catch and give false.
	 */
	private boolean IsSessionExpired(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error_code")) {
				if (json.getLong("error_code") == 102) {
					return true;
				}
			}
		} catch (Exception e) {
			// Nothing to do
		}
		return false;
	}
	
	/**
	 * Same 102 check on an already parsed object, used for dialog results.
	 */
	private boolean IsSessionExpired(JSONObject json) {
		try {
			if (json.has("error_code")) {
				if (json.getLong("error_code") == 102) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Copies both credentials from an SDK result. If either key is missing, the catch wipes both,
	 * so a half-filled pair is never kept. On success the new token is broadcast and a launch
	 * statistic is sent.
	 */
	private void OnReceiveNewToken(JSONObject json)
	{
		try
		{
			mAccessToken = json.getString("access_token");
			mSessionSecretKey = json.getString("session_secret_key");
			
			// Logs only emptiness and length of the credentials, not their values.
			Log.d(LOG_TAG, "Odnoklassniki credentials received: accessTokenEmpty=" + TextUtils.isEmpty(mAccessToken) + ", accessTokenLength=" + mAccessToken.length() + ", sessionSecretEmpty=" + 
				TextUtils.isEmpty(mSessionSecretKey) + ", sessionSecretLength=" + mSessionSecretKey.length());
			
			OnAccessTokenChanged(mAccessToken);
			reportLaunch();
		}
		catch (JSONException ex)
		{
			Log.e(LOG_TAG, "Odnoklassniki token error: " + ex);
			mAccessToken = "";
			mSessionSecretKey = "";
			OnAccessTokenChanged(null);
		}
	}
	
	/**
	 * Sends one signed sdk.reportStats request on a new thread. It carries a single launch event
	 * with data [true], the current time and the version from MainActivity. JSON, network and cast
	 * failures, such as an activity that is not a MainActivity, are printed and dropped.
	 */
	public void reportLaunch() {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject event = new JSONObject();
					event.put("time", System.currentTimeMillis());
					event.put("id", "launch");
					event.put("type", "launch");
					JSONArray data = new JSONArray();
					data.put(true);
					event.put("data", data);
					JSONObject stat = new JSONObject();
					stat.put("time", System.currentTimeMillis());
					stat.put("version", ((MainActivity)GetActivity()).GetAppVersion());
					JSONArray stats = new JSONArray();
					stats.put(event);
					stat.put("stats", stats);
					Map<String, String> params = new TreeMap<>();
					params.put("stats", stat.toString());
					String response = mOdnoklassniki.request("sdk.reportStats", params, EnumSet.of(OkRequestMode.SIGNED));
					if (response != null) {
						Log.e(LOG_TAG, response);
					}
					
				} catch (JSONException | IOException | ClassCastException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Drops both local credentials and reports an empty token; unlike Logout, the SDK's stored
	 * tokens are left alone.
	 */
	private void OnSessionExpired()
	{
		mAccessToken = "";
		mSessionSecretKey = "";
		OnAccessTokenChanged(null);
	}

	/**
	 * Null becomes an empty string before reaching SocialConnectMng, tagged with the Odnoklassniki
	 * profile type.
	 */
	private void OnAccessTokenChanged(String accessToken)
	{
		Log.d(LOG_TAG, "Odnoklassniki access token changed: empty=" + TextUtils.isEmpty(accessToken) + ", length=" + (accessToken != null ? accessToken.length() : 0));
		SocialConnectMng.instance().socialAccessTokenChangedCallback(accessToken == null ? "" : accessToken, SocialConnectMng.ProfileType.ODNOKLASSNIKI.getValue());
	}
	
	/**
	 * Receives the outcome of a user id lookup, so WakeUp and login can route the same request to
	 * different SocialConnectMng callbacks.
	 */
	private interface IUserIdCallback {
		void apply(boolean success, String userId);
	}
	
	/**
	 * Requests only the name field; a missing or unparsable name reports failure with an empty
	 * name, otherwise the request's success flag is passed on.
	 */
	private final class GetUserNameTask extends AsyncRequestTask {

		public GetUserNameTask() {
			super("users.getCurrentUser");
			
			_requestParams.put("fields", "name");
		}

		@Override
		void onResponse(boolean success, String response) {
			String name = "";
			try {
				JSONObject json = new JSONObject(response);
				name = json.getString("name");
			} catch (Exception e) {
				SocialConnectMng.instance().socialUserNameCallback(false, "");
				return;
			}
			SocialConnectMng.instance().socialUserNameCallback(success, name);
		}
		
	}
	
	/**
	 * Same request limited to uid, with the result handed to the caller's callback instead of a
	 * fixed SocialConnectMng method.
	 */
	private final class GetUserIdAndDoSomethingTask extends AsyncRequestTask {
		
		private final IUserIdCallback _callback;
		
		public GetUserIdAndDoSomethingTask(IUserIdCallback callback) {
			super("users.getCurrentUser");
			
			_callback = callback;
			_requestParams.put("fields", "uid");
		}

		@Override
		void onResponse(boolean success, String response) {
			String uid = "";
			try {
				JSONObject json = new JSONObject(response);
				uid = json.getString("uid");
			} catch (Exception e) {
				_callback.apply(false, "");
				return;
			}
			_callback.apply(success, uid);
		}
		
	}
	
	/**
	 * One signed API call per task. Subclasses fill _requestParams in their constructor and parse
	 * the text in onResponse, which runs on the background thread.
	 */
	private abstract class AsyncRequestTask extends AsyncTask<Void, Void, Void> {
		
		private final String _apiMethod;
		protected final Map<String, String> _requestParams;
		
		public AsyncRequestTask(String apiMethod) {
			// TreeMap keeps the request parameters sorted by key.
			_requestParams = new TreeMap<String, String>();
			_apiMethod = apiMethod;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			boolean success = false;
			boolean sessionExpired = false;
			String response = null;
			try {
				Log.d(LOG_TAG, "Odnoklassniki process " + _apiMethod);
				response = mOdnoklassniki.request(_apiMethod, _requestParams, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki " + _apiMethod + " response: " + response);	
				sessionExpired |= IsSessionExpired(response);
				// success only means the request did not throw; an API error body still counts as
				// success and is left for onResponse to reject.
				success = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Odnoklassniki " + _apiMethod + " error: " + e);
			}
			// The result is delivered before the expiry handling, so callbacks see the response
			// before the token is reported as cleared.
			onResponse(success, response);
			if (sessionExpired) {
				OnSessionExpired();
			}
			return null;
		}
		
		abstract void onResponse(boolean success, String response);
		
	}
	
	/**
	 * Fetches friend ids with friends.get, then their details in batches through GetUsersInfo; any
	 * failure on the way gives empty arrays and success false.
	 */
	private class GetFriendListTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			final List<String> userIds = new ArrayList<String>();;
			final List<String> userNames = new ArrayList<String>();
			final List<String> userPics = new ArrayList<String>();
			boolean success = false;
			boolean sessionExpired = false;

			try
			{
				Log.d(LOG_TAG, "Odnoklassniki process GetFriendList");
				Log.d(LOG_TAG, "Odnoklassniki process friends.get");
				String response = mOdnoklassniki.request("friends.get", null, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki friends.get response: " + response);
				sessionExpired |= IsSessionExpired(response);
				
				List<String> userIdsList = new ArrayList<String>();
				// An error response is an object, not an array, so this parse throws and the whole
				// list fails.
				JSONArray json = new JSONArray(response);
				for (int i = 0; i < json.length(); ++i)
				{
					userIdsList.add(json.getString(i));
				}
				GetUsersInfo(userIdsList, userIds, userNames, userPics);
				
				success = true;
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Odnoklassniki friends.get/users.getInfo error: " + e);
				success = false;
			}

			String[] userIdsStr = new String[0];
			String[] userNamesStr = new String[0];
			String[] userPicsStr = new String[0];
			
			if (success)
			{
				userIdsStr = userIds.toArray(new String[userIds.size()]);
				userNamesStr = userNames.toArray(new String[userNames.size()]);
				userPicsStr = userPics.toArray(new String[userPics.size()]);
			}
			SocialConnectMng.instance().socialFriendListCallback(success, userIdsStr, userNamesStr, userPicsStr);
			
			if (sessionExpired) {
				OnSessionExpired();
			}
			return null;
		}
	}
	
	/**
	 * Builds invite candidates: friends on Android or iOS devices, up to the 100 requested, minus
	 * friends already using the app, then resolves their details. Example: device friends [1,2,3]
	 * and app users [2] leave [1,3] for users.getInfo.
	 */
	private class GetFriendInviteListTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			final List<String> userIds = new ArrayList<String>();;
			final List<String> userNames = new ArrayList<String>();
			final List<String> userPics = new ArrayList<String>();
			boolean success = false;
			boolean sessionExpired = false;

			try
			{
				Log.d(LOG_TAG, "Odnoklassniki process GetFriendInviteList");
				
				Map<String, String> params = new TreeMap<String, String>();
				params.put("devices", "ANDROID,IOS");
				params.put("count", "100");
				Log.d(LOG_TAG, "Odnoklassniki process friends.getByDevices");
				String friendsByDevicesResp = mOdnoklassniki.request("friends.getByDevices", params, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki friends.getByDevices response: " + friendsByDevicesResp);
				sessionExpired |= IsSessionExpired(friendsByDevicesResp);
				
				List<String> userIdsByDevices = new ArrayList<String>();
				JSONArray jsonFriendsByDevices = new JSONArray(friendsByDevicesResp);
				for (int i = 0; i < jsonFriendsByDevices.length(); ++i)
				{
					userIdsByDevices.add(jsonFriendsByDevices.getString(i));
				}
				
				Log.d(LOG_TAG, "Odnoklassniki process friends.getAppUsers");
				String friendsAppUsersResp = mOdnoklassniki.request("friends.getAppUsers", null, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki friends.getAppUsers response: " + friendsAppUsersResp);
				sessionExpired |= IsSessionExpired(friendsAppUsersResp);
				
				List<String> userIdsAppUsers = new ArrayList<String>();				
				JSONObject jsonFriendsAppUsers = new JSONObject(friendsAppUsersResp);			
				JSONArray jsonUserIds = jsonFriendsAppUsers.getJSONArray("uids");
				for (int i = 0; i < jsonUserIds.length(); ++i)
				{
					userIdsAppUsers.add(jsonUserIds.getString(i));
				}
				
				// Removing through the iterator avoids a ConcurrentModificationException while
				// filtering in place.
				for (Iterator<String> iter = userIdsByDevices.iterator(); iter.hasNext(); )
				{
					String userId = iter.next();
					if (userIdsAppUsers.contains(userId))
					{
						iter.remove();
					}
				}
				
				GetUsersInfo(userIdsByDevices, userIds, userNames, userPics);
				success = true;
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Odnoklassniki friends.getByDevices/friends.getAppUsers/users.getInfo error: " + e);
				success = false;
			}

			String[] userIdsStr = new String[0];
			String[] userNamesStr = new String[0];
			String[] userPicsStr = new String[0];
			
			if (success)
			{
				userIdsStr = userIds.toArray(new String[userIds.size()]);
				userNamesStr = userNames.toArray(new String[userNames.size()]);
				userPicsStr = userPics.toArray(new String[userPics.size()]);
			}
			SocialConnectMng.instance().socialFriendInviteListCallback(success, userIdsStr, userNamesStr, userPicsStr);
			
			if (sessionExpired) {
				OnSessionExpired();
			}
			return null;
		}
	}
	
	/**
	 * Resolves ids in chunks of up to 100 per users.getInfo call and appends to the three lists in
	 * step, so index k in each list describes the same user; entries without a uid are skipped.
	 * Example: 250 ids make calls for 0-99, 100-199 and 200-249. An error object makes the array
	 * parse throw, and the caller treats that as failure.
	 */
	private void GetUsersInfo(List<String> userIdsIn, List<String> userIds, List<String> userNames,	List<String> userPics) throws Exception {
		for (int i = 0; i < userIdsIn.size();)
		{
			// subList is a view over userIdsIn, used only within this pass.
			List<String> userIdsList = userIdsIn.subList(i, Math.min(userIdsIn.size(), i + 100));
			Map<String, String> params = new TreeMap<String, String>();
			params.put("uids", TextUtils.join(",", userIdsList));
			params.put("fields", "uid,name,pic190x190");
			params.put("emptyPictures", "true");
			Log.d(LOG_TAG, "Odnoklassniki process users.getInfo");
			String response = mOdnoklassniki.request("users.getInfo", params, EnumSet.of(OkRequestMode.SIGNED));
			Log.d(LOG_TAG, "Odnoklassniki users.getInfo response: " + response);
			if (IsSessionExpired(response)) {
				OnSessionExpired();
			}
			
			JSONArray jsonUserInfos = new JSONArray(response);				
			for (int j = 0; j < jsonUserInfos.length(); ++j)
			{
				JSONObject jsonUserInfo = jsonUserInfos.getJSONObject(j);
				String uid = jsonUserInfo.has("uid") ? jsonUserInfo.getString("uid") : "";
				String name = jsonUserInfo.has("name") ? jsonUserInfo.getString("name") : "";
				String pic = jsonUserInfo.has("pic190x190") ? jsonUserInfo.getString("pic190x190") : "";
				if (!uid.isEmpty())
				{
					userIds.add(uid);
					userNames.add(name);
					userPics.add(pic);
				}
			}
			
			// The step matches the chunk size; on the last pass i passes the size and the loop
			// ends.
			i += 100;
		}
	}
	
	/**
	 * With invite set, opens the SDK app-invite dialog for the given uids and flags the next
	 * activity result for the invite listener. Without it, nothing is sent and success with no
	 * users is reported at once. Exceptions are only logged, so failure fires no callback.
	 */
	private final class SendAppRequestTask extends AsyncTask<Void, Void, Void>
	{
		private final String[] mUsers;
		private final String mMessage;
		private final boolean mInvite;
		
		public SendAppRequestTask(String[] users, String message, boolean invite)
		{
			mUsers = users;
			mMessage = message;
			mInvite = invite;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d(LOG_TAG, "Odnoklassniki process inviteFriends");
			try
			{
				// A null users array makes Arrays.asList throw, and the catch logs it.
				String uids = TextUtils.join(",", Arrays.asList(mUsers));
				final HashMap<String, String> attrs = new HashMap<String, String>();
				attrs.put("uids", uids);
				attrs.put("devices", "ANDROID, IOS");

				if (mInvite) {
					mOdnoklassniki.performAppInvite(GetActivity(), attrs);
					mAfterInviteFriends = true;
				} else {
					SocialConnectMng.instance().socialSendAppRequestCallback(true, new String[0]);
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Odnoklassniki inviteFriends error: " + e);
			}
			
			return null;
		}
	}
	
	/**
	 * Login outcome: on success the tokens are stored and the user id is fetched before
	 * socialLoginCallback fires; error and cancel both report false with an empty id.
	 */
	private OkAuthListener getAuthListener()
	{
		return new OkAuthListener()
		{
			@Override
			public void onSuccess(final JSONObject json)
			{
				Log.d(LOG_TAG, "Odnoklassniki login success");
				OnReceiveNewToken(json);
				new GetUserIdAndDoSomethingTask(new IUserIdCallback() {
					@Override
					public void apply(boolean success, String userId) {
						SocialConnectMng.instance().socialLoginCallback(success, userId);
					}
				}).execute();
			}

			@Override
			public void onError(String error)
			{
				Log.e(LOG_TAG, "Odnoklassniki login error: " + error);
				SocialConnectMng.instance().socialLoginCallback(false, "");
			}

			@Override
			public void onCancel(String error)
			{
				Log.e(LOG_TAG, "Odnoklassniki login cancel: " + error);
				SocialConnectMng.instance().socialLoginCallback(false, "");
			}
		};
	}
	
	/**
	 * Posting outcome; the SDK error text "Session is expired" also clears the credentials after
	 * the failure is reported.
	 */
	private OkListener getOkListener()
	{
		return new OkListener()
		{
			@Override
			public void onSuccess(final JSONObject json)
			{
				Log.d(LOG_TAG, "Odnoklassniki performPosting success: " + json);
				SocialConnectMng.instance().socialShareCallback(true);
			}

			@Override
			public void onError(String error)
			{
				Log.e(LOG_TAG, "Odnoklassniki performPosting error: " + error);
				SocialConnectMng.instance().socialShareCallback(false);
				
				if (error != null && error.equals("Session is expired")) {
				    OnSessionExpired();
				}
			}
		};
	}
	
	/**
	 * Invite dialog outcome: success means a non-null result without error_code. The selected
	 * field is read as text, stripped of brackets and split on commas, so "[11,22]" gives
	 * {"11","22"}; if the field is missing, the list is empty.
	 */
	private OkListener getInviteListener()
	{
		return new OkListener()
		{
			@Override
			public void onSuccess(final JSONObject json)
			{
				boolean success = false;
				boolean sessionExpired = false;

				if (json != null) {
					sessionExpired = IsSessionExpired(json);
					if (!json.has("error_code")) {
						success = true;
					}
				}
				String[] users = null;
				try {
					users = json != null ? json.getString("selected").replaceAll("[\\[\\]]", "").split(",") : null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (users == null) {
					users = new String[0];
				}
				SocialConnectMng.instance().socialSendAppRequestCallback(success, users);
				
				if (sessionExpired) {
					OnSessionExpired();
				}
			}

			@Override
			public void onError(String error)
			{
				String[] users = new String[0];
				SocialConnectMng.instance().socialSendAppRequestCallback(false, users);
				
				if (error != null && error.equals("Session is expired")) {
				    OnSessionExpired();
				}
			}
		};
	}

	private native String nativeGetSessionAccessToken();
	private native void nativeOnIsInstallFromOk(boolean isInstallFromOK);
}
