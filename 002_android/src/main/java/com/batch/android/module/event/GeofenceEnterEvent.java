package com.batch.android.module.event;

import android.location.Location;

import java.util.Set;

/**
 * The device entered (or dwells in) geofences
 */
public class GeofenceEnterEvent extends GeofenceEvent
{
    public GeofenceEnterEvent(Set<String> ids, Location location)
    {
        super(ids, location);
    }
}
