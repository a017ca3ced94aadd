// Stand-in for the Odnoklassniki Android SDK 2.1.x (ru.ok:odnoklassniki-android-sdk, not available here): how a REST call is made.
package ru.ok.android.sdk;

public enum OkRequestMode {
    /** Signed with the session secret: needs a logged-in user. */
    SIGNED
}
