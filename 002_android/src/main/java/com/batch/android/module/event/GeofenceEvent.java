/*
 * Base of the geofence enter and exit events, holding the ids of the crossed geofences and the
 * device location, both kept as the references given.
 */
package com.batch.android.module.event;

import android.location.Location;

import java.util.Set;

/**
 * Geofences of the location configuration that were crossed, and where
 */
public abstract class GeofenceEvent
{
    private final Set<String> ids;

    private final Location location;

    protected GeofenceEvent(Set<String> ids, Location location)
    {
        this.ids = ids;
        this.location = location;
    }

    public Set<String> getIds()
    {
        return ids;
    }

    public Location getLocation()
    {
        return location;
    }
}
