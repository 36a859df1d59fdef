package com.batch.android.event;

import com.batch.android.Batch;
import com.batch.android.core.ServerTime;
import com.batch.android.core.SessionStore;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A tracked event: its name, date, parameters and the session it happened in
 */
public class Event implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private long time;

    private TimeZone timeZone;

    private String params;

    private long timestamp;

    private Date startDate;

    private String session;

    private boolean isNew;

    /**
     * A new event of the current session, with the session's start date
     *
     * @param time   the event date in milliseconds
     * @param params the parameters, may be null
     */
    public Event(long time, String name, Map<String, ?> params)
    {
        this(UUID.randomUUID().toString(), name, time, TimeZone.getDefault(),
                params == null ? null : new JSONObject(params).toString(),
                ServerTime.getInstance().getDate().getTime(),
                Batch.getSessionID() != null ? SessionStore.getStartDate() : null, Batch.getSessionID(), true);
    }

    /**
     * An event as it was stored
     */
    public Event(String id, String name, long time, TimeZone timeZone, String params, long timestamp, Date startDate, String session, boolean isNew)
    {
        if (id == null) {
            throw new NullPointerException("id==null");
        }
        if (name == null) {
            throw new NullPointerException("name==null");
        }
        this.id = id;
        this.name = name;
        this.time = time;
        this.timeZone = timeZone;
        this.params = params;
        this.timestamp = timestamp;
        this.startDate = startDate;
        this.session = session;
        this.isNew = isNew;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Date getTime()
    {
        return new Date(time);
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    /**
     * @return the parameters as JSON object text, or null
     */
    public String getParams()
    {
        return params;
    }

    /**
     * @return the server time when the event happened
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public String getSession()
    {
        return session;
    }

    /**
     * @return true until a send of this event failed
     */
    public boolean isNew()
    {
        return isNew;
    }

    public void setOld()
    {
        isNew = false;
    }
}
