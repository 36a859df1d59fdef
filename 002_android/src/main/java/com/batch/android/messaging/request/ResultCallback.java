package com.batch.android.messaging.request;

import com.batch.android.FailReason;
import com.batch.android.local.model.ReceivedMessage;

import java.util.List;

/**
 * Receives the device's pending messages, or why they could not be fetched
 */
public interface ResultCallback
{
    void onSuccess(List<ReceivedMessage> messages);

    void onFailure(FailReason failReason);
}
