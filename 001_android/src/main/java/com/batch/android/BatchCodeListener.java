package com.batch.android;

import com.batch.android.annotation.Keep;

import java.util.List;

/**
 * Gets the result of redeeming a code, on the main thread
 */
@Keep
public interface BatchCodeListener
{
    /**
     * @param offers what the code unlocked
     */
    void onRedeemCodeSuccess(String code, List<Offer> offers);

    /**
     * @param info the server's explanation, null if the server didn't answer
     */
    void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo info);
}
