/*
 * Exercises Batch.Push end to end. It covers getting a token through GCM or through a registrar
 * named in the manifest metadata, reporting that token on a START request, building notifications
 * and channels from the chosen PushNotificationType set, and tracking opens from a tapped
 * notification. setUp sets the sender id and resets manual display and the type set before every
 * test, because these are static settings. The push() helper builds the RECEIVE intent that
 * display tests feed to displayNotification or BatchPushReceiver. Notifications are then read back
 * through the Robolectric NotificationManager shadow.
 */
package com.batch.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.batch.android.e.ConfigManager;
import com.batch.android.plugin.hms.BatchHmsPushRegistrationRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.huawei.hms.aaid.HmsInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Batch.Push: registration and token report, display of pushes, push opens, the HMS plug-in
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private StubServer server;

    private Context app;

    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Batch.Push.setGCMSenderId("1234");
        Batch.Push.setManualDisplay(false);
        Batch.Push.setNotificationsType(EnumSet.allOf(PushNotificationType.class));
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopSdk();
        server.stop();
    }

    private static Intent push(String id)
    {
        // The com.batch extra is JSON with the push id under "i" and a session under "s". The
        // tests expect isBatchPush to reject an intent whose extra is missing or not JSON, and
        // shouldDisplayPush to require the alert text.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("com.batch", "{\"i\":\"" + id + "\",\"s\":\"old-session\"}")
                .putExtra(Batch.Push.ALERT_KEY, "Hello " + id)
                .putExtra(Batch.Push.TITLE_KEY, "Title " + id);
    }

    /**
     * Start, wait for the registration, then restart until the server got the token
     */
    private String registerAndReport() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        // The first start only obtains the token: it is stored in config, but no START request has
        // carried it yet.
        TestSupport.waitFor(() -> ConfigManager.getInstance(app).get("push.token") != null);
        final String token = ConfigManager.getInstance(app).get("push.token");
        assertFalse(reportedTokens().contains(token));
        // The report of the next start fails: the token waits for the one after
        server.failWith(500);
        // The start after the 500 does not report the token; it is stopped again right away.
        TestSupport.stopSdk();
        TestSupport.startSdk(TestSupport.API_KEY);
        TestSupport.stopSdk();
        // With failures off, the third start reports the token, and waitFor polls every START
        // request for it.
        server.failWith(0);
        TestSupport.startSdk(TestSupport.API_KEY);
        TestSupport.waitFor(() -> reportedTokens().contains(token));
        return token;
    }

    private List<String> reportedTokens()
    {
        List<String> tokens = new ArrayList<>();
        for (JSONObject start : server.received("START")) {
            // One entry per START request, in the order the server received them.
            tokens.add(start.optString("pushToken"));
        }
        return tokens;
    }

    @Test
    public void registersThroughGcmAndTheNextStartReportsTheToken() throws Exception
    {
        // The reported token must equal what GCM returns for sender "1234", the id set in setUp.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("1234"), registerAndReport());
    }

    @Test
    public void thePluginNamedInTheManifestGivesTheTokenInsteadOfGcm() throws Exception
    {
        Bundle metaData = new Bundle();
        metaData.putString("com.batch.android.push.registrar", BatchHmsPushRegistrationRegistrar.class.getName());
        metaData.putString("com.huawei.hms.client.appid", "4321");
        // The metadata is set on the shadow package manager before the SDK starts, so the
        // registrar class named there and HMS app id "4321" are used in place of GCM.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        assertEquals(HmsInstanceId.getInstance(app).getToken("4321", "HCM"), registerAndReport());
    }

    @Test
    public void aDisplayedPushOpensTheAppAndTheStartCountsAPushOpen() throws Exception
    {
        Batch.Push.setSmallIconResourceId(android.R.drawable.ic_dialog_info);
        Batch.Push.setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Batch.Push.setNotificationsColor(0xFF112233);
        // ALERT and SOUND only: defaults must then be DEFAULT_SOUND alone, with no vibrate or
        // lights bits.
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.ALERT, PushNotificationType.SOUND));
        Batch.Push.displayNotification(app, push("p1"));

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Hello p1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Title p1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(0xFF112233, notification.color);
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

        // The saved intent is what a tap would deliver. Starting the SDK with it is how the open
        // reaches the session and gets tracked as _OPEN_PUSH.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(Batch.Push.isBatchPush(open));
        TestSupport.startSdk(TestSupport.API_KEY, open);
        TestSupport.stopSdk();
        // The SDK is stopped before the upload is checked, so the tracking request is still polled
        // for afterwards.
        TestSupport.waitFor(() -> server.received("TRACKING").toString().contains("_OPEN_PUSH"));
    }

    @Test
    public void notificationTypesGiveTheChannelItsSoundVibrationAndLights()
    {
        // On channel-based Android versions, the type set shapes the channel: VIBRATE and LIGHTS
        // without SOUND give a channel that vibrates and shows lights but has no sound.
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.ALERT, PushNotificationType.VIBRATE, PushNotificationType.LIGHTS));
        Batch.Push.displayNotification(app, push("p10"));
        NotificationChannel channel = notifications.getNotificationChannel(shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        assertTrue(channel.shouldVibrate() && channel.shouldShowLights());
        assertNull(channel.getSound());

        // Cleared so the next lookup at index 0 reads the new notification, whose channel must
        // have sound and neither vibration nor lights.
        notifications.cancelAll();
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.ALERT, PushNotificationType.SOUND));
        Batch.Push.displayNotification(app, push("p11"));
        channel = notifications.getNotificationChannel(shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        assertFalse(channel.shouldVibrate() || channel.shouldShowLights());
        assertNotNull(channel.getSound());
    }

    @Test
    public void onlyBatchPushesWithAMessageAreDisplayed()
    {
        // foreign lacks com.batch, broken has it but not as JSON, and silent is a Batch push
        // without alert text.
        Intent foreign = new Intent().putExtra(Batch.Push.ALERT_KEY, "Hi");
        Intent broken = push("p2").putExtra("com.batch", "not json");
        Intent silent = push("p3").putExtra(Batch.Push.ALERT_KEY, (String) null);
        assertFalse(Batch.Push.isBatchPush(foreign));
        assertFalse(Batch.Push.isBatchPush(broken));
        assertTrue(Batch.Push.isBatchPush(silent));
        assertFalse(Batch.Push.shouldDisplayPush(app, silent));
        assertTrue(Batch.Push.shouldDisplayPush(app, push("p4")));

        Batch.Push.displayNotification(app, foreign);
        Batch.Push.displayNotification(app, broken);
        Batch.Push.displayNotification(app, silent);
        // Without ALERT in the type set even a valid push is not shown, so none of the four calls
        // adds a notification.
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.SOUND));
        Batch.Push.displayNotification(app, push("p4"));
        assertEquals(0, shadowOf(notifications).size());

        Intent own = new Intent();
        // appendBatchData copies only Batch data: from foreign nothing that makes own a Batch
        // push, and from push("p5") enough that it becomes one.
        Batch.Push.appendBatchData(own, foreign);
        assertFalse(Batch.Push.isBatchPush(own));
        Batch.Push.appendBatchData(own, push("p5"));
        assertTrue(Batch.Push.isBatchPush(own));
    }

    @Test
    public void theReceiverDisplaysArrivingPushesUnlessManualDisplayIsOn()
    {
        new BatchPushReceiver().onReceive(app, push("p6"));
        assertEquals(1, shadowOf(notifications).size());

        // Manual display stops the receiver from showing p7, so the count stays at one, from p6.
        Batch.Push.setManualDisplay(true);
        new BatchPushReceiver().onReceive(app, push("p7"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void dismissNotificationsRemovesTheDisplayedPushes()
    {
        Batch.Push.displayNotification(app, push("p8"));
        Batch.Push.displayNotification(app, push("p9"));
        assertEquals(2, shadowOf(notifications).size());

        Batch.Push.dismissNotifications();
        assertEquals(0, shadowOf(notifications).size());
    }
}
