package com.batch.android.util;

/**
 * Device identifiers added to an ad's click URL, with their query keys
 */
public enum ClickUrlParameter
{
    ADVERTISING_ID("aid"),
    ANDROID_ID("anid");

    /**
     * The query parameter key
     */
    public final String key;

    ClickUrlParameter(String key)
    {
        this.key = key;
    }
}
