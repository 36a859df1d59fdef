/*
 * Stand-in for the Play Services location library (a device service): the geofences the device
 * monitors for the app, whose transitions it sends to a PendingIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingClient
{
    private static final List<Geofence> monitored = new ArrayList<>();

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent)
    {
        synchronized (monitored) {
            monitored.addAll(geofences);
        }
    }

    public void removeGeofences(PendingIntent pendingIntent)
    {
        synchronized (monitored) {
            monitored.clear();
        }
    }

    /**
     * @return the geofences the device monitors
     */
    public List<Geofence> getGeofences()
    {
        synchronized (monitored) {
            return new ArrayList<>(monitored);
        }
    }
}
