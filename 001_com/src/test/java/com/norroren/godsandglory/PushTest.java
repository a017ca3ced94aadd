/*
 * Exercises PushManager and the push services against Robolectric's alarm, notification and
 * service shadows. Notifications scheduled by the engine become elapsed-realtime alarms; when
 * fired, each posts a notification on PushManager's channel that opens StrategyActivity. A zero
 * delay posts at once, at most 15 alarms remain, and resuming the activity cancels the pending
 * ones. The push token comes from RegistrationIntentService, and a refreshed token arrives through
 * StrategyPushListenerService, both finishing on worker threads that await polls for. setUp resets
 * the static token and the FirebaseInstanceId singleton so that no test sees another's state.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norroren.PushManager;
import com.norroren.gcm.RegistrationIntentService;
import com.norroren.godsandglory.gcm.StrategyPushListenerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Local notifications (schedule, cancel), push token, remote push received. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The token and the instance-id singleton are static and outlive a test, so both are reset
        // here.
        PushManager.setPushToken(null);
        ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "sInstance", null);
    }

    /** Firebase's part: starts the app's messaging service with an intent, as the real service does. */
    private static void deliver(Intent intent) {
        // The service is created and given a single start command, so its work begins as it would
        // after a real delivery.
        Robolectric.buildService(StrategyPushListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for a service's worker thread. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times at 20 ms, about 2 s in all, and returns quietly on timeout, so the
        // assertions that follow report any failure.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void engineNotificationIsShownByAlarmOnTheChannelAndOpensTheGame() throws Exception {
        GameHost host = GameHost.start();
        // The delay is in hours: 2 gives an expected trigger 2 × 3600 × 1000 = 7,200,000 ms after
        // the current elapsed time.
        host.gameView().scheduleNotification("Your army is ready", 2, "army_ready");
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(2 * 3600 * 1000L, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Sending the alarm's PendingIntent runs the path that posts the notification, and idle
        // lets that posted work finish.
        alarm.operation.send();
        host.idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your army is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PushManager.NOTIFICATION_CHANNEL_ID, shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel(PushManager.NOTIFICATION_CHANNEL_ID));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StrategyActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping must open StrategyActivity through an activity PendingIntent.
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
    }

    @Test
    public void noDelayShowsAtOnceAndResumeCancelsTheFifteenPendingOnes() throws Exception {
        GameHost host = GameHost.start();
        host.gameView().scheduleNotification("Daily reward", 0, "daily");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Sixteen requests, with delays of 1 to 16 hours, must leave 15 alarms.
        for (int i = 0; i < 16; i++) {
            host.gameView().scheduleNotification("Come back", 1 + i, "back");
        }
        assertEquals(15, shadowOf(alarms).getScheduledAlarms().size());
        // A pause and resume cycle clears every pending alarm, and scheduling still works
        // afterwards.
        host.controller.pause().resume();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        host.gameView().scheduleNotification("Come back", 1, "back");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void pushTokenReachesTheEngineAndARefreshedTokenReplacesIt() throws Exception {
        GameHost host = GameHost.start();
        // Starting the host queues the registration service, which the test then runs by hand.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        await(() -> host.gameView().getPushToken() != null);
        String token = host.gameView().getPushToken();
        assertFalse(token.isEmpty());

        // The token is passed on to the listener service as the "token" extra, and resending that
        // intent with a changed extra models a refresh.
        Intent newToken = shadowOf(app).getNextStartedService();
        assertEquals(StrategyPushListenerService.class.getName(), newToken.getComponent().getClassName());
        assertEquals(token, newToken.getStringExtra("token"));
        deliver(new Intent(newToken).putExtra("token", "refreshed-" + token));
        await(() -> !token.equals(host.gameView().getPushToken()));
        assertEquals("refreshed-" + token, host.gameView().getPushToken());
    }

    @Test
    public void remotePushIsReceivedAndLogged() throws Exception {
        // The sender and one data pair arrive as extras, and the service is expected to write
        // exactly two lines under its log tag.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "000000000000").putExtra("reward", "gold"));
        List<String> logged = new ArrayList<>();
        await(() -> {
            // The logs are re-read on each poll because the service writes them from its own
            // thread.
            logged.clear();
            ShadowLog.getLogsForTag("PushListenerService").forEach(item -> logged.add(item.msg));
            return logged.size() == 2;
        });
        assertEquals("[From: 000000000000, Message data payload: {reward=gold}]", logged.toString());
    }
}
