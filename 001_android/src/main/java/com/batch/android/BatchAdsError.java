package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Why an ad couldn't be loaded
 */
@Keep
public enum BatchAdsError
{
    /**
     * The server couldn't be reached or a resource couldn't be downloaded
     */
    NETWORK_ERROR,

    /**
     * No ad can be shown for the placement now
     */
    NO_AD_AVAILABLE,

    /**
     * The placement doesn't exist
     */
    UNKNOWN_PLACEMENT,

    /**
     * Any other error
     */
    UNEXPECTED_ERROR
}
