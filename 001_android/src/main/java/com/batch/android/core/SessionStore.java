package com.batch.android.core;

import java.util.Date;

/**
 * Values kept for the length of a session: its start date, taken by its first event
 */
public final class SessionStore
{
    private static Date startDate;

    /**
     * @return the date the current session started
     */
    public static synchronized Date getStartDate()
    {
        if (startDate == null) {
            startDate = new Date();
        }
        return startDate;
    }

    /**
     * Forget the values of the stopped session
     */
    public static synchronized void reset()
    {
        startDate = null;
    }
}
