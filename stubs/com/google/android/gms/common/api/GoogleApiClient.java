/*
 * Stand-in for the Play Services connection (a device service): a client that connects at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final ConnectionCallbacks callbacks;

    private boolean connected;

    private GoogleApiClient(ConnectionCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public void connect()
    {
        // Connects at once and calls onConnected on the caller's thread, whereas the real client
        // connects asynchronously and reports later.
        connected = true;
        if (callbacks != null) {
            callbacks.onConnected(null);
        }
    }

    public void blockingConnect(long timeout, TimeUnit unit)
    {
        connect();
    }

    public void disconnect()
    {
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public static class Builder
    {
        private ConnectionCallbacks callbacks;

        public Builder(Context context)
        {
        }

        public Builder addApi(Object api, Object options)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            this.callbacks = callbacks;
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(callbacks);
        }
    }
}
