/*
 * Connects the VK Android SDK to the app's social layer: each public method starts a VK login or
 * API request and reports the outcome to SocialConnectMng callbacks or to native methods. Login
 * depends on the launcher that onSetActivity registers, which happens only for a FragmentActivity.
 * A successful login saves the access token in shared preferences, where GetAccessToken reads it
 * and Logout deletes it. Group membership answers are cached per group id, and a successful
 * GroupJoin drops that group's entry.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.dto.common.id.UserId;
import com.vk.sdk.api.apps.AppsService;
import com.vk.sdk.api.apps.dto.AppsSendRequestTypeDto;
import com.vk.sdk.api.base.dto.BaseBoolIntDto;
import com.vk.sdk.api.base.dto.BaseOkResponseDto;
import com.vk.sdk.api.friends.FriendsService;
import com.vk.sdk.api.friends.dto.FriendsGetFieldsResponseDto;
import com.vk.sdk.api.groups.GroupsService;
import com.vk.sdk.api.users.UsersService;
import com.vk.sdk.api.users.dto.UsersFieldsDto;
import com.vk.sdk.api.users.dto.UsersUserFullDto;
import com.vk.sdk.api.wall.WallService;
import com.vk.sdk.api.wall.dto.WallPostResponseDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One VK provider among the SocialConnectInstance subclasses; the lifecycle overrides with empty
 * bodies need no VK work.
 */
public class VkSC extends SocialConnectInstance {
    private static final String    LOG_TAG    = "VkSC";
    private static final String    TOKEN_KEY  = "vk.token";
    /**
     * Permission set passed to the login launcher on every Login call; changing it changes what
     * the granted token may do in the API calls below.
     */
    private static final Collection<VKScope> SCOPE = Arrays.asList(VKScope.NOTIFY, VKScope.OFFLINE, VKScope.FRIENDS, VKScope.WALL, VKScope.PHOTOS, VKScope.GROUPS);

    /**
     * Membership cache keyed by the group id string exactly as the caller passed it, so "123" and
     * "0123" are separate entries; IsGroupJoined fills it and a successful GroupJoin clears one
     * entry.
     */
    private Map<String, Boolean> requestedGroups = new HashMap<>();

    private ActivityResultLauncher<Collection<VKScope>> vkLoginLauncher;

    /**
     * Sends an empty token with the VK profile type value to the manager when the SDK reports
     * expiry; it is registered in onCreate and leaves the token saved in preferences untouched.
     */
    private VKTokenExpiredHandler mVkTokenExpiredHandler = () -> {
        Log.i(LOG_TAG, "VK token changed expired");
        SocialConnectMng.instance().socialAccessTokenChangedCallback("", SocialConnectMng.ProfileType.VK.getValue());
    };

    @Override
    public void onCreateApplication(Application application) {
        // The other methods call VK statically, so they rely on this initialization having run
        // with the application.
        VK.initialize(application);
    }

