/*
 * Exercises the AdMob and MoPub interstitial adapters with manual loading: setUp turns auto-load
 * off and tearDown turns it back on after stopping the SDK. Host listeners are dynamic proxies
 * that log each callback's name and arguments into calls, so a test compares that log with the
 * sequence a host would see. load clears the log, asks one adapter for an ad and returns the first
 * callback. openAndPress starts the AdActivity the adapter launched and clicks one of its buttons.
 */
package com.batch.android.mediation;

import android.app.Activity;

import com.batch.android.AdActivity;
import com.batch.android.Batch;
import com.batch.android.R;
import com.batch.android.TestSupport;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.CustomEventInterstitial;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AdMob and MoPub adapters, driven as their hosts drive them
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest
{
    private StubServer server;

    private Activity activity;

    private final List<String> calls = new ArrayList<>();

    private final BatchAdMobCustomEventInterstitial admob = new BatchAdMobCustomEventInterstitial();

    private final BatchMoPubCustomEventInterstitial mopub = new BatchMoPubCustomEventInterstitial();

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
        Batch.Ads.setAutoLoad(false);
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopSdk();
        Batch.Ads.setAutoLoad(true);
        server.stop();
    }

    private <T> T recorder(Class<T> type)
    {
        // Every listener method returns void here, so returning null is enough; a call without
        // arguments is logged by name only, e.g. onAdLoaded, and one with arguments as
        // onAdFailedToLoad[3].
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        }));
    }

    private void openAndPress(int button, int callCount) throws Exception
    {
        // Takes the intent the adapter's show started, builds that activity, clicks the button,
        // then waits until the log has the expected number of entries.
        Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(button).performClick();
        TestSupport.waitFor(() -> calls.size() == callCount);
    }

    private String load(boolean withAdMob) throws Exception
    {
        calls.clear();
        if (withAdMob) {
            // The server parameter, request and extras are passed as null.
            admob.requestInterstitialAd(activity, recorder(CustomEventInterstitialListener.class), null, null, null);
        } else {
            mopub.loadInterstitial(activity, recorder(CustomEventInterstitial.CustomEventInterstitialListener.class), null, null);
        }
        TestSupport.waitFor(() -> !calls.isEmpty());
        return calls.get(0);
    }

    @Test
    public void bothAdaptersLoadAndShowTheDefaultAd() throws Exception
    {
        activity = TestSupport.startSdk(TestSupport.API_KEY).get();
        try {
            // Given the application context instead of an activity, the AdMob adapter must throw
            // IllegalStateException.
            admob.requestInterstitialAd(RuntimeEnvironment.getApplication(), null, null, null, null);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("onAdLoaded", load(true));
        admob.showInterstitial();
        // The call-to-action button gives five callbacks in all, from load to close; the close
        // button on MoPub gives three.
        openAndPress(R.id.layout1calltoactionbutton, 5);
        assertEquals(Arrays.asList("onAdLoaded", "onAdOpened", "onAdClicked", "onAdLeftApplication", "onAdClosed"), calls);

        assertEquals("onInterstitialLoaded", load(false));
        mopub.showInterstitial();
        openAndPress(R.id.layout1closeButton, 3);
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialDismissed"), calls);
    }

    @Test
    public void loadErrorsAreMappedToTheHostsCodes() throws Exception
    {
        JSONObject placement = server.data().getJSONObject("ads").getJSONObject("formats").getJSONArray("INTERSTITIAL").getJSONObject(0);
        // Every placement is loaded again on each manual call, so editing the server's data after
        // the start changes the next result.
        placement.put("modules", new JSONArray());
        activity = TestSupport.startSdk(TestSupport.API_KEY).get();
        // AdMob's no-fill code is 3, invalid request 1, internal error 0 and network error 2;
        // MoPub gets named error codes.
        assertEquals("onAdFailedToLoad[3]", load(true));
        assertEquals("onInterstitialFailed[NO_FILL]", load(false));

        placement.put("code", "OTHER");
        assertEquals("onAdFailedToLoad[1]", load(true));
        assertEquals("onInterstitialFailed[UNSPECIFIED]", load(false));

        // Only the AdMob mapping of a 500 reply is checked.
        server.failWith(500);
        assertEquals("onAdFailedToLoad[0]", load(true));
        // The failure is cleared before stopping the server, so the last loads fail for want of a
        // connection.
        server.failWith(0);
        server.stop();
        assertEquals("onAdFailedToLoad[2]", load(true));
        assertEquals("onInterstitialFailed[NETWORK_TIMEOUT]", load(false));
    }
}
