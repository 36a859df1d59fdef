package com.batch.android;

import com.batch.android.annotation.Keep;

import java.util.List;

/**
 * Gets the result of restoring what this install unlocked, on the main thread
 */
@Keep
public interface BatchRestoreListener
{
    /**
     * @param features  references of the restored features
     * @param resources references of the restored resources
     */
    void onRestoreSucceeded(List<String> features, List<String> resources);

    void onRestoreFailed(FailReason reason);
}
