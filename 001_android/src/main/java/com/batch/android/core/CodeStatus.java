package com.batch.android.core;

/**
 * The server's verdict on a code
 */
public enum CodeStatus
{
    SUCCESS,
    INVALID,
    CONDITIONAL,
    ERROR
}
