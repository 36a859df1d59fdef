/*
 * Stand-in for Huawei's push token API (HmsInstanceId): only the members the HMS plug-in calls.
 * The token is derived from the app id, the scope and the app's package.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId
{
    private final Context context;

    private HmsInstanceId(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context)
    {
        return new HmsInstanceId(context);
    }

    /**
     * @return the push token of this app for the app id and scope
     */
    public String getToken(String appId, String scope)
    {
        String key = appId + "/" + scope + "/" + context.getPackageName();
        return "hms-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
