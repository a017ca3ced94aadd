/*
 * Builds an Android NotificationChannel from an id, display name and importance level, returning
 * it without registering it.
 */
package com.norroren;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {

    // NotificationChannel requires API 26+ (Android 8.0).
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
