/*
 * Shows local notifications for an activity, either at once through NotificationManager or after a
 * delay through an AlarmManager alarm. When the alarm fires, the nested NotificationPublisher
 * receiver posts the prebuilt Notification carried in the intent extras. buildNotification
 * produces the Notification for both paths. Constructing a manager starts
 * RegistrationIntentService, and the push token is kept in a static atomic reference shared by
 * every instance. Each instance numbers notifications and alarms with two counters, and alarm ids
 * double as PendingIntent request codes 1 to 15, which lets clear() cancel the alarms by
 * rebuilding matching PendingIntents.
 */
package com.welberex;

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
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welberex.gcm.RegistrationIntentService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PushManager {
    /**
     * Channel id given to the builder on API 26 and newer.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "my_channel";
    private final Activity _activity;
    /**
     * Alarms scheduled since the last clear(); each value becomes a PendingIntent request code, so
     * distinct alarms do not replace each other.
     */
    private final AtomicInteger _lastAlarmId = new AtomicInteger(0);
    /**
     * Notification ids, never reset, so posted notifications with different ids stack instead of
     * replacing one another.
     */
    private final AtomicInteger _lastId = new AtomicInteger(0);
    private static String TAG = "PushManager";
    /**
     * Limit on alarms between clear() calls; clear() cancels request codes 1 through this value.
     */
    private static int MAX_ALARM_COUNT = 15;

    /**
     * Extra keys written by scheduleNotification and read back by NotificationPublisher; both
     * sides must use the same names.
     */
    private static String NOTIFICATION_ID = "notification-id";
    private static String NOTIFICATION = "notification";

    /**
     * Static so the token is shared across instances, and atomic so a value set on one thread is
     * visible to readers on another.
     */
    private static final AtomicReference<String> _pushToken = new AtomicReference<>();

    public static void setPushToken(String token)
    {
        _pushToken.set(token);
    }

    public static String getPushToken()
    {
        return _pushToken.get();
    }

    public PushManager(Activity activity)
    {
        _activity = activity;

        // Each new manager starts the registration service again, and the activity must be able to
        // start services at this point.
        Intent intent = new Intent(_activity, RegistrationIntentService.class);
        _activity.startService(intent);
    }

    /**
     * Notification publisher will get notification from alarmService and show it
     */
    public static class NotificationPublisher extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            // A missing id extra falls back to 0; posting again with an id already in use replaces
            // that notification.
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            Log.d(TAG, "Alarm received, sending push id = " + id);

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
    }

    /**
     * The notification built here relaunches the given activity class as a launcher MAIN intent;
     * CLEAR_TOP with SINGLE_TOP brings an existing instance to the front instead of stacking a new
     * one.
     */
    public static Notification buildNotification(Context context, Class<?> activity, String message, String image) {
        Intent backIntent = new Intent(context, activity);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        backIntent.setAction(Intent.ACTION_MAIN);
        backIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        NotificationCompat.Builder builder;
		// From API 26 the builder is tied to the channel id; older versions pass no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(context, PushManager.NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.small_icon)
					.setLargeIcon(largeIcon)
					.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
					.setContentText(message)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis());
		}
		else
		{
			builder = new NotificationCompat.Builder(context, null)
					.setSmallIcon(R.drawable.small_icon)
					.setLargeIcon(largeIcon)
					.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
					.setContentText(message)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis());

		}

		// Priority and the expanded style are applied only from API 16; below that the
		// notification stays collapsed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
           
            if (image == null || image.isEmpty()) {
	            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
	            builder.setStyle(style);
            } else {
	            // The image argument is a drawable resource name in the app's package, not a path
	            // or URL.
	            int imgId = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
				Bitmap bigPicture = BitmapFactory.decodeResource(context.getResources(), imgId);
	            NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle()
					.bigPicture(bigPicture)
					.setSummaryText(message);
	            builder.setStyle(bigPicStyle);
            }
        }

        // The current time truncated to int serves as the request code, giving each notification
        // its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras if two codes collide.
        builder.setContentIntent(PendingIntent.getActivity(context, (int)System.currentTimeMillis(), backIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    /**
     * Sends new notification straight to device via Notification class
     * @param notification text to show
     * @param image drawable name of the big picture, or empty for text style
     */
    public void sendNotification(String notification, String image) {
        // A delay of 0 takes the immediate branch of scheduleNotification.
        scheduleNotification(notification, image,0);
    }

    /**
     *
     * @param notification text to show
     * @param image drawable name of the big picture, or empty for text style
     * @param secondsToSend how many seconds to wait before showing notification (if 0 immediately shows)
     */
    public void scheduleNotification(String notification, String image, int secondsToSend) {

        Log.d(TAG, "Scheduled push \"" + notification + "\" after " + secondsToSend + " sec");

        // The id is taken and the notification is built before the alarm limit check, so a
        // rejected alarm still uses up an id.
        int notificationId = _lastId.incrementAndGet();

        Notification myNotification = buildNotification(_activity, _activity.getClass(), notification, image);

        // Schedule new alarm
        if(secondsToSend > 0) {

            // Get alarm id, to be able to cancel them all
            int alarmId = _lastAlarmId.incrementAndGet();

            // check maximum of alarms count
            if(alarmId > MAX_ALARM_COUNT)
            {
                Log.e(TAG, "Cannot schedule push - maximum alarm count of " + MAX_ALARM_COUNT + " reached");
                return;
            }

            Intent alarmIntent = new Intent(_activity, NotificationPublisher.class);
            alarmIntent.putExtra(NOTIFICATION_ID, notificationId);
            alarmIntent.putExtra(NOTIFICATION, myNotification);

            // Using alarmId as the request code is what lets clear() later match and cancel this
            // alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_activity, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Elapsed realtime ignores wall-clock changes, and 1000L makes the multiplication
            // long, so 3,000,000 seconds gives 3,000,000,000 ms without int overflow.
            long futureInMillis = SystemClock.elapsedRealtime() + secondsToSend * 1000L;
            try {
                AlarmManager alarmManager = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
	            // From API 23 the alarm is exact and may fire in Doze; before that, set() may be
	            // delivered inexactly on API 19 and newer.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
	            } else {
		            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
	            }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // Or simply send it straight to user
            NotificationManager notificationManager = (NotificationManager)
                    _activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, myNotification);
        }

        Log.d(TAG, "Push id = " + notificationId);
    }

    public void clear() {
        Log.d(TAG, "Clearing push alarms");
        AlarmManager alarmManager = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(_activity, NotificationPublisher.class);

        for(int i = 1; i <= MAX_ALARM_COUNT; i++) {
            // The cancel matches on the component and the request code, and intent matching
            // ignores extras, so this bare intent matches alarms that were scheduled with extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_activity, i, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
        }

        // Resetting lets the next alarm reuse request code 1 and restores the full limit of 15.
        _lastAlarmId.set(0);

    }

    public Context getActivity() {
        return _activity;
    }
}
