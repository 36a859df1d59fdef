/*
 * Stand-in for the Play Services nearby library (a device service): an iBeacon id read from a
 * message's content (16 bytes of proximity UUID, then major and minor, 2 bytes each).
 */
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId
{
    private final UUID proximityUuid;

    private final short major;

    private final short minor;

    private IBeaconId(UUID proximityUuid, short major, short minor)
    {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message)
    {
        ByteBuffer content = ByteBuffer.wrap(message.getContent());
        return new IBeaconId(new UUID(content.getLong(), content.getLong()), content.getShort(), content.getShort());
    }

    public UUID getProximityUuid()
    {
        return proximityUuid;
    }

    public short getMajor()
    {
        return major;
    }

    public short getMinor()
    {
        return minor;
    }
}
