package com.batch.android.core;

import android.content.Context;
import android.provider.Settings;

/**
 * Device identifiers
 */
public final class DeviceInfo
{
    /**
     * @return the ANDROID_ID of the device, or null
     */
    public static String getFallbackId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
