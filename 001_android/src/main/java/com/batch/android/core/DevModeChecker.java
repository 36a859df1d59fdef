package com.batch.android.core;

import android.content.Context;

import com.batch.android.Batch;

/**
 * Tells whether the SDK runs with a dev API key, one that starts with "DEV"
 */
public final class DevModeChecker
{
    private static DevModeChecker instance;

    /**
     * The cached answer, null until asked
     */
    private Boolean devMode;

    public static synchronized DevModeChecker forContext(Context context)
    {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        if (instance == null) {
            instance = new DevModeChecker();
        }
        return instance;
    }

    /**
     * Forget the cached answer
     */
    public static synchronized void clearCache()
    {
        instance = null;
    }

    public synchronized boolean isDevMode()
    {
        if (devMode == null) {
            String apiKey = Batch.getAPIKey();
            devMode = apiKey != null && apiKey.startsWith("DEV");
        }
        return devMode;
    }
}
