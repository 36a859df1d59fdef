package com.batch.android;

import android.content.Context;

/**
 * The SDK's internal work of a started session.
 */
final class InternalManager {

    InternalManager(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
    }
}
