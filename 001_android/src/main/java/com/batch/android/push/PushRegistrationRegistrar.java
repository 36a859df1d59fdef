package com.batch.android.push;

import android.content.Context;

import com.batch.android.PushRegistrationProvider;

/**
 * A push plug-in, named by the app's manifest meta-data "com.batch.android.push.registrar"
 */
public interface PushRegistrationRegistrar
{
    PushRegistrationProvider getPushRegistrationProvider(Context context);
}
