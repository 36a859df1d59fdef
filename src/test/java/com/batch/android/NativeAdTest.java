/*
 * Loads native ads through Batch.Ads against the StubServer and checks three things: what a loaded
 * BatchNativeAd exposes, how its impression and click are reported, and which BatchAdsError each
 * failed load produces. The shared listener only records the last error. load() polls the ad state
 * until READY or LOAD_FAILED, so tests read the result after it returns. setUp starts only the
 * server; each test starts the SDK itself, which lets failures() edit the server data first.
 */
package com.batch.android;

import android.content.Context;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Native ads loaded from the stand-in server, read and reported by the app
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest
{
    private StubServer server;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The last error passed to onFailToLoadNativeAd; failures() resets it to null between checks.
     */
    private BatchAdsError error;

    private final BatchNativeAdListener listener = new BatchNativeAdListener()
    {
        public void onAdReady(BatchNativeAd nativeAd) {}

        public void onFailToLoadNativeAd(BatchNativeAd nativeAd, BatchAdsError e) { error = e; }
    };

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopSdk();
        server.stop();
    }

    private BatchNativeAd load(String placement, int flags) throws Exception
    {
        BatchNativeAd ad = new BatchNativeAd(placement);
        Batch.Ads.loadNativeAd(ad, listener, flags);
        // Waits for either end state, so a failed load also returns instead of timing out.
        TestSupport.waitFor(() -> ad.getState() == BatchNativeAd.State.READY || ad.getState() == BatchNativeAd.State.LOAD_FAILED);
        return ad;
    }

    @Test
    public void loadedAdShowsItsContentAndReportsItsImpression() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        BatchNativeAd ad = load("NATIVE", 0);
        assertEquals("Weather Now", ad.getTitle());
        assertEquals("Forecasts for your town.", ad.getDescription());
        assertEquals("Install", ad.getCallToAction());
        assertEquals(4.2, ad.getRating(), 0);
        assertNotNull(ad.getIcon(context));
        assertNotNull(ad.getImage(context));

        ad.reportShown();
        // Impressions are uploaded asynchronously; the test polls until a received IMPRESSION
        // request contains native1.
        TestSupport.waitFor(() -> server.received("IMPRESSION").toString().contains("native1"));
        // reportClicked returns a Uri whose plt query parameter carries the placement name.
        assertEquals("NATIVE", ad.reportClicked().getQueryParameter("plt"));

        // Loading an ad that is already loaded is expected to fail with UNEXPECTED_ERROR through
        // the listener.
        Batch.Ads.loadNativeAd(ad, listener);
        TestSupport.waitFor(() -> error != null);
        assertEquals(BatchAdsError.UNEXPECTED_ERROR, error);
    }

    @Test
    public void flagOneLoadsTheDeclinationWithoutCreative() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        // Flag 1 gives an ad with an icon but no image.
        BatchNativeAd ad = load("NATIVE", 1);
        assertNotNull(ad.getIcon(context));
        assertNull(ad.getImage(context));
    }

    @Test
    public void failures() throws Exception
    {
        // Empties the modules of the first NATIVE format before the SDK starts, so the NATIVE
        // placement is known but has no ad to serve.
        server.data().getJSONObject("ads").getJSONObject("formats").getJSONArray("NATIVE").getJSONObject(0).put("modules", new JSONArray());
        TestSupport.startSdk(TestSupport.API_KEY);

        // A null ad fails at once with UNEXPECTED_ERROR, read without waiting. A null listener, by
        // contrast, leaves the ad NOT_LOADED.
        Batch.Ads.loadNativeAd(null, listener);
        assertEquals(BatchAdsError.UNEXPECTED_ERROR, error);
        error = null;
        BatchNativeAd ignored = new BatchNativeAd("NATIVE");
        Batch.Ads.loadNativeAd(ignored, null);
        assertEquals(BatchNativeAd.State.NOT_LOADED, ignored.getState());

        // An unknown placement fails with UNKNOWN_PLACEMENT; the known NATIVE placement with
        // emptied modules fails with NO_AD_AVAILABLE.
        assertEquals(BatchNativeAd.State.LOAD_FAILED, load("UNKNOWN", 0).getState());
        assertEquals(BatchAdsError.UNKNOWN_PLACEMENT, error);
        assertEquals(BatchNativeAd.State.LOAD_FAILED, load("NATIVE", 0).getState());
        assertEquals(BatchAdsError.NO_AD_AVAILABLE, error);
    }
}
