/*
 * Keeps the location configuration current: needsRefresh decides from the stored fetch date and
 * the in-memory filters whether to fetch, refresh fetches and parses the configuration, and
 * getGeofences reads back the stored geofences. The geofences and the fetch date go to
 * ConfigManager, but the beacon filters go only to the PlayServicesAvailability singleton, so in a
 * new process the filters start null and needsRefresh asks for a fetch even when the stored date
 * is recent.
 */
package com.batch.android.module.location;

import android.content.Context;

import com.batch.android.WebserviceLauncher;
import com.batch.android.e.ConfigManager;
import com.batch.android.e.Logger;
import com.batch.android.module.location.beacon.BeaconFilter;
import com.batch.android.module.location.beacon.EddystoneFilter;
import com.batch.android.module.location.beacon.IBeaconFilter;
import com.batch.android.module.location.beacon.PlayServicesAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and keeps the location configuration: the geofences (persisted) and the beacon filters
 * (in {@link PlayServicesAvailability})
 */
public final class BeaconServiceHelper
{
    private static final String GEOFENCES_KEY = "location.geofences";

    private static final String DATE_KEY = "location.date";

    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, computed as a long.
     */
    private static final long MAX_AGE_MS = 24L * 3600 * 1000;

    /**
     * @return true if the beacon filters are not loaded or the configuration is older than a day
     */
    public static boolean needsRefresh(Context context)
    {
        String date = ConfigManager.getInstance(context).get(DATE_KEY);
        // parseLong runs only when a date is stored, because of short-circuiting; for example, a
        // stored 1,000,000 and a current 87,400,001 differ by 86,400,001, just over a day, so a
        // refresh is due.
        return PlayServicesAvailability.getInstance().getBeaconFilters() == null || date == null
                || System.currentTimeMillis() - Long.parseLong(date) > MAX_AGE_MS;
    }

    /**
     * Fetch the location configuration from the server, in the calling thread
     */
    public static void refresh(Context context)
    {
        JSONObject config = WebserviceLauncher.fetchLocationConfiguration(context);
        // A null configuration leaves the stored geofences, date and filters as they were.
        if (config == null) {
            return;
        }
        try {
            List<BeaconFilter> filters = new ArrayList<>();
            JSONArray beacons = config.getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject beacon = beacons.getJSONObject(i);
                // Any type other than "eddystone" is read as an iBeacon filter.
                if ("eddystone".equals(beacon.getString("type"))) {
                    filters.add(new EddystoneFilter(beacon.getString("id"), lower(beacon, "namespace"), lower(beacon, "instance")));
                } else {
                    // Major and minor are cast to short, so 40000 becomes -25536; an absent or
                    // null value gives a null field.
                    filters.add(new IBeaconFilter(beacon.getString("id"), lower(beacon, "uuid"),
                            beacon.isNull("major") ? null : (short) beacon.getInt("major"),
                            beacon.isNull("minor") ? null : (short) beacon.getInt("minor")));
                }
            }
            // Nothing is stored until every beacon has parsed and the geofences array has been
            // read, so invalid JSON leaves the previous configuration whole.
            ConfigManager configManager = ConfigManager.getInstance(context);
            configManager.set(GEOFENCES_KEY, config.getJSONArray("geofences").toString(), true);
            configManager.set(DATE_KEY, String.valueOf(System.currentTimeMillis()), true);
            PlayServicesAvailability.getInstance().setBeaconFilters(filters);
        } catch (JSONException e) {
            Logger.error("Invalid location configuration", e);
        }
    }

    /**
     * @return the geofences of the last configuration fetched, each {id, lat, lng, radius}
     */
    public static JSONArray getGeofences(Context context) throws JSONException
    {
        String geofences = ConfigManager.getInstance(context).get(GEOFENCES_KEY);
        // With no stored geofences this returns an empty array; the stored text is parsed again on
        // each call.
        return geofences == null ? new JSONArray() : new JSONArray(geofences);
    }

    private static String lower(JSONObject json, String key) throws JSONException
    {
        // Locale.US keeps the lowercasing of the ids independent of the device language.
        return json.isNull(key) ? null : json.getString(key).toLowerCase(Locale.US);
    }
}
