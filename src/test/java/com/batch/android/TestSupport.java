package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.batch.android.e.ConfigManager;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.lifecycle.State;
import com.batch.android.lifecycle.StateListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server, a started SDK, waiting for background work
 */
public final class TestSupport
{
    public static final String API_KEY = "54F0A1B2C3D4E5F6A7B8C9D0E1F2";

    public static final String DEV_API_KEY = "DEV54F0A1B2C3D4E5F6A7B8C9D0E1";

    /**
     * Start the stand-in server and point the SDK at it
     */
    public static StubServer startServer() throws Exception
    {
        ConfigManager.reset();
        AdvertisingID.reset();
        StubServer server = StubServer.start();
        server.pointAt(RuntimeEnvironment.getApplication());
        return server;
    }

    /**
     * Set the config and start the SDK with a new activity
     */
    public static ActivityController<Activity> startSdk(String apiKey)
    {
        return startSdk(apiKey, null);
    }

    /**
     * Set the config and start the SDK with a new activity opened with that intent
     */
    public static ActivityController<Activity> startSdk(String apiKey, Intent intent)
    {
        return startSdk(new Config(apiKey), intent);
    }

    public static ActivityController<Activity> startSdk(Config config, Intent intent)
    {
        Batch.setConfig(config);
        // Robolectric doesn't grant the manifest's permissions, Batch.onStart checks them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, intent).setup();
        Batch.onStart(controller.get());
        return controller;
    }

    /**
     * Run the main looper until the condition holds, 10 seconds at most
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static State getState()
    {
        final AtomicReference<State> state = new AtomicReference<>();
        LifecycleManager.getInstance().execute(new StateListener()
        {
            @Override
            public void onState(State s)
            {
                state.set(s);
            }
        });
        return state.get();
    }

    /**
     * Stop the SDK whatever its state, so that the next test starts from OFF
     */
    public static void stopSdk() throws Exception
    {
        Activity activity = LifecycleManager.getInstance().getActivity();
        if (activity != null) {
            Batch.onDestroy(activity);
        }
        waitFor(() -> getState() == State.OFF);
    }
}
