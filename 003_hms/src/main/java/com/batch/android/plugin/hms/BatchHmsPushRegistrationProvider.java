/*
 * Reads the Huawei app id from the manifest meta-data and, when it is present, asks HmsInstanceId
 * for an "HCM" push token for it. If the package info, the meta-data or the app id is missing, the
 * result is null.
 */
package com.batch.android.plugin.hms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.batch.android.PushRegistrationProvider;
import com.huawei.hms.aaid.HmsInstanceId;

/**
 * Gets the push token from Huawei's push service, for the app id of the app's manifest
 * meta-data "com.huawei.hms.client.appid"
 */
public class BatchHmsPushRegistrationProvider implements PushRegistrationProvider
{
    private final Context context;

    public BatchHmsPushRegistrationProvider(Context context)
    {
        // Keeps the application context so that the provider does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getRegistrationID()
    {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String appId = metaData != null ? metaData.getString("com.huawei.hms.client.appid") : null;
            // Without an app id, the token service is not called at all.
            return appId != null ? HmsInstanceId.getInstance(context).getToken(appId, "HCM") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
