package com.batch.android.e;

/**
 * A webservice that runs as a task
 */
public interface WebserviceTask extends Runnable
{
    /**
     * @return the name used to follow this task
     */
    String getTrackerName();
}
