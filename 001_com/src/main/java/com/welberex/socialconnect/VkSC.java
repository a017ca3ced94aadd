/*
 * Connects the app's social-connect layer to the VK Android SDK: login, session wake-up, access
 * token, user name, friend lists, sharing, group membership, app invites and install-source
 * checks. Most results go back through SocialConnectMng callbacks, while group and install-source
 * results go to native methods. onCreateApplication initializes the SDK, and onActivityResult
 * completes the login that Login starts. Invite lists chain two requests: app users are fetched
 * first and then removed from the friend list. The only mutable state is the wake-up retry counter
 * shared by successive WakeUp attempts.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.payments.VKPaymentsCallback;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkSC extends SocialConnectInstance {
	private static final String LOG_TAG = "VkSC";
	/**
	 * The check in WakeUp's onError post-increments the counter, so consecutive errors at counts
	 * 0, 1 and 2 retry, and the fourth error in a row (count 3) reports failure: one initial
	 * attempt plus three retries.
	 */
	private static final int WAKE_UP_RETRIES = 3;
	/**
	 * Reset to 0 on any session result and on final failure, so each new WakeUp sequence starts
	 * with a full retry budget.
	 */
	private int mWakeUpRetries = 0;

	/**
	 * Permissions requested from the user when Login opens the VK authorization screen.
	 */
	private static final String[] SCOPE = new String[] { 
												"notify", 
												"offline", 
												"friends", 
												"wall", 
												"photos", 
												"groups" };

	/**
	 * Forwards every token change to the manager with the VK profile type, passing "" when the new
	 * token or its string is null, so the manager never receives null.
	 */
	private VKAccessTokenTracker mVkAccessTokenTracker = new VKAccessTokenTracker() {
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
			Log.d(LOG_TAG, "VK token changed from: "+oldToken+" to: "+newToken);
			SocialConnectMng.instance().socialAccessTokenChangedCallback((newToken == null) || (newToken.accessToken == null) ? "" : newToken.accessToken, SocialConnectMng.ProfileType.VK.getValue());
		}
	};

	/**
	 * Tracking starts at construction, so token changes are reported from the moment the instance
	 * exists.
	 */
	public VkSC() {
		mVkAccessTokenTracker.startTracking();
	}

	@Override
	public void onCreateApplication(Application application) {
		// Sets up the SDK for the whole application, together with its payments support.
		VKSdk.initialize(application).withPayments();
	}

	@Override
	public void onSetActivity(Activity activity) {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {}
	@Override
	public void onStart() {}
	@Override
	public void onResume() {}
	@Override
	public void onPause() {}
	@Override
	public void onStop() {}
	@Override
	public void onDestroy() {}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Turns the SDK login outcome into socialLoginCallback: true with the VK user id on
		// success, or false with "" on error.
		VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
		    @Override
		    public void onResult(VKAccessToken res) {
		    	Log.d(LOG_TAG, "VK login success: "+res);
		    	SocialConnectMng.instance().socialLoginCallback(true, res.userId);
		    }
		    @Override
		    public void onError(VKError error) {
		    	Log.d(LOG_TAG, "VK login error: "+error);
		    	SocialConnectMng.instance().socialLoginCallback(false, "");
		    }
		};
		// The SDK checks whether this activity result belongs to its login flow and, if so,
		// invokes the callback above.
		VKSdk.onActivityResult(requestCode, resultCode, data, callback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	public void WakeUp() {
		Log.d(LOG_TAG, "VK process wakeUp");
		// Restores a saved session asynchronously; the outcome arrives in one of the two callbacks
		// below.
		VKSdk.wakeUpSession(GetApplication(), new VKCallback<VKSdk.LoginState>() {
			@Override
			public void onResult(VKSdk.LoginState res) {
				Log.d(LOG_TAG, "VK wakeUp session result: "+res);
				mWakeUpRetries = 0;
				// LoggedIn reports success with the current token's user id, Pending sends no
				// callback and leaves the outcome open, and any other state reports failure.
				if(res.equals(VKSdk.LoginState.LoggedIn)) {
					SocialConnectMng.instance().socialWakeUpCallback(true, VKAccessToken.currentToken().userId);
				}
				else if(!res.equals(VKSdk.LoginState.Pending)) {
					SocialConnectMng.instance().socialWakeUpCallback(false, "");
				}
			}
			@Override
			public void onError(VKError error) {
				Log.d(LOG_TAG, "VK wakeUp session error: "+error);
				// These API errors mean the session cannot be restored; anything else is retried,
				// up to WAKE_UP_RETRIES times in a row, and then reported as a failure
				if((error.errorCode == -101
					&& (error.apiError.errorCode == 1 || error.apiError.errorCode == 6 || error.apiError.errorCode == 9 || error.apiError.errorCode == 10))
					|| mWakeUpRetries++ >= WAKE_UP_RETRIES) {
					// Because of short-circuit evaluation, a matching API error skips the
					// increment; either way the counter is cleared before reporting failure.
					mWakeUpRetries = 0;
					SocialConnectMng.instance().socialWakeUpCallback(false, "");
				}
				else {
					Log.d(LOG_TAG, "VK - This error looks like temporary, retrying");
					// Each retry starts a new asynchronous request from inside the callback
					// instead of looping, and the counter carries over between attempts.
					WakeUp();
				}
			}
		});
	}

	public void Login() {
		Log.d(LOG_TAG, "VK process login");
		// Only opens the authorization screen; the result comes back through onActivityResult.
		VKSdk.login(GetActivity(), SCOPE);
	}

	public void Logout() {
		Log.d(LOG_TAG, "VK logout");
		VKSdk.logout();
		// Logout has no failure path, so the callback fires right after the SDK call.
		SocialConnectMng.instance().socialLogoutCallback();
	}

	public String GetAccessToken() {
		VKAccessToken vkAccessToken = VKAccessToken.currentToken();
		String accessToken = vkAccessToken != null ? vkAccessToken.accessToken : null;
		// Never returns null: a missing token or token string both give "".
		return accessToken != null ? accessToken : "";
	}

	public void GetUserName() {
		Log.d(LOG_TAG, "VK process getUserName");
		VKRequest request = VKApi.users().get(VKParameters.from("fields", "first_name,last_name"));
		request.executeWithListener(new VKRequest.VKRequestListener() {
		    @Override
		    public void onComplete(VKResponse response) {
		    	Log.d(LOG_TAG, "VK getUserName response: "+response.responseString);
		        try {
		        	// Reads the first element of the "response" array; an empty or missing array
		        	// throws JSONException and is reported as failure.
		        	JSONObject json = response.json.getJSONArray("response").getJSONObject(0);
		           	String firstName = json.has("first_name") ? json.getString("first_name") : "";
		           	String secondName = json.has("last_name") ? json.getString("last_name") : "";
		        	// Missing name fields become "", so only first_name "Ann" gives "Ann " and
		        	// neither field gives " ".
		        	SocialConnectMng.instance().socialUserNameCallback(true, firstName+" "+secondName);
		        } catch (JSONException e) {
		        	Log.e(LOG_TAG, "VK getUserName parse error: "+e);
		        	SocialConnectMng.instance().socialUserNameCallback(false, "");
		        }
		    }
		    @Override
		    public void onError(VKError error) {
		    	Log.e(LOG_TAG, "VK getUserName error: "+error);
		    	SocialConnectMng.instance().socialUserNameCallback(false, "");
		    }
		});
	}

	/**
	 * With toInvite true, app users are fetched first and excluded from the friend list, which
	 * goes to socialFriendInviteListCallback; with false, the full friend list goes straight to
	 * socialFriendListCallback.
	 */
	public void GetFriendList(final boolean toInvite) {
		Log.d(LOG_TAG, "VK process getFriendList. includeInAppUsers=="+toInvite);
		if(toInvite) {
			Log.d(LOG_TAG, "VK process getAppUsers");
			VKRequest vkAppUsersRequest = VKApi.friends().getAppUsers(VKParameters.from());
			vkAppUsersRequest.executeWithListener(new VKRequest.VKRequestListener() {
				@Override
				public void onComplete(VKResponse response) {
		        	Log.d(LOG_TAG, "VK getAppUsers response: "+response.responseString);
		            try {
						// App-user ids are stored as strings so they can be compared with each
						// friend's id read by getString; for app users [1, 5], the set is {"1",
						// "5"} and friend 5 is skipped.
						Set<String> inAppUsers = new TreeSet<String>();
		                JSONArray responseJsonArray = response.json.getJSONArray("response");
		            	for(int i = 0; i < responseJsonArray.length(); i++) {
		            		inAppUsers.add(responseJsonArray.getString(i));
		            	}
		            	ProcessGetFriendList(true, inAppUsers);
		            } catch (JSONException e) {
		            	Log.e(LOG_TAG, "VK getAppUsers parse error: "+e);
		            	if(!toInvite)
		            		SocialConnectMng.instance().socialFriendListCallback(false, new String[]{}, new String[]{}, new String[]{});
		            	else
		            		SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[]{}, new String[]{}, new String[]{});
		            }
				}
				@Override
				public void onError(VKError error) {
		        	Log.e(LOG_TAG, "VK getAppUsers error: "+error);
		        	if(!toInvite)
	            		SocialConnectMng.instance().socialFriendListCallback(false, new String[]{}, new String[]{}, new String[]{});
	            	else
	            		SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[]{}, new String[]{}, new String[]{});
				}
			});
		}
		else {
			// Passing null for the exclusion set means no friend is filtered out.
			ProcessGetFriendList(false, null);
		}
	}

	private void ProcessGetFriendList(final boolean toInvite, final Set<String> excludedUsers) {
		Log.d(LOG_TAG, "VK process getFriendList");
		// Asks for both photo sizes so each friend gets a fallback avatar.
		VKRequest vkFriendListRequest = VKApi.friends().get(VKParameters.from("fields", "id,first_name,last_name,photo_200,photo_100"));
		vkFriendListRequest.executeWithListener(new VKRequest.VKRequestListener() {
		    @Override
		    public void onComplete(VKResponse response) {
		    	Log.d(LOG_TAG, "VK getFriendList response: "+response.responseString);
		        try {
		        	List<String> idList = new ArrayList<String>();
		        	List<String> nameList = new ArrayList<String>();
		        	List<String> avatarUrlList = new ArrayList<String>();
		            // Friends are under response.items; a missing level throws and is reported as
		            // failure through whichever callback matches toInvite.
		            JSONArray itemList = response.json.getJSONObject("response").getJSONArray("items");
		            for(int i = 0; i < itemList.length(); i++) {
		            	JSONObject item = itemList.getJSONObject(i);
		            	String id = item.getString("id");
		            	// Skipped friends add nothing to any of the three lists, so the lists stay
		            	// aligned.
		            	if(excludedUsers != null && excludedUsers.contains(id)) {
		            		continue;
		            	}
		            	String firstName = item.has("first_name") ? item.getString("first_name") : "";
		            	String secondName = item.has("last_name") ? item.getString("last_name") : "";
		            	String avatarUrl = item.has("photo_200") ? item.getString("photo_200") : "";
		            	// Prefers photo_200, falls back to photo_100, and leaves "" when neither
		            	// is present.
		            	if(avatarUrl.isEmpty()) {
		            		avatarUrl = item.has("photo_100") ? item.getString("photo_100") : "";
		            	}
		            	idList.add(id);
		            	nameList.add(firstName+" "+secondName);
		            	avatarUrlList.add(avatarUrl);
		            }
		            
		            // The three arrays are parallel: index i in each refers to the same friend, in
		            // response order.
		            String[] ids = idList.toArray(new String[idList.size()]);
		            String[] names = nameList.toArray(new String[nameList.size()]);
		            String[] avatarUrls = avatarUrlList.toArray(new String[avatarUrlList.size()]);
		            
		            // The same toInvite flag chooses the callback for success, parse failure and
		            // request failure alike.
		            if(!toInvite)
		            	SocialConnectMng.instance().socialFriendListCallback(true, ids, names, avatarUrls);
		            else
		            	SocialConnectMng.instance().socialFriendInviteListCallback(true, ids, names, avatarUrls);
		        } catch (JSONException e) {
		        	Log.e(LOG_TAG, "VK getFriendList parse error: "+e);
		        	if(!toInvite)
	            		SocialConnectMng.instance().socialFriendListCallback(false, new String[]{}, new String[]{}, new String[]{});
	            	else
	            		SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[]{}, new String[]{}, new String[]{});
		        }
		    }
		    @Override
		    public void onError(VKError error) {
		    	Log.e(LOG_TAG, "VK getFriendList error: "+error);
		    	if(!toInvite)
            		SocialConnectMng.instance().socialFriendListCallback(false, new String[]{}, new String[]{}, new String[]{});
            	else
            		SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[]{}, new String[]{}, new String[]{});
		    }
		});
	}

	public void Share(String title, String message, String imageUrl, String url) {
		Log.d(LOG_TAG, "VK process share");
		Activity activity = GetActivity();
		// The VK dialog needs a support FragmentManager; otherwise this method only logs and sends
		// no share callback.
		if(!(activity instanceof FragmentActivity)) {
			Log.e(LOG_TAG, "VK share error: activity not instanceof FragmentActivity");
		}
		else {
			// The image is downloaded on the calling thread before the dialog is built; if loading
			// fails, the post is shared without an image.
			final Bitmap imageBitmap = GetBitmapForShare(imageUrl);
			VKShareDialog vkShareDialog = new VKShareDialog();
			vkShareDialog.setText(message);
			vkShareDialog.setAttachmentLink(title, url);
			if(imageBitmap != null) {
				// The downloaded bitmap is uploaded with the SDK's PNG image parameters.
				vkShareDialog.setAttachmentImages(new VKUploadImage[] { new VKUploadImage(imageBitmap, VKImageParameters.pngImage()) });
			}
			vkShareDialog.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
				@Override
				public void onVkShareComplete(int postId) {
					Log.d(LOG_TAG, "VK share complete. postId: "+postId);
					// Each of the three outcomes recycles the captured bitmap before reporting, so
					// its memory is released however the dialog ends.
					RecycleShareBitmap(imageBitmap);
					SocialConnectMng.instance().socialShareCallback(true);
				}
				@Override
				public void onVkShareCancel() {
					Log.d(LOG_TAG, "VK share cancel");
					RecycleShareBitmap(imageBitmap);
					SocialConnectMng.instance().socialShareCallback(false);
				}
				@Override
				public void onVkShareError(VKError error) {
					Log.e(LOG_TAG, "VK share error: "+error);
					RecycleShareBitmap(imageBitmap);
					SocialConnectMng.instance().socialShareCallback(false);
				}
			});
			// Shown under the tag "VK_SHARE_DIALOG" in the activity's support fragment manager.
			vkShareDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "VK_SHARE_DIALOG");
		}
	}

	/**
	 * Returns null on any exception, including a malformed URL or network access refused on the
	 * main thread, and BitmapFactory also returns null for data it cannot decode.
	 */
	private Bitmap GetBitmapForShare(String url) {
		Bitmap result;
		// try-with-resources closes the connection stream whether decoding succeeds or throws.
		try (InputStream stream = new URL(url).openConnection().getInputStream()) {
			result = BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			Log.e(LOG_TAG, "VK load bitmap for share error: "+e);
			result = null;
		}
		return result;
	}

	private void RecycleShareBitmap(Bitmap bitmap) {
		// A null bitmap, as when the share had no image, is ignored.
		if(bitmap != null)
			bitmap.recycle();
	}
	
	/**
	 * Group results go to native code instead of SocialConnectMng.
	 */
	private native void nativeOnVkGroupJoin(boolean joined);
	private native void nativeOnIsVkGroupJoined(String groupId, boolean joined);
	
	public void IsGroupJoined(final String groupId) {
		Log.d(LOG_TAG, "VK process isGroupJoined");
		VKAccessToken vkAccessToken = VKAccessToken.currentToken();
		String userId = vkAccessToken != null ? vkAccessToken.userId : null;
		// Without a token there is no user id to query, so false is reported at once and no
		// request is sent.
		if(userId == null) {
			Log.e(LOG_TAG, "VK isGroupJoined error. Token is null");
			nativeOnIsVkGroupJoined(groupId, false);
		}
		else {
			VKRequest vkRequest = VKApi.groups().isMember(VKParameters.from("group_id", groupId, "user_id", userId)); 
			vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
				@Override
				public void onComplete(VKResponse response) {
					Log.d(LOG_TAG, "VK isGroupJoined response: "+response.responseString);
					try {
						// The API answers 1 for membership; any other number gives false, and a
						// missing or non-numeric value throws and also gives false.
						nativeOnIsVkGroupJoined(groupId, response.json.getLong("response") == 1);
					} catch (JSONException e) {
						Log.e(LOG_TAG, "VK isGroupJoined parse error: "+e);
						nativeOnIsVkGroupJoined(groupId, false);
					}
				}
				@Override
				public void onError(VKError error) {
					Log.e(LOG_TAG, "VK isGroupJoined error: "+error);
					nativeOnIsVkGroupJoined(groupId, false);
				}
			});
		}
	}

	public void GroupJoin(String groupId) {
		Log.d(LOG_TAG, "VK process joinGroup");
		VKRequest vkRequest = VKApi.groups().join(VKParameters.from("group_id", groupId)); 
		vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Log.d(LOG_TAG, "VK joinGroup response: "+response.responseString);
				try {
					// A response of 1 means the join succeeded; every other value, parse error or
					// request error reports false.
					nativeOnVkGroupJoin(response.json.getLong("response") == 1);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "VK joinGroup parse error: "+e);
					nativeOnVkGroupJoin(false);
				}
			}
			@Override
			public void onError(VKError error) {
				Log.e(LOG_TAG, "VK joinGroup error: "+error);
				nativeOnVkGroupJoin(false);
			}
		});
	}

	public void SendAppRequest(String user, String message) {
		Log.d(LOG_TAG, "VK process apps.sendRequest");
		// Calls the API method by name through a raw request, since no typed wrapper is used here,
		// and sends it as an invite.
		VKRequest vkRequest = new VKRequest("apps.sendRequest", VKParameters.from("user_id", user, "text", message, "type", "invite"));
		vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
		    @Override
		    public void onComplete(VKResponse response) {
		        Log.d(LOG_TAG, "VK apps.sendRequest response: "+response.responseString);
		        // Any completed response counts as success; the response body is logged but not
		        // inspected.
		        SocialConnectMng.instance().socialSendAppRequestCallback(true);
		    }
		    @Override
		    public void onError(VKError error) {
		    	Log.e(LOG_TAG, "VK apps.sendRequest error: "+error);
		    	SocialConnectMng.instance().socialSendAppRequestCallback(false);
		    }
		});
	}

	private native void nativeOnIsInstallFromVk(boolean isFromVK);
	
	public void IsInstallFromVk() {
		Log.d(LOG_TAG, "VK process isInstallFromVk");
		// Asks the SDK, through its payments interface, whether the user state is VK, and forwards
		// the answer unchanged to native code.
		VKSdk.requestUserState(GetApplication(), new VKPaymentsCallback() {
			@Override
			public void onUserState(boolean userIsVk) {
				Log.d(LOG_TAG, "VK isInstallFromVk result: "+userIsVk);
				nativeOnIsInstallFromVk(userIsVk);
			}
		});
	}
}
