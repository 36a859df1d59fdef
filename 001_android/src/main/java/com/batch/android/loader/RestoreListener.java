package com.batch.android.loader;

import com.batch.android.FailReason;

/**
 * Gets the result of a restore
 */
public interface RestoreListener
{
    void onLoaded(RestoreResult result);

    void onFailed(FailReason reason);
}
