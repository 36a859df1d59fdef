package com.batch.android;

/**
 * Gives the push registration token of a push service other than GCM, handed out by a
 * {@link com.batch.android.push.PushRegistrationRegistrar} plug-in
 */
public interface PushRegistrationProvider
{
    /**
     * @return the registration token, or null when there is none
     */
    String getRegistrationID();
}
