package com.batch.android.unlock.loader;

import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;

/**
 * Gets the result of redeeming a code
 */
public interface UnlockCodeListener
{
    void onSuccess(CodeAssets assets);

    void onFailure(FailReason reason, CodeErrorInfo errorInfo);
}
