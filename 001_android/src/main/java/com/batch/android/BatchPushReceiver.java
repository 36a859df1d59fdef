package com.batch.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.batch.android.ads2.PushManager;

/**
 * Receives the pushes and, unless manual display is on, displays them
 */
public class BatchPushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PushManager.getInstance().onPushReceived(context, intent);
    }
}
