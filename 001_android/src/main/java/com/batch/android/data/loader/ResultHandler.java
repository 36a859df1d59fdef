package com.batch.android.data.loader;

import com.batch.android.FailReason;

/**
 * Handles the unlock part of the start report's answer
 */
public interface ResultHandler
{
    void handleResult(OfferResult result);

    void handleFailure(FailReason reason, String message);
}
