package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Why a request failed
 */
@Keep
public enum FailReason
{
    /**
     * The server couldn't be reached
     */
    NETWORK_ERROR,

    /**
     * The server doesn't know the API key
     */
    INVALID_API_KEY,

    /**
     * The API key was deactivated
     */
    DEACTIVATED_API_KEY,

    /**
     * The code doesn't exist or can't be used
     */
    INVALID_CODE,

    /**
     * The conditions of the code or offer don't match
     */
    MISMATCH_CONDITIONS,

    /**
     * Any other error
     */
    UNEXPECTED_ERROR
}
