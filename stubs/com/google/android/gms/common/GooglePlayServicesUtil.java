/*
 * Stand-in for the Google Play Services library's version constant (not served by any
 * registry): only the members the SDK reads.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesUtil
{
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 8487000;
}
