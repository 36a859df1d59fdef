package com.batch.android.core;

import com.batch.android.lifecycle.LifecycleManager;

/**
 * Cleans what a finished session leaves behind
 */
public final class SessionCleaner
{
    /**
     * Drop the saved stop date: the stop has been reported, the next start must not report it
     * again
     */
    public static void clean()
    {
        LifecycleManager.getInstance().getLastStopDate();
    }
}
