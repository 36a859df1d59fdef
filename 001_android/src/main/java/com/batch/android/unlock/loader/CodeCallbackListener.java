package com.batch.android.unlock.loader;

import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;

/**
 * Gets the result of the conditions check of a code
 */
public interface CodeCallbackListener
{
    void onSuccess(ConditionalCodeAssets assets);

    void onFailure(String code, FailReason reason, CodeErrorInfo errorInfo);
}
