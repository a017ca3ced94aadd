/*
 * Turns the tweet composer's result broadcast into a manager callback: the upload-success action
 * reports success, and any other action reports failure. A static flag, set by the method that
 * opened the composer, chooses the share callback or the app-request callback, which gets an empty
 * id array.
 */
package com.norroren.socialconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TweetResultReceiver extends BroadcastReceiver {
    /**
     * One value shared by every receiver instance; it holds whatever the most recent Share or
     * SendAppRequest set.
     */
    static boolean mIsShareCallback;

    public static void setIsShareCallback(boolean isShareCallback) {
        mIsShareCallback = isShareCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
            Log.i("share", "share success");
            if (mIsShareCallback)
                SocialConnectMng.instance().socialShareCallback(true);
            else
                SocialConnectMng.instance().socialSendAppRequestCallback(true, new String[]{});

        } else {
            if (mIsShareCallback)
                SocialConnectMng.instance().socialShareCallback(false);
            else
                SocialConnectMng.instance().socialSendAppRequestCallback(false, new String[]{});
            Log.i("share", "share fail");
        }
    }
}
