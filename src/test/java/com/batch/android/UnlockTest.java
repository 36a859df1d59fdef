package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Unlock: codes, conditions checks, restore, automatic offers and the opening URL, against the stand-in server
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest
{
    private StubServer server;

    private List<Offer> offers;

    /**
     * Set by the failure callback of redeem and cleared, with offers, before each call, so exactly
     * one of the two is non-null after redeem returns.
     */
    private FailReason reason;

    /**
     * Set only on failure and never cleared by redeem, so after a success it still holds the
     * previous failure's info.
     */
    private CodeErrorInfo info;

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception
    {
        // The listeners are set through static calls on Batch.Unlock, so they are cleared here to
        // keep this test's lists from getting callbacks when a later test starts the SDK.
        Batch.Unlock.setUnlockListener(null);
        Batch.Unlock.setURLListener(null);
        TestSupport.stopSdk();
        server.stop();
    }

    /**
     * Redeem a code as an app does and wait for the result
     */
    private void redeem(String code) throws Exception
    {
        // Clearing both makes waitFor below wait for this call's own result instead of returning
        // at once on the previous one.
        offers = null;
        reason = null;
        Batch.Unlock.redeemCode(code, new BatchCodeListener()
        {
            @Override
            public void onRedeemCodeSuccess(String c, List<Offer> o)
            {
                offers = o;
            }

            @Override
            public void onRedeemCodeFailed(String c, FailReason r, CodeErrorInfo i)
            {
                reason = r;
                info = i;
            }
        });
        // Returns on either callback; if neither comes within 10 seconds waitFor throws
        // AssertionError.
        TestSupport.waitFor(() -> offers != null || reason != null);
    }

    @Test
    public void redeemedCodeGivesItsContents() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        redeem("WELCOME");

        assertNull(reason);
        assertEquals("WELCOME_PACK", offers.get(0).getReference());
        assertEquals("true", offers.get(0).getFeatures().get("NO_ADS"));
        assertEquals(Integer.valueOf(100), offers.get(0).getResources().get("GOLD"));
        // Besides the listener's result, checks that the request body the server got under kind
        // CODE carried the code as typed.
        assertEquals("WELCOME", server.received("CODE").get(0).getString("code"));
    }

    @Test
    public void theSameCodeRedeemedTwiceGivesBothListenersTheirResult() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        final List<String> results = new ArrayList<>();
        // Both listeners are registered before the looper runs, so the two requests for the same
        // code overlap; success or failure both count, since the test only requires that each
        // listener hears back.
        for (final String name : new String[]{"first", "second"}) {
            Batch.Unlock.redeemCode("WELCOME", new BatchCodeListener()
            {
                @Override
                public void onRedeemCodeSuccess(String c, List<Offer> o)
                {
                    results.add(name);
                }

                @Override
                public void onRedeemCodeFailed(String c, FailReason r, CodeErrorInfo i)
                {
                    results.add(name);
                }
            });
        }
        TestSupport.waitFor(() -> results.size() == 2);
        // Order is not checked, only that each name arrived once the list reached two entries.
        assertTrue(results.contains("first") && results.contains("second"));
    }

    @Test
    public void refusedCodesGiveTheServersErrorInfo() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        redeem("NOSUCHCODE");
        assertEquals(FailReason.INVALID_CODE, reason);
        // The type and message come from the server's reply and reach the app unchanged.
        assertEquals("UNKNOWN_CODE", info.getType());
        assertEquals("This code does not exist", info.getMessage());
    }

    @Test
    public void conditionalCodeIsCheckedBeforeUnlocking() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        redeem("VIPONLY");
        assertEquals("VIP_PACK", offers.get(0).getReference());
        // VIPONLY is expected to go out as a CONDITIONAL_CODE request, not a CODE one.
        assertEquals("VIPONLY", server.received("CONDITIONAL_CODE").get(0).getString("code"));

        // Same session as the first redeem; reason and info here belong to this call, because the
        // failure callback always sets both.
        redeem("LEVEL10");
        assertEquals(FailReason.MISMATCH_CONDITIONS, reason);
        assertEquals("MISMATCH_CONDITIONS", info.getType());
    }

    @Test
    public void serverFailuresGiveTheirReason() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        server.failWith(401);
        redeem("WELCOME");
        // A 401 reply maps to INVALID_API_KEY, with no error info because the server sent none.
        assertEquals(FailReason.INVALID_API_KEY, reason);
        assertNull(info);

        server.stop();
        // With the server gone, the same code fails with NETWORK_ERROR.
        redeem("WELCOME");
        assertEquals(FailReason.NETWORK_ERROR, reason);
    }

    @Test
    public void restoreGivesWhatThisInstallRedeemed() throws Exception
    {
        TestSupport.startSdk(TestSupport.API_KEY);
        final List<List<String>> restored = new ArrayList<>();
        BatchRestoreListener listener = new BatchRestoreListener()
        {
            @Override
            public void onRestoreSucceeded(List<String> features, List<String> resources)
            {
                // Features then resources are added per callback, so a size of 2 means one restore
                // answered.
                restored.add(features);
                restored.add(resources);
            }

            @Override
            public void onRestoreFailed(FailReason reason)
            {
            }
        };
        Batch.Unlock.restore(listener);
        TestSupport.waitFor(() -> restored.size() == 2);
        // Before any redeem, the restore returns no features and no resources.
        assertEquals(0, restored.get(0).size() + restored.get(1).size());

        redeem("WELCOME");
        redeem("VIPONLY");
        restored.clear();
        Batch.Unlock.restore(listener);
        TestSupport.waitFor(() -> restored.size() == 2);
        // After redeeming WELCOME and VIPONLY, restore lists the features and resources of both
        // codes, in this order.
        assertEquals("[NO_ADS, THEME]", restored.get(0).toString());
        assertEquals("[GOLD]", restored.get(1).toString());
    }

    @Test
    public void automaticOffersReachTheUnlockListener() throws Exception
    {
        final List<String> received = new ArrayList<>();
        // Set before startSdk so offers delivered during the start are not missed.
        Batch.Unlock.setUnlockListener(offer -> received.add(offer.getReference()));
        TestSupport.startSdk(TestSupport.API_KEY);

        TestSupport.waitFor(() -> received.contains("VIP_GIFT"));
        // LAUNCH_GIFT must arrive first, and LEVEL_GIFT, whose conditions are not met, never.
        assertEquals("LAUNCH_GIFT", received.get(0));
        assertFalse(received.contains("LEVEL_GIFT"));
        // The conditional request sent at start carried three conditions.
        assertEquals(3, server.received("CONDITIONAL").get(0).getJSONArray("conditions").length());
    }

    @Test
    public void eachOpeningUrlReachesTheUrlListenerOnce() throws Exception
    {
        final List<String> urls = new ArrayList<>();
        Batch.Unlock.setURLListener(urls::add);
        Activity activity = TestSupport.startSdk(TestSupport.API_KEY, new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://unlock/WELCOME"))).get();
        // The link the activity was opened with gives exactly one URL.
        TestSupport.waitFor(() -> urls.size() == 1);

        // Opened again with a deep link while the session goes on, then brought back without one
        Batch.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://unlock?code=A")));
        // Two starts without a new deep link must deliver nothing more; only the onNewIntent link
        // above and the link of the restarted session below should add a URL.
        Batch.onStart(activity);
        Batch.onStart(activity);
        TestSupport.stopSdk();
        TestSupport.startSdk(TestSupport.API_KEY, new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://unlock?code=B")));

        TestSupport.waitFor(() -> urls.size() >= 3);
        // The exact list proves each of the three links came once, in order.
        assertEquals(Arrays.asList("myapp://unlock/WELCOME", "myapp://unlock?code=A", "myapp://unlock?code=B"), urls);
    }
}
