/*
 * Stand-in for the Play Services location library (a device service): the geofence transition the
 * device delivers to the app in an intent. Here the intent's extras hold it: an error code, or the
 * transition, the triggering geofence ids and the triggering location.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent
{
    public static final String EXTRA_ERROR = "com.google.android.gms.location.EXTRA_ERROR";

    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";

    public static final String EXTRA_IDS = "com.google.android.gms.location.EXTRA_IDS";

    public static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";

    private final Intent intent;

    private GeofencingEvent(Intent intent)
    {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent)
    {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError()
    {
        return intent.hasExtra(EXTRA_ERROR);
    }

    public int getErrorCode()
    {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition()
    {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences()
    {
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        List<Geofence> geofences = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length; i++) {
            geofences.add(new Geofence.Builder().setRequestId(ids[i]).build());
        }
        return geofences;
    }

    public Location getTriggeringLocation()
    {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