    @Override
    public void onSetActivity(Activity activity) {
        // The launcher is created once; later activities keep the first one, and an activity that
        // is not a FragmentActivity registers nothing, so Login would then fail at once.
        if (activity instanceof FragmentActivity && vkLoginLauncher == null) {
            vkLoginLauncher = VK.login((FragmentActivity) activity, new ActivityResultCallback<VKAuthenticationResult>() {
                @Override
                public void onActivityResult(@NonNull VKAuthenticationResult vkAuthenticationResult) {
                    if (vkAuthenticationResult instanceof VKAuthenticationResult.Success) {
                        VKAccessToken token = ((VKAuthenticationResult.Success) vkAuthenticationResult).getToken();
                        Log.i(LOG_TAG, "VK login success");
                        // The user id is reported before the token is written; apply() saves
                        // asynchronously, so a GetAccessToken call made from inside this callback
                        // may still see the old value.
                        SocialConnectMng.instance().socialLoginCallback(true, token.getUserId().toString());
                        // The preferences file and the entry inside it both use TOKEN_KEY as their
                        // name.
                        SharedPreferences.Editor editor = GetApplication().getSharedPreferences(TOKEN_KEY, Context.MODE_PRIVATE).edit();
                        editor.putString(TOKEN_KEY, token.getAccessToken());
                        editor.apply();
                    } else if (vkAuthenticationResult instanceof VKAuthenticationResult.Failed) {
                        Log.e(LOG_TAG, "VK login error: " + ((VKAuthenticationResult.Failed) vkAuthenticationResult).getException().getMessage());
                        SocialConnectMng.instance().socialLoginCallback(false, "");
                    }
                }
            });
            Log.i(LOG_TAG, "VK login launcher registered in onSetActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VK.addTokenExpiredHandler(mVkTokenExpiredHandler);
    }

    @Override
    public void onStart() { }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onSaveInstanceState(Bundle outState) { }

    @Override
    public void onDestroy() { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    /**
     * Answers from the SDK's local session state without a network request, reporting the VK user
     * id as a string or false with "".
     */
    public void WakeUp() {
        Log.i(LOG_TAG, "VK process wakeUp");
        if (VK.isLoggedIn()) {
            SocialConnectMng.instance().socialWakeUpCallback(true, VK.getUserId().toString());
        }
        else {
            SocialConnectMng.instance().socialWakeUpCallback(false, "");
        }
    }

    public void Login() {
        Log.i(LOG_TAG, "VK process login");
        // Covers a Login that comes before onSetActivity has registered the launcher, reporting
        // failure synchronously.
        if (vkLoginLauncher == null) {
            Log.e(LOG_TAG, "VK login error: launcher not registered yet");
            SocialConnectMng.instance().socialLoginCallback(false, "");
            return;
        }
        // The outcome arrives later through the callback registered in onSetActivity, not from
        // this method.
        vkLoginLauncher.launch(SCOPE);
        Log.i(LOG_TAG, "VK login triggered");
    }

    public void Logout() {
        Log.i(LOG_TAG, "VK logout");
        VK.logout();
        // After this GetAccessToken returns "" until the next successful login stores a new token.
        GetApplication().getSharedPreferences(TOKEN_KEY, Context.MODE_PRIVATE).edit().remove(TOKEN_KEY).apply();
        SocialConnectMng.instance().socialLogoutCallback();
    }

    public String GetAccessToken() {
        // Reads only the stored copy, never the SDK session, so it still returns the old token
        // after the expiry handler fires, and "" when no login has been saved.
        String token = GetApplication().getSharedPreferences(TOKEN_KEY, Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
        Log.i(LOG_TAG, "VK get access token");
        return token;
    }

    public void GetUserName() {
        Log.i(LOG_TAG, "VK process getUserName");
        // Requests the current user's first and last names in the nominative form; only the first
        // element of the returned list is used.
        VK.execute(new UsersService().usersGet(List.of(VK.getUserId()), Arrays.asList(UsersFieldsDto.FIRST_NAME_NOM, UsersFieldsDto.LAST_NAME_NOM), null), new VKApiCallback<List<UsersUserFullDto>>(){
            @Override
            public void success(List<UsersUserFullDto> usersUserFullDtoList) {
                if (usersUserFullDtoList == null || usersUserFullDtoList.isEmpty()) {
                    Log.e(LOG_TAG, "VK getUserName error: usersUserXtrCounters array is empty");
                    SocialConnectMng.instance().socialUserNameCallback(false, "");
                    return;
                }

                UsersUserFullDto dto = usersUserFullDtoList.get(0);
                String firstName = dto.getFirstName();
                String lastName = dto.getLastName();

                // First name "A" and last name "B" give "A B"; the parts are joined with one space
                // and are not checked for null.
                SocialConnectMng.instance().socialUserNameCallback(true, firstName + " " + lastName);
            }

            @Override
            public void fail(@NonNull Exception e) {
                Log.e(LOG_TAG, "VK getUserName error: " + e.getMessage(), e);
                SocialConnectMng.instance().socialUserNameCallback(false, "");
            }
        });
    }

    /**
     * With forInvite true, two requests run one after another: the friends who already use the app
     * are fetched first and then left out of the invite list; with false, the full friend list
     * goes straight to the plain friend-list callback.
     */
    public void GetFriendList(boolean forInvite) {
        Log.i(LOG_TAG, "VK process getFriendList. includeInAppUsers==" + forInvite);
        FriendsService friendsService = new FriendsService();
        if (forInvite) {
            VK.execute(friendsService.friendsGetAppUsers(), new VKApiCallback<List<UserId>>(){
                @Override
                public void success(List<UserId> userIdList) {
                    Log.i(LOG_TAG, "VK getAppUsers response size: " + userIdList.size());
                    ProcessGetFriendList(true, userIdList);
                }

                @Override
                public void fail(@NonNull Exception e) {
                    Log.e(LOG_TAG, "VK getAppUsers error: " + e.getMessage(), e);
                    SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[0], new String[0], new String[0]);
                }
            });
        }
        else {
            ProcessGetFriendList(false, null);
        }
    }

    /**
     * forInvite only picks which manager callback receives the result, and a null
     * excludeFromResponse turns off filtering.
     */
    private void ProcessGetFriendList(boolean forInvite, final List<UserId> excludeFromResponse) {
        Log.i(LOG_TAG, "VK process getFriendList");
        VK.execute(new FriendsService().friendsGet(null, null, null, null, null, Arrays.asList(UsersFieldsDto.FIRST_NAME_NOM, UsersFieldsDto.LAST_NAME_NOM, UsersFieldsDto.PHOTO_200, UsersFieldsDto.PHOTO_100), null), new VKApiCallback<FriendsGetFieldsResponseDto>(){
            @Override
            public void success(FriendsGetFieldsResponseDto friendsGetFieldsResponseDto) {
                List<String> ids = new ArrayList<>();
                List<String> names = new ArrayList<>();
                List<String> pictures = new ArrayList<>();
                List<UsersUserFullDto> items = friendsGetFieldsResponseDto.getItems();
                for (int i = 0; i < items.size(); ++i) {
                    UsersUserFullDto dto = items.get(i);
                    String id = dto.getId().toString();
                    // Friends with ids 1, 2, 3 and app users [2] give ids ["1", "3"]; the match
                    // compares UserId objects, not the strings built above.
                    if (excludeFromResponse != null && excludeFromResponse.contains(dto.getId())) {
                        continue;
                    }
                    String firstName = dto.getFirstName();
                    String lastName = dto.getLastName();
                    String photo200 = dto.getPhoto200();

                    // Falls back to the 100-pixel photo when the 200-pixel URL is empty.
                    if (photo200.isEmpty()) {
                        photo200 = dto.getPhoto100();
                    }
                    ids.add(id);
                    names.add(firstName + " " + lastName);
                    pictures.add(photo200);
                }
                // The three arrays are parallel: index i in each describes the same friend, in the
                // order the API returned them.
                String[] idsArr = ids.toArray(new String[ids.size()]);
                String[] namesArr = names.toArray(new String[names.size()]);
                String[] picturesArr = pictures.toArray(new String[pictures.size()]);

                if (!forInvite) {
                    SocialConnectMng.instance().socialFriendListCallback(true, idsArr, namesArr, picturesArr);
                }
                else {
                    SocialConnectMng.instance().socialFriendInviteListCallback(true, idsArr, namesArr, picturesArr);
                }
            }

            @Override
            public void fail(@NonNull Exception e) {
                Log.e(LOG_TAG, "VK getFriendList error: " + e.getMessage(), e);
                // Failure sends three empty arrays, so callers get arrays of length zero rather
                // than null.
                if (!forInvite) {
                    SocialConnectMng.instance().socialFriendListCallback(false, new String[0], new String[0], new String[0]);
                }
                else {
                    SocialConnectMng.instance().socialFriendInviteListCallback(false, new String[0], new String[0], new String[0]);
                }
            }
        });
    }

    public void Share(String title, String message, String attachmentUrl, String attachmentMessage) {
        Log.i(LOG_TAG, "VK process share");
        // Posts the message to the current user's own wall, with attachmentUrl and
        // attachmentMessage sent together as the attachments list.
        VK.execute(new WallService().wallPost(VK.getUserId(), null, null, message, Arrays.asList(attachmentUrl, attachmentMessage), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null), new VKApiCallback<WallPostResponseDto>(){
            @Override
            public void success(WallPostResponseDto wallPostResponseDto) {
                Log.i(LOG_TAG, "VK share complete. postId: " + wallPostResponseDto.getPostId());
                SocialConnectMng.instance().socialShareCallback(true);
            }

            @Override
            public void fail(@NonNull Exception e) {
                Log.e(LOG_TAG, "VK share error: " + e.getMessage(), e);
                SocialConnectMng.instance().socialShareCallback(false);
            }
        });
    }

    public void IsGroupJoined(final String groupId) {
        Log.i(LOG_TAG, "VK process isGroupJoined");

        // A cached answer goes back synchronously with no request, whether it was cached as true
        // or false.
        if (requestedGroups.containsKey(groupId)) {
            nativeOnIsVkGroupJoined(groupId, Boolean.TRUE.equals(requestedGroups.get(groupId)));
            return;
        }

        // Long.parseLong throws NumberFormatException for a non-numeric id, before any callback is
        // made.
        UserId group = new UserId(Long.parseLong(groupId));
        UserId userId = VK.getUserId();
        // With no user id the check reports false at once, and nothing is cached, so a later call
        // tries again.
        if (userId == UserId.DEFAULT) {
            Log.e(LOG_TAG, "VK isGroupJoined error. Token is null");
            nativeOnIsVkGroupJoined(groupId, false);
            return;
        }

        VK.execute(new GroupsService().groupsIsMember(group, userId, null, null), new VKApiCallback<BaseBoolIntDto>(){
            @Override
            public void success(BaseBoolIntDto baseBoolIntDto) {
                Log.i(LOG_TAG, "VK isGroupJoined response: " + baseBoolIntDto.getValue());
                // Only YES counts as joined; the answer is cached before the native callback runs.
                requestedGroups.put(groupId, baseBoolIntDto == BaseBoolIntDto.YES);
                nativeOnIsVkGroupJoined(groupId, baseBoolIntDto == BaseBoolIntDto.YES);
            }

            @Override
            public void fail(@NonNull Exception e) {
                Log.e(LOG_TAG, "VK isGroupJoined error: " + e.getMessage(), e);
                // A failed request is cached as false too, so later calls for this group answer
                // false without asking VK until a successful GroupJoin removes the entry.
                requestedGroups.put(groupId, false);
                nativeOnIsVkGroupJoined(groupId, false);
            }
        });
    }

    public void GroupJoin(final String groupId) {
        Log.i(LOG_TAG, "VK process joinGroup:" + groupId);
        // The group id is parsed the same way as in IsGroupJoined, so a non-numeric id throws
        // before any request starts.
        VK.execute(new GroupsService().groupsJoin(new UserId(Long.parseLong(groupId)), null), new VKApiCallback<BaseOkResponseDto>(){
            @Override
            public void success(BaseOkResponseDto baseOkResponseDto) {
                Log.i(LOG_TAG, "VK joinGroup response: " + baseOkResponseDto.getValue());
                // The cached membership answer is dropped, so the next isGroupJoined asks VK again.
                requestedGroups.remove(groupId);
                // Success is decided by comparing the response value with the OK constant's value;
                // any other value reports false.
                nativeOnVkGroupJoin(baseOkResponseDto.getValue() == BaseOkResponseDto.OK.getValue());
            }

            @Override
            public void fail(@NonNull Exception e) {
                Log.e(LOG_TAG, "VK joinGroup error: " + e.getMessage(), e);
                nativeOnVkGroupJoin(false);
            }
        });
    }

    public void SendAppRequest(String uid, String message) {
        Log.i(LOG_TAG, "VK process apps.sendRequest");
        // The uid string is parsed to a numeric user id, and the request is sent as an invite
        // carrying the given message.
        VK.execute(new AppsService().appsSendRequest(new UserId(Long.parseLong(uid)), message, AppsSendRequestTypeDto.INVITE, null, null, null), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer integer) {
                Log.i(LOG_TAG, "VK apps.sendRequest success: " + integer);
                // The single request id returned by VK is wrapped in a one-element string array,
                // so 42 becomes ["42"]; failure sends an empty array.
                String[] requestIds = { Integer.toString(integer) };
                SocialConnectMng.instance().socialSendAppRequestCallback(true, requestIds);
            }

            @Override
            public void fail(@NonNull Exception e) {
                Log.e(LOG_TAG, "VK apps.sendRequest error: " + e.getMessage(), e);
                String[] requestIds = {};
                SocialConnectMng.instance().socialSendAppRequestCallback(false, requestIds);
            }
        });
    }

    /**
     * Group results go to native code through these JNI methods instead of SocialConnectMng; they
     * need a matching native implementation loaded at runtime.
     */
    private native void nativeOnIsVkGroupJoined(String groupId, boolean isJoined);

    private native void nativeOnVkGroupJoin(boolean success);

    @SuppressWarnings("unused")
    private native void nativeOnIsInstallFromVk(boolean success);

}
