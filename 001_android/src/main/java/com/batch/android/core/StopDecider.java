package com.batch.android.core;

import android.content.Context;

/**
 * Tells whether a stop must wait for background work to finish
 */
public final class StopDecider
{
    private static StopDecider instance;

    private final Context context;

    private StopDecider(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized StopDecider forContext(Context context)
    {
        if (instance == null) {
            instance = new StopDecider(context);
        }
        return instance;
    }

    /**
     * Forget the instance, the next forContext makes a new one
     */
    public static synchronized void reset()
    {
        instance = null;
    }

    /**
     * @return true while background work is running: the stop then waits for the executor's
     * work-finished broadcast
     */
    public boolean shouldDeferStop()
    {
        return TaskExecutor.getInstance(context).isBusy();
    }
}
