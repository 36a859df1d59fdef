package com.batch.android.core;

/**
 * Keys of the screen metrics sent with placement requests
 */
public enum ScreenKey
{
    SCREEN_WIDTH("sw"),
    SCREEN_HEIGHT("sh"),
    SCREEN_ORIENTATION("so"),
    SCREEN_DENSITY("sd");

    public final String key;

    ScreenKey(String key)
    {
        this.key = key;
    }
}
