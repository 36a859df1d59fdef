/*
 * Forwards each broadcast it receives to the GeofenceLocationManager singleton, passing only the
 * context and ignoring the intent.
 */
package com.batch.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.batch.android.annotation.Keep;
import com.batch.android.module.location.geofence.GeofenceLocationManager;

@Keep
public class ProvidersChangedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceLocationManager.getInstance().onProvidersChanged(context);
    }
}
