// Stand-in for the Odnoklassniki Android SDK 2.1.x (ru.ok:odnoklassniki-android-sdk, not available here): how a login may be done.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
