package com.batch.android.event;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * An ad impression waiting to be sent, known by its storage key once stored
 */
public class ImpressionEvent extends Event
{
    private static final long serialVersionUID = 1L;

    /**
     * Impressions older than this are not sent anymore
     */
    private static final long EXPIRATION = 7L * 24 * 3600 * 1000;

    private String key;

    /**
     * A new impression
     */
    public ImpressionEvent(long time, String name, Map<String, ?> params)
    {
        super(time, name, params);
    }

    /**
     * A stored impression
     */
    public ImpressionEvent(String key, String id, String name, long time, TimeZone timeZone, String params, long timestamp, Date startDate, String session, boolean isNew)
    {
        super(id, name, time, timeZone, params, timestamp, startDate, session, isNew);
        this.key = key;
    }

    /**
     * @return the storage key, null if not stored
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return true if too old to be sent
     */
    public boolean isExpired()
    {
        return getTime().getTime() < new Date().getTime() - EXPIRATION;
    }
}
