package com.batch.android.core;

import android.content.Context;

/**
 * Metrics of the device's screen
 */
public final class ScreenInfo
{
    /**
     * @return the width in pixels
     */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return the height in pixels
     */
    public static int getScreenHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return the Configuration orientation: 1 portrait, 2 landscape, 0 undefined
     */
    public static int getScreenOrientation(Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * @return the density scale, or null if unknown
     */
    public static Float getScreenDensity(Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return density > 0 ? density : null;
    }
}
