/*
 * Connects the native game to the Odnoklassniki SDK. Public entry points start SDK calls, and
 * results go back through SocialConnectMng callbacks or the native install-source method. Login
 * and WakeUp both store the access token and session secret in OnReceiveNewToken, then look up the
 * current user's uid before reporting. Data requests use the SDK's blocking request on an
 * AsyncTask or a plain thread. Replies whose error_code is 102 clear the stored tokens.
 * onActivityResult routes results first by the mAfterInviteFriends flag, which SendAppRequestTask
 * sets, and then by the SDK's request-code checks.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.welberex.Test;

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
import ru.ok.android.sdk.util.OkDevice;

public class OdnoklassnikiSC extends SocialConnectInstance {
	protected static final String APP_ID = "YOUR_OK_APP_ID";
	protected static final String APP_KEY = "YOUR_OK_APP_KEY";
	/**
	 * Redirect URI given to requestAuthorization, built by appending APP_ID to the okauth prefix,
	 * so changing APP_ID changes it too.
	 */
	protected static final String REDIRECT_URL = "okauth://ok" + APP_ID;
	private static final String LOG_TAG = "OdnoklassnikiSC";
	/**
	 * An empty string, not null, means there is no token. Logout, OnSessionExpired and a failed
	 * token parse always reset this field and the secret together.
	 */
	private String mAccessToken = "";
	private String mSessionSecretKey = "";
	/**
	 * Set once performAppInvite has started, so the next onActivityResult is treated as the invite
	 * result and goes to getInviteListener. It is cleared on that first result, whatever its
	 * request code.
	 */
	private boolean mAfterInviteFriends = false;
	/**
	 * Created in onCreateApplication. Every request method uses it, so none of them may run before
	 * that call.
	 */
	protected Odnoklassniki mOdnoklassniki;

	@Override
	public void onSetActivity(Activity activity) {

	}

	@Override
	public void onCreateApplication(Application application) {
		mOdnoklassniki = Odnoklassniki.createInstance(application, APP_ID, APP_KEY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The invite flag is tested before the request codes, so an invite result is handled even
		// if its code matches neither SDK check. When the flag is clear, a result matching neither
		// check is ignored.
		if (mAfterInviteFriends) {
			mAfterInviteFriends = false;
			Odnoklassniki.getInstance().onActivityResultResult(requestCode, resultCode, data, getInviteListener());
		} else {
			if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {
				Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, getAuthListener());
			} else if (Odnoklassniki.getInstance().isActivityRequestViral(requestCode)) {
				Odnoklassniki.getInstance().onActivityResultResult(requestCode, resultCode, data, getOkListener());
			}
		}
	}

	/*
	 *  C++ Call backs
	 */

	// Reports whether the application was installed from OK
	native private void nativeOnIsInstallFromOk(boolean isFromOk);

	private native String nativeGetSessionAccessToken();

	/*
	 *  C++ direct call
	 */

	// Check stored tokens and reconnect to social network
	public void WakeUp() {
		Log.d(LOG_TAG, "Odnoklassniki process wakeUp");
		// checkValidTokens uses the tokens the SDK has stored. On success the new token is saved
		// and reported before the uid lookup starts. The wake-up callback gets the uid, or false
		// with an empty string on any failure.
		mOdnoklassniki.checkValidTokens(new OkListener() {
			@Override
			public void onSuccess(JSONObject json) {
				Log.d(LOG_TAG, "Odnoklassniki wakeUp success: " + json);
				OnReceiveNewToken(json);
				GetUserIdAndDoSomethingTask request = new GetUserIdAndDoSomethingTask(new IUserIdCallback() {
					@Override
					public void apply(boolean success, String userId) {
						SocialConnectMng.instance().socialWakeUpCallback(success, userId);
					}
				});
				request.execute();
			}

			@Override
			public void onError(String error) {
				Log.d(LOG_TAG, "Odnoklassniki wakeUp error: " + error);
				SocialConnectMng.instance().socialWakeUpCallback(false, "");
			}
		});
	}

	// Login
	public void Login() {
		Log.d(LOG_TAG, "Odnoklassniki process login");
		// Nothing is returned here. The result reaches onActivityResult and then getAuthListener.
		// The trailing strings are the permission scopes requested.
		mOdnoklassniki.requestAuthorization(GetActivity(), REDIRECT_URL, OkAuthType.ANY, "VALUABLE_ACCESS", "APP_INVITE", "LONG_ACCESS_TOKEN");
	}

	/**
	 * Both keys must be present. If either is missing, both fields are reset and listeners get an
	 * empty token, so a half-updated pair is never kept. reportLaunch runs only after a successful
	 * parse.
	 */
	private void OnReceiveNewToken(JSONObject json) {
		try {
			mAccessToken = json.getString("access_token");
			mSessionSecretKey = json.getString("session_secret_key");
			OnAccessTokenChanged(mAccessToken);
			reportLaunch();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Odnoklassniki token error: " + e);
			mAccessToken = "";
			mSessionSecretKey = "";
			OnAccessTokenChanged(null);
		}
	}

	// Send stats about application launch
	public void reportLaunch() {
		// Runs on its own thread because request blocks on network I/O. The payload is a stats
		// object holding the time, the app version and a one-element events array with a launch
		// event whose data is [true]. The reply is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject event = new JSONObject();
					event.put("time", System.currentTimeMillis());
					event.put("id", "launch");
					event.put("type", "launch");
					JSONArray args = new JSONArray();
					args.put(true);
					event.put("data", args);
					JSONObject stats = new JSONObject();
					stats.put("time", System.currentTimeMillis());
					// GetActivity must return a Test instance. Otherwise the ClassCastException is
					// caught below and nothing is sent.
					stats.put("version", ((Test) GetActivity()).GetAppVersion());
					JSONArray events = new JSONArray();
					events.put(event);
					stats.put("stats", events);
					Map<String, String> params = new TreeMap<String, String>();
					params.put("stats", stats.toString());
					String response = mOdnoklassniki.request(
							"sdk.reportStats", params, EnumSet.of(OkRequestMode.SIGNED));
					if (response != null) {
						Log.e(LOG_TAG, response);
					}
				} catch (JSONException | IOException | ClassCastException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// Logout
	public void Logout() {
		Log.d(LOG_TAG, "Odnoklassniki clear tokens");
		// Clears the SDK's stored tokens as well as the two local fields, then reports an empty
		// token before the logout callback fires.
		mOdnoklassniki.clearTokens();
		mAccessToken = "";
		mSessionSecretKey = "";
		OnAccessTokenChanged(null);
		SocialConnectMng.instance().socialLogoutCallback();
	}

	// Ask to get access token value
	public String GetAccessToken() {
		return mAccessToken;
	}

	public String GetSecretToken() {
		return mSessionSecretKey;
	}

	// Get user name
	public void GetUserName() {
		GetUserNameTask request = new GetUserNameTask();
		request.execute();

	}

	// Get friend list
	public void GetFriendList() {
		GetFriendListTask request = new GetFriendListTask();
		request.execute();
	}

	// Get list of friends to invite
	public void GetFriendInviteList() {
		GetFriendInviteListTask request = new GetFriendInviteListTask();
		request.execute();
	}

	/**
	 * Appends to ids, names and pics in step, so the three lists keep equal length and matching
	 * indexes. Entries without a uid are skipped, and a missing name or picture becomes an empty
	 * string. Any request or parse error is thrown to the caller, with earlier batches already
	 * appended.
	 */
	private void GetUsersInfo(List<String> idFrom, List<String> ids, List<String> names, List<String> pics) throws Exception {
		// Ids go out in batches of at most 100 per users.getInfo call. For 250 ids, j takes 0, 100
		// and 200, and the last batch is subList(200, 250). An empty idFrom makes no request.
		for (int j = 0; j < idFrom.size(); j += 100) {
			List<String> fUsers = idFrom.subList(j, Math.min(idFrom.size(), j + 100));
			Map<String, String> params = new TreeMap<String, String>();
			params.put("uids", TextUtils.join(",", fUsers));
			params.put("fields", "uid,name,pic190x190");
			params.put("emptyPictures", "true");

			Log.d(LOG_TAG, "Odnoklassniki process users.getInfo");
			String data = mOdnoklassniki.request("users.getInfo", params, EnumSet.of(OkRequestMode.SIGNED));
			Log.d(LOG_TAG, "Odnoklassniki users.getInfo response: " + data);
			// An expired-session reply clears the tokens here. It is an object, not an array, so
			// the parse below then throws and ends the whole lookup.
			if (IsSessionExpired(data)) OnSessionExpired();
			JSONArray infos = new JSONArray(data);

			for (int i = 0; i < infos.length(); ++i) {
				JSONObject info = infos.getJSONObject(i);
				String uid = info.has("uid") ? info.getString("uid") : "";
				String name = info.has("name") ? info.getString("name") : "";
				String pic = info.has("pic190x190") ? info.getString("pic190x190") : "";
				if (!uid.isEmpty()) {
					ids.add(uid);
					names.add(name);
					pics.add(pic);
				}
			}
		}
	}

	// Post to wall
	public void Share(String caption, String text, String description, String link) {
		// Each value is inserted through JSONObject.quote so that quotes and backslashes keep the
		// JSON valid. The text becomes a text media item, description becomes the image url and
		// caption becomes the image title.
		String attachment = ("{  \"media\": [" +
				"    {" +
				"      \"type\": \"text\"," +
				"      \"text\": " + JSONObject.quote(text) +
				"    }," +
				"    {" +
				"        \"type\": \"app\"," +
				"        \"images\": [" +
				"            {" +
				"                \"url\": " + JSONObject.quote(description) + "," +
				"                \"title\":" +
						JSONObject.quote(caption) +
				"            }" +
				"        ]" +
				"     }" +
				"  ]" +
				"}");

		Log.d(LOG_TAG, "Odnoklassniki process performPosting");
		mOdnoklassniki.performPosting(GetActivity(), attachment, true, new HashMap<String, String>());
	}

	// Check if application was installed from OK and notify application
	public void GetInstallSource() {
		// Runs in the background because both the advertising-id lookup and the unsigned request
		// block. The reply is parsed as an integer, and any value above zero counts as installed
		// from OK. An empty id, a null reply, an I/O error or a non-numeric reply all report
		// false.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String advertisingId = OkDevice.getAdvertisingId(GetActivity().getApplicationContext());
				if (!TextUtils.isEmpty(advertisingId)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("adv_id", advertisingId);
					try {
						String data = mOdnoklassniki.request("sdk.getInstallSource", map, EnumSet.of(OkRequestMode.UNSIGNED));
						Integer isInstall = data != null ? Integer.valueOf(data) : 0;
						nativeOnIsInstallFromOk(isInstall > 0);
					} catch (IOException | NumberFormatException e) {
						nativeOnIsInstallFromOk(false);
					}
				} else {
					nativeOnIsInstallFromOk(false);
				}
				return null;
			}
		}.execute();
	}

	// Send application request
	public void SendAppRequest(String[] users, String text, boolean showDialog) {
		SendAppRequestTask request = new SendAppRequestTask(users, text, showDialog);
		request.execute();
	}

	//
	// private methods
	//

	private boolean IsSessionExpired(String json) {
		try {
			JSONObject json_obj = new JSONObject(json);
			return ((json_obj.has("error_code") && json_obj.getLong("error_code") == 102));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same check for an object that is already parsed. A non-numeric error_code is logged and
	 * treated as not expired.
	 */
	private boolean IsSessionExpired(JSONObject json) {
		try {
			return ((json.has("error_code") && json.getLong("error_code") == 102));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Clears only the local fields and reports an empty token. Unlike Logout, it leaves the SDK's
	 * own stored tokens in place.
	 */
	private void OnSessionExpired() {
		mAccessToken = "";
		mSessionSecretKey = "";
		OnAccessTokenChanged(null);
	}

	private void OnAccessTokenChanged(String accessToken) {
		Log.d(LOG_TAG, "Odnoklassniki new token: " + accessToken);
		// Null becomes an empty string, so the manager always gets a non-null token, tagged with
		// the ODNOKLASSNIKI profile type value.
		SocialConnectMng.instance().socialAccessTokenChangedCallback(accessToken != null ? accessToken : "", SocialConnectMng.ProfileType.ODNOKLASSNIKI.getValue());
	}

	@NonNull
	private OkListener getOkListener() {
		return new OkListener() {
			@Override
			public void onSuccess(JSONObject json) {
				Log.d(LOG_TAG, "Odnoklassniki performPosting success: " + json);
				SocialConnectMng.instance().socialShareCallback(true);
			}

			@Override
			public void onError(String error) {
				Log.e(LOG_TAG, "Odnoklassniki performPosting error: " + error);
				SocialConnectMng.instance().socialShareCallback(false);
				// Only this exact error text counts as an expired session. The failed share is
				// reported before the tokens are cleared.
				if (error != null && error.equals("Session is expired")) {
					OnSessionExpired();
				}
			}
		};
	}

	@NonNull
	private OkAuthListener getAuthListener() {
		return new OkAuthListener() {
			@Override
			public void onSuccess(JSONObject json) {
				Log.d(LOG_TAG, "Odnoklassniki login success: " + json);
				// The token is stored and reported first. The login callback fires only after the
				// uid lookup, so a token can be reported while login still reports failure.
				OnReceiveNewToken(json);
				GetUserIdAndDoSomethingTask request = new GetUserIdAndDoSomethingTask(new IUserIdCallback() {
					@Override
					public void apply(boolean success, String userId) {
						SocialConnectMng.instance().socialLoginCallback(success, userId);
					}
				});
				request.execute();
			}

			@Override
			public void onError(String error) {
				Log.e(LOG_TAG, "Odnoklassniki login error: " + error);
				SocialConnectMng.instance().socialLoginCallback(false, "");
			}

			@Override
			public void onCancel(String error) {
				Log.e(LOG_TAG, "Odnoklassniki login cancel: " + error);
				SocialConnectMng.instance().socialLoginCallback(false, "");
			}
		};
	}

	@NonNull
	private OkListener getInviteListener() {
		return new OkListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// Success means the reply has no error_code. The selected field is a bracketed
				// list inside a string: the brackets are stripped and the rest is split on commas,
				// so "[1,2]" gives {"1","2"}, while "[]" gives one empty string. A missing field
				// or a null json gives an empty array.
				String[] selectedArray;
				boolean sessionExpired = false;
				boolean success = false;
				if (json != null) {
					sessionExpired = IsSessionExpired(json);
					success = !json.has("error_code");
				}
				try {
					selectedArray = json != null ? json.getString("selected").replaceAll("[\\[\\]]", "").split(",") : null;
				} catch (JSONException e) {
					e.printStackTrace();
					selectedArray = null;
				}
				SocialConnectMng.instance().socialSendAppRequestCallback(success, selectedArray != null ? selectedArray : new String[0]);
				if (sessionExpired) {
					OnSessionExpired();
				}
			}

			@Override
			public void onError(String error) {
				SocialConnectMng.instance().socialSendAppRequestCallback(false, new String[0]);
				if (error != null && error.equals("Session is expired")) {
					OnSessionExpired();
				}
			}
		};
	}

	//
	// private classes
	//

	private interface IUserIdCallback {
		void apply(boolean success, String value);
	}

	/**
	 * Base for one signed request. Subclasses fill _requestParams in their constructor, and
	 * doInBackground sends it off the UI thread and hands the raw reply to onResponse on that
	 * background thread. success only means no exception was thrown, so an error reply still
	 * arrives with success true. Tokens are cleared after onResponse when the reply was an expired
	 * session.
	 */
	private abstract class AsyncRequestTask extends AsyncTask<Void, Void, Void> {
		protected final Map<String, String> _requestParams = new TreeMap<String, String>();
		private final String _apiMethod;

		public AsyncRequestTask(final String apiMethod) {
			_apiMethod = apiMethod;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			boolean success = false;
			boolean sessionExpired = false;
			String value = null;
			try {
				Log.d(LOG_TAG, "Odnoklassniki process " + _apiMethod);
				value = mOdnoklassniki.request(_apiMethod, _requestParams, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki " + _apiMethod + " response: " + value);
				sessionExpired = IsSessionExpired(value);
				success = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Odnoklassniki " + _apiMethod + " error: " + e);
			}
			onResponse(success, value);
			if (sessionExpired) {
				OnSessionExpired();
			}
			return null;
		}

		/**
		 * Called on the background thread. value is null when the request threw.
		 */
		abstract void onResponse(boolean success, String value);
	}

	private final class GetUserNameTask extends AsyncRequestTask {
		public GetUserNameTask() {
			super("users.getCurrentUser");
			_requestParams.put("fields", "name");
		}

		@Override
		void onResponse(boolean success, String value) {
			// A reply without a name field, such as an error object or a null value, reports
			// failure with an empty name.
			String userName;
			try {
				userName = new JSONObject(value).getString("name");
			} catch (Exception e) {
				SocialConnectMng.instance().socialUserNameCallback(false, "");
				return;
			}
			SocialConnectMng.instance().socialUserNameCallback(success, userName);
		}
	}

	/**
	 * Shared by login and wake-up. It asks only for uid and passes it to the stored callback. A
	 * reply without uid gives false and an empty id.
	 */
	private final class GetUserIdAndDoSomethingTask extends AsyncRequestTask {
		private final IUserIdCallback _callback;

		public GetUserIdAndDoSomethingTask(final IUserIdCallback callback) {
			super("users.getCurrentUser");
			_callback = callback;
			_requestParams.put("fields", "uid");
		}

		@Override
		void onResponse(boolean success, String value) {
			String uid;
			try {
				uid = new JSONObject(value).getString("uid");
			} catch (Exception e) {
				_callback.apply(false, "");
				return;
			}
			_callback.apply(success, uid);
		}
	}

	/**
	 * When mInvite is true, the OK invite dialog opens and the selection arrives later through
	 * getInviteListener. When it is false, success is reported with no selected ids and OK is not
	 * contacted.
	 */
	private final class SendAppRequestTask extends AsyncTask<Void, Void, Void> {

		private final String[] mUsers;
		private final String mMessage;
		private final boolean mInvite;

		public SendAppRequestTask(final String[] users, final String message, final boolean invite) {
			mUsers = users;
			mMessage = message;
			mInvite = invite;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			Log.d(LOG_TAG, "Odnoklassniki process inviteFriends");
			try {
				// Ids are joined with commas. A null users array throws here and is only logged,
				// so no callback fires.
				String json_uids = TextUtils.join(",", Arrays.asList(mUsers));
				HashMap<String, String> invitation = new HashMap<String, String>();
				invitation.put("uids", json_uids);
				invitation.put("devices", "ANDROID, IOS");
				if (mInvite) {
					mOdnoklassniki.performAppInvite(GetActivity(), invitation);
					// The flag is set after the dialog has started. onActivityResult reads it to
					// route the next result.
					mAfterInviteFriends = true;
				} else {
					SocialConnectMng.instance().socialSendAppRequestCallback(true, new String[0]);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Odnoklassniki inviteFriends error: " + e);
			}
			return null;
		}
	}

	/**
	 * Works in two stages: friends.get returns an array of ids, then GetUsersInfo resolves names
	 * and photos. A failure in either stage reports false with three empty arrays. On success the
	 * three arrays are index-aligned.
	 */
	private class GetFriendListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... params) {
			List<String> friendIds = new ArrayList<String>();
			List<String> friendNames = new ArrayList<String>();
			List<String> friendPhotos = new ArrayList<String>();
			boolean success = false;
			boolean sessionExpired = false;
			try {
				Log.d(LOG_TAG, "Odnoklassniki process GetFriendList");

				Log.d(LOG_TAG, "Odnoklassniki process friends.get");
				// A null map sends the request with no extra parameters.
				String data = mOdnoklassniki.request("friends.get", null, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki friends.get response: " + data);
				// Checked before parsing, so an expired-session reply still clears the tokens even
				// though the array parse below throws.
				sessionExpired = IsSessionExpired(data);
				// Get friend ids
				List<String> friends = new ArrayList<String>();
				JSONArray fArray = new JSONArray(data);
				for (int i = 0; i < fArray.length(); ++i)
					friends.add(fArray.getString(i));

				GetUsersInfo(friends, friendIds, friendNames, friendPhotos);
				success = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Odnoklassniki friends.get/users.getInfo error: " + e);
			}

			String[] idsArray = new String[0];
			String[] namesArray = new String[0];
			String[] photosArray = new String[0];
			if (success) {
				idsArray = friendIds.toArray(new String[friendIds.size()]);
				namesArray = friendNames.toArray(new String[friendNames.size()]);
				photosArray = friendPhotos.toArray(new String[friendPhotos.size()]);
			}
			SocialConnectMng.instance().socialFriendListCallback(success, idsArray, namesArray, photosArray);

			if (sessionExpired) {
				OnSessionExpired();
			}
			return null;
		}
	}

	/**
	 * Builds invite candidates. It asks friends.getByDevices for Android and iOS friends with a
	 * count of 100, removes those that friends.getAppUsers returns, then resolves the rest. For
	 * example, device friends [a,b,c] with app users [b] leave [a,c]. Any failure reports false
	 * with empty arrays.
	 */
	private class GetFriendInviteListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... voids) {
			List<String> friendIds = new ArrayList<String>();
			List<String> friendNames = new ArrayList<String>();
			List<String> friendPhotos = new ArrayList<String>();
			boolean success = false;
			boolean sessionExpired = false;
			try {
				Log.d(LOG_TAG, "Odnoklassniki process GetFriendInviteList");
				Map<String, String> params = new TreeMap<String, String>();
				params.put("devices", "ANDROID,IOS");
				params.put("count", "100");

				Log.d(LOG_TAG, "Odnoklassniki process friends.getByDevices");
				String data = mOdnoklassniki.request("friends.getByDevices", params, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki friends.getByDevices response: " + data);
				// The |= keeps an expired flag raised by either of the two requests.
				sessionExpired |= IsSessionExpired(data);
				List<String> friends = new ArrayList<String>();
				JSONArray fArray = new JSONArray(data);
				for (int i = 0; i < fArray.length(); ++i)
					friends.add(fArray.getString(i));

				Log.d(LOG_TAG, "Odnoklassniki process friends.getAppUsers");
				String appfriendsdata = mOdnoklassniki.request("friends.getAppUsers", null, EnumSet.of(OkRequestMode.SIGNED));
				Log.d(LOG_TAG, "Odnoklassniki friends.getAppUsers response: " + appfriendsdata);
				sessionExpired |= IsSessionExpired(appfriendsdata);
				// Get app friends
				List<String> appFriends = new ArrayList<String>();
				JSONObject afJSON = new JSONObject(appfriendsdata);
				JSONArray afArray = afJSON.getJSONArray("uids");
				for (int i = 0; i < afArray.length(); ++i) {
					appFriends.add(afArray.getString(i));
				}

				// Remove app friends
				for (Iterator<String> it = friends.iterator(); it.hasNext(); ) {
					if (appFriends.contains(it.next()))
						it.remove();
				}
				GetUsersInfo(friends, friendIds, friendNames, friendPhotos);
				success = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Odnoklassniki friends.getByDevices/friends.getAppUsers/users.getInfo error: " + e);
			}

			String[] idsArray = new String[0];
			String[] namesArray = new String[0];
			String[] photosArray = new String[0];
			if (success) {
				idsArray = friendIds.toArray(new String[friendIds.size()]);
				namesArray = friendNames.toArray(new String[friendNames.size()]);
				photosArray = friendPhotos.toArray(new String[friendPhotos.size()]);
			}
			SocialConnectMng.instance().socialFriendInviteListCallback(success, idsArray, namesArray, photosArray);

			if (sessionExpired) {
				OnSessionExpired();
			}
			return null;
		}
	}
}
