/*
 * Robolectric tests of the boot path. A BOOT_COMPLETED broadcast makes the SDK send one BOOT
 * request to the StubServer and set alarms for the pending messages it returns, two with this
 * data. Firing an alarm runs AlarmNotificationBroadcastReceiver, which posts the notification
 * under its tag. The alarms and notifications helpers return the shadows of the system services,
 * whose recorded alarms and notifications the tests read.
 */
package com.batch.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boot: the pending messages become alarms; an alarm displays its notification
 */
@RunWith(RobolectricTestRunner.class)
public class BootJobsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private StubServer server;

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
        // Only the config is set, without starting the SDK, so the boot broadcast alone has to
        // trigger the work.
        Batch.setConfig(new Config(TestSupport.API_KEY));
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopSdk();
        server.stop();
    }

    @Test
    public void bootSchedulesThePendingMessagesAndAnAlarmDisplaysItsNotification() throws Exception
    {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The test waits on the alarms rather than on the request, because scheduling happens only
        // after the response has been handled.
        TestSupport.waitFor(() -> alarms().getScheduledAlarms().size() == 2);
        assertEquals(1, server.received("BOOT").size());

        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Only the alarm set for this trigger time is fired, so exactly one notification is
            // expected.
            if (alarm.getTriggerAtMs() == 4102444800000L) {
                alarms().fireAlarm(alarm);
            }
        }
        // The receiver runs on the main looper, which Robolectric holds until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications().size());
        // Looked up with id 0 and tag welcome-back, because display posts every notification with
        // id 0.
        Notification notification = notifications().getNotification("welcome-back", 0);
        assertEquals("Welcome back", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your daily reward is waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmWithoutDataDisplaysNothing()
    {
        // An explicit intent with no extras makes fromIntent return null, so nothing is posted.
        app.sendBroadcast(new Intent(app, AlarmNotificationBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications().size());
    }

    @Test
    public void serverFailureIsLoggedAndSchedulesNothing() throws Exception
    {
        server.failWith(500);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waiting for the log line makes the empty-alarm check below run after the failed response
        // was handled, not before it arrived.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("Batch").stream().anyMatch(log -> log.msg.contains("Could not fetch the pending messages")));

        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
