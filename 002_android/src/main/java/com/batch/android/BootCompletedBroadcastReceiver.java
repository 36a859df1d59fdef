/*
 * On device boot, submits a BootRequest to the TaskExecutor. Its callback hands the received
 * messages, or the failure reason, straight to a DefaultResultCallback.
 */
package com.batch.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.batch.android.annotation.Keep;
import com.batch.android.core.TaskExecutor;
import com.batch.android.e.Logger;
import com.batch.android.local.model.ReceivedMessage;
import com.batch.android.messaging.request.ResultCallback;
import com.batch.android.messaging.request.callback.DefaultResultCallback;

import java.util.List;

@Keep
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            TaskExecutor.getInstance(context).submit(new BootRequest(context, new ResultCallback() {
                private ResultCallback delegate = new DefaultResultCallback();
                @Override
                public void onSuccess(List<ReceivedMessage> messages) {
                    delegate.onSuccess(messages);
                }

                @Override
                public void onFailure(FailReason failReason) {
                    delegate.onFailure(failReason);
                }
            }));
        } catch (Exception e) {
            Logger.error("Error in BOOT_COMPLETED BroadcastReceiver : "+e.toString());
        }
    }
}
