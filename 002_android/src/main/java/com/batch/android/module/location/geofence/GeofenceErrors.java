/*
 * Turns a geofence status code into a log message: the three geofence errors of
 * GeofenceStatusCodes get fixed text, and any other code, say 7, gives "Unknown geofence error:
 * 7".
 */
package com.batch.android.module.location.geofence;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Messages for the error codes of geofence transitions
 */
public final class GeofenceErrors
{
    public static String describe(int errorCode)
    {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many geofences are registered";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents are registered for geofences";
            default:
                return "Unknown geofence error: " + errorCode;
        }
    }
}
