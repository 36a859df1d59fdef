/*
 * Robolectric test that drives ExampleActivity end to end against a StubServer and prints each
 * outcome with an "[example]" prefix. The steps run in a fixed order: set up the activity, show
 * and close an interstitial, load a native ad and redeem a code, restore, show a push, then print
 * the results and tear down. After each asynchronous step, TestSupport.waitFor polls for the
 * condition that step's callback makes true, so the next step starts only after the previous one
 * has reported.
 */
package com.batch.example;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.Batch;
import com.batch.android.R;
import com.batch.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the example app under Robolectric against the stand-in server and prints what each of
 * its calls returned. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher
{
    @Test
    public void run() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        StubServer server = TestSupport.startServer();
        // Permissions are granted before setup so that they are held when onStart starts the SDK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // Printed right after setup, when onStart has already handed the activity to the SDK.
        print("session id: " + Batch.getSessionID());

        // The test waits until the placement has an interstitial ready, so that the display call
        // has an ad to show.
        TestSupport.waitFor(() -> Batch.Ads.hasInterstitialReady(Batch.DEFAULT_PLACEMENT));
        activity.showInterstitial();
        // Robolectric records started activities without launching them, so the intent the SDK
        // started is taken from the shadow and built into an AdActivity here.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> activity.results.contains("ad displayed"));
        print("ad displayed: " + ((TextView) ad.findViewById(R.id.layout1apptitletext)).getText()
                + " [" + ((TextView) ad.findViewById(R.id.layout1calltoactionbutton)).getText() + "]");
        ad.findViewById(R.id.layout1closeButton).performClick();

        activity.loadNativeAd();
        activity.redeemCode("WELCOME");
        // The two calls run together; the wait ends once both have reported, in either order.
        TestSupport.waitFor(() -> activity.results.toString().contains("native ad") && activity.results.toString().contains("code WELCOME"));
        activity.restore();
        TestSupport.waitFor(() -> activity.results.toString().contains("restore"));

        activity.showPush(new Intent()
                .putExtra("com.batch", "{\"i\":\"example-push\"}")
                .putExtra(Batch.Push.TITLE_KEY, "Example")
                .putExtra(Batch.Push.ALERT_KEY, "Your daily gift is waiting"));
        // Lists every notification the manager holds, so nothing is printed if showPush declined
        // the push.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            print("notification shown: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        for (String result : activity.results) {
            print(result);
        }
        // Running the rest of the lifecycle ends the session; waiting for a null session id makes
        // sure the SDK has stopped before the server stops.
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> Batch.getSessionID() == null);
        server.stop();
    }

    private static void print(String line)
    {
        System.out.println("[example] " + line);
    }
}
