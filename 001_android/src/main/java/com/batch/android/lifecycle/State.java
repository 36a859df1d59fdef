package com.batch.android.lifecycle;

/**
 * The states of the SDK runtime
 */
public enum State
{
    /**
     * Not started
     */
    OFF,

    /**
     * Started, a session is running
     */
    READY,

    /**
     * Stopping, waiting for the running work to finish
     */
    FINISHING
}
