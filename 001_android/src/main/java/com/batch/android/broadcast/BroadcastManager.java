/*
 * Wraps the support library's LocalBroadcastManager so that SDK parts register, unregister and
 * send intents that stay inside the app's process.
 */
package com.batch.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The SDK's in-process broadcasts
 */
public final class BroadcastManager
{
    private final LocalBroadcastManager manager;

    private BroadcastManager(Context context)
    {
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static BroadcastManager getInstance(Context context)
    {
        // Each call builds a new wrapper, but every wrapper holds the same process-wide
        // LocalBroadcastManager, so a send through one reaches receivers registered through
        // another.
        return new BroadcastManager(context);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter)
    {
        manager.registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver)
    {
        // A null receiver is ignored.
        if (receiver != null) {
            manager.unregisterReceiver(receiver);
        }
    }

    public void send(Intent intent)
    {
        manager.sendBroadcast(intent);
    }
}
