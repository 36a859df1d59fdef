package com.batch.android.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Access to the optional Google Play Services library: its version and the advertising id
 */
public final class GooglePlayServicesHelper
{
    /**
     * Lowest library version the ads work with
     */
    private static final int MIN_VERSION = 4030500;

    /**
     * Result of {@link #getAdvertisingId(Context, AdvertisingIdListener)}
     */
    public interface AdvertisingIdListener
    {
        void onSuccess(String advertisingId, boolean limitAdTracking);

        void onError(Exception exception);
    }

    /**
     * @return the version of the Play Services library the app ships, or null without it
     */
    public static Integer getLibraryVersion(Context context)
    {
        try {
            return Class.forName("com.google.android.gms.common.GooglePlayServicesUtil").getField("GOOGLE_PLAY_SERVICES_VERSION_CODE").getInt(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * @return true if the library is there and recent enough
     */
    public static boolean isUpToDate(Context context)
    {
        Integer version = getLibraryVersion(context);
        return version != null && version >= MIN_VERSION;
    }

    /**
     * @return true if the library has the advertising id API
     */
    public static boolean isAdvertisingIdAvailable(Context context)
    {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Read the advertising id on a background thread, the API blocks
     */
    public static void getAdvertisingId(final Context context, final AdvertisingIdListener listener)
    {
        TaskExecutor.getInstance(context).submit(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    listener.onSuccess(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        });
    }
}
