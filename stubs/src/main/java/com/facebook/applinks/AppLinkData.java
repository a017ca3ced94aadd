// Stand-in for the Facebook Android SDK (not available here): the deferred app link is the "deferred_app_link" of
// the data file (none when it is null or absent), answered on the main Looper.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

import com.facebook.internal.LocalFacebook;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri mTargetUri;

    private AppLinkData(Uri targetUri) {
        mTargetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        final String link = LocalFacebook.data().isNull("deferred_app_link") ? null : LocalFacebook.data().optString("deferred_app_link");
        LocalFacebook.post(new Runnable() {
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(link != null ? new AppLinkData(Uri.parse(link)) : null);
            }
        });
    }

    public Uri getTargetUri() {
        return mTargetUri;
    }

    @Override
    public String toString() {
        return "AppLinkData{targetUri=" + mTargetUri + "}";
    }
}
