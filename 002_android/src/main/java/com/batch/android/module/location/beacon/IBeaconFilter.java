package com.batch.android.module.location.beacon;

/**
 * Matches iBeacons of a proximity UUID (lowercase), and of a major and minor when they are set.
 * Major and minor are the beacon's 16 bits read as a short, as the beacon ids give them.
 */
public class IBeaconFilter extends BeaconFilter
{
    private final String uuid;

    private final Short major;

    private final Short minor;

    public IBeaconFilter(String id, String uuid, Short major, Short minor)
    {
        super(id);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUuid()
    {
        return uuid;
    }

    public Short getMajor()
    {
        return major;
    }

    public Short getMinor()
    {
        return minor;
    }
}
