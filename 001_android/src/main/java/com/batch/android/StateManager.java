package com.batch.android;

import android.content.Context;

/**
 * The state of a started SDK, made at each start from OFF and dropped at the stop.
 */
final class StateManager {

    /**
     * The current instance, null when the SDK is stopped
     */
    private static StateManager instance;

    /**
     * Make the state of a new start
     */
    static synchronized StateManager create(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        instance = new StateManager();
        return instance;
    }

    /**
     * Drop the state of the stopped SDK
     */
    static synchronized void reset() {
        instance = null;
    }
}
