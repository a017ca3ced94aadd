// Stand-in for the Facebook Android SDK (not available here): no request screen is shown. show() sends the request
// from the logged-in local user at once: to the given recipients, which must be friends in the data file,
// or, when none are given, to every friend (the player confirms the whole list the dialog offers). The
// registered callback is answered on the main Looper; no current token, no message or an unknown
// recipient give an error.
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.LocalFacebook;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    private FacebookCallback<Result> mCallback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        mCallback = callback;
    }

    public void show(final GameRequestContent content) {
        LocalFacebook.post(new Runnable() {
            public void run() {
                FacebookCallback<Result> callback = mCallback;
                if (callback == null) {
                    return;
                }
                if (AccessToken.getCurrentAccessToken() == null) {
                    callback.onError(new FacebookException("The user is not logged in"));
                    return;
                }
                if (content.getMessage() == null || content.getMessage().isEmpty()) {
                    callback.onError(new FacebookException("Must specify message for GameRequestContent"));
                    return;
                }
                List<String> recipients = new ArrayList<>();
                if (content.getRecipients() != null && !content.getRecipients().isEmpty()) {
                    for (String id : content.getRecipients()) {
                        if (LocalFacebook.findUser(id) == null || id.equals(AccessToken.getCurrentAccessToken().getUserId())) {
                            callback.onError(new FacebookException("Not a friend: " + id));
                            return;
                        }
                        recipients.add(id);
                    }
                } else {
                    JSONArray friends = LocalFacebook.friends();
                    for (int i = 0; i < friends.length(); i++) {
                        recipients.add(friends.optJSONObject(i).optString("id"));
                    }
                }
                callback.onSuccess(new Result(LocalFacebook.nextId(), recipients));
            }
        });
    }
}
