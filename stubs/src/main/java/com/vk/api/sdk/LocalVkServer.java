// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the local state that answers in place of VK's
// login screen and API servers. The user, the friends (with "installed": uses the app) and the groups come
// from the data file social/users.json (section "vk"); the session is kept in SharedPreferences so that it
// outlives a restart. A token from a login without OFFLINE expires after a day, as VK's do.
package com.vk.api.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.dto.common.id.UserId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class LocalVkServer {
    private static final String TAG = "VkStandIn";
    private static final String DATA_FILE = "/social/users.json";
    private static final String PREFS = "vk_stand_in";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Context sContext;
    private static boolean sHasAppId;
    private static JSONObject sData;
    private static String sToken;
    private static long sUserId;
    private static long sExpiresAt;
    private static final Set<Long> sJoinedGroups = new HashSet<>();
    private static final List<VKTokenExpiredHandler> sExpiredHandlers = new ArrayList<>();
    private static int sLastPostId;
    private static int sLastRequestId;

    private LocalVkServer() {
    }

    static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHasAppId = sContext.getResources().getIdentifier("com_vk_sdk_AppId", "integer", sContext.getPackageName()) != 0;
        if (!sHasAppId) {
            Log.e(TAG, "integer resource com_vk_sdk_AppId is missing: logins will fail");
        }
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sToken = prefs.getString("token", null);
        sUserId = prefs.getLong("user_id", 0);
        sExpiresAt = prefs.getLong("expires_at", 0);
        // Joined groups are rebuilt from the data file on each init and never saved, so a
        // groups.join is forgotten after a restart, unlike on VK.
        sJoinedGroups.clear();
        JSONArray groups = data().optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (groups.optJSONObject(i).optBoolean("joined")) {
                sJoinedGroups.add(groups.optJSONObject(i).optLong("id"));
            }
        }
    }

    private static synchronized JSONObject data() {
        if (sData == null) {
            try (InputStream in = LocalVkServer.class.getResourceAsStream(DATA_FILE)) {
                sData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("vk");
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + DATA_FILE, e);
            }
        }
        return sData;
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /**
     * Unlike VK, where each API method needs its scope granted, only OFFLINE is read here: it
     * decides whether the token expires after DAY_MS, and the other scopes neither grant nor
     * restrict anything.
     */
    static synchronized VKAuthenticationResult logIn(Collection<VKScope> scopes) {
        if (sContext == null || !sHasAppId) {
            return new VKAuthenticationResult.Failed(new Exception("VK is not initialized with an app id (integer com_vk_sdk_AppId)"));
        }
        long userId = data().optJSONObject("user").optLong("id");
        String token = UUID.randomUUID().toString().replace("-", "");
        boolean offline = scopes != null && scopes.contains(VKScope.OFFLINE);
        setSession(token, userId, offline ? 0 : System.currentTimeMillis() + DAY_MS);
        return new VKAuthenticationResult.Success(new VKAccessToken(new UserId(userId), token));
    }

    static synchronized void logOut() {
        setSession(null, 0, 0);
    }

    static synchronized boolean isLoggedIn() {
        return sToken != null && (sExpiresAt == 0 || System.currentTimeMillis() < sExpiresAt);
    }

    static synchronized UserId userId() {
        return isLoggedIn() ? new UserId(sUserId) : UserId.DEFAULT;
    }

    static synchronized void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        sExpiredHandlers.add(handler);
    }

    private static void setSession(String token, long userId, long expiresAt) {
        sToken = token;
        sUserId = userId;
        sExpiresAt = expiresAt;
        if (sContext != null) {
            sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear()
                    .putString("token", token).putLong("user_id", userId).putLong("expires_at", expiresAt).apply();
        }
    }

    /** Answers one API method as VK's servers would, with the JSON "response" value, or throws the API error. */
    static Object call(String method, Map<String, String> params) throws Exception {
        // The token's value is never matched against anything; only its presence and expiry
        // matter, whereas VK rejects a token it did not issue.
        List<VKTokenExpiredHandler> told = null;
        synchronized (LocalVkServer.class) {
            if (sToken == null) {
                throw error(5, "User authorization failed: no access_token passed.");
            }
            if (!isLoggedIn()) {
                setSession(null, 0, 0);
                told = new ArrayList<>(sExpiredHandlers);
            }
        }
        if (told != null) {
            for (VKTokenExpiredHandler handler : told) {
                handler.onTokenExpired();
            }
            throw error(5, "User authorization failed: access_token has expired.");
        }
        synchronized (LocalVkServer.class) {
            return answer(method, params);
        }
    }

    private static Object answer(String method, Map<String, String> params) throws Exception {
        String self = Long.toString(sUserId);
        List<String> fields = list(params.get("fields"));
        switch (method) {
            case "users.get": {
                List<String> ids = list(params.get("user_ids"));
                JSONArray users = new JSONArray();
                for (String id : ids.isEmpty() ? Arrays.asList(self) : ids) {
                    JSONObject user = findUser(id);
                    if (user == null) {
                        throw error(113, "Invalid user id");
                    }
                    users.put(userJson(user, fields));
                }
                return users;
            }
            case "friends.get": {
                // Any user_id other than the logged-in user's gets error 30, even where VK would
                // return the friends of an open profile.
                if (params.containsKey("user_id") && !self.equals(params.get("user_id"))) {
                    throw error(30, "This profile is private");
                }
                JSONArray friends = friends();
                int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
                int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : friends.length();
                JSONArray items = new JSONArray();
                for (int i = offset; i < friends.length() && items.length() < count; i++) {
                    items.put(userJson(friends.getJSONObject(i), fields));
                }
                return new JSONObject().put("count", friends.length()).put("items", items);
            }
            case "friends.getAppUsers": {
                JSONArray friends = friends();
                JSONArray ids = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    if (friends.getJSONObject(i).optBoolean("installed")) {
                        ids.put(friends.getJSONObject(i).getLong("id"));
                    }
                }
                return ids;
            }
            case "wall.post":
                // Posting to any other owner_id is refused with 214, where VK allows posts on
                // walls open to the user.
                if (params.containsKey("owner_id") && !self.equals(params.get("owner_id"))) {
                    throw error(214, "Access to adding post denied");
                }
                if (params.get("message") == null && params.get("attachments") == null) {
                    throw error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
                }
                return new JSONObject().put("post_id", ++sLastPostId);
            case "groups.isMember": {
                long group = knownGroup(params.get("group_id"));
                boolean self_ = !params.containsKey("user_id") || self.equals(params.get("user_id"));
                // Membership of anyone but the logged-in user reads as 0 here, whereas VK reports
                // the real membership.
                return self_ && sJoinedGroups.contains(group) ? 1 : 0;
            }
            case "groups.join":
                sJoinedGroups.add(knownGroup(params.get("group_id")));
                return 1;
            case "apps.sendRequest": {
                JSONObject user = findUser(params.get("user_id"));
                if (user == null || self.equals(params.get("user_id"))) {
                    throw error(15, "Access denied: the user is not a friend");
                }
                return ++sLastRequestId;
            }
            default:
                throw error(3, "Unknown method passed: " + method);
        }
    }

    private static JSONArray friends() {
        JSONArray friends = data().optJSONArray("friends");
        return friends != null ? friends : new JSONArray();
    }

    private static JSONObject findUser(String id) throws JSONException {
        if (id == null) {
            return null;
        }
        if (id.equals(data().getJSONObject("user").optString("id"))) {
            return data().getJSONObject("user");
        }
        JSONArray friends = friends();
        for (int i = 0; i < friends.length(); i++) {
            if (id.equals(friends.getJSONObject(i).optString("id"))) {
                return friends.getJSONObject(i);
            }
        }
        return null;
    }

    private static long knownGroup(String id) throws Exception {
        JSONArray groups = data().optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (groups.getJSONObject(i).optString("id").equals(id)) {
                return groups.getJSONObject(i).getLong("id");
            }
        }
        throw error(100, "One of the parameters specified was missing or invalid: group_id is undefined");
    }

    /** id, first_name and last_name always; the photos when they are asked for. */
    private static JSONObject userJson(JSONObject user, List<String> fields) throws JSONException {
        JSONObject out = new JSONObject().put("id", user.getLong("id"))
                .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"));
        for (String field : fields) {
            if (field.startsWith("photo_") && user.has(field)) {
                out.put(field, user.getString(field));
            }
        }
        return out;
    }

    private static List<String> list(String value) {
        return value == null || value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }

    private static Exception error(int code, String message) {
        return new Exception("VK API error " + code + ": " + message);
    }
}
