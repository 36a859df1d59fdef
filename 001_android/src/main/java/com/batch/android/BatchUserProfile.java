package com.batch.android;

import android.content.Context;

import com.batch.android.annotation.Keep;

/**
 * The profile of the app's user, available while the SDK is started.
 */
@Keep
public final class BatchUserProfile {

    BatchUserProfile(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
    }
}
