/*
 * Stand-in for the Play Services location library (a device service): access to its geofencing.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices
{
    public static GeofencingClient getGeofencingClient(Context context)
    {
        return new GeofencingClient();
    }
}
