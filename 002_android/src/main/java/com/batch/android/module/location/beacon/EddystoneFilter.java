package com.batch.android.module.location.beacon;

/**
 * Matches Eddystone beacons of a namespace, and of an instance when it is set (lowercase hex)
 */
public class EddystoneFilter extends BeaconFilter
{
    private final String namespace;

    private final String instance;

    public EddystoneFilter(String id, String namespace, String instance)
    {
        super(id);
        this.namespace = namespace;
        this.instance = instance;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getInstance()
    {
        return instance;
    }
}
