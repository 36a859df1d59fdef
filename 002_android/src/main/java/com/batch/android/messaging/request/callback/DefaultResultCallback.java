/*
 * Default handling of the pending-message fetch: each message received becomes an
 * AlarmNotification scheduled at the message's date with the context it was received in, while a
 * failure is only logged with its reason and not retried.
 */
package com.batch.android.messaging.request.callback;

import com.batch.android.FailReason;
import com.batch.android.e.Logger;
import com.batch.android.local.model.ReceivedMessage;
import com.batch.android.messaging.request.ResultCallback;
import com.batch.android.module.notification.AlarmNotification;

import java.util.List;

/**
 * Schedules each pending message as a notification at its date, logs failures
 */
public class DefaultResultCallback implements ResultCallback
{
    @Override
    public void onSuccess(List<ReceivedMessage> messages)
    {
        // An empty list schedules nothing.
        for (ReceivedMessage message : messages) {
            new AlarmNotification(message.getId(), message.getTitle(), message.getBody()).schedule(message.getContext(), message.getDate());
        }
    }

    @Override
    public void onFailure(FailReason failReason)
    {
        Logger.error("Could not fetch the pending messages: " + failReason);
    }
}
