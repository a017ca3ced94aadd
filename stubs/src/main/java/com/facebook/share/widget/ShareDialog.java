// Stand-in for the Facebook Android SDK (not available here): no share screen is shown. show() posts the link for the
// logged-in local user at once and answers the registered callback on the main Looper with a new post id;
// with no current token, or no link, it answers with an error.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.LocalFacebook;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    /** The local dialog can show every content type there is here. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(final ShareContent content) {
        LocalFacebook.post(new Runnable() {
            public void run() {
                FacebookCallback<Sharer.Result> callback = mCallback;
                if (callback == null) {
                    return;
                }
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null) {
                    callback.onError(new FacebookException("The user is not logged in"));
                } else if (!(content instanceof ShareLinkContent) || ((ShareLinkContent) content).getContentUrl() == null) {
                    callback.onError(new FacebookException("Must provide a link to share"));
                } else {
                    callback.onSuccess(new Sharer.Result(token.getUserId() + "_" + LocalFacebook.nextId()));
                }
            }
        });
    }
}
