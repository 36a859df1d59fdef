package com.batch.android.module.location.beacon;

/**
 * A beacon filter of the location configuration
 */
public abstract class BeaconFilter
{
    private final String id;

    protected BeaconFilter(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
