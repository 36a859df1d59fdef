/*
 * Stand-in for Google Play Services' GCM registration API (GoogleCloudMessaging): only the
 * members the SDK calls. The token is derived from the sender ids and the app's package.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private final Context context;

    private GoogleCloudMessaging(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @return the registration token of this app for these senders
     */
    public String register(String... senderIds) throws IOException
    {
        String key = Arrays.toString(senderIds) + "/" + context.getPackageName();
        return "gcm-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
