package com.batch.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchInterstitialListener;
import com.batch.android.TestSupport;
import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.event.ImpressionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import server.StubServer;

import static com.batch.android.Batch.Ads.hasInterstitialReady;
import static com.batch.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Interstitial loading, automatic and manual, the display rules and the impressions
 */
@RunWith(RobolectricTestRunner.class)
public class AdsLoadingTest
{
    /**
     * The application context the SDK runs in, so AdCache paths built from it point at the SDK's
     * own cache.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private StubServer server;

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

    /**
     * The job: after the start the placements load, the resources land in the cache and the
     * interstitial is ready
     */
    @Test
    public void autoLoadMakesInterstitialReady() throws Exception
    {
        // Each test sets auto-load itself instead of relying on what an earlier test left.
        Batch.Ads.setAutoLoad(true);
        TestSupport.startSdk(TestSupport.API_KEY);
        waitFor(() -> hasInterstitialReady("DEFAULT"));

        // Resources of the ad are stored in a folder named after it, here port1.
        File folder = new File(AdCache.getResourcePath(context, "port1"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/art/icon.png")), Files.readAllBytes(new File(folder, "icon.png").toPath()));
        // Byte-for-byte equal to the server's file, yet stored under the name screenshot3.png
        // rather than the source file's name.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/art/screenshot.png")), Files.readAllBytes(new File(folder, "screenshot3.png").toPath()));
        // The placement request told the server it was an automatic load.
        assertTrue(server.received("PLACEMENT").get(0).getBoolean("auto"));

        // A push open starts the modules again, and the database they replace is closed
        Field impressionDatabase = ActionDispatcher.class.getDeclaredField("impressionDatabase");
        Field database = ImpressionDatabase.class.getDeclaredField("database");
        impressionDatabase.setAccessible(true);
        database.setAccessible(true);
        // Captured before the push open so it can be compared with the instance that replaces it.
        Object replaced = impressionDatabase.get(ActionDispatcher.getInstance());
        // The com.batch extra holding a JSON payload marks this new activity as opened from a
        // push.
        Batch.onStart(Robolectric.buildActivity(Activity.class, new Intent().putExtra("com.batch", "{\"i\":\"p1\"}")).setup().get());
        assertNotSame(replaced, impressionDatabase.get(ActionDispatcher.getInstance()));
        // The replaced ImpressionDatabase's SQLite connection must be closed, not just dropped.
        assertFalse(((SQLiteDatabase) database.get(replaced)).isOpen());
    }

    @Test
    public void manualLoadReportsReadyOrWhyNot() throws Exception
    {
        Batch.Ads.setAutoLoad(false);
        TestSupport.startSdk(TestSupport.API_KEY);
        // With auto-load off nothing is fetched at start, so no placement is ready.
        assertFalse(hasInterstitialReady("DEFAULT"));

        assertEquals("ready DEFAULT", load("DEFAULT"));
        assertTrue(hasInterstitialReady("DEFAULT"));
        // The error's string form is appended to the placement, giving e.g. failed NOPE
        // UNKNOWN_PLACEMENT.
        assertEquals("failed NOPE UNKNOWN_PLACEMENT", load("NOPE"));

        // A resource whose md5 doesn't match is not cached
        assertEquals("failed BROKEN NETWORK_ERROR", load("BROKEN"));
        // The resource folder of the broken ad must not exist at all, and the load is reported as
        // a network error.
        assertFalse(new File(AdCache.getResourcePath(context, "broken")).exists());
        assertFalse(hasInterstitialReady("BROKEN"));

        server.stop();
        assertEquals("failed ELSEWHERE NETWORK_ERROR", load("ELSEWHERE"));
    }

    @Test
    public void capsAndRequiredPackagesHideAds() throws Exception
    {
        // The ads of UNIT2 and UNIT3 share a campaign, not their display counts
        server.data().getJSONObject("ads").getJSONArray("modules").getJSONObject(2).put("campaignId", 104);
        Batch.Ads.setAutoLoad(true);
        Activity activity = TestSupport.startSdk(TestSupport.API_KEY).get();
        waitFor(() -> hasInterstitialReady("DEFAULT") && hasInterstitialReady("UNIT2") && hasInterstitialReady("UNIT3"));
        // Once loaded, DAILY and CAPPED are ready too, before any display.
        assertTrue(hasInterstitialReady("DAILY"));
        assertTrue(hasInterstitialReady("CAPPED"));

        // PARTNER's ad needs com.example.partner installed
        assertFalse(hasInterstitialReady("PARTNER"));
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.example.partner";
        shadowOf(context.getPackageManager()).installPackage(partner);
        // Ready right after the install with no reload, so the check reads the installed packages
        // each time it is called.
        assertTrue(hasInterstitialReady("PARTNER"));

        // CAPPED can show one ad in all (its ad is also in UNIT2)
        display(activity, "CAPPED", "UNIT2");
        // After one display of its ad, CAPPED stays hidden, while DAILY, whose ad is a different
        // one, is unaffected.
        assertFalse(hasInterstitialReady("CAPPED"));
        assertTrue(hasInterstitialReady("DAILY"));

        // The ad of DAILY (also in UNIT3) can be seen once a day there
        display(activity, "DAILY", "UNIT3");
        // Shown once through UNIT3, the ad no longer counts as ready for DAILY.
        assertFalse(hasInterstitialReady("DAILY"));
    }

    @Test
    public void impressionIsKeptUntilAcknowledged() throws Exception
    {
        Batch.Ads.setAutoLoad(true);
        Activity activity = TestSupport.startSdk(TestSupport.API_KEY).get();
        waitFor(() -> hasInterstitialReady("DEFAULT"));

        // Set before the display so the impression's send fails.
        server.failWith(500);
        assertTrue(Batch.Ads.displayInterstitial(activity, "DEFAULT"));
        Ad ad = (Ad) shadowOf(activity).getNextStartedActivity().getSerializableExtra("ba_ad");
        ActionDispatcher.getInstance().trackImpression(ad, "DEFAULT");
        // Stored, its send failed: kept for a retry
        waitFor(() -> impressions().size() == 1 && !impressions().get(0).isNew());
        // The test expects a failed send not to appear among the server's received requests.
        assertTrue(server.received("IMPRESSION").isEmpty());

        // The next start sends it, and once acknowledged it is deleted
        server.failWith(0);
        TestSupport.stopSdk();
        TestSupport.startSdk(TestSupport.API_KEY);
        waitFor(() -> impressions().isEmpty());
        assertEquals(1, server.received("IMPRESSION").size());
        // The stored impression goes out in the old list of evts, tagged with the ad's port1 id.
        assertTrue(server.received("IMPRESSION").get(0).getJSONObject("evts").getJSONArray("old").toString().contains("impression-port1"));
    }

    @Test
    public void cacheCleanupDeletesFreshUnusedResourcesOnlyDownToTheMaximum() throws Exception
    {
        // The empty name gives the cache root, where every ad has its folder.
        File cache = new File(AdCache.getResourcePath(context, ""));
        for (int i = 0; i < 22; i++) {
            new File(cache, "fresh" + i).mkdirs();
            // Each folder gets a date just written, so none is old enough to be removed for age.
            AdCache.writeDate(context, new Resource("fresh" + i));
        }
        AdCache.removeUnusedResources(context, new ArrayList<Ad>());
        // None of the 22 is used by an ad, yet only 2 are deleted: cleanup stops once 20 remain.
        assertEquals(20, cache.list().length);
    }

    /**
     * Load an interstitial manually
     *
     * @return "ready placement" or "failed placement error"
     */
    private String load(String placement) throws Exception
    {
        final AtomicReference<String> result = new AtomicReference<>();
        Batch.Ads.loadInterstitial(placement, new BatchInterstitialListener()
        {
            @Override
            public void onInterstitialReady(String placementReference)
            {
                result.set("ready " + placementReference);
            }

            @Override
            public void onFailedToLoadInterstitial(String placementReference, BatchAdsError error)
            {
                // Both callbacks set the same reference, so waitFor returns on whichever comes
                // first.
                result.set("failed " + placementReference + " " + error);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Display an interstitial and record its impression as the ad screen does, then wait until the
     * placements are loaded again: the ad is back in the other placement it is in
     */
    private void display(Activity activity, String placement, String otherPlacement) throws Exception
    {
        assertTrue(Batch.Ads.displayInterstitial(activity, placement));
        // While shown in one placement, the ad is not ready in the other placement it belongs to.
        assertFalse(hasInterstitialReady(otherPlacement));
        // The ad travels to the ad screen as the serializable extra ba_ad of the intent the
        // display started.
        Ad ad = (Ad) shadowOf(activity).getNextStartedActivity().getSerializableExtra("ba_ad");
        ActionDispatcher.getInstance().trackImpression(ad, placement);
        // Waits for the reload after the impression, which makes the ad ready again in the other
        // placement if its caps allow.
        waitFor(() -> hasInterstitialReady(otherPlacement));
    }

    private List<ImpressionEvent> impressions()
    {
        // A separate instance opened and closed on each call, so the rows are read as stored.
        ImpressionDatabase database = new ImpressionDatabase(context);
        database.open();
        try {
            // Reads at most 20 rows, far more than any test stores.
            return database.getImpressions(20);
        } finally {
            database.close();
        }
    }
}
