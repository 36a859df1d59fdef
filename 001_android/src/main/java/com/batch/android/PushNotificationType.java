package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * What a push notification shown by the SDK does, given as an EnumSet to
 * Batch.Push.setNotificationsType
 */
@Keep
public enum PushNotificationType
{
    /**
     * Play the default sound
     */
    SOUND,

    /**
     * Vibrate
     */
    VIBRATE,

    /**
     * Flash the lights
     */
    LIGHTS,

    /**
     * Show the notification at all: without it, pushes are not displayed
     */
    ALERT
}
