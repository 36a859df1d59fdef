/*
 * Drives geofence transitions, location-provider changes and Nearby beacon messages into the SDK,
 * either by handing hand-built intents straight to the intent services or by broadcasting them.
 * Each test then checks two outputs: the events the TaskDispatcher hands to the registered
 * listener, which are collected in dispatched, and the TRACKING and LOCATION requests the
 * StubServer records. setUp starts the server, sets the config and registers the listener;
 * tearDown unregisters it before stopping the SDK and server. Tests read dispatched as soon as
 * onHandleIntent returns, but poll for server requests with TestSupport.waitFor because uploads
 * arrive later.
 */
package com.batch.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.batch.android.core.TaskExecutor;
import com.batch.android.module.event.BeaconEvent;
import com.batch.android.module.event.GeofenceEnterEvent;
import com.batch.android.module.event.GeofenceExitEvent;
import com.batch.android.module.location.beacon.PlayServicesAvailability;
import com.batch.android.runtime.TaskDispatcher;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofence transitions, location providers changed and beacons, through the services and receiver
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest
{
    /**
     * Nearby message types used by beacon(). Every test pairs a type with content of the matching
     * length: 20 bytes for IBEACON and 16 for EDDYSTONE.
     */
    private static final String IBEACON = "__i_beacon_id", EDDYSTONE = "__eddystone_uid";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A copy-on-write list, so listener appends can happen while a test or a waitFor lambda
     * iterates it.
     */
    private final List<Object> dispatched = new CopyOnWriteArrayList<>();

    /**
     * Kept in a field so tearDown unregisters the very instance that was registered; evaluating
     * the method reference again could yield a different object that would not match.
     */
    private final TaskDispatcher.Listener listener = dispatched::add;

    private StubServer server;

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
        Batch.setConfig(new Config(TestSupport.API_KEY));
        // Resets the beacon filters, so the first beacon message of a test has to fetch them again
        // with one LOCATION request.
        PlayServicesAvailability.getInstance().setBeaconFilters(null);
        TaskDispatcher.getInstance().register(listener);
    }

    @After
    public void tearDown() throws Exception
    {
        // The dispatcher is a singleton that outlives this test instance, so the listener must be
        // removed or it would keep collecting during later tests.
        TaskDispatcher.getInstance().unregister(listener);
        TestSupport.stopSdk();
        server.stop();
    }

    @Test
    public void enterInHomeIsTrackedWithItsLocationAndSent() throws Exception
    {
        // A single enter at 48.8566, 2.3522 for "home". The tracked params then carry the fields
        // set by location(): acc 12 and date 1500000000000 ms, which reads back as 1.5E12.
        geofence(transition(Geofence.GEOFENCE_TRANSITION_ENTER, location(48.8566, 2.3522), "home"));

        assertEquals(new HashSet<>(Arrays.asList("home")), ((GeofenceEnterEvent) dispatched.get(0)).getIds());
        // The tracking upload is asynchronous, so the test polls before reading the first
        // _GEOFENCE_ENTER params, whose "data" is itself a JSON string.
        TestSupport.waitFor(() -> !tracked("_GEOFENCE_ENTER").isEmpty());
        JSONObject data = new JSONObject(tracked("_GEOFENCE_ENTER").get(0).getString("data"));
        assertEquals(48.8566, data.getDouble("lat"), 0);
        assertEquals(2.3522, data.getDouble("lng"), 0);
        assertEquals(12, data.getDouble("acc"), 0);
        assertEquals(1.5E12, data.getDouble("date"), 0);
        assertEquals("home", data.getString("id"));
        assertEquals("zone", data.getString("type"));
    }

    @Test
    public void dwellIsAnEnterAndExitAnExit() throws Exception
    {
        // Dwell has no event of its own: the test expects a GeofenceEnterEvent for it, then a
        // GeofenceExitEvent for the exit, in call order.
        geofence(transition(Geofence.GEOFENCE_TRANSITION_DWELL, location(48.8698, 2.3078), "office"));
        geofence(transition(Geofence.GEOFENCE_TRANSITION_EXIT, location(48.8698, 2.3078), "office"));

        assertTrue(dispatched.get(0) instanceof GeofenceEnterEvent);
        assertTrue(dispatched.get(1) instanceof GeofenceExitEvent);
        TestSupport.waitFor(() -> !tracked("_GEOFENCE_ENTER").isEmpty() && !tracked("_GEOFENCE_EXIT").isEmpty());
    }

    @Test
    public void leavingTheGlobalRefreshGeofenceRecentresTheGeofences() throws Exception
    {
        // Leaving GLOBAL_REFRESH_GEOFENCE dispatches no app event. Instead the test expects one
        // LOCATION request, a monitored set rebuilt with a new refresh geofence centred on the
        // exit location, and a tracked _GEOFENCE_EXIT_META event.
        geofence(transition(Geofence.GEOFENCE_TRANSITION_EXIT, location(48.8443, 2.3744), "GLOBAL_REFRESH_GEOFENCE"));

        assertTrue(dispatched.isEmpty());
        assertEquals(1, server.received("LOCATION").size());
        assertEquals(new HashSet<>(Arrays.asList("home", "office", "station", "GLOBAL_REFRESH_GEOFENCE")), monitoredIds());
        assertEquals(48.8443, globalRefresh().getLatitude(), 0);
        assertEquals(2.3744, globalRefresh().getLongitude(), 0);
        TestSupport.waitFor(() -> !tracked("_GEOFENCE_EXIT_META").isEmpty());
    }

    @Test
    public void errorEventTracksNothing() throws Exception
    {
        // Only the error extra is set, so there is no transition to handle; the service is
        // expected to log under tag Batch and dispatch nothing.
        geofence(new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));

        assertTrue(dispatched.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Batch").stream().anyMatch(log -> log.msg.contains("not available")));
    }

    @Test
    public void providersChangedRegistersThenRemovesTheGeofences() throws Exception
    {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on and a last known fix, the providers-changed broadcast should lead to
        // geofences being registered, with the refresh one centred on that fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.8566, 2.3522));
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        TestSupport.waitFor(() -> globalRefresh() != null && globalRefresh().getLatitude() == 48.8566);
        assertTrue(monitoredIds().contains("home"));
        // Waits for the executor to drain, so the second broadcast is not handled while the
        // registration is still running.
        TestSupport.waitFor(() -> !TaskExecutor.getInstance(app).isBusy());

        // Turning off both GPS and network makes the same broadcast remove every monitored
        // geofence.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        TestSupport.waitFor(() -> monitoredIds().isEmpty());
    }

    @Test
    public void beaconsMatchingAFilterAreTrackedOnceFiltersAreFetched() throws Exception
    {
        // The content is 16 + 2 + 2 bytes. This first message triggers the single LOCATION request
        // that fetches the filters, and it yields "shop".
        assertEquals(Arrays.asList("shop"), beacon(IBEACON, "f7826da64fa24e988024bc5b71e0893e" + "0001" + "0002"));
        assertEquals(1, server.received("LOCATION").size());
        assertEquals(Arrays.asList("museum", "statue"), beacon(EDDYSTONE, "edd1ebeac04e5defa017" + "0bdb87539b67"));
        // Still one request: the filters fetched for the first message are reused for the next
        // one.
        assertEquals(1, server.received("LOCATION").size());

        // The test waits for at least three _GEOFENCE_ENTER events, one each for shop, museum and
        // statue.
        TestSupport.waitFor(() -> tracked("_GEOFENCE_ENTER").size() >= 3);
        String data = tracked("_GEOFENCE_ENTER").get(0).getString("data");
        // The three events may reach the server in any order
        assertTrue(Arrays.asList("shop", "museum", "statue").contains(new JSONObject(data).getString("id")));
        // Checks the raw data string, where beacon events carry type "beacon" rather than the
        // "zone" used by geofences.
        assertTrue(data.contains("\"type\":\"beacon\""));
    }

    @Test
    public void beaconMatchingRules() throws Exception
    {
        // All four IBEACON calls share this 16-byte prefix. 0005/0007 matches desk and aisle,
        // 0005/0008 matches only aisle, and 0006/0007 matches nothing. So desk depends on both
        // trailing groups, while aisle depends only on the first.
        String uuid = "2f234454cf6d4a0fadf2f4911ba9ffa6";
        assertEquals(Arrays.asList("desk", "aisle"), beacon(IBEACON, uuid + "0005" + "0007"));
        assertEquals(Arrays.asList("aisle"), beacon(IBEACON, uuid + "0005" + "0008"));
        assertEquals(Arrays.asList(), beacon(IBEACON, uuid + "0006" + "0007"));
        assertEquals(Arrays.asList("gate"), beacon(IBEACON, uuid + "9c40" + "0001"));
        // Museum still matches with a different last six bytes. The same six bytes as before,
        // under a different first ten bytes, match nothing.
        assertEquals(Arrays.asList("museum"), beacon(EDDYSTONE, "edd1ebeac04e5defa017" + "000000000001"));
        assertEquals(Arrays.asList(), beacon(EDDYSTONE, "00000000000000000000" + "0bdb87539b67"));
    }

    private void geofence(Intent intent)
    {
        // Robolectric creates the service with a context. onHandleIntent is then called directly
        // on the test thread, so the whole transition is handled before destroy runs and before
        // the method returns.
        ServiceController<GeofenceTransitionsIntentService> service = Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create();
        service.get().onHandleIntent(intent);
        service.destroy();
    }

    /**
     * @return the ids of the beacon events dispatched for the message
     */
    private List<String> beacon(String type, String hexContent)
    {
        // Two hex digits per byte, so 40 characters give 20 bytes. Casting the parsed int to byte
        // turns values above 0x7f into negative bytes.
        byte[] content = new byte[hexContent.length() / 2];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) Integer.parseInt(hexContent.substring(2 * i, 2 * i + 2), 16);
        }
        Intent intent = new Intent().putExtra(Nearby.EXTRA_MESSAGE, new Message(content, type));
        // Cleared so the returned ids come only from this message.
        dispatched.clear();
        ServiceController<BeaconIntentService> service = Robolectric.buildService(BeaconIntentService.class, intent).create();
        service.get().onHandleIntent(intent);
        service.destroy();
        List<String> ids = new ArrayList<>();
        for (Object event : dispatched) {
            // Each dispatch during a beacon message is expected to be a BeaconEvent; any other
            // type would throw ClassCastException here.
            ids.add(((BeaconEvent) event).getId());
        }
        return ids;
    }

    private static Intent transition(int transition, Location location, String... ids)
    {
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_IDS, ids).putExtra(GeofencingEvent.EXTRA_LOCATION, location);
    }

    private static Location location(double latitude, double longitude)
    {
        // Fixed accuracy and time, so tests can assert acc 12 and date 1.5E12 in the tracked data.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12);
        location.setTime(1500000000000L);
        return location;
    }

    private Set<String> monitoredIds()
    {
        Set<String> ids = new HashSet<>();
        // Collects the request ids of the geofences the client currently holds; the set is empty
        // when nothing is monitored.
        for (Geofence geofence : LocationServices.getGeofencingClient(app).getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    private Geofence globalRefresh()
    {
        // Returns null until the refresh geofence exists, which lets waitFor poll on it.
        for (Geofence geofence : LocationServices.getGeofencingClient(app).getGeofences()) {
            if (geofence.getRequestId().equals("GLOBAL_REFRESH_GEOFENCE")) {
                return geofence;
            }
        }
        return null;
    }

    /**
     * @return the params of the events of that name the server received
     */
    private List<JSONObject> tracked(String name) throws Exception
    {
        List<JSONObject> params = new ArrayList<>();
        // Each TRACKING request splits its events into "new" and "old" arrays. Both are scanned,
        // and a missing array is skipped by the null check in the loop condition.
        for (JSONObject request : server.received("TRACKING")) {
            for (String group : new String[]{"new", "old"}) {
                JSONArray events = request.getJSONObject("evts").optJSONArray(group);
                for (int i = 0; events != null && i < events.length(); i++) {
                    if (name.equals(events.getJSONObject(i).getString("name"))) {
                        params.add(events.getJSONObject(i).getJSONObject("params"));
                    }
                }
            }
        }
        return params;
    }
}
