// Stand-in for the Odnoklassniki Android SDK 2.1.x (ru.ok:odnoklassniki-android-sdk, not available here): the SDK object, answering from local state in place of
// OK's login, posting and invite screens and its REST API. The user and the friends (with the devices they
// use and "installed": uses the app) come from the data file social/users.json (section "ok"); the tokens
// are kept in SharedPreferences so that they outlive a restart. Where the SDK starts one of its screens for a
// result, the stand-in shows none and delivers that screen's result to the activity's onActivityResult on
// the main Looper, where the app hands it back to onAuthActivityResult / onActivityResultResult.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {
    private static final String TAG = "OkStandIn";
    private static final String DATA_FILE = "/social/users.json";
    private static final String PREFS = "ok_stand_in";
    private static final int REQUEST_AUTH = 20290;
    private static final int REQUEST_POSTING = 20291;
    private static final int REQUEST_INVITE = 20292;

    private static Odnoklassniki sInstance;

    private final Context mContext;
    private final String mAppId;
    private final JSONObject mData;
    private String mAccessToken;
    private String mSessionSecretKey;
    private int mLastPostId;

    private Odnoklassniki(Context context, String appId) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppId = appId;
        mData = readData();
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mAccessToken = prefs.getString("access_token", null);
        mSessionSecretKey = prefs.getString("session_secret_key", null);
    }

    /**
     * appKey is ignored here, while the real SDK keeps the application key to sign its REST calls.
     */
    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appKey) {
        sInstance = new Odnoklassniki(context, appId);
        return sInstance;
    }

    public static synchronized Odnoklassniki getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Odnoklassniki.createInstance() needs to be called first");
        }
        return sInstance;
    }

    /** Answers on the main Looper with the stored tokens, or an error when there are none. */
    public void checkValidTokens(final OkListener listener) {
        // Only whether tokens are stored is checked, whereas the real SDK also asks OK's server
        // whether the stored token still works before it answers.
        final JSONObject tokens = tokens();
        post(new Runnable() {
            public void run() {
                if (tokens != null) {
                    listener.onSuccess(tokens);
                } else {
                    listener.onError("No valid token available");
                }
            }
        });
    }

    /** The login screen logs in the local user at once; its result goes to the activity. */
    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        Intent result = new Intent();
        if (!("okauth://ok" + mAppId).equals(redirectUri)) {
            result.putExtra("error", "The redirect uri does not belong to the app: " + redirectUri);
        } else {
            result.putExtra("access_token", UUID.randomUUID().toString().replace("-", ""));
            result.putExtra("session_secret_key", UUID.randomUUID().toString().replace("-", ""));
        }
        deliverResult(activity, REQUEST_AUTH, Activity.RESULT_OK, result);
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == REQUEST_AUTH;
    }

    public boolean isActivityRequestViral(int requestCode) {
        return requestCode == REQUEST_POSTING || requestCode == REQUEST_INVITE;
    }

    /** Stores the tokens of a login result and answers the listener. */
    public boolean onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (!isActivityRequestOAuth(requestCode)) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (listener instanceof OkAuthListener) {
                ((OkAuthListener) listener).onCancel("Authorization was cancelled");
            } else {
                listener.onError("Authorization was cancelled");
            }
        } else if (data.getStringExtra("error") != null) {
            listener.onError(data.getStringExtra("error"));
        } else {
            saveTokens(data.getStringExtra("access_token"), data.getStringExtra("session_secret_key"));
            listener.onSuccess(tokens());
        }
        return true;
    }

    /** Answers the listener with the result of the posting or invite screen. */
    public boolean onActivityResultResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (!isActivityRequestViral(requestCode)) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onError("Cancelled by the user");
        } else if (data.getStringExtra("error") != null) {
            listener.onError(data.getStringExtra("error"));
        } else {
            try {
                listener.onSuccess(new JSONObject(data.getStringExtra("result")));
            } catch (JSONException e) {
                listener.onError(e.toString());
            }
        }
        return true;
    }

    public void clearTokens() {
        saveTokens(null, null);
    }

    /**
     * Answers a REST method at once (callers run it off the main thread) with the JSON text OK's API would
     * give; an API error is the JSON object {"error_code", "error_msg"}.
     */
    public synchronized String request(String method, Map<String, String> params, Set<OkRequestMode> mode) throws IOException {
        Map<String, String> p = params != null ? params : Collections.<String, String>emptyMap();
        // Nothing is signed or sent, unlike the real SDK: SIGNED only requires a stored access
        // token, and neither the session secret key nor the app key takes part.
        if (mode.contains(OkRequestMode.SIGNED) && mAccessToken == null) {
            return error(103, "PARAM_SESSION_KEY : No session key");
        }
        try {
            JSONObject user = mData.getJSONObject("user");
            switch (method) {
                case "users.getCurrentUser":
                    return userJson(user, p.get("fields")).toString();
                case "friends.get": {
                    JSONArray uids = new JSONArray();
                    for (JSONObject friend : friends()) {
                        uids.put(friend.getString("uid"));
                    }
                    return uids.toString();
                }
                case "friends.getByDevices": {
                    List<String> devices = split(p.get("devices"));
                    int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : Integer.MAX_VALUE;
                    JSONArray uids = new JSONArray();
                    for (JSONObject friend : friends()) {
                        JSONArray used = friend.optJSONArray("devices");
                        for (int i = 0; used != null && i < used.length() && uids.length() < count; i++) {
                            if (devices.contains(used.getString(i))) {
                                uids.put(friend.getString("uid"));
                                break;
                            }
                        }
                    }
                    return uids.toString();
                }
                case "friends.getAppUsers": {
                    JSONArray uids = new JSONArray();
                    for (JSONObject friend : friends()) {
                        if (friend.optBoolean("installed")) {
                            uids.put(friend.getString("uid"));
                        }
                    }
                    return new JSONObject().put("uids", uids).toString();
                }
                case "users.getInfo": {
                    List<String> uids = split(p.get("uids"));
                    if (uids.isEmpty()) {
                        return error(100, "PARAM : Missing required parameter uids");
                    }
                    JSONArray infos = new JSONArray();
                    for (String uid : uids) {
                        JSONObject found = uid.equals(user.getString("uid")) ? user : friend(uid);
                        if (found != null) {
                            infos.put(userJson(found, p.get("fields")));
                        }
                    }
                    return infos.toString();
                }
                case "sdk.reportStats":
                    if (p.get("stats") == null) {
                        return error(100, "PARAM : Missing required parameter stats");
                    }
                    Log.d(TAG, "stats reported: " + new JSONObject(p.get("stats")));
                    return "true";
                default:
                    return error(3, "METHOD : Method " + method + " does not exist");
            }
        } catch (JSONException | NumberFormatException e) {
            return error(100, "PARAM : " + e.getMessage());
        }
    }

    /** The posting screen posts the attachment for the logged-in user at once; its result goes to the activity. */
    public void performPosting(Activity activity, String attachmentJson, boolean userTextEnabled, HashMap<String, String> args) {
        // userTextEnabled and args are ignored here, while the real SDK passes them to its posting
        // screen, for example to let the user add text. Each success gives an id such as
        // "<uid>_1", then "<uid>_2", counted per instance and not kept across a restart.
        Intent result = new Intent();
        synchronized (this) {
            try {
                if (mAccessToken == null) {
                    result.putExtra("error", "Not logged in");
                } else if (!new JSONObject(attachmentJson).has("media")) {
                    result.putExtra("error", "The attachment has no media");
                } else {
                    result.putExtra("result", new JSONObject().put("id", mData.getJSONObject("user").getString("uid") + "_" + (++mLastPostId)).toString());
                }
            } catch (JSONException e) {
                result.putExtra("error", "Invalid attachment: " + e.getMessage());
            }
        }
        deliverResult(activity, REQUEST_POSTING, Activity.RESULT_OK, result);
    }

    /**
     * The invite screen invites the given friends (those of them that are friends), or, when none are given,
     * every friend who does not use the app yet; with nobody to invite it is cancelled. Its result, the
     * selected uids, goes to the activity.
     */
    public void performAppInvite(Activity activity, HashMap<String, String> args) {
        Intent result = new Intent();
        int resultCode = Activity.RESULT_OK;
        synchronized (this) {
            try {
                List<String> asked = split(args != null ? args.get("uids") : null);
                JSONArray selected = new JSONArray();
                for (JSONObject friend : friends()) {
                    if (asked.isEmpty() ? !friend.optBoolean("installed") : asked.contains(friend.getString("uid"))) {
                        selected.put(Long.parseLong(friend.getString("uid")));
                    }
                }
                if (mAccessToken == null) {
                    result.putExtra("error", "Not logged in");
                } else if (selected.length() == 0) {
                    resultCode = Activity.RESULT_CANCELED;
                } else {
                    result.putExtra("result", new JSONObject().put("selected", selected).toString());
                }
            } catch (JSONException e) {
                result.putExtra("error", e.toString());
            }
        }
        deliverResult(activity, REQUEST_INVITE, resultCode, result);
    }

    private synchronized JSONObject tokens() {
        if (mAccessToken == null) {
            return null;
        }
        try {
            return new JSONObject().put("access_token", mAccessToken).put("session_secret_key", mSessionSecretKey);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void saveTokens(String accessToken, String sessionSecretKey) {
        mAccessToken = accessToken;
        mSessionSecretKey = sessionSecretKey;
        mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", accessToken).putString("session_secret_key", sessionSecretKey).apply();
    }

    private List<JSONObject> friends() throws JSONException {
        List<JSONObject> friends = new ArrayList<>();
        JSONArray array = mData.optJSONArray("friends");
        for (int i = 0; array != null && i < array.length(); i++) {
            friends.add(array.getJSONObject(i));
        }
        return friends;
    }

    private JSONObject friend(String uid) throws JSONException {
        for (JSONObject friend : friends()) {
            if (uid.equals(friend.getString("uid"))) {
                return friend;
            }
        }
        return null;
    }

    /** The uid and the asked fields of a user (all of them when none are asked). */
    private static JSONObject userJson(JSONObject user, String fields) throws JSONException {
        JSONObject out = new JSONObject().put("uid", user.getString("uid"));
        for (String field : fields != null ? split(fields) : Arrays.asList("name", "pic190x190")) {
            if (user.has(field) && !"devices".equals(field) && !"installed".equals(field)) {
                out.put(field, user.get(field));
            }
        }
        return out;
    }

    private static List<String> split(String value) {
        List<String> parts = new ArrayList<>();
        for (String part : value != null ? value.split(",") : new String[0]) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readData() {
        try (InputStream in = Odnoklassniki.class.getResourceAsStream(DATA_FILE)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("ok");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Hands a screen's result to the activity as the system would: Activity.onActivityResult is protected. */
    private static void deliverResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        post(new Runnable() {
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw (Error) e.getCause();
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "cannot deliver the result " + requestCode + ": " + e);
                }
            }
        });
    }
}
