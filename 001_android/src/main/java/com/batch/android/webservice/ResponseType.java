package com.batch.android.webservice;

/**
 * The kind of answer a request gets, which is also the request's "type" on the wire
 */
public enum ResponseType
{
    START,
    TRACKING,
    PLACEMENT,
    IMPRESSION,
    CODE,
    CONDITIONAL_CODE,
    CONDITIONAL,
    RESTORE,
    LOCATION,
    BOOT
}
