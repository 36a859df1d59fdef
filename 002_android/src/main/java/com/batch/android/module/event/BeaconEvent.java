package com.batch.android.module.event;

/**
 * A beacon matching a filter of the location configuration was found
 */
public class BeaconEvent
{
    private final String id;

    /**
     * @param id id of the matching beacon filter
     */
    public BeaconEvent(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
