package com.batch.android.module.location.beacon;

import android.content.Context;

import java.util.List;

/**
 * Whether the Play Services nearby library is there, and the beacon filters loaded for it
 */
public final class PlayServicesAvailability
{
    public enum Status
    {
        COMPATIBLE, MISSING
    }

    private static final PlayServicesAvailability instance = new PlayServicesAvailability();

    private volatile List<BeaconFilter> beaconFilters;

    public static PlayServicesAvailability getInstance()
    {
        return instance;
    }

    public Status checkAvailability(Context context)
    {
        try {
            Class.forName("com.google.android.gms.nearby.Nearby");
            return Status.COMPATIBLE;
        } catch (ClassNotFoundException e) {
            return Status.MISSING;
        }
    }

    /**
     * @return the filters of the last location configuration fetched, null if none was
     */
    public List<BeaconFilter> getBeaconFilters()
    {
        return beaconFilters;
    }

    public void setBeaconFilters(List<BeaconFilter> beaconFilters)
    {
        this.beaconFilters = beaconFilters;
    }
}
