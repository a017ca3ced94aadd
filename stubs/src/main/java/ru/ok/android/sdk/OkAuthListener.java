// Stand-in for the Odnoklassniki Android SDK 2.1.x (ru.ok:odnoklassniki-android-sdk, not available here): the answer of a login, which may also be cancelled.
package ru.ok.android.sdk;

public interface OkAuthListener extends OkListener {
    void onCancel(String error);
}
