// Stand-in for the Odnoklassniki Android SDK 2.1.x (ru.ok:odnoklassniki-android-sdk, not available here): the answer of a call.
package ru.ok.android.sdk;

import org.json.JSONObject;

public interface OkListener {
    void onSuccess(JSONObject json);

    void onError(String error);
}
