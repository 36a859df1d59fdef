/*
 * Supplies this plugin's push registration provider by building a new
 * BatchHmsPushRegistrationProvider from the caller's context on each request.
 */
package com.batch.android.plugin.hms;

import android.content.Context;

import com.batch.android.PushRegistrationProvider;
import com.batch.android.push.PushRegistrationRegistrar;

public class BatchHmsPushRegistrationRegistrar implements PushRegistrationRegistrar {

    public BatchHmsPushRegistrationRegistrar() { }

    @Override
    public PushRegistrationProvider getPushRegistrationProvider(Context context) {
        // Nothing is cached, so every call returns a distinct provider instance.
        return new BatchHmsPushRegistrationProvider(context);
    }
}
