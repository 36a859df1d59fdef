/*
 * Registers with the Play Services geofencing client the configured geofences nearest to a
 * location, plus one exit-only refresh circle around that location that reaches at least the
 * farthest registered geofence centre. handleLocation does the work in the calling thread, first
 * refreshing the configuration through BeaconServiceHelper when it is stale. onProvidersChanged
 * runs that work on the TaskExecutor with the newest last known fix, or removes the geofences when
 * neither GPS nor network location is on. Each registration replaces the previous one, since
 * removal and addition use the same PendingIntent to GeofenceTransitionsIntentService.
 */
package com.batch.android.module.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.batch.android.GeofenceTransitionsIntentService;
import com.batch.android.core.TaskExecutor;
import com.batch.android.e.Logger;
import com.batch.android.module.location.BeaconServiceHelper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monitors the geofences of the location configuration nearest to the device, with the
 * GLOBAL_REFRESH_GEOFENCE around them: leaving it re-centres the monitored geofences.
 */
public final class GeofenceLocationManager
{
    private static final String GLOBAL_REFRESH_GEOFENCE = "GLOBAL_REFRESH_GEOFENCE";

    /**
     * Play Services monitors 100 geofences per app at most, one is the global refresh geofence
     */
    private static final int MAX_GEOFENCES = 99;

    /**
     * In metres, like the radii and distances below, so the refresh circle is never smaller than 1
     * km.
     */
    private static final float MIN_REFRESH_RADIUS = 1000;

    private static final GeofenceLocationManager instance = new GeofenceLocationManager();

    public static GeofenceLocationManager getInstance()
    {
        return instance;
    }

    /**
     * Monitor the geofences nearest to the location, fetching the configuration if it is stale.
     * Runs in the calling thread.
     */
    public void handleLocation(Context context, final Location location)
    {
        if (location == null) {
            return;
        }
        try {
            Context app = context.getApplicationContext();
            // This may fetch the configuration in this thread when it is stale or when the filters
            // are not loaded.
            if (BeaconServiceHelper.needsRefresh(app)) {
                BeaconServiceHelper.refresh(app);
            }
            List<JSONObject> zones = new ArrayList<>();
            JSONArray geofences = BeaconServiceHelper.getGeofences(app);
            for (int i = 0; i < geofences.length(); i++) {
                zones.add(geofences.getJSONObject(i));
            }
            // Nearest first; the distances are recomputed on each comparison.
            Collections.sort(zones, new Comparator<JSONObject>()
            {
                @Override
                public int compare(JSONObject a, JSONObject b)
                {
                    return Float.compare(distance(location, a), distance(location, b));
                }
            });

            List<Geofence> monitored = new ArrayList<>();
            float refreshRadius = MIN_REFRESH_RADIUS;
            // At most 99 zones are kept: with 150 stored, the 99 nearest; with 10, all 10.
            for (JSONObject zone : zones.subList(0, Math.min(MAX_GEOFENCES, zones.size()))) {
                // A zone missing its id, lat, lng or radius throws here, before any existing
                // geofence is removed, so the previous registration stays.
                monitored.add(new Geofence.Builder().setRequestId(zone.getString("id"))
                        .setCircularRegion(zone.getDouble("lat"), zone.getDouble("lng"), (float) zone.getDouble("radius"))
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
                // This is the distance to the zone centre only, without its radius; for example,
                // centres 300, 800 and 2500 m away give a 2500 m refresh circle, and centres all
                // under 1000 m give 1000 m.
                refreshRadius = Math.max(refreshRadius, distance(location, zone));
            }

            GeofencingClient client = LocationServices.getGeofencingClient(app);
            // Removal happens even when no zone is left, so an empty configuration ends all
            // monitoring.
            client.removeGeofences(getPendingIntent(app));
            // The refresh geofence is added only when there is at least one zone, which keeps the
            // total at 100 at most.
            if (!monitored.isEmpty()) {
                monitored.add(new Geofence.Builder().setRequestId(GLOBAL_REFRESH_GEOFENCE)
                        .setCircularRegion(location.getLatitude(), location.getLongitude(), refreshRadius)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build());
                client.addGeofences(monitored, getPendingIntent(app));
            }
        } catch (Exception e) {
            Logger.error("Could not monitor the geofences", e);
        }
    }

    /**
     * Monitor the geofences around the last known location when a location provider is on, stop
     * monitoring them when none is. Runs in the background.
     */
    public void onProvidersChanged(Context context)
    {
        final Context app = context.getApplicationContext();
        TaskExecutor.getInstance(app).submit(new Runnable()
        {
            @Override
            public void run()
            {
                LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                // With neither provider on, the geofences are removed and no fix is read.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    LocationServices.getGeofencingClient(app).removeGeofences(getPendingIntent(app));
                    return;
                }
                Location last = null;
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    // Keeps the newest fix among the enabled providers; if none has one, last
                    // stays null and handleLocation returns at once.
                    if (location != null && (last == null || location.getTime() > last.getTime())) {
                        last = location;
                    }
                }
                handleLocation(app, last);
            }
        });
    }

    private static PendingIntent getPendingIntent(Context context)
    {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // The same component and request code 0 are used each time, so this PendingIntent matches
        // the earlier one and removeGeofences reaches what addGeofences registered; it is mutable
        // so the location service can add the transition details to the intent it delivers.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private static float distance(Location location, JSONObject zone)
    {
        float[] result = new float[1];
        // Metres from the location to the zone centre; a missing lat or lng becomes NaN through
        // optDouble.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), zone.optDouble("lat"), zone.optDouble("lng"), result);
        return result[0];
    }
}
