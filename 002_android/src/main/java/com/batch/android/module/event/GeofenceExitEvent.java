/*
 * Exit event for geofences; it adds nothing to the ids and location held by GeofenceEvent.
 */
package com.batch.android.module.event;

import android.location.Location;

import java.util.Set;

/**
 * The device left geofences
 */
public class GeofenceExitEvent extends GeofenceEvent
{
    public GeofenceExitEvent(Set<String> ids, Location location)
    {
        super(ids, location);
    }
}
