package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Gets the URL the app was opened with, on the main thread
 */
@Keep
public interface BatchURLListener
{
    void onURLOpened(String url);
}
