/*
 * Robolectric tests of interstitial display. Each test starts a StubServer, starts the SDK through
 * display or TestSupport.startSdk, shows an ad for a placement, checks the AdActivity's views,
 * closes it, and checks the listener's callbacks and the requests the server received. The
 * listener is a dynamic proxy that records, in call order, the name of each AdDisplayListener
 * method called; tests compare that list or wait on it. Some tests edit server.data() before the
 * SDK starts to change what is served.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.util.ClickUrlParameter;
import com.batch.android.view.PagerContainer;
import com.batch.android.view.VerticalViewPager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Interstitial display: AdActivity, its four layouts and the listener, with the stand-in server's ads
 */
@RunWith(RobolectricTestRunner.class)
public class AdsDisplayTest
{
    private StubServer server;

    private Activity activity;

    /**
     * Tests that show a second ad clear this list first, because display and press wait for names
     * that may already be in it.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The proxy records every listener method without an implementation for each one; returning
     * null fits because the interface's methods return void.
     */
    private final AdDisplayListener listener = (AdDisplayListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{AdDisplayListener.class}, (proxy, method, args) -> {
                events.add(method.getName());
                return null;
            });

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
        // Fixed Android id that the click URL's parameter is compared with.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
    }

    @After
    public void tearDown() throws Exception
    {
        // The SDK is stopped before the server, so it does not keep sending to a server that is
        // gone.
        TestSupport.stopSdk();
        server.stop();
    }

    private AdActivity display(String placement) throws Exception
    {
        // The SDK is started only once per test; a test that started it itself with a special
        // config keeps that activity.
        if (activity == null) {
            activity = TestSupport.startSdk(TestSupport.API_KEY).get();
        }
        // The order is to wait for the placement's ad, display it, build the started AdActivity,
        // and wait for onAdDisplayed before returning.
        TestSupport.waitFor(() -> Batch.Ads.hasInterstitialReady(placement));
        Batch.Ads.displayInterstitial(activity, placement, listener);
        // Robolectric does not launch started activities, so the intent the SDK started is built
        // into an AdActivity here.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> events.contains("onAdDisplayed"));
        return ad;
    }

    private void press(Activity ad, int id) throws Exception
    {
        ad.findViewById(id).performClick();
        // Returns once onAdClosed is recorded, so it suits only a view whose click closes the ad
        // and a list that holds no earlier onAdClosed.
        TestSupport.waitFor(() -> events.contains("onAdClosed"));
    }

    private static String text(Activity ad, int id)
    {
        return ((TextView) ad.findViewById(id)).getText().toString();
    }

    private static boolean hasImage(Activity ad, int id)
    {
        // Assumes the image view holds a BitmapDrawable; any other drawable throws
        // ClassCastException instead of returning false.
        return ((BitmapDrawable) ((ImageView) ad.findViewById(id)).getDrawable()).getBitmap() != null;
    }

    private static String size(View view)
    {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String stars(Activity ad, String prefix)
    {
        String stars = "";
        for (int i = 1; i <= 5; i++) {
            // Finds the views prefix1 to prefix5 by resource name and reads the drawable each was
            // made from: a full star gives F, a half star H, anything else E. For example, four
            // full stars and a half give FFFFH.
            int star = shadowOf(((ImageView) ad.findViewById(ad.getResources().getIdentifier(prefix + i, "id", ad.getPackageName()))).getDrawable()).getCreatedFromResId();
            stars += star == R.drawable.ba_star_full ? "F" : star == R.drawable.ba_star_half ? "H" : "E";
        }
        return stars;
    }

    @Test
    public void displayShowsTheAdAndItsCallToActionOpensTheClickUrl() throws Exception
    {
        AdActivity ad = display("DEFAULT");
        assertEquals("Tile Puzzle", text(ad, R.id.layout1apptitletext));
        assertEquals("Puzzle", text(ad, R.id.ba_layout1appcategorytext));
        assertEquals("Slide the tiles into place.", text(ad, R.id.layout1textview));
        assertEquals("INSTALL", text(ad, R.id.layout1calltoactionbutton));
        assertTrue(hasImage(ad, R.id.layout1icon));
        ViewPager pager = (ViewPager) ((PagerContainer) ad.findViewById(R.id.layout1ScreenshotPager)).getViewPager();
        assertEquals(3, pager.getChildCount());
        // With three screenshots, the pager opens on the middle one, at index 1.
        assertEquals(1, pager.getCurrentItem());
        TestSupport.waitFor(() -> !server.received("IMPRESSION").isEmpty());
        // The first impression request carries a "new" entry in its events.
        assertTrue(server.received("IMPRESSION").get(0).getJSONObject("evts").has("new"));

        press(ad, R.id.layout1calltoactionbutton);
        // A call-to-action click reports the click before the close, with no cancel.
        assertEquals(Arrays.asList("onAdDisplayed", "onAdClicked", "onAdClosed"), events);
        Intent open = shadowOf(ad).getNextStartedActivity();
        Uri url = open.getData();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("DEFAULT", url.getQueryParameter("plt"));
        assertEquals("android-id-1", url.getQueryParameter(ClickUrlParameter.ANDROID_ID.key));
        // The click URL carries the same advertising id that AdvertisingID returns.
        assertEquals(AdvertisingID.getInstance(ad).getAdvertisingId(), url.getQueryParameter(ClickUrlParameter.ADVERTISING_ID.key));
        TestSupport.waitFor(() -> !server.received("TRACKING").isEmpty());
        // START, TRACKING and PLACEMENT requests all carry advertisingId when the config allows
        // it.
        for (String type : new String[]{"START", "TRACKING", "PLACEMENT"}) {
            assertTrue(type, server.received(type).get(0).getJSONObject("ids").has("advertisingId"));
        }
    }

    @Test
    public void identifiersTheConfigForbidsAreNeitherAskedForNorSent() throws Exception
    {
        // The test starts the SDK itself with the Android id forbidden, and display reuses this
        // activity.
        activity = TestSupport.startSdk(new Config(TestSupport.API_KEY).setCanUseAndroidID(false), null).get();
        AdActivity ad = display("DEFAULT");
        press(ad, R.id.layout1calltoactionbutton);
        assertNull(shadowOf(ad).getNextStartedActivity().getData().getQueryParameter(ClickUrlParameter.ANDROID_ID.key));
        TestSupport.waitFor(() -> !server.received("TRACKING").isEmpty());
        for (String type : new String[]{"START", "TRACKING", "PLACEMENT"}) {
            assertFalse(type, server.received(type).get(0).getJSONObject("ids").has("androidId"));
        }

        // Without the advertising id there are no ads; Play Services is asked through the
        // AdvertisingID instance alone
        TestSupport.stopSdk();
        // reset clears the AdvertisingID singleton, so the check below can see whether the second
        // start created it again. A START count of 2 means the second start's request has arrived.
        AdvertisingID.reset();
        TestSupport.startSdk(new Config(TestSupport.API_KEY).setCanUseAdvertisingID(false), null);
        TestSupport.waitFor(() -> server.received("START").size() == 2);
        assertFalse(server.received("START").get(1).getJSONObject("ids").has("advertisingId"));
        // The private static field is read by reflection; null shows that the second start never
        // created the instance.
        Field instance = AdvertisingID.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNull(instance.get(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawnImagesHaveTheServedSizesAndUnitThreeItsLandscapeCreative() throws Exception
    {
        AdActivity ad = display("DEFAULT");
        assertEquals("96x96", size(ad.findViewById(R.id.layout1icon)));
        ViewPager pager = (ViewPager) ((PagerContainer) ad.findViewById(R.id.layout1ScreenshotPager)).getViewPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals("360x640", size(pager.getChildAt(i)));
        }
        press(ad, R.id.layout1closeButton);

        // The landscape qualifier is set before UNIT3 is displayed, so the portrait background
        // view is absent and the landscape one gets the 640x360 image.
        RuntimeEnvironment.setQualifiers("land");
        events.clear();
        ad = display("UNIT3");
        assertNull(ad.findViewById(R.id.layout3creativeportraitbackground));
        assertEquals("640x360", size(ad.findViewById(R.id.layout3creativelandscapebackground)));
    }

    @Test
    public void landscapeLayoutWaitsForTheTapDelay() throws Exception
    {
        // The ad of LANDSCAPE, second of the data
        server.data().getJSONObject("ads").getJSONArray("modules").getJSONObject(1).getJSONObject("content").put("tapDelay", 1500);
        // The data was changed before display starts the SDK, so the served ad carries the 1500 ms
        // tap delay.
        AdActivity ad = display("LANDSCAPE");
        assertEquals("RACING", text(ad, R.id.ba_layout1appcategorytext));
        assertEquals("PLAY", text(ad, R.id.layout1calltoactionbutton));
        assertEquals(2, ((VerticalViewPager) ((PagerContainer) ad.findViewById(R.id.layout1ScreenshotPager)).getViewPager()).getChildCount());

        // The listener is set on the main thread once the delay is over
        View close = ad.findViewById(R.id.layout1closeButton);
        // Until 1500 ms of main-looper time have passed, the close button has no listener, so a
        // click would do nothing.
        assertFalse(close.hasOnClickListeners());
        // Advances the paused main looper by exactly the delay, which runs the task that sets the
        // listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(close.hasOnClickListeners());
        press(ad, R.id.layout1closeButton);
        // Closing without a click sends neither onAdClicked nor onAdCancelled.
        assertEquals(Arrays.asList("onAdDisplayed", "onAdClosed"), events);
    }

    @Test
    public void adsWithoutScreenshotsShowAnEmptyPager() throws Exception
    {
        JSONArray modules = server.data().getJSONObject("ads").getJSONArray("modules");
        for (int i = 1; i <= 3; i++) {
            // Removes screenshot1 to screenshot3 from the first two modules, the ads of DEFAULT
            // and LANDSCAPE.
            modules.getJSONObject(0).getJSONObject("content").remove("screenshot" + i);
            modules.getJSONObject(1).getJSONObject("content").remove("screenshot" + i);
        }
        for (String placement : new String[]{"DEFAULT", "LANDSCAPE"}) {
            // Cleared for each placement, because display waits for an onAdDisplayed that is
            // already in the list.
            events.clear();
            AdActivity ad = display(placement);
            assertEquals(0, ((ViewGroup) ((PagerContainer) ad.findViewById(R.id.layout1ScreenshotPager)).getViewPager()).getChildCount());
            // LANDSCAPE's ad has a tap delay of 1 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            press(ad, R.id.layout1closeButton);
        }
    }

    @Test
    public void unitsTwoAndThreeShowCreativesAndRatings() throws Exception
    {
        AdActivity ad = display("UNIT2");
        assertEquals("Quick Notes", text(ad, R.id.layout2apptitletext));
        assertEquals("GET IT", text(ad, R.id.layout2calltoactionbutton));
        assertTrue(hasImage(ad, R.id.layout2icon) && hasImage(ad, R.id.layout2creativeimageview));
        assertEquals("FFFFH", stars(ad, "layout2star"));
        // The back key cancels the ad, so onAdCancelled comes before onAdClosed and there is no
        // click.
        ad.onBackPressed();
        TestSupport.waitFor(() -> events.contains("onAdClosed"));
        assertEquals(Arrays.asList("onAdDisplayed", "onAdCancelled", "onAdClosed"), events);

        events.clear();
        ad = display("UNIT3");
        assertEquals("Home Chef", text(ad, R.id.layout3apptitletext));
        assertEquals("COOK", text(ad, R.id.layout3calltoactionbutton));
        assertTrue(hasImage(ad, R.id.layout3icon) && hasImage(ad, R.id.layout3creativeportraitbackground));
        // UNIT3 adds exactly one child to its web view container.
        assertEquals(1, ((ViewGroup) ad.findViewById(R.id.layout3webviewcontainer)).getChildCount());
        assertEquals("FFFHE", stars(ad, "layout3star"));
        press(ad, R.id.layout3closeButton);
    }

    @Test
    public void displayWithoutAdActivityOrPlacementGivesNoAd() throws Exception
    {
        activity = TestSupport.startSdk(TestSupport.API_KEY).get();
        TestSupport.waitFor(() -> Batch.Ads.hasInterstitialReady("DEFAULT"));
        // PARTNER's ad needs an app that is not installed
        assertFalse(Batch.Ads.displayInterstitial(activity, "PARTNER"));
        // A null activity or a null placement gives false at once.
        assertFalse(Batch.Ads.displayInterstitial(null, "DEFAULT"));
        assertFalse(Batch.Ads.displayInterstitial(activity, null));
        // With a listener, the failure arrives as a callback. Waiting for one event and then
        // comparing the whole list rules out any other callback.
        Batch.Ads.displayInterstitial(activity, "PARTNER", listener);
        TestSupport.waitFor(() -> events.size() == 1);
        assertEquals(Arrays.asList("onNoAdDisplayed"), events);
        // No AdActivity was started for the failed display.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
