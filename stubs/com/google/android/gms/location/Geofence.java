/*
 * Stand-in for the Play Services location library (a device service): a circular geofence the
 * device monitors. Only the members the SDK and its tests call.
 */
package com.google.android.gms.location;

public class Geofence
{
    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private String requestId;

    private double latitude;

    private double longitude;

    private float radius;

    private int transitionTypes;

    public String getRequestId()
    {
        return requestId;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public static class Builder
    {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId)
        {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius)
        {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes)
        {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build()
        {
            // Checks nothing and hands out the builder's single instance; the Play Services
            // builder throws if request id, transitions or region are missing.
            return geofence;
        }
    }
}
