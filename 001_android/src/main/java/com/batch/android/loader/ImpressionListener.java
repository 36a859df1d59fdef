package com.batch.android.loader;

import com.batch.android.FailReason;
import com.batch.android.event.ImpressionEvent;

import java.util.List;

/**
 * Listener of an impression upload
 */
public interface ImpressionListener
{
    /**
     * The server acknowledged the impressions
     */
    void onLoaded(List<ImpressionEvent> events);

    /**
     * The impressions couldn't be sent
     */
    void onFailed(FailReason reason, List<ImpressionEvent> events);

    /**
     * Called once after onLoaded or onFailed
     */
    void onFinished();
}
