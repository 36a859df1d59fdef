package com.batch.android.unlock.loader;

import com.batch.android.FailReason;

/**
 * Gets the result of a conditions check
 */
public interface CallbackListener
{
    void onSuccess(Assets assets);

    void onFailure(FailReason reason);
}
