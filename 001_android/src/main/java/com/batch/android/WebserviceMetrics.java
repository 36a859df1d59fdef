/*
 * Singleton that logs how each webservice ended and, when its start was recorded, how long it
 * took, by pairing a start time kept per tracker name with the later finish call.
 */
package com.batch.android;

import com.batch.android.e.Logger;
import com.batch.android.e.WebserviceTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows how long each webservice takes
 */
final class WebserviceMetrics
{
    private static final WebserviceMetrics instance = new WebserviceMetrics();

    /**
     * A second start under the same tracker name replaces the earlier start time.
     */
    private final Map<String, Long> startDates = new HashMap<>();

    static WebserviceMetrics getInstance()
    {
        return instance;
    }

    synchronized void onWebserviceStarted(WebserviceTask task)
    {
        startDates.put(task.getTrackerName(), System.currentTimeMillis());
    }

    synchronized void onWebserviceFinished(WebserviceTask task, boolean success)
    {
        // Removing makes each start time count once; a finish with no recorded start logs no
        // duration. Example: started at 1000 ms and finished at 1250 ms logs "succeeded in 250
        // ms".
        Long start = startDates.remove(task.getTrackerName());
        Logger.debug(task.getTrackerName() + (success ? " succeeded" : " failed") + (start != null ? " in " + (System.currentTimeMillis() - start) + " ms" : ""));
    }
}
