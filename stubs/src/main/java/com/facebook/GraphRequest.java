// Stand-in for the Facebook Android SDK (not available here): a Graph request answered from the local state (the
// current token and the data file) instead of graph.facebook.com. It knows the paths the project asks for:
// /me, /me/friends (friends who also use the app, needs user_friends) and /{id}/picture. A missing or
// stale token, a missing permission, an unknown user or path each give an error response.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.internal.LocalFacebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final Callback mCallback;

    /**
     * httpMethod is ignored and every request is answered as a read, while the SDK sends the
     * request with the method it is given.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? new Bundle(parameters) : new Bundle();
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    /** Answers on the main Looper. */
    public void executeAsync() {
        // Unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask and does the
        // request off the main thread, this returns nothing and builds the answer on the main
        // thread itself.
        LocalFacebook.post(new Runnable() {
            public void run() {
                GraphResponse response = answer();
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (mAccessToken == null) {
            return error(FacebookRequestError.Category.OTHER, "An active access token must be used to query information.");
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current == null || !current.getToken().equals(mAccessToken.getToken()) || mAccessToken.isDataAccessExpired()) {
            return error(FacebookRequestError.Category.LOGIN_RECOVERABLE, "Error validating access token.");
        }
        Uri uri = Uri.parse(mGraphPath.startsWith("/") ? mGraphPath : "/" + mGraphPath);
        for (String name : uri.getQueryParameterNames()) {
            mParameters.putString(name, uri.getQueryParameter(name));
        }
        String[] segments = uri.getPath().substring(1).split("/");
        String id = "me".equals(segments[0]) ? mAccessToken.getUserId() : segments[0];
        JSONObject user = LocalFacebook.findUser(id);
        try {
            if (user == null) {
                return error(FacebookRequestError.Category.OTHER, "Object with ID '" + segments[0] + "' does not exist.");
            }
            if (segments.length == 1) {
                return new GraphResponse(new JSONObject().put("id", user.getString("id")).put("name", user.getString("name")), null);
            }
            if (segments.length == 2 && "picture".equals(segments[1])) {
                JSONObject data = new JSONObject().put("url", user.getString("picture")).put("is_silhouette", false)
                        .put("height", parameter("height", 50)).put("width", parameter("width", 50));
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
            if (segments.length == 2 && "friends".equals(segments[1]) && id.equals(mAccessToken.getUserId())) {
                if (!mAccessToken.getPermissions().contains("user_friends")) {
                    return error(FacebookRequestError.Category.OTHER, "Permission user_friends was not granted.");
                }
                JSONArray friends = LocalFacebook.friends();
                JSONArray data = new JSONArray();
                for (int i = 0; i < friends.length() && data.length() < parameter("limit", 25); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    if (friend.optBoolean("installed")) {
                        JSONObject picture = new JSONObject().put("data", new JSONObject().put("url", friend.getString("picture")));
                        data.put(new JSONObject().put("id", friend.getString("id")).put("name", friend.getString("name")).put("picture", picture));
                    }
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
        } catch (JSONException e) {
            return error(FacebookRequestError.Category.OTHER, "Bad data: " + e.getMessage());
        }
        return error(FacebookRequestError.Category.OTHER, "Unknown path components: " + mGraphPath);
    }

    private int parameter(String name, int defaultValue) {
        Object value = mParameters.get(name);
        return value != null ? Integer.parseInt(value.toString()) : defaultValue;
    }

    /**
     * Errors here carry only a category and a message; the SDK's FacebookRequestError also exposes
     * an error code, an error type and an HTTP status.
     */
    private static GraphResponse error(FacebookRequestError.Category category, String message) {
        return new GraphResponse(null, new FacebookRequestError(category, message));
    }
}
