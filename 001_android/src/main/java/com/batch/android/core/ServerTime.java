package com.batch.android.core;

import android.os.SystemClock;

import java.util.Date;

/**
 * Our best guess to the server's time.
 */
public class ServerTime
{
    /**
     * Last known Date
     */
    private Date date;

    /**
     * SystemClock.elapsedRealtime when date was set.
     * We use this to account for real time during the app session.
     *
     * @see SystemClock#elapsedRealtime()
     */
    private long elapsedAtSet;

    /**
     * Get the current date
     * This method will interpolate the difference between last SystemClock.elapsedRealtime and the current elapsedRealtime,
     * so it's a good time approximation even if no fetch occured.
     * @return The current date, or now if none is available
     */
    public Date getDate()
    {
        // The field is read once into a local, so a concurrent setDate cannot change it between
        // the null check and its use.
        Date d = date;

        if (d == null) {
            d = new Date();
        } else {
            // Work on a copy so the stored date is not shifted on every call
            d = new Date(d.getTime() + (SystemClock.elapsedRealtime() - elapsedAtSet));
        }

        return d;
    }

    /**
     * Does this server time contain a valid server date?
     * @return true if the date is not null.
     */
    public boolean hasDate()
    {
        return this.date != null;
    }

    /**
     * Update the server time
     */
    public void setDate(Date newDate)
    {
        // Save elapsed real time
        elapsedAtSet = SystemClock.elapsedRealtime();
        date = newDate;
    }

    /*
        Singleton
     */

    private static final ServerTime instance = new ServerTime();

    public static ServerTime getInstance()
    {
        return instance;
    }
}
