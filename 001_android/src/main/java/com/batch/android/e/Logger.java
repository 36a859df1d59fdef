package com.batch.android.e;

import android.util.Log;

/**
 * The SDK's logger. The boolean of some methods tells an internal message (true) from one meant
 * for the app's developer (false); both are written.
 */
public final class Logger
{
    public static final String TAG = "Batch";

    public static void debug(String message)
    {
        Log.d(TAG, message);
    }

    public static void info(String message)
    {
        Log.i(TAG, message);
    }

    public static void log(boolean internal, String message)
    {
        Log.i(TAG, message);
    }

    public static void warning(String message)
    {
        Log.w(TAG, message);
    }

    public static void warning(boolean internal, String message)
    {
        Log.w(TAG, message);
    }

    public static void warning(String message, Throwable t)
    {
        Log.w(TAG, message, t);
    }

    public static void error(String message)
    {
        Log.e(TAG, message);
    }

    public static void error(boolean internal, String message)
    {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t)
    {
        Log.e(TAG, message, t);
    }
}
