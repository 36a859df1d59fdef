package com.batch.android.core;

/**
 * Values kept for the length of a session. The session's id and pending launch data are kept by
 * Batch itself and its saved stop date by LifecycleManager, so this store holds nothing yet.
 */
public final class SessionStore
{
    /**
     * Forget the values of the stopped session
     */
    public static void reset()
    {
    }
}
