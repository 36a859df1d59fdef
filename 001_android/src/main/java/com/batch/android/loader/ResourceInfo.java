package com.batch.android.loader;

import com.batch.android.FailReason;

/**
 * Listener of a placement request
 */
public interface ResourceInfo
{
    /**
     * The placements were loaded
     */
    void onLoaded(LoadedData data);

    /**
     * The request failed
     */
    void onFailed(FailReason reason);
}
