/*
 * Shows local notifications at once or after a delay, and keeps the last push token in a static
 * slot. scheduleNotification checks that notifications are enabled and not paused, builds the
 * notification, then either posts it directly or hands it to the alarm manager inside a broadcast
 * that NotificationPublisher later posts. Delayed alarms use request codes 1 to MAX_ALARM_COUNT,
 * and clear cancels that whole range and restarts the counter.
 */
package com.norroren;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.bosphere.filelogger.FL;
import com.norroren.gcm.RegistrationIntentService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PushManager {
    public static final String NOTIFICATION_CHANNEL_ID = "my_channel";

    /**
     * Counter for alarm request codes; clear resets it to 0, so accepted codes stay within
     * 1..MAX_ALARM_COUNT.
     */
    private final AtomicInteger _lastAlarmId = new AtomicInteger(0);
    /**
     * Counter for notification ids that this class never resets, so each new notification gets its
     * own id and does not replace an earlier one.
     */
    private final AtomicInteger _lastId = new AtomicInteger(0);
    private final Activity _activity;

    private static String NOTIFICATION_ID = "notification-id";
    private static String NOTIFICATION = "notification";
    /**
     * Static and mutable: a non-empty action passed to any constructor changes it for all later
     * buildNotification calls, including static ones.
     */
    private static String PUSH_NOTIFICATION_ACTION = "android.intent.action.MAIN";

    /**
     * Upper bound on pending delayed notifications, and also the range of request codes that clear
     * walks.
     */
    private static int MAX_ALARM_COUNT = 15;
    private static String TAG = "PushManager";
    private static final AtomicReference<String> _pushToken = new AtomicReference<>();

    public PushManager(Activity activity, String intent_action) {
        _activity = activity;

        if (!intent_action.isEmpty())
            PUSH_NOTIFICATION_ACTION = intent_action;

        Intent intent = new Intent(activity, RegistrationIntentService.class);
        // startService can throw IllegalStateException when the app may not start a background
        // service; the error is only logged and construction continues.
        try {
            activity.startService(intent);
        } catch (IllegalStateException e) {
            FL.e(TAG, "Error startService " + e.getLocalizedMessage());
        }
    }

    public PushManager(Activity activity) {
        this(activity, "");
    }

    public static void setPushToken(String token) {
        _pushToken.set(token);
    }

    public static String getPushToken() {
        return _pushToken.get();
    }

    public static Notification buildNotification(Context context, Class<?> activityClass, String text, String imagePath) {
        // The tap intent reopens activityClass: NEW_TASK is needed when starting from a
        // notification, and CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
        // stacking a new one.
        Intent notificationIntent = new Intent(context, activityClass);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(PUSH_NOTIFICATION_ACTION);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        NotificationCompat.Builder builder;
        // From Android O a channel id is required; below it the channel is passed as null. Both
        // branches otherwise set the same fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.small_icon)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
        } else {
            builder = new NotificationCompat.Builder(context, (String) null)
                    .setSmallIcon(R.drawable.small_icon)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
        }
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // imagePath is a drawable resource name looked up by name, shown as a big picture with
        // text as summary; without it the text is shown in expanded form.
        if (imagePath != null && !imagePath.isEmpty()) {
            String packageName = context.getPackageName();
            int picResId = context.getResources().getIdentifier(imagePath, "drawable", packageName);
            Bitmap picture = BitmapFactory.decodeResource(context.getResources(), picResId);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(picture)
                    .setSummaryText(text);

            builder.setStyle(bigPictureStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(text);

            builder.setStyle(bigTextStyle);
        }

        PendingIntent contentIntent;
        // Android S and later need an explicit mutability flag. The current time cut to int serves
        // as request code, so separate notifications get separate PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            contentIntent = PendingIntent.getActivity(
                    context,
                    (int) System.currentTimeMillis(),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            contentIntent = PendingIntent.getActivity(
                    context,
                    (int) System.currentTimeMillis(),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    public void sendNotification(String text, String imagePath) {
        scheduleNotification(text, imagePath, 0);
    }

    public void scheduleNotification(String text, String imagePath, int delayInSeconds) {
        NotificationManager notificationManager =
                (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns without posting or scheduling when notifications are blocked; this check needs
        // API 24 and the paused check below needs API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.areNotificationsEnabled()) {
                FL.w(TAG, "Cannot schedule push notifications - Notifications are disabled.");
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (notificationManager.areNotificationsPaused()) {
                FL.w(TAG, "Cannot schedule push notifications - Notifications are paused.");
                return;
            }
        }

        FL.d(TAG, "Scheduled push \"" + text + "\" after " + delayInSeconds + " sec");
        int id = _lastId.incrementAndGet();
        // The notification is built here, so its text, image and tap intent are fixed at
        // scheduling time, not when the alarm fires.
        Notification notification = buildNotification(_activity, _activity.getClass(), text, imagePath);
        if (delayInSeconds > 0) {
            int alarmId = _lastAlarmId.incrementAndGet();
            // E.g. the sixteenth delayed call with no clear in between gets alarmId 16 and is
            // dropped; only clear brings the counter back to 0.
            if (alarmId > MAX_ALARM_COUNT) {
                FL.e(TAG, "Cannot schedule push - maximum alarm count of " + MAX_ALARM_COUNT + " reached");
                return;
            }

            Intent notificationIntent = new Intent(_activity, NotificationPublisher.class);
            notificationIntent.putExtra(NOTIFICATION_ID, id);
            notificationIntent.putExtra(NOTIFICATION, notification);

            PendingIntent pendingIntent;
            // alarmId is the request code; reusing one with FLAG_UPDATE_CURRENT replaces the
            // extras of the pending broadcast holding that code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getBroadcast(_activity, alarmId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getBroadcast(_activity, alarmId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The elapsed-realtime base matches ELAPSED_REALTIME_WAKEUP below; 1000L makes the
            // product long, so 3,000,000 seconds gives 3,000,000,000 ms without int overflow.
            long futureInMillis = SystemClock.elapsedRealtime() + (delayInSeconds * 1000L);

            try {
                AlarmManager alarmManager = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
                boolean isAlarmPermitted = true;
                // From Android S exact alarms need permission; without it an inexact alarm is set,
                // which the system may deliver later than asked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    isAlarmPermitted = alarmManager.canScheduleExactAlarms();
                }

                if (isAlarmPermitted)
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
                else
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            notificationManager.notify(id, notification);
        }
        FL.d(TAG, "Push id = " + id);
    }

    public void clear() {
        FL.d(TAG, "Clearing push alarms");
        AlarmManager alarmManager = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(_activity, NotificationPublisher.class);

        // PendingIntent matching ignores extras, so this bare intent with codes 1..MAX_ALARM_COUNT
        // matches every alarm scheduleNotification can set; FLAG_CANCEL_CURRENT also cancels the
        // existing PendingIntent.
        for (int alarmId = 1; alarmId <= MAX_ALARM_COUNT; alarmId++) {
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getBroadcast(_activity, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getBroadcast(_activity, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.cancel(pendingIntent);
        }
        // Resetting lets the next delayed call use request code 1 again.
        _lastAlarmId.set(0);
    }

    public Context getActivity() {
        return _activity;
    }

    /**
     * Receives the alarm broadcast and posts the notification carried in its extras; a missing id
     * extra falls back to 0.
     */
    public static class NotificationPublisher extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            FL.d(TAG, "Alarm received, sending push id = " + id);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
    }
}
