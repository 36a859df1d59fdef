/*
 * Registers for the default network when constructed and, each time a network becomes available,
 * asks EventManager to send its queued events until stop() is called.
 */
package com.batch.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.batch.android.ads2.EventManager;

/**
 * Sends the queued events when the network comes back
 */
public final class NetworkMonitor
{
    private final ConnectivityManager connectivityManager;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network network)
        {
            // Runs on a ConnectivityManager thread, not the main thread.
            EventManager.getInstance().send();
        }
    };

    public NetworkMonitor(Context context)
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs API level 24 or higher, and stop() must unregister this same callback object.
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    /**
     * Stop following the network
     */
    public void stop()
    {
        connectivityManager.unregisterNetworkCallback(callback);
    }
}
